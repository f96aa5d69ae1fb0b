/*
 * Manages translation keys: lookups by key, counts, creation with duplicate and length checks,
 * deletion, and bulk import from properties data. Bulk import first loads the stored keys that
 * match the input, saves any missing ones, then, when a language is given, loads that language's
 * existing translations and hands only new or changed items to the translation service. Deleting
 * keys removes their translations through the translation service before the keys themselves. Key
 * lookups are cached by key string, and every write method clears both the key and translation
 * caches so cached lookups do not outlive a change.
 */
package com.norlelix.i18nmanager.service.impl;

import com.norlelix.i18nmanager.dao.I18nKeyDao;
import com.norlelix.i18nmanager.filters.StringComparison;
import com.norlelix.i18nmanager.model.I18nKeyDto;
import com.norlelix.i18nmanager.model.LanguageDto;
import com.norlelix.i18nmanager.model.TranslationItemDto;
import com.norlelix.i18nmanager.service.I18nKeyService;
import com.norlelix.i18nmanager.service.TranslationItemService;
import com.flowingcode.backendcore.model.ErrorDescription;
import com.flowingcode.backendcore.service.CrudServiceMixin;
import com.flowingcode.backendcore.service.validation.CreationValidator;
import com.flowingcode.backendcore.validation.ValidationException;
import com.flowingcode.backendcore.validation.Validator;

import jakarta.transaction.Transactional;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class I18nKeyServiceImpl implements I18nKeyService, CrudServiceMixin<I18nKeyDto, Integer> {

  @Getter
  private final I18nKeyDao crudDao;
  private final TranslationItemService transService;

  private final Logger logger = LoggerFactory.getLogger(I18nKeyServiceImpl.class);

    /**
     * Maximum key length checked by the second validator; read from norlelix.i18n.key.max-length,
     * defaulting to 255.
     */
    private final int keyCharLimit;

    public I18nKeyServiceImpl(
            I18nKeyDao crudDao,
            TranslationItemService transService,
            @Value("${norlelix.i18n.key.max-length:255}") int keyCharLimit
    ) {
        this.crudDao = crudDao;
        this.transService = transService;
        this.keyCharLimit = keyCharLimit;
    }

    @Override
    public List<Validator<I18nKeyDto>> getValidators() {
        // Two conditions: the key must not already be stored (looked up through findByKey), and a
        // non-null key may be at most keyCharLimit characters long, while a null key passes the
        // length check. With the default of 255, a 256-character key fails and the error carries
        // 255 as its argument.
        return Arrays.asList(
                CreationValidator.forCondition(
                        item -> !findByKey(item.getKey()).isPresent(),
                        item -> new ErrorDescription("norlelix.i18nmanager.translationitems.message.createKeyError")
                ),
                CreationValidator.forCondition(
                        item -> item.getKey() == null || item.getKey().length() <= keyCharLimit,
                        item -> new ErrorDescription("norlelix.i18nmanager.language.exception.charlimitexceeded", keyCharLimit)
                )
        );
    }

  /**
   * Results are cached per key string; the write methods below evict this whole cache.
   */
  @Cacheable(value = "aj-i18n-manager-keys", key = "#p0")
  @Override
  public Optional<I18nKeyDto> findByKey(String key) {
      return crudDao.findByKey(key);
  }

  @Transactional
  @CacheEvict(
      value = {"aj-i18n-manager-keys", "aj-i18n-manager-translations"},
      allEntries = true
  )
  @Override
  public void persistAll(Properties properties, LanguageDto language, boolean overwrite) {
    var allKeys = properties.keySet().stream().map(Object::toString).collect(Collectors.toList());

    //Preloads keys
    Map<String, I18nKeyDto> existingKeysMap = new HashMap<>();
    // One query loads every stored key among the input names, so the loop below saves only the
    // missing ones.
    crudDao.findByKeys(allKeys).forEach(k -> existingKeysMap.put(k.getKey(), k));

    //save new keys
    allKeys.forEach(k -> {
      if (!existingKeysMap.containsKey(k)) {
        var newKey = I18nKeyDto.builder().key(k).build();
        // save returns the generated id; storing it on the DTO lets the new translations below
        // point to the persisted key.
        newKey.setId(save(newKey));
        existingKeysMap.put(k, newKey);
      }
    });

    // With a null language only keys are saved and control falls through to the log below; an
    // empty input also skips this branch.
    if(language != null && !existingKeysMap.isEmpty()) {
        //Preload translations in target language if exist
        Map<String, TranslationItemDto> existingTranslationsMap = new HashMap<>();
        if (!existingKeysMap.isEmpty()) {
            transService
                    .findByItemKeysAndLanguage(existingKeysMap.keySet(), language.getId())
                    .forEach(t -> existingTranslationsMap.put(t.getItemKey().getKey(), t));
        }

        //save or overwrite translations
        List<TranslationItemDto> finalTrans = new ArrayList<>();
        // Entries are cast to String, so a Properties holding other key or value types fails here
        // with ClassCastException.
        properties.forEach((kObj, vObj) -> {
            var keyStr = (String) kObj;
            var valStr = (String) vObj;
            var keyDto = existingKeysMap.get(keyStr);

            // Example: a stored translation x and a file value y queue the updated item only when
            // overwrite is true; a file value equal to the stored one queues nothing; a key with
            // no translation in this language always gets a new item.
            if (existingTranslationsMap.containsKey(keyStr)) {
                if (overwrite) {
                    var t = existingTranslationsMap.get(keyStr);
                    if (!valStr.equals(t.getTranslation())) {
                        t.setTranslation(valStr);
                        finalTrans.add(t);
                    }
                }
            } else {
                finalTrans.add(TranslationItemDto.builder()
                        .itemKey(keyDto)
                        .translation(valStr)
                        .language(language)
                        .build()
                );
            }
        });
        // Only new or changed items are passed, so the list may be empty.
        transService.processAll(finalTrans);
        logger.info("Keys and translations were successfully loaded.");
        return;
    }
    logger.info("Keys were processed, but no translations were loaded (Language is null).");
  }

  @Transactional
  @CacheEvict(
      value = {"aj-i18n-manager-keys", "aj-i18n-manager-translations"},
      allEntries = true
  )
  @Override
  public void persistAll(InputStream inputStream, LanguageDto language, boolean overwrite)
      throws IOException {
    // The stream is parsed as UTF-8 properties, then handled exactly like the Properties overload.
    persistAll(readStream(inputStream), language, overwrite);
  }

  @Override
  public long count(String keyItem, StringComparison comparison) {
    return crudDao.count(keyItem, comparison);
  }

  @CacheEvict(
      value = {"aj-i18n-manager-keys", "aj-i18n-manager-translations"},
      allEntries = true
  )
  @Transactional
  @Override
  public void delete(I18nKeyDto entity) {
    // Translations referencing the key are removed first, within the same transaction, before the
    // key itself is deleted.
    transService.deleteByItemKey(entity);
    CrudServiceMixin.super.delete(entity);
  }

  @CacheEvict(
      value = {"aj-i18n-manager-keys", "aj-i18n-manager-translations"},
      allEntries = true
  )
  @Transactional
  @Override
  public void deleteAll(Collection<I18nKeyDto> keys) {
    // Same order as delete: translations of all given keys go first, then the keys in one DAO
    // call.
    transService.deleteByItemKeys(keys);
    crudDao.deleteAll(keys);
  }

  private Properties readStream(InputStream stream) throws IOException {
    // A null stream raises IllegalStateException carrying a message key rather than an
    // IOException.
    if (stream == null) {
      throw new IllegalStateException(
          "norlelix.i18nmanager.administration.exception.fileProcessing");
    }

    // Closing the reader also closes the caller's stream; load failures surface as IOException.
    try (final Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
      final var properties = new Properties();

      properties.load(reader);

      return properties;
    }
  }

  /**
   * Rollback is requested for checked exceptions too, not only runtime ones.
   */
  @Transactional(
      value = Transactional.TxType.REQUIRED,
      rollbackOn = {Exception.class, ValidationException.class}
  )
  @CacheEvict(
          value = {"aj-i18n-manager-keys", "aj-i18n-manager-translations"},
          allEntries = true
  )
  @Override
  public Integer save(I18nKeyDto entity) {
    return CrudServiceMixin.super.save(entity);
  }

  @Transactional(
      value = Transactional.TxType.REQUIRED,
      rollbackOn = {Exception.class, ValidationException.class}
  )
  @CacheEvict(
          value = {"aj-i18n-manager-keys", "aj-i18n-manager-translations"},
          allEntries = true
  )
  @Override
  public void update(I18nKeyDto entity) {
    CrudServiceMixin.super.update(entity);
  }
}
