/*
 * Declares LanguageDto storage with Integer ids, adding lookups for the default language and for a
 * language key plus region match.
 */
package com.norlelix.i18nmanager.dao;

import com.norlelix.i18nmanager.model.LanguageDto;
import com.flowingcode.backendcore.dao.CrudDao;

import java.util.Optional;

public interface LanguageDao extends CrudDao<LanguageDto, Integer> {

	Optional<LanguageDto> findDefaultLanguage();

	Optional<LanguageDto> findByLanguageKeyAndRegion(String languageKey, String region);
	
}
