package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.utils.Align;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.expansions.ExpansionsLoader;
import eu.valvavia.officemanagement101.expansions.ModsLoader;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;

/**
 * Builds the settings menu window. A null mapScreen is treated as "opened outside a map":
 * expansions and mods are offered only then, and the debug entry only when it is set.
 */
public class SystemMenu {
    private Stage uiStage;
    private MapScreen mapScreen;
    private OfficeManagement101 program;
    private Runnable mainCloseRunnable;

    /**
     * Shows the settings list. Each entry hides the current window stack and then opens its
     * submenu. Optional entries depend on locales, mapScreen, installed content and
     * Settings.debug.
     */
    public void settingsMenu() {
        // Content container
        Table contentWrapperTable = new Table();

        // Content window
        Window menuWindow = new Window(T.get("MENU_SETTINGS_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        // The window sits inside contentWrapperTable, so its position comes from the wrapper
        // layout and is not clamped to the stage bounds.
        menuWindow.setKeepWithinStage(false);

        // Put content in window wrapper
        contentWrapperTable.row().spaceBottom(1).fillX();
        // Height follows the stage but is capped. A 300 px stage gives min(376, 290) - 45 = 245,
        // and an 800 px stage gives 376 - 45 = 331.
        contentWrapperTable.add(menuWindow)
                .prefWidth(240)
                .prefHeight(Math.min(376, uiStage.getHeight() - 10) - 45);

        // Content table
        Table contentTable = new Table();

        // Buttons
        ImageTextButton.ImageTextButtonStyle graphicsButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
        graphicsButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("graphics");
        ImageTextButton graphicsButton = new ImageTextButton(T.get("MENU_SETTINGS_GRAPHICS"), graphicsButtonStyle);
        graphicsButton.getLabel().setAlignment(Align.left);
        // The label cell takes the spare width and the text is left-aligned, so the text sits next
        // to the icon instead of being centred across the row.
        graphicsButton.getLabelCell().expandX().fillX();
        contentTable.row().spaceBottom(1);
        // fillX and expandX give every entry the full row width, so all buttons line up at the
        // same size.
        contentTable.add(graphicsButton).left().fillX().expandX();
        graphicsButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                // The submenu is built inside the action handed to hideWindowStack, not called
                // directly. act returns true so the action completes after its first call and
                // builds the submenu only once.
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        settingsGraphicsMenu();
                        return true;
                    }
                });
            }
        });

        ImageTextButton.ImageTextButtonStyle controlsButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
        controlsButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("controls");
        ImageTextButton controlsButton = new ImageTextButton(T.get("MENU_SETTINGS_CONTROLS"), controlsButtonStyle);
        controlsButton.getLabel().setAlignment(Align.left);
        controlsButton.getLabelCell().expandX().fillX();
        contentTable.row().spaceBottom(1);
        contentTable.add(controlsButton).left().fillX().expandX();
        controlsButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        settingsControlsMenu();
                        return true;
                    }
                });
            }
        });

        ImageTextButton.ImageTextButtonStyle soundButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
        soundButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("sound");
        ImageTextButton soundButton = new ImageTextButton(T.get("MENU_SETTINGS_SOUND"), soundButtonStyle);
        soundButton.getLabel().setAlignment(Align.left);
        soundButton.getLabelCell().expandX().fillX();
        contentTable.row().spaceBottom(1);
        contentTable.add(soundButton).left().fillX().expandX();
        soundButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        settingsSoundMenu();
                        return true;
                    }
                });
            }
        });

        // Choosing a language only makes sense with at least two locales, so the entry is left out
        // otherwise.
        if(T.getAllLocales().length > 1) {
            ImageTextButton.ImageTextButtonStyle languageButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
            languageButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("talk");
            ImageTextButton languageButton = new ImageTextButton(T.get("MENU_SETTINGS_LANGUAGE"), languageButtonStyle);
            languageButton.getLabel().setAlignment(Align.left);
            languageButton.getLabelCell().expandX().fillX();
            contentTable.row().spaceBottom(1);
            contentTable.add(languageButton).left().fillX().expandX();
            languageButton.addListener(new CursorClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SoundPlayer.play("button_click");
                    hideWindowStack(new Action() {
                        @Override
                        public boolean act(float delta) {
                            settingsLanguageMenu();
                            return true;
                        }
                    });
                }
            });
        }

        ImageTextButton.ImageTextButtonStyle interfaceButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
        interfaceButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("interface");
        ImageTextButton interfaceButton = new ImageTextButton(T.get("MENU_SETTINGS_INTERFACE"), interfaceButtonStyle);
        interfaceButton.getLabel().setAlignment(Align.left);
        interfaceButton.getLabelCell().expandX().fillX();
        contentTable.row().spaceBottom(1);
        contentTable.add(interfaceButton).left().fillX().expandX();
        interfaceButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        settingsInterfaceMenu();
                        return true;
                    }
                });
            }
        });

        ImageTextButton.ImageTextButtonStyle advancedButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
        advancedButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("advanced");
        ImageTextButton advancedButton = new ImageTextButton(T.get("MENU_SETTINGS_ADVANCED"), advancedButtonStyle);
        advancedButton.getLabel().setAlignment(Align.left);
        advancedButton.getLabelCell().expandX().fillX();
        contentTable.row().spaceBottom(1);
        contentTable.add(advancedButton).left().fillX().expandX();
        advancedButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        settingsAdvancedMenu();
                        return true;
                    }
                });
            }
        });

        // Expansions can only be changed from outside a map, and only when any are installed.
        if(mapScreen == null && ExpansionsLoader.expansionsExist()) {
            ImageTextButton.ImageTextButtonStyle expansionsButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
            expansionsButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("box");
            ImageTextButton expansionsButton = new ImageTextButton(T.get("MENU_SETTINGS_EXPANSIONS"), expansionsButtonStyle);
            expansionsButton.getLabel().setAlignment(Align.left);
            expansionsButton.getLabelCell().expandX().fillX();
            contentTable.row().spaceBottom(1);
            contentTable.add(expansionsButton).left().fillX().expandX();
            expansionsButton.addListener(new CursorClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SoundPlayer.play("button_click");
                    hideWindowStack(new Action() {
                        @Override
                        public boolean act(float delta) {
                            settingsExpansionsMenu();
                            return true;
                        }
                    });
                }
            });
        }

        // Same rule as expansions: shown only outside a map and only when mods are present.
        if(mapScreen == null && ModsLoader.modsExist()) {
            ImageTextButton.ImageTextButtonStyle modsButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
            modsButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("mods");
            ImageTextButton modsButton = new ImageTextButton(T.get("MENU_SETTINGS_MODS"), modsButtonStyle);
            modsButton.getLabel().setAlignment(Align.left);
            modsButton.getLabelCell().expandX().fillX();
            contentTable.row().spaceBottom(1);
            contentTable.add(modsButton).left().fillX().expandX();
            modsButton.addListener(new CursorClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SoundPlayer.play("button_click");
                    hideWindowStack(new Action() {
                        @Override
                        public boolean act(float delta) {
                            settingsModsMenu();
                            return true;
                        }
                    });
                }
            });
        }

        // The debug entry is the reverse case: it appears only inside a map and only with
        // Settings.debug on.
        if(mapScreen != null && Settings.debug) {
            ImageTextButton.ImageTextButtonStyle debugButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
            debugButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("debug");
            ImageTextButton debugButton = new ImageTextButton(T.get("MENU_MAIN_DEBUG"), debugButtonStyle);
            debugButton.getLabel().setAlignment(Align.left);
            debugButton.getLabelCell().expandX().fillX();
            contentTable.row().spaceBottom(1);
            contentTable.add(debugButton).fillX().expandX();
            debugButton.addListener(new CursorClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SoundPlayer.play("button_click");
                    hideWindowStack(new Action() {
                        @Override
                        public boolean act(float delta) {
                            debugMenu();
                            return true;
                        }
                    });
                }
            });
        }

        // Filler cell that takes the remaining height
        contentTable.row().expandY().fillY();
        // This empty cell takes the leftover height, so short lists stay at the top of the pane
        // instead of being spread out.
        contentTable.add().expandY().fillY();

        // Scroll pane
        ScrollPane filesScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
        // Only vertical scrolling is used: no overscroll bounce, no horizontal scroll, and the
        // scroll bar stays visible.
        filesScrollPane.setOverscroll(false, false);
        filesScrollPane.setScrollingDisabled(true, false);
        filesScrollPane.setFadeScrollBars(false);
        // When a drag turns into a scroll, touch focus on the buttons is cancelled, so a scroll
        // gesture does not also click an entry.
        filesScrollPane.setCancelTouchFocus(true);

        // Content window structure
        menuWindow.row().spaceBottom(1).fill();
        menuWindow.add(filesScrollPane).expand();

        // Buttons in an extra table
        ImageButton.ImageButtonStyle backButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
        backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
        ImageButton backButton = new ImageButton(backButtonStyle);
        backButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        // Back rebuilds the main menu with the same program and close callback
                        // this menu was opened with.
                        mainMenu(program, mainCloseRunnable, false);
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(backButton, T.get("MENU_SETTINGS_TOOLTIP_BACK"));

        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1).fillX();
        menuWindow.add(windowButtonTable).expandX().padLeft(2).padRight(2);
        windowButtonTable.add(backButton).spaceRight(1);
        // The empty expanding cell takes the remaining width, which keeps the back button at the
        // left edge.
        windowButtonTable.add().expandX();

        // Show the window and give the scroll pane the scroll focus
        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                // The callback may run after the pane has left the stage. Without a stage there is
                // nothing to give scroll focus to, so the call is skipped.
                if(filesScrollPane.getStage() != null) {
                    // With scroll focus the mouse wheel scrolls the list without first hovering
                    // over it.
                    filesScrollPane.getStage().setScrollFocus(filesScrollPane);
                }
            }
        });
    }
}
