package eu.valvavia.officemanagement101.menu;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.utils.Align;
import com.esotericsoftware.kryo.util.ObjectMap;
import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.settings.ControlSetting;
import eu.valvavia.officemanagement101.settings.ControlSettingsGroup;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.ExtendedCheckBox;
import eu.valvavia.officemanagement101.ui.RadioListTable;
import eu.valvavia.officemanagement101.ui.WrappingGroup;

public class SystemMenu {

    private Stage uiStage;

    public void settingsControlsMenu() {
        final Table contentWrapperTable = new Table();
        Window menuWindow = new Window(T.get("MENU_CONTROLS_SETTINGS_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);
        contentWrapperTable.row().spaceBottom(1).fillX();
        // Keeps the window on short stages: a 300-high stage gives min(376, 290) - 45 = 245, while
        // tall stages cap at 376 - 45 = 331.
        contentWrapperTable.add(menuWindow).prefWidth(240).prefHeight(Math.min(376, uiStage.getHeight() - 10) - 45);

        final Table contentTable = new Table();

        contentTable.row();
        final ExtendedCheckBox edgeScrollingCheckBox = new ExtendedCheckBox(T.get("MENU_CONTROLS_SETTINGS_EDGE_SCROLLING_CHECKBOX_LABEL"), UiSkin.skin);
        edgeScrollingCheckBox.setChecked(Settings.edgeScrollingEnabled);
        contentTable.add(edgeScrollingCheckBox).expandX().fillX();
        // Edit copies so that changes only take effect on save
        final ObjectMap<String, ControlSetting> controls = new ObjectMap<>();
        for (String key : Settings.getAllControlSettings().keys()) {
            controls.put(key, new ControlSetting(Settings.getAllControlSettings().get(key)));
        }
        for (String controlSettingsGroupId : Settings.getControlSettingsGroups()) {
            final ControlSettingsGroup settingsGroup = Settings.getControlSettingsGroup(controlSettingsGroupId);
            // Groups that are missing or empty get no subsection at all.
            if (settingsGroup == null || settingsGroup.getSize() <= 0) {
                continue;
            }
            final RadioListTable<String> gameControlsRadioListTable = new RadioListTable<>(false);
            gameControlsRadioListTable.setBackground("title_subsection_bg");
            gameControlsRadioListTable.row();
            Label gameControlsSubTitle = new Label(settingsGroup.getName(), UiSkin.skin, "title_subheader");
            gameControlsSubTitle.setAlignment(Align.center);
            // The negative side padding lets the header run one pixel past each edge of the
            // subsection background.
            gameControlsRadioListTable.add(gameControlsSubTitle).expandX().fillX().spaceBottom(1).padLeft(-1).padRight(-1);

            for (final String key : settingsGroup.getAll()) {
                // A group may list keys that have no stored setting. Those keys get no row instead
                // of failing on a null copy.
                if (!controls.containsKey(key)) {
                    continue;
                }
                final ControlSetting controlSetting = controls.get(key);
                gameControlsRadioListTable.row();
                final Table controlTable = new Table();
                controlTable.setName(key);
                controlTable.row();

                // The name key is built from the control key, uppercased with the game's locale.
                // For example, "zoom_in" becomes "SETTINGS_ZOOM_IN_NAME".
                Label controlTitleLabel = new Label(T.get("SETTINGS_" + key.toUpperCase(T.getLocale()) + "_NAME"), UiSkin.skin, "title_row");
                controlTitleLabel.setWrap(true);
                controlTable.add(controlTitleLabel).expandX().fillX().top();

                ImageButton.ImageButtonStyle addContolButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
                addContolButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_add");
                ImageButton addContolButton = new ImageButton(addContolButtonStyle);
                controlTable.add(addContolButton).top().spaceRight(1);
                Hover.tooltip(addContolButton, T.get("MENU_CONTROLS_SETTINGS_TOOLTIP_ADD"));

                ImageButton.ImageButtonStyle resetContolButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
                resetContolButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_reset");
                ImageButton resetContolButton = new ImageButton(resetContolButtonStyle);
                controlTable.add(resetContolButton).top().spaceRight(1);
                Hover.tooltip(resetContolButton, T.get("MENU_CONTROLS_SETTINGS_TOOLTIP_RESET"));

                ImageButton.ImageButtonStyle clearContolButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
                clearContolButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_delete");
                ImageButton clearContolButton = new ImageButton(clearContolButtonStyle);
                controlTable.add(clearContolButton).top();
                Hover.tooltip(clearContolButton, T.get("MENU_CONTROLS_SETTINGS_TOOLTIP_DELETE_ALL"));

                controlTable.row();
                final WrappingGroup controlValuesGroup = new WrappingGroup();
                controlValuesGroup.space(1);
                controlValuesGroup.setName("controlValuesGroup");
                // 240 matches the window's preferred width above, minus 13 for borders and
                // padding, giving 227. Change both together.
                controlValuesGroup.setWidth(240 - 10 - 3);
                generateControlSettingsWrappingGroupContent(controlValuesGroup, controls, settingsGroup, key, controlSetting);
                // maxWidth keeps the wrapping group at its fixed width, so long value lists wrap
                // instead of widening the window.
                controlTable.add(controlValuesGroup).expandX().fillX().colspan(4).maxWidth(controlValuesGroup.getWidth()).left();

                addContolButton.addListener(new CursorClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        openControlDialog(gameControlsRadioListTable, controls, settingsGroup, key);
                    }
                });
                resetContolButton.addListener(new CursorClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        ControlSetting defaultControlSetting = Settings.getDefaultControlSetting(key);
                        // Reset and clear change the copy in place instead of replacing it. The
                        // map entry stays the same object, so the save loop picks up the change.
                        controlSetting.set(defaultControlSetting);
                        // The old value widgets must go before regenerating, or every reset adds a
                        // second set.
                        controlValuesGroup.clearChildren();
                        generateControlSettingsWrappingGroupContent(controlValuesGroup, controls, settingsGroup, key, controlSetting);
                    }
                });
                clearContolButton.addListener(new CursorClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        controlSetting.clear();
                        controlValuesGroup.clearChildren();
                        generateControlSettingsWrappingGroupContent(controlValuesGroup, controls, settingsGroup, key, controlSetting);
                    }
                });
                gameControlsRadioListTable.addEntry(key, controlTable).expandX().fillX();
            }

            // This empty cell takes the leftover height, so the entries stay packed at the top.
            gameControlsRadioListTable.row().expandY().fillY();
            gameControlsRadioListTable.add().expandY().fillY();

            gameControlsRadioListTable.addListener(new CursorClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // The listener covers the whole group table, so a double tap anywhere in it
                    // opens the dialog with a null key.
                    if (getTapCount() == 2) {
                        openControlDialog(gameControlsRadioListTable, controls, settingsGroup, null);
                    }
                }
            });

            contentTable.row();
            contentTable.add(gameControlsRadioListTable).expandX().fillX().spaceTop(5);
        }

        final ScrollPane filesScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
        filesScrollPane.setOverscroll(false, false);
        // Only vertical scrolling is allowed; the content is fitted to the pane's width.
        filesScrollPane.setScrollingDisabled(true, false);
        filesScrollPane.setFadeScrollBars(false);
        filesScrollPane.setCancelTouchFocus(true);
        menuWindow.row().spaceBottom(1).fill();
        menuWindow.add(filesScrollPane).expand();

        ImageButton.ImageButtonStyle saveButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
        saveButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
        ImageButton saveButton = new ImageButton(saveButtonStyle);
        saveButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                // The checkbox and the control copies reach Settings only here. Every copy is
                // written back, changed or not, before one save.
                Settings.edgeScrollingEnabled = edgeScrollingCheckBox.isChecked();
                for (String key : controls.keys()) {
                    Settings.setControlSetting(key, controls.get(key).toCode());
                }
                Settings.save();
                // The next menu and the confirmation run only after the current stack has been
                // hidden.
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        settingsMenu();
                        messageDialog(T.get("MAIN_MENU_DIALOG_SETTINGS_SAVED"), T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), null);
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(saveButton, T.get("MENU_CONTROLS_SETTINGS_TOOLTIP_SAVE"));

        ImageButton.ImageButtonStyle backButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
        backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
        ImageButton backButton = new ImageButton(backButtonStyle);
        backButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                // Nothing is written back here, so unsaved edits are lost.
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        settingsMenu();
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(backButton, T.get("MENU_CONTROLS_SETTINGS_TOOLTIP_BACK"));

        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1).fillX();
        menuWindow.add(windowButtonTable).expandX().padLeft(2).padRight(2);
        windowButtonTable.add(backButton).spaceRight(1);
        windowButtonTable.add().expandX();
        windowButtonTable.add(saveButton);

        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                // The pane can already be off the stage when this runs. Scroll focus lets the
                // mouse wheel scroll it without hovering first.
                if (filesScrollPane.getStage() != null) {
                    filesScrollPane.getStage().setScrollFocus(filesScrollPane);
                }
            }
        });
    }

}
