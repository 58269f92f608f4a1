/*
 * Shows a popup dialog where a character chooses a job and a minimum level for a headhunt target,
 * and pays level squared in company experience. When a map screen is passed, the constructor saves
 * its current time state and sets it to 1, and close puts the saved state back. The OK button
 * checks that the company exists and has enough experience, stores the target job and level on the
 * character, subtracts the cost, runs the optional callback and closes. The level list and the
 * cost label are built from the character's recruiter job level and the selected level.
 */
package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.character.Job;
import eu.valvavia.officemanagement101.character.JobsLoader;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;

/**
 * Popup dialog for choosing the job and minimum level of a headhunt target.
 */
public class HeadhuntDialog {
    private PopupDialog dialog;

    /**
     * The value -1 marks that no time state is saved; close restores the state only when it is not
     * -1 and then resets it, so a second close does not restore it again.
     */
    private byte previousTimeState = -1;
    private MapScreen mapScreen;

    /**
     * The shorter constructors pass null for the map screen and/or the callback; without a map
     * screen the time state is left alone and the level-in-progress check is skipped.
     */
    public HeadhuntDialog(Table dialogWrapperTable, GameCharacter character) {
        this(dialogWrapperTable, character, null, null);
    }

    public HeadhuntDialog(Table dialogWrapperTable, GameCharacter character, MapScreen mapScreen) {
        this(dialogWrapperTable, character, mapScreen, null);
    }

    public HeadhuntDialog(Table dialogWrapperTable, GameCharacter character, Runnable okayRunnable) {
        this(dialogWrapperTable, character, null, okayRunnable);
    }

    public HeadhuntDialog(Table dialogWrapperTable, GameCharacter character, MapScreen mapScreen, Runnable okayRunnable) {
        if (mapScreen != null) {
            this.mapScreen = mapScreen;

            // In a new instance the field still holds its initial -1 here, so the current state is
            // always saved whenever a map screen is given.
            if (previousTimeState == -1) {
                this.previousTimeState = mapScreen.timeState;
                mapScreen.setTimeState((byte) 1);
            }
        }

        dialog = new PopupDialog(dialogWrapperTable, 280f);

        Table contentTable = dialog.getContentTable();
        contentTable.row();

        Table headerTable = new Table();
        ImageButton.ImageButtonStyle characterImageButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("char_photo", Button.ButtonStyle.class));
        characterImageButtonStyle.imageUp = new TextureRegionDrawable(character.getThumbnail());
        ImageButton characterImageButton = new ImageButton(characterImageButtonStyle);
        headerTable.add(characterImageButton).spaceRight(2f);

        Table rightTable = new Table();
        Label nameLabel = new Label("" + "[#663830]" + character.getMainOccupation().shortString()
                + " " + "[#8F563B]" + character.toString() + "[#663830]", UiSkin.skin);
        rightTable.add(nameLabel).expandX().fillX().spaceBottom(2f);

        rightTable.row();
        rightTable.add(new Label(T.get("POPUP_HEADHUNT_TITLE_LABEL"), UiSkin.skin, "dialog")).expandX().fillX();

        headerTable.add(rightTable).expandX().fillX();

        contentTable.add(headerTable).expandX().fillX();

        Table jobWrapperTable = dialog.addHighlight();

        Table jobSelectionTable = new Table();

        Label jobsLabel = new Label(T.get("POPUP_HEADHUNT_JOB_LABEL"), UiSkin.skin);
        jobsLabel.setAlignment(Align.left);
        jobSelectionTable.add(jobsLabel).spaceRight(2f).fill();

        final SelectBox<Job> jobsSelectBox = new SelectBox<Job>(UiSkin.skin);
        jobsSelectBox.setItems(JobsLoader.nonSpecialJobs());
        jobSelectionTable.add(jobsSelectBox).expandX().fillX();

        jobSelectionTable.row();

        Label levelLabel = new Label(T.get("POPUP_HEADHUNT_MINIMUM_LEVEL_LABEL"), UiSkin.skin);
        levelLabel.setAlignment(Align.left);
        jobSelectionTable.add(levelLabel).spaceRight(2f).fill();

        final SelectBox<Integer> levelSelectBox = new SelectBox<Integer>(UiSkin.skin);
        Array<Integer> levels = new Array<Integer>(Integer.class);

        // Levels run from 1 up to the character's recruiter level, so a recruiter level of 3 gives
        // the choices 1, 2 and 3.
        for (int i = 1; i <= character.getJobLevel("recruiter"); i++) {
            levels.add(i);
        }

        levelSelectBox.setItems(levels);
        jobSelectionTable.add(levelSelectBox).expandX().fillX();

        jobWrapperTable.add(jobSelectionTable).expandX().fillX();

        jobWrapperTable.row();

        Table costTable = new Table();

        Label costLabel = new Label(T.get("POPUP_HEADHUNT_COST_LABEL"), UiSkin.skin);
        costTable.add(costLabel);

        Image experienceImage = new Image(IconCategoryLoader.getIcon("company_experience"));
        costTable.add(experienceImage).width(experienceImage.getWidth()).height(experienceImage.getHeight());

        // Cost is the selected level squared, so level 3 costs 9 experience.
        final Label costValueLabel = new Label(Integer.toString((levelSelectBox.getSelected()) * (levelSelectBox.getSelected())),
                UiSkin.skin);
        costValueLabel.setAlignment(Align.left);
        costTable.add(costValueLabel);

        jobWrapperTable.add(costTable).fillX().center();

        // Recomputes the same squared cost each time the level selection changes.
        levelSelectBox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                costValueLabel.setText(Integer.toString((levelSelectBox.getSelected()) * (levelSelectBox.getSelected())));
            }
        });

        TextButton okButton = dialog.addButton(T.get("DIALOG_BUTTON_OKAY"));
        // Removes the listeners attached by addButton, so only the listener added below handles
        // clicks.
        okButton.clearListeners();
        okButton.addListener(new ClickListener() {
            public void clicked(final InputEvent event, final float x, final float y) {
                SoundPlayer.play("button_click");

                // If there is no company, or a map screen is set and its level is not in progress,
                // the dialog just closes without charging.
                if (character.getCompany() != null && (HeadhuntDialog.this.mapScreen == null
                        || HeadhuntDialog.this.mapScreen.isLevelInProgress())) {
                    // With too little experience nothing happens and the dialog stays open; with
                    // experience 8 and level 3 (cost 9) the click has no effect.
                    if (character.getCompany().getExperience() >=
                            (levelSelectBox.getSelected()) * (levelSelectBox.getSelected())) {
                        // The level and the job id are stored on the character before the cost is
                        // subtracted from the company.
                        character.setInt("headhunt_target_level", levelSelectBox.getSelected());
                        character.setString("headhunt_target_job", jobsSelectBox.getSelected().getId());

                        character.getCompany().subExperience((levelSelectBox.getSelected()) * (levelSelectBox.getSelected()));

                        // The callback runs before close, while the time state is still the one
                        // set by this dialog.
                        if (okayRunnable != null) {
                            okayRunnable.run();
                        }
                        close();
                    }
                } else {
                    close();
                }
            }
        });

        TextButton cancelButton = dialog.addButton(T.get("DIALOG_BUTTON_CANCEL"));
        // Removes the listeners attached by addButton for the same reason as the OK button, so
        // cancel only plays its sound and closes.
        cancelButton.clearListeners();

        cancelButton.addListener(new ClickListener() {
            public void clicked(final InputEvent event, final float x, final float y) {
                SoundPlayer.play("cancel");
                close();
            }
        });
    }

    public void show() {
        dialog.show();
    }

    /**
     * Closes the dialog, restores the saved time state if one exists, and then closes the hover of
     * Hover.actor.
     */
    public void close() {
        if (dialog != null) {
            dialog.close();
        }

        if (mapScreen != null && previousTimeState != -1) {
            mapScreen.setTimeState(previousTimeState);
            previousTimeState = -1;
        }

        Hover.close(Hover.actor);
    }
}
