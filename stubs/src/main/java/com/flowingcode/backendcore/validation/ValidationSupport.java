/*
 * Stand-in for Flowing Code backend-core's ValidationSupport (not served here): a service that
 * has validators.
 */
package com.flowingcode.backendcore.validation;

import java.util.List;

public interface ValidationSupport<T> {

    List<Validator<T>> getValidators();
}
