/*
 * Registers the translation item and language CRUD views at application scope when the Vaadin
 * service starts. The routes come from Spring properties, with defaults i18n/items/:lang,
 * i18n/items and i18n/languages. The item view is registered twice so that it opens both with and
 * without a language route parameter. Layout setters must be called before service initialization
 * to take effect, because the routes are registered once with the layout chain as it stands at
 * that moment.
 */
package com.norlelix.i18nmanager.vaadin.util;

import com.norlelix.i18nmanager.vaadin.view.LanguageCrudVaadinView;
import com.norlelix.i18nmanager.vaadin.view.TranslationItemCrudVaadinView;
import com.vaadin.flow.router.RouteConfiguration;
import com.vaadin.flow.router.RouterLayout;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinServiceInitListener;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("I18nManagerRouteConfigurer")
public class RouteConfigurer implements VaadinServiceInitListener {

    private static final String URL_TRANSLATION_ITEMS_PARAMETERS = "${com.norlelix.configurations.i18nmanager.translation-items-parameter-route:i18n/items/:lang}";
    private static final String URL_TRANSLATION_ITEMS = "${com.norlelix.configurations.i18nmanager.translation-items-route:i18n/items}";
    private static final String URL_LANGUAGES = "${com.norlelix.configurations.i18nmanager.languages-route:i18n/languages}";

    @Getter
    @Setter
    @Value(URL_TRANSLATION_ITEMS_PARAMETERS)
    private String translationItemsParametersUrl;

    @Getter
    @Setter
    @Value(URL_TRANSLATION_ITEMS)
    private String translationItemsUrl;

    @Getter
    @Setter
    @Value(URL_LANGUAGES)
    private String languagesUrl;

    /**
     * When set, this layout is appended to the end of viewsLayoutChain at init rather than
     * replacing the chain, so it follows any layouts already in the list.
     */
    @Getter
    @Setter
    private Class<? extends RouterLayout>  viewsRouterLayout = null;

    @Getter
    @Setter
    private List<Class<? extends RouterLayout>>  viewsLayoutChain = new ArrayList<>();

    @Override
    public void serviceInit(final ServiceInitEvent event) {
        if (viewsRouterLayout != null) {
            viewsLayoutChain.add(viewsRouterLayout);
        }
        // All three routes receive the same list instance as their parent layouts, so every view
        // renders inside the same layouts.
        RouteConfiguration.forApplicationScope().setRoute(translationItemsParametersUrl, TranslationItemCrudVaadinView.class, viewsLayoutChain);
        RouteConfiguration.forApplicationScope().setRoute(translationItemsUrl, TranslationItemCrudVaadinView.class, viewsLayoutChain);
        RouteConfiguration.forApplicationScope().setRoute(languagesUrl, LanguageCrudVaadinView.class, viewsLayoutChain);
    }
}
