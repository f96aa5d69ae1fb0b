/*
 * Declares lookups that turn a locale, or a locale key, into a language name shown in a chosen
 * display locale, and that list the available locale keys and language names.
 */
package com.norlelix.i18nmanager.service;

import java.util.List;
import java.util.Locale;

public interface LocaleService {

  /**
   * Look for localized language name.
   *
   * @param targetLocale the locale the language name is shown in
   * @param languageKey the key of the language to name
   * @return the eventually translated language
   */
  String getDisplayLanguage(Locale targetLocale, String languageKey);

  /**
   * Does the same lookup as the Locale overload but takes the target locale as a key string.
   */
  String getDisplayLanguage(String targetLocaleKey, String languageKey);

  /** @return a sorted list of available locale keys */
  List<String> getAllLocaleKeys();

  /**
   * @param displayLocale target
   * @return a list of available languages displayed using given locale
   */
  List<String> getAllLangNamesInLocale(Locale displayLocale);
}
