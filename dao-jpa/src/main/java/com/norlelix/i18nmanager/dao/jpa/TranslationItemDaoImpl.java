/*
 * Serves translation items as DTOs, letting callers browse every i18n key alongside its
 * translation in a main, a fallback and a default language. The `find` and `count` methods build
 * one JPQL string from three parts: a header chosen by `getFilterQuery`, a WHERE clause from
 * `getFilterRestrictions` and an ORDER BY clause from `getFilterSorting`. They then bind only the
 * named parameters that those parts actually emit. Plain lookups, saves and deletes go through
 * `TranslationRepository`, converting DTOs to entities on the way in and entities to DTOs on the
 * way out.
 */
package com.norlelix.i18nmanager.dao.jpa;

import static com.norlelix.i18nmanager.dao.jpa.JpaUtils.getKeyStringComparison;
import static com.norlelix.i18nmanager.dao.jpa.JpaUtils.getStringComparison;
import static java.lang.Boolean.TRUE;

import com.norlelix.i18nmanager.dao.TranslationItemDao;
import com.norlelix.i18nmanager.dao.converters.TranslationItemConverter;
import com.norlelix.i18nmanager.dao.entities.I18nKey;
import com.norlelix.i18nmanager.dao.entities.Language;
import com.norlelix.i18nmanager.dao.entities.TranslationItem;
import com.norlelix.i18nmanager.dao.repositories.TranslationRepository;
import com.norlelix.i18nmanager.filters.StringComparison;
import com.norlelix.i18nmanager.model.I18nKeyDto;
import com.norlelix.i18nmanager.model.LanguageDto;
import com.norlelix.i18nmanager.model.TranslationDto;
import com.norlelix.i18nmanager.model.TranslationItemDto;
import com.flowingcode.backendcore.dao.jpa.ConversionJpaDaoSupport;
import com.flowingcode.backendcore.model.QuerySpec;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class TranslationItemDaoImpl implements TranslationItemDao,
    ConversionJpaDaoSupport<TranslationItemDto, TranslationItem, Integer> {

  @Getter
  private final EntityManager entityManager;

  /**
   * Turns key DTOs into `I18nKey` entities before they are passed to repository methods that take
   * entities.
   */
  private final ConversionJpaDaoSupport<I18nKeyDto, I18nKey, Integer> keyConverter;

  private final ConversionJpaDaoSupport<LanguageDto, Language, Integer> langConverter;

  private final TranslationRepository repo;

  @Override
  public TranslationItem convertTo(TranslationItemDto dto) {
    return TranslationItemConverter.convertTo(dto);
  }

  @Override
  public TranslationItemDto convertFrom(TranslationItem ti) {
    return TranslationItemConverter.convertFrom(ti);
  }

  @Override
  public Stream<TranslationDto> find(
      Integer mainLangId, Integer fallLangId, Integer defLangId,
      String itemKey, String trans, Boolean missingTranslation,
      StringComparison comparison, Integer offset, Integer limit,
      Map<String, QuerySpec.Order> sortOrders) {

    // Find and count build their restrictions from the same arguments, so they agree on which rows
    // match.
    Query query = entityManager.createQuery(
        getFilterQuery(false, getFilterRestrictions(itemKey, trans, missingTranslation, comparison),
            getFilterSorting(sortOrders)
        ));

    // All three language ids are always bound, because the three joins in `getFilterQuery` always
    // reference them.
    query.setParameter("mainLangId", mainLangId);
    query.setParameter("fallLangId", fallLangId);
    query.setParameter("defLangId", defLangId);

    if (itemKey != null) {
      query.setParameter("itemKey", itemKey);
    }
    // When `missingTranslation` is TRUE, the restrictions never mention `:trans`, and JPA rejects
    // binding a parameter name the query lacks. So `trans` is bound only in the case where it was
    // emitted.
    if (!TRUE.equals(missingTranslation) && trans != null) {
      query.setParameter("trans", trans);
    }
    if (offset != null) {
      query.setFirstResult(offset);
    }
    if (limit != null) {
      query.setMaxResults(limit);
    }

    // The query is built untyped, so this assignment relies on the header's constructor expression
    // producing `TranslationDto` rows.
    List<TranslationDto> items = query.getResultList();
    return items.stream();

  }

  @Override
  public long count(
      Integer mainLangId, Integer fallLangId, Integer defLangId,
      String itemKey, String trans, Boolean missingTranslation,
      StringComparison comparison) {

    // Sorting is passed as an empty string because row order does not affect a count.
    var query = entityManager.createQuery(
        getFilterQuery(true, getFilterRestrictions(itemKey, trans, missingTranslation, comparison),
            ""
        ));
    query.setParameter("mainLangId", mainLangId);
    query.setParameter("fallLangId", fallLangId);
    query.setParameter("defLangId", defLangId);

    if (itemKey != null) {
      query.setParameter("itemKey", itemKey);
    }
    if (!TRUE.equals(missingTranslation) && trans != null) {
      query.setParameter("trans", trans);
    }

    // `COUNT` in JPQL yields a `Long`, which makes this cast hold.
    return (Long) query.getSingleResult();
  }

  @Override
  public List<TranslationItemDto> findByKeysAndLanguage(
      Collection<I18nKeyDto> keys, LanguageDto lang) {
    return repo.findByItemKeyInAndLanguage(keys.stream().map(keyConverter::convertTo
        ).toList(), langConverter.convertTo(lang)).stream()
        .map(TranslationItemConverter::convertFrom).toList();
  }

  public List<TranslationItemDto> findByKeyItemsAndLanguage(
      Collection<String> keyItems, Integer langId) {
    return repo.findByKeyItemsAndLanguage(keyItems, langId).stream()
        .map(TranslationItemConverter::convertFrom).toList();
  }

  @Override
  public void saveAll(Collection<TranslationItemDto> items) {
    repo.saveAll(items.stream().map(TranslationItemConverter::convertTo).toList());
  }

  @Override
  public void deleteAll(Collection<TranslationItemDto> items) {
    repo.deleteAll(items.stream().map(TranslationItemConverter::convertTo).toList());
  }

  @Override
  public void deleteByItemKeys(Collection<I18nKeyDto> keys) {
    repo.deleteByItemKeyIn(keys.stream().map(keyConverter::convertTo).toList());
  }

  @Override
  public void deleteByItemKey(I18nKeyDto key) {
    // Delegates with a single-element set; `Set.of` throws on a null key.
    deleteByItemKeys(Set.of(key));
  }

  @Override
  public void deleteByLanguage(Integer langId) {
    repo.deleteByLanguageId(langId);
  }

  /**
   * The LEFT JOINs keep every `I18nKey` row even when it has no item in one of the three
   * languages. In that case the matching `t`, `f` or `d` columns are null, so the count also
   * counts keys, not translations. The `\s` escapes keep trailing spaces that text blocks would
   * otherwise strip.
   */
  private String getFilterQuery(boolean counting, String restrictions, String sorting) {
    final String queryHeader =
        counting ? "SELECT COUNT(k)" :
            """
                  SELECT NEW com.norlelix.i18nmanager.model.TranslationDto(
                    t.id, k.id, k.itemKey, k.description, t.language.id, t.language.languageKey, t.language.languageRegion, t.translation, f.translation, d.translation
                  )
                """;

    return String.format("""
             %s
             FROM I18nKey k\s
             LEFT JOIN TranslationItem t ON
             (k.id = t.itemKey.id AND t.language.id = :mainLangId)
             LEFT JOIN TranslationItem f ON
             (k.id = f.itemKey.id AND f.language.id = :fallLangId)
             LEFT JOIN TranslationItem d ON
             (k.id = d.itemKey.id AND d.language.id = :defLangId)
             %s
             %s
         \s""",
        queryHeader, restrictions, sorting
    );
  }

  private String getFilterRestrictions(
      String keyItem, String trans, Boolean missingTranslation, StringComparison comparison) {
    StringBuilder restrictions = new StringBuilder();
    // Each clause appended below ends with " AND ", and at least one clause is always appended
    // once this check passes.
    if (keyItem != null || trans != null || TRUE.equals(missingTranslation)) {

      restrictions.append("WHERE").append(" ");

      if (keyItem != null) {
        restrictions.append("k.itemKey").append(" ").append(getKeyStringComparison(comparison,
            "itemKey"
        )).append(" ").append("AND").append(" ");
      }

      if (TRUE.equals(missingTranslation)) {
        // A missing translation means no main-language item (null from the join) or an empty
        // string; the filter text `trans` is ignored here.
        restrictions.append("(t.translation IS NULL OR LOWER(t.translation) = '' ) ").append("AND")
                .append(" ");
      } else {
        if (trans != null) {
          // A row matches the text filter if any of the main, fallback or default translations
          // matches it, each one lowercased before comparing.
          restrictions.append("(LOWER(t.translation)").append(" ")
                  .append(getStringComparison(comparison, "trans")).append(" ").append("OR")
                  .append(" ")
                  .append("LOWER(f.translation)").append(" ")
                  .append(getStringComparison(comparison, "trans")).append(" ").append("OR")
                  .append(" ")
                  .append("LOWER(d.translation)").append(" ")
                  .append(getStringComparison(comparison, "trans")).append(" ").append(") ")
                  .append("AND")
                  .append(" ");
        }
      }

      //delete the last 'AND'
      int end = restrictions.length();
      // Five characters is the length of the trailing " AND ". For example, "WHERE k.itemKey … AND
      // " becomes "WHERE k.itemKey …".
      int start = end - 5;
      restrictions.delete(start, end);
    }

    return restrictions.toString();
  }

  /**
   * Maps UI sort property names to query aliases and appends each order value's string form; the
   * map's iteration order decides the precedence of the sort keys.
   */
  private String getFilterSorting(Map<String, QuerySpec.Order> sortOrders) {
    StringBuilder sorts = new StringBuilder();

    if (sortOrders != null && !sortOrders.isEmpty()) {
      sorts.append("ORDER BY").append(" ");
      sortOrders.forEach((k, v) -> {
        String s;
        switch (k) {
          case "itemKey.itemKey" -> s = "k.itemKey";
          case "translation" -> s = "t.translation";
          case "itemKey.description" -> s = "k.description";
          case "defaultTranslation" -> s = "d.translation";
          default -> s = "";
        }
        sorts.append(s).append(" ").append(v).append(", ");
      });
      int end = sorts.length();
      // Drops the trailing ", " left by the last entry.
      int start = end - 2;
      sorts.delete(start, end);
    }
    return sorts.toString();
  }
}
