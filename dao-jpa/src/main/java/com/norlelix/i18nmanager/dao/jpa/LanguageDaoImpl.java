/*
 * Data access for languages, built on ConversionJpaDaoSupport. Its filter method runs QuerySpec
 * constraints and returns DTOs converted by LanguageConverter through the convertTo and
 * convertFrom overrides. On top of that, it adds lookups for the single default language and for a
 * language by key and region.
 */
package com.norlelix.i18nmanager.dao.jpa;

import com.norlelix.i18nmanager.dao.LanguageDao;
import com.norlelix.i18nmanager.dao.converters.LanguageConverter;
import com.norlelix.i18nmanager.dao.entities.Language;
import com.norlelix.i18nmanager.model.LanguageDto;
import com.flowingcode.backendcore.dao.jpa.ConversionJpaDaoSupport;
import com.flowingcode.backendcore.exception.ServiceException;
import com.flowingcode.backendcore.model.ConstraintBuilder;
import com.flowingcode.backendcore.model.QuerySpec;
import com.flowingcode.backendcore.model.constraints.AttributeLikeConstraint;

import jakarta.persistence.EntityManager;

import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

/**
 * The class-level Lombok getter generates getEntityManager().
 */
@Repository
@RequiredArgsConstructor
@Getter
public class LanguageDaoImpl implements LanguageDao, ConversionJpaDaoSupport<LanguageDto, Language, Integer> {

    private final EntityManager entityManager;

    @Override
    public Language convertTo(LanguageDto dto) {
        return LanguageConverter.convertTo(dto);
    }

    @Override
    public LanguageDto convertFrom(Language l) {
        return LanguageConverter.convertFrom(l);
    }

    /**
     * Returns the default language when exactly one row has the flag, and an empty Optional when
     * none does. When two or more rows have it, it throws a ServiceException carrying a message
     * key, because the mapping puts no uniqueness on the flag.
     */
    public Optional<LanguageDto> findDefaultLanguage() {
        Optional<LanguageDto> ret;
        var qs = new QuerySpec();
        qs.addConstraint(ConstraintBuilder.of("isDefaultLanguage").equal(true));
        var defLangList = filter(qs);
        if (defLangList.size() == 1) {
            ret = Optional.of(defLangList.get(0));
        } else {
            ret = Optional.empty();
            if (!defLangList.isEmpty()) {
                throw new ServiceException("norlelix.i18nmanager.languageview.exception.duplicatedDefaultLanguage");
            }
        }
        return ret;
    }

    /**
     * Matches both fields with like-constraints rather than equality and returns only the first
     * result. The unique key-and-region pair allows at most one exact match.
     */
    public Optional<LanguageDto> findByLanguageKeyAndRegion(String languageKey, String languageRegion) {
        QuerySpec qs = new QuerySpec();
        qs.addConstraint(new AttributeLikeConstraint("languageKey", languageKey));
        qs.addConstraint(new AttributeLikeConstraint("languageRegion", languageRegion));

        var result = filter(qs);

        if (!result.isEmpty()) {
            return Optional.ofNullable(result.get(0));
        }
        return Optional.empty();
    }
}
