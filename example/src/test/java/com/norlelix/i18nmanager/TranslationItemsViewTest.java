/*
 * Drives the screen of one language's translation items through the mocked UI: the lazily loaded
 * grid with its sortable columns and fallback texts, the filter bar, the key options popover for
 * creating, deleting and scanning keys, inline editing driven by keyboard keys, removal of a key
 * with confirmation and the free-mode limit on new keys. Browser events with no ready helper, such
 * as double clicks, key presses, right clicks and checkbox ticks, are built by hand from the event
 * data or client calls the components listen for. Each result is checked in the grid and again
 * through the services.
 */
package com.norlelix.i18nmanager;

import static com.github.mvysny.kaributesting.v10.BasicUtilsKt._fireDomEvent;
import static com.github.mvysny.kaributesting.v10.BasicUtilsKt._fireEvent;
import static com.github.mvysny.kaributesting.v10.ContextMenuKt._clickItemWithCaption;
import static com.github.mvysny.kaributesting.v10.GridKt._fetch;
import static com.github.mvysny.kaributesting.v10.GridKt._findAll;
import static com.github.mvysny.kaributesting.v10.GridKt._get;
import static com.github.mvysny.kaributesting.v10.GridKt._getCellComponent;
import static com.github.mvysny.kaributesting.v10.GridKt._size;
import static com.github.mvysny.kaributesting.v10.GridKt._sortByKey;
import static com.github.mvysny.kaributesting.v10.LocatorJ._assertNone;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static com.github.mvysny.kaributesting.v10.NotificationsKt.expectNotifications;
import static com.github.mvysny.kaributesting.v10.NotificationsKt.getNotifications;
import static com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt._fireConfirm;
import static com.github.mvysny.kaributesting.v10.pro.ConfirmDialogKt._getText;
import static org.assertj.core.api.Assertions.assertThat;

import com.flowingcode.backendcore.model.QuerySpec;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributools.GridUtilsKt;
import com.norlelix.i18nmanager.model.I18nKeyDto;
import com.norlelix.i18nmanager.model.LanguageDto;
import com.norlelix.i18nmanager.model.TranslationDto;
import com.norlelix.i18nmanager.model.TranslationItemDto;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemDoubleClickEvent;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.popover.Popover;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.SortDirection;

import elemental.json.Json;
import elemental.json.JsonObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class TranslationItemsViewTest extends KaribuTestBase {

    /**
     * Creates the key, its description and one language's text in a single call, unlike
     * persistAll, which takes no description.
     */
    private void storeKey(String key, String description, LanguageDto language, String translation) {
        translationItemService.saveKeyAndTranslation(TranslationItemDto.builder()
                .itemKey(I18nKeyDto.builder().key(key).description(description).build())
                .language(language).translation(translation).build());
    }

    @SuppressWarnings("unchecked")
    private Grid<TranslationDto> openItems(String lang) {
        // The path segment is a language key or a key_region code; the route is expected to show
        // exactly one grid.
        UI.getCurrent().navigate("i18n/items/" + lang);
        return _get(Grid.class);
    }

    private static Component cell(Grid<TranslationDto> grid, int row, String column) {
        // Returns the component that the column's renderer built for that row, with the column
        // looked up by its key.
        return _getCellComponent(grid, row, column);
    }

    private static List<String> column(Grid<TranslationDto> grid, String column) {
        // Reads the cell text of every row in the grid's current order, so the result reflects the
        // active sort and filter.
        return IntStream.range(0, _size(grid)).mapToObj(row -> cell(grid, row, column).getElement().getText()).toList();
    }

    private static Button keyOption(String text) {
        // The key options are buttons inside a popover, and only that popover is searched.
        return _get(_get(Popover.class), Button.class, spec -> spec.withText(text));
    }

    private static TextField filterField(String label) {
        return _get(TextField.class, spec -> spec.withLabel(label));
    }

    private static TextField editorField(Grid<TranslationDto> grid, String column) {
        // The editor component exists before the editor opens, so a test can keep the reference
        // and set values once a row is open.
        return (TextField) grid.getColumnByKey(column).getEditorComponent();
    }

    private static void press(TextField field, String key) {
        JsonObject eventData = Json.createObject();
        // Vaadin key listeners filter on an expression of this form in the event data, so sending
        // it as true makes a listener for that key fire.
        eventData.put("event.key === '" + key + "'", true);
        _fireDomEvent(field, "keydown", eventData);
    }

    private static void doubleClick(Grid<TranslationDto> grid, int row, String column) {
        // A double click is addressed by the row's data key from the key mapper and the column's
        // internal id; the numbers that follow are the four coordinates, a click detail of 2 and
        // button 0, with no modifier keys held.
        String itemKey = grid.getDataCommunicator().getKeyMapper().key(_get(grid, row));
        String columnId = GridUtilsKt.get_internalId(grid.getColumnByKey(column));
        _fireEvent(grid, new ItemDoubleClickEvent<>(grid, true, itemKey, columnId, 0, 0, 0, 0, 2, 0,
                false, false, false, false));
    }

    /** What ticking a row's checkbox in a multi-select grid sends. */
    private static void tick(Grid<TranslationDto> grid, TranslationDto item) {
        // selectFromClient marks the change as coming from the client, so selection listeners on
        // the view run as they would for a real tick.
        grid.getSelectionModel().selectFromClient(item);
    }

    /** Right-clicks a row: the grid asks for its context menu, which then opens on that row. */
    @SuppressWarnings("unchecked")
    private static GridContextMenu<TranslationDto> rightClick(Grid<TranslationDto> grid, int row) {
        // The detail carries the row's data key and the translation column id, the two values the
        // context menu needs to open on that row.
        JsonObject detail = Json.createObject();
        detail.put("key", grid.getDataCommunicator().getKeyMapper().key(_get(grid, row)));
        detail.put("columnId", GridUtilsKt.get_internalId(grid.getColumnByKey("translation")));
        JsonObject eventData = Json.createObject();
        eventData.put("event.detail", detail);
        _fireDomEvent(grid, "vaadin-context-menu-before-open", eventData);
        // The round trip lets the server handle the event before the menu is looked up.
        MockVaadin.clientRoundtrip();
        return _get(GridContextMenu.class);
    }

    private static Button dialogButton(Component dialog, String text) {
        return _get(dialog, Button.class, spec -> spec.withText(text));
    }

    private static List<String> notificationTexts() {
        // Notifications keep their message in the text property, which is read here instead of
        // their children.
        return getNotifications().stream().map(n -> n.getElement().getProperty("text")).toList();
    }

    @Test
    void gridListsKeysWithDescriptionOwnOrFallbackTextAndDefaultColumnSortedAndLoadedLazily() {
        LanguageDto en = languageService.getDefaultLanguage();
        // German with region AT has its own texts for a1 and c3 only, so b2 must fall back to
        // English.
        LanguageDto deAt = addLanguage("de", "AT");
        storeKey("a1", "y", en, "Mango");
        storeKey("b2", "z", en, "Apple");
        storeKey("c3", "x", en, "Pear");
        i18nKeyService.persistAll(props("a1", "Eins", "c3", "Drei"), deAt, false);

        Grid<TranslationDto> grid = openItems("de_AT");
        // The heading names the language by its display name and its key_region code.
        assertThat(_get(H1.class).getText()).isEqualTo("Translation items - Language: German (de_AT)");
        // The default column is listed because the viewed language is not the default.
        assertThat(grid.getColumns()).extracting(Grid.Column::getKey)
                .containsExactly("key", "keyDesc", "default", "translation", "actions");
        assertThat(_size(grid)).isEqualTo(3);

        _sortByKey(grid, "key", SortDirection.ASCENDING);
        assertThat(column(grid, "key")).containsExactly("a1", "b2", "c3");
        assertThat(column(grid, "keyDesc")).containsExactly("y", "z", "x");
        assertThat(column(grid, "default")).containsExactly("Mango", "Apple", "Pear");
        // b2 shows the English Apple in the translation column in italics, marking a fallback,
        // while an own text has no font style.
        assertThat(column(grid, "translation")).containsExactly("Eins", "Apple", "Drei");
        assertThat(cell(grid, 0, "translation").getStyle().get("font-style")).isNull();
        assertThat(cell(grid, 1, "translation").getStyle().get("font-style")).isEqualTo("italic");

        // Description order x, y, z gives c3, a1, b2; default order Apple, Mango, Pear gives b2,
        // a1, c3; translation descending over the shown texts Eins, Drei, Apple gives a1, c3, b2.
        _sortByKey(grid, "keyDesc", SortDirection.ASCENDING);
        assertThat(column(grid, "key")).containsExactly("c3", "a1", "b2");
        _sortByKey(grid, "default", SortDirection.ASCENDING);
        assertThat(column(grid, "key")).containsExactly("b2", "a1", "c3");
        _sortByKey(grid, "translation", SortDirection.DESCENDING);
        assertThat(column(grid, "key")).containsExactly("a1", "c3", "b2");
        _sortByKey(grid, "key", SortDirection.DESCENDING);
        assertThat(column(grid, "key")).containsExactly("c3", "b2", "a1");

        // The grid pages through the backend instead of holding all rows; under key-descending
        // order c3, b2, a1, an offset of 1 with a limit of 2 returns b2 and a1.
        assertThat(grid.getDataProvider().isInMemory()).isFalse();
        assertThat(_fetch(grid, 1, 2)).extracting(TranslationDto::getItemKey).containsExactly("b2", "a1");
    }

    @Test
    void filtersByKeyByTranslationAndOnlyMissingThenClears() {
        LanguageDto en = languageService.getDefaultLanguage();
        LanguageDto de = addLanguage("de", "");
        // German holds its own text only for app.title.
        i18nKeyService.persistAll(props("app.title", "Title", "app.menu", "Menu", "other", "Something"), en, false);
        i18nKeyService.persistAll(props("app.title", "Titel"), de, false);
        Grid<TranslationDto> grid = openItems("de");
        TextField keyFilter = filterField("Key");
        TextField transFilter = filterField("Translation");
        Checkbox onlyMissing = _get(Checkbox.class, spec -> spec.withLabel("Only missing"));
        Button filter = _get(Button.class, spec -> spec.withText("Filter"));
        Button clear = _get(Button.class, spec -> spec.withText("Clear"));

        _setValue(keyFilter, "app.");
        _click(filter);
        assertThat(column(grid, "key")).containsExactlyInAnyOrder("app.title", "app.menu");

        // Emptying the key filter reloads at once, without a Filter click.
        _setValue(keyFilter, "");
        assertThat(_size(grid)).isEqualTo(3);

        // The text filter ignores case, so TIT finds Titel.
        _setValue(transFilter, "TIT");
        _click(filter);
        assertThat(column(grid, "key")).containsExactly("app.title");

        // Ticking Only missing applies at once and clears and disables the text filter, listing
        // the keys with no German text.
        _setValue(onlyMissing, true);
        assertThat(transFilter.getValue()).isEmpty();
        assertThat(transFilter.isEnabled()).isFalse();
        assertThat(column(grid, "key")).containsExactlyInAnyOrder("app.menu", "other");

        // The key filter narrows the missing-only list further, leaving app.menu.
        _setValue(keyFilter, "app.");
        _click(filter);
        assertThat(column(grid, "key")).containsExactly("app.menu");

        // Clear resets all three controls, enables the text filter again and shows every key.
        _click(clear);
        assertThat(keyFilter.getValue()).isEmpty();
        assertThat(onlyMissing.getValue()).isFalse();
        assertThat(transFilter.isEnabled()).isTrue();
        assertThat(_size(grid)).isEqualTo(3);

        List<String> unsorted = column(grid, "key");
        _sortByKey(grid, "key", SortDirection.ASCENDING);
        assertThat(column(grid, "key")).containsExactly("app.menu", "app.title", "other");
        // sort(null) removes the sort order, and the rows return to the order seen before any
        // column was sorted.
        grid.sort(null);
        assertThat(column(grid, "key")).isEqualTo(unsorted);
    }

    @Test
    void createKeyStoresKeyDescriptionAndTranslationAndRefusesEmptyOrDuplicateKeys() {
        LanguageDto en = languageService.getDefaultLanguage();
        // The duplicate-key message key gets a stored English text so the later refusal can be
        // matched by its exact wording.
        i18nKeyService.persistAll(props("norlelix.i18nmanager.translationitems.message.createKeyError",
                "Stored: key taken"), en, false);
        Grid<TranslationDto> grid = openItems("en");
        // On the default language there is no default column to compare against.
        assertThat(grid.getColumnByKey("default")).isNull();

        _click(keyOption("Create key"));
        Dialog dialog = _get(Dialog.class);
        // The dialog's text fields come in the order key, description, translation.
        List<TextField> fields = _find(dialog, TextField.class);
        TextField keyField = fields.get(0);
        TextField translationField = fields.get(2);
        // An empty key is flagged first; the translation is checked only once a key is given, and
        // nothing is stored while either field fails.
        _click(dialogButton(dialog, "Save"));
        assertThat(keyField.isInvalid()).isTrue();
        assertThat(keyField.getErrorMessage()).isEqualTo("Enter a key");

        _setValue(keyField, "greeting");
        _click(dialogButton(dialog, "Save"));
        assertThat(translationField.isInvalid()).isTrue();
        assertThat(translationField.getErrorMessage()).isEqualTo("Enter a translation");
        assertThat(i18nKeyService.findByKey("greeting")).isEmpty();

        _setValue(fields.get(1), "Shown on the start page");
        _setValue(translationField, "Hello");
        _click(dialogButton(dialog, "Save"));
        expectNotifications("Translation created.");
        _assertNone(Dialog.class);
        assertThat(i18nKeyService.findByKey("greeting")).get()
                .extracting(I18nKeyDto::getDescription).isEqualTo("Shown on the start page");
        assertThat(translationItemService.getTranslation("greeting", Locale.ENGLISH)).contains("Hello");
        assertThat(column(grid, "key")).contains("greeting");

        _click(keyOption("Create key"));
        dialog = _get(Dialog.class);
        fields = _find(dialog, TextField.class);
        // Reusing greeting is refused by the server-side duplicate check: the stored message
        // appears as an error notification, the key field is marked invalid, and the first text
        // Hello stays.
        _setValue(fields.get(0), "greeting");
        _setValue(fields.get(2), "Hi again");
        _click(dialogButton(dialog, "Save"));
        assertThat(notificationTexts()).containsExactly("Stored: key taken");
        assertThat(getNotifications().get(0).getThemeNames()).contains("error");
        assertThat(fields.get(0).getElement().hasAttribute("invalid")).isTrue();
        assertThat(translationItemService.getTranslation("greeting", Locale.ENGLISH)).contains("Hello");
        assertThat(i18nKeyService.count(new QuerySpec())).isEqualTo(2);
    }

    @Test
    void createKeyIsRefusedWithAlertOnceTheLanguageHasHundredOwnTranslations() {
        LanguageDto en = languageService.getDefaultLanguage();
        // 99 own texts plus one norlelix. key, which the limit does not count, so the dialog can
        // still add the hundredth.
        for (int i = 0; i < 99; i++) {
            storeKey("k" + i, null, en, "t" + i);
        }
        storeKey("norlelix.own.text", null, en, "not counted");
        openItems("en");

        _click(keyOption("Create key"));
        Dialog dialog = _get(Dialog.class);
        List<TextField> fields = _find(dialog, TextField.class);
        _setValue(fields.get(0), "k99");
        _setValue(fields.get(2), "the hundredth");
        _click(dialogButton(dialog, "Save"));
        expectNotifications("Translation created.");
        assertThat(translationItemService.getCurrentItemCount(en.getId())).isEqualTo(100);

        // At 100 own texts Create key shows the alert instead of a dialog and turns disabled, and
        // the count stays 100.
        _click(keyOption("Create key"));
        _assertNone(Dialog.class);
        expectNotifications(
                "The free version allows at most 100 translations per language. A licence is needed for more.");
        assertThat(keyOption("Create key").isEnabled()).isFalse();
        assertThat(translationItemService.getCurrentItemCount(en.getId())).isEqualTo(100);
    }

    @Test
    void inlineEditSavesOnEnterCancelsOnEscapeAndClearingRemovesTheTranslation() {
        LanguageDto en = languageService.getDefaultLanguage();
        storeKey("greet", "Greeting", en, "Hello");
        Grid<TranslationDto> grid = openItems("en");
        TextField translationField = editorField(grid, "translation");
        TextField descriptionField = editorField(grid, "keyDesc");

        // Double-clicking any column opens the editor on the whole row; the round trip lets the
        // pending open complete.
        doubleClick(grid, 0, "keyDesc");
        MockVaadin.clientRoundtrip();
        assertThat(grid.getEditor().isOpen()).isTrue();
        assertThat(descriptionField.getValue()).isEqualTo("Greeting");
        _setValue(descriptionField, "Salutation");
        _setValue(translationField, "Hi");
        // Enter in any editor field saves both the description and the translation and closes the
        // editor.
        press(descriptionField, "Enter");
        expectNotifications("Translation updated.");
        assertThat(grid.getEditor().isOpen()).isFalse();
        assertThat(i18nKeyService.findByKey("greet").orElseThrow().getDescription()).isEqualTo("Salutation");
        assertThat(translationItemService.getTranslation("greet", Locale.ENGLISH)).contains("Hi");
        assertThat(column(grid, "translation")).containsExactly("Hi");

        // The context menu's Edit item opens the editor on the right-clicked row.
        _clickItemWithCaption(rightClick(grid, 0), "Edit", _get(grid, 0));
        MockVaadin.clientRoundtrip();
        // 501 characters break the 500-character limit, so Enter keeps the editor open with the
        // error; Escape then closes it without storing anything.
        _setValue(translationField, "x".repeat(501));
        press(translationField, "Enter");
        assertThat(translationField.getErrorMessage()).isEqualTo("Text too long (max 500 characters).");
        _setValue(translationField, "Discarded");
        press(translationField, "Escape");
        assertThat(grid.getEditor().isOpen()).isFalse();
        assertThat(translationItemService.getTranslation("greet", Locale.ENGLISH)).contains("Hi");

        // The row menu's Edit item opens the same editor.
        _clickItemWithCaption(_get(cell(grid, 0, "actions"), MenuBar.class), "Edit");
        MockVaadin.clientRoundtrip();
        assertThat(grid.getEditor().isOpen()).isTrue();
        // Saving an empty text deletes the stored translation but keeps the key.
        _setValue(translationField, "");
        press(translationField, "Enter");
        expectNotifications("Translation deleted.");
        assertThat(translationItemService.getTranslation("greet", Locale.ENGLISH)).isEmpty();
        assertThat(i18nKeyService.findByKey("greet")).isPresent();
    }

    @Test
    void removeDeletesTheKeyWithAllItsTranslationsAfterConfirmation() {
        LanguageDto en = languageService.getDefaultLanguage();
        LanguageDto de = addLanguage("de", "");
        i18nKeyService.persistAll(props("greet", "Hello", "bye", "Bye"), en, false);
        i18nKeyService.persistAll(props("greet", "Hallo", "bye", "Tschüss"), de, false);
        Grid<TranslationDto> grid = openItems("de");
        // Sorting by key descending puts greet on the first row.
        _sortByKey(grid, "key", SortDirection.DESCENDING);
        assertThat(column(grid, "key")).containsExactly("greet", "bye");

        _clickItemWithCaption(_get(cell(grid, 0, "actions"), MenuBar.class), "Remove");
        Dialog dialog = _get(Dialog.class);
        // Remove asks in a plain dialog that names the key, and nothing changes before Confirm.
        assertThat(_get(dialog, Paragraph.class).getText())
                .isEqualTo("This key and all its translations will be deleted: greet");
        assertThat(i18nKeyService.findByKey("greet")).isPresent();

        _click(dialogButton(dialog, "Confirm"));
        expectNotifications("Key deleted.");
        assertThat(column(grid, "key")).containsExactly("bye");
        assertThat(i18nKeyService.findByKey("greet")).isEmpty();
        // The key's texts are gone in both languages, while bye keeps its German text.
        assertThat(translationItemService.findByItemKeysAndLanguage(Set.of("greet"), en.getId())).isEmpty();
        assertThat(translationItemService.findByItemKeysAndLanguage(Set.of("greet"), de.getId())).isEmpty();
        assertThat(translationItemService.getTranslation("bye", Locale.GERMAN)).contains("Tschüss");
    }

    @Test
    void deleteSelectedRemovesAllSelectedKeysAfterConfirmation() {
        LanguageDto en = languageService.getDefaultLanguage();
        i18nKeyService.persistAll(props("a", "A", "b", "B", "c", "C"), en, false);
        Grid<TranslationDto> grid = openItems("en");
        _sortByKey(grid, "key", SortDirection.ASCENDING);
        // Delete selected is disabled while no row is ticked.
        Button deleteSelected = keyOption("Delete selected");
        assertThat(deleteSelected.isEnabled()).isFalse();

        tick(grid, _get(grid, 0));
        tick(grid, _get(grid, 2));
        assertThat(deleteSelected.isEnabled()).isTrue();
        _click(deleteSelected);
        ConfirmDialog confirm = _get(ConfirmDialog.class);
        // The confirm text counts the ticked keys, and nothing is deleted before the confirm
        // fires.
        assertThat(_getText(confirm)).isEqualTo("Delete the 2 selected keys?");
        assertThat(i18nKeyService.count(new QuerySpec())).isEqualTo(3);

        _fireConfirm(confirm);
        assertThat(column(grid, "key")).containsExactly("b");
        assertThat(i18nKeyService.findByKey("a")).isEmpty();
        assertThat(i18nKeyService.findByKey("c")).isEmpty();
        assertThat(translationItemService.getTranslation("a", Locale.ENGLISH)).isEmpty();
        // After the deletion only b remains and the option is disabled again.
        assertThat(deleteSelected.isEnabled()).isFalse();
    }

    @Test
    void scanKeysListsPropertiesKeysTheLanguageLacksAndSavesThePickedOnes() throws Exception {
        LanguageDto en = languageService.getDefaultLanguage();
        // English already holds norlelix.utils.warning, so the scan must leave it out.
        i18nKeyService.persistAll(props("norlelix.utils.warning", "Careful"), en, false);
        // Collects every key of the English properties files on the classpath under both resource
        // names; the TreeSet merges keys that several files share, giving the set the scan is
        // compared with.
        Set<String> fileKeys = new TreeSet<>();
        for (String name : List.of("vaadin-i18n/messages_en.properties", "messages_en.properties")) {
            for (URL url : Collections.list(getClass().getClassLoader().getResources(name))) {
                try (InputStream in = url.openStream()) {
                    Properties p = new Properties();
                    p.load(in);
                    p.stringPropertyNames().forEach(fileKeys::add);
                }
            }
        }
        Grid<TranslationDto> grid = openItems("en");

        _click(keyOption("Scan keys"));
        Dialog dialog = _get(Dialog.class);
        @SuppressWarnings("unchecked")
        Grid<TranslationDto> missing = _get(dialog, Grid.class);
        List<TranslationDto> rows = _findAll(missing);
        // The scan lists every file key that English lacks, which is all of them but the one
        // already stored.
        assertThat(rows).extracting(TranslationDto::getItemKey)
                .hasSize(fileKeys.size() - 1)
                .contains("norlelix.utils.cancel", "norlelix.i18nmanager.translationitems.createKey")
                .doesNotContain("norlelix.utils.warning");
        Button save = dialogButton(dialog, "Save");
        // Save stays disabled until a row is ticked.
        assertThat(save.isEnabled()).isFalse();

        rows.stream().filter(t -> t.getItemKey().equals("norlelix.utils.cancel")
                || t.getItemKey().equals("norlelix.i18nmanager.translationitems.createKey"))
                .forEach(t -> tick(missing, t));
        // Saving stores only the ticked keys, taking their texts from the properties files; an
        // unticked key such as norlelix.utils.close stays absent and the stored warning keeps its
        // own value.
        _click(save);
        _assertNone(Dialog.class);
        assertThat(translationItemService.getTranslation("norlelix.utils.cancel", Locale.ENGLISH)).contains("Cancel");
        assertThat(translationItemService.getTranslation("norlelix.i18nmanager.translationitems.createKey",
                Locale.ENGLISH)).contains("Create key");
        assertThat(translationItemService.getTranslation("norlelix.utils.close", Locale.ENGLISH)).isEmpty();
        assertThat(translationItemService.getTranslation("norlelix.utils.warning", Locale.ENGLISH)).contains("Careful");
        // The grid now shows the three keys stored for English.
        assertThat(_size(grid)).isEqualTo(3);
    }
}
