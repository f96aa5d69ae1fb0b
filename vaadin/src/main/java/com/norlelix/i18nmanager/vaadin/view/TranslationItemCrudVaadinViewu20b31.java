package com.norlelix.i18nmanager.vaadin.view;

/**
 * Exceptions for the TranslationItem CRUD view.
 */
class TranslationItemCrudVaadinViewu20b31 extends Throwable {
}
