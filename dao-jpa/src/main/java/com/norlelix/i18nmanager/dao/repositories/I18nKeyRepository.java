/*
 * Spring Data repository for `I18nKey` entities, adding a lookup of keys by a collection of key
 * strings.
 */
package com.norlelix.i18nmanager.dao.repositories;

import com.norlelix.i18nmanager.dao.entities.I18nKey;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface I18nKeyRepository extends JpaRepository<I18nKey, Integer> {

  /**
   * Derived query returning the keys whose `itemKey` is in the given collection.
   */
  List<I18nKey> findByItemKeyIn(Collection<String> itemKeys);
}
