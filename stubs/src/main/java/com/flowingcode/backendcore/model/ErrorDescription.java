/*
 * Stand-in for Flowing Code backend-core's ErrorDescription (not served here): a validation
 * error as a message key and the values to format into its text.
 */
package com.flowingcode.backendcore.model;

import lombok.Getter;

@Getter
public class ErrorDescription {

    private final String messageKey;
    private final Object[] messageKeyValues;

    public ErrorDescription(String messageKey, Object... messageKeyValues) {
        this.messageKey = messageKey;
        this.messageKeyValues = messageKeyValues;
    }
}
