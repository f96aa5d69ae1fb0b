/*
 * Converts translations between entity and DTO in one call. It copies the id and text, and hands
 * the nested language and item key to LanguageConverter and I18nKeyConverter.
 */
package com.norlelix.i18nmanager.dao.converters;

import com.norlelix.i18nmanager.dao.entities.TranslationItem;
import com.norlelix.i18nmanager.model.TranslationItemDto;

public class TranslationItemConverter {
    
    
    public static TranslationItem convertTo(TranslationItemDto source) {
        // A null language stays null. The item key is converted without a check, so a DTO with no
        // item key throws NullPointerException inside I18nKeyConverter.
        return  TranslationItem.builder().id(source.getId())
                .language(source.getLanguage() != null ? LanguageConverter.convertTo(source.getLanguage()) : null)
                .itemKey(I18nKeyConverter.convertTo(source.getItemKey()))
                .translation(source.getTranslation()).build();
    }
    
    public static TranslationItemDto convertFrom(TranslationItem source) {
        return  TranslationItemDto.builder().id(source.getId())
                .language(source.getLanguage() != null ? LanguageConverter.convertFrom(source.getLanguage()) : null)
                .itemKey(I18nKeyConverter.convertFrom(source.getItemKey()))
                .translation(source.getTranslation()).build();
    }
    
    
}
