/*
 * Links one key and one language to the text stored for that pair; it defines no equality of its
 * own.
 */
package com.norlelix.i18nmanager.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TranslationItemDto {

    private Integer id;

    private I18nKeyDto itemKey;

    private LanguageDto language;

    private String translation;
}
