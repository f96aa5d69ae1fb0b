/*
 * Stand-in for Flowing Code backend-core's UpdateValidator (not served here): a validator run
 * when an item is updated.
 */
package com.flowingcode.backendcore.service.validation;

import com.flowingcode.backendcore.validation.Validator;

@FunctionalInterface
public interface UpdateValidator<T> extends Validator<T> {
}
