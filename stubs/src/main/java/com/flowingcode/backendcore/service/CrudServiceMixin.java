/*
 * Stand-in for Flowing Code backend-core's CrudServiceMixin (not served here): the CrudService
 * operations over the service's CrudDao. When the service is a ValidationSupport, save runs its
 * CreationValidators and update its UpdateValidators, and any error stops the call with a
 * ValidationException.
 */
package com.flowingcode.backendcore.service;

import com.flowingcode.backendcore.dao.CrudDao;
import com.flowingcode.backendcore.model.ErrorDescription;
import com.flowingcode.backendcore.model.QuerySpec;
import com.flowingcode.backendcore.service.validation.CreationValidator;
import com.flowingcode.backendcore.service.validation.UpdateValidator;
import com.flowingcode.backendcore.validation.ValidationException;
import com.flowingcode.backendcore.validation.ValidationSupport;

import java.util.List;
import java.util.Optional;

public interface CrudServiceMixin<T, K> extends CrudService<T, K> {

    CrudDao<T, K> getCrudDao();

    @Override
    default K save(T item) {
        validate(item, CreationValidator.class);
        return getCrudDao().save(item);
    }

    @Override
    default void update(T item) {
        validate(item, UpdateValidator.class);
        getCrudDao().update(item);
    }

    @Override
    default void delete(T item) {
        getCrudDao().delete(item);
    }

    @Override
    default Optional<T> findById(K id) {
        return getCrudDao().findById(id);
    }

    @Override
    default List<T> findAll() {
        return getCrudDao().findAll();
    }

    @Override
    default long count(QuerySpec spec) {
        return getCrudDao().count(spec);
    }

    @Override
    default Optional<T> filterWithSingleResult(QuerySpec spec) {
        return getCrudDao().filter(spec).stream().findFirst();
    }

    @SuppressWarnings("unchecked")
    private void validate(T item, Class<?> kind) {
        if (this instanceof ValidationSupport<?> support) {
            List<ErrorDescription> errors = ((ValidationSupport<T>) support).getValidators().stream()
                    .filter(kind::isInstance)
                    .flatMap(validator -> validator.validate(item).stream())
                    .toList();
            if (!errors.isEmpty()) {
                throw new ValidationException(errors);
            }
        }
    }
}
