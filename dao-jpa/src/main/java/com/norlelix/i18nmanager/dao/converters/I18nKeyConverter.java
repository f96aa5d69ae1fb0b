/*
 * Maps between the I18nKey entity and I18nKeyDto by copying id, key and description into a new
 * object each time.
 */
package com.norlelix.i18nmanager.dao.converters;

import com.norlelix.i18nmanager.dao.entities.I18nKey;
import com.norlelix.i18nmanager.model.I18nKeyDto;

public class I18nKeyConverter {
    
    /**
     * The DTO's key becomes the entity's itemKey; a null source throws NullPointerException.
     */
    public static I18nKey convertTo(I18nKeyDto source) {
        return I18nKey.builder()
                .id(source.getId())
                .itemKey(source.getKey())
                .description(source.getDescription())
                .build();
    }
    
    public static I18nKeyDto convertFrom(I18nKey source) {
        return I18nKeyDto.builder()
                .id(source.getId())
                .key(source.getItemKey())
                .description(source.getDescription())
                .build();
    }
    
    
}
