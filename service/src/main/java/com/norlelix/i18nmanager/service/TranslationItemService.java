package com.norlelix.i18nmanager.service;

import com.norlelix.i18nmanager.filters.TranslationItemFilter;
import com.norlelix.i18nmanager.model.I18nKeyDto;
import com.norlelix.i18nmanager.model.TranslationDto;
import com.norlelix.i18nmanager.model.TranslationItemDto;
import com.flowingcode.backendcore.service.CrudService;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Service to handle {@link TranslationItemDto}
 *
 */
public interface TranslationItemService
    extends CrudService<TranslationItemDto, Integer> {

  /**
   * @param itemKey to search
   * @param locale desired language
   * @return an {@link Optional} with the translation, if present
   */
  Optional<String> getTranslation(String itemKey, Locale locale);

  /**
   * Saves an Item and also checks for the corresponding {@link I18nKeyDto} based on key. If no such
   * {@link I18nKeyDto} the method creates the entry
   *
   * @param translationItemDtos to process
   */
  void processAll(Collection<TranslationItemDto> translationItemDtos);

  /**
   * Saves the Item
   *
   * @param translationItemDto to process
   */
  void process(TranslationItemDto translationItemDto);

  /**
   * Finds all entities matching given filter object.
   *
   * @param filter the filter. Must be of a type created by this filter provider.
   * @return the stream
   */
  Stream<TranslationDto> findByFilter(TranslationItemFilter filter);

  /**
   * Same as {@link #findByFilter} and expects a single value to be returned
   *
   * @param filter the filter. Must be of a type created by this filter provider.
   * @throws IllegalStateException
   * @return the optional
   */
  Optional<TranslationDto> findSingleByFilter(TranslationItemFilter filter);

  /**
   * Returns a count of entities matching the given filter object.
   *
   * @param filter the filter. Must be of a type created by this filter provider.
   * @return the count
   */
  long countByFilter(TranslationItemFilter filter);

  /**
   * Search for existing translation items for given {@link I18nKeyDto} keys and languages
   *
   * @param keys the certain keys
   * @param languageId the certain language Id
   * @return the list
   */
  List<TranslationItemDto> findByItemKeysAndLanguage(
      Collection<String> keys, Integer languageId);

  /**
   * Delete all the {@link TranslationItemDto}s for the given {@link I18nKeyDto}
   *
   * @param i18nKeyDto for the {@link TranslationItemDto}
   */
  void deleteByItemKey(I18nKeyDto i18nKeyDto);

  /**
   * Delete all the {@link TranslationItemDto}s for the given {@link I18nKeyDto}s
   *
   * @param i18nKeyDtos for the {@link TranslationItemDto}
   */
  void deleteByItemKeys(Collection<I18nKeyDto> i18nKeyDtos);

  /**
   * Delete all the {@link TranslationItemDto}s for the given language
   *
   * @param languageId for the {@link TranslationItemDto}
   */
  void deleteByLanguage(Integer languageId);

  /**
   * Saves a new translation item to database This method also checks that the saved entry and the
   * checked entry are matching by item count
   *
   * @param dto
   * @return the id of the saved item
   */
  Integer saveKeyAndTranslation(TranslationItemDto dto);

  /**
   * @param languageId to check
   * @param countedDtos to check count with
   * @return true if there is equal number of dtos to compare db and given list
   */
  boolean translationCountCheck(Integer languageId, Collection<TranslationItemDto> countedDtos);

  /**
   * @param languageId to count
   * @return the current number of items
   */
  long getCurrentItemCount(Integer languageId);
}
