/*
 * Stand-in for Flowing Code backend-core's CreationValidator (not served here): a validator run
 * when an item is created.
 */
package com.flowingcode.backendcore.service.validation;

import com.flowingcode.backendcore.model.ErrorDescription;
import com.flowingcode.backendcore.validation.Validator;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

@FunctionalInterface
public interface CreationValidator<T> extends Validator<T> {

    static <T> CreationValidator<T> forCondition(Predicate<T> condition, Function<T, ErrorDescription> error) {
        return item -> condition.test(item) ? Validator.success() : List.of(error.apply(item));
    }
}
