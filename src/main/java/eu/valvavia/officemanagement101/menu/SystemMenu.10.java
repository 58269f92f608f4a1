package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import eu.valvavia.newsmanager.NewsManager;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.expansions.Expansion;
import eu.valvavia.officemanagement101.expansions.ExpansionsLoader;
import eu.valvavia.officemanagement101.expansions.Mod;
import eu.valvavia.officemanagement101.expansions.ModsLoader;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.MessageCounter;
import eu.valvavia.officemanagement101.ui.RadioListTable;

/**
 * Builds the expansions, mods and about windows on uiStage. Each button hides the current window
 * stack and builds the next menu inside the action passed to hideWindowStack, so only one menu
 * window is built per step.
 */
public class SystemMenu {

    private Stage uiStage;
    private MapScreen mapScreen;
    private OfficeManagement101 program;
    private Runnable mainCloseRunnable;

    /**
     * Shows one row per expansion with enable/disable choices and applies all choices together
     * when the confirm button is pressed.
     */
    public void settingsExpansionsMenu() {
        Table contentWrapperTable = new Table();

        Window menuWindow = new Window(T.get("MENU_EXPANSIONS_SETTINGS_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        // The window is fixed in place and is not clamped to the stage bounds, so only the wrapper
        // table decides where it sits.
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);

        contentWrapperTable.row().spaceBottom(1f).fillX();
        // The height is capped by both a fixed limit and the stage height. For example, a 300 px
        // stage gives min(376, 290) - 45 = 245, and a 600 px stage gives 376 - 45 = 331.
        contentWrapperTable.add(menuWindow).prefWidth(240f).prefHeight(Math.min(376, uiStage.getHeight() - 10f) - 45);

        final Table contentTable = new Table();

        // The confirm listener walks this captured list, so it visits exactly the expansions that
        // rows were built for.
        final Array<Expansion> expansions = new Array<>(Expansion.class);

        for (Expansion expansion : ExpansionsLoader.getAll()) {
            expansions.add(expansion);
        }

        for (Expansion expansion : expansions) {
            // The initial selection is 1 when the expansion is enabled and 0 otherwise. These
            // values must match the keys given to addEntry below: 1 for enable, 0 for disable.
            final RadioListTable<Integer> expansionRadioListTable = new RadioListTable<>(ExpansionsLoader.isExpansionEnabled(expansion.getId()) ? 1 : 0);
            // The confirm listener looks the row up by this name, so the prefix must stay
            // identical in both places.
            expansionRadioListTable.setName("expansionRadioListTable_" + expansion.getId());
            expansionRadioListTable.setBackground("title_subsection_bg");
            expansionRadioListTable.row();

            Label expansionSubTitle = new Label(T.get("MENU_EXPANSIONS_SETTINGS_EXPANSION_STRING", expansion.getName(), expansion.getVersion()), UiSkin.skin, "title_subheader");
            expansionSubTitle.setAlignment(Align.center);
            // The negative side padding lets the subheader reach 1 px past the row's own padding.
            expansionRadioListTable.add(expansionSubTitle).expandX().fillX().spaceTop(5f).spaceBottom(1f).padLeft(-1f).padRight(-1f);
            expansionRadioListTable.row();

            Label expansionDescription = new Label(expansion.getDescription(), UiSkin.skin, "title_row");
            expansionDescription.setWrap(true);
            expansionRadioListTable.add(expansionDescription).expandX().fillX().spaceBottom(1f).padLeft(1f).padRight(1f);

            // When enabling is not allowed, no radio entries are added and a warning label takes
            // their place. The confirm listener still visits this row and acts on whatever
            // getSelected returns.
            if (ExpansionsLoader.canEnableExpansion(expansion.getId())) {
                Table entryContentTable = new Table();
                entryContentTable.add(new Label(T.get("MENU_EXPANSIONS_SETTINGS_EXPANSION_ENABLE"), UiSkin.skin, "title_row")).expandX().fillX();
                expansionRadioListTable.row();
                expansionRadioListTable.addEntry(1, entryContentTable).expandX().fillX();

                Table entryContentTable1 = new Table();
                entryContentTable1.add(new Label(T.get("MENU_EXPANSIONS_SETTINGS_EXPANSION_DISABLE"), UiSkin.skin, "title_row")).expandX().fillX();
                expansionRadioListTable.row();
                expansionRadioListTable.addEntry(0, entryContentTable1).expandX().fillX();
            } else {
                expansionRadioListTable.row();

                Label warningDescription = new Label(T.get("MENU_EXPANSIONS_SETTINGS_EXPANSION_VERSION_CONFLICT_LABEL"), UiSkin.skin, "title_row");
                warningDescription.setWrap(true);
                expansionRadioListTable.add(warningDescription).expandX().fillX().padBottom(1f).padLeft(1f).padRight(1f);
            }

            contentTable.row();
            contentTable.add(expansionRadioListTable).expandX().fillX().spaceTop(5f).spaceBottom(5f);
        }

        contentTable.row();
        // This empty expanding row keeps the entries at the top when they are shorter than the
        // scroll pane.
        contentTable.add().expandY().fillY();

        final ScrollPane filesScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
        filesScrollPane.setOverscroll(false, false);
        // Horizontal scrolling is off, so the content takes the pane's width and the wrapped
        // labels wrap to it.
        filesScrollPane.setScrollingDisabled(true, false);
        filesScrollPane.setFadeScrollBars(false);
        // Once the pane starts scrolling, touch focus is cancelled on other actors, so dragging
        // over a row does not also count as a click.
        filesScrollPane.setCancelTouchFocus(true);
        menuWindow.row().spaceBottom(1f).fill();
        menuWindow.add(filesScrollPane).expand();

        // The style is built as a copy of the skin's shared button style, so setting imageUp here
        // does not change that skin entry.
        ImageButton.ImageButtonStyle okayButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
        okayButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
        ImageButton okayButton = new ImageButton(okayButtonStyle);
        okayButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");

                // Only a selection of exactly 1 enables an expansion; any other value disables it.
                for (Expansion expansion : expansions) {
                    Actor expansionRadioListTable = contentTable.findActor("expansionRadioListTable_" + expansion.getId());
                    // findActor returns null when no actor has that name, and instanceof is false
                    // for null, so a missing row is skipped.
                    if (expansionRadioListTable instanceof RadioListTable) {
                        //noinspection unchecked
                        if (((RadioListTable<Integer>) expansionRadioListTable).getSelected() == 1) {
                            ExpansionsLoader.enableExpansion(expansion.getId());
                        } else {
                            ExpansionsLoader.disableExpansion(expansion.getId());
                        }
                    }
                }

                // Settings are saved once, after every row has been applied.
                Settings.save();

                // The next menu is built only when this action runs. Returning true ends the
                // action after a single run.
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
        Hover.tooltip(okayButton, T.get("MENU_EXPANSIONS_SETTINGS_TOOLTIP_SAVE"));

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
                        settingsMenu();
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(backButton, T.get("MENU_EXPANSIONS_SETTINGS_TOOLTIP_BACK"));

        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1f).fillX();
        menuWindow.add(windowButtonTable).expandX().padLeft(2f).padRight(2f);
        windowButtonTable.add(backButton);
        windowButtonTable.add().expandX();
        windowButtonTable.add(okayButton);

        // The stage check avoids a null dereference if the pane is not on a stage when this
        // callback runs.
        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                if (filesScrollPane.getStage() != null) {
                    filesScrollPane.getStage().setScrollFocus(filesScrollPane);
                }
            }
        });
    }

    /**
     * Same layout as the expansions menu, but for mods. Changing a mod that needs an asset reload
     * sends the program back to the menu screen with its assets reset.
     */
    public void settingsModsMenu() {
        Table contentWrapperTable = new Table();

        Window menuWindow = new Window(T.get("MENU_MODS_SETTINGS_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);

        contentWrapperTable.row().spaceBottom(1f).fillX();
        contentWrapperTable.add(menuWindow).prefWidth(240f).prefHeight(Math.min(376, uiStage.getHeight() - 10f) - 45);

        final Table contentTable = new Table();

        final Array<Mod> mods = new Array<>(Mod.class);

        for (Mod mod : ModsLoader.getAll()) {
            mods.add(mod);
        }

        for (Mod mod : mods) {
            final RadioListTable<Integer> modRadioListTable = new RadioListTable<>(ModsLoader.isModEnabled(mod.getId()) ? 1 : 0);
            // The confirm listener looks the row up by this name.
            modRadioListTable.setName("modRadioListTable_" + mod.getId());
            modRadioListTable.setBackground("title_subsection_bg");
            modRadioListTable.row();

            Label modSubTitle = new Label(T.get("MENU_MODS_SETTINGS_MODS_STRING", mod.getName(), mod.getVersion()), UiSkin.skin, "title_subheader");
            modSubTitle.setAlignment(Align.center);
            modRadioListTable.add(modSubTitle).expandX().fillX().spaceTop(5f).spaceBottom(1f).padLeft(-1f).padRight(-1f);
            modRadioListTable.row();

            Label modDescription = new Label(mod.getDescription(), UiSkin.skin, "title_row");
            modDescription.setWrap(true);
            modRadioListTable.add(modDescription).expandX().fillX().spaceBottom(1f).padLeft(1f).padRight(1f);

            if (ModsLoader.canEnableMod(mod.getId())) {
                Table entryContentTable = new Table();
                entryContentTable.add(new Label(T.get("MENU_MODS_SETTINGS_MODS_ENABLE"), UiSkin.skin, "title_row")).expandX().fillX();
                modRadioListTable.row();
                modRadioListTable.addEntry(1, entryContentTable).expandX().fillX();

                Table entryContentTable1 = new Table();
                entryContentTable1.add(new Label(T.get("MENU_MODS_SETTINGS_MODS_DISABLE"), UiSkin.skin, "title_row")).expandX().fillX();
                modRadioListTable.row();
                modRadioListTable.addEntry(0, entryContentTable1).expandX().fillX();
            } else {
                modRadioListTable.row();

                Label warningDescription = new Label(T.get("MENU_MODS_SETTINGS_MODS_VERSION_CONFLICT_LABEL"), UiSkin.skin, "title_row");
                warningDescription.setWrap(true);
                modRadioListTable.add(warningDescription).expandX().fillX().padBottom(1f).padLeft(1f).padRight(1f);
            }

            contentTable.row();
            contentTable.add(modRadioListTable).expandX().fillX().spaceTop(5f).spaceBottom(5f);
        }

        contentTable.row();
        contentTable.add().expandY().fillY();

        final ScrollPane filesScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
        filesScrollPane.setOverscroll(false, false);
        filesScrollPane.setScrollingDisabled(true, false);
        filesScrollPane.setFadeScrollBars(false);
        filesScrollPane.setCancelTouchFocus(true);
        menuWindow.row().spaceBottom(1f).fill();
        menuWindow.add(filesScrollPane).expand();

        ImageButton.ImageButtonStyle okayButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
        okayButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
        ImageButton okayButton = new ImageButton(okayButtonStyle);
        okayButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");

                // Set when a mod that changes assets is switched on or off
                boolean needsReload = false;

                for (Mod mod : mods) {
                    Actor modRadioListTable = contentTable.findActor("modRadioListTable_" + mod.getId());
                    if (modRadioListTable instanceof RadioListTable) {
                        //noinspection unchecked
                        if (((RadioListTable<Integer>) modRadioListTable).getSelected() == 1) {
                            // The enabled state must be read before enableMod changes it. Only an
                            // actual switch counts, so re-enabling a mod that is already on does
                            // not force a reload.
                            if (mod.needsAssetReload() && !ModsLoader.isModEnabled(mod.getId())) {
                                needsReload = true;
                            }

                            ModsLoader.enableMod(mod.getId());
                        } else {
                            // Likewise, disabling a mod that is already off does not force a
                            // reload.
                            if (mod.needsAssetReload() && ModsLoader.isModEnabled(mod.getId())) {
                                needsReload = true;
                            }

                            ModsLoader.disableMod(mod.getId());
                        }
                    }
                }

                // The mod state is saved before any reload, so the reloaded assets and the saved
                // settings agree.
                Settings.save();

                if (needsReload) {
                    // The reload path never calls settingsMenu. The user lands on the menu screen
                    // instead of back in settings.
                    hideWindowStack(new Action() {
                        @Override
                        public boolean act(float delta) {
                            // With no program, the window stack is hidden and nothing else is
                            // shown.
                            if (program != null) {
                                if (mapScreen != null) {
                                    mapScreen.dispose();
                                    // The disposed map screen is dropped from the program, so
                                    // later code does not reach it through these fields.
                                    mapScreen.program.screen = null;
                                    mapScreen.program.game = null;
                                }

                                // The file cache is cleared and icons are marked for loading
                                // before the screen change, so the menu screen loads assets under
                                // the new mod set.
                                FileManager.clear();
                                IconCategoryLoader.setNeedsLoading();

                                program.setScreen(program.getMenuScreen());
                            }

                            return true;
                        }
                    });
                } else {
                    hideWindowStack(new Action() {
                        @Override
                        public boolean act(float delta) {
                            settingsMenu();
                            messageDialog(T.get("MAIN_MENU_DIALOG_SETTINGS_SAVED"), T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), null);
                            return true;
                        }
                    });
                }
            }
        });
        Hover.tooltip(okayButton, T.get("MENU_MODS_SETTINGS_TOOLTIP_SAVE"));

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
                        settingsMenu();
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(backButton, T.get("MENU_MODS_SETTINGS_TOOLTIP_BACK"));

        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1f).fillX();
        menuWindow.add(windowButtonTable).expandX().padLeft(2f).padRight(2f);
        windowButtonTable.add(backButton);
        windowButtonTable.add().expandX();
        windowButtonTable.add(okayButton);

        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                if (filesScrollPane.getStage() != null) {
                    filesScrollPane.getStage().setScrollFocus(filesScrollPane);
                }
            }
        });
    }

    /**
     * Shows links to news, changelog and credits, with a back button to the main menu. There is no
     * confirm button because nothing is saved here.
     */
    public void aboutMenu() {
        Table contentWrapperTable = new Table();

        Window menuWindow = new Window(T.get("MENU_ABOUT_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);

        contentWrapperTable.row().spaceBottom(1f).fillX();
        contentWrapperTable.add(menuWindow).prefWidth(240f).prefHeight(Math.min(376, uiStage.getHeight() - 10f) - 45);

        Table contentTable = new Table();

        // The style is built as a copy of the skin's shared style, so the icon set here does not
        // alter the skin entry or the other buttons.
        ImageTextButton.ImageTextButtonStyle newsButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
        newsButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("newspaper");
        ImageTextButton newsButton = new ImageTextButton(T.get("MENU_ABOUT_MENU_NEWS"), newsButtonStyle);
        newsButton.getLabel().setAlignment(Align.left);
        newsButton.getLabelCell().expandX().fillX();
        // The new-post count is read once, when this menu is built.
        newsButton.add(new MessageCounter(UiSkin.skin, "message_count_bg", "message_count_digit", NewsManager.getNewPostCount()));
        contentTable.row().spaceBottom(1f);
        contentTable.add(newsButton).left().fillX().expandX();
        newsButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        newsMenu();
                        return true;
                    }
                });
            }
        });

        ImageTextButton.ImageTextButtonStyle changelogButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
        changelogButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("edit");
        ImageTextButton changelogButton = new ImageTextButton(T.get("MENU_ABOUT_MENU_CHANGELOG"), changelogButtonStyle);
        changelogButton.getLabel().setAlignment(Align.left);
        changelogButton.getLabelCell().expandX().fillX();
        contentTable.row().spaceBottom(1f);
        contentTable.add(changelogButton).left().fillX().expandX();
        changelogButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        changelogMenu();
                        return true;
                    }
                });
            }
        });

        ImageTextButton.ImageTextButtonStyle creditsButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
        creditsButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("credits");
        ImageTextButton creditsButton = new ImageTextButton(T.get("MENU_ABOUT_MENU_CREDITS"), creditsButtonStyle);
        creditsButton.getLabel().setAlignment(Align.left);
        creditsButton.getLabelCell().expandX().fillX();
        contentTable.row().spaceBottom(1f);
        contentTable.add(creditsButton).left().fillX().expandX();
        creditsButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        creditsMenu();
                        return true;
                    }
                });
            }
        });

        // This expanding row pushes the buttons to the top of the pane.
        contentTable.row().expandY().fillY();
        contentTable.add().expandY().fillY();

        final ScrollPane filesScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
        filesScrollPane.setOverscroll(false, false);
        filesScrollPane.setScrollingDisabled(true, false);
        filesScrollPane.setFadeScrollBars(false);
        filesScrollPane.setCancelTouchFocus(true);
        menuWindow.row().spaceBottom(1f).fill();
        menuWindow.add(filesScrollPane).expand();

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
                        // The main menu is rebuilt with the program and close callback stored on
                        // this object.
                        mainMenu(program, mainCloseRunnable, false);
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(backButton, T.get("MENU_ABOUT_TOOLTIP_BACK"));

        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1f).fillX();
        menuWindow.add(windowButtonTable).expandX().padLeft(2f).padRight(2f);
        // The empty expanding cell after the button keeps it on the left, since there is no
        // confirm button to balance it.
        windowButtonTable.add(backButton).spaceRight(1f);
        windowButtonTable.add().expandX();

        // The stage check avoids a null dereference if the pane is not on a stage when this
        // callback runs.
        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                if (filesScrollPane.getStage() != null) {
                    filesScrollPane.getStage().setScrollFocus(filesScrollPane);
                }
            }
        });
    }

}
