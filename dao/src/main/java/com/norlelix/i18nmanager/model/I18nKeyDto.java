/*
 * Holds one translation key with its optional description and id; equality compares all three
 * fields.
 */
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
public class I18nKeyDto {

    private Integer id;

    private String key;

    private String description;
}
