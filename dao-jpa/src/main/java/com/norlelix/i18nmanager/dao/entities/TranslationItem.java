/*
 * JPA entity for one translated text, stored in AJ_I18N_TRANSLATION. Two many-to-one foreign keys
 * link it to a key and a language, and TranslationItemConverter turns it into its DTO with both
 * links.
 */
package com.norlelix.i18nmanager.dao.entities;

import com.flowingcode.backendcore.model.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "AJ_I18N_TRANSLATION")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TranslationItem extends BaseEntity<Integer>{

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Integer id;

    /**
     * Texts longer than 500 characters do not fit this column.
     */
    @Column(length = 500)
    private String translation;

    /**
     * Many translations share one key row, and the join column fk_itemKey stores its id.
     */
    @ManyToOne
    @JoinColumn(name = "fk_itemKey")
    private I18nKey itemKey;

    @ManyToOne
    @JoinColumn(name = "fk_language")
    private Language language;

    
}
