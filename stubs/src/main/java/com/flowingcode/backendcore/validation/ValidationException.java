/*
 * Stand-in for Flowing Code backend-core's ValidationException (not served here): the errors
 * that the validators of a service found; the first one gives the message key.
 */
package com.flowingcode.backendcore.validation;

import com.flowingcode.backendcore.model.ErrorDescription;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public class ValidationException extends RuntimeException {

    private final List<ErrorDescription> errors;

    public ValidationException(List<ErrorDescription> errors) {
        super(errors.stream().map(ErrorDescription::getMessageKey).collect(Collectors.joining(", ")));
        this.errors = errors;
    }

    public String getMessageKey() {
        return errors.isEmpty() ? getMessage() : errors.get(0).getMessageKey();
    }

    public Object[] getMessageKeyValues() {
        return errors.isEmpty() ? new Object[0] : errors.get(0).getMessageKeyValues();
    }
}
