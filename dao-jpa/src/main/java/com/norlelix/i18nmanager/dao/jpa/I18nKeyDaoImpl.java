/*
 * Data access for translation keys, using three mechanisms over one EntityManager. The inherited
 * ConversionJpaDaoSupport filter is driven by a QuerySpec, a Spring Data repository handles bulk
 * lookup, save and delete, and a hand-built Criteria query does the counting. Every public method
 * returns DTOs converted through I18nKeyConverter.
 */
package com.norlelix.i18nmanager.dao.jpa;

import com.norlelix.i18nmanager.dao.I18nKeyDao;
import com.norlelix.i18nmanager.dao.converters.I18nKeyConverter;
import com.norlelix.i18nmanager.dao.entities.I18nKey;
import com.norlelix.i18nmanager.dao.repositories.I18nKeyRepository;
import com.norlelix.i18nmanager.filters.StringComparison;
import com.norlelix.i18nmanager.model.I18nKeyDto;
import com.flowingcode.backendcore.dao.jpa.ConversionJpaDaoSupport;
import com.flowingcode.backendcore.model.ConstraintBuilder;
import com.flowingcode.backendcore.model.QuerySpec;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class I18nKeyDaoImpl implements I18nKeyDao, ConversionJpaDaoSupport<I18nKeyDto, I18nKey, Integer> {

    @Getter
    private final EntityManager entityManager;

    private final I18nKeyRepository repo;

    @Override
    public I18nKey convertTo(I18nKeyDto dto) {
        return I18nKeyConverter.convertTo(dto);
    }

    @Override
    public I18nKeyDto convertFrom(I18nKey ik) {
        return I18nKeyConverter.convertFrom(ik);
    }

    /**
     * Filters on an exact itemKey match. Because itemKey is unique, the first row is taken, and an
     * empty list gives an empty Optional.
     */
    public Optional<I18nKeyDto> findByKey(String key) {
        QuerySpec qs = new QuerySpec();
        qs.addConstraint(ConstraintBuilder.of("itemKey").equal(key));
        List<I18nKeyDto> result = filter(qs);
        if (!result.isEmpty()) {
            return Optional.ofNullable(result.get(0));
        }
        return Optional.empty();

    }

    /**
     * Fetches all keys whose text is in the collection with one repository query.
     */
    public List<I18nKeyDto> findByKeys(Collection<String> keys) {
        return repo.findByItemKeyIn(keys).stream().map(I18nKeyConverter::convertFrom).toList();
    }

    /**
     * A null itemKey skips the WHERE clause and counts every key. A non-null itemKey with a null
     * comparison throws NullPointerException from the switch.
     */
    public long count(String itemKey, StringComparison comparison) {
        var cb = entityManager.getCriteriaBuilder();
        var cq = cb.createQuery(Long.class);
        Root<I18nKey> root = cq.from(I18nKey.class);

        cq.select(cb.count(root));
        if (itemKey != null) {
            // For example, "menu" with STARTS_WITH becomes LIKE 'menu%' and counts "menu.file" but
            // not "main.menu", which CONTAINS would count.
            Predicate predicate = switch (comparison) {
                case EQUALS ->
                    cb.equal(root.get("itemKey"), itemKey);
                case CONTAINS ->
                    cb.like(root.get("itemKey"), "%" + itemKey + "%");
                case STARTS_WITH ->
                    cb.like(root.get("itemKey"), itemKey + "%");
                case ENDS_WITH ->
                    cb.like(root.get("itemKey"), "%" + itemKey);
            };
            cq.where(predicate);
        }
        return entityManager.createQuery(cq).getSingleResult();
    }

    /**
     * The returned entities are converted back, so new rows come back carrying their generated
     * ids.
     */
    public List<I18nKeyDto> saveAll(Collection<I18nKeyDto> items) {
        var entities = repo.saveAll(items.stream()
                .map(I18nKeyConverter::convertTo)
                .toList());
        return entities.stream().map(I18nKeyConverter::convertFrom).toList();
    }

    public void deleteAll(Collection<I18nKeyDto> items) {
        repo.deleteAll(items.stream().map(I18nKeyConverter::convertTo).toList());
    }

}
