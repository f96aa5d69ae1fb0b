/*
 * Stand-in for Flowing Code backend-core's ServiceException (not served here).
 */
package com.flowingcode.backendcore.exception;

public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
