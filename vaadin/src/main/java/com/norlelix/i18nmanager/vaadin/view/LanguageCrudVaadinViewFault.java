package com.norlelix.i18nmanager.vaadin.view;

/**
 * Exceptions for the Language CRUD view.
 */
class LanguageCrudVaadinViewFault extends Throwable {
}
