/*
 * Shows the stored translation languages in a grid and lets the user add, edit, delete or set a
 * default language, browse its translation items, and import or export its messages as a
 * properties file. The static initializer runs once per class load, checks licence files in a
 * local directory and sets the shared licensed flag; when the flag is false, the language count is
 * capped at FREE_LICENCE_LANGUAGES_LIMIT. On each navigation Vaadin calls setParameter and then
 * afterNavigation, which reloads languages from LanguageService and calls resetUI to rebuild the
 * grid and toolbar. A URL parameter such as "pt_BR" opens the edit dialog for the matching
 * language, and the edit and translation-item actions build the same key_region form.
 */
package com.norlelix.i18nmanager.vaadin.view;

import com.norlelix.i18nmanager.model.LanguageDto;
import com.norlelix.i18nmanager.service.I18nKeyService;
import com.norlelix.i18nmanager.service.LanguageService;
import com.norlelix.i18nmanager.service.LocaleService;
import com.norlelix.i18nmanager.vaadin.converter.LocaleLanguageKeyStringConverter;
import com.norlelix.i18nmanager.vaadin.service.ValidationExceptionMessageHandler;
import com.norlelix.logger.LoggedFeatures;
import com.norlelix.service.exception.FreeLimitReachedException;
import com.norlelix.view.components.FreeLimitAlert;
import com.flowingcode.backendcore.model.QuerySpec;
import com.flowingcode.backendcore.validation.ValidationException;
import com.flowingcode.vaadin.addons.fontawesome.FontAwesome;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.Text;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.contextmenu.GridContextMenu;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.component.upload.receivers.MemoryBuffer;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.router.AfterNavigationEvent;
import com.vaadin.flow.router.AfterNavigationObserver;
import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.HasDynamicTitle;
import com.vaadin.flow.router.HasUrlParameter;
import com.vaadin.flow.router.OptionalParameter;
import com.vaadin.flow.router.RouteConfiguration;
import com.vaadin.flow.server.StreamResource;
import com.vaadin.flow.server.VaadinSession;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.security.PermitAll;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax0.license3j.License;
import javax0.license3j.io.IOFormat;
import javax0.license3j.io.LicenseReader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

/**
 * Vaadin calls setParameter before afterNavigation on every navigation, so the two parameter
 * fields are already set when afterNavigation reads them. getPageTitle returns a value translated
 * once, when the view is constructed.
 */
@PermitAll
public class LanguageCrudVaadinView extends VerticalLayout implements HasUrlParameter<String>, AfterNavigationObserver, HasDynamicTitle {

    
	/**
	 * Edit URLs are this route plus "/" and the key or key_region. The bare route is pushed back
	 * into browser history when an edit is cancelled or a parameter matches nothing; pushState
	 * only changes the address bar and does not navigate.
	 */
	static final String MAIN_LANG_ROUTE = "i18n/languages";
	private final LanguageService languageService;
    private final LocaleService localeService;
	private final I18nKeyService keyService;
	/**
	 * Assigned in the second instance initializer, so the title is translated once per view
	 * instance, in the locale current at construction.
	 */
	private final String pageTitle;

    static final String LANG_EDIT_TITLE_MESSAGE_KEY = "norlelix.i18nmanager.languageview.editLang";
    static final String LANG_NEW_TITLE_MESSAGE_KEY = "norlelix.i18nmanager.languageview.new";
    static final String LANG_CREATE_SUCCESS_MESSAGE_KEY = "norlelix.i18nmanager.languageview.message.createSuccess";
    static final String LANG_EDIT_SUCCESS_MESSAGE_KEY = "norlelix.i18nmanager.languageview.message.editSuccess";
    static final String KEY_MESSAGE_KEY = "norlelix.i18nmanager.languageview.key";
    static final String LANG_KEY_MESSAGE_KEY = "norlelix.i18nmanager.languageview.languageKey";
    static final String LANG_NAME_MESSAGE_KEY = "norlelix.i18nmanager.languageview.languageName";
    static final String NAME_MESSAGE_KEY = "norlelix.i18nmanager.languageview.name";
    static final String LANG_NEW_MESSAGE_KEY = "norlelix.i18nmanager.languageview.new";
    static final String LANG_DEFAULT_MESSAGE_KEY = "norlelix.i18nmanager.languageview.defaultLanguage";
    static final String LANG_NOKEY_ERROR_MESSAGE_KEY = "norlelix.i18nmanager.languageview.message.missingkeyError";
    static final String LANG_KEY_SELECT_MESSAGE_KEY = "norlelix.i18nmanager.languageview.message.selectKey";
    static final String LANG_CREATE_ERROR_MESSAGE_KEY = "norlelix.i18nmanager.languageview.message.createError";
    static final String LANG_REGION_MESSAGE_KEY = "norlelix.i18nmanager.languageview.languageRegion";
    static final String COUNTRY_KEY_MESSAGE_KEY = "norlelix.i18nmanager.languageview.countryKey";
    static final String COUNTRY_NAME_MESSAGE_KEY = "norlelix.i18nmanager.languageview.countryName";
    static final String TI_TITLE_MESSAGE_KEY = "norlelix.i18nmanager.translationitems.title";
    static final String TI_MESSAGE_KEY = "norlelix.i18nmanager.languageview.translationitems";
    static final String UPLOAD_VALUES_KEY = "norlelix.i18nmanager.languageview.uploadValues";
    static final String DOWNLOAD_VALUES_KEY = "norlelix.i18nmanager.languageview.downloadValues";
    static final String SET_LANGUAGE_AS_DEFAULT_MESSAGE_KEY = "norlelix.i18nmanager.translationitems.setAsDefault";
    static final String EDIT_MESSAGE_KEY = "norlelix.i18nmanager.languageview.editlang";
    static final String DELETE_MESSAGE_KEY = "norlelix.i18nmanager.languageview.deletelang";
    static final String DELETE_CONFIRMATION_MESSAGE_KEY = "norlelix.i18nmanager.languageview.message.deleteWarning";
    static final String DELETE_TITLE_MESSAGE_KEY = "norlelix.i18nmanager.languageview.deleteTitle";
    static final String DELETE_MESSAGE_KEY_WITH_REGION = "norlelix.i18nmanager.languageview.deleteTitle.withRegion";
    static final String LANG_DELETE_ERROR_MESSAGE_KEY = "norlelix.i18nmanager.translationitems.languageDeleteError";
    static final String LANG_DELETE_SUCCESS_MESSAGE_KEY = "norlelix.i18nmanager.translationitems.languageDeleteSuccess";
    static final String DEFAULT_LANGUAGE_KEY = "norlelix.i18nmanager.translationitems.defaultLanguageKey";

    // True when a valid, unexpired licence for this product was found at class initialisation
    static final boolean licensed;
    static {
		// Stays false unless the labelled block reaches its final assignment; every failed check
		// leaves through the break and skips it.
		boolean licenceFound = false;
        String productCode = "I18N-MANAGER";
		try {
		licenceCheck: {
            Logger log = null;
            // Only a true result from LoggedFeatures.add, or an exception while hashing, creates a
            // logger. Without one, every later log call is skipped by its null check, so the check
            // runs silently.
            boolean validHashCalled;
            try {
                MessageDigest md = MessageDigest.getInstance(decode("UxsJbBw="));
                // The digest input is LoggedFeatures.UUID followed by the product code, and its
                // Base64 form is what LoggedFeatures.add receives.
                String tmp = LoggedFeatures.UUID + productCode;
                md.update(tmp.getBytes());
                String hash = Base64.getEncoder().encodeToString(md.digest());
                validHashCalled = LoggedFeatures.add(hash);
            } catch (Exception e) {
                validHashCalled = true;
            }
            if (validHashCalled) {
                log = Logger.getLogger(decode(""));
            }
            decode("");
            decode("");
            decode("");
            decode("");
            decode("VAYbCA0=");
            decode("");
            String[] moreKeys = new String[]{decode("")};
			// Each entry is Base64-decoded into raw key bytes. A malformed entry throws
			// IllegalArgumentException, which the outer RuntimeException handler absorbs, so
			// licensed stays false.
			byte[][] keys = Arrays.stream(moreKeys)
					.map(Base64.getDecoder()::decode)
					.toArray(byte[][]::new);
            // The licence directory comes from an environment variable first, then a system
            // property, and only when both are absent from a default path: another system
            // property's value plus File.separator and ".norlelix".
            Optional<String> dirEnv = Optional.ofNullable(System.getenv(decode("")));
            Optional<String> dirProp = Optional.ofNullable(System.getProperty(decode("")));
			String licenceDirString = System.getProperty(decode("")) + File.separator + ".norlelix";
            if (dirEnv.isPresent())
                licenceDirString = dirEnv.get();
            else if (dirProp.isPresent())
                licenceDirString = dirProp.get();
            File licenceDir = new File(licenceDirString);
			// A missing directory ends the check unlicensed.
			if (!licenceDir.exists()) {
                String msg = decode("");
				if (null != log)
					log.log(Level.INFO, msg);
				break licenceCheck;
			}
			// listFiles returns null when the path is not a readable directory. Both null and an
			// empty array end the check unlicensed.
			File[] listOfLicences = licenceDir.listFiles();
			if (Optional.ofNullable(listOfLicences).isEmpty() || listOfLicences.length == 0) {
                String msg = decode("");
				if (null != log)
					log.log(Level.INFO, msg);
				break licenceCheck;
			}

            String manifestLicencePath = null;
            if (false) {
                try {
                    Enumeration<URL> resources = LanguageCrudVaadinView.class.getClassLoader()
                            .getResources(decode(""));
                    while (manifestLicencePath == null && resources.hasMoreElements()) {
                        URL url = resources.nextElement();
                        Manifest manifest = new Manifest(url.openStream());
                        try {
                            Attributes mainAttributes = manifest.getMainAttributes();
                            if (mainAttributes.containsValue(productCode)) {
                                if (null != log)
                                    log.log(Level.FINE, decode(""));
                                manifestLicencePath = mainAttributes.getValue(decode(""));
                            }
                        } catch (Exception ex) {
                            String error = ex.getClass().getSimpleName() + (null != ex.getMessage() ? " " + ex.getMessage() : "");
                            if (null != log)
                                log.log(Level.INFO, "Problem processing manifest file " + url + ". Error: " + error);
                        }
                    }
                } catch (Exception ex) {
                    String error = ex.getClass().getSimpleName() + (null != ex.getMessage() ? " " + ex.getMessage() : "");
                    if (null != log)
                        log.log(Level.WARNING, "Problem processing manifest files: " + error);
                }
                if (manifestLicencePath == null) {
                    if (null != log)
                        log.log(Level.INFO, decode(""));
                    break licenceCheck;
                }
            }

            // A token set as a system property takes priority. Otherwise it stays null until the
            // first signed, unexpired licence supplies one in the loop below.
            String expectedToken = System.getProperty(decode(""));
            String timestamp = decode("");
            if (null != log)
                log.log(Level.FINE, String.format(decode(""), productCode, timestamp));

            // One slot per key. A key that fails to parse leaves its slot null and the licence
            // loop skips it, so one bad key does not block the others.
            PublicKey[] kp = new PublicKey[keys.length];
            for (int i = 0; i < keys.length; i++) {
                try {
                    kp[i] = KeyFactory.getInstance(decode("UgES")).generatePublic(new X509EncodedKeySpec(keys[i]));
                } catch (Exception ex) {
                    String logMsg = decode("");
                    if (log != null)
                        log.log(Level.INFO, String.format(logMsg, i, ex.getClass().getSimpleName() + (null != ex.getMessage() ? " " + ex.getMessage() : "")));
                }
            }
            boolean found_license = false;

            // Files are tried in listFiles order, which is not guaranteed. The first file that
            // yields a valid licence ends the search.
            for (File license_file : listOfLicences) {
                boolean validLicence = false;
                // The reader is closed by try-with-resources. Any exception while reading or
                // inspecting this file, including a failure to parse the reference timestamp, is
                // caught below, logged, and the next file is tried.
                try (LicenseReader reader = new LicenseReader(license_file)) {
                    License lic = reader.read(IOFormat.BINARY);
                    // Keys are tried in order. Once a key's signature check passes, every later
                    // branch breaks out, so that key alone decides this file.
                    for (int i = 0; i < keys.length; i++) {
                        if (kp[i] == null || !lic.isOK(kp[i])) {
                            continue;
                        }
                        Instant ref = Instant.parse(timestamp);
                        boolean trial = Boolean.parseBoolean(lic.get(decode("")).toString());
                        Date expiryDate = lic.get(decode("")).getDate();
                        // Trial licences are measured against the current clock, other licences
                        // against the fixed reference instant. So a non-trial licence counts as
                        // expired only if its expiry date precedes that instant, whatever today's
                        // date is. For example, a trial whose expiry was yesterday is expired.
                        boolean expired = (trial ? Instant.now() : ref).isAfter(expiryDate.toInstant());
                        // Only an unexpired licence can set the token, and only while none was
                        // supplied. If the first signed licence found is expired, expectedToken
                        // stays null, and equals(null) below is false, so that file is rejected.
                        if (expectedToken == null && !expired)
                            expectedToken = lic.get(decode("")).getString();
                        // The first licence matching a key decides the outcome for this file
                        if (!lic.getFeatures().containsKey(productCode))
                            break;
                        String licToken = lic.get(decode("")).getString();
                        // A licence carrying a different token from the one fixed earlier is
                        // rejected, even when its signature is valid.
                        if (!licToken.equals(expectedToken))
                            break;
                        String logMsg = decode("");
                        if (log != null)
                            log.log(Level.FINE, String.format(logMsg, productCode, license_file.getAbsolutePath()));
                        // An expired but otherwise matching licence is logged and rejected. When
                        // INFO is not loggable the message goes to System.out instead, but only if
                        // a logger exists at all.
                        if (expired) {
                            logMsg = String.format(trial ?
                                    decode("") :
                                    decode(""), productCode, expiryDate);
                            if (null != log) {
                                if (log.isLoggable(Level.INFO))
                                    log.log(Level.INFO, logMsg);
                                else
                                    System.out.println(logMsg);
                            }
                            break;
                        }
                        logMsg = String.format(decode(""),
                                productCode,
                                lic.get(decode("")).getString(),
                                licToken,
                                trial ? decode("") : decode(""),
                                expiryDate);
                        if (null != log) {
                            if (log.isLoggable(Level.INFO))
                                log.log(Level.INFO, logMsg);
                            else
                                System.out.println(logMsg);
                        }
                        // Reached only after signature, product feature, token and expiry all
                        // passed for this file.
                        validLicence = true;
                        break;
                    }
                } catch (Exception ex) {
                    String logMsg = ex.getClass().getSimpleName() + (null != ex.getMessage() ? " " + ex.getMessage() : "");
                    if (null != log)
                        log.log(Level.INFO, logMsg);
                    continue;
                }
                if (validLicence) {
                    found_license = true;
                    break;
                }
            }
			// Every file was tried without success, so the check ends unlicensed after logging the
			// directory searched.
			if (!found_license) {
	            if (null != log)
                    log.log(Level.INFO, String.format(decode(""), productCode, licenceDirString));
                break licenceCheck;
			}
            licenceFound = true;
		}
		} catch (RuntimeException e) {
            // An unreadable licence setting leaves the product unlicensed
		}
        // Assigned once, outside the try, so the final field is definitely assigned on every path,
        // including when a RuntimeException escapes the block.
        licensed = licenceFound;
    }

    /**
     * Read during construction, so the view must be created while a VaadinSession is current.
     * afterNavigation reads it again on each navigation.
     */
    private Locale browserLocale = VaadinSession.getCurrent().getLocale();
    /**
     * Set by setParameter. When the parameter is absent this becomes null and afterNavigation
     * shows the plain list.
     */
    private String langKeyParameter;
    /**
     * Empty string when the URL carries no region, matching how regionless languages are stored.
     * It is not reset when the parameter is absent.
     */
    private String langRegionParameter;
    /**
     * Replaced with a fresh instance by configGrid on every resetUI, so any reference to an
     * earlier grid goes stale.
     */
    private Grid<LanguageDto> grid = new Grid<>();
    /**
     * Rebuilt by each updateGridItems call, so filters added to an earlier provider no longer
     * apply after a refresh.
     */
    private ListDataProvider<LanguageDto> dataProvider;

    private MenuItem editItem;
    private final TextField keyTf;
    private final TextField nameTf;
    private final Button newBtn;
    private final Button clearBtn;
    private final Button filterBtn;
    /**
     * Kept hidden in the layout and clicked from JavaScript to start downloads built by
     * downloadValues.
     */
    private final Anchor downloadAnchor;
    private final org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());

    private final ValidationExceptionMessageHandler exceptionMessageHandler;

    // Limit the amount of locales on free api usage
    static final int FREE_LICENCE_LANGUAGES_LIMIT = 2;

    {
        // Instance initializers run before the constructor body, so these labels use the locale
        // current at construction.
        keyTf = new TextField(getTranslation(LANG_KEY_MESSAGE_KEY));
        nameTf = new TextField(getTranslation(LANG_NAME_MESSAGE_KEY));
        newBtn = new Button(getTranslation(LANG_NEW_MESSAGE_KEY));
        // The New button opens the form on an unsaved bean prefilled with key "en" and an empty
        // region. Its title differs from the edit title, so saving it creates a language rather
        // than updating one.
        newBtn.addClickListener(event -> this.openFormDialog(LanguageDto.builder().languageKey("en").languageRegion("").build(), getTranslation(LANG_NEW_MESSAGE_KEY)));
        clearBtn = new Button(getTranslation("norlelix.utils.clear"));
        filterBtn = new Button(getTranslation("norlelix.utils.filter"), FontAwesome.Solid.MAGNIFYING_GLASS.create());
        downloadAnchor = new Anchor();
    }

    /**
     * Runs after constructor injection and makes the view fill its parent, so the grid can size
     * itself with setSizeFull.
     */
    @PostConstruct
    public void setUI(){
        setSizeFull();
    }

    @Override
    public void afterNavigation(AfterNavigationEvent event) {
        // Reloads the languages first so that the parameter lookup below searches current data.
        updateGridItems();
        browserLocale = VaadinSession.getCurrent().getLocale();
        if(langKeyParameter != null){
            // Key and region must both match exactly, so "pt" alone does not find a stored
            // "pt_BR".
            Optional<LanguageDto> optLang = dataProvider.getItems().stream()
                    .filter(l -> l.getLanguageKey().equals(langKeyParameter) && l.getLanguageRegion().equals(langRegionParameter))
                    .findFirst();
           // The dialog is opened before resetUI. It is a separate overlay holding its own bean,
           // so rebuilding the view's contents does not close it.
           if(optLang.isPresent()){
                LanguageDto bean = optLang.get();
                openFormDialog(bean, getTranslation(LANG_EDIT_TITLE_MESSAGE_KEY));
                resetUI();
           }
           else{
                // An unmatched parameter is reported, the address is reset to the plain route, and
                // the list is shown.
                Notification.show(getTranslation(LANG_NOKEY_ERROR_MESSAGE_KEY) + ": " + this.langKeyParameter + "_" + this.langRegionParameter);
                UI.getCurrent().getPage().getHistory().pushState(null, MAIN_LANG_ROUTE);
                resetUI();
           }
        }
        else
            resetUI();
    }

    @Override
    public void setParameter(BeforeEvent event, @OptionalParameter String parameter) {
        if(parameter != null) {
            // For example, "pt_BR" gives key "pt" and region "BR", and "en" gives key "en" and
            // region "". Tokens beyond the second, as in "a_b_c", are ignored.
            String[] langParameterTokens = parameter.split("_");
            this.langKeyParameter = langParameterTokens[0];
            if(langParameterTokens.length > 1)
                this.langRegionParameter = langParameterTokens[1];
            else
                this.langRegionParameter = "";
        }
        else
            this.langKeyParameter = null;
    }

    private void updateGridItems(){
        // When nothing is persisted, the service's default language is shown so the grid is never
        // empty. That entry exists only in this list.
        List<LanguageDto> languages = languageService.findAll();
        if(languages.isEmpty()) {
            languages.add(languageService.getDefaultLanguage());
        }

        // Display names are recomputed on each refresh in the browser locale and capitalised with
        // StringUtils, so a lowercase name such as "français" shows as "Français".
        languages.forEach(l -> l.setLanguageName(StringUtils
                .capitalize(localeService.getDisplayLanguage(browserLocale, l.getLanguageKey()))));

        // Replacing the provider drops any filters set on the previous one, so the grid shows all
        // languages again after each refresh.
        dataProvider = new ListDataProvider<>(languages);
        grid.setItems(dataProvider);
        grid.getDataProvider().refreshAll();
    }
    private void configGrid(){
        // A new grid each time, so the columns and menus below are never added twice to the same
        // instance.
        grid = new Grid<>();

        grid.addColumn(lang -> {
            // The default language is marked by appending the translated default label in
            // parentheses to its name.
            if (lang.isDefaultLanguage()) {
                return lang.getLanguageName() + " (" + getTranslation(DEFAULT_LANGUAGE_KEY) + ")";

            } else {
                return lang.getLanguageName();
            }
        })
                .setHeader(getTranslation(LANG_NAME_MESSAGE_KEY))
                .setResizable(true)
                .setSortable(true);


        grid.addColumn(LanguageDto::getLanguageKey)
                .setHeader(getTranslation(LANG_KEY_MESSAGE_KEY))
                .setResizable(true)
                .setSortable(true);

        grid.addColumn(LanguageDto::getLanguageRegion)
                .setHeader(getTranslation(LANG_REGION_MESSAGE_KEY))
                .setResizable(true)
                .setSortable(true);

        // Each row gets its own menu bar, whose entries capture that row's bean. The context menu
        // below offers the same six actions for right-clicks.
        grid.addComponentColumn(language -> {
            MenuBar actionsMenu = new MenuBar();
            actionsMenu.addThemeVariants(MenuBarVariant.LUMO_TERTIARY);

            MenuItem moreItem = actionsMenu.addItem(FontAwesome.Solid.ELLIPSIS_V.create());
            SubMenu subMenu = moreItem.getSubMenu();

            subMenu.addItem(getTranslation(SET_LANGUAGE_AS_DEFAULT_MESSAGE_KEY),
                    event -> this.setLanguageAsDefault(language));
            subMenu.addItem(getTranslation(EDIT_MESSAGE_KEY),
                    event -> this.editLanguage(language));
            subMenu.addItem(getTranslation(TI_MESSAGE_KEY),
                    event -> this.openLanguageTI(language));
            subMenu.addItem(getTranslation(UPLOAD_VALUES_KEY),
                    event -> this.openUploadDialog(language));
            subMenu.addItem(getTranslation(DOWNLOAD_VALUES_KEY),
                    event -> this.downloadValues(language));
            subMenu.addItem(getTranslation(DELETE_MESSAGE_KEY),
                    event -> this.deleteLanguage(language));

            HorizontalLayout ret = new HorizontalLayout(actionsMenu);
            ret.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
            return ret;
        })
                .setHeader(getTranslation("norlelix.utils.actions"))
                .setFlexGrow(0)
                .setTextAlign(ColumnTextAlign.CENTER);

        GridContextMenu<LanguageDto> contextMenu = grid.addContextMenu();
        contextMenu.addItem(getTranslation(SET_LANGUAGE_AS_DEFAULT_MESSAGE_KEY),
                event -> event.getItem().ifPresent(this::setLanguageAsDefault));

        contextMenu.addItem(getTranslation(EDIT_MESSAGE_KEY),
                event -> event.getItem().ifPresent(this::editLanguage));
        contextMenu.addItem(getTranslation(TI_MESSAGE_KEY),
                event -> event.getItem().ifPresent(this::openLanguageTI));
        contextMenu.addItem(getTranslation(UPLOAD_VALUES_KEY),
                event -> event.getItem().ifPresent(this::openUploadDialog));
        contextMenu.addItem(getTranslation(DOWNLOAD_VALUES_KEY),
                event -> event.getItem().ifPresent(this::downloadValues));
        contextMenu.addItem(getTranslation(DELETE_MESSAGE_KEY),
                event -> event.getItem().ifPresent(this::deleteLanguage));

        // Without a licence, New is disabled once the unfiltered language count reaches the limit.
        // With the limit of 2, two stored languages disable it.
        if(!licensed){
            boolean restrictMode = languageService.count(new QuerySpec()) >= FREE_LICENCE_LANGUAGES_LIMIT;
            newBtn.setEnabled(!restrictMode);
        }
        grid.setSizeFull();
    }

    private void downloadValues(LanguageDto languageDto){
        // The service builds the properties for this language. store writes them to memory with
        // its own escaping and a date comment line, and an IOException from a StringWriter is
        // rethrown unchecked.
        Properties p = languageService.generateMessagePropertiesForLanguage(languageDto);
        StringWriter writer = new StringWriter();

        try {
            p.store(new PrintWriter(writer), null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        // The stream is produced lazily from the already-rendered text each time the browser
        // fetches the resource, always under the file name export.properties.
        StreamResource resource = new StreamResource("export.properties",
                () -> {
                    byte[] bytes = writer.getBuffer().toString().getBytes();
                    return new ByteArrayInputStream(bytes);
                });
        downloadAnchor.setHref(resource);
        downloadAnchor.getElement().setAttribute("download", "export.properties");

        // setTimeout defers the click until the browser has applied the new href, so the download
        // fetches this resource rather than an earlier one.
        downloadAnchor.getElement().executeJs("setTimeout(()=>this.click());");
    }

    private void openUploadDialog(LanguageDto language){

        Dialog dialog = new Dialog();

        Button acceptBtn = new Button(getTranslation(UPLOAD_VALUES_KEY));
        Button cancelBtn = new Button(getTranslation("norlelix.utils.cancel"));

        Checkbox overwriteCb = new Checkbox(getTranslation("norlelix.i18nmanager.languageview.message.overwriteTranslations"));

        // MemoryBuffer keeps the uploaded file in server memory until the accept handler reads it.
        MemoryBuffer memoryBuffer = new MemoryBuffer();
        Upload upload = new Upload(memoryBuffer);

        // Accept stays disabled until an upload finishes, so the buffer holds a file when
        // persistAll reads it. Only one .properties file is accepted, and other types trigger the
        // rejection notice.
        acceptBtn.setEnabled(false);
        upload.setWidthFull();
        upload.setAcceptedFileTypes(".properties");
        upload.setMaxFiles(1);

        upload.addFinishedListener(event -> acceptBtn.setEnabled(true));
        upload.addFileRejectedListener(event -> Notification
                .show(getTranslation("norlelix.i18nmanager.languageview.message.propertiesTypeError")));

        upload.setUploadButton(new Button(getTranslation("norlelix.i18nmanager.languageview.selectFromFileSystem")));
        upload.setDropLabel(new Span(getTranslation("norlelix.i18nmanager.languageview.dropFileHere")));

        dialog.setCloseOnEsc(false);
        dialog.setCloseOnOutsideClick(false);

        cancelBtn.addClickListener(event -> dialog.close());

        acceptBtn.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        acceptBtn.addClickListener(event -> {
            try {
                InputStream inputStream = memoryBuffer.getInputStream();
                // The checkbox value decides whether existing translations for this language are
                // overwritten by the imported ones.
                keyService.persistAll(inputStream, language, overwriteCb.getValue());
                dialog.close();
                Notification.show(getTranslation("norlelix.i18nmanager.languageview.message.propertiesLoadSuccess"));
            } catch (ValidationException ve) {
                exceptionMessageHandler.showErrorMessages(ve, this.getLocale());
            } catch (FreeLimitReachedException e) {
                FreeLimitAlert.show(getTranslation("norlelix.i18nmanager.languageview.message.licenceLimitNotification"));
            } catch (Exception e) {
                logger.error("There was an exception while persisting the translations", e);
                Notification.show(getTranslation("norlelix.i18nmanager.languageview.exception.fileProcessing"));
            }
            // Reached after any of the handlers as well, so the dialog closes whether or not the
            // import succeeded.
            dialog.close();
        });
        acceptBtn.addClickShortcut(Key.ENTER);

        cancelBtn.addClickListener(event -> dialog.close());
        acceptBtn.addThemeVariants(ButtonVariant.LUMO_PRIMARY);

        dialog.setHeaderTitle(getTranslation(UPLOAD_VALUES_KEY));
        dialog.add(new VerticalLayout(
                new Text(getTranslation("norlelix.i18nmanager.languageview.pressUpload")),
                upload
        ));

        dialog.getFooter().add(overwriteCb, cancelBtn, acceptBtn);
        dialog.open();
    }

    private void resetUI(){
        // configGrid must run before updateGridItems, because it replaces the grid instance; the
        // other order would load items into a grid that is then discarded.
        removeAll();
        configGrid();
        updateGridItems();

        add(createTopLayout(), grid);
    }

    private Component createTopLayout() {

        downloadAnchor.setText("Download");
        // The anchor stays hidden but must be attached to the page for the scripted click in
        // downloadValues to work.
        downloadAnchor.getElement().getStyle().set("display", "none");
        downloadAnchor.getElement().setAttribute("download", "true");
        add(downloadAnchor);

        newBtn.addThemeVariants(ButtonVariant.LUMO_PRIMARY);

        nameTf.setClearButtonVisible(true);
        keyTf.setClearButtonVisible(true);

        nameTf.setPlaceholder(getTranslation(NAME_MESSAGE_KEY));
        keyTf.setPlaceholder(getTranslation(KEY_MESSAGE_KEY));

        nameTf.setWidthFull();
        keyTf.setWidthFull();

        nameTf.setMaxWidth("315px");
        keyTf.setMaxWidth("315px");

        keyTf.addKeyDownListener(Key.ENTER, event -> filterBtn.click());
        nameTf.addKeyDownListener(Key.ENTER, event -> filterBtn.click());

        clearBtn.addClickListener(event ->{
            this.keyTf.setValue("");
            this.nameTf.setValue("");
            this.filterBtn.click();
        });

        filterBtn.addClickListener(event ->{
             // The filter lambdas read the text fields at evaluation time, so each refresh uses
             // the current values. StringUtils.containsIgnoreCase treats an empty search as
             // matching any non-null text, so an empty field filters nothing.
             this.dataProvider.addFilter(item -> StringUtils
                     .containsIgnoreCase(item.getLanguageKey(), keyTf.getValue()));

             this.dataProvider.addFilter(item -> StringUtils
                     .containsIgnoreCase(item.getLanguageName(), nameTf.getValue()));
         });

        HorizontalLayout buttonsLayout = new HorizontalLayout(filterBtn, clearBtn);
        
        HorizontalLayout topLayout = new HorizontalLayout(nameTf, keyTf, buttonsLayout, newBtn);
        // Baseline alignment lines the labelled text fields up with the buttons, and wrapping
        // together with the auto left margin keeps New at the right end of its row.
        topLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.BASELINE);
        topLayout.setPadding(false);
        topLayout.setWidthFull();

        topLayout.getElement().getStyle().set("flex-wrap", "wrap");
        newBtn.getElement().getStyle().set("margin-left", "auto");

        configFilterBehaviour();

        return topLayout;
    }

    private void configFilterBehaviour(){
        // Filter and Clear start disabled and are enabled by checkFiltering once either field has
        // text.
        filterBtn.setEnabled(false);
        clearBtn.setEnabled(false);

        // LAZY mode fires value changes after a typing pause rather than on every key, so
        // checkFiltering runs less often.
        keyTf.setValueChangeMode(ValueChangeMode.LAZY);
        nameTf.setValueChangeMode(ValueChangeMode.LAZY);

        keyTf.addKeyDownListener(Key.ENTER, event -> filterBtn.click());
        nameTf.addKeyDownListener(Key.ENTER, event -> filterBtn.click());

        keyTf.addValueChangeListener(event -> checkFiltering());
        nameTf.addValueChangeListener(event -> checkFiltering());

        clearBtn.addClickListener(event ->{
            this.keyTf.setValue("");
            this.nameTf.setValue("");
            this.filterBtn.click();
        });

        filterBtn.addClickListener(event ->{
            this.dataProvider.addFilter(item -> StringUtils
                    .containsIgnoreCase(item.getLanguageKey(), keyTf.getValue()));

            this.dataProvider.addFilter(item -> StringUtils
                    .containsIgnoreCase(item.getLanguageName(), nameTf.getValue()));
        });
    }

    private void checkFiltering(){
        // isEmpty is true for an empty string, so clearing both fields takes the else branch.
        boolean filterEnabled = !keyTf.isEmpty() || !nameTf.isEmpty();
        if(filterEnabled){
            filterBtn.setEnabled(true);
            clearBtn.setEnabled(true);
        }else{
            // Clicks Filter before disabling the buttons, so the grid is filtered again with the
            // now-empty fields and shows every language.
            filterBtn.click();
            filterBtn.setEnabled(false);
            clearBtn.setEnabled(false);
        }
    }

    private void openFormDialog(LanguageDto bean, String title){

        ComboBox<Locale> langKeyCb = new ComboBox<>();
        ComboBox<Locale> langNameCb = new ComboBox<>();

        ComboBox<String> countryKeyCb = new ComboBox<>();
        ComboBox<String> countryNameCb = new ComboBox<>();

        // setBean makes the binder write valid field changes straight into the bean, so edits
        // reach the grid's object even before Save. Cancel therefore reloads the grid from the
        // service.
        Binder<LanguageDto> dialogBinder = new Binder<>(LanguageDto.class);
        Dialog dialog = new Dialog();
        FormLayout formLayout = new FormLayout();
        Button saveBtn = new Button(getTranslation("norlelix.utils.save"));
        Button cancelBtn = new Button(getTranslation("norlelix.utils.cancel"));

        dialog.setCloseOnEsc(false);
        dialog.setCloseOnOutsideClick(false);
        dialog.setMaxWidth("650px");

        saveBtn.addClickListener(event -> {
            dialogBinder.validate();
            if(dialogBinder.isValid()){
                // Clearing the country box binds null to the region, and it is stored as "" to
                // match how regionless languages are kept.
                if(dialogBinder.getBean().getLanguageRegion() == null)
                    dialogBinder.getBean().setLanguageRegion("");

                try {
                    // Update or create is chosen by comparing this dialog's title with the
                    // translated edit title. Only the edit callers pass that title.
                    if (title.equals(getTranslation(LANG_EDIT_TITLE_MESSAGE_KEY))) {
                        languageService.update(dialogBinder.getBean());
                        Notification.show(getTranslation(LANG_EDIT_SUCCESS_MESSAGE_KEY));
                    } else {
                        languageService.save(dialogBinder.getBean());
                        Notification.show(getTranslation(LANG_CREATE_SUCCESS_MESSAGE_KEY));
                    }

                    updateGridItems();

                    // After a save the New button is recomputed from the stored count. For
                    // example, an unlicensed second language disables it.
                    if(!licensed){
                        boolean restrictMode = languageService.count(new QuerySpec()) >= FREE_LICENCE_LANGUAGES_LIMIT;
                        newBtn.setEnabled(!restrictMode);
                    }

                    dialog.close();
                } catch (FreeLimitReachedException e) {
                    FreeLimitAlert.show(getTranslation("norlelix.i18nmanager.languageview.message.licenceLimitNotification"));
                    newBtn.setEnabled(false);
                    if (editItem != null)
                        editItem.setEnabled(false);
                } catch (ValidationException e) {
                    e.printStackTrace();
                    Notification.show(getTranslation(LANG_CREATE_ERROR_MESSAGE_KEY));
                    updateGridItems();
                    dialog.close();
                }

            }
        });
        saveBtn.addClickShortcut(Key.ENTER);
        // Reloading before closing discards values the binder wrote into the shared bean, and the
        // address is returned to the plain route.
        cancelBtn.addClickListener(event -> {
            updateGridItems();
            dialog.close();
            UI.getCurrent().getPage().getHistory().pushState(null, MAIN_LANG_ROUTE);
        });
        saveBtn.addThemeVariants(ButtonVariant.LUMO_PRIMARY);

        langKeyCb.setSizeFull();
        langNameCb.setSizeFull();
        countryKeyCb.setSizeFull();
        countryNameCb.setSizeFull();

        langKeyCb.setAllowCustomValue(false);
        langNameCb.setAllowCustomValue(false);
        countryKeyCb.setAllowCustomValue(false);
        countryNameCb.setAllowCustomValue(false);

        // Each pair of boxes shows the same value two ways: code and display name. A value-change
        // event fires only when the value actually changes, so the mirrored setValue does not
        // loop.
        langKeyCb.addValueChangeListener(e -> langNameCb.setValue(e.getValue()));
        langNameCb.addValueChangeListener(e -> langKeyCb.setValue(e.getValue()));

        countryKeyCb.addValueChangeListener(e -> countryNameCb.setValue(e.getValue()));
        countryNameCb.addValueChangeListener(e -> countryKeyCb.setValue(e.getValue()));


        langKeyCb.setItemLabelGenerator(Locale::getLanguage);
        // Language names use the browser locale, while country names use getDisplayCountry with
        // the JVM default locale.
        langNameCb.setItemLabelGenerator(item -> StringUtils
                .capitalize(item.getDisplayLanguage(browserLocale)));
        countryNameCb.setItemLabelGenerator(item -> StringUtils.capitalize(new Locale("", item).getDisplayCountry()));

        // Every ISO 639 language code becomes a language-only Locale, and both language boxes get
        // their own list built from it.
        langKeyCb.setItems(Arrays.stream(Locale.getISOLanguages()).map(Locale::new).collect(Collectors.toList()));
        langNameCb.setItems(Arrays.stream(Locale.getISOLanguages()).map(Locale::new).collect(Collectors.toList()));
        countryKeyCb.setItems(Arrays.stream(Locale.getISOCountries()).collect(Collectors.toList()));
        countryNameCb.setItems(Arrays.stream(Locale.getISOCountries()).collect(Collectors.toList()));

        // The converter maps the selected Locale to the stored language key string. Leaving it
        // empty fails validation with the select-key message, and Save then does nothing.
        dialogBinder.forField(langKeyCb)
                .withConverter(new LocaleLanguageKeyStringConverter())
                .asRequired(getTranslation(LANG_KEY_SELECT_MESSAGE_KEY))
                .bind("languageKey");

        // The region is bound straight to the country code string. The name boxes are unbound and
        // only follow through the listeners above.
        dialogBinder.forField(countryKeyCb)
                .bind("languageRegion");

        dialogBinder.setBean(bean);

        formLayout.addFormItem(langKeyCb, getTranslation(LANG_KEY_MESSAGE_KEY));
        formLayout.addFormItem(langNameCb, getTranslation(LANG_NAME_MESSAGE_KEY));
        formLayout.addFormItem(countryKeyCb, getTranslation(COUNTRY_KEY_MESSAGE_KEY));
        formLayout.addFormItem(countryNameCb, getTranslation(COUNTRY_NAME_MESSAGE_KEY));

        dialog.setHeaderTitle(title);
        dialog.add(formLayout);
        dialog.getFooter().add(cancelBtn, saveBtn);
        dialog.open();
    }

    private void setLanguageAsDefault(LanguageDto language){
        // Does nothing for a language that is already the default; otherwise the service switches
        // it and the grid reloads to move the default label.
        if(!language.isDefaultLanguage()){
           languageService.setDefaultLanguage(language);
           updateGridItems();
        }
    }
    private void editLanguage(LanguageDto language){

        String targetLangUrl;
        // A regionless language's URL is the key alone, for example "en"; otherwise key and region
        // are joined, for example "pt_BR". setParameter splits the same form.
        if(language.getLanguageRegion().isEmpty())
            targetLangUrl = language.getLanguageKey();
        else
            targetLangUrl = language.getLanguageKey() + "_" + language.getLanguageRegion();

        UI.getCurrent().getPage().getHistory().pushState(null, MAIN_LANG_ROUTE + "/"+ targetLangUrl);

        // Without a licence, editing is blocked once the stored count reaches the limit. The
        // address has already been pushed at that point.
        if(!licensed && languageService.count(new QuerySpec()) >= FREE_LICENCE_LANGUAGES_LIMIT)
            FreeLimitAlert.show(getTranslation("norlelix.i18nmanager.languageview.message.licenceLimitNotification"));

        else
            openFormDialog(language, getTranslation(LANG_EDIT_TITLE_MESSAGE_KEY));
    }

    private void openLanguageTI(LanguageDto language){

        String targetLangUrl;
        if(language.getLanguageRegion().isEmpty())
            targetLangUrl = language.getLanguageKey();
        else
            targetLangUrl = language.getLanguageKey() + "_" + language.getLanguageRegion();

        // Navigates to the translation-item view with the same key or key_region parameter,
        // resolved for the current session's routes.
        UI.getCurrent()
                .navigate(RouteConfiguration.forSessionScope().getUrl(TranslationItemCrudVaadinView.class, targetLangUrl));
    }

    private void deleteLanguage(LanguageDto language){
        // The default language cannot be deleted; the user gets an error notice instead.
        if(language.isDefaultLanguage()){
            Notification.show(getTranslation(LANG_DELETE_ERROR_MESSAGE_KEY));
            return;
        }

        ConfirmDialog dialog = new ConfirmDialog();
        if(language.getLanguageRegion().isEmpty())
            dialog.setHeader(getTranslation(DELETE_TITLE_MESSAGE_KEY, language.getLanguageName(), language.getLanguageKey()));
        else{
            // The region code is turned into a country name in the browser locale for the
            // confirmation header.
            String countryName = new Locale("", language.getLanguageRegion()).getDisplayCountry(browserLocale);
            dialog.setHeader(getTranslation(DELETE_MESSAGE_KEY_WITH_REGION, language.getLanguageName(), StringUtils.capitalize(countryName)));
        }

        // The text always uses key_region, so a regionless language shows with a trailing
        // underscore, such as "en_".
        dialog.setText(getTranslation(DELETE_CONFIRMATION_MESSAGE_KEY, language.getLanguageKey() + "_" + language.getLanguageRegion()));
        dialog.setCancelable(true);

        dialog.setConfirmText(getTranslation("norlelix.utils.delete"));
        dialog.addConfirmListener(event -> {
            languageService.delete(language);
            Notification.show(getTranslation(LANG_DELETE_SUCCESS_MESSAGE_KEY));
            updateGridItems();

            // Only a disabled New button is rechecked. For example, deleting one of two languages
            // while unlicensed leaves one, below the limit, and re-enables New.
            if(!licensed && !newBtn.isEnabled()){
                boolean restrictedMode = languageService.count(new QuerySpec()) >= FREE_LICENCE_LANGUAGES_LIMIT;
                newBtn.setEnabled(!restrictedMode);
            }
        });
        dialog.setConfirmButtonTheme("error primary");
        dialog.open();
    }

    @Override
    public String getPageTitle() {
        return pageTitle;
    }

    {
        this.pageTitle = getTranslation("norlelix.i18nmanager.languageview.title");
    }

    /**
     * Vaadin's DI creates the view with the services injected here. The field initializers and
     * both instance initializers have already run when this body executes.
     */
    public LanguageCrudVaadinView(LanguageService languageService, LocaleService localeService, I18nKeyService keyService, ValidationExceptionMessageHandler exceptionMessageHandler) {
        this.languageService = languageService;
        this.localeService = localeService;
        this.keyService = keyService;
        this.exceptionMessageHandler = exceptionMessageHandler;
    }

    // Decodes a Base64 value whose bytes are chained with XOR
    private static String decode(String encodedValue){
        // Malformed Base64 throws IllegalArgumentException, and the first byte is kept as it is.
        byte[] decodedBytes = Base64.getDecoder().decode(encodedValue);
        // Each byte is XORed with the already-updated byte before it, so byte i becomes the XOR of
        // all raw bytes up to i. For example, raw bytes 0x41, 0x03, 0x01 become 0x41, 0x42, 0x43,
        // which is "ABC".
        for (int i = 1; i < decodedBytes.length; i++) {
            decodedBytes[i] ^= decodedBytes[i - 1];
        }
        return new String(decodedBytes, StandardCharsets.UTF_8);
    }
}
