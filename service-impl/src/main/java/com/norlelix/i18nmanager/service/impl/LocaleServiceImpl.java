package com.norlelix.i18nmanager.service.impl;

import com.norlelix.i18nmanager.service.LocaleService;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class LocaleServiceImpl implements LocaleService {

  @Override
  public List<String> getAllLangNamesInLocale(final Locale targetLocale) {
    return Arrays.stream(Locale.getISOLanguages())
        .map(Locale::new)
        .map(l -> StringUtils.capitalize(l.getDisplayLanguage(targetLocale)))
        .collect(Collectors.toList());
  }

  @Override
  public List<String> getAllLocaleKeys() {
    return Arrays.stream(Locale.getISOLanguages())
        .map(Locale::new)
        .map(Locale::getLanguage)
        .collect(Collectors.toList());
  }

  /**
   * Returns the language name for the language indicated by languageKey (ex. spanish, english) in targetLocale.
   * @param targetLocale - the Locale in which the language name is to be shown.
   * @param languageKey - the language key in ISO-639-1
   * @return the language name for the given language key in the given locale
   */
  public String getDisplayLanguage(final Locale targetLocale, final String languageKey) {
      return new Locale(languageKey).getDisplayLanguage(new Locale(targetLocale.getLanguage()));
  }

    @Override
    public String getDisplayLanguage(final String targetLocaleKey, final String languageKey) {
        return new Locale(languageKey).getDisplayLanguage(new Locale(targetLocaleKey));
    }
}
