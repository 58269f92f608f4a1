/*
 * Builds a popup for editing one character's wage. The header shows the character's photo,
 * occupation and name, plus a loyalty bar. The body has a digits-only wage field, six step buttons
 * and a reset button. Any change to the field refreshes the loyalty bar as a preview of
 * satisfaction at the entered wage. If a MapScreen is given, the constructor saves its time state
 * and sets it to 1, and close() restores it. OK writes the wage back (subject to the level check)
 * and runs the optional callback; both OK and Cancel finish through close().
 */
package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.ExtendedTextField;

public class WageDialog {

    private PopupDialog dialog;
    /**
     * -1 means "no saved time state". close() restores the map screen only when this holds a real
     * value, then resets it to -1 so the restore happens at most once.
     */
    private byte previousTimeState = -1;
    /**
     * Stays null when built without a map screen; then the time state is never touched and OK
     * always applies the wage.
     */
    private MapScreen mapScreen;

    public WageDialog(Table dialogWrapperTable, GameCharacter character) {
        this(dialogWrapperTable, character, null, null);
    }

    public WageDialog(Table dialogWrapperTable, GameCharacter character, MapScreen mapScreen) {
        this(dialogWrapperTable, character, mapScreen, null);
    }

    public WageDialog(Table dialogWrapperTable, GameCharacter character, Runnable closeRunnable) {
        this(dialogWrapperTable, character, null, closeRunnable);
    }

    /**
     * The other three constructors delegate here, passing null for the map screen and/or close
     * callback they omit.
     */
    public WageDialog(Table dialogWrapperTable, final GameCharacter character, MapScreen mapScreen, final Runnable closeRunnable) {
        if (mapScreen != null) {
            this.mapScreen = mapScreen;

            // On a freshly built object this is always -1, so the current state is captured before
            // setTimeState overwrites it.
            if (this.previousTimeState == -1) {
                this.previousTimeState = mapScreen.timeState;
                mapScreen.setTimeState((byte) 1);
            }
        }

        this.dialog = new PopupDialog(dialogWrapperTable, 280);

        Table contentTable = this.dialog.getContentTable();
        contentTable.row();
        Table headerTable = new Table();

        // Builds a new ImageButtonStyle from the skin's "char_photo" button style, so assigning
        // the thumbnail as imageUp affects only this button.
        ImageButton.ImageButtonStyle charImageButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("char_photo", Button.ButtonStyle.class));
        charImageButtonStyle.imageUp = new TextureRegionDrawable(character.getThumbnail());
        ImageButton charImageButton = new ImageButton(charImageButtonStyle);
        headerTable.add(charImageButton).spaceRight(2f);

        Table rightTable = new Table();
        // The bracketed hex tags are libGDX colour markup; they colour the occupation and name
        // differently when the skin font has markup enabled.
        Label characterNameLabel = new Label("[#663830]" + character.getMainOccupation().shortString() + " [#8F563B]" + character.toString() + "[#663830]", UiSkin.skin);
        rightTable.add(characterNameLabel).expandX().fillX().spaceBottom(2f);
        rightTable.row();
        // Satisfaction is the loyalty stat plus the bonus from the current wage, clamped to
        // 0..loyalty cap and floored. Example: loyalty 40 and bonus 15 give 55, which lands in the
        // green band below.
        float satisfactionValue = character.getStat("loyalty") + character.getSatisfactionBonusFromWage(character.getWage());
        satisfactionValue = MathUtils.floor(MathUtils.clamp(satisfactionValue, 0, character.getStatCap("loyalty")));
        int redValue = 0;
        int yellowValue = 0;
        int greenValue = 0;
        // Exactly one of the three band values gets the satisfaction; the other two stay 0. The
        // bounds are inclusive: 25 is red, 26 to 50 is yellow, 51 and above is green.
        if (satisfactionValue <= 25) {
            redValue = MathUtils.floor(satisfactionValue);
        } else if (satisfactionValue <= 50) {
            yellowValue = MathUtils.floor(satisfactionValue);
        } else {
            greenValue = MathUtils.floor(satisfactionValue);
        }

        // The cell is kept so the field's change listener can swap in a new bar later. The label
        // reads value/cap, for example "55/100".
        final Cell<Table> miniStatsTableCell = rightTable.add(
                PopupBase.generateHorizontalProgressTable(
                        0,
                        yellowValue,
                        greenValue, 0,
                        redValue,
                        character.getStatName("loyalty"),
                        MathUtils.floor(satisfactionValue) + "/" + MathUtils.floor(character.getStatCap("loyalty"))))
                .expandX().fillX();
        headerTable.add(rightTable).expandX().fillX();
        contentTable.add(headerTable).expandX().fillX();

        Table wageDialogSegment = dialog.addHighlight();
        final Table wageDialogTable = new Table();

        // Wage dialog text input segment
        final Table wageDialogTextInputWrapper = new Table();
        final Label wageDialogTextInputLabel = new Label(T.get("POPUP_WAGE_TEXT_FIELD_LABEL"), UiSkin.skin);
        wageDialogTextInputWrapper.add(wageDialogTextInputLabel).top().spaceRight(5);
        // Money background image shown next to the wage field
        Image moneyBgImage = new Image(UiSkin.skin.getDrawable("dialog_money_bg"));
        wageDialogTextInputWrapper.add(moneyBgImage).width(moneyBgImage.getWidth()).height(moneyBgImage.getHeight()).top();
        // The field starts with the character's current wage.
        final ExtendedTextField wageDialogTextInput = new ExtendedTextField(Long.toString(character.getWage()), UiSkin.skin, "dialog");
        // Digits only and at most five characters, so typed text parses as a non-negative long of
        // at most 99999. That matches the clamp in the add buttons. The field can still be empty,
        // which every handler below checks for.
        wageDialogTextInput.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
        wageDialogTextInput.setMaxLength(5);
        wageDialogTextInput.setWidth(20);
        // With programmatic change events on, setText calls from the step and reset buttons also
        // fire the ChangeListener, so the bar refreshes for button edits as well as typing.
        wageDialogTextInput.setProgrammaticChangeEvents(true);
        wageDialogTextInputWrapper.add(wageDialogTextInput).expandX().fillX();
        wageDialogTable.add(wageDialogTextInputWrapper).expandX().fillX().padTop(1f).spaceBottom(1f);

        wageDialogTable.row();

        // Buttons segment
        Table buttonsTable = new Table();
        buttonsTable.row().minWidth(32f);
        TextButton wageDialogButtonSubtract100 = new TextButton(T.get("POPUP_WAGE_SUB_100_BUTTON_LABEL"), UiSkin.skin, "quickmenu");
        buttonsTable.add(wageDialogButtonSubtract100).spaceRight(1f);
        TextButton wageDialogButtonSubtract10 = new TextButton(T.get("POPUP_WAGE_SUB_10_BUTTON_LABEL"), UiSkin.skin, "quickmenu");
        buttonsTable.add(wageDialogButtonSubtract10).spaceRight(1f);
        TextButton wageDialogButtonSubtractButton = new TextButton(T.get("POPUP_WAGE_SUB_1_BUTTON_LABEL"), UiSkin.skin, "quickmenu");
        buttonsTable.add(wageDialogButtonSubtractButton).spaceRight(1f);
        // The reset label embeds the current wage, and its handler restores exactly that value.
        TextButton wageDialogButtonReset = new TextButton(T.get("POPUP_WAGE_RESET_BUTTON_LABEL", Long.toString(character.getWage())), UiSkin.skin, "quickmenu");
        buttonsTable.add(wageDialogButtonReset).expandX().fillX();
        TextButton wageDialogButtonAddButton = new TextButton(T.get("POPUP_WAGE_ADD_1_BUTTON_LABEL"), UiSkin.skin, "quickmenu");
        buttonsTable.add(wageDialogButtonAddButton).spaceLeft(1f);
        TextButton wageDialogButtonAdd10 = new TextButton(T.get("POPUP_WAGE_ADD_10_BUTTON_LABEL"), UiSkin.skin, "quickmenu");
        buttonsTable.add(wageDialogButtonAdd10).spaceLeft(1f);
        TextButton wageDialogButtonAdd100 = new TextButton(T.get("POPUP_WAGE_ADD_100_BUTTON_LABEL"), UiSkin.skin, "quickmenu");
        buttonsTable.add(wageDialogButtonAdd100).spaceLeft(1f);
        wageDialogTable.add(buttonsTable).expandX().fillX().padBottom(1f);

        wageDialogSegment.add(wageDialogTable).expandX().fillX();


        wageDialogButtonSubtract100.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");

                // Each step handler treats an empty field as 0, applies its step, and clamps.
                // Example: 50 minus 100 gives -50, which is raised to 0.
                long wageValue = 0;

                if (!wageDialogTextInput.getText().equals("")) wageValue = Long.parseLong(wageDialogTextInput.getText());
                wageValue -= 100;
                if (wageValue < 0) wageValue = 0;

                wageDialogTextInput.setText(Long.toString(wageValue));
            }
        });
        wageDialogButtonSubtract10.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");

                long wageValue = 0;

                if (!wageDialogTextInput.getText().equals("")) wageValue = Long.parseLong(wageDialogTextInput.getText());
                wageValue -= 10;
                if (wageValue < 0) wageValue = 0;

                wageDialogTextInput.setText(Long.toString(wageValue));
            }
        });
        wageDialogButtonSubtractButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");

                long wageValue = 0;

                if (!wageDialogTextInput.getText().equals("")) wageValue = Long.parseLong(wageDialogTextInput.getText());
                wageValue -= 1;
                if (wageValue < 0) wageValue = 0;

                wageDialogTextInput.setText(Long.toString(wageValue));
            }
        });
        wageDialogButtonReset.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");

                wageDialogTextInput.setText(Long.toString(character.getWage()));
            }
        });
        wageDialogButtonAddButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");

                long wageValue = 0;

                if (!wageDialogTextInput.getText().equals("")) wageValue = Long.parseLong(wageDialogTextInput.getText());
                wageValue += 1;
                // The upper clamp keeps the result within five digits. Example: 99950 plus 100
                // gives 100050, which is cut to 99999.
                if (wageValue > 99999) wageValue = 99999;

                wageDialogTextInput.setText(Long.toString(wageValue));
            }
        });
        wageDialogButtonAdd10.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");

                long wageValue = 0;

                if (!wageDialogTextInput.getText().equals("")) wageValue = Long.parseLong(wageDialogTextInput.getText());
                wageValue += 10;
                if (wageValue > 99999) wageValue = 99999;

                wageDialogTextInput.setText(Long.toString(wageValue));
            }
        });
        wageDialogButtonAdd100.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");

                long wageValue = 0;

                if (!wageDialogTextInput.getText().equals("")) wageValue = Long.parseLong(wageDialogTextInput.getText());
                wageValue += 100;
                if (wageValue > 99999) wageValue = 99999;

                wageDialogTextInput.setText(Long.toString(wageValue));
            }
        });

        // Recomputes the satisfaction exactly as the header does, but with the entered wage
        // instead of the stored one. An empty field previews a wage of 0.
        wageDialogTextInput.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                float satisfactionValue;
                long wageValue = 0;

                if (!wageDialogTextInput.getText().equals("")) wageValue = Long.parseLong(wageDialogTextInput.getText());

                satisfactionValue = character.getStat("loyalty") + character.getSatisfactionBonusFromWage(wageValue);
                satisfactionValue = MathUtils.floor(MathUtils.clamp(satisfactionValue, 0, character.getStatCap("loyalty")));
                int redValue = 0;
                int yellowValue = 0;
                int greenValue = 0;
                if (satisfactionValue <= 25) {
                    redValue = MathUtils.floor(satisfactionValue);
                } else if (satisfactionValue <= 50) {
                    yellowValue = MathUtils.floor(satisfactionValue);
                } else {
                    greenValue = MathUtils.floor(satisfactionValue);
                }
                // Replaces the actor in the same cell, so the new bar takes the old one's place in
                // the layout.
                miniStatsTableCell.setActor(
                        PopupBase.generateHorizontalProgressTable(
                                0,
                                yellowValue,
                                greenValue, 0,
                                redValue,
                                character.getStatName("loyalty"),
                                MathUtils.floor(satisfactionValue) + "/" + MathUtils.floor(character.getStatCap("loyalty"))));

            }
        });

        // Dialog controls
        TextButton okButton = this.dialog.addButton(T.get("DIALOG_BUTTON_OKAY"));
        // Removes any listeners attached by addButton, so only the handler below reacts to the
        // click.
        okButton.clearListeners();
        okButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");

                // The wage is stored, and the callback run, only when there is no map screen or
                // its level is in progress. Otherwise OK just closes like Cancel.
                if (WageDialog.this.mapScreen == null || WageDialog.this.mapScreen.isLevelInProgress()) {
                    long wageValue = character.getWage();
                    // An empty field here keeps the current wage, whereas the step buttons and the
                    // preview treat empty as 0.
                    if (!wageDialogTextInput.getText().equals("")) {
                        wageValue = Long.parseLong(wageDialogTextInput.getText());
                    }
                    character.setWage(wageValue);

                    if (closeRunnable != null) {
                        closeRunnable.run();
                    }
                }

                WageDialog.this.close();
            }
        });
        TextButton cancelButton = this.dialog.addButton(T.get("DIALOG_BUTTON_CANCEL"));
        // As with OK, listeners from addButton are cleared, so Cancel only plays its sound and
        // closes without changing the wage.
        cancelButton.clearListeners();
        cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("cancel");

                WageDialog.this.close();
            }
        });
    }

    public void show() {
        this.dialog.show();
    }

    /**
     * Closes the popup if one was built, and restores the map screen's saved time state only if
     * one is still held. After that it also calls Hover.close with Hover's current actor.
     */
    public void close() {

        if (this.dialog != null) {
            this.dialog.close();
        }

        if (this.mapScreen != null && this.previousTimeState != -1) {
            this.mapScreen.setTimeState(this.previousTimeState);
            this.previousTimeState = -1;
        }

        Hover.close(Hover.actor);
    }
}
