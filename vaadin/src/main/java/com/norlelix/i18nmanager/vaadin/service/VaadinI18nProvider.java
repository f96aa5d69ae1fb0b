/*
 * Acts as Spring's primary translation provider. Each lookup asks the stored translation items
 * first and delegates to NorlelixI18nProvider only when no stored text exists for that key and
 * locale. The parent provider is built from the configured supported locales and default locale
 * code. Stored texts are run through MessageFormat with the caller's parameters. The list of
 * provided locales comes from the language service, not from the configuration.
 */
package com.norlelix.i18nmanager.vaadin.service;

import com.norlelix.i18nmanager.service.LanguageService;
import com.norlelix.i18nmanager.service.TranslationItemService;
import com.norlelix.utils.i18n.NorlelixI18nProvider;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class VaadinI18nProvider extends NorlelixI18nProvider {


    private final LanguageService languageService;
    private final TranslationItemService translationItemService;
    private final Logger logger = LoggerFactory.getLogger(VaadinI18nProvider.class);


    /**
     * Both properties default to en when unset. The supported locales value is bound as a
     * comma-separated String array, so en,de gives [en, de].
     */
    @Autowired
    public VaadinI18nProvider(
            LanguageService languageService,
            TranslationItemService translationItemService,
            @Value("${com.norlelix.utils.i8n.supportedLocales:en}") String[] supportedLocales,
            @Value("${norlelix.translations.default-locale:en}") String defaultLocaleCode) throws IOException {

       // The parent constructor is declared to throw IOException, which propagates out and fails
       // bean creation.
       super(supportedLocales, defaultLocaleCode);
       this.languageService = languageService;
       this.translationItemService = translationItemService;
    }


    public List<Locale> getProvidedLocales() {
        return languageService.getProvidedLocales();
    }


    /**
     * Looks the key up in the stored translation items first and falls back to
     * the parent provider when no stored translation exists.
     *
     * @param key    the key to get the corresponding localized string with
     * @param locale the locale which determines which language to use
     * @param params optional parameters to use in formatting the string
     * @return the resolved translated string
     */
    @Override
    public String getTranslation(String key, Locale locale, Object... params) {
        Optional<String> translationOpt = translationItemService.getTranslation(key, locale);
        if (translationOpt.isPresent()) {
            return formatTranslation(translationOpt.get(), params);
        }
        // The parent provider receives the raw params and does its own formatting, so the
        // formatTranslation fallback below covers only stored texts.
        return super.getTranslation(key, locale, params);
    }

    /**
     * A malformed pattern, such as an unclosed brace in "Hello {0", makes MessageFormat throw
     * IllegalArgumentException. The error is logged and the raw stored text is returned, so the
     * lookup never fails because of formatting.
     */
    private String formatTranslation(String message, Object... params) {
        try {
            // The static format uses the JVM default format locale, not the requested locale, when
            // it renders numbers or dates passed in params.
            return MessageFormat.format(message, params);
        } catch (IllegalArgumentException e) {
            logger.error("Formatting exception was thrown: {}", e.getMessage());
        }
        return message;
    }
}
