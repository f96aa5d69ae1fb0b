/*
 * Stand-in for the maker's i18n utilities library (not served here): a Vaadin I18NProvider over
 * the vaadin-i18n/messages_<locale>.properties files of every jar and folder on the classpath.
 * A key is looked up in the locale, then its language, then the default locale; a key found
 * nowhere is returned as it is.
 */
package com.norlelix.utils.i18n;

import com.vaadin.flow.i18n.I18NProvider;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Stream;

public class NorlelixI18nProvider implements I18NProvider {

    private final Map<String, Properties> messages = new HashMap<>();
    private final List<Locale> providedLocales = new ArrayList<>();
    private final String defaultLocaleCode;

    public NorlelixI18nProvider(String[] supportedLocales, String defaultLocaleCode) throws IOException {
        this.defaultLocaleCode = defaultLocaleCode;
        ClassLoader classLoader = NorlelixI18nProvider.class.getClassLoader();
        for (String code : Stream.concat(Stream.of(supportedLocales), Stream.of(defaultLocaleCode)).distinct().toList()) {
            Properties properties = new Properties();
            for (URL url : Collections.list(classLoader.getResources("vaadin-i18n/messages_" + code + ".properties"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
            }
            messages.put(code, properties);
            providedLocales.add(Locale.forLanguageTag(code.replace('_', '-')));
        }
    }

    @Override
    public List<Locale> getProvidedLocales() {
        return providedLocales;
    }

    @Override
    public String getTranslation(String key, Locale locale, Object... params) {
        String text = Stream.of(locale.toString(), locale.getLanguage(), defaultLocaleCode)
                .map(messages::get)
                .filter(Objects::nonNull)
                .map(properties -> properties.getProperty(key))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(key);
        return params.length == 0 ? text : new MessageFormat(text, locale).format(params);
    }
}
