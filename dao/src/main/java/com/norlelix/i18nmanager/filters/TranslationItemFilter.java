/*
 * Holds the criteria for one query over a language's translation rows: key and text filters with
 * their comparison mode, a missing-only flag, a page window and sort orders keyed by property
 * path.
 */
package com.norlelix.i18nmanager.filters;

import com.flowingcode.backendcore.model.QuerySpec;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Filter, page and sort orders of the translation rows of one language.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TranslationItemFilter {

    private Integer langId;

    private String itemKey;

    private String trans;

    private Boolean missingTranslation;

    private StringComparison comparison;

    private Integer offset;

    private Integer limit;

    private Map<String, QuerySpec.Order> sortOrders;
}
