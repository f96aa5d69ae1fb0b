/*
 * Stand-in for Flowing Code backend-core's ConversionJpaDaoSupport (not served here): the CrudDao
 * operations over a JPA EntityManager, converting between the DTO type T and the entity type E.
 * The entity class is taken from the implementing class's type arguments.
 */
package com.flowingcode.backendcore.dao.jpa;

import com.flowingcode.backendcore.dao.CrudDao;
import com.flowingcode.backendcore.model.BaseEntity;
import com.flowingcode.backendcore.model.QuerySpec;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.core.ResolvableType;

public interface ConversionJpaDaoSupport<T, E extends BaseEntity<K>, K> extends CrudDao<T, K> {

    EntityManager getEntityManager();

    E convertTo(T item);

    T convertFrom(E entity);

    @SuppressWarnings("unchecked")
    default Class<E> getEntityType() {
        return (Class<E>) ResolvableType.forClass(getClass()).as(ConversionJpaDaoSupport.class).resolveGeneric(1);
    }

    @Override
    default K save(T item) {
        E entity = convertTo(item);
        if (entity.getId() == null) {
            getEntityManager().persist(entity);
        } else {
            entity = getEntityManager().merge(entity);
        }
        return entity.getId();
    }

    @Override
    default void update(T item) {
        getEntityManager().merge(convertTo(item));
    }

    @Override
    default void delete(T item) {
        Optional.ofNullable(getEntityManager().find(getEntityType(), convertTo(item).getId()))
                .ifPresent(getEntityManager()::remove);
    }

    @Override
    default Optional<T> findById(K id) {
        return Optional.ofNullable(getEntityManager().find(getEntityType(), id)).map(this::convertFrom);
    }

    @Override
    default List<T> findAll() {
        return filter(new QuerySpec());
    }

    @Override
    default long count(QuerySpec spec) {
        CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
        CriteriaQuery<Long> query = cb.createQuery(Long.class);
        Root<E> root = query.from(getEntityType());
        query.select(cb.count(root)).where(predicates(spec, cb, root));
        return getEntityManager().createQuery(query).getSingleResult();
    }

    @Override
    default List<T> filter(QuerySpec spec) {
        CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
        CriteriaQuery<E> query = cb.createQuery(getEntityType());
        Root<E> root = query.from(getEntityType());
        query.select(root).where(predicates(spec, cb, root));
        TypedQuery<E> typedQuery = getEntityManager().createQuery(query);
        if (spec.getMaxResult() != null) {
            typedQuery.setMaxResults(spec.getMaxResult());
        }
        return typedQuery.getResultList().stream().map(this::convertFrom).collect(Collectors.toCollection(ArrayList::new));
    }

    private Predicate[] predicates(QuerySpec spec, CriteriaBuilder cb, Root<E> root) {
        return spec.getConstraints().stream().map(c -> c.toPredicate(cb, root)).toArray(Predicate[]::new);
    }
}
