/*
 * Stand-in for Flowing Code backend-core's ConstraintBuilder (not served here): builds the
 * equal and like constraints of an attribute.
 */
package com.flowingcode.backendcore.model;

import com.flowingcode.backendcore.model.constraints.AttributeLikeConstraint;

public final class ConstraintBuilder {

    private final String attribute;

    private ConstraintBuilder(String attribute) {
        this.attribute = attribute;
    }

    public static ConstraintBuilder of(String attribute) {
        return new ConstraintBuilder(attribute);
    }

    public Constraint equal(Object value) {
        return (cb, root) -> cb.equal(Constraint.path(root, attribute), value);
    }

    public Constraint like(String pattern) {
        return new AttributeLikeConstraint(attribute, pattern);
    }
}
