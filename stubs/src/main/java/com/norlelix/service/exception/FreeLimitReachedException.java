/*
 * Stand-in for the maker's service library (not served here): thrown when a free-mode limit is
 * reached.
 */
package com.norlelix.service.exception;

public class FreeLimitReachedException extends RuntimeException {

    public FreeLimitReachedException(String message) {
        super(message);
    }
}
