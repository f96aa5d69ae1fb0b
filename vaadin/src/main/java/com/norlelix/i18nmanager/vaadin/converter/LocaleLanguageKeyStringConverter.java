/*
 * Binds a Locale-valued field to a String model property by keeping only the language code, and
 * turns a stored code back into a Locale for display; a missing selection becomes a translated
 * validation error instead of a value.
 */
package com.norlelix.i18nmanager.vaadin.converter;

import com.flowingcode.backendcore.exception.ServiceException;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.data.binder.Result;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.converter.Converter;

import java.util.Locale;

/**
 * Convert from locale to string keeping only the language key, ex: for de_DE -> keep de
 */
public class LocaleLanguageKeyStringConverter implements Converter<Locale, String> {
    @Override
    public Result<String> convertToModel(Locale value, ValueContext context) {
        // The Button is never shown; it is created only to reach the component getTranslation
        // lookup used for both error messages.
        Button button = new Button();
        try {
        if (value != null) {
            return Result.ok(value.getLanguage());
        } else {
            return Result.error(button.getTranslation("norlelix.i18nmanager.languageview.message.selectkey"));
        }
        }catch (ServiceException e) {
            return Result.error(button.getTranslation("norlelix.i18nmanager.languageview.message.missingLanguageKeyError"));
        }
    }

    @Override
    public Locale convertToPresentation(String value, ValueContext context) {
        // Only the language part is rebuilt, so a stored de comes back as a Locale with language
        // de and no country; a missing code shows as no selection.
        return value == null ? null : new Locale(value);
    }
}
