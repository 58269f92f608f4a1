package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.twitch.TwitchManager;
import eu.valvavia.officemanagement101.ui.ExtendedCheckBox;
import eu.valvavia.officemanagement101.ui.ExtendedTextField;
import eu.valvavia.officemanagement101.ui.RadioListTable;

/**
 * Builds menu windows on uiStage. mapScreen may be null, for example when no map is open, so every
 * use of it is guarded.
 */
public class SystemMenu {
    private Stage uiStage;
    private MapScreen mapScreen;

    /**
     * Builds the advanced settings window. Every control starts from the current Settings values,
     * and nothing is written back until the save button is clicked.
     */
    public void settingsAdvancedMenu() {
        // Create main table
        Table contentWrapperTable = new Table();

        // Add window
        Window menuWindow = new Window(T.get("MENU_ADVANCED_SETTINGS_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        // The window is fixed in place and may extend past the stage edges, since its size comes
        // from the wrapper table cell.
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);
        contentWrapperTable.row().spaceBottom(1).fillX();
        // The window height is capped at 376 and shrinks on short stages. For a 300 px stage,
        // min(376, 290) - 45 = 245; for 720 px it is 376 - 45 = 331.
        contentWrapperTable.add(menuWindow).prefWidth(240).prefHeight(Math.min(376, uiStage.getHeight() - 10) - 45);

        // Add content table
        Table contentTable = new Table();

        // Stops touch down events from scrolling the pane.
        InputListener stopTouchDown = new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Stopping the event keeps the touch down from bubbling to the ScrollPane, which
                // would otherwise begin dragging the pane while the slider is being dragged.
                // Returning false leaves the event unhandled, so this listener does not take touch
                // focus away from the slider.
                event.stop();
                return false;
            }
        };

        // Autosave enabled
        contentTable.row();
        final ExtendedCheckBox autosaveEnabledCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_AUTOSAVE_ENABLED_CHECKBOX_LABEL"),
                UiSkin.skin
        );
        autosaveEnabledCheckBox.setChecked(Settings.autosaveEnabled);
        contentTable.add(autosaveEnabledCheckBox).expandX().fillX().spaceBottom(5);

        // Autosave interval
        contentTable.row();
        Table autosaveIntervalTable = new Table();
        autosaveIntervalTable.add(new Label(
                T.get("MENU_ADVANCED_SETTINGS_AUTOSAVE_INTERVAL_LABEL"),
                UiSkin.skin, "title_row")
        ).spaceRight(5);
        final Label autosaveIntervalValueLabel = new Label(
                T.get("MENU_ADVANCED_SETTINGS_AUTOSAVE_INTERVAL_VALUE", Settings.autosaveInterval),
                UiSkin.skin, "title_secondary_row");
        autosaveIntervalTable.add(autosaveIntervalValueLabel);
        autosaveIntervalTable.add().expandX().fillX();
        contentTable.add(autosaveIntervalTable).expandX().fillX();
        contentTable.row();
        // The interval slider runs from 5 to 120 in steps of 5, and the save stores its value cast
        // to int.
        final Slider autosaveIntervalSlider = new Slider(5, 120, 5, false, UiSkin.skin, "title_window");
        // setValue clamps to the slider range and rounds to the 5 step. A stored interval of 7
        // shows as 5, and since the save reads the slider, it writes 5 back even if the user never
        // touches it.
        autosaveIntervalSlider.setValue(Settings.autosaveInterval);
        contentTable.add(autosaveIntervalSlider).expandX().fillX().spaceBottom(5);
        autosaveIntervalSlider.addListener(stopTouchDown);

        // Autosave count
        contentTable.row();
        Table autosaveCountTable = new Table();
        autosaveCountTable.add(new Label(
                T.get("MENU_ADVANCED_SETTINGS_AUTOSAVE_COUNT_LABEL"),
                UiSkin.skin, "title_row")
        ).spaceRight(5);
        final Label autosaveCountValueLabel = new Label(
                T.get("MENU_ADVANCED_SETTINGS_AUTOSAVE_COUNT_VALUE", Settings.autosaveCount),
                UiSkin.skin, "title_secondary_row");
        autosaveCountTable.add(autosaveCountValueLabel);
        autosaveCountTable.add().expandX().fillX();
        contentTable.add(autosaveCountTable).expandX().fillX();
        contentTable.row();
        // The count slider runs from 0 to 50 in steps of 5.
        final Slider autosaveCountSlider = new Slider(0, 50, 5, false, UiSkin.skin, "title_window");
        // Same snapping as the interval slider, but the range starts at 0, so a count of 0 can be
        // shown and saved.
        autosaveCountSlider.setValue(Settings.autosaveCount);
        contentTable.add(autosaveCountSlider).expandX().fillX().spaceBottom(5);
        autosaveCountSlider.addListener(stopTouchDown);

        // Show splash screen
        contentTable.row();
        final ExtendedCheckBox splashscreenCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_SPLASHSCREEN_CHECKBOX_LABEL"),
                UiSkin.skin
        );
        splashscreenCheckBox.setChecked(Settings.showSplashScreen);
        contentTable.add(splashscreenCheckBox).expandX().fillX().spaceBottom(5);

        // Pause game on losing window focus
        contentTable.row();
        final ExtendedCheckBox pauseOnUnfocusCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_PAUSE_ON_UNFOCUS_LABEL"),
                UiSkin.skin
        );
        pauseOnUnfocusCheckBox.setChecked(Settings.pauseGameOnWindowUnfocus);
        contentTable.add(pauseOnUnfocusCheckBox).expandX().fillX().spaceBottom(5);

        // Pause game on new newspaper
        contentTable.row();
        final ExtendedCheckBox pauseOnNewspaperCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_PAUSE_ON_NEWSPAPER_LABEL"),
                UiSkin.skin
        );
        pauseOnNewspaperCheckBox.setChecked(Settings.pauseGameOnNewspaper);
        contentTable.add(pauseOnNewspaperCheckBox).expandX().fillX().spaceBottom(5);

        // Pause game on finance report
        contentTable.row();
        final ExtendedCheckBox pauseOnFinanceReportCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_PAUSE_ON_FINANCE_REPORT_LABEL"),
                UiSkin.skin
        );
        pauseOnFinanceReportCheckBox.setChecked(Settings.pauseGameOnFinanceReport);
        contentTable.add(pauseOnFinanceReportCheckBox).expandX().fillX().spaceBottom(5);

        // Pause game on completed project
        contentTable.row();
        final ExtendedCheckBox pauseOnProjectCompletedCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_PAUSE_ON_COMPLETED_PROJECT_LABEL"),
                UiSkin.skin
        );
        pauseOnProjectCompletedCheckBox.setChecked(Settings.pauseGameOnCompletedProject);
        contentTable.add(pauseOnProjectCompletedCheckBox).expandX().fillX().spaceBottom(5);

        contentTable.row();
        /* TWITCH SETTINGS - START */
        RadioListTable<String> twitchSettingsRadioListTable = new RadioListTable<>(false);
        twitchSettingsRadioListTable.setBackground("title_subsection_bg");
        twitchSettingsRadioListTable.row();
        Label gameControlsSubTitle = new Label(T.get("MENU_INTERFACE_SETTINGS_TWITCH_SETTINGS_SUBTITLE"),
                UiSkin.skin, "title_subheader");
        gameControlsSubTitle.setAlignment(Align.center);
        // The negative padding lets the subtitle extend one pixel past each side of the section
        // background.
        twitchSettingsRadioListTable.add(gameControlsSubTitle).expandX().fillX().spaceBottom(1).padLeft(-1).padRight(-1);

        // Enabled
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchEnabledCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_ENABLED_CHECKBOX_LABEL"),
                UiSkin.skin
        );
        twitchEnabledCheckBox.setChecked(Settings.twitchEnabled);
        twitchSettingsRadioListTable.addEntry("twitchEnabled", twitchEnabledCheckBox).expandX().fillX();

        // Username
        twitchSettingsRadioListTable.row();
        Table twitchUsernameTable = new Table(UiSkin.skin);
        twitchUsernameTable.setClip(true);
        twitchUsernameTable.add(new Label(T.get("MENU_ADVANCED_SETTINGS_TWITCH_USERNAME_LABEL") + ":",
                UiSkin.skin, "title_row")
        );
        twitchUsernameTable.add().expandX().fillX();
        twitchUsernameTable.row();
        final ExtendedTextField twitchUsernameTextField = new ExtendedTextField(
                Settings.twitchUsername, UiSkin.skin, "title_window"
        );
        twitchUsernameTextField.setWidth(100f);
        twitchUsernameTable.add(twitchUsernameTextField).left().expandX().fillX().colspan(2);
        twitchSettingsRadioListTable.addEntry("twitchUsername", twitchUsernameTable).expandX().fillX();

        // OAuth password
        twitchSettingsRadioListTable.row();
        Table twitchOauthPasswordTable = new Table(UiSkin.skin);
        twitchOauthPasswordTable.setClip(true);
        twitchOauthPasswordTable.add(new Label(T.get("MENU_ADVANCED_SETTINGS_TWITCH_OAUTH_PASSWORD_LABEL") + ":",
                UiSkin.skin, "title_row")
        );
        twitchOauthPasswordTable.add().expandX().fillX();
        twitchOauthPasswordTable.row();
        final ExtendedTextField twitchOauthPasswordTextField = new ExtendedTextField(
                Settings.twitchOauthPassword, UiSkin.skin, "title_window"
        );
        // The OAuth password is masked with '*' while typed; getText still returns the real text
        // on save and test.
        twitchOauthPasswordTextField.setPasswordCharacter('*');
        twitchOauthPasswordTextField.setPasswordMode(true);
        twitchOauthPasswordTextField.setWidth(100f);
        twitchOauthPasswordTable.add(twitchOauthPasswordTextField).left().expandX().fillX().colspan(2);

        twitchOauthPasswordTable.row();
        Table twitchOauthPasswordHintTable = new Table(UiSkin.skin);
        twitchOauthPasswordHintTable.add(new Label(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_OAUTH_PASSWORD_DESCRIPTION_LABEL"),
                UiSkin.skin, "title_secondary_row"
        ));
        twitchOauthPasswordHintTable.add().expandX().fillX();
        // A Table only passes touches to its children by default. Enabling touch on the hint table
        // lets clicks anywhere in it, including the empty filler cell, reach the listener below.
        twitchOauthPasswordHintTable.setTouchable(Touchable.enabled);
        twitchOauthPasswordHintTable.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Open URL
                SoundPlayer.play("button_click");
                // Opens the page in the system browser through the platform's net module, with a
                // click sound first.
                Gdx.net.openURI("http://twitchapps.com/tmi");
            }
        });
        twitchOauthPasswordTable.add(twitchOauthPasswordHintTable).expandX().fillX().colspan(2);
        twitchSettingsRadioListTable.addEntry("twitchOauthPassword", twitchOauthPasswordTable).expandX().fillX();

        // Channel
        twitchSettingsRadioListTable.row();
        Table twitchChannelTable = new Table(UiSkin.skin);
        twitchChannelTable.setClip(true);
        twitchChannelTable.add(new Label(T.get("MENU_ADVANCED_SETTINGS_TWITCH_CHANNEL_LABEL") + ":",
                UiSkin.skin, "title_row")
        );
        twitchChannelTable.add().expandX().fillX();
        twitchChannelTable.row();
        final ExtendedTextField twitchChannelTextField = new ExtendedTextField(
                Settings.twitchChannel, UiSkin.skin, "title_window"
        );
        twitchChannelTextField.setWidth(100f);
        twitchChannelTable.add(twitchChannelTextField).left().expandX().fillX().colspan(2);

        twitchChannelTable.row();
        Table twitchChannelHintTable = new Table(UiSkin.skin);
        final Label twitchChannelHintLabel = new Label(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_CHANNEL_DESCRIPTION_LABEL", "#" + Settings.twitchUsername.toLowerCase()),
                UiSkin.skin, "title_secondary_row"
        );
        twitchChannelHintTable.add(twitchChannelHintLabel);
        twitchChannelHintTable.add().expandX().fillX();
        twitchChannelTable.add(twitchChannelHintTable).expandX().fillX().colspan(2);
        twitchSettingsRadioListTable.addEntry("twitchChannel", twitchChannelTable).expandX().fillX();

        // Server address
        twitchSettingsRadioListTable.row();
        Table twitchServerAddressTable = new Table(UiSkin.skin);
        twitchServerAddressTable.setClip(true);
        twitchServerAddressTable.add(new Label(T.get("MENU_ADVANCED_SETTINGS_TWITCH_SERVER_ADDRESS_LABEL") + ":",
                UiSkin.skin, "title_row")
        );
        twitchServerAddressTable.add().expandX().fillX();
        twitchServerAddressTable.row();
        final ExtendedTextField twitchServerAddressTextField = new ExtendedTextField(
                Settings.twitchServerAddress, UiSkin.skin, "title_window"
        );
        twitchServerAddressTextField.setWidth(100f);
        twitchServerAddressTable.add(twitchServerAddressTextField).left().expandX().fillX().colspan(2);
        twitchSettingsRadioListTable.addEntry("twitchServerAddress", twitchServerAddressTable).expandX().fillX();

        // Server port
        twitchSettingsRadioListTable.row();
        Table twitchServerPortTable = new Table(UiSkin.skin);
        twitchServerPortTable.setClip(true);
        twitchServerPortTable.add(new Label(T.get("MENU_ADVANCED_SETTINGS_TWITCH_SERVER_PORT_LABEL") + ":",
                UiSkin.skin, "title_row")
        );
        twitchServerPortTable.add().expandX().fillX();
        twitchServerPortTable.row();
        final ExtendedTextField twitchServerPortTextField = new ExtendedTextField(
                Integer.toString(Settings.twitchServerPort), UiSkin.skin, "title_window"
        );
        // Only digits can be typed, so the value passed to Integer.parseInt on save has no sign or
        // letters and cannot be negative.
        twitchServerPortTextField.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
        twitchServerPortTextField.setWidth(100f);
        twitchServerPortTable.add(twitchServerPortTextField).left().expandX().fillX().colspan(2);
        twitchSettingsRadioListTable.addEntry("twitchServerPort", twitchServerPortTable).expandX().fillX();

        // Auto-reconnect
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchAutoReconnectCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_AUTO_RECONNECT_ENABLED_LABEL"),
                UiSkin.skin
        );
        twitchAutoReconnectCheckBox.setChecked(Settings.twitchAutoReconnect);
        twitchSettingsRadioListTable.addEntry("twitchAutoReconnect", twitchAutoReconnectCheckBox).expandX().fillX();

        // Auto-reconnect attempts
        twitchSettingsRadioListTable.row();
        Table twitchAutoReconnectAttemptsTable = new Table(UiSkin.skin);
        twitchAutoReconnectAttemptsTable.setClip(true);
        twitchAutoReconnectAttemptsTable.add(new Label(T.get("MENU_ADVANCED_SETTINGS_TWITCH_AUTO_RECONNECT_ATTEMPTS_LABEL") + ":",
                UiSkin.skin, "title_row")
        );
        twitchAutoReconnectAttemptsTable.add().expandX().fillX();
        twitchAutoReconnectAttemptsTable.row();
        final ExtendedTextField twitchAutoReconnectAttemptsTextField = new ExtendedTextField(
                Integer.toString(Settings.twitchAutoReconnectAttempts), UiSkin.skin, "title_window"
        );
        // Digits only, so the attempt count parsed on save is never negative.
        twitchAutoReconnectAttemptsTextField.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
        twitchAutoReconnectAttemptsTextField.setWidth(100f);
        twitchAutoReconnectAttemptsTable.add(twitchAutoReconnectAttemptsTextField).left().expandX().fillX().colspan(2);
        twitchSettingsRadioListTable.addEntry("twitchAutoReconnectAttempts", twitchAutoReconnectAttemptsTable).expandX().fillX();

        // Auto-reconnect delay
        twitchSettingsRadioListTable.row();
        Table twitchAutoReconnectDelayTable = new Table(UiSkin.skin);
        twitchAutoReconnectDelayTable.setClip(true);
        twitchAutoReconnectDelayTable.add(new Label(T.get("MENU_ADVANCED_SETTINGS_TWITCH_AUTO_RECONNECT_DELAY_LABEL") + ":",
                UiSkin.skin, "title_row")
        );
        twitchAutoReconnectDelayTable.add().expandX().fillX();
        twitchAutoReconnectDelayTable.row();
        // Settings.twitchAutoReconnectDelay is kept in milliseconds but edited in whole seconds.
        // For example, 2500 ms shows as 2, and saving writes back 2 * 1000 = 2000 ms, so any
        // sub-second part is dropped once the window is saved.
        final ExtendedTextField twitchAutoReconnectDelayTextField = new ExtendedTextField(
                Integer.toString(MathUtils.floor(Settings.twitchAutoReconnectDelay / 1000f)), UiSkin.skin, "title_window"
        );
        // Digits only; the number is read as whole seconds.
        twitchAutoReconnectDelayTextField.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
        twitchAutoReconnectDelayTextField.setWidth(100f);
        twitchAutoReconnectDelayTable.add(twitchAutoReconnectDelayTextField).left().expandX().fillX().colspan(2);
        twitchSettingsRadioListTable.addEntry("twitchAutoReconnectDelay", twitchAutoReconnectDelayTable).expandX().fillX();

        // Auto-connect
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchAutoConnectCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_AUTO_CONNECT_LABEL"),
                UiSkin.skin
        );
        twitchAutoConnectCheckBox.setChecked(Settings.twitchAutoConnect);
        twitchSettingsRadioListTable.addEntry("twitchAutoConnect", twitchAutoConnectCheckBox).expandX().fillX();

        // Auto-add CVs
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchAutoAddCVsCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_AUTO_ADD_CVS_LABEL"),
                UiSkin.skin
        );
        twitchAutoAddCVsCheckBox.setChecked(Settings.twitchAutoAddCVs);
        twitchSettingsRadioListTable.addEntry("twitchAutoAddCVs", twitchAutoAddCVsCheckBox).expandX().fillX();

        // Auto-remove CVs
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchAutoRemoveCVsCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_AUTO_REMOVE_CVS_LABEL"),
                UiSkin.skin
        );
        twitchAutoRemoveCVsCheckBox.setChecked(Settings.twitchAutoRemoveCVs);
        twitchSettingsRadioListTable.addEntry("twitchAutoRemoveCVs", twitchAutoRemoveCVsCheckBox).expandX().fillX();

        // Command help enabled?
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchCommandHelpEnabledCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_COMMAND_HELP_ENABLED_LABEL"),
                UiSkin.skin
        );
        twitchCommandHelpEnabledCheckBox.setChecked(Settings.twitchCommandHelpEnabled);
        twitchSettingsRadioListTable.addEntry("twitchCommandHelpEnabled", twitchCommandHelpEnabledCheckBox).expandX().fillX();

        // Command CV enabled?
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchCommandCVEnabledCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_COMMAND_CV_ENABLED_LABEL"),
                UiSkin.skin
        );
        twitchCommandCVEnabledCheckBox.setChecked(Settings.twitchCommandCVEnabled);
        twitchSettingsRadioListTable.addEntry("twitchCommandCVEnabled", twitchCommandCVEnabledCheckBox).expandX().fillX();

        // Command bio enabled?
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchCommandBioEnabledCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_COMMAND_BIO_ENABLED_LABEL"),
                UiSkin.skin
        );
        twitchCommandBioEnabledCheckBox.setChecked(Settings.twitchCommandBioEnabled);
        twitchSettingsRadioListTable.addEntry("twitchCommandBioEnabled", twitchCommandBioEnabledCheckBox).expandX().fillX();

        // Command company enabled?
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchCommandCompanyEnabledCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_COMMAND_COMPANY_ENABLED_LABEL"),
                UiSkin.skin
        );
        twitchCommandCompanyEnabledCheckBox.setChecked(Settings.twitchCommandCompanyEnabled);
        twitchSettingsRadioListTable.addEntry("twitchCommandCompanyEnabled", twitchCommandCompanyEnabledCheckBox).expandX().fillX();

        // Command say enabled?
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchCommandSayEnabledCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_COMMAND_SAY_ENABLED_LABEL"),
                UiSkin.skin
        );
        twitchCommandSayEnabledCheckBox.setChecked(Settings.twitchCommandSayEnabled);
        twitchSettingsRadioListTable.addEntry("twitchCommandSayEnabled", twitchCommandSayEnabledCheckBox).expandX().fillX();

        // Command mail enabled?
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchCommandMailEnabledCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_COMMAND_MAIL_ENABLED_LABEL"),
                UiSkin.skin
        );
        twitchCommandMailEnabledCheckBox.setChecked(Settings.twitchCommandMailEnabled);
        twitchSettingsRadioListTable.addEntry("twitchCommandMailEnabled", twitchCommandMailEnabledCheckBox).expandX().fillX();

        /* TWITCH SETTINGS - END */
        contentTable.add(twitchSettingsRadioListTable).expandX().fillX().spaceBottom(5);

        // Expanding empty row
        contentTable.row().expandY().fillY();
        contentTable.add().expandY().fillY();

        // Table scroller (pane)
        final ScrollPane filesScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
        // The pane scrolls vertically only, does not bounce past its ends, and keeps its scroll
        // bars visible.
        filesScrollPane.setOverscroll(false, false);
        filesScrollPane.setScrollingDisabled(true, false);
        filesScrollPane.setFadeScrollBars(false);
        // When the pane starts a drag, touch focus is taken from its children, so a checkbox under
        // a scrolling finger is not toggled.
        filesScrollPane.setCancelTouchFocus(true);
        menuWindow.row().spaceBottom(1).fill();
        menuWindow.add(filesScrollPane).expand();

        // Add listener for slider
        autosaveIntervalSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // getValue is a float and is passed to the translation as is, so the label updates
                // live while dragging, before anything is saved.
                autosaveIntervalValueLabel.setText(
                        T.get("MENU_ADVANCED_SETTINGS_AUTOSAVE_INTERVAL_VALUE", autosaveIntervalSlider.getValue())
                );
            }
        });
        autosaveIntervalSlider.addListener(new CursorClickListener());

        // Add listener for slider
        autosaveCountSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                autosaveCountValueLabel.setText(
                        T.get("MENU_ADVANCED_SETTINGS_AUTOSAVE_COUNT_VALUE", autosaveCountSlider.getValue())
                );
            }
        });
        autosaveCountSlider.addListener(new CursorClickListener());

        // Add listener for text field
        twitchUsernameTextField.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                // Update channel description
                twitchChannelHintLabel.setText(T.get("MENU_ADVANCED_SETTINGS_TWITCH_CHANNEL_DESCRIPTION_LABEL", "#" +
                        twitchUsernameTextField.getText().toLowerCase()));
            }
        });

        // Save button
        ImageButton.ImageButtonStyle saveButtonStyle = new ImageButton.ImageButtonStyle(
                UiSkin.skin.get("title_window", Button.ButtonStyle.class)
        );
        saveButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
        ImageButton saveButton = new ImageButton(saveButtonStyle);
        saveButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Set only when the Twitch enabled flag changes, and used at the end to refresh
                // the map screen UI.
                boolean updateInterface = false;

                // Play sound
                SoundPlayer.play("button_click");

                // Set autosave enabled
                Settings.autosaveEnabled = autosaveEnabledCheckBox.isChecked();

                // Set autosave interval
                Settings.autosaveInterval = (int) autosaveIntervalSlider.getValue();

                // Set autosave count
                Settings.autosaveCount = (int) autosaveCountSlider.getValue();

                // Set show splash screen
                Settings.showSplashScreen = splashscreenCheckBox.isChecked();

                // Set pause on window unfocus
                Settings.pauseGameOnWindowUnfocus = pauseOnUnfocusCheckBox.isChecked(); 

                // Set pause on new newspaper
                Settings.pauseGameOnNewspaper = pauseOnNewspaperCheckBox.isChecked();

                // Set pause on new finance report
                Settings.pauseGameOnFinanceReport = pauseOnFinanceReportCheckBox.isChecked();

                // Set pause on completed project
                Settings.pauseGameOnCompletedProject = pauseOnProjectCompletedCheckBox.isChecked();

                // Refresh the interface when Twitch is toggled
                if (Settings.twitchEnabled != twitchEnabledCheckBox.isChecked()) {
                    // The comparison above has to read the old Settings.twitchEnabled, so it must
                    // stay ahead of the assignment that overwrites it. Moving it later would make
                    // updateInterface always false.
                    updateInterface = true;
                }
                // Set twitch settings
                Settings.twitchEnabled = twitchEnabledCheckBox.isChecked();
                // Text fields are copied as typed, with no trimming, so a value with spaces is not
                // treated as empty by the start check below.
                Settings.twitchUsername = twitchUsernameTextField.getText();
                Settings.twitchOauthPassword = twitchOauthPasswordTextField.getText();
                Settings.twitchChannel = twitchChannelTextField.getText();
                Settings.twitchServerAddress = twitchServerAddressTextField.getText();
                Settings.twitchServerPort = Integer.parseInt(twitchServerPortTextField.getText());

                Settings.twitchAutoReconnectAttempts = Integer.parseInt(twitchAutoReconnectAttemptsTextField.getText());
                // Turns the seconds typed in the field back into the milliseconds Settings keeps,
                // so 3 becomes 3000.
                Settings.twitchAutoReconnectDelay = Integer.parseInt(twitchAutoReconnectDelayTextField.getText()) * 1000;

                Settings.twitchAutoReconnect = twitchAutoReconnectCheckBox.isChecked();
                Settings.twitchCommandHelpEnabled = twitchCommandHelpEnabledCheckBox.isChecked();
                Settings.twitchCommandCVEnabled = twitchCommandCVEnabledCheckBox.isChecked();
                Settings.twitchCommandSayEnabled = twitchCommandSayEnabledCheckBox.isChecked();
                Settings.twitchCommandMailEnabled = twitchCommandMailEnabledCheckBox.isChecked();

                Settings.twitchCommandBioEnabled = twitchCommandBioEnabledCheckBox.isChecked();
                Settings.twitchCommandCompanyEnabled = twitchCommandCompanyEnabledCheckBox.isChecked();

                Settings.twitchAutoConnect = twitchAutoConnectCheckBox.isChecked();

                Settings.twitchAutoAddCVs = twitchAutoAddCVsCheckBox.isChecked();
                Settings.twitchAutoRemoveCVs = twitchAutoRemoveCVsCheckBox.isChecked();

                // Live Twitch restart
                if (!Settings.twitchEnabled) {
                    // Disconnect existing Twitch bot
                    if (mapScreen != null && mapScreen.twitchManager != null) {
                        // The manager is cleared after quit so that enabling Twitch again later
                        // creates a fresh one in the branch below.
                        mapScreen.twitchManager.quit();
                        mapScreen.twitchManager = null;
                    }
                } else {
                    // Start Twitch bot if enabled
                    if (mapScreen != null) {
                        // Only a manager that reports isEnabled() counts as active. An existing
                        // but inactive manager is reused below rather than replaced.
                        boolean twitchActive = false;
                        if (mapScreen.twitchManager != null && mapScreen.twitchManager.isEnabled()) {
                            twitchActive = true;
                        }
                        // A manager is created only when Twitch is not already active and the
                        // username, OAuth password, channel and server address are all non-empty.
                        // If any is blank, twitchEnabled stays saved as true but nothing starts.
                        // The port is not part of this check.
                        if (!twitchActive && !Settings.twitchUsername.equals("") &&
                                !Settings.twitchOauthPassword.equals("") && !Settings.twitchChannel.equals("") &&
                                !Settings.twitchServerAddress.equals("")) {

                            // Create new TwitchManager
                            if (mapScreen.twitchManager == null)
                                mapScreen.twitchManager = new TwitchManager(Thread.currentThread(), mapScreen);

                            // Connect if setting is toggled
                            if (Settings.twitchAutoConnect) {
                                // With auto-connect off, the manager is created or kept but not
                                // connected here.
                                mapScreen.twitchManager.connect();
                            }
                        }
                    }
                }

                // Update info UI buttons
                if (updateInterface && mapScreen != null) {
                    // The info UI and bottom-left buttons are rebuilt only when the Twitch toggle
                    // changed, and only when a map screen exists to rebuild.
                    mapScreen.displayInfoUI();
                    mapScreen.displayBottomLeftButtons();
                }

                // Save settings
                Settings.save();

                // Return to last menu
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        // The settings menu is rebuilt first and the saved dialog is shown after
                        // it, so the dialog ends up above the new menu. Returning true finishes
                        // the action after one run.
                        settingsMenu();
                        messageDialog(T.get("MAIN_MENU_DIALOG_SETTINGS_SAVED"),
                                T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"),
                                null);
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(saveButton, T.get("MENU_ADVANCED_SETTINGS_TOOLTIP_SAVE"));

        // Test Twitch connection button
        ImageButton.ImageButtonStyle testTwitchButtonStyle = new ImageButton.ImageButtonStyle(
                UiSkin.skin.get("title_window", Button.ButtonStyle.class)
        );
        testTwitchButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("twitch");
        ImageButton testTwitchButton = new ImageButton(testTwitchButtonStyle);
        testTwitchButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Play sound
                SoundPlayer.play("button_click");

                // Create dialog
                final Dialog dialog = messageDialog(T.get("MAIN_MENU_DIALOG_TWITCH_TEST"),
                        T.get("MAIN_MENU_DIALOG_BUTTON_CLOSE"), null);
                // This relies on the dialog from messageDialog holding an actor named
                // "contentTable"; the status label is appended to it.
                Table contentTable = (Table) dialog.findActor("contentTable");
                final Label dialogContentLabel = new Label(
                        T.get("MAIN_MENU_DIALOG_TWITCH_TEST_CONNECTING"), UiSkin.skin, "title_row");
                contentTable.add(dialogContentLabel);

                // Uses the map screen's manager when there is one. Otherwise a separate manager
                // with no map screen is created just for the test.
                TwitchManager twitchManager = null;
                if (mapScreen == null) {
                    twitchManager = new TwitchManager(Thread.currentThread(), null);
                } else if (mapScreen.twitchManager == null) {
                    twitchManager = new TwitchManager(Thread.currentThread(), null);
                } else {
                    twitchManager = mapScreen.twitchManager;
                }

                // Try connection
                twitchManager.testConnection(twitchServerAddressTextField.getText(),
                        Integer.parseInt(twitchServerPortTextField.getText()), twitchUsernameTextField.getText(),
                        twitchOauthPasswordTextField.getText(), twitchChannelTextField.getText(),
                        new Runnable() {
                            @Override
                            public void run() {
                                if (dialogContentLabel != null)
                                    dialogContentLabel.setText(T.get("MAIN_MENU_DIALOG_TWITCH_TEST_CONNECTED"));
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                if (dialogContentLabel != null)
                                    dialogContentLabel.setText(T.get("MAIN_MENU_DIALOG_TWITCH_TEST_CONNECTION_FAILED"));
                            }
                        });
            }
        });
        Hover.tooltip(testTwitchButton, T.get("MENU_ADVANCED_SETTINGS_TOOLTIP_TEST_TWITCH"));

        // Back
        ImageButton.ImageButtonStyle backButtonStyle = new ImageButton.ImageButtonStyle(
                UiSkin.skin.get("title_window", Button.ButtonStyle.class)
        );
        backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
        ImageButton backButton = new ImageButton(backButtonStyle);
        backButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                // Back leaves Settings untouched, so any changes in the controls are dropped when
                // the settings menu is rebuilt.
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        settingsMenu();
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(backButton, T.get("MENU_ADVANCED_SETTINGS_TOOLTIP_BACK"));

        // Add buttons to the window
        Table windowButtonTable = new Table();
        // The back button sits on the left. The empty expanding cell pushes the test and save
        // buttons to the right edge.
        menuWindow.row().spaceBottom(1).fillX();
        menuWindow.add(windowButtonTable).expandX().padLeft(2).padRight(2);
        windowButtonTable.add(backButton).spaceRight(1);
        windowButtonTable.add().expandX();
        windowButtonTable.add(testTwitchButton).spaceRight(1);
        windowButtonTable.add(saveButton);

        // Add to stacking windows showing the content table
        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                // The runnable may run after the pane has left the stage, so the stage is checked
                // first. Scroll focus lets the mouse wheel scroll the pane without hovering over
                // it.
                if (filesScrollPane.getStage() != null) {
                    filesScrollPane.getStage().setScrollFocus(filesScrollPane);
                }
            }
        });
    }
}
