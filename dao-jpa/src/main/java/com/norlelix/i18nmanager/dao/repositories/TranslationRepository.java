/*
 * Spring Data repository for `TranslationItem` entities, offering derived and JPQL queries to look
 * up and delete items by key or by language.
 */
package com.norlelix.i18nmanager.dao.repositories;

import com.norlelix.i18nmanager.dao.entities.I18nKey;
import com.norlelix.i18nmanager.dao.entities.Language;
import com.norlelix.i18nmanager.dao.entities.TranslationItem;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface TranslationRepository extends JpaRepository<TranslationItem, Integer> {

  /**
   * Derived delete that removes every item whose key entity is in the collection.
   */
  void deleteByItemKeyIn(Collection<I18nKey> keys);

  @Modifying
  @Query("DELETE FROM TranslationItem t WHERE t.language.id = :langId")
  void deleteByLanguageId(@Param("langId") Integer langId);

  List<TranslationItem> findByItemKeyInAndLanguage(Collection<I18nKey> keys, Language lang);

  /**
   * Matches on the key string through the `itemKey` association, so callers do not need to load
   * `I18nKey` entities first.
   */
  @Query("SELECT t FROM TranslationItem t WHERE t.language.id = :langId AND t.itemKey.itemKey IN :keyItems")
  List<TranslationItem> findByKeyItemsAndLanguage(@Param("keyItems") Collection<String> keyItems,
      @Param("langId") Integer langId);

}
