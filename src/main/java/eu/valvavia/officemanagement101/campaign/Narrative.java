/*
 * Holds a multi-page story message stamped with game time and wall-clock time, shows it page by
 * page in a popup dialog on the map screen, and saves it through Kryo. show opens the dialog for
 * the next page and changes the map's time state. The Continue button then swaps pages in place
 * until the last one closes the dialog and restores the time state. Each page passes through
 * parseText, which strips inline tags, applies their effects to the player company and current
 * level, and lists added goals and money as animated note rows. compareTo orders messages newest
 * first.
 */
package eu.valvavia.officemanagement101.campaign;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.menu.PopupDialog;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.ui.actions.ExtendedActions;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Narrative implements Comparable<Narrative>, KryoSerializable {
    /**
     * Pages of the message, one per dialog step; each may contain the tags that parseText handles.
     */
    private String[] text;
    /**
     * Game time and real time at creation; compareTo uses the real time only to break ties in game
     * minutes.
     */
    private GameDateTime gameDateTimeStamp;
    private Date timeStamp;
    /**
     * Both show-state flags flip together once the last page is dismissed or the text turns out to
     * be empty.
     */
    private boolean hasBeenShown;
    private boolean waitingToShow;
    private boolean forceDisplay;
    /**
     * Set by a <SKIP_DAY> tag on the current page and acted on when that page is dismissed.
     */
    private boolean skipDay;
    /**
     * Index of the page on screen, or -1 when the dialog is not open. show and the click handler
     * pre-increment it, so the first page shown is 0.
     */
    private int textPosition;
    
    /**
     * textPosition is not part of the serialized data, so an object filled by read keeps the -1
     * set here.
     */
    public Narrative() {
        this.textPosition = -1;
    }
    
    /**
     * A plain message is queued to show and is not forced.
     */
    public Narrative(String[] text) {
        this(text, true, false);
    }
    
    public Narrative(String[] text, boolean show, boolean forceDisplay) {
        this.gameDateTimeStamp = new GameDateTime(MainDateTime.dateTime);
        this.timeStamp = new Date();
        this.text = text;
        this.hasBeenShown = false;
        this.waitingToShow = show;
        this.textPosition = -1;
        this.setForceDisplay(forceDisplay);
        this.skipDay = false;
    }
    
    public GameDateTime getGameDateTimeStamp() {
        return this.gameDateTimeStamp;
    }
    
    public String[] getText() {
        return this.text;
    }
    
    public boolean hasBeenShown() {
        return this.hasBeenShown;
    }
    
    public boolean isWaitingToShow() {
        return this.waitingToShow;
    }
    
    public boolean isForcingDisplaying() {
        return this.forceDisplay;
    }
    public void setForceDisplay(boolean forceDisplay) {
        this.forceDisplay = forceDisplay;
    }
    
    /**
     * Keeps a note row hidden for 1 + iteration seconds, so rows appear one second apart: the
     * first after 1s, the third after 3s.
     */
    private Action notesRowAction(int iteration) {
        return Actions.sequence(Actions.hide(), Actions.delay(1f + 1f * iteration), Actions.show());
    }
    
    /**
     * Applies and removes each tag kind in turn, and each pass works on text already stripped by
     * the earlier passes. It returns what remains for the speech label. The effects run on every
     * call, so parsing the same page twice adds its money again. The patterns are non-greedy, so
     * "<GOAL:a><GOAL:b>" yields the ids a and b.
     */
    public String parseText(final MapScreen mapScreen, Table notesTable, String narrativeText) {
        // Shared by goal rows and money rows, so the appearance delays keep counting up across
        // both kinds.
        int iteration = 0;
        String narrativeTextAfterParsing = new String(narrativeText);
        Pattern pattern;
        Matcher matcher;
        
        pattern = Pattern.compile("<GOAL:(.+?)>");
        matcher = pattern.matcher(narrativeTextAfterParsing);
        while (matcher.find()){
            Goal goal = mapScreen.getPlayerCompany().getGoal(matcher.group(1));
            // Unknown goal ids and goals that are already enabled are only stripped, with no note
            // row.
            if (goal != null && !goal.isEnabled()) {
                goal.enable();
                
                notesTable.setVisible(true);
                notesTable.row();
                Image image = new Image(UiSkin.skin.getRegion("target_icon"));
                notesTable.add(image).center().top().spaceRight(2);
                
                Label labelTitle = new Label(T.get("New goal added") + ":", UiSkin.skin);
                notesTable.add(labelTitle).left().top().spaceRight(2);
                
                Label labelText = new Label(goal.toString(), UiSkin.skin);
                labelText.setWrap(true);
                notesTable.add(labelText).expandX().fillX().left().top();
                
                image.addAction(notesRowAction(iteration));
                labelTitle.addAction(notesRowAction(iteration));
                labelText.addAction(notesRowAction(iteration));
                
                iteration++;
            }
        }
        narrativeTextAfterParsing = narrativeTextAfterParsing.replaceAll("<GOAL:(.+?)>", "");
        
        pattern = Pattern.compile("<MONEY_ADD:(.+?)>");
        matcher = pattern.matcher(narrativeTextAfterParsing);
        while (matcher.find()){
            int add = 0;
            // A non-integer amount makes parseInt throw NumberFormatException out of parseText.
            // Zero or negative amounts are stripped without effect.
            add = Integer.parseInt(matcher.group(1));
            if (add > 0) {
                notesTable.setVisible(true);
                notesTable.row();
                Image image = new Image(UiSkin.skin.getRegion("money_icon"));
                notesTable.add(image).center().top().spaceRight(2);
                Label labelTitle = new Label(T.get("Money added") + ":", UiSkin.skin);
                notesTable.add(labelTitle).left().top().spaceRight(2);
                Label labelText = new Label(Integer.toString(add), UiSkin.skin, "dialog_money");
                notesTable.add(labelText).expandX().fillX().left().top();
                
                mapScreen.getPlayerCompany().addMoney(add);
                
                image.addAction(notesRowAction(iteration));
                labelTitle.addAction(notesRowAction(iteration));
                labelText.addAction(notesRowAction(iteration));
                
                iteration++;
            }
        }
        narrativeTextAfterParsing = narrativeTextAfterParsing.replaceAll("<MONEY_ADD:(.+?)>", "");
        
        // This only records the flag; the day is skipped when the reader dismisses this page.
        if (narrativeTextAfterParsing.contains("<SKIP_DAY>"))
            this.skipDay = true;
        narrativeTextAfterParsing = narrativeTextAfterParsing.replaceAll("<SKIP_DAY>", "");
        
        pattern = Pattern.compile("<SET_BOOLEAN_TRUE:(.+?)>");
        matcher = pattern.matcher(narrativeTextAfterParsing);
        while (matcher.find()){
            // Each match sets the named flag on the campaign's current level, and the next pass
            // clears flags to false the same way.
            mapScreen.campaign.getCurrentLevel().setBoolean(matcher.group(1), true);
        }
        narrativeTextAfterParsing = narrativeTextAfterParsing.replaceAll("<SET_BOOLEAN_TRUE:(.+?)>", "");
        
        pattern = Pattern.compile("<SET_BOOLEAN_FALSE:(.+?)>");
        matcher = pattern.matcher(narrativeTextAfterParsing);
        while (matcher.find()){
            mapScreen.campaign.getCurrentLevel().setBoolean(matcher.group(1), false);
        }
        narrativeTextAfterParsing = narrativeTextAfterParsing.replaceAll("<SET_BOOLEAN_FALSE:(.+?)>", "");
        
        return narrativeTextAfterParsing;
    }
    
    /**
     * Each call shows the next page. A call past the last page only resets the state and returns
     * without opening a dialog.
     */
    public void show(final MapScreen mapScreen, Table wrapperTable) {
        if (this.text.length > 0){
            this.textPosition++;
        
            if (this.textPosition > this.text.length - 1) {
                this.hasBeenShown = true;
                this.waitingToShow = false;
                this.textPosition = -1;
                return;
            }

            // The time state before opening is captured so that the final click can restore it
            // after it is set to 1 for the dialog.
            final byte previousTimeState = mapScreen.timeState;
            mapScreen.setTimeState((byte) 1);
            final PopupDialog dialog = new PopupDialog(wrapperTable, 300);
            Table contentTable = dialog.getContentTable();

            contentTable.row();
            final Table speechTable = new Table();
            contentTable.add(speechTable).expandX().fillX().left();

            contentTable.row();
            // Notes start hidden and only become visible when parseText adds rows.
            final Table notesTable = dialog.addHighlight(1f);
            notesTable.setClip(true);
            notesTable.setVisible(false);
            notesTable.setTransform(true);

            ImageButton.ImageButtonStyle imageFaceButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("char_photo", Button.ButtonStyle.class));
            imageFaceButtonStyle.imageUp = new TextureRegionDrawable(UiSkin.skin.getRegion("woman_face"));
            ImageButton imageFaceButton = new ImageButton(imageFaceButtonStyle);
            speechTable.add(imageFaceButton).top().spaceRight(2);

            // Parsing happens while the label is built, so its note rows already exist when the
            // table is packed below.
            final Label textLabel = dialog.SpeechLabel(mapScreen, this.parseText(mapScreen, notesTable, this.text[this.textPosition]));
            final Cell<Label> textLabelCell = speechTable.add(textLabel).minWidth(254).minHeight(17).expandX().fillX().top().left();

            // The notes cell is packed at height 0 and then animated to 15 per row plus 11, so two
            // rows give 41.
            contentTable.getCell(notesTable).height(0f);
            contentTable.pack();
            if (notesTable.getRows() > 0)
                notesTable.addAction(ExtendedActions.heightTo((float)notesTable.getRows() * 15f + 4f + 7f, 0.1f));

            final TextButton confirmButton = dialog.addButton(T.get("Continue"));

            // A one-page message shows Close from the start.
            if (this.textPosition == this.text.length - 1)
                confirmButton.setText(T.get("Close"));

            // Any listeners the button already has are removed, so a click runs only the handler
            // below.
            confirmButton.clearListeners();
            confirmButton.addListener(new ClickListener() {
                // The target time returned by mapScreen.skipDay, kept across clicks so the next
                // page can show it as a note row.
                GameDateTime skipToDateTime = null;
                @Override
                public void clicked(InputEvent event, float x, float y) {

                    // Not yet on the last page, so the page advances in place instead of the
                    // dialog closing.
                    if (textPosition < text.length - 1) {

                        final Runnable narrativeWrapperRunnable = new Runnable() {
                            public void run() {
                                confirmButton.addAction(Actions.sequence(Actions.scaleTo(0.2f, 0.2f, 0.1f), Actions.hide()));
                                textPosition++;
                                // The notes height before the swap becomes the starting height of
                                // the next animation, so the box does not jump.
                                float previousHeight = notesTable.getHeight();

                                final Runnable narrativeRunnable = new Runnable() {
                                    public void run() {
                                        notesTable.clear();

                                        // The next page's notes replace the old ones in the same
                                        // table, and its text goes into the existing label cell.
                                        textLabelCell.setActor(dialog.SpeechLabel(mapScreen, parseText(mapScreen, notesTable, text[textPosition])));

                                        // After a skip, a time note is appended behind the page's
                                        // own rows, with the current row count as its delay index,
                                        // so after two rows it appears at 3s. The flag is then
                                        // cleared, so the note is shown once.
                                        if (skipDay && skipToDateTime != null) {
                                            int rows = notesTable.getRows();
                                            notesTable.setVisible(true);
                                            notesTable.row();
                                            Image image = new Image(UiSkin.atlas.findRegion("time_icon", 3));
                                            notesTable.add(image).center().top().spaceRight(2);
                                            
                                            Label labelTitle = new Label(T.get("Fast forwarded time to") + ":", UiSkin.skin);
                                            notesTable.add(labelTitle).left().top().spaceRight(2);
                                
                                            Label labelText = new Label(skipToDateTime.toString(), UiSkin.skin);
                                            notesTable.add(labelText).expandX().fillX().left().top();

                                            image.addAction(notesRowAction(rows));
                                            labelTitle.addAction(notesRowAction(rows));
                                            labelText.addAction(notesRowAction(rows));

                                            skipDay = false;
                                        }
                                        contentTable.getCell(notesTable).height(previousHeight);
                                        contentTable.pack();

                                        // With no rows, the notes shrink to zero and are hidden.
                                        if (notesTable.getRows() > 0)
                                            notesTable.addAction(ExtendedActions.heightTo((float)notesTable.getRows() * 15f + 4f + 7f, 0.1f));
                                        else
                                            notesTable.addAction(Actions.sequence(ExtendedActions.heightTo(0f, 0.1f), Actions.hide()));

                                        if (textPosition == text.length - 1)
                                            confirmButton.setText(T.get("Close"));

                                        confirmButton.addAction(Actions.sequence(Actions.delay(0.1f), Actions.show(), Actions.scaleTo(1f, 1f, 0.5f, Interpolation.bounceOut)));
                                    }
                                };
                                // Old note rows slide up by their combined height over half a
                                // second, and the new page is built only after that delay; with no
                                // rows it is built at once.
                                if (notesTable.getRows() > 0) {
                                    for (Actor a : notesTable.getChildren()) {
                                        a.clearActions();
                                        a.addAction(Actions.moveBy(0f, (float)notesTable.getRows() * 15f, 0.5f, Interpolation.exp5In));
                                    }
                                    notesTable.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(narrativeRunnable)));
                                }
                                else
                                    narrativeRunnable.run();
                            }
                        };

                        // A pending skip hands the page change to mapScreen.skipDay instead of
                        // running it here, so the next page appears only if skipDay invokes the
                        // runnable. The current text is blanked in the meantime.
                        if (skipDay) {
                            skipToDateTime = mapScreen.skipDay(narrativeWrapperRunnable);
                            textLabelCell.getActor().clearActions();
                            textLabelCell.getActor().setText("");
                        }
                        else
                            narrativeWrapperRunnable.run();
                    }
                    else {
                        // On the last page a pending skip runs without a callback, and no time
                        // note is shown because the dialog closes.
                        if (skipDay) {
                            skipToDateTime = mapScreen.skipDay();
                            skipDay = false;
                        }
                        // Restoring the saved time state and resetting the position lets a later
                        // show start again from page 0.
                        mapScreen.setTimeState(previousTimeState);
                        dialog.close();
                        hasBeenShown = true;
                        waitingToShow = false;
                        textPosition = -1;
                    }
                }
            });
            dialog.show();
        }
        else {
            // An empty text array counts as shown at once, with no dialog and no change to the
            // time state.
            this.hasBeenShown = true;
            this.waitingToShow = false;
            return;
        }
    }

    /**
     * Orders by game minutes in descending order, newest first, and equal minutes fall back to the
     * Date stamps, also newest first. Comparing a stamp at 540 minutes to one at 600 gives 600 -
     * 540 = 60, so the older one sorts after.
     */
    @Override
    public int compareTo(Narrative compare) {
        if (compare.gameDateTimeStamp.getTotalMinutes() == this.gameDateTimeStamp.getTotalMinutes())
            return compare.timeStamp.compareTo(this.timeStamp);
        return compare.gameDateTimeStamp.getTotalMinutes() - this.gameDateTimeStamp.getTotalMinutes();
    }

    /**
     * Writes the page count, the pages, both timestamps and four flags; textPosition is not
     * written.
     */
    @Override
    public void write(Kryo kryo, Output output) {
        output.writeInt(this.text.length);
        for (int i = 0; i < this.text.length; i++)
            output.writeString(this.text[i]);
        
        kryo.writeObject(output, this.gameDateTimeStamp);
        kryo.writeObject(output, this.timeStamp);
        
        output.writeBoolean(this.hasBeenShown);
        output.writeBoolean(this.waitingToShow);
        output.writeBoolean(this.forceDisplay);
        output.writeBoolean(this.skipDay);
    }

    /**
     * Mirrors write field by field, so changing one order without the other misaligns every later
     * value.
     */
    @Override
    public void read(Kryo kryo, Input input) {
        this.text = new String[input.readInt()];
        for (int i = 0; i < this.text.length; i++)
            this.text[i] = input.readString();
        
        this.gameDateTimeStamp = kryo.readObject(input, GameDateTime.class);
        this.timeStamp = kryo.readObject(input, Date.class);
        
        this.hasBeenShown = input.readBoolean();
        this.waitingToShow = input.readBoolean();
        this.forceDisplay = input.readBoolean();
        this.skipDay = input.readBoolean();
    }
}
