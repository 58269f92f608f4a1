package eu.valvavia.officemanagement101.menu;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryo.util.ObjectMap;
import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.input.ControllerManager;
import eu.valvavia.officemanagement101.settings.ControlSetting;
import eu.valvavia.officemanagement101.settings.ControlSettingValue;
import eu.valvavia.officemanagement101.settings.ControlSettingsGroup;
import eu.valvavia.officemanagement101.settings.ControlSettingsInputProcessor;
import eu.valvavia.officemanagement101.settings.ControllerSettingsListener;
import eu.valvavia.officemanagement101.settings.ScreenResolution;
import eu.valvavia.officemanagement101.settings.ScreenResolutions;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.ExtendedCheckBox;
import eu.valvavia.officemanagement101.ui.ExtendedTextField;
import eu.valvavia.officemanagement101.ui.RadioListTable;
import eu.valvavia.officemanagement101.ui.WrappingGroup;

public class SystemMenu {

    private Stage uiStage;

    public void settingsGraphicsMenu() {
        final Table contentWrapperTable = new Table();
        final Window menuWindow = new Window(T.get("MENU_GRAPHICS_SETTINGS_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);
        contentWrapperTable.row().spaceBottom(1).fillX();
        // The window is capped by the stage height. With a 300 px stage it is 290 - 45 = 245 high;
        // from 386 px upward it stays at 376 - 45 = 331.
        contentWrapperTable.add(menuWindow).prefWidth(240).prefHeight(Math.min(376, uiStage.getHeight() - 10) - 45);

        final Table contentTable = new Table();
        // Mode values are 0 fullscreen, 1 window, 2 borderless. Borderless is tested first, so it
        // wins if both flags are set, and window is the fallback.
        int defaultWindowMode = 1;
        if (Settings.borderless) {
            defaultWindowMode = 2;
        } else if (Settings.fullscreen) {
            defaultWindowMode = 0;
        }
        final SelectBox<ScreenResolution> resolutionSelectBox = new SelectBox<>(UiSkin.skin, "title_window");
        final RadioListTable<Integer> screenModeRadioListTable = new RadioListTable<>(defaultWindowMode);
        final ExtendedCheckBox vsyncCheckBox = new ExtendedCheckBox(T.get("MENU_GRAPHICS_SETTINGS_VSYNC_CHECKBOX"), UiSkin.skin);
        final ExtendedCheckBox taskbarCheckBox = new ExtendedCheckBox(T.get("MENU_GRAPHICS_SETTINGS_WINDOW_ABOVE_TASKBAR_CHECKBOX"), UiSkin.skin);

        // Without display mode change support, the resolution, window mode, taskbar and VSync
        // controls are not built. The save handler then leaves those settings untouched.
        if (Gdx.graphics.supportsDisplayModeChange()) {
            contentTable.row();
            final Table resolutionTable = new Table(UiSkin.skin);
            resolutionSelectBox.setItems(ScreenResolutions.toArray());
            resolutionSelectBox.setSelected(Settings.resolution);
            resolutionSelectBox.addListener(new CursorClickListener());
            resolutionTable.add(new Label(T.get("MENU_GRAPHICS_SETTINGS_RESOLUTION_LABEL"), UiSkin.skin, "title_row")).spaceRight(10);
            resolutionTable.add(resolutionSelectBox).expandX().fillX().padBottom(-2);
            contentTable.add(resolutionTable).expandX().fillX();

            screenModeRadioListTable.setBackground("title_subsection_bg");
            screenModeRadioListTable.row();
            final Label gameControlsSubTitle = new Label(T.get("MENU_GRAPHICS_SETTINGS_WINDOW_MODE_LABEL"), UiSkin.skin, "title_subheader");
            gameControlsSubTitle.setAlignment(Align.center);
            screenModeRadioListTable.add(gameControlsSubTitle).expandX().fillX().spaceTop(5).spaceBottom(1).padLeft(-1).padRight(-1);

            final Table entryContentTable_0 = new Table();
            entryContentTable_0.add(new Label(T.get("MENU_GRAPHICS_SETTINGS_WINDOW_MODE_SELECTION_FULLSCREEN"), UiSkin.skin, "title_row")).expandX().fillX();
            screenModeRadioListTable.row();
            screenModeRadioListTable.addEntry(0, entryContentTable_0).expandX().fillX();
            final Table entryContentTable_1 = new Table();
            entryContentTable_1.add(new Label(T.get("MENU_GRAPHICS_SETTINGS_WINDOW_MODE_SELECTION_WINDOW"), UiSkin.skin, "title_row")).expandX().fillX();
            screenModeRadioListTable.row();
            screenModeRadioListTable.addEntry(1, entryContentTable_1).expandX().fillX();
            final Table entryContentTable_2 = new Table();
            entryContentTable_2.add(new Label(T.get("MENU_GRAPHICS_SETTINGS_WINDOW_MODE_SELECTION_BORDERLESS_WINDOW"), UiSkin.skin, "title_row")).expandX().fillX();
            screenModeRadioListTable.row();
            screenModeRadioListTable.addEntry(2, entryContentTable_2).expandX().fillX();

            contentTable.row();
            contentTable.add(screenModeRadioListTable).expandX().fillX().spaceTop(5);

            contentTable.row();
            taskbarCheckBox.setChecked(Settings.resizeBorderlessWindowAboveTaskbar);
            // The taskbar option applies only to borderless mode (value 2). It is hidden for the
            // other modes, and the listener below keeps it in step with the selection.
            taskbarCheckBox.setVisible(defaultWindowMode == 2);
            contentTable.add(taskbarCheckBox).expandX().fillX().spaceBottom(5);
            contentTable.row();
            vsyncCheckBox.setChecked(Settings.vSync);
            contentTable.add(vsyncCheckBox).expandX().fillX().spaceBottom(5);
            screenModeRadioListTable.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    taskbarCheckBox.setVisible(screenModeRadioListTable.getSelected() == 2);
                }
            });
        }

        contentTable.row();
        final Table fpsTable = new Table(UiSkin.skin);
        fpsTable.setClip(true);
        fpsTable.add(new Label(T.get("MENU_GRAPHICS_SETTINGS_FPS_LIMIT_LABEL"), UiSkin.skin, "title_row")).spaceRight(5);
        final ExtendedTextField fpsLimitTextField = new ExtendedTextField(Integer.toString(Settings.fpsLimit), UiSkin.skin, "title_window");
        fpsLimitTextField.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
        fpsLimitTextField.setWidth(30f);
        fpsLimitTextField.setMaxLength(5);
        fpsTable.add(fpsLimitTextField).left().maxWidth(30).spaceRight(5);
        fpsTable.add(new Label(T.get("MENU_GRAPHICS_SETTINGS_FPS_LIMIT_HINT"), UiSkin.skin, "title_secondary_row"));
        fpsTable.add().expandX().fillX();
        contentTable.add(fpsTable).expandX().fillX().spaceBottom(5);

        contentTable.row();
        final ExtendedCheckBox weatherEffectsCheckBox = new ExtendedCheckBox(T.get("MENU_GRAPHICS_SETTINGS_WEATHER_EFFECTS_CHECKBOX"), UiSkin.skin);
        weatherEffectsCheckBox.setChecked(Settings.weatherEffectsEnabled);
        contentTable.add(weatherEffectsCheckBox).expandX().fillX().spaceBottom(5);

        // An empty row that takes all spare height keeps the options packed at the top of the
        // scroll pane.
        contentTable.row().expandY().fillY();
        contentTable.add().expandY().fillY();

        final ScrollPane filesScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
        filesScrollPane.setOverscroll(false, false);
        // Only vertical scrolling is enabled. With overscroll off, the pane stops exactly at the
        // content edges.
        filesScrollPane.setScrollingDisabled(true, false);
        filesScrollPane.setFadeScrollBars(false);
        filesScrollPane.setCancelTouchFocus(true);
        menuWindow.row().spaceBottom(1).fill();
        menuWindow.add(filesScrollPane).expand();

        final ImageButton.ImageButtonStyle saveButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
        saveButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
        final ImageButton saveButton = new ImageButton(saveButtonStyle);
        saveButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                // The old values are captured before any field is written. They decide whether the
                // display mode is reapplied and whether the confirmation is shown, and they are
                // what "No" restores.
                final ScreenResolution oldResolution = Settings.resolution;
                final boolean oldFullscreen = Settings.fullscreen;
                final boolean oldBorderless = Settings.borderless;
                final boolean oldTaskbar = Settings.resizeBorderlessWindowAboveTaskbar;
                if (Gdx.graphics.supportsDisplayModeChange()) {
                    Settings.resolution = resolutionSelectBox.getSelected();
                    Settings.vSync = vsyncCheckBox.isChecked();
                    // A failure to switch VSync is ignored. The chosen value is still stored and
                    // saved.
                    try {
                        Gdx.graphics.setVSync(Settings.vSync);
                    } catch (Exception e) {
                        // failures while switching VSync are ignored
                    }
                    Settings.resizeBorderlessWindowAboveTaskbar = taskbarCheckBox.isChecked();
                    final int screenModeValue = screenModeRadioListTable.getSelected();
                    Settings.fullscreen = screenModeValue == 0;
                    Settings.borderless = screenModeValue == 2;
                    // The display mode is reapplied only when resolution, window mode or the
                    // taskbar option actually changed, so saving unchanged settings does not reset
                    // the window.
                    if (!oldResolution.equals(Settings.resolution) || oldFullscreen != Settings.fullscreen || oldBorderless != Settings.borderless || oldTaskbar != Settings.resizeBorderlessWindowAboveTaskbar) {
                        Settings.resolution.set(Settings.fullscreen, Settings.borderless);
                    }
                }
                // An empty FPS field is saved as 0. The field accepts only digits and at most 5
                // characters, so at most 99999; any text that still fails to parse also becomes 0.
                if (fpsLimitTextField.getText().isEmpty()) {
                    Settings.fpsLimit = 0;
                } else {
                    try {
                        Settings.fpsLimit = Integer.parseInt(fpsLimitTextField.getText());
                    } catch (NumberFormatException ignored) {
                        Settings.fpsLimit = 0;
                    }
                }
                Settings.weatherEffectsEnabled = weatherEffectsCheckBox.isChecked();
                Settings.save();
                // The next menu and the dialogs are opened only after the current window stack has
                // been hidden. Returning true ends the action after one run.
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        settingsMenu();
                        // The taskbar option is left out of this test. Changing only that option
                        // reapplies the display mode but shows the plain "saved" message, not the
                        // timed confirmation.
                        if (oldResolution.equals(Settings.resolution) && oldFullscreen == Settings.fullscreen && oldBorderless == Settings.borderless) {
                            messageDialog(T.get("MAIN_MENU_DIALOG_SETTINGS_SAVED"), T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), null);
                        } else {
                            Dialog dialog = confirmDialog(T.get("MAIN_MENU_DIALOG_RESOLUTION_CHANGE_CONFIRMATION"), T.get("MAIN_MENU_DIALOG_BUTTON_YES"), T.get("MAIN_MENU_DIALOG_BUTTON_NO_WITH_TIMER", 15), null
                                    , new ClickListener() {
                                        @Override
                                        public void clicked(InputEvent event, float x, float y) {
                                            hideWindowStack(new Action() {
                                                @Override
                                                public boolean act(float delta) {
                                                    // Only window mode and resolution are rolled back
                                                    // here. VSync, FPS limit, weather effects and the
                                                    // taskbar option keep their newly saved values.
                                                    Settings.fullscreen = oldFullscreen;
                                                    Settings.borderless = oldBorderless;
                                                    Settings.resolution = oldResolution;
                                                    // The restored resolution is applied and saved
                                                    // before the menu reopens, so the reopened menu
                                                    // shows the old values.
                                                    Settings.resolution.set(Settings.fullscreen, Settings.borderless);
                                                    Settings.save();
                                                    settingsGraphicsMenu();
                                                    return true;
                                                }
                                            });
                                        }
                                    });
                            TextButton cancelButton = dialog.findActor("cancelButton");
                            if (cancelButton != null) {
                                // counts down once per second and presses the cancel button when it reaches zero
                                int[] timer = new int[]{14};
                                cancelButton.addAction(Actions.forever(Actions.sequence(Actions.delay(1), Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        cancelButton.setText(T.get("MAIN_MENU_DIALOG_BUTTON_NO_WITH_TIMER", timer[0]));
                                        if (timer[0] > 0) {
                                            timer[0]--;
                                        } else {
                                            // Clearing the actions stops the forever loop so
                                            // cancel is pressed exactly once. A touchDown then
                                            // touchUp is fired on the button, which runs the
                                            // revert listener as if clicked.
                                            cancelButton.clearActions();
                                            InputEvent event1 = new InputEvent();
                                            event1.setType(InputEvent.Type.touchDown);
                                            cancelButton.fire(event1);
                                            InputEvent event2 = new InputEvent();
                                            event2.setType(InputEvent.Type.touchUp);
                                            cancelButton.fire(event2);
                                        }
                                    }
                                }))));
                            }
                        }
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(saveButton, T.get("MENU_GRAPHICS_SETTINGS_TOOLTIP_SAVE"));
        final ImageButton.ImageButtonStyle backButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
        backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
        final ImageButton backButton = new ImageButton(backButtonStyle);
        backButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        settingsMenu();
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(backButton, T.get("MENU_GRAPHICS_SETTINGS_TOOLTIP_BACK"));

        final Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1).fillX();
        menuWindow.add(windowButtonTable).expandX().padLeft(2).padRight(2);
        windowButtonTable.add(backButton).spaceRight(1);
        windowButtonTable.add().expandX();
        windowButtonTable.add(saveButton);

        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                // The stage is checked because the pane may have left the stage by the time the
                // show animation ends. Scroll focus lets the wheel scroll the options without
                // hovering them.
                if (filesScrollPane.getStage() != null) {
                    filesScrollPane.getStage().setScrollFocus(filesScrollPane);
                }
            }
        });
    }

    /**
     * Adds one chip per stored value of the setting. Its delete button removes both the chip and
     * the stored code, so the view and the setting stay in step.
     */
    private void generateControlSettingsWrappingGroupContent(final WrappingGroup controlValuesGroup, final ObjectMap<String, ControlSetting> controls, final ControlSettingsGroup settingsGroup, final String key, final ControlSetting controlSetting) {
        // A separate iterator is created instead of using Array's shared cached iterators, so this
        // loop cannot clash with another iteration over the same array.
        Array.ArrayIterator<ControlSettingValue> valueIterator = new Array.ArrayIterator<>(controlSetting.values);
        while (valueIterator.hasNext()) {
            final ControlSettingValue value = valueIterator.next();
            boolean conflicting = false;
            final Table controlValueWrapperTable = new Table(UiSkin.skin);
            controlValueWrapperTable.setBackground("title_highlight_bg");
            final Label controlValueLabel = new Label(value.toString(), UiSkin.skin, conflicting ? "default" : "title_secondary_row");
            controlValueWrapperTable.add(controlValueLabel);
            final ImageButton.ImageButtonStyle clearContolButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
            clearContolButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_delete");
            final ImageButton clearContolButton = new ImageButton(clearContolButtonStyle);
            controlValueWrapperTable.add(clearContolButton).spaceLeft(2).padBottom(1).padTop(1);
            clearContolButton.addListener(new CursorClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SoundPlayer.play("button_click");
                    controlValuesGroup.removeActor(controlValueWrapperTable);
                    controlSetting.removeValue(value.toCode());
                }
            });
            Hover.tooltip(clearContolButton, T.get("MENU_CONTROLS_SETTINGS_TOOLTIP_DELETE"));
            controlValuesGroup.addActor(controlValueWrapperTable);
        }
    }

    private void openControlDialog(final RadioListTable<String> gameControlsRadioListTable, final ObjectMap<String, ControlSetting> controls, final ControlSettingsGroup settingsGroup, final String key) {

        // A null key means the entry currently selected in the radio list. Its table must be named
        // after the key and contain a child named "controlValuesGroup".
        final String controlKey = key == null ? gameControlsRadioListTable.getSelected() : key;
        final ControlSetting controlSetting = controls.get(controlKey);

        // The all-zero value marks that nothing has been captured yet. The add listener skips it,
        // so confirming without input adds nothing.
        final ControlSettingValue settingValue = new ControlSettingValue((byte) 0, 0, 0);

        final Label controlSettingLabel = new Label("?", UiSkin.skin, "title_row");

        final ControllerSettingsListener controllerSettingsListener = new ControllerSettingsListener();
        final ControlSettingsInputProcessor controlSettingsInputProcessor = new ControlSettingsInputProcessor(settingsGroup.mouseAllowed(), settingsGroup.keyboardAllowed());
        Table controlTable = gameControlsRadioListTable.findActor(controlKey);
        WrappingGroup controlValuesGroup = controlTable.findActor("controlValuesGroup");
        // The title key is built from the upper-cased control key, e.g. "jump" becomes
        // "SETTINGS_JUMP_NAME". The dialog must provide actors named "contentTable", "okayButton"
        // and "cancelButton".
        Dialog dialog = confirmDialog(T.get("MAIN_MENU_DIALOG_INPUT_BUTTON", T.get("SETTINGS_" + controlKey.toUpperCase(T.getLocale()) + "_NAME")), T.get("MAIN_MENU_DIALOG_BUTTON_ADD"), T.get("MAIN_MENU_DIALOG_BUTTON_CANCEL"), new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // an untouched value (type 0, component 0, value 0) is not added
                if (!(settingValue.isType((byte) 0) && settingValue.isComponent(0) && settingValue.getValue() == 0)) {
                    controlSetting.addValue(settingValue.toCode());
                }
                // The group is rebuilt from controlSetting.values, so the shown chips always match
                // the stored codes, including any code just added.
                controlValuesGroup.clearChildren();
                generateControlSettingsWrappingGroupContent(controlValuesGroup, controls, settingsGroup, controlKey, controlSetting);
            }
        }, null);
        // The current input processor and controller listeners must be read before the multiplexer
        // is installed below. Otherwise the restore in the capture callbacks would put back the
        // capture processor itself.
        final InputProcessor previousInputProcessor = Gdx.input.getInputProcessor();
        final Array<ControllerListener> previousControllerListeners = ControllerManager.getListeners();

        Table contentTable = dialog.findActor("contentTable");
        contentTable.add(controlSettingLabel).expandX().fillX();

        final TextButton okayButton = dialog.findActor("okayButton");
        // Both buttons stay disabled until an input has been captured and the previous processor
        // restored. The capture callbacks re-enable them.
        okayButton.setDisabled(true);

        final TextButton cancelButton = dialog.findActor("cancelButton");
        cancelButton.setDisabled(true);
        controlSettingsInputProcessor.setOkayRunnable(new Runnable() {
            @Override
            public void run() {
                // The checks run in the order key, mouse button, mouse wheel, with -1 meaning not
                // captured. Keys use type 0; mouse buttons and the wheel use type 1 with component
                // 0 and 1.
                if (controlSettingsInputProcessor.getKeyCode() != -1) {
                    settingValue.set(0, (byte) 0, 0, controlSettingsInputProcessor.getKeyCode(), 0);
                } else if (controlSettingsInputProcessor.getMouseButton() != -1) {
                    settingValue.set(0, (byte) 1, 0, controlSettingsInputProcessor.getMouseButton(), 0);
                } else if (controlSettingsInputProcessor.getMouseWheel() != -1) {
                    settingValue.set(0, (byte) 1, 1, controlSettingsInputProcessor.getMouseWheel(), 0);
                }
                controlSettingLabel.setText(settingValue.toString());
                Gdx.input.setInputProcessor(previousInputProcessor);
                ControllerManager.setListeners(previousControllerListeners);
                okayButton.setDisabled(false);
                cancelButton.setDisabled(false);
            }
        });
        controllerSettingsListener.setOkayRunnable(new Runnable() {
            @Override
            public void run() {
                if (controllerSettingsListener.getButton() != -1) {
                    settingValue.setGamepadButton(0, controllerSettingsListener.getButton());
                } else if (controllerSettingsListener.getDpad() != -1) {
                    settingValue.setGamepadDpadButton(0, controllerSettingsListener.getDpad(), controllerSettingsListener.getValue());
                } else if (controllerSettingsListener.getAxis() != -1) {
                    settingValue.setGamepadAxis(0, controllerSettingsListener.getAxis(), controllerSettingsListener.getValue());
                }
                controlSettingLabel.setText(settingValue.toString());
                Gdx.input.setInputProcessor(previousInputProcessor);
                ControllerManager.setListeners(previousControllerListeners);
                okayButton.setDisabled(false);
                cancelButton.setDisabled(false);
            }
        });

        // Until one input is captured, only the capture processor receives input and the stage
        // gets none. The first key, mouse button or wheel event becomes the binding.
        InputMultiplexer multiplexer = new InputMultiplexer();
        multiplexer.addProcessor(controlSettingsInputProcessor);
        Gdx.input.setInputProcessor(multiplexer);

        // The controller listener is swapped only when the group allows gamepads. Otherwise the
        // restore in the callbacks sets back the same listeners that were already active.
        if (settingsGroup.gamepadAllowed()) {
            ControllerManager.setListener(controllerSettingsListener);
        }
    }
}
