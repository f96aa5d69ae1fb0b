/*
 * Stand-in for Flowing Code backend-core's BaseEntity (not served here): the base class of the
 * JPA entities, exposing their identifier.
 */
package com.flowingcode.backendcore.model;

public abstract class BaseEntity<K> {

    public abstract K getId();
}
