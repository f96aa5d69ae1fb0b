/*
 * Drives the languages screen through the mocked UI and checks each result both in the grid and
 * through the injected services. Tests cover route registration, names shown in the session
 * locale, filtering, creating and editing languages through the row menu or the URL, moving the
 * default, deleting with confirmation, uploading and downloading properties files, and opening a
 * language's translation items. Several tests rely on the free-mode cap of two languages: once two
 * exist, New language is disabled and creating or editing shows the limit alert instead of a
 * dialog.
 */
package com.norlelix.i18nmanager;

import static com.github.mvysny.kaributesting.v10.ContextMenuKt._clickItemWithCaption;
import static com.github.mvysny.kaributesting.v10.DownloadKt._download;
import static com.github.mvysny.kaributesting.v10.FormLayoutUtilsKt.getField;
import static com.github.mvysny.kaributesting.v10.GridKt._get;
import static com.github.mvysny.kaributesting.v10.GridKt._getColumnByHeader;
import static com.github.mvysny.kaributesting.v10.GridKt._getFormattedRow;
import static com.github.mvysny.kaributesting.v10.GridKt._size;
import static com.github.mvysny.kaributesting.v10.LocatorJ._assertNone;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static com.github.mvysny.kaributesting.v10.NavigatorKt.getCurrentPath;
import static com.github.mvysny.kaributesting.v10.NavigatorKt.getCurrentView;
import static com.github.mvysny.kaributesting.v10.NotificationsKt.clearNotifications;
import static com.github.mvysny.kaributesting.v10.NotificationsKt.expectNotifications;
import static com.github.mvysny.kaributesting.v10.UploadKt._upload;
import static com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt._fireConfirm;
import static com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt.getHeader;
import static org.assertj.core.api.Assertions.assertThat;

import com.norlelix.i18nmanager.model.LanguageDto;
import com.norlelix.i18nmanager.vaadin.converter.LocaleLanguageKeyStringConverter;
import com.norlelix.i18nmanager.vaadin.view.LanguageCrudVaadinView;
import com.norlelix.i18nmanager.vaadin.view.TranslationItemCrudVaadinView;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout.FormItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.InternalServerError;
import com.vaadin.flow.router.RouteConfiguration;
import com.vaadin.flow.router.RouteParameters;
import com.vaadin.flow.server.VaadinSession;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class LanguagesViewTest extends KaribuTestBase {

    /**
     * Compared verbatim with the shown notification, so any change to the message wording breaks
     * every test that expects it.
     */
    static final String LIMIT_ALERT = "The free version allows at most 2 languages and 100 translations per language."
            + " A licence is needed for more.";


    @SuppressWarnings("unchecked")
    private Grid<LanguageDto> grid() {
        // Assumes the view shows exactly one grid; Karibu's _get fails when it finds none or
        // several.
        return _get(Grid.class);
    }

    @SuppressWarnings("unchecked")
    private void clickRowMenu(String languageKey, String caption) {
        // Walks every row and keeps the last one whose language key matches; the region is not
        // compared, so with two regions of one language the later row is used.
        Grid<LanguageDto> grid = grid();
        LanguageDto row = null;
        for (int i = 0; i < _size(grid); i++) {
            if (_get(grid, i).getLanguageKey().equals(languageKey)) {
                row = _get(grid, i);
            }
        }
        assertThat(row).as("row of " + languageKey).isNotNull();
        // The Actions column builds a fresh component per row; creating one for the found row
        // yields its menu bar, whose item with the given caption is then clicked.
        ComponentRenderer<?, LanguageDto> renderer =
                (ComponentRenderer<?, LanguageDto>) _getColumnByHeader(grid, "Actions").getRenderer();
        _clickItemWithCaption(_get(renderer.createComponent(row), MenuBar.class), caption);
    }

    @SuppressWarnings("unchecked")
    private ComboBox<Object> combo(String label) {
        // Looks up the labelled form item inside the only open dialog and returns its field as an
        // untyped combo box, so both the Locale-valued language box and the String-valued country
        // box can be set through it.
        return (ComboBox<Object>) getField(_get(_get(Dialog.class), FormItem.class, spec -> spec.withLabel(label)));
    }

    private void clickDialogButton(String text) {
        // Searches only inside the open dialog, so a page button with the same text is never
        // matched.
        _click(_get(_get(Dialog.class), Button.class, spec -> spec.withText(text)));
    }

    @Test
    void registersTheLanguagesAndTranslationItemsRoutes() {
        // Route URLs come from the application-scope registry: the items route puts the code in
        // its last segment whether it is given as the lang parameter or as a single String, and
        // falls back to the bare path without one.
        RouteConfiguration routes = RouteConfiguration.forApplicationScope();
        assertThat(routes.getUrl(LanguageCrudVaadinView.class)).isEqualTo("i18n/languages");
        assertThat(routes.getUrl(TranslationItemCrudVaadinView.class, new RouteParameters("lang", "de_DE")))
                .isEqualTo("i18n/items/de_DE");
        assertThat(routes.getUrl(TranslationItemCrudVaadinView.class, "de_DE")).isEqualTo("i18n/items/de_DE");
        assertThat(routes.getUrl(TranslationItemCrudVaadinView.class)).isEqualTo("i18n/items");
    }

    @Test
    void listsTheDefaultLanguageOnAnEmptyDatabase() {
        UI.getCurrent().navigate("i18n/languages");
        _get(LanguageCrudVaadinView.class);
        Grid<?> grid = _get(Grid.class);
        // Even an empty database lists one row, the default English language, which exists once
        // the view has loaded.
        assertThat(_size(grid)).isEqualTo(1);
        assertThat(_getFormattedRow(grid, 0)).startsWith("English (default)", "en");
    }

    @Test
    void listsNamesInTheBrowserLocaleWithKeyAndRegion() {
        addLanguage("de", "DE");
        // The session locale decides the language names are shown in; with German the rows read
        // Englisch and Deutsch, while the code and region columns stay as stored.
        VaadinSession.getCurrent().setLocale(Locale.GERMAN);
        UI.getCurrent().navigate("i18n/languages");
        assertThat(_size(grid())).isEqualTo(2);
        // The default row comes first with the (default) suffix, and its empty third cell is its
        // missing region.
        assertThat(_getFormattedRow(grid(), 0)).startsWith("Englisch (default)", "en", "");
        assertThat(_getFormattedRow(grid(), 1)).startsWith("Deutsch", "de", "DE");
    }

    @Test
    void filtersByNameAndByKeyAndClearsTheFilter() {
        addLanguage("de", "");
        UI.getCurrent().navigate("i18n/languages");
        // The name filter ignores case: GER matches German and leaves English out.
        _setValue(_get(TextField.class, spec -> spec.withLabel("Language name")), "GER");
        _click(_get(Button.class, spec -> spec.withText("Filter")));
        assertThat(_size(grid())).isEqualTo(1);
        assertThat(_getFormattedRow(grid(), 0)).startsWith("German", "de");

        // Clear drops the filter and both rows come back.
        _click(_get(Button.class, spec -> spec.withText("Clear")));
        assertThat(_size(grid())).isEqualTo(2);

        // The code filter needs its own Filter click; en keeps only the default row.
        _setValue(_get(TextField.class, spec -> spec.withLabel("Language code")), "en");
        _click(_get(Button.class, spec -> spec.withText("Filter")));
        assertThat(_size(grid())).isEqualTo(1);
        assertThat(_getFormattedRow(grid(), 0)).startsWith("English (default)", "en");
    }

    @Test
    void createsALanguageWithACountryThroughTheNewDialog() {
        UI.getCurrent().navigate("i18n/languages");
        // Navigating to the same route twice must still leave exactly one New language button,
        // since _get below fails on duplicates.
        UI.getCurrent().navigate("i18n/languages");
        _click(_get(Button.class, spec -> spec.withText("New language")));
        // The language box holds Locale values while the country box holds plain region strings.
        _setValue(combo("Language code"), Locale.GERMAN);
        _setValue(combo("Country code"), "DE");
        clickDialogButton("Save");

        expectNotifications("Language created.");
        _assertNone(Dialog.class);
        assertThat(languageService.findByLanguageKeyAndRegion("de", "DE")).isPresent();
        assertThat(_size(grid())).isEqualTo(2);
        assertThat(_getFormattedRow(grid(), 1)).startsWith("German", "de", "DE");
        // Two languages reach the free cap, so New language is disabled right after the save.
        assertThat(_get(Button.class, spec -> spec.withText("New language")).isEnabled()).isFalse();
    }

    @Test
    void refusesAMissingKeyAndADuplicateLanguage() {
        UI.getCurrent().navigate("i18n/languages");
        _click(_get(Button.class, spec -> spec.withText("New language")));
        // A null language code is refused in the dialog before any save; the converter check shows
        // null presents as null rather than as a blank key.
        _setValue(combo("Language code"), null);
        clickDialogButton("Save");
        assertThat(combo("Language code").isInvalid()).isTrue();
        assertThat(combo("Language code").getErrorMessage()).isEqualTo("Please select a language code.");
        assertThat(new LocaleLanguageKeyStringConverter().convertToPresentation(null, null)).isNull();

        // English already exists as the default, so the save is refused with a general failure
        // notice and only one language remains.
        _setValue(combo("Language code"), Locale.ENGLISH);
        clickDialogButton("Save");
        expectNotifications("The language could not be created.");
        assertThat(languageService.findAll()).hasSize(1);
    }

    @Test
    void refusesAThirdLanguageWithTheLicenceLimitAlert() {
        UI.getCurrent().navigate("i18n/languages");
        _click(_get(Button.class, spec -> spec.withText("New language")));
        // The second language is stored while the dialog is already open, so the cap is only hit
        // when Save runs and the alert comes from the save itself.
        addLanguage("de", "");
        _setValue(combo("Language code"), Locale.FRENCH);
        clickDialogButton("Save");

        expectNotifications(LIMIT_ALERT);
        // The refusal stores nothing and leaves New language disabled.
        assertThat(languageService.findByLanguageKeyAndRegion("fr", "")).isEmpty();
        assertThat(_get(Button.class, spec -> spec.withText("New language")).isEnabled()).isFalse();
    }

    @Test
    void editsALanguageFromItsMenuUnlessFreeModeIsAtItsLimit() {
        UI.getCurrent().navigate("i18n/languages");
        // Cancel throws the change away, so the region of en stays empty.
        clickRowMenu("en", "Edit");
        _setValue(combo("Country code"), "GB");
        clickDialogButton("Cancel");
        assertThat(_get(grid(), 0).getLanguageRegion()).isEmpty();
        clickRowMenu("en", "Edit");
        assertThat(_get(Dialog.class).getHeaderTitle()).isEqualTo("Edit language");
        _setValue(combo("Country code"), "GB");
        clickDialogButton("Save");
        expectNotifications("Language updated.");
        assertThat(languageService.findByLanguageKeyAndRegion("en", "GB")).isPresent();

        // With a second language stored, free mode refuses even editing: the menu action shows the
        // alert and no dialog opens.
        addLanguage("de", "");
        UI.getCurrent().navigate("i18n/languages");
        clickRowMenu("de", "Edit");
        _assertNone(Dialog.class);
        expectNotifications(LIMIT_ALERT);
    }

    @Test
    void opensTheEditDialogFromTheUrlOrReportsAnUnknownLanguage() {
        addLanguage("de", "DE");
        // A key_region path segment opens the edit dialog prefilled for that language; switching
        // the code to French and saving stores the row as fr with region DE.
        UI.getCurrent().navigate("i18n/languages/de_DE");
        assertThat(_get(Dialog.class).getHeaderTitle()).isEqualTo("Edit language");
        assertThat(combo("Language code").getValue()).isEqualTo(Locale.GERMAN);
        assertThat(combo("Country code").getValue()).isEqualTo("DE");
        _setValue(combo("Language code"), Locale.FRENCH);
        clickDialogButton("Save");
        expectNotifications("Language updated.");
        assertThat(languageService.findByLanguageKeyAndRegion("fr", "DE")).isPresent();

        // A bare key with no region also resolves, here to the default en, and saving it unchanged
        // still reports an update.
        UI.getCurrent().navigate("i18n/languages/en");
        assertThat(_get(Dialog.class).getHeaderTitle()).isEqualTo("Edit language");
        clickDialogButton("Save");
        expectNotifications("Language updated.");
        UI.getCurrent().navigate("i18n/languages");
        _assertNone(Dialog.class);

        // An unknown key shows a not-found notice that joins the key and the empty region with an
        // underscore, and no dialog opens.
        UI.getCurrent().navigate("i18n/languages/it");
        expectNotifications("Language not found: it_");
        _assertNone(Dialog.class);
    }

    @Test
    void setsALanguageAsTheDefault() {
        LanguageDto de = addLanguage("de", "");
        UI.getCurrent().navigate("i18n/languages");
        // The default flag moves from en to de; the grid keeps its row order while the (default)
        // suffix follows the flag.
        clickRowMenu("de", "Set as default");

        assertThat(_size(grid())).isEqualTo(2);
        assertThat(_getFormattedRow(grid(), 0).get(0)).isEqualTo("English");
        assertThat(_getFormattedRow(grid(), 1).get(0)).isEqualTo("German (default)");
        assertThat(languageService.getDefaultLanguage().getId()).isEqualTo(de.getId());
    }

    @Test
    void deletesALanguageWithItsTranslationsAfterConfirmation() {
        LanguageDto de = addLanguage("de", "");
        // Both languages hold a text for greet, so the deletion must remove only the German one
        // and leave the English text readable.
        i18nKeyService.persistAll(props("greet", "Hello"), languageService.getDefaultLanguage(), false);
        i18nKeyService.persistAll(props("greet", "Hallo"), de, false);
        UI.getCurrent().navigate("i18n/languages");
        clickRowMenu("de", "Delete");
        ConfirmDialog confirm = _get(ConfirmDialog.class);
        // The header names the language by its display name and its code.
        assertThat(getHeader(confirm)).isEqualTo("Delete language German (de)");
        // Nothing is deleted until the confirm action fires.
        assertThat(languageService.findAll()).hasSize(2);
        _fireConfirm(confirm);

        expectNotifications("Language deleted.");
        assertThat(_size(grid())).isEqualTo(1);
        assertThat(languageService.findByLanguageKeyAndRegion("de", "")).isEmpty();
        assertThat(translationItemService.getCurrentItemCount(de.getId())).isZero();
        assertThat(translationItemService.getTranslation("greet", Locale.ENGLISH)).contains("Hello");
        // Dropping back to one language is under the cap again, so New language is enabled.
        assertThat(_get(Button.class, spec -> spec.withText("New language")).isEnabled()).isTrue();
    }

    @Test
    void refusesToDeleteTheDefaultLanguage() {
        UI.getCurrent().navigate("i18n/languages");
        // Deleting the default is refused before any confirmation dialog appears.
        clickRowMenu("en", "Delete");
        expectNotifications("The default language cannot be deleted.");
        _assertNone(ConfirmDialog.class);
        assertThat(languageService.findAll()).hasSize(1);
    }

    /**
     * Opens the row's upload dialog, feeds the content as a UTF-8 properties file, sets the
     * overwrite box and submits through the dialog's own button.
     */
    private void uploadInto(String languageKey, String content, boolean overwrite) {
        clickRowMenu(languageKey, "Upload values");
        Dialog dialog = _get(Dialog.class);
        _upload(_get(dialog, Upload.class), "texts.properties", "text/plain",
                content.getBytes(StandardCharsets.UTF_8));
        _setValue(_get(dialog, Checkbox.class), overwrite);
        _click(_get(dialog, Button.class, spec -> spec.withText("Upload values")));
    }

    @Test
    void uploadsAPropertiesFileWithOrWithoutOverwriting() {
        LanguageDto de = addLanguage("de", "");
        i18nKeyService.persistAll(props("a", "eins"), de, false);
        UI.getCurrent().navigate("i18n/languages");

        // Without overwrite only new keys are added: a keeps its stored eins while b gets B.
        uploadInto("de", "a=A\nb=B\n", false);
        expectNotifications("Values uploaded.");
        _assertNone(Dialog.class);
        assertThat(translationItemService.getTranslation("a", Locale.GERMAN)).contains("eins");
        assertThat(translationItemService.getTranslation("b", Locale.GERMAN)).contains("B");

        clearNotifications();
        // With overwrite the stored value of a is replaced.
        uploadInto("de", "a=A\n", true);
        expectNotifications("Values uploaded.");
        assertThat(translationItemService.getTranslation("a", Locale.GERMAN)).contains("A");
    }

    @Test
    void reportsAnUploadedFileThatCannotBeProcessed() {
        UI.getCurrent().navigate("i18n/languages");
        uploadInto("en", "a=\\uZZZZ\n", false);
        expectNotifications("The file could not be processed.");
        assertThat(i18nKeyService.findByKey("a")).isEmpty();
    }

    @Test
    void downloadsTheSortedTextsOfALanguageWithFallbacks() {
        LanguageDto de = addLanguage("de", "");
        // English holds three keys and German only z, so the German export must take a and m from
        // the default language.
        i18nKeyService.persistAll(props("z", "Zed", "a", "Ay", "m", "Em"), languageService.getDefaultLanguage(), false);
        i18nKeyService.persistAll(props("z", "Zett"), de, false);
        UI.getCurrent().navigate("i18n/languages");
        clickRowMenu("de", "Download values");

        Anchor anchor = _get(Anchor.class);
        assertThat(anchor.getElement().getAttribute("download")).isEqualTo("export.properties");
        assertThat(anchor.getHref()).endsWith("/export.properties");
        // The download is read as ISO-8859-1 and lines starting with # are dropped; the entries
        // come back sorted as a, m, z although they were given as z, a, m.
        String text = new String(_download(anchor), StandardCharsets.ISO_8859_1);
        assertThat(Arrays.stream(text.split("\\R")).filter(l -> !l.startsWith("#")))
                .containsExactly("a=Ay", "m=Em", "z=Zett");
    }

    @Test
    void opensTheTranslationItemsOfALanguageAndGoesBack() {
        addLanguage("de", "AT");
        UI.getCurrent().navigate("i18n/languages");
        // The items route receives the key and region joined by an underscore, de_AT.
        clickRowMenu("de", "Translation items");
        assertThat(getCurrentView()).isEqualTo(TranslationItemCrudVaadinView.class);
        assertThat(getCurrentPath()).isEqualTo("i18n/items/de_AT");

        // Back returns to the languages list, which still shows both rows.
        _click(_get(Button.class, spec -> spec.withText("Back")));
        assertThat(getCurrentView()).isEqualTo(LanguageCrudVaadinView.class);
        assertThat(_size(grid())).isEqualTo(2);

        // An unknown language on the items route is not a notice but the error view, whose text
        // names both the key and the region.
        UI.getCurrent().navigate("i18n/items/fr_CA");
        assertThat(getCurrentView()).isEqualTo(InternalServerError.class);
        assertThat(UI.getCurrent().getCurrentView().getElement().getTextRecursively())
                .contains("Language fr with region CA not found.");
    }
}
