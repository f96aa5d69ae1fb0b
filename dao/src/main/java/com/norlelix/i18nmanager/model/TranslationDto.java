package com.norlelix.i18nmanager.model;

import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One key as seen in one language: its text there, in the non-regional parent language and in the
 * default language. A row is identified by its key, so editing its texts keeps it the same row.
 */
@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TranslationDto {

    private Integer transId;

    @EqualsAndHashCode.Include
    private Integer keyId;

    @EqualsAndHashCode.Include
    private String itemKey;

    private String keyDesc;

    private Integer langId;

    private String langKey;

    private String langRegion;

    private String trans;

    private String parentTrans;

    private String defTrans;

    /** @return the row's own text, else the parent language's, else the default language's, else "" */
    public String getTranslation() {
        return Stream.of(trans, parentTrans, defTrans)
                .filter(text -> text != null && !text.isBlank())
                .findFirst()
                .orElse("");
    }
}
