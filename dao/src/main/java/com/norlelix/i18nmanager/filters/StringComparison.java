package com.norlelix.i18nmanager.filters;

/**
 * How a text filter is compared with the stored value.
 */
public enum StringComparison {
    EQUALS,
    CONTAINS,
    STARTS_WITH,
    ENDS_WITH
}
