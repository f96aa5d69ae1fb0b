/*
 * Turns the message keys of a ValidationException into translated Vaadin notifications. Each error
 * description's key and values are resolved through the stored translation items and formatted
 * with the given locale. Each error is then shown as its own error-themed notification. When the
 * exception carries no individual errors, its own key and values are shown in a single plain
 * notification instead.
 */
package com.norlelix.i18nmanager.vaadin.service;

import com.norlelix.i18nmanager.service.TranslationItemService;
import com.flowingcode.backendcore.validation.ValidationException;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;

import java.text.MessageFormat;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ValidationExceptionMessageHandler {
    private final TranslationItemService translationItemService;

    @Autowired
    public ValidationExceptionMessageHandler(TranslationItemService translationItemService) {
        this.translationItemService = translationItemService;
    }

    /**
     * Returns the translation for a given key in the specified locale.
     *
     * @param key       The localization key.
     * @param locale    The locale to use.
     * @param arguments Optional arguments to format the message.
     * @return The translated message.
     */
    private String getTranslation(String key, Locale locale, Object[] arguments) {
        String message = translationItemService.getTranslation(key, locale).orElse(key);
        if (arguments != null && arguments.length > 0) {
            return new MessageFormat(message, locale).format(arguments);
        }
        return message;
    }

    /**
     * Displays the validation error messages in the UI.
     *
     * @param e      The ValidationException.
     * @param locale The locale to use for translations.
     */
    public void showErrorMessages(ValidationException e, Locale locale) {
        if (!e.getErrors().isEmpty()) {
            e.getErrors().forEach(errorDescription -> {
                final Object[] values = errorDescription.getMessageKeyValues();
                String translatedMessage = getTranslation(errorDescription.getMessageKey(), locale, values);
                // The notification closes after 5000 ms. Because each error opens its own
                // notification, several errors stack on screen together.
                Notification n = new Notification(translatedMessage, 5000);
                n.addThemeVariants(NotificationVariant.LUMO_ERROR);
                n.open();
            });
        } else {
            // No individual errors: show the exception's own message
            Notification.show(getTranslation(e.getMessageKey(), locale, e.getMessageKeyValues()));
        }
    }
}
