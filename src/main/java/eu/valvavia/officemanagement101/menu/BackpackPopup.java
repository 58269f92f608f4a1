/*
 * Builds a popup that shows each item in a character's backpack as a thumbnail button with a
 * tooltip, followed by buttons to add paperwork and to close. The constructor stores the character
 * and close callback, then calls init to build the window layout and pick the active tab, then
 * calls drawTab. drawTab clears the content table and calls setContents, which rebuilds every row
 * from the backpack's current contents. Adding paperwork changes the backpack and redraws through
 * drawTab, and close runs the base close before the optional callback.
 */
package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.issue.Issue;
import eu.valvavia.officemanagement101.issue.IssueManager;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.room.FurnitureItem;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.ui.WrappingGroup;

/**
 * A popup dialog that shows a characters backpack contents and allows to interact with them.
 */
public class BackpackPopup extends PopupBase {
    private Runnable closeRunnable;

    private GameCharacter character;

    /**
     * Both fields are assigned before init and drawTab because setContents reads the character
     * while the constructor is still running.
     */
    public BackpackPopup(Table wrapperTable, MapScreen mapScreen, GameCharacter character, Runnable closeRunnable) {
        this.closeRunnable = closeRunnable;
        this.character = character;

        init(mapScreen, wrapperTable, "backpack");
        drawTab();
    }

    /**
     * Creates and adds content actors to the dialog.
     *
     * @param tabId Id of the tab these settings apply to. If empty then applies to non tab popups.
     */
    @Override
    public void setContents(String tabId) {
        // The list is read again on every redraw, so items added through the paperwork button
        // appear after drawTab runs.
        SnapshotArray<FurnitureItem> items = character.getBackpackContents();

        WrappingGroup backpackWrappingGroup = new WrappingGroup();
        backpackWrappingGroup.space(1f);
        for (FurnitureItem furnitureItem : items) {
            // Each item gets its own style copied from the skin's char_photo button style, because
            // imageUp differs per item and a shared style would show the same thumbnail on every
            // button.
            ImageButton.ImageButtonStyle furnitureImageButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("char_photo", Button.ButtonStyle.class));
            furnitureImageButtonStyle.imageUp = new TextureRegionDrawable(furnitureItem.getFurnitureBase().getThumbnail());
            ImageButton furnitureImageButton = new ImageButton(furnitureImageButtonStyle);

            if (furnitureItem.hasIssues()) {
                // Each issue appends a leading space, so an item with one issue X in state S gets
                // the tooltip "item  [X:S]" with two spaces after the item text.
                String issueString = "";
                for (Issue issue : furnitureItem.getIssues()) {
                    issueString += " [" + issue.toString() + ":" + issue.getState() + "]";
                }
                Hover.tooltip(furnitureImageButton, furnitureItem.toString() + " " + issueString);
            } else {
                Hover.tooltip(furnitureImageButton, furnitureItem.toString());
            }

            backpackWrappingGroup.addActor(furnitureImageButton);
        }
        // The first row holds the item group and the second row is an empty expanding cell, which
        // pushes the button row to the bottom of the popup.
        contentTable.row().top().left().expandX().fillX();
        contentTable.add(backpackWrappingGroup).pad(2f);

        contentTable.row();
        contentTable.add().expand().fill();

        contentTable.row();
        Table buttonTable = new Table(UiSkin.skin);

        TextButton addPaperworkButton = new TextButton(T.get("POPUP_BACKPACK_ADD_PAPERWORK_BUTTON"), UiSkin.skin);
        buttonTable.add(addPaperworkButton);

        TextButton closeButton = new TextButton(T.get("POPUP_BACKPACK_CLOSE_BUTTON"), UiSkin.skin);
        buttonTable.add(closeButton);

        contentTable.add(buttonTable).padBottom(2f);

        addPaperworkButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // When addToBackpack returns null, no issue is created, but the tab is still
                // redrawn.
                FurnitureItem paperwork = character.addToBackpack("objects", "small_paperwork");
                if (paperwork != null) {
                    // The same issue object is attached both to the paperwork and, when one
                    // exists, to the character's project task.
                    Issue issue = IssueManager.newIssue();
                    paperwork.addIssue(issue);
                    paperwork.setCompany(character.getCompany());

                    if (character.getProjectTask() != null) {
                        character.getProjectTask().addIssue(issue);
                    }
                }
                drawTab();
            }
        });

        closeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        });

    }

    /**
     * Prepares the main window and the content table.
     *
     * @param mapScreen    The game screen this popup is shown on.
     * @param wrapperTable The popup is added to this table.
     * @param popupId      The id of the popup used to load the tabs from the level.
     */
    @Override
    public void init(MapScreen mapScreen, Table wrapperTable, String popupId) {
        // Overrides the base setup: it starts with a fresh listener map and reads the tab list of
        // the current level for this popup id.
        this.updateListeners = new ObjectMap<String, ObjectMap<String, PopupUpdateListener>>();
        this.mapScreen = mapScreen;
        this.popupId = popupId;

        Array<PopupTab> tabs = this.mapScreen.campaign.getCurrentLevel().getPopupTabs(this.popupId);

        // When the level defines no tabs, the active tab becomes the empty string, which
        // setContents treats as the non-tab case.
        if (tabs.size > 0) {
            activeTab = tabs.first().getId();
        } else {
            activeTab = "";
        }

        this.wrapperTable = wrapperTable;
        this.font = UiSkin.skin.getFont("default");
        this.updateTimer = 0f;

        // Clearing the wrapper makes this popup replace whatever that table showed before.
        this.wrapperTable.clear();

        this.mainWindow = new Window("", UiSkin.skin.get("dialog", Window.WindowStyle.class));

        this.mainWindow.setMovable(false);
        this.mainWindow.row().expand();

        final Table contentWrapperTable = new Table();
        contentWrapperTable.row();
        // contentTable is assigned inside the add call, and drawTab and setContents depend on this
        // table.
        contentWrapperTable.add(this.contentTable = new Table()).top().left().expand().fill();
        this.mainWindow.add(contentWrapperTable).fill();

        // The Stack layers dialogTable on top of the main window, so content placed in dialogTable
        // covers the window.
        Stack mainStack = new Stack();
        mainStack.add(this.mainWindow);
        this.dialogTable = new Table();
        mainStack.add(dialogTable);

        this.wrapperTable.row().expand();
        this.wrapperTable.add(mainStack).fill().padTop(-4f).padBottom(-1f);
    }

    @Override
    public void drawTab() {
        // Clearing first is required because setContents only appends rows, and redrawing without
        // it would stack duplicate rows.
        this.contentTable.clear();
        setContents(activeTab);
    }

    @Override
    public void close() {
        // The callback runs only after the base close has finished.
        super.close();
        if (closeRunnable != null) {
            closeRunnable.run();
        }
    }
}
