/*
 * Copies id, language key, default flag and region between the Language entity and LanguageDto in
 * both directions. Each call builds a fresh object, and TranslationItemConverter uses it for a
 * translation's nested language.
 */
package com.norlelix.i18nmanager.dao.converters;

import com.norlelix.i18nmanager.dao.entities.Language;
import com.norlelix.i18nmanager.model.LanguageDto;

public class LanguageConverter {
    
    
    public static Language convertTo(LanguageDto source) {
        return  Language.builder().id(source.getId())
                .languageKey(source.getLanguageKey())
                .isDefaultLanguage(source.isDefaultLanguage())
                .languageRegion(source.getLanguageRegion())
                .build();
    }
    
    /**
     * The same four fields are copied in reverse, and a null source throws NullPointerException.
     */
    public static LanguageDto convertFrom(Language source) {
        return  LanguageDto.builder().id(source.getId())
                .languageKey(source.getLanguageKey())
                .isDefaultLanguage(source.isDefaultLanguage())
                .languageRegion(source.getLanguageRegion())
                .build();
    }
    
    
}
