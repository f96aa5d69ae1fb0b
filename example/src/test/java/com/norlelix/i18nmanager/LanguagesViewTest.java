package com.norlelix.i18nmanager;

import static com.github.mvysny.kaributesting.v10.GridKt._getFormattedRow;
import static com.github.mvysny.kaributesting.v10.GridKt._size;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.assertj.core.api.Assertions.assertThat;

import com.norlelix.i18nmanager.vaadin.view.LanguageCrudVaadinView;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;

import org.junit.jupiter.api.Test;

class LanguagesViewTest extends KaribuTestBase {

    @Test
    void listsTheDefaultLanguageOnAnEmptyDatabase() {
        UI.getCurrent().navigate("i18n/languages");
        _get(LanguageCrudVaadinView.class);
        Grid<?> grid = _get(Grid.class);
        assertThat(_size(grid)).isEqualTo(1);
        assertThat(_getFormattedRow(grid, 0)).startsWith("English (default)", "en");
    }
}
