/*
 * Declares an empty package-private subclass of Throwable with no members of its own.
 */
package com.norlelix.i18nmanager.service.impl;

class LanguageServiceImplu20b31 extends Throwable {

}
