/*
 * Boots the example Spring application, then before every test empties the three translation
 * tables and starts a mocked Vaadin UI on a servlet built from the Spring context, which is torn
 * down after the test. Subclasses get the services and the JDBC template injected, a helper that
 * stores an extra language beside the default, and a helper that builds a Properties object from
 * alternating keys and values.
 */
package com.norlelix.i18nmanager;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.Routes;
import com.github.mvysny.kaributesting.v10.spring.MockSpringServlet;
import com.norlelix.i18nmanager.model.LanguageDto;
import com.norlelix.i18nmanager.service.I18nKeyService;
import com.norlelix.i18nmanager.service.LanguageService;
import com.norlelix.i18nmanager.service.TranslationItemService;
import com.vaadin.flow.component.UI;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The example app's context on an empty in-memory database, with a mocked Vaadin UI whose routes
 * are the ones RouteConfigurer registers.
 */
@SpringBootTest
public abstract class KaribuTestBase {

    @Autowired
    protected ApplicationContext ctx;

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    protected LanguageService languageService;

    @Autowired
    protected I18nKeyService i18nKeyService;

    @Autowired
    protected TranslationItemService translationItemService;

    @BeforeEach
    void setUpVaadin() {
        jdbc.update("DELETE FROM AJ_I18N_TRANSLATION");
        jdbc.update("DELETE FROM AJ_I18N_KEY");
        jdbc.update("DELETE FROM AJ_I18N_LANGUAGE");
        // The mock UI starts only after the wipe, so any view it builds reads empty tables.
        MockVaadin.setup(UI::new, new MockSpringServlet(new Routes(), ctx, UI::new));
    }

    /** Saves a language beside the default one, which is created first when missing. */
    protected LanguageDto addLanguage(String key, String region) {
        // Called only for its side effect of storing the default language when it is missing.
        languageService.getDefaultLanguage();
        // The builder leaves isDefaultLanguage false and languageName null; callers pass "" as the
        // region for a language without one.
        LanguageDto language = LanguageDto.builder().languageKey(key).languageRegion(region).build();
        // The id returned by save is copied back so the object can be handed to services that look
        // languages up by id.
        language.setId(languageService.save(language));
        return language;
    }

    /**
     * Reads the arguments in pairs, e.g. props("a", "A", "b", "B") gives a=A and b=B; a repeated
     * key keeps its last value, and an odd count throws ArrayIndexOutOfBoundsException when the
     * last key has no value.
     */
    protected static Properties props(String... keyValues) {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    @AfterEach
    void tearDownVaadin() {
        // Ends the mocked UI and session so the next test's setup starts from nothing.
        MockVaadin.tearDown();
    }
}
