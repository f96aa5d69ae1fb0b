/*
 * Declares storage operations for I18nKeyDto records with Integer ids, adding lookups by key text,
 * a filtered count and batch save and delete to the generic CRUD contract.
 */
package com.norlelix.i18nmanager.dao;

import com.norlelix.i18nmanager.filters.StringComparison;
import com.norlelix.i18nmanager.model.I18nKeyDto;
import com.flowingcode.backendcore.dao.CrudDao;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface I18nKeyDao extends CrudDao<I18nKeyDto, Integer> {
		
	/**
	 * Returns an Optional, so a key with no record yields an empty result, not null.
	 */
	public Optional<I18nKeyDto> findByKey(String key);
	
	public List<I18nKeyDto> findByKeys(Collection<String> keys);
	
	public long count(String filter, StringComparison comparison);
	
	public List<I18nKeyDto> saveAll(Collection<I18nKeyDto> items);

	public void deleteAll(Collection<I18nKeyDto> items);
	
}
