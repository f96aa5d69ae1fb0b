/*
 * Declares the service contract for languages. It inherits generic CRUD and validation and adds a
 * default language that serves as the fallback when a key has no translation item. Lookups tell a
 * language with a region apart from the non-regional entry for the same language key, which has no
 * region. generateMessagePropertiesForLanguage builds one language's properties with the keys of
 * the default language and of its region included.
 */
package com.norlelix.i18nmanager.service;

import com.norlelix.i18nmanager.model.LanguageDto;
import com.flowingcode.backendcore.service.CrudService;
import com.flowingcode.backendcore.validation.ValidationSupport;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;

/**
 * Service to handle {@link LanguageDto}
 *
 */
public interface LanguageService
    extends CrudService<LanguageDto, Integer>,
        ValidationSupport<LanguageDto> {

  /** @return the languageDto to fall back if no translation item for a given key */
  LanguageDto getDefaultLanguage();

  /** @param defaultLanguage to fall back if no translation item for a given key */
  void setDefaultLanguage(LanguageDto defaultLanguage);

  /**
   * Return an {@link Optional} with target {@link LanguageDto}
   *
   * @param language the language key
   * @param region the region
   * @return optional
   */
  Optional<LanguageDto> findByLanguageKeyAndRegion(String language, String region);

  /**
   * @param language the language key
   * @return an optional with the non regional {@link LanguageDto}, which has no {@link
   *     LanguageDto#getLanguageRegion}
   */
  Optional<LanguageDto> findNonRegionalLanguage(String language);

  /**
   * Returns the provided languages as standard java.util.Locale values instead of LanguageDto, for
   * callers that work with the JDK locale API.
   */
  List<Locale> getProvidedLocales();

  /**
   * @param language target
   * @return an order property list for given language where default language and default language
   *     region keys are included
   */
  Properties generateMessagePropertiesForLanguage(LanguageDto language);
}
