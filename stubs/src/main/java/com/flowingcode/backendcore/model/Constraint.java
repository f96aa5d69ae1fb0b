/*
 * Stand-in for Flowing Code backend-core's constraints (not served here): one condition of a
 * QuerySpec, turned into a JPA Criteria predicate on the queried entity.
 */
package com.flowingcode.backendcore.model;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

@FunctionalInterface
public interface Constraint {

    Predicate toPredicate(CriteriaBuilder cb, Root<?> root);

    default Constraint not() {
        return (cb, root) -> cb.not(toPredicate(cb, root));
    }

    /** Resolves an attribute path such as "language.id" from the root. */
    static <Y> Path<Y> path(Root<?> root, String attribute) {
        Path<?> path = root;
        for (String part : attribute.split("\\.")) {
            path = path.get(part);
        }
        @SuppressWarnings("unchecked")
        Path<Y> result = (Path<Y>) path;
        return result;
    }
}
