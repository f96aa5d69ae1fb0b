/*
 * Stand-in for the maker's view components library (not served here): tells the user of the
 * current UI that a free-mode limit was reached.
 */
package com.norlelix.view.components;

import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;

public final class FreeLimitAlert {

    private FreeLimitAlert() {
    }

    public static void show(String text) {
        Notification notification = Notification.show(text, 5000, Notification.Position.MIDDLE);
        notification.addThemeVariants(NotificationVariant.LUMO_CONTRAST);
    }
}
