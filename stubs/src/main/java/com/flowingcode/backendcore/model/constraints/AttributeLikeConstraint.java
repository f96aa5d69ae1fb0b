/*
 * Stand-in for Flowing Code backend-core's AttributeLikeConstraint (not served here): the
 * attribute matches a LIKE pattern; a null pattern matches nothing, as in SQL.
 */
package com.flowingcode.backendcore.model.constraints;

import com.flowingcode.backendcore.model.Constraint;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

public class AttributeLikeConstraint implements Constraint {

    private final String attribute;
    private final String pattern;

    public AttributeLikeConstraint(String attribute, String pattern) {
        this.attribute = attribute;
        this.pattern = pattern;
    }

    @Override
    public Predicate toPredicate(CriteriaBuilder cb, Root<?> root) {
        return pattern == null ? cb.disjunction() : cb.like(Constraint.path(root, attribute), pattern);
    }
}
