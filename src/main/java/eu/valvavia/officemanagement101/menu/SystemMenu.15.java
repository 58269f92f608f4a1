package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.expansions.ModsLoader;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.saving.SaveFile;
import eu.valvavia.officemanagement101.saving.SaveFileInfo;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.screenshot.ScreenShot;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.skin.UiSkin;

public class SystemMenu {
    private Stage uiStage;
    private Table backgroundTable;
    private Stack mainMenuStack;
    private Stack windowStack;
    private boolean active;
    private MapScreen mapScreen;
    private OfficeManagement101 program;
    private Runnable mainCloseRunnable;

    /**
     * Builds the save list entry: name, campaign, game date, company and money, player and level,
     * then required mods, each on its own row. Falls back to the bare file name when no info can
     * be read.
     */
    private Table generateSaveFileEntryContentTable(SaveFile saveFile) {

        SaveFileInfo saveFileInfo = SaveLoad.getSaveGameInfo(saveFile.fileName);

        boolean informationSet = false;

        // Table with save game information.
        Table entryContentTable = new Table();

        if (saveFileInfo != null && saveFileInfo.isSet()) {

            informationSet = true;

            // --- Save game name.

            entryContentTable.row();

            Table entryTitleTable = new Table();

            Label temp = new Label(saveFileInfo.getName(), UiSkin.skin, "title_row");

            entryTitleTable.add(temp).expandX().fillX();

            entryContentTable.add(entryTitleTable).expandX().fillX();

            // --- Campaign name and version.

            if (saveFileInfo.getCampaignName() != null && !saveFileInfo.getCampaignName().equals("")) {

                entryContentTable.row();

                Table entryCampaignTable = new Table();

                temp = new Label(saveFileInfo.getCampaignName(), UiSkin.skin, "title_secondary_row");

                entryCampaignTable.add(temp).expandX().fillX();

                // The campaign version is shown only beside a non-empty campaign name.
                if (saveFileInfo.getCampaignVersion() != null && !saveFileInfo.getCampaignVersion().equals("")) {

                    temp = new Label(T.get("MENU_SAVE_SAVEGAME_CAMPAIGN_VERSION_STRING", saveFileInfo.getCampaignVersion()), UiSkin.skin, "title_secondary_row");

                    entryCampaignTable.add(temp);
                }

                entryContentTable.add(entryCampaignTable).expandX().fillX();
            }

            // --- Game date.

            entryContentTable.row();

            temp = new Label(saveFileInfo.getGameDateTime().toString(), UiSkin.skin, "title_secondary_row");

            entryContentTable.add(temp).expandX().fillX();

            // --- Company name and money.

            entryContentTable.row();

            Table entryCompanyTable = new Table();

            temp = new Label(saveFileInfo.getPlayerCompanyName(), UiSkin.skin, "title_secondary_row");

            entryCompanyTable.add(temp).expandX().fillX();

            temp = new Label("$" + T.getNumber(saveFileInfo.getPlayerCompanyMoney()), UiSkin.skin, "title_secondary_row");

            entryCompanyTable.add(temp);

            entryContentTable.add(entryCompanyTable).expandX().fillX();

            // --- Player name and level.

            entryContentTable.row();

            Table entryCeoTable = new Table();

            temp = new Label(saveFileInfo.getPlayerName(), UiSkin.skin, "title_secondary_row");

            entryCeoTable.add(temp).expandX().fillX();

            temp = new Label(T.get("MENU_SAVE_SAVEGAME_PLAYER_LEVEL_STRING", Integer.valueOf(saveFileInfo.getPlayerLevel())), UiSkin.skin, "title_secondary_row");

            entryCeoTable.add(temp);

            entryContentTable.add(entryCeoTable).expandX().fillX();

            // --- Required mods.

            Array<String[]> requiredMods = saveFileInfo.getRequiredMods();
            if (requiredMods != null && requiredMods.size > 0) {

                entryContentTable.row();

                Table entryModsTable = new Table();

                entryModsTable.add(new Image(IconCategoryLoader.getIcon("engineering")));

                temp = new Label(T.get("MENU_SAVE_MODS_LABEL"), UiSkin.skin, "title_row");

                entryModsTable.add(temp).expandX().fillX();

                for (String[] requiredMod : requiredMods) {

                    entryModsTable.row();

                    // Index 0 of each required mod is the value passed to ModsLoader.isModEnabled;
                    // the format string receives indexes 2, 0 and 1 in that order.
                    String text = T.get("MENU_SAVE_MOD_STRING", requiredMod[2], requiredMod[0], requiredMod[1]);

                    // Mods that are not enabled get the error style, a fail icon and a tooltip
                    // warning; wrapping keeps long entries within the row width.
                    if (!ModsLoader.isModEnabled(requiredMod[0])) {

                        temp = new Label(text, UiSkin.skin, "title_error_row");

                        temp.setWrap(true);

                        Hover.tooltip(temp, T.get("MENU_SAVE_TOOLTIP_MOD_NOT_FOUND_WARNING"));

                        entryModsTable.add(new Image(IconCategoryLoader.getIcon("fail")));

                        entryModsTable.add(temp).expandX().fillX();

                    } else {

                        temp = new Label(text, UiSkin.skin, "title_secondary_row");

                        temp.setWrap(true);

                        entryModsTable.add(new Image(IconCategoryLoader.getIcon("done")));

                        entryModsTable.add(temp).expandX().fillX();
                    }
                }

                entryContentTable.add(entryModsTable).expandX().fillX();
            }
        }

        // Show just file name if no information was set.
        if (!informationSet) {

            // Reached when the info is null or not set.
            Table entryTitleTable = new Table();

            Label temp = new Label(saveFile.fileName, UiSkin.skin, "title_row");

            entryTitleTable.add(temp).expandX().fillX();

            entryContentTable.add(entryTitleTable).expandX().fillX();
        }

        return entryContentTable;
    }

    public void resize(int width, int height) {
        // Reposition main menu stack.
        if (mainMenuStack != null) {

            // Centres horizontally using the stage width rather than the passed size, e.g. stage
            // 1280 and stack 400 give x = 440; the y position is left unchanged.
            mainMenuStack.setX(uiStage.getWidth() / 2f - mainMenuStack.getWidth() / 2f);

            mainMenuStack.layout();

        }

        // Reposition window stack.
        if (windowStack != null) {

            windowStack.setX(uiStage.getWidth() / 2f - windowStack.getWidth() / 2f);

            windowStack.layout();
        }
    }

    /**
     * Forwards with value3 set to 0.
     */
    public boolean processInput(int deviceId, byte type, int component, int value1, float value2) {
        return processInput(deviceId, type, component, value1, value2, 0f);
    }

    /**
     * Cancel and screenshot are checked independently, so one input bound to both closes the menu
     * and saves a screenshot.
     */
    public boolean processInput(int deviceId, byte type, int component, int value1, float value2, float value3) {

        boolean processed = false;

        if (Settings.getControlSetting("controlCancel").hasValue(deviceId, type, component, value1, value2)) {

            close();

            processed = true;
        }

        if (Settings.getControlSetting("controlScreenshot").hasValue(deviceId, type, component, value1, value2)) {

            ScreenShot.save();

            processed = true;
        }

        return processed;
    }

    public void close() {
        close(false);
    }

    /**
     * When the main menu is showing, closing hides it and leaves the menus; when a window is open
     * on top of it, closing hides that window and returns to the main menu unless exitMenus is
     * true.
     */
    public void close(boolean exitMenus) {
        Hover.close(Hover.actor);

        if (mainMenuStack != null) {

            hideMenuStack(new Action() {
                @Override
                public boolean act(float delta) {

                    if (mainCloseRunnable != null) {
                        mainCloseRunnable.run();
                    }

                    if (backgroundTable != null) {
                        backgroundTable.remove();
                        backgroundTable = null;
                    }

                    // With no map screen behind the menu there is nothing to return to, so closing
                    // the main menu quits the application.
                    if (mapScreen == null) {
                        Gdx.app.exit();
                    }

                    // Returning true ends the action, so this cleanup runs only once, after the
                    // stack has been hidden.
                    return true;
                }
            });

        } else if (windowStack != null) {

            hideWindowStack(new Action() {
                @Override
                public boolean act(float delta) {

                    if (exitMenus) {

                        // The menus are marked inactive and the main menu stack is cleared only
                        // when a close callback is set.
                        if (mainCloseRunnable != null) {
                            active = false;
                            mainMenuStack = null;

                            mainCloseRunnable.run();
                        }

                        if (backgroundTable != null) {
                            backgroundTable.remove();
                            backgroundTable = null;
                        }

                        if (mapScreen == null) {
                            Gdx.app.exit();
                        }

                    } else {

                        // Rebuilds the main menu with the same callback, so a later close still
                        // reaches it.
                        mainMenu(program, mainCloseRunnable, false);
                    }

                    return true;
                }
            });

        }
    }
}
