/*
 * A Vaadin Flow page that lists, filters, edits and deletes the translations of one language,
 * chosen by the route parameter "lang" such as "es" or "pt_BR". setParameter parses that
 * parameter, afterNavigation looks up the LanguageDto and calls resetUI, and resetUI rebuilds the
 * grid, its lazy filtered data provider and the top toolbar. Edits use the grid's buffered editor,
 * and adding keys, deleting keys and importing keys from bundled resource files each use a dialog.
 * A static initializer sets the class-wide licensed flag from license files on disk. When that
 * flag is false, adding and editing are disabled once the language holds 100 or more items.
 */
package com.norlelix.i18nmanager.vaadin.view;

import com.norlelix.i18nmanager.filters.StringComparison;
import com.norlelix.i18nmanager.filters.TranslationItemFilter;
import com.norlelix.i18nmanager.model.I18nKeyDto;
import com.norlelix.i18nmanager.model.LanguageDto;
import com.norlelix.i18nmanager.model.TranslationDto;
import com.norlelix.i18nmanager.model.TranslationItemDto;
import com.norlelix.i18nmanager.service.I18nKeyService;
import com.norlelix.i18nmanager.service.LanguageService;
import com.norlelix.i18nmanager.service.LocaleService;
import com.norlelix.i18nmanager.service.TranslationItemService;
import com.norlelix.i18nmanager.vaadin.service.TranslationsResourcesProvider;
import com.norlelix.i18nmanager.vaadin.service.ValidationExceptionMessageHandler;
import com.norlelix.logger.LoggedFeatures;
import com.norlelix.service.exception.FreeLimitReachedException;
import com.norlelix.view.components.FreeLimitAlert;
import com.flowingcode.backendcore.exception.ServiceException;
import com.flowingcode.backendcore.model.QuerySpec;
import com.flowingcode.backendcore.validation.ValidationException;
import com.flowingcode.vaadin.addons.fontawesome.FontAwesome;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridMultiSelectionModel;
import com.vaadin.flow.component.grid.ItemDoubleClickEvent;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.grid.contextmenu.GridMenuItem;
import com.vaadin.flow.component.grid.editor.Editor;
import com.vaadin.flow.component.grid.editor.EditorOpenEvent;
import com.vaadin.flow.component.grid.editor.EditorSaveEvent;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.popover.Popover;
import com.vaadin.flow.component.popover.PopoverVariant;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.ConfigurableFilterDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.router.AfterNavigationEvent;
import com.vaadin.flow.router.AfterNavigationObserver;
import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.HasDynamicTitle;
import com.vaadin.flow.router.HasUrlParameter;
import com.vaadin.flow.router.OptionalParameter;
import com.vaadin.flow.router.RouteParameters;
import com.vaadin.flow.server.VaadinSession;

import jakarta.annotation.security.PermitAll;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax0.license3j.License;
import javax0.license3j.io.IOFormat;
import javax0.license3j.io.LicenseReader;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

@PermitAll
public class TranslationItemCrudVaadinView extends VerticalLayout implements HasUrlParameter<String>, AfterNavigationObserver, HasDynamicTitle {

    /**
     * The backend services are injected through the constructor. service reads, counts and saves
     * translation rows, keyService updates and deletes keys, and languageService resolves the
     * language being edited.
     */
    private final TranslationItemService service;
    private final I18nKeyService keyService;
    private final LocaleService localeService;
    private final LanguageService languageService;
    private final ValidationExceptionMessageHandler exceptionMessageHandler;

    /**
     * Resolved once, when the view is constructed, in the locale current at that time.
     * getPageTitle returns this fixed text, so the browser title does not change after the view is
     * built.
     */
    private final String pageTitle = getTranslation(TI_TITLE_MESSAGE_KEY);
    
	/**
	 * Assigned only by the static initializer. It is true only when a verified, unexpired license
	 * naming this product and the distributor is found; in every other case it stays false.
	 */
	static final boolean licensed;
	
	/**
	 * Free-mode threshold, compared with >= against service.getCurrentItemCount for the current
	 * language. A count of 99 leaves the add and edit controls enabled; 100 disables them.
	 */
	static final int FREE_LICENCE_TRANSLATION_LIMIT = 100;
	
    /**
     * Filled by setParameter from the "lang" route value. The region is "" when the value has no
     * underscore. If the route carries no "lang" value, both fields keep their previous contents.
     */
    private String langKeyParameter;
    private String langRegionParameter;
    /**
     * Resolved in afterNavigation. Its languageName is overwritten with the capitalized display
     * name in the browser locale. The grid, the data provider callbacks and the license checks all
     * read this field.
     */
    private LanguageDto languageTranslating;
    private Grid<TranslationDto> grid;
    /**
     * Wraps the callback provider so that filterAction can swap the whole filter object. The fetch
     * and count callbacks then add the language id, offset, limit and sort orders to it.
     */
    private ConfigurableFilterDataProvider<TranslationDto, Void, TranslationItemFilter> dataProvider;
    /**
     * Replaced in configGrid and again in initAddKeyDialog. The grid editor keeps the binder it
     * was given in configGrid, and saveEditedItem reads that binder through the editor, so the
     * later reassignment does not affect row editing.
     */
    private Binder<TranslationDto> binder = new Binder<>(TranslationDto.class);
    /**
     * Values captured when the editor opens, because the buffered binder does not write to the
     * bean until save. handleEditorSaveEvent compares against them to skip saves that change
     * nothing.
     */
    private String previousItemDescription;
    private String previousItemTranslation;

    /**
     * Editor components for the translation and description columns. The free-limit checks also
     * enable or disable them, which blocks inline editing.
     */
    private final TextField translationTf = new TextField();
    private final TextField descriptionTf = new TextField();
    /**
     * Filter inputs and buttons. Their listeners are wired in configFilterBehaviour, and
     * filterAction reads their values into a TranslationItemFilter.
     */
    private final TextField keyFilterTf = new TextField(getTranslation(ITEM_KEY_MESSAGE_KEY));
    private final TextField transFilterTf = new TextField(getTranslation(TRANSLATION_MESSAGE_KEY));
    private final Button clearBtn = new Button(getTranslation("norlelix.utils.clear"));
    private final Checkbox onlyMissingCb = new Checkbox(getTranslation("norlelix.i18nmanager.translationitems.onlyMissing"));
    private final Button filterBtn =
            new Button(getTranslation("norlelix.utils.filter"), FontAwesome.Solid.MAGNIFYING_GLASS.create());
    /**
     * These three key-management buttons sit inside popoverMenu and are shown only while the
     * default language is being edited.
     */
    private final Button scanKeysBtn =
            new Button(getTranslation("norlelix.i18nmanager.translationitems.message.scanKeys"));
    private final Button deleteSelectedBtn =
            new Button(getTranslation("norlelix.i18nmanager.translationitems.deleteSelected"));
    private final Button addKeyBtn = new Button(getTranslation(CREATE_KEY_MESSAGE_KEY));
    private final Button backBtn = new Button(getTranslation("norlelix.utils.back"),
            FontAwesome.Solid.ARROW_LEFT.create());
    /**
     * Rebuilt by createTopLayout on each resetUI. Button listeners close it before opening their
     * own dialog.
     */
    private Popover popoverMenu;

    /**
     * The context-menu "edit" entry, kept as a field so that the free-limit checks can enable or
     * disable it together with the editor fields.
     */
    private GridMenuItem<TranslationDto> editItem;
    
    /**
     * Message keys resolved through getTranslation. Some take positional arguments:
     * LANGREGION_NOTFOUND receives the key and region, and the delete-key error receives the
     * exception message.
     */
    static final String TI_EDIT_SUCCESS_MESSAGE_KEY = "norlelix.i18nmanager.translationitems.message.editSuccess";
    static final String TI_DELETE_SUCCESS_MESSAGE_KEY = "norlelix.i18nmanager.translationitems.message.deleteItemSuccess";
    static final String ITEM_KEY_MESSAGE_KEY = "norlelix.i18nmanager.translationitems.itemKey";
    static final String KEY_MESSAGE_KEY = "norlelix.i18nmanager.translationitems.key";
    static final String DESCRIPTION_MESSAGE_KEY = "norlelix.i18nmanager.translationitems.description";
    static final String TRANSLATION_MESSAGE_KEY = "norlelix.i18nmanager.translationitems.translation";
    static final String DEFAULT_LANGUAGE_MESSAGE_KEY = "norlelix.i18nmanager.translationitems.defaultTranslation";
    static final String TI_UPDATE_ERROR_MESSAGE_KEY = "norlelix.i18nmanager.translationitems.message.updateError";
    static final String TI_CREATE_SUCCESS_MESSAGE_KEY = "norlelix.i18nmanager.translationitems.message.createSuccess";
    static final String TI_TITLE_MESSAGE_KEY = "norlelix.i18nmanager.translationitems.title";
    static final String INSERT_KEY_MESSAGE_KEY = "norlelix.i18nmanager.translationitems.message.insertKey";
    static final String INSERT_TRANSLATION_MESSAGE_KEY = "norlelix.i18nmanager.translationitems.message.insertTranslation";
    static final String TI_DELETE_KEY_SUCCESS_MESSAGE_KEY =
            "norlelix.i18nmanager.translationitems.message.deleteKeyItemSuccess";
    static final String TI_DELETE_KEY_ERROR_MESSAGE_KEY =
            "norlelix.i18nmanager.translationitems.message.deleteKeyError";
    static final String TI_DELETE_KEY_WARNING_MESSAGE_KEY =
            "norlelix.i18nmanager.translationitems.message.deleteWarning";
    static final String ARE_YOU_SURE_MESSAGE_KEY =
            "norlelix.i18nmanager.translationitems.message.confirm";
    static final String CREATE_KEY_MESSAGE_KEY = "norlelix.i18nmanager.translationitems.createKey";
    static final String LANGREGION_NOTFOUND_MESSAGE_KEY = "norlelix.i18nmanager.translationitems.exception.languageRegionNotFound";
    static final String TI_REMOVE_MESSAGE_KEY = "norlelix.i18nmanager.translationitems.remove";
    static final String TI_EDIT_MESSAGE_KEY = "norlelix.i18nmanager.translationitems.edit";

    /**
     * The deleteSelected question receives two arguments, a count or the word "currently" and a
     * plural suffix, chosen in the deleteSelectedBtn listener.
     */
    private static final String TI_DELETESELECTED_QUESTION = "norlelix.i18nmanager.translationitems.deleteselected.question";
    private static final String TI_DELETESELECTED_HEADER = "norlelix.i18nmanager.translationitems.deleteselected.header";
    /**
     * Set as the DOM title property on each cell span, so that hovering shows the full text even
     * when the column cuts it off.
     */
    private static final String TITLE_PROPERTY_ATTR = "title";
    /**
     * The column key of the description column. handleGridDoubleClickEvent compares against it to
     * decide which editor field gets focus.
     */
    private static final String KEY_DESC_COLUMN = "keyDesc";
    /**
     * The DOM event name for the client-side Enter and Escape listeners on the editor fields.
     */
    private static final String KEYDOWN_EVENT = "keydown";
    
    /**
     * Comes from norlelix.i18n.key.max-length, default 255. It is used only in initAddKeyDialog,
     * where it caps the length of the translation entered for a new key.
     */
    private final int keyCharLimit;

    /**
     * Stores the services and the limit only. The UI is not built here because the language is
     * unknown until the route parameters have been read and afterNavigation runs.
     */
    @Autowired
    public TranslationItemCrudVaadinView(TranslationItemService service,
                                         I18nKeyService keyService,
                                         LocaleService localeService,
                                         LanguageService languageService,
                                         ValidationExceptionMessageHandler exceptionMessageHandler,
                                         @Value("${norlelix.i18n.key.max-length:255}") int keyCharLimit) {
        this.service = service;
        this.keyService = keyService;
        this.localeService = localeService;
        this.languageService = languageService;
        this.exceptionMessageHandler = exceptionMessageHandler;
        this.setSizeFull();
        this.keyCharLimit = keyCharLimit;
    }

    @Override
    public void afterNavigation(AfterNavigationEvent event) {
        // The browser locale is used only to render the language's display name, for example a key
        // "de" shown in the viewer's own language.
        Locale browserLocale = VaadinSession.getCurrent().getLocale();
        Optional<LanguageDto> langOpt = languageService.findByLanguageKeyAndRegion(langKeyParameter,
                langRegionParameter);

        if (langOpt.isPresent()) {
            languageTranslating = langOpt.get();
            languageTranslating.setLanguageName(StringUtils.capitalize(
                    localeService.getDisplayLanguage(browserLocale, languageTranslating.getLanguageKey())));
            resetUI();
        } else {
            // An unknown key and region pair aborts navigation with a localized ServiceException
            // carrying both parts. The previous UI is left as it was, because resetUI is not
            // called.
            throw new ServiceException(getTranslation(LANGREGION_NOTFOUND_MESSAGE_KEY,langKeyParameter,langRegionParameter));
        }
    }

    @Override
    public void setParameter(BeforeEvent event, @OptionalParameter String parameter) {
        // Reads the named route parameter "lang" instead of the optional URL parameter passed to
        // this method.
        RouteParameters rp = event.getRouteParameters();
        Optional<String> param = rp.get("lang");

        if (param.isPresent()) {
            // Splitting "pt_BR" gives key "pt" and region "BR". "de" gives "de" with an empty
            // region. "a_b_c" gives "a" and "b", and the third token is ignored.
            String[] langParameterTokens = param.get().split("_");
            this.langKeyParameter = langParameterTokens[0];

            if (langParameterTokens.length>1) {
                this.langRegionParameter = langParameterTokens[1];
            } else {
                this.langRegionParameter = "";
            }
        }
    }

    /**
     * Builds a lazy provider from two callbacks: the first fetches a page of rows, the second
     * counts them. Both reuse the filter set by filterAction, or a fresh empty one, and stamp the
     * current language id on it. The fetch callback also writes the grid's offset and limit and
     * its sort orders onto that same filter object.
     */
    private void setGridDataProvider() {
        CallbackDataProvider<TranslationDto, TranslationItemFilter> callbackDataProvider =
                DataProvider.fromFilteringCallbacks(
                        q -> {
                            TranslationItemFilter filter = q.getFilter().orElse(TranslationItemFilter.builder().build());
                            filter.setOffset(q.getOffset());
                            filter.setLimit(q.getLimit());
                            filter.setLangId(languageTranslating.getId());

                            // Each grid sort order is mapped from its sort property to ASC or
                            // DESC. Sorting the key column ascending yields {"itemKey.itemKey":
                            // ASC}. The map is a HashMap, so the order of several sort columns is
                            // not kept. With no sort, null is set so that an earlier sort does not
                            // carry over.
                            if (!q.getSortOrders().isEmpty()) {
                                Map<String, QuerySpec.Order> sortOrders = new HashMap<>();
                                q.getSortOrders().forEach(s -> {
                                    sortOrders.put(s.getSorted(), s.getDirection().equals(SortDirection.ASCENDING) ?
                                            QuerySpec.Order.ASC : QuerySpec.Order.DESC);
                                });
                                filter.setSortOrders(sortOrders);
                            } else {
                                filter.setSortOrders(null);
                            }

                            return service.findByFilter(filter);
                        }, q -> {
                            TranslationItemFilter filter =
                                    q.getFilter().orElse(TranslationItemFilter.builder().build());
                            filter.setLangId(languageTranslating.getId());
                            // The backend count is a long and is narrowed to int as the Vaadin
                            // count callback requires.
                            return (int) service.countByFilter(filter);
                        });

        dataProvider = callbackDataProvider.withConfigurableFilter();
        grid.setItems(dataProvider);
    }

    /**
     * refreshAll makes the grid run the count and fetch callbacks again. Clearing the selection
     * afterwards fires the selection listener, which disables deleteSelectedBtn, so no stale or
     * deleted rows stay selected.
     */
    private void updateGridItems() {
        grid.getDataProvider().refreshAll();

        if (!grid.getSelectedItems().isEmpty()) {
            grid.asMultiSelect().deselectAll();
        }
    }

    /**
     * removeAll drops the previous heading, toolbar and grid. configGrid must run before
     * setGridDataProvider, which sets items on the new grid, and before the license check, which
     * uses editItem created there. createTopLayout is evaluated as an argument before add runs,
     * and it adds the heading itself, so the heading ends up above the toolbar.
     */
    private void resetUI() {
        removeAll();
        configGrid();
        setGridDataProvider();
        add(createTopLayout(), grid);
        
        // On entry, an unlicensed language already at 100 or more items gets adding and editing
        // disabled.
        if (!licensed && service.getCurrentItemCount(languageTranslating.getId()) >= FREE_LICENCE_TRANSLATION_LIMIT) {
        	addKeyBtn.setEnabled(false);
        	translationTf.setEnabled(false);
        	descriptionTf.setEnabled(false);
        	this.editItem.setEnabled(false);
        }
    }

    /**
     * Builds the page heading and the toolbar, and wires the button listeners. For a language
     * named Spanish with key "es" and region "AR", the heading ends with "Spanish (es_AR)"; with
     * no region it ends with "Spanish (es)". StringUtils.capitalize changes only the first
     * character of that text.
     */
    private Component createTopLayout() {
        String fullTitle;

        if (this.langRegionParameter.isEmpty()){
            fullTitle = getTranslation(TI_TITLE_MESSAGE_KEY) + " - " + 
        		getTranslation("norlelix.utils.language") + ": " + 
        		StringUtils.capitalize(
        				languageTranslating.getLanguageName() + " (" + this.langKeyParameter + ")");
        }else {
            fullTitle = getTranslation(TI_TITLE_MESSAGE_KEY) + " - " + 
        		getTranslation("norlelix.utils.language") + ": " + 
        		StringUtils.capitalize(
        				languageTranslating.getLanguageName() + " (" + this.langKeyParameter + "_" + this.langRegionParameter + ")");
        }

        H1 heading = new H1(fullTitle);
        heading.getElement().getStyle().set("margin-top", "15px");
        heading.getElement().getStyle().set("font-size", "20px");
        add(heading);
        // Adding, scanning and bulk deleting keys change keys shared by all languages, so these
        // buttons appear only for the default language. deleteSelectedBtn starts disabled until
        // rows are selected.
        addKeyBtn.setVisible(languageTranslating.isDefaultLanguage());
        scanKeysBtn.setVisible(languageTranslating.isDefaultLanguage());
        deleteSelectedBtn.setVisible(languageTranslating.isDefaultLanguage());
        deleteSelectedBtn.setEnabled(false);

        keyFilterTf.setClearButtonVisible(true);
        transFilterTf.setClearButtonVisible(true);
        keyFilterTf.setPlaceholder(getTranslation(KEY_MESSAGE_KEY));
        transFilterTf.setPlaceholder(getTranslation(TRANSLATION_MESSAGE_KEY));

        keyFilterTf.setWidthFull();
        transFilterTf.setWidthFull();
        keyFilterTf.setMaxWidth("315px");
        transFilterTf.setMaxWidth("315px");

        configFilterBehaviour();

        addKeyBtn.addClickListener(event -> {
            popoverMenu.close();
            
            // The count is checked again at click time, since other edits may have reached the
            // limit after the view was built. When the limit is hit, an alert is shown and the
            // same controls as in resetUI are disabled.
            if (!licensed && service.getCurrentItemCount(languageTranslating.getId()) >= FREE_LICENCE_TRANSLATION_LIMIT) {
            	FreeLimitAlert.show(getTranslation("norlelix.i18nmanager.languageview.message.translationsLimitNotification"));
            
            	addKeyBtn.setEnabled(false);
            	translationTf.setEnabled(false);
            	descriptionTf.setEnabled(false);
            	this.editItem.setEnabled(false);
            
            } else {
            	Dialog dialog = initAddKeyDialog();
	            dialog.open();
            }
        });

        backBtn.addClickListener(event ->
                getUI().ifPresent(ui -> ui.navigate(LanguageCrudVaadinView.MAIN_LANG_ROUTE))
        );

        scanKeysBtn.addClickListener(event -> {
            popoverMenu.close();
            openScanKeysDialog();
        });

        deleteSelectedBtn.addClickListener(event -> {
            popoverMenu.close();

            // Only the key id is copied into each I18nKeyDto, which is all that
            // keyService.deleteAll receives.
            List<I18nKeyDto> keys = grid.getSelectedItems().stream()
                    .map(t -> I18nKeyDto.builder().id(t.getKeyId()).build()).toList();

            if (!keys.isEmpty()) {
                ConfirmDialog dialog = new ConfirmDialog();

                dialog.setHeader(getTranslation(TI_DELETESELECTED_HEADER));
                // For 3 selected rows the arguments are 3 and "s". For a single row they are
                // "currently" and "".
                dialog.setText(getTranslation(TI_DELETESELECTED_QUESTION, keys.size() > 1 ? keys.size() : "currently", keys.size() > 1 ? "s" : ""));
                dialog.setCancelable(true);
                dialog.addCancelListener(cancelEvent -> dialog.close());
                dialog.setConfirmText(getTranslation("norlelix.utils.delete"));

                dialog.addConfirmListener(confirmEvent -> {
                    keyService.deleteAll(keys);
                    updateGridItems();
                    
                    // After a deletion the count may have dropped below the limit, so restrict
                    // mode is recomputed and the controls are re-enabled as needed. A count of 100
                    // before deleting 1 row gives 99, which enables them again.
                    if (!licensed) {
                    	boolean restrictMode = service.getCurrentItemCount(languageTranslating.getId()) >= FREE_LICENCE_TRANSLATION_LIMIT;
                    	addKeyBtn.setEnabled(!restrictMode);
                    	translationTf.setEnabled(!restrictMode);
                    	descriptionTf.setEnabled(!restrictMode);
                    	this.editItem.setEnabled(!restrictMode);
                    }
                });

                dialog.open();
            }
        });

        HorizontalLayout filterButtonsLayout = new HorizontalLayout(onlyMissingCb, filterBtn, clearBtn);
        filterButtonsLayout.setAlignItems(Alignment.CENTER);

        // The popover is anchored to this button, and the button is hidden for other languages,
        // just like the three key buttons inside the popover.
        Button popoverButton = new Button(getTranslation("norlelix.i18nmanager.translationitems.keysOptions"));
        popoverButton.setVisible(languageTranslating.isDefaultLanguage());
        popoverMenu = createPopoverMenu();
        popoverMenu.setModal(true);
        popoverMenu.addThemeVariants(PopoverVariant.LUMO_NO_PADDING);
        popoverMenu.setTarget(popoverButton);

        HorizontalLayout topLayout = new HorizontalLayout(keyFilterTf, transFilterTf, filterButtonsLayout, popoverButton, backBtn);
        topLayout.setDefaultVerticalComponentAlignment(Alignment.BASELINE);
        topLayout.setPadding(false);
        topLayout.setWidthFull();
        // wrap columns when width is lower
        topLayout.getElement().getStyle().set("flex-wrap", "wrap");
        return topLayout;

    }

    /**
     * Places the three key-management buttons in a padded vertical popover body. Vaadin gives a
     * component only one parent, so each call moves these field buttons into the new popover.
     */
    private Popover createPopoverMenu(){
        Popover menu = new Popover();

        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setPadding(true);
        verticalLayout.setDefaultHorizontalComponentAlignment(Alignment.CENTER);

        addKeyBtn.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
        addKeyBtn.setWidthFull();
        scanKeysBtn.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
        scanKeysBtn.setWidthFull();
        scanKeysBtn.getStyle().set("margin", "0").set("border-radius", "0");
        deleteSelectedBtn.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
        deleteSelectedBtn.setWidthFull();
        deleteSelectedBtn.getStyle().set("margin", "0").set("border-radius", "0");
        verticalLayout.add(addKeyBtn, scanKeysBtn, deleteSelectedBtn);

        menu.add(verticalLayout);
        return menu;
    }

    /**
     * Filter and Clear start disabled; checkFiltering enables them once a text filter has content.
     * LAZY mode fires value changes after a typing pause, not on every key. Enter applies the
     * filter and Escape clears it, in either field.
     */
    private void configFilterBehaviour() {
        filterBtn.setEnabled(false);
        clearBtn.setEnabled(false);

        keyFilterTf.setValueChangeMode(ValueChangeMode.LAZY);
        transFilterTf.setValueChangeMode(ValueChangeMode.LAZY);

        keyFilterTf.addKeyDownListener(Key.ENTER, event ->
                filterBtn.click());
        keyFilterTf.addKeyDownListener(Key.ESCAPE, event ->
                clearBtn.click());
        transFilterTf.addKeyDownListener(Key.ENTER, event ->
                filterBtn.click());
        transFilterTf.addKeyDownListener(Key.ESCAPE, event ->
                clearBtn.click());
        keyFilterTf.addValueChangeListener(event ->
                checkFiltering());
        transFilterTf.addValueChangeListener(event ->
                checkFiltering());
        // Checking "only missing" clears and disables the translation filter, because rows without
        // a translation cannot match text, and then applies the filter at once. Unchecking
        // re-enables the field.
        onlyMissingCb.addValueChangeListener(event -> {
            if(event.getValue().equals(Boolean.TRUE)) {
                transFilterTf.clear();
                transFilterTf.setEnabled(false);
            }else {
                transFilterTf.setEnabled(true);
            }
            filterAction();
        });
        // Resets all three inputs and then applies the now-empty filter through filterBtn.
        clearBtn.addClickListener(event -> {
            keyFilterTf.clear();
            transFilterTf.clear();
            onlyMissingCb.setValue(false);
            filterBtn.click();
        });
        filterBtn.addClickListener(event ->
                filterAction());
    }

    /**
     * Replaces the provider's filter, which makes the grid query again. Blank text becomes null,
     * and the checkbox yields TRUE or null, never FALSE. Key "menu" with a blank translation
     * filter gives itemKey "menu", trans null and CONTAINS matching. Selection is cleared because
     * selected rows may fall outside the new result.
     */
    private void filterAction(){
        dataProvider.setFilter(
                TranslationItemFilter.builder()
                        .itemKey(keyFilterTf.getValue().isBlank() ? null : keyFilterTf.getValue())
                        .trans(transFilterTf.getValue().isBlank() ? null : transFilterTf.getValue())
                        .missingTranslation(onlyMissingCb.getValue() ? Boolean.TRUE : null)
                        .comparison(StringComparison.CONTAINS).build());

        if (!grid.getSelectedItems().isEmpty()) {
            grid.asMultiSelect().deselectAll();
        }
    }

    /**
     * With text in either field, Filter and Clear are enabled. When both are empty, the filter is
     * applied again before the buttons are disabled, so the grid returns to the unfiltered list.
     */
    private void checkFiltering() {
        boolean filterEnabled = !keyFilterTf.isEmpty() ||
                !transFilterTf.isEmpty();

        if (filterEnabled){
            filterBtn.setEnabled(true);
            clearBtn.setEnabled(true);
        }else {
            filterBtn.click();
            filterBtn.setEnabled(false);
            clearBtn.setEnabled(false);
        }
    }

	/**
	 * Creates a new grid with key, description, default-translation (non-default languages only),
	 * translation and actions columns, a context menu, the selection mode and a buffered editor.
	 * Each sort property string reaches the backend as a key of the sort-order map built in
	 * setGridDataProvider.
	 */
	private void configGrid() {
        grid = new Grid<>();
        grid.addComponentColumn(t -> {
            Span ret = new Span(t.getItemKey());
            ret.getElement().setProperty(TITLE_PROPERTY_ATTR, t.getItemKey());
            ret.setHeight("var(--lumo-size-m)");
            return ret;
        }).setResizable(true)
                .setSortable(true)
                .setComparator(TranslationDto::getItemKey)
                .setSortProperty("itemKey.itemKey")
                .setHeader(getTranslation(ITEM_KEY_MESSAGE_KEY))
                .setKey("key");

        Grid.Column<TranslationDto> descriptionColumn= grid.addComponentColumn(t -> {
            Span ret = new Span(t.getKeyDesc());
            ret.getElement().setProperty(TITLE_PROPERTY_ATTR, t.getKeyDesc());
            ret.setHeight("var(--lumo-size-m)");
            return ret;
        }).setResizable(true)
                .setSortable(true)
                .setSortProperty("itemKey.description")
                .setHeader(getTranslation("norlelix.utils.description"))
                .setKey(KEY_DESC_COLUMN);

        // Rows of non-default languages show the default-language text for reference. The
        // description belongs to the shared key, so its editor field is disabled here.
        if(!languageTranslating.equals(languageService.getDefaultLanguage())) {
            grid.addComponentColumn(t -> {
                Span ret = new Span(t.getDefTrans());
                ret.getElement().setProperty(TITLE_PROPERTY_ATTR, t.getDefTrans());
                ret.setHeight("var(--lumo-size-m)");
                return ret;
            }).setResizable(true)
                    .setSortable(true)
                    .setSortProperty("defaultTranslation")
                    .setHeader(getTranslation(DEFAULT_LANGUAGE_MESSAGE_KEY))
                    .setKey("default");
            
            descriptionTf.setEnabled(false);
        }

        Grid.Column<TranslationDto> translationColumn = grid.addComponentColumn(t -> {
            Span ret = new Span(t.getTranslation());
            ret.getElement().setProperty(TITLE_PROPERTY_ATTR, t.getTranslation());
            // The cell shows getTranslation, but italics depend on the row's own trans value: a
            // null or blank trans is rendered in italic.
            if(t.getTrans() == null || t.getTrans().isBlank()) {
                ret.getStyle().set("font-style", "italic");
            }
            ret.setHeight("var(--lumo-size-m)");
            return ret;
        }).setResizable(true)
                .setSortable(true)
                .setHeader(getTranslation("norlelix.utils.translation"))
                .setSortProperty("translation")
                .setKey("translation");
        
        // Each row gets a menu with Edit and Remove. Edit acts as a toggle: when the editor is
        // already open it saves and closes; otherwise it opens this row and focuses the
        // translation field.
        grid.addComponentColumn(ti -> {
            MenuBar actionsMenu = new MenuBar();
            actionsMenu.addThemeVariants(MenuBarVariant.LUMO_TERTIARY);

            MenuItem moreItem = actionsMenu.addItem(FontAwesome.Solid.ELLIPSIS_V.create());
            SubMenu subMenu = moreItem.getSubMenu();

            subMenu.addItem(getTranslation(TI_EDIT_MESSAGE_KEY), event -> {
                if (grid.getEditor().isOpen()) {
                	grid.getEditor().save();
                	grid.getEditor().closeEditor();
                } else {
                	grid.getEditor().editItem(ti);
                	translationTf.focus();
                }
            });

            subMenu.addItem(getTranslation(TI_REMOVE_MESSAGE_KEY), e ->
                    openDeleteConfirmation(ti));

            HorizontalLayout ret = new HorizontalLayout(actionsMenu);
            ret.setJustifyContentMode(JustifyContentMode.CENTER);
            ret.setHeight("var(--lumo-size-m)");
            return ret;
        }).setHeader(getTranslation("norlelix.utils.actions"))
        	.setFlexGrow(0)
        	.setKey("actions")
        	.setTextAlign(ColumnTextAlign.CENTER);

        GridContextMenu<TranslationDto> contextMenu = grid.addContextMenu();
        
        // Same toggle as the row menu. event.getItem() is empty when the menu is opened outside a
        // row, and then nothing is edited.
        this.editItem = contextMenu.addItem(getTranslation(TI_EDIT_MESSAGE_KEY), event -> {
            if (grid.getEditor().isOpen()) {
            	grid.getEditor().save();
            	grid.getEditor().closeEditor();
            } else {
            	event.getItem().ifPresent(grid.getEditor()::editItem);
            	translationTf.focus();
            }
        });
        
        contextMenu.addItem(getTranslation(TI_REMOVE_MESSAGE_KEY), event ->
        	event.getItem().ifPresent(this::openDeleteConfirmation));

        grid.setSizeFull();
        
        // Only the default language allows multi-selection, with drag select, for bulk key
        // deletion. The selection listener keeps deleteSelectedBtn enabled exactly while something
        // is selected.
        if(languageTranslating.isDefaultLanguage()) {
            grid.setSelectionMode(Grid.SelectionMode.MULTI);
            
            @SuppressWarnings("unchecked")
			GridMultiSelectionModel<TranslationDto> selectionModel = (GridMultiSelectionModel<TranslationDto>) grid.getSelectionModel();
            selectionModel.setDragSelect(true);
            grid.addSelectionListener(selection ->
                    deleteSelectedBtn.setEnabled(!selection.getAllSelectedItems().isEmpty()));
        }else { 
            grid.setSelectionMode(Grid.SelectionMode.NONE);
        }

        binder = new Binder<>(TranslationDto.class);
        // In buffered mode, field edits reach the TranslationDto only when save is called, and
        // cancel discards them.
        grid.getEditor().setBinder(binder);
        grid.getEditor().setBuffered(true);
        
        translationTf.setWidthFull();
        descriptionTf.setWidthFull();

        // The client-side filters ensure that only Escape and Enter key presses reach the server.
        // Escape cancels the edit and Enter saves it.
        translationTf.getElement()
                .addEventListener(KEYDOWN_EVENT, event ->
                grid.getEditor().cancel()).setFilter("event.key === 'Escape'");
        descriptionTf.getElement()
                .addEventListener(KEYDOWN_EVENT, event ->
                grid.getEditor().cancel()).setFilter("event.key === 'Escape'");
        translationTf.getElement()
                .addEventListener(KEYDOWN_EVENT, event ->
                grid.getEditor().save()).setFilter("event.key === 'Enter'");
        descriptionTf.getElement()
                .addEventListener(KEYDOWN_EVENT, event ->
                grid.getEditor().save()).setFilter("event.key === 'Enter'");
        
        // Translations longer than 500 characters fail validation. The fields are bound by
        // property name to trans and keyDesc of TranslationDto.
        binder.forField(translationTf)
        	.withValidator(value -> value.length() <= 500,
                    getTranslation("norlelix.i18nmanager.language.exception.charlimitexceeded", 500))
        	.bind("trans");
        translationColumn.setEditorComponent(translationTf);
        binder.forField(descriptionTf)
        .bind( "keyDesc");
        descriptionColumn.setEditorComponent(descriptionTf);

        grid.addItemDoubleClickListener(this::handleGridDoubleClickEvent);

        grid.getEditor().addOpenListener(this::handleEditorOpenEvent);
        grid.getEditor().addSaveListener(this::handleEditorSaveEvent);
    }

    /**
     * A save is sent only if something changed. A previous value of null counts as unchanged when
     * the new text is "". With previous "Hola" and new "Hola", nothing is saved. With previous
     * null and new "x", the change is saved.
     */
    private void handleEditorSaveEvent(EditorSaveEvent<TranslationDto> saveEvent) {
        boolean descriptionEmpty = previousItemDescription == null && saveEvent.getItem().getKeyDesc().isEmpty();
        boolean translationEmpty = previousItemTranslation == null && saveEvent.getItem().getTrans().isEmpty();
        boolean descriptionChanged = !descriptionEmpty &&
                !saveEvent.getItem().getKeyDesc().equals(previousItemDescription);
        boolean translationChanged = !translationEmpty &&
                !saveEvent.getItem().getTrans().equals(previousItemTranslation);

        if (descriptionChanged || translationChanged) {
            saveEditedItem(saveEvent.getItem());
        }
    }

    /**
     * Runs before any edit, so the values captured here are the ones last stored on the bean.
     */
    private void handleEditorOpenEvent(EditorOpenEvent<TranslationDto> openEvent) {
        previousItemDescription = openEvent.getItem().getKeyDesc();
        previousItemTranslation = openEvent.getItem().getTrans();
    }

    /**
     * Toggles like the Edit menu items. Description gets focus only when the description cell was
     * double-clicked and the default language is being edited; in every other case the translation
     * field gets focus.
     */
    private void handleGridDoubleClickEvent(ItemDoubleClickEvent<TranslationDto> doubleClickEvent) {
        if (grid.getEditor().isOpen()) {
        	grid.getEditor().save();
        	grid.getEditor().closeEditor();
        } else {
        	grid.getEditor().editItem(doubleClickEvent.getItem());

            if (doubleClickEvent.getColumn().getKey().equals(KEY_DESC_COLUMN) && 
            		languageTranslating.isDefaultLanguage()) {
                descriptionTf.focus();
            } else {
                translationTf.focus();
            }
        }
    }

    /**
     * If the editor binder is invalid, nothing is stored. Otherwise the key's description is
     * updated, then the translation is processed for this language, and the row bean is updated
     * locally and redrawn with refreshItem instead of reloading the whole grid. The editor is
     * closed on every path at the end.
     */
    private void saveEditedItem(TranslationDto bean) {
        try {
            if (grid.getEditor().getBinder().isValid()) {
                I18nKeyDto key = I18nKeyDto.builder()
                        .id(bean.getKeyId())
                        .key(bean.getItemKey())
                        .description(bean.getKeyDesc())
                        .build();
                keyService.update(key);

                service.process(TranslationItemDto.builder()
                        .id(bean.getTransId())
                        .itemKey(key)
                        .language(languageTranslating)
                        .translation(bean.getTrans())
                        .build());

                // The view reports a blank translation as a deletion and clears transId on the
                // row, so the bean no longer refers to the old translation id.
                if (!bean.getTrans().isBlank()) {
                    Notification.show(getTranslation(TI_EDIT_SUCCESS_MESSAGE_KEY));
                } else {
                    Notification.show(getTranslation(TI_DELETE_SUCCESS_MESSAGE_KEY));
                    bean.setTransId(null);
                }

                // For a language without a region, the row's parentTrans mirrors the new text. For
                // the default language, defTrans mirrors it as well, keeping the cells in step
                // without a query.
                if(languageTranslating.getLanguageRegion().isBlank()) {
                    bean.setParentTrans(bean.getTrans());
                }

                if(languageTranslating.isDefaultLanguage()) {
                    bean.setDefTrans(bean.getTrans());
                }

                dataProvider.refreshItem(bean);
            }
        } catch (ValidationException e) {
        	Notification.show(getTranslation(TI_UPDATE_ERROR_MESSAGE_KEY, e.getMessage()));
        } catch (FreeLimitReachedException e1) {
        	FreeLimitAlert.show(getTranslation("norlelix.i18nmanager.languageview.message.licenceLimitNotification"));
        	grid.getEditor().cancel();
        	
        	addKeyBtn.setEnabled(false);
        	translationTf.setEnabled(false);
        	descriptionTf.setEnabled(false);
        	this.editItem.setEnabled(false);
        	dataProvider.refreshAll();
        }

        grid.getEditor().closeEditor();
    }

    /**
     * Asks before deleting the row's whole key. Esc and outside clicks are disabled, so only
     * Cancel or Confirm (or Enter) close the dialog. The key is fetched by id; if it is absent,
     * null is passed to delete. Any exception is shown as a notification, and the dialog closes
     * either way.
     */
    private void openDeleteConfirmation(TranslationDto ti) {
        Dialog dialog = new Dialog();
        Button confirmBtn = new Button(getTranslation("norlelix.utils.confirm"));
        Button cancelBtn = new Button(getTranslation("norlelix.utils.cancel"));

        confirmBtn.addClickListener(event -> {
            try {
                keyService.delete(keyService.findById(ti.getKeyId()).orElse(null));

                Notification.show(getTranslation(TI_DELETE_KEY_SUCCESS_MESSAGE_KEY));
                updateGridItems();
                // Clicking filterBtn applies the current filter inputs to the reloaded grid again.
                filterBtn.click();
                
                // Same recomputation as after bulk deletion, so removing one key can lift the
                // free-limit restriction.
                if (!licensed) {
	            	boolean restrictMode = service.getCurrentItemCount(this.languageTranslating.getId()) >= FREE_LICENCE_TRANSLATION_LIMIT;
	            	addKeyBtn.setEnabled(!restrictMode);
	            	translationTf.setEnabled(!restrictMode);
	            	descriptionTf.setEnabled(!restrictMode);
	            	this.editItem.setEnabled(!restrictMode);
                }
            } catch (Exception e) {
            	Notification.show(getTranslation(TI_DELETE_KEY_ERROR_MESSAGE_KEY,
                        e.getMessage()));
            }

            dialog.close();
        });

        confirmBtn.addClickShortcut(Key.ENTER);
        cancelBtn.addClickListener(event ->
                dialog.close());

        confirmBtn.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        dialog.setCloseOnEsc(false);
        dialog.setCloseOnOutsideClick(false);
        dialog.setHeaderTitle(getTranslation("norlelix.utils.warning"));
        dialog.add(new Paragraph(
        		getTranslation(TI_DELETE_KEY_WARNING_MESSAGE_KEY) + ": " +
                                 ti.getItemKey()));
        dialog.getFooter().add(cancelBtn, confirmBtn);
        dialog.open();
    }

    /**
     * Builds a new-key form with two binders: one for the key DTO (key required, description
     * optional) and one for the translation (required, at most keyCharLimit characters). It also
     * points the view's binder field at the new translation binder.
     */
    private Dialog initAddKeyDialog() {
        String title = getTranslation(CREATE_KEY_MESSAGE_KEY);
        Dialog dialog = new Dialog();
        Binder<I18nKeyDto> keyBinder = new Binder<>(I18nKeyDto.class);
        I18nKeyDto keyDto = I18nKeyDto.builder().build();
        TranslationDto itemDto = TranslationDto.builder().langId(languageTranslating.getId()).build();
        binder = new Binder<>(TranslationDto.class);
        TextField keyTf = new TextField();
        TextField addKeyDescriptionTf = new TextField();
        TextField addKeyTranslationTf = new TextField();
        FormLayout formLayout = new FormLayout();
        Button acceptBtn = new Button(getTranslation("norlelix.utils.save"));
        Button cancelBtn = new Button(getTranslation("norlelix.utils.cancel"));

        dialog.setCloseOnEsc(false);
        dialog.setCloseOnOutsideClick(false);

        keyTf.setWidthFull();
        addKeyDescriptionTf.setWidthFull();
        addKeyTranslationTf.setWidthFull();

        binder.forField(addKeyTranslationTf)
                .withValidator(value -> value.length() <= keyCharLimit,
                        getTranslation("norlelix.i18nmanager.language.exception.charlimitexceeded", keyCharLimit))
        .asRequired(getTranslation(INSERT_TRANSLATION_MESSAGE_KEY)).bind("trans");
        keyBinder.forField(keyTf).asRequired(getTranslation(INSERT_KEY_MESSAGE_KEY))
                .bind("key");
        keyBinder.forField(addKeyDescriptionTf).bind("description");
        keyTf.focus();

        acceptBtn.addClickListener(event -> {
            // Both binders must validate before anything is written. The key and the first
            // translation are then saved together, and the grid is reloaded only on success.
            if (keyBinder.validate().isOk() && binder.validate().isOk()) {
                try {
                    binder.writeBeanIfValid(itemDto);
                    keyBinder.writeBeanIfValid(keyDto);
                    itemDto.setItemKey(keyDto.getKey());

                    service.saveKeyAndTranslation(TranslationItemDto.builder()
                            .itemKey(keyDto)
                            .language(languageTranslating)
                            .translation(itemDto.getTrans())
                            .build());

                    Notification n = new Notification(getTranslation(TI_CREATE_SUCCESS_MESSAGE_KEY));
                    n.setDuration(5000);
                    n.open();
                    dialog.close();
                    updateGridItems();
                } catch (ValidationException e) {
                    keyTf.getElement().setAttribute("invalid", "");
                    exceptionMessageHandler.showErrorMessages(e, this.getLocale());
                }
            }
        });

        acceptBtn.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        acceptBtn.addClickShortcut(Key.ENTER);
        cancelBtn.addClickListener(event -> dialog.close());

        formLayout.addFormItem(keyTf, getTranslation(ITEM_KEY_MESSAGE_KEY));
        formLayout.addFormItem(addKeyDescriptionTf, getTranslation(DESCRIPTION_MESSAGE_KEY));
        formLayout.addFormItem(addKeyTranslationTf, getTranslation(TRANSLATION_MESSAGE_KEY));

        formLayout.setWidth("600px");
        dialog.setHeaderTitle(title);
        dialog.add(formLayout);
        dialog.getFooter().add(cancelBtn, acceptBtn);
        return dialog;
    }

    /**
     * Loads the bundled resource files for this language, keeps only keys that have no row yet in
     * this language, and lets the user pick which of them to persist. The bundle suffix lowercases
     * the key and uppercases the region: key "PT" with region "br" gives "pt_BR", and no region
     * gives "pt".
     */
    private void openScanKeysDialog() {
        String region = StringUtils.isEmpty(this.languageTranslating.getLanguageRegion()) ? "" : "_" + languageTranslating.getLanguageRegion().toUpperCase();
        List<Properties> properties = TranslationsResourcesProvider.
                findAllResources(getClass().getClassLoader(), languageTranslating.getLanguageKey().toLowerCase() + region);
        Map<String, String> keysMap = new HashMap<>();
        
        // Entries from every file found are merged into one map. When two files define the same
        // key, the file processed later wins.
        properties.forEach(p -> p.forEach((k, v) -> keysMap.put((String) k, (String) v)));

        // Keys that already exist for this language are removed, so only missing keys become rows.
        service.findByItemKeysAndLanguage(keysMap.keySet(), languageTranslating.getId())
                .forEach(t -> keysMap.remove(t.getItemKey().getKey()));

        Dialog dialog = new Dialog();
        Grid<TranslationDto> missingKeysGrid = new Grid<>();
        missingKeysGrid.setSelectionMode(Grid.SelectionMode.MULTI);

        List<TranslationDto> missingTranslations = new ArrayList<>();

        keysMap.forEach((k , v) -> missingTranslations.add(
                TranslationDto.builder()
                        .langId(languageTranslating.getId())
                        .itemKey(k)
                        .trans(v)
                        .build()));
        
        ListDataProvider<TranslationDto> missingTranslationsDataProvider = new ListDataProvider<>(missingTranslations);
        missingKeysGrid.addColumn(TranslationDto::getItemKey)
                .setResizable(true)
                .setHeader(getTranslation(ITEM_KEY_MESSAGE_KEY));
        Grid.Column<TranslationDto> translationColumn = missingKeysGrid.addColumn(TranslationDto::getTranslation)
                .setResizable(true)
                .setHeader(getTranslation("norlelix.utils.translation"));
        Editor<TranslationDto> editor = missingKeysGrid.getEditor();
        Binder<TranslationDto> missingTranslationsBinder = new Binder<>(TranslationDto.class);
        Div emptyTranslations = new Div(getTranslation("norlelix.i18nmanager.translationitems.message.missingKeysDialog.insertTranslations"));
        emptyTranslations.getElement().getStyle().set("color", "var(--lumo-error-color)");
        emptyTranslations.getElement().getStyle().set("margin", "auto");
        emptyTranslations.setVisible(false);

        // This local field hides the view field of the same name, so the main grid's editor
        // component is left untouched.
        TextField translationTf = new TextField();
        translationTf.setWidthFull();
        missingTranslationsBinder.forField(translationTf)
                .asRequired(getTranslation(INSERT_TRANSLATION_MESSAGE_KEY))
                .bind("trans");
        translationColumn.setEditorComponent(translationTf);
        translationTf.addValueChangeListener(event -> emptyTranslations.setVisible(false));
        editor.setBinder(missingTranslationsBinder);
        // Unbuffered, so each edit is written to the row bean at once, and the save button reads
        // the typed values straight from the selected rows.
        editor.setBuffered(false);

        missingKeysGrid.addItemDoubleClickListener(event -> {
            editor.editItem(event.getItem());
            Component editorComponent = event.getColumn().getEditorComponent();
            if (editorComponent instanceof Focusable) {
                ((Focusable<?>) editorComponent).focus();
            }
        });
        Button saveMissingTranslations = new Button(getTranslation("norlelix.utils.save"));
        saveMissingTranslations.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        saveMissingTranslations.setEnabled(false);
        Button closeDialogBtn = new Button(getTranslation("norlelix.utils.close"));

        saveMissingTranslations.addClickListener(event -> {
            Set<TranslationDto> translations = missingKeysGrid.getSelectedItems();

            // If any selected row returns null from getTranslation, a warning is shown and nothing
            // is stored. Typing in the editor hides the warning again.
            if (translations.stream().map(TranslationDto::getTranslation).anyMatch(Objects::isNull)) {
                emptyTranslations.setVisible(true);
            } else {
            	
            	try {
	                Properties newProperties = new Properties();
	                // Selected rows are turned into key and trans pairs and passed to persistAll.
	                // Rows that are not selected are ignored.
	                translations.forEach(t -> newProperties.put(t.getItemKey(), t.getTrans()));
	
	                keyService.persistAll(newProperties, languageTranslating, true);
	                updateGridItems();
	                dialog.close();
                
            	} catch (FreeLimitReachedException e1) {
		        	FreeLimitAlert.show(getTranslation("norlelix.i18nmanager.languageview.message.licenceLimitNotification"));
            	}
            }
        });

        closeDialogBtn.addClickListener(event -> dialog.close());
        
        missingKeysGrid.addSelectionListener(se ->
                saveMissingTranslations.setEnabled(!missingKeysGrid.getSelectedItems().isEmpty()));

        missingKeysGrid.setItems(missingTranslationsDataProvider);
        missingKeysGrid.getDataProvider().refreshAll();
        missingKeysGrid.setWidthFull();

        VerticalLayout dialogLayout = new VerticalLayout();
        dialogLayout.setPadding(false);
        dialogLayout.setSpacing(false);
        dialogLayout.setAlignItems(Alignment.STRETCH);
        dialogLayout.getStyle().set("width", "60vw").set("max-width", "100%");
        dialogLayout.add(missingKeysGrid);
        dialog.setHeaderTitle(getTranslation("norlelix.i18nmanager.translationitems.message.missingKeysDialog.title"));
        dialog.add(dialogLayout);
        dialog.getFooter().add(new HorizontalLayout(
                emptyTranslations,
                saveMissingTranslations,
                closeDialogBtn));
        dialog.open();
    }

    @Override
    public String getPageTitle(){
        return pageTitle;
    }
    
    
    static {
    	// result decides the licensed flag. The code runs in two phases: the inner try always ends
    	// by throwing TranslationItemCrudVaadinViewu20b31, so control always enters its catch,
    	// which searches for a license. That catch also ends by throwing, and the outer catch
    	// assigns licensed. A RuntimeException at any point also reaches the outer catch, and
    	// licensed then takes whatever value result holds, which is false unless a valid license
    	// was already found.
    	boolean result = false;
    	Class clazz = TranslationItemCrudVaadinView.class;
    	// Used as input to the digest, as the feature name a license must contain, and in the log
    	// messages.
    	String productName = "I18N-MANAGER";
        try {
        	// Stays null unless the digest step reports an error, so every later log call is
        	// guarded and is skipped while the logger is null.
        	Logger logger = null;
        	try {
	        	MessageDigest digest = null;
	        	boolean errorOnHashInit;
	        	try {
	        		// The algorithm name comes from decode. The digest covers LoggedFeatures.UUID
	        		// plus the product name, encoded with the platform default charset. Its Base64
	        		// form goes to LoggedFeatures.add, and the boolean that add returns, or an
	        		// exception in this step, decides whether a logger is created.
	        		digest = MessageDigest.getInstance(decode("UxsJbBw="));
	        		digest.update((LoggedFeatures.UUID + productName).getBytes());
	        		errorOnHashInit = LoggedFeatures.add(Base64.getEncoder().encodeToString(digest.digest()));
	        	} catch (Exception e) {
	        		errorOnHashInit = true;
	        	}
			    	        	
	    		if (errorOnHashInit) {
	    			logger = Logger.getLogger(decode(""));
	    			throw new TranslationItemCrudVaadinViewu20b31();
	        	}

				throw new TranslationItemCrudVaadinViewu20b31();
	        } catch (TranslationItemCrudVaadinViewu20b31 e1) {
	        	// Each entry is Base64 text of an X.509-encoded public key. A license file is
	        	// accepted only if one of these keys verifies it.
	        	@SuppressWarnings("checkstyle:LineLength")
	        	String[] publicKeys = new String[] { decode("") };
	        	byte[][] decodedkeyBytes = new byte[publicKeys.length][];
	        	for (int i = decodedkeyBytes.length; i-- > 0;) {
	        		decodedkeyBytes[i] = Base64.getDecoder().decode(publicKeys[i]);
	        	}
	        	// Decides which folder holds the license files. An environment variable has
	        	// priority, then a system property, and otherwise a system-property path with
	        	// ".norlelix" appended.
	        	Optional<String> userEnvVar = Optional.ofNullable(System.getenv(decode("")));
	        	Optional<String> userSysProperty = Optional.ofNullable(System.getProperty(decode("")));
	        	String configFolder = System.getProperty(decode("")) + File.separator + ".norlelix";
	        	if (userEnvVar.isPresent()) {
	        		configFolder = userEnvVar.get();
	        	} else if (userSysProperty.isPresent()) {
	        		configFolder = userSysProperty.get();
	        	}
	        	
	        	File folder = new File(configFolder);
	        	
	        	// A missing folder ends the search at once, and licensed stays false.
	        	if (!folder.exists()) {
	        		if (logger != null) {
	        			logger.log(Level.INFO, decode(""));
	        		}
	        		throw new TranslationItemCrudVaadinViewu20b31();
	        	}
	        	
	        	// listFiles returns null when the path is not a readable directory. That case and
	        	// an empty folder both end the search, leaving licensed false.
	        	File[] licenseFiles = folder.listFiles();
	        	
	        	if (Optional.ofNullable(licenseFiles).isEmpty() ||
	        			licenseFiles.length == 0) {
	        		if (logger != null) {
	        			logger.log(Level.INFO, decode(""));
	        		}
	        		throw new TranslationItemCrudVaadinViewu20b31();
	        	}
	        	
	        	
	        	// prepare manifest analysis
	        	
	        	String distributorId = null;
	        
		    	// the manifest analysis is switched off
		    	if (false) {
		    		try {
		    			Enumeration<URL> en = clazz.getClassLoader().getResources(decode(""));
		        		
		    			while ((distributorId == null) && en.hasMoreElements()) {
		    				URL url = en.nextElement();
		    				Manifest manifest = new Manifest(url.openStream());

		    				// check that this is your manifest and do not use some other
		    				// JAR's manifest
		    				try {
		    					Attributes atts = manifest.getMainAttributes();
		    					if (atts.containsValue(productName)) {
		    						if (logger != null) {
		    							logger.log(Level.FINE, decode(""));
		    						}
		    						distributorId = atts.getValue(decode(""));
		    					}
		    				} catch (Exception ex) {
		    					String exceptionName = ex.getClass().getSimpleName();
		    					String reason = null;
		    					if (ex.getMessage() != null) {
		    						reason = exceptionName + " " + ex.getMessage();
		    					} else {
		    						reason = exceptionName;
		    					}
		    					if (logger != null) {
		    						logger.log(Level.INFO, "Problem processing manifest file " + url + ". Error: " + reason);
		    					}
		    				}
		    			}
		    		} catch (Exception ex) {
		    			String exceptionName = ex.getClass().getSimpleName();
		    			String reason = null;
		    			if (ex.getMessage() != null) {
		    				reason = exceptionName + " " + ex.getMessage();
		    			} else {
		    				reason = exceptionName;
		    			}      			
			          	if (logger != null) {
			          		logger.log(Level.WARNING, "Problem processing manifest files: " + reason);
			          	}
			        }

			        if (distributorId == null) {
					    if (logger != null) {
					    	  logger.log(Level.INFO, decode(""));
					    }
		  	        	throw new TranslationItemCrudVaadinViewu20b31();
		    		}
		    	}
		    	
		    	// the distributor id is taken from a system property
		    	distributorId = System.getProperty(decode(""));
		    	// Parsed later with Instant.parse, so it must be ISO-8601 instant text. A parse
		    	// failure inside the file loop is logged, and that file is skipped.
		    	String creationDateText = decode("");
		    	if (logger != null) {
		    		logger.log(Level.FINE, String.format(decode(""), productName, creationDateText));
		    	}
		    	
		    	// convert public keys
		    	PublicKey[] publicKeyBytes = new PublicKey[decodedkeyBytes.length];
		    	// A key that fails to convert leaves a null entry, which the verification loop
		    	// skips, so other keys can still validate licenses.
		    	for (int i = 0; i < decodedkeyBytes.length; i++) {
		    		try {
		    			byte[] publicKeyByte = decodedkeyBytes[i];
		    			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyByte);
		    			KeyFactory factory = KeyFactory.getInstance(decode("UgES"));
			    		publicKeyBytes[i] = factory.generatePublic(keySpec);
		    		} catch (Exception ex) {
		    			String exceptionName = ex.getClass().getSimpleName();
		    			String reason = null;
		    			if (ex.getMessage() != null) {
		    				reason = exceptionName + " " + ex.getMessage();
		    			} else {
		    				reason = exceptionName;
		    			}
		    			if (logger != null) {
		    		      	logger.log(Level.INFO, String.format(decode(""), i, reason));
		    		    }	
		    		}
		      	}

				//
				// now read all the files from the configuration folder
				//
		    	boolean validLicenseFound = false;
		        // Each file is read as a binary license. An unreadable file, or any exception
		        // while checking it, is logged and the loop moves on to the next file.
		        for (File licenseFile : licenseFiles) {
		        	try (LicenseReader reader = new LicenseReader(licenseFile)) {
		        		License validLicense = reader.read(IOFormat.BINARY);
		        		
						for (int i = 0; i < decodedkeyBytes.length; i++) {
							PublicKey publicKey = publicKeyBytes[i];
							// Verification uses the first non-null public key that accepts the
							// license signature.
							if ((publicKey != null) && validLicense.isOK(publicKey)) {
								Instant creationDate = Instant.parse(creationDateText);
								Instant now = Instant.now();
								boolean isTrial = Boolean.parseBoolean(validLicense.get(decode("")).toString());
								Date expDate = validLicense.get(decode("")).getDate();
								// Trial licenses expire once the current time is past the expiry
								// date. For other licenses the fixed creation date is compared
								// instead, so a non-trial license whose expiry lies after that
								// date never expires at run time.
								boolean expired = ((isTrial) ? now : creationDate).isAfter((expDate.toInstant()));
								
								// Without a distributor id from the system property, the id is
								// taken from the first unexpired verified license, so that license
								// matches its own distributor check below.
								if ((distributorId == null) && !expired) {
									distributorId = validLicense.get(decode("")).getString();
								}
															
								
								// The license counts only if it lists this product as a feature
								// and names the same distributor id.
								if (validLicense.getFeatures().containsKey(productName)) {
									if (validLicense.get(decode("")).getString().equals(distributorId)) {
										if (logger != null) {
											logger.log(Level.FINE, String.format(decode(""), productName, licenseFile.getAbsolutePath()));
										}

										if (expired) {
											if (logger != null) {
												// The message goes to the logger when INFO is
												// enabled; otherwise it is printed to standard
												// output.
												String message = String.format((isTrial) ? decode("")
														: decode(""),
													      	productName, expDate);
												if (logger.isLoggable(Level.INFO)) {
													logger.log(Level.INFO, message);
												} else {
													System.out.println(message);
												}
											}
											// An expired license does not end the search. A later
											// file in the folder may still be valid.
											validLicenseFound = false;
										} else {
											if (logger != null) {
												String message = String.format(decode(""),
												      	productName,
				                                        validLicense.get(decode("")).getString(),
														distributorId,
												      	(isTrial) ? decode("") : decode(""), expDate);
												if (logger.isLoggable(Level.INFO)) {
													logger.log(Level.INFO, message);
												} else {
													System.out.println(message);
												}
											}
											validLicenseFound = true;
										}
									}
								}
								
								// only the first key that verifies the license is considered
			                	break;
							}
						}
		        	} catch (Exception e) {
	        		  	String message = null;
	        			String exceptionName = e.getClass().getSimpleName();
	        			if (e.getMessage() != null) {
	        				message = exceptionName + " " + e.getMessage();
	        			} else {
	        				message = exceptionName;
	        			}
	        			if (logger != null) {
	        				logger.log(Level.INFO, message);
	        			}
					}
		        	
		        	// The scan stops at the first valid license file. File order comes from
		        	// listFiles.
		        	if (validLicenseFound) {
		        		break;
		        	}
		        }
		        
		        // Only here can result become true, immediately before the final throw passes
		        // control to the outer catch.
		        if (validLicenseFound) {
		        	result = true;
		        } else {
		      	  	if (logger != null) {
		      	  		logger.log(Level.INFO, String.format(decode(""), productName,
				                                             configFolder));
		      	  	}
		      	  	result = false;
		        }
				
				throw new TranslationItemCrudVaadinViewu20b31();
	        }
        } catch (TranslationItemCrudVaadinViewu20b31 | RuntimeException e2) {
        	// The single assignment of the final static flag. Every path through the initializer
        	// reaches this point either with the marker exception or with a RuntimeException.
        	licensed = result;
        }
    }
    
    
    /**
     * Base64-decodes the input, then replaces each byte from the second on with its XOR against
     * the already transformed byte before it, so every output byte is the XOR of all input bytes
     * up to that position. For example, bytes 0x01 0x03 0x06 become 0x01 0x02 0x04. The result is
     * read as UTF-8. Malformed Base64 throws IllegalArgumentException, which inside the
     * initializer reaches the outer RuntimeException catch.
     */
    private static String decode(String input) {
    	byte[] result = Base64.getDecoder().decode(input);
	    for (int i = 1; i < result.length; i++) {
			result[i] = (byte) (result[i] ^ result[i-1]);
		}
        return new String(result, StandardCharsets.UTF_8);
    }
}
