/*
 * Shows one mail message in a popup and lets the player page through, close or delete messages.
 * The constructor stores the message and the callback, and init builds the window shell and
 * contentTable. drawTab then clears contentTable and rebuilds it through setContents. Each arrow
 * click repeats that drawTab cycle for the newly chosen message. Closing, from the close button or
 * after a delete, goes through close, so the optional callback runs after the base close.
 */
package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.markup.MarkupParser;
import eu.valvavia.officemanagement101.message.Message;
import eu.valvavia.officemanagement101.message.Messages;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.HorizontalGroup;

public class MailPopup extends PopupBase {

    private Messages messages;
    private Message message;
    /**
     * May be null; close only runs it when set.
     */
    private Runnable closeRunnable;
    private MarkupParser markupParser;

    public MailPopup(Table wrapperTable, MapScreen mapScreen, Messages messages, Message message, Runnable closeRunnable) {
        this.messages = messages;
        this.message = message;
        this.closeRunnable = closeRunnable;
        // Built before init and drawTab because setContents uses it to render the sender, the
        // subject and the body.
        markupParser = new MarkupParser(mapScreen, new Color(0x6680a5ff), new Color(0x4a5d77ff));
        // init has to come first, since it creates the contentTable that drawTab clears and fills.
        init(mapScreen, wrapperTable, "mail");
        drawTab();
    }

    @Override
    public void setContents(String tabId) {
        // The count drops only on the first view, so redrawing or revisiting a message already
        // marked read never decrements it again.
        if (message.isNew()) //it no longer is, so remove count
            messages.subNewCount();
        message.setNew(false);

        contentTable.row().top().left();
        Table titleTable = new Table(UiSkin.skin);
        titleTable.setBackground("email_header_bg");
        ImageButton previousButton = new ImageButton(UiSkin.skin, "email_left_arrow");
        previousButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Neighbours come from sorting with the sorter currently selected on the map
                // screen, and the current message is found with equals (identity false). With
                // three messages and the current one at index 0, the previous arrow computes -1
                // and changes nothing.
                SnapshotArray<Message> allMessages = messages.getAll();
                allMessages.sort(mapScreen.selectedSorters.messageSorter.getComparator());
                int index = allMessages.indexOf(message, false);
                if (--index >= 0) {
                    message = allMessages.get(index);
                    drawTab();
                }
            }
        });
        titleTable.add(previousButton);
        ImageButton nextButton = new ImageButton(UiSkin.skin, "email_right_arrow");
        nextButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SnapshotArray<Message> allMessages = messages.getAll();
                allMessages.sort(mapScreen.selectedSorters.messageSorter.getComparator());
                int index = allMessages.indexOf(message, false);
                // With three messages and the current one at index 2, ++index gives 3, which is
                // not below the size of 3, so the last message stays shown.
                if (++index < allMessages.size) {
                    message = allMessages.get(index);
                    drawTab();
                }
            }
        });
        titleTable.add(nextButton);
        Label titleLabel = new Label(T.get("POPUP_EMAIL_HEADER_TITLE"), UiSkin.skin, "title_row");
        titleLabel.setAlignment(Align.center);
        titleTable.add(titleLabel).height(13).expandX().fillX().center();
        ImageButton closeButton = new ImageButton(UiSkin.skin, "email_close_button");
        closeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                close();
            }
        });
        titleTable.add(closeButton).top().right();

        contentTable.add(titleTable).expandX().fillX();

        contentTable.row().top().left();
        Table fieldsTable = new Table(UiSkin.skin);
        fieldsTable.row();
        Label fromLabel = new Label(T.get("POPUP_EMAIL_FROM_LABEL"), UiSkin.skin);
        fieldsTable.add(fromLabel).left().padLeft(1).spaceRight(2);
        Table mailFromTable = new Table(UiSkin.skin);
        mailFromTable.setBackground("email_field_bg");
        HorizontalGroup mailFrom = markupParser.getMarkupHorizontalGroup(message.getFrom(), "default", true, true);
        mailFromTable.add(mailFrom).expandX().fillX();
        fieldsTable.add(mailFromTable).expandX().fillX().spaceBottom(1);
        fieldsTable.row();
        Label dateLabel = new Label(T.get("POPUP_EMAIL_DATE_LABEL"), UiSkin.skin);
        fieldsTable.add(dateLabel).left().padLeft(1).spaceRight(2);
        // Shows the day of the week, then the time's own string form.
        Label mailDate = new Label(message.getTime().getDayOfWeek() + ", " + message.getTime().toString(), UiSkin.skin, "email_field");
        fieldsTable.add(mailDate).expandX().fillX().spaceBottom(1);
        fieldsTable.row();
        Label subjectLabel = new Label(T.get("POPUP_EMAIL_SUBJECT_LABEL"), UiSkin.skin);
        fieldsTable.add(subjectLabel).left().top().padLeft(1).spaceRight(2);
        Table subjectFieldTable = new Table(UiSkin.skin);
        subjectFieldTable.setBackground("email_field_bg");
        // The type icon is added only when the loader has one for this type id; otherwise the
        // subject starts at the left edge of the field.
        if (IconCategoryLoader.getIcon(message.getTypeId()) != null) {
            Image mailTypeImage = new Image(IconCategoryLoader.getIcon(message.getTypeId()));
            subjectFieldTable.add(mailTypeImage).padLeft(-2).top().spaceRight(2);
        }
        HorizontalGroup subjectGroup = markupParser.getMarkupHorizontalGroup(message.getSubject(), "newspaper_content", true, true);
        // Wrapping lets a long subject break onto more lines instead of widening the fields table.
        subjectGroup.wrap(true);
        subjectFieldTable.add(subjectGroup).expandX().fillX();
        fieldsTable.add(subjectFieldTable).expandX().fillX().spaceBottom(1);

        contentTable.add(fieldsTable).expandX().fillX().spaceTop(1).spaceBottom(1);

        contentTable.row().top().left();
        Table mailContentTable = new Table(UiSkin.skin);
        mailContentTable.setBackground("email_content_bg");
        // The body text is the message's toString, rendered as a wrapping markup group.
        mailContentTable.add(markupParser.getMarkupWrappingGroup(message.toString(), 314, 309, "newspaper_content", true, true, false)).top().left().expandX().fillX();
        mailContentTable.row();
        // This empty expanding cell takes up the remaining height, so a short body stays pinned to
        // the top of the pane.
        mailContentTable.add().expand().fill();
        ScrollPane mailContentScrollPane = new ScrollPane(mailContentTable, UiSkin.skin, "email");
        mailContentScrollPane.setOverscroll(false, false);
        // Only vertical scrolling is allowed; the body wraps to the pane width.
        mailContentScrollPane.setScrollingDisabled(true, false);
        mailContentScrollPane.setFadeScrollBars(false);
        // Once a scroll starts, touch focus is taken away from the pane's children.
        mailContentScrollPane.setCancelTouchFocus(true);
        contentTable.add(mailContentScrollPane).expand().fill();

        contentTable.row().top().left();
        Table buttonsTable = new Table(UiSkin.skin);
        buttonsTable.setBackground("email_header_bg");
        buttonsTable.add().expandX().fillX();
        Image deleteButton = new Image(IconCategoryLoader.getIcon("delete"));
        Hover.tooltip(deleteButton, T.get("POPUP_EMAIL_DELETE"));
        buttonsTable.add(deleteButton);

        contentTable.add(buttonsTable).expandX().fillX();

        deleteButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                // The message is deleted by its id, and the popup closes right after, so a deleted
                // message is never left on screen.
                messages.delete(message.getId());
                close();
            }
        });

        // Relies on the popup already being on a stage, because the scroll pane's stage is read to
        // hand it scroll focus for the mouse wheel.
        mailContentScrollPane.getStage().setScrollFocus(mailContentScrollPane);
    }

    @Override
    public void init(MapScreen mapScreen, Table wrapperTable, String popupId) {
        // Sets every field the popup uses from scratch: the update listener map, the active tab,
        // the font, the timer and the window tree.
        updateListeners = new ObjectMap<>();
        this.mapScreen = mapScreen;
        this.popupId = popupId;
        Array<PopupTab> tabs = this.mapScreen.campaign.getCurrentLevel().getPopupTabs(this.popupId);
        // setContents here never reads its tab id, so this choice only decides what activeTab
        // holds.
        if (tabs.size > 0) { //always choose first tab
            activeTab = tabs.first().getId();
        } else { //just in case no tabs exist
            activeTab = "";
        }
        this.wrapperTable = wrapperTable;
        font = UiSkin.skin.getFont("default");
        updateTimer = 0;

        // Clearing first leaves this popup as the only content of the wrapper.
        this.wrapperTable.clear();

        mainWindow = new Window("", UiSkin.skin.get("email", Window.WindowStyle.class));
        mainWindow.setMovable(false);
        mainWindow.row().expand();
        Table contentWrapperTable = new Table();
        contentWrapperTable.row();
        contentWrapperTable.add(contentTable = new Table()).top().left().expand().fill();
        mainWindow.add(contentWrapperTable).fill();
        // The Stack layers dialogTable over mainWindow, so dialogs are drawn on top of the mail.
        Stack mainStack = new Stack();
        mainStack.add(mainWindow);
        dialogTable = new Table();
        mainStack.add(dialogTable);

        this.wrapperTable.row().expandX();
        // The negative pads pull the popup 4 units past the top of the wrapper and 1 unit past the
        // bottom, with a minimum height of 170.
        this.wrapperTable.add(mainStack).fill().padTop(-4).padBottom(-1).minHeight(170);
    }

    /**
     * Draws the content of the currently active tab
     */
    @Override
    public void drawTab() {
        // Without this clear, every redraw would add another full set of rows under the old ones.
        contentTable.clear();
        setContents(activeTab);
    }

    @Override
    public void close() {
        // The base close runs before the callback, so the callback sees the popup already closed.
        super.close();
        if (closeRunnable != null) {
            closeRunnable.run();
        }
    }

}
