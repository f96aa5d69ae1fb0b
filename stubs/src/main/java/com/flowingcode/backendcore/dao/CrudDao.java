/*
 * Stand-in for Flowing Code backend-core's CrudDao (not served here): the create, read, update,
 * delete and query operations of a DAO.
 */
package com.flowingcode.backendcore.dao;

import com.flowingcode.backendcore.model.QuerySpec;

import java.util.List;
import java.util.Optional;

public interface CrudDao<T, K> {

    /** Creates the item, or updates it when it has an id; returns its id. */
    K save(T item);

    void update(T item);

    void delete(T item);

    Optional<T> findById(K id);

    /** Returns a mutable list. */
    List<T> findAll();

    long count(QuerySpec spec);

    List<T> filter(QuerySpec spec);
}
