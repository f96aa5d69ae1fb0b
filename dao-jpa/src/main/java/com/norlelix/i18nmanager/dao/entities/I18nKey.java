/*
 * JPA entity for a translation key, stored in table AJ_I18N_KEY. Lombok generates its accessors,
 * constructors and the builder that I18nKeyConverter uses.
 */
package com.norlelix.i18nmanager.dao.entities;

import com.flowingcode.backendcore.model.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "AJ_I18N_KEY")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class I18nKey extends BaseEntity<Integer> {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Integer id;

    /**
     * The column is unique, so a duplicate key fails on insert and findByKey can take just the
     * first match.
     */
    @Column(unique = true)
    private String itemKey;

    @Column
    private String description;
}
