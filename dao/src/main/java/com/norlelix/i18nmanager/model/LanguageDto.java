package com.norlelix.i18nmanager.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class LanguageDto {

    private Integer id;

    private String languageKey;

    private boolean isDefaultLanguage;

    /** Empty for a language with no region. */
    @Builder.Default
    private String languageRegion = "";

    /** The display name shown by the views; not stored. */
    @EqualsAndHashCode.Exclude
    private String languageName;
}
