/*
 * Declares storage operations for TranslationItemDto records with Integer ids. It offers a
 * filtered, paged and sorted search that yields TranslationDto values, a matching count, lookups
 * by key and language, and batch or scoped deletes.
 */
package com.norlelix.i18nmanager.dao;

import com.norlelix.i18nmanager.filters.StringComparison;
import com.norlelix.i18nmanager.model.I18nKeyDto;
import com.norlelix.i18nmanager.model.LanguageDto;
import com.norlelix.i18nmanager.model.TranslationDto;
import com.norlelix.i18nmanager.model.TranslationItemDto;
import com.flowingcode.backendcore.dao.CrudDao;
import com.flowingcode.backendcore.model.QuerySpec;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public interface TranslationItemDao extends CrudDao<TranslationItemDto, Integer> {

	/**
	 * Takes three language ids and the key and text filters; offset and limit page the stream, and
	 * sortOrders maps names to a QuerySpec.Order.
	 */
	Stream<TranslationDto> find(Integer mainLangId, Integer fallLangId, Integer defLangId, String itemKey,
			String trans, Boolean missingTranslation, StringComparison comparison, Integer offset, Integer limit,
			Map<String, QuerySpec.Order> sortOrders);

	/**
	 * Takes the same filters as find but no paging or sorting, so its total can size a paged view.
	 */
	long count(Integer mainLangId, Integer fallLangId, Integer defLangId, String itemKey, String trans,
			Boolean missingTranslation, StringComparison comparison);

	List<TranslationItemDto> findByKeysAndLanguage(Collection<I18nKeyDto> keys, LanguageDto language);

	List<TranslationItemDto> findByKeyItemsAndLanguage(Collection<String> keys, Integer languageId);

	void saveAll(Collection<TranslationItemDto> items);

	void deleteAll(Collection<TranslationItemDto> items);

	void deleteByItemKeys(Collection<I18nKeyDto> keys);

	void deleteByItemKey(I18nKeyDto key);

	void deleteByLanguage(Integer languageId);

}
