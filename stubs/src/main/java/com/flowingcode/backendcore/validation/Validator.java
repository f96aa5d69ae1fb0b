/*
 * Stand-in for Flowing Code backend-core's Validator (not served here): returns the errors of
 * an item, none when it is valid.
 */
package com.flowingcode.backendcore.validation;

import com.flowingcode.backendcore.model.ErrorDescription;

import java.util.List;

@FunctionalInterface
public interface Validator<T> {

    List<ErrorDescription> validate(T item);

    static List<ErrorDescription> success() {
        return List.of();
    }
}
