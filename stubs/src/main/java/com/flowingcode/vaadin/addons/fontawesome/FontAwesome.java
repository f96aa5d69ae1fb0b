/*
 * Stand-in for Flowing Code's font-awesome-iconset add-on (not served here): the solid icons the
 * views use, drawn with Vaadin's own icon set.
 */
package com.flowingcode.vaadin.addons.fontawesome;

import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;

public final class FontAwesome {

    private FontAwesome() {
    }

    public enum Solid {
        MAGNIFYING_GLASS(VaadinIcon.SEARCH),
        ELLIPSIS_V(VaadinIcon.ELLIPSIS_DOTS_V),
        ARROW_LEFT(VaadinIcon.ARROW_LEFT);

        private final VaadinIcon icon;

        Solid(VaadinIcon icon) {
            this.icon = icon;
        }

        public Icon create() {
            return icon.create();
        }
    }
}
