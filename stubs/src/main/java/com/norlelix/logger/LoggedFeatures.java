/*
 * Stand-in for the maker's logger library (not served here): the features registered in this
 * JVM, so that each is logged only on its first registration.
 */
package com.norlelix.logger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LoggedFeatures {

    public static final java.util.UUID UUID = java.util.UUID.randomUUID();

    private static final Set<String> FEATURES = ConcurrentHashMap.newKeySet();

    private LoggedFeatures() {
    }

    /** @return true when the feature was not registered before */
    public static boolean add(String feature) {
        return FEATURES.add(feature);
    }
}
