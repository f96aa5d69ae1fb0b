/*
 * Calls the services directly against the emptied database, each test starting with English as the
 * default and German without a region, which is also the free-mode maximum of two languages. It
 * checks the i18n provider's fallback from regional to plain language to default and then to the
 * bundled properties files, bulk import with and without overwrite, key counting by comparison
 * mode, the validators for duplicates and over-long keys with their translated messages, the
 * free-mode limits, filtered and sorted translation queries, properties export and locale name
 * lookups.
 */
package com.norlelix.i18nmanager;

import static com.github.mvysny.kaributesting.v10.NotificationsKt.expectNotifications;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

import com.flowingcode.backendcore.model.QuerySpec;
import com.flowingcode.backendcore.validation.ValidationException;
import com.norlelix.i18nmanager.filters.StringComparison;
import com.norlelix.i18nmanager.filters.TranslationItemFilter;
import com.norlelix.i18nmanager.model.I18nKeyDto;
import com.norlelix.i18nmanager.model.LanguageDto;
import com.norlelix.i18nmanager.model.TranslationDto;
import com.norlelix.i18nmanager.model.TranslationItemDto;
import com.norlelix.i18nmanager.service.LocaleService;
import com.norlelix.i18nmanager.vaadin.service.ValidationExceptionMessageHandler;
import com.norlelix.i18nmanager.vaadin.service.VaadinI18nProvider;
import com.norlelix.service.exception.FreeLimitReachedException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ServicesTest extends KaribuTestBase {

    @Autowired
    LocaleService locales;
    @Autowired
    VaadinI18nProvider provider;
    @Autowired
    ValidationExceptionMessageHandler handler;

    /**
     * Set before every test: en is the default English language and de is German without a region.
     */
    LanguageDto en;
    LanguageDto de;

    @BeforeEach
    void createLanguages() {
        // getDefaultLanguage creates English on the empty tables; addLanguage then stores German
        // beside it.
        en = languageService.getDefaultLanguage();
        de = addLanguage("de", "");
    }

    @Test
    void providerAnswersFromStoredTextsWithFallbacksThenFromPropertiesFiles() {
        i18nKeyService.persistAll(props("greet", "Hello {0}", "bye", "Bye", "broken", "Hi {0"), en, false);
        i18nKeyService.persistAll(props("greet", "Hallo {0}"), de, false);

        // de_DE has no stored language yet resolves to the German text through its plain language;
        // bye has no German text so English answers; French has no language at all and falls back
        // to English.
        assertThat(provider.getTranslation("greet", Locale.GERMANY, "Ann")).isEqualTo("Hallo Ann");
        assertThat(provider.getTranslation("bye", Locale.GERMAN)).isEqualTo("Bye");
        assertThat(provider.getTranslation("greet", Locale.FRENCH, "Ann")).isEqualTo("Hello Ann");
        // Hi {0 is not a valid message pattern, so the stored text comes back unformatted and the
        // argument is ignored.
        assertThat(provider.getTranslation("broken", Locale.ENGLISH, "x")).isEqualTo("Hi {0");
        // A key stored nowhere in the database is answered from the bundled properties files.
        assertThat(provider.getTranslation("norlelix.utils.save", Locale.GERMAN)).isEqualTo("Save");
        // The provided locales are just the stored languages.
        assertThat(provider.getProvidedLocales()).containsExactlyInAnyOrder(Locale.ENGLISH, Locale.GERMAN);
    }

    @Test
    void persistAllOverwritesOnlyWhenAsked() throws Exception {
        i18nKeyService.persistAll(props("a", "one", "b", "two"), de, false);
        // Without overwrite a keeps one while the new key c is added.
        i18nKeyService.persistAll(props("a", "uno", "c", "tres"), de, false);
        assertThat(translationItemService.getTranslation("a", Locale.GERMAN)).contains("one");
        assertThat(translationItemService.getTranslation("c", Locale.GERMAN)).contains("tres");

        i18nKeyService.persistAll(new ByteArrayInputStream("a=eins\n".getBytes(StandardCharsets.UTF_8)), de, true);
        assertThat(translationItemService.getTranslation("a", Locale.GERMAN)).contains("eins");
        // The overwrite run only replaced a, so the keys are still a, b and c.
        assertThat(i18nKeyService.count(new QuerySpec())).isEqualTo(3);

        // A null stream is refused with IllegalStateException instead of being read as empty.
        assertThatThrownBy(() -> i18nKeyService.persistAll((java.io.InputStream) null, de, true))
                .isInstanceOf(IllegalStateException.class);
    }

    @Test
    void keyCountingByComparisonAndDeleteAll() {
        i18nKeyService.persistAll(props("app.title", "T", "app.menu.title", "M", "other", "O"), en, false);
        // EQUALS matches app.title alone; CONTAINS title matches app.title and app.menu.title;
        // STARTS_WITH app. matches the same two; ENDS_WITH er matches only other.
        assertThat(i18nKeyService.count("app.title", StringComparison.EQUALS)).isEqualTo(1);
        assertThat(i18nKeyService.count("title", StringComparison.CONTAINS)).isEqualTo(2);
        assertThat(i18nKeyService.count("app.", StringComparison.STARTS_WITH)).isEqualTo(2);
        assertThat(i18nKeyService.count("er", StringComparison.ENDS_WITH)).isEqualTo(1);

        // Deleting keys also removes their texts, so other no longer resolves and only
        // app.menu.title is left.
        i18nKeyService.deleteAll(List.of(i18nKeyService.findByKey("app.title").orElseThrow(), i18nKeyService.findByKey("other").orElseThrow()));
        assertThat(i18nKeyService.count(new QuerySpec())).isEqualTo(1);
        assertThat(translationItemService.getTranslation("other", Locale.ENGLISH)).isEmpty();
    }

    @Test
    void validatorsRefuseDuplicateKeysAndLanguages() {
        // The second save of the same key text fails validation, and the exception message is the
        // message key rather than translated text.
        i18nKeyService.save(I18nKeyDto.builder().key("dup").build());
        assertThatThrownBy(() -> i18nKeyService.save(I18nKeyDto.builder().key("dup").build()))
                .isInstanceOf(ValidationException.class)
                .hasMessage("norlelix.i18nmanager.translationitems.message.createKeyError");
        // Removing German first brings the store below the two-language cap, leaving the duplicate
        // en key as the only reason for the refusal.
        languageService.delete(de);
        assertThatThrownBy(() -> languageService.save(LanguageDto.builder().languageKey("en").build()))
                .isInstanceOf(ValidationException.class)
                .hasMessage("norlelix.i18nmanager.languageview.exception.languageAlreadyCreated");
    }

    @Test
    void validationErrorsShowTranslatedWithTheirValues() {
        // The length check's message key gets a stored English text with a placeholder; a
        // 256-character key breaks the 255 limit, and the handler shows that text with 255 filled
        // in.
        i18nKeyService.persistAll(props("norlelix.i18nmanager.language.exception.charlimitexceeded", "At most {0} characters"), en, false);
        ValidationException tooLong = catchThrowableOfType(ValidationException.class,
                () -> i18nKeyService.save(I18nKeyDto.builder().key("k".repeat(256)).build()));
        handler.showErrorMessages(tooLong, Locale.ENGLISH);
        expectNotifications("At most 255 characters");
    }

    @Test
    void freeModeAllowsTwoLanguagesAndHundredOwnTranslations() {
        // English and German are stored, so a third language is over the cap.
        assertThatThrownBy(() -> languageService.save(LanguageDto.builder().languageKey("fr").build()))
                .isInstanceOf(FreeLimitReachedException.class);

        // 99 keys through the single-save path plus k99 by bulk import give English 100 own texts;
        // a bulk import of one more is refused.
        for (int i = 0; i < 99; i++) {
            translationItemService.saveKeyAndTranslation(TranslationItemDto.builder()
                    .itemKey(I18nKeyDto.builder().key("k" + i).build()).language(en).translation("t").build());
        }
        i18nKeyService.persistAll(props("k99", "t"), en, false);
        assertThatThrownBy(() -> i18nKeyService.persistAll(props("k101", "t"), en, false))
                .isInstanceOf(FreeLimitReachedException.class);
        // This norlelix.-prefixed key is saved at the limit and leaves the count at 100, while
        // k100 is refused.
        translationItemService.saveKeyAndTranslation(TranslationItemDto.builder()
                .itemKey(I18nKeyDto.builder().key("norlelix.x").build()).language(en).translation("t").build());
        assertThatThrownBy(() -> translationItemService.saveKeyAndTranslation(TranslationItemDto.builder()
                .itemKey(I18nKeyDto.builder().key("k100").build()).language(en).translation("t").build()))
                .isInstanceOf(FreeLimitReachedException.class);
        assertThat(translationItemService.getCurrentItemCount(en.getId())).isEqualTo(100);
    }

    @Test
    void translationFilterAndSortOrders() {
        i18nKeyService.persistAll(props("a.key", "Apple", "b.key", "Banana", "c.other", "Cherry"), en, false);
        i18nKeyService.persistAll(props("a.key", "Apfel"), de, false);
        // German has its own text only for a.key, so missing-only lists the other two keys, and
        // the count agrees.
        TranslationItemFilter missing = TranslationItemFilter.builder().langId(de.getId()).missingTranslation(true).build();
        assertThat(translationItemService.findByFilter(missing).map(TranslationDto::getItemKey)).containsExactlyInAnyOrder("b.key", "c.other");
        assertThat(translationItemService.countByFilter(missing)).isEqualTo(2);

        // CONTAINS ignores case and matched the English fallback Banana for a key German lacks,
        // while Apfel and Cherry do not contain an.
        TranslationItemFilter byText = TranslationItemFilter.builder().langId(de.getId()).trans("AN")
                .comparison(StringComparison.CONTAINS).build();
        assertThat(translationItemService.findByFilter(byText).map(TranslationDto::getTranslation)).containsExactly("Banana");
        assertThat(translationItemService.countByFilter(byText)).isEqualTo(1);

        TranslationItemFilter byKey = TranslationItemFilter.builder().langId(de.getId()).itemKey(".key")
                .comparison(StringComparison.ENDS_WITH).sortOrders(Map.of("itemKey.itemKey", QuerySpec.Order.DESC)).build();
        assertThat(translationItemService.findByFilter(byKey).map(TranslationDto::getItemKey)).containsExactly("b.key", "a.key");
        assertThat(translationItemService.countByFilter(byKey)).isEqualTo(2);

        TranslationItemFilter sorted = TranslationItemFilter.builder().langId(de.getId())
                .sortOrders(Map.of("defaultTranslation", QuerySpec.Order.DESC)).build();
        assertThat(translationItemService.findByFilter(sorted).map(TranslationDto::getDefTrans)).containsExactly("Cherry", "Banana", "Apple");
    }

    @Test
    void messagePropertiesOfALanguageAreSortedWithFallbacks() {
        // m gets an empty English text so the export must keep an empty entry.
        i18nKeyService.persistAll(props("z", "Zed", "a", "Ay", "m", ""), en, false);
        i18nKeyService.persistAll(props("z", "Zett"), de, false);
        // The returned Properties iterates its keys sorted as a, m, z, takes the German text when
        // there is one and otherwise the English text, and keeps m with an empty value.
        Properties p = languageService.generateMessagePropertiesForLanguage(de);
        assertThat(new ArrayList<>(p.keySet())).containsExactly("a", "m", "z");
        assertThat(p).containsEntry("a", "Ay").containsEntry("z", "Zett").containsEntry("m", "");
    }

    @Test
    void languageAndLocaleLookups() {
        // The plain-language lookup finds de with its empty region and nothing for fr.
        assertThat(languageService.findNonRegionalLanguage("de")).contains(de);
        assertThat(languageService.findNonRegionalLanguage("fr")).isEmpty();
        assertThat(languageService.getProvidedLocales()).containsExactlyInAnyOrder(Locale.ENGLISH, Locale.GERMAN);
        // Both overloads take the display language first and the language code second: en named in
        // German is Englisch, and de named in English is German.
        assertThat(locales.getDisplayLanguage(Locale.GERMAN, "en")).isEqualTo("Englisch");
        assertThat(locales.getDisplayLanguage("en", "de")).isEqualTo("German");
        assertThat(locales.getAllLocaleKeys()).contains("de", "en");
        assertThat(locales.getAllLangNamesInLocale(Locale.ENGLISH)).contains("German", "English");
    }
}
