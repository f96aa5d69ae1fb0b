/*
 * Declares the service contract for i18n keys. It adds key lookup, bulk loading from properties,
 * filtered counting and bulk deletion to the generic CRUD and validation operations it inherits.
 * Both persistAll overloads take a language and an overwrite flag. One reads a Properties object
 * and the other reads a stream holding properties content, and only the stream variant can fail
 * with IOException.
 */
package com.norlelix.i18nmanager.service;

import com.norlelix.i18nmanager.filters.StringComparison;
import com.norlelix.i18nmanager.model.I18nKeyDto;
import com.norlelix.i18nmanager.model.LanguageDto;
import com.flowingcode.backendcore.service.CrudService;
import com.flowingcode.backendcore.validation.ValidationSupport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Optional;
import java.util.Properties;

/**
 * Service to handle {@link I18nKeyDto}
 *
 */
public interface I18nKeyService
    extends CrudService<I18nKeyDto, Integer>,
        ValidationSupport<I18nKeyDto> {

  /**
   * Return the optional {@link I18nKeyDto} with given key
   *
   * @param key desired key
   * @return optional
   */
  Optional<I18nKeyDto> findByKey(String key);

  /**
   * Save all the translationItems in the properties for the given {@link LanguageDto}
   *
   * @param properties to save
   * @param language for the translations
   */
  void persistAll(Properties properties, LanguageDto language, boolean overwriteItems);

  /**
   * Save all the translationItems in the properties for the given {@link LanguageDto}
   *
   * @param inputStream containing properties to save
   * @param language for the translations
   */
  void persistAll(InputStream inputStream, LanguageDto language, boolean overwriteItems)
      throws IOException;

  /**
   * Counts the keys whose name matches the given text under the chosen StringComparison mode, so
   * callers can size a filtered list without loading it.
   */
  long count(String name, StringComparison stringComparison);

  /**
   * Removes the given keys in one call. It takes DTOs rather than key strings, so callers pass
   * objects they have already loaded, for example through findByKey.
   */
  void deleteAll(Collection<I18nKeyDto> keys);
}
