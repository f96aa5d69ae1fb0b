/*
 * Stand-in for Flowing Code backend-core's QuerySpec (not served here): the constraints and the
 * result limit of a DAO query, and the sort directions.
 */
package com.flowingcode.backendcore.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
public class QuerySpec {

    public enum Order {
        ASC, DESC
    }

    private final List<Constraint> constraints = new ArrayList<>();

    @Setter
    private Integer maxResult;

    public void addConstraint(Constraint constraint) {
        constraints.add(constraint);
    }
}
