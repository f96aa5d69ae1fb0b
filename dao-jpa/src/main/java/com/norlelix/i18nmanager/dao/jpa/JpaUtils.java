/*
 * Builds right-hand JPQL comparison fragments with a named parameter placeholder. The compared
 * expression and the parameter binding are left to the caller.
 */
package com.norlelix.i18nmanager.dao.jpa;

import com.norlelix.i18nmanager.filters.StringComparison;

public class JpaUtils {

    /**
     * Only the parameter is lowercased, so the caller lowercases the left side. CONTAINS with
     * "name" yields LIKE LOWER(CONCAT('%', :name, '%')), because %% formats to one percent sign.
     */
    public static String getStringComparison(StringComparison comparison, String valueParamName) {
        return switch (comparison) {

            case EQUALS ->
                String.format("= LOWER(:%s)", valueParamName);
            case CONTAINS ->
                String.format("LIKE LOWER(CONCAT('%%', :%s, '%%'))", valueParamName);
            case STARTS_WITH ->
                String.format("LIKE LOWER(CONCAT(:%s, '%%'))", valueParamName);
            case ENDS_WITH ->
                String.format("LIKE LOWER(CONCAT('%%', :%s))", valueParamName);
        };
    }
    
    /**
     * These are the same fragments without LOWER, so the match follows the stored case.
     */
    public static String getKeyStringComparison(StringComparison comparison, String key) {
        return switch (comparison) {

            case EQUALS ->
                String.format("= :%s", key);
            case CONTAINS ->
                String.format("LIKE CONCAT('%%', :%s, '%%')", key);
            case STARTS_WITH ->
                String.format("LIKE CONCAT(:%s, '%%')", key);
            case ENDS_WITH ->
                String.format("LIKE CONCAT('%%', :%s)", key);
        };
    }    
  
 
}
