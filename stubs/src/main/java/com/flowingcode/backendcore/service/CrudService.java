/*
 * Stand-in for Flowing Code backend-core's CrudService (not served here): the create, read,
 * update, delete and query operations of a service.
 */
package com.flowingcode.backendcore.service;

import com.flowingcode.backendcore.model.QuerySpec;

import java.util.List;
import java.util.Optional;

public interface CrudService<T, K> {

    K save(T item);

    void update(T item);

    void delete(T item);

    Optional<T> findById(K id);

    List<T> findAll();

    long count(QuerySpec spec);

    Optional<T> filterWithSingleResult(QuerySpec spec);
}
