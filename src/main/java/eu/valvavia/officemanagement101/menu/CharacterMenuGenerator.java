/*
 * Builds the scene2d widget tree for one character's card inside a popup. The result is a stack
 * with a shadow table underneath the character table. The header holds the photo, the name row,
 * the wage, the main occupation, comments and, if the character has a task, task progress; the
 * collapsible body holds experience, stats, perks, status message and biography. Values that
 * change are refreshed by update listeners registered on popupBase under the key name_id plus a
 * per-widget tag, which refill or rebuild their cells in place. A click anywhere on the card
 * toggles the body and stores the state in character.menuOpen, while the name and wage edit
 * controls swap widgets or open a WageDialog.
 */
package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import eu.valvavia.officemanagement101.character.CharacterStatisticsLoader;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.character.Occupation;
import eu.valvavia.officemanagement101.character.Perk;
import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.product.Project;
import eu.valvavia.officemanagement101.product.ProjectTask;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.WrappingGroup;

/**
 * Holds no fields and offers only a static factory, so every call produces an independent widget
 * tree.
 */
public final class CharacterMenuGenerator {
    /**
     * dialogTable may be null, in which case the wage edit button is neither placed nor wired.
     * Every listener key is built from character.name at registration time, so a rename made later
     * through the name editor does not change keys that were already registered.
     */
    public static Stack generateCharacterStack(final MapScreen mapScreen, final PopupBase popupBase, Table dialogTable, Table contentTable, final Table buttonsTable, final GameCharacter character) {
        // Shadow and full character table
        Stack characterStack = new Stack();

        // Shadow
        Table projectShadowTable = new Table(UiSkin.skin);
        // A Stack draws its children in the order they are added, so the shadow is added first and
        // ends up beneath the character table.
        projectShadowTable.setBackground("page_shadow");
        characterStack.add(projectShadowTable);

        // Character table
        Table characterTable = new Table();
        characterTable.setName("characterTable");
        characterStack.add(characterTable);

        // Header table
        Table characterHeaderTable = new Table(UiSkin.skin);
        characterHeaderTable.setName("characterHeaderTable");
        characterHeaderTable.setBackground("page");

        // Header top table
        Table characterHeaderTopTable = new Table();

        // Building a new style from the skin's char_photo style gives this button its own style
        // object, so assigning this character's thumbnail to imageUp affects only this button.
        ImageButton.ImageButtonStyle characterImageButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("char_photo", Button.ButtonStyle.class));
        characterImageButtonStyle.imageUp = new TextureRegionDrawable(character.getThumbnail());
        ImageButton characterImageButton = new ImageButton(characterImageButtonStyle);
        characterHeaderTopTable.add(characterImageButton);

        Table characterHeaderTopRightTable = new Table();

        // Name row, Cell construction for name:
        Table buttonRowTable = new Table();

        // Speech icon
        ImageButton.ImageButtonStyle bubbleImageButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("speech_right", Button.ButtonStyle.class));

        ImageButton bubbleImageButton = new ImageButton(bubbleImageButtonStyle);
        // The cell is kept so the update listener can empty and refill it. Until the first update
        // runs, the bubble button sits in the cell with its default style.
        final Cell<ImageButton> bubbleImageButtonCell = buttonRowTable.add(bubbleImageButton).padLeft(-11).spaceRight(2); // fix asset border
        // The bubble is shown only when the character is alive, at work, has a bubble, and the
        // current bubble's iconNumber is positive. In every other case the cell is emptied.
        popupBase.addUpdateListener(character.name+"_"+character.getId(), "bubbleImageButton", new PopupUpdateListener() {

            // Bubble icon:
            @Override
            public void update(float delta) {
                boolean show = false;
                if (!character.isDead() && character.isAtWork() && character.hasBubble()) {
                    if (character.getCurrentBubble() != null && character.getCurrentBubble().iconNumber > 0) {
                        // Replacing imageUp on the style object the button already uses changes
                        // the displayed icon without creating a new button.
                        bubbleImageButtonStyle.imageUp = new TextureRegionDrawable(character.getCurrentBubble().getIcon());
                        bubbleImageButtonCell.setActor(bubbleImageButton).padLeft(-11).spaceRight(2); // fix asset border
                        show = true;
                    }
                }
                if (!show) {
                    // The padding and spacing are zeroed along with removing the actor, so no gap
                    // is left before the name.
                    bubbleImageButtonCell.clearActor().padLeft(0).spaceRight(0);
                }
            }

        });

        // Character name, edit name (if not from Twitch)

        Label nameLabel = new Label(character.toString(), UiSkin.skin);
        // The Label cell and the empty edit cell sit next to each other, so the editor can move
        // the name between them without adding or removing cells and without shifting the row's
        // columns.
        final Cell nameCell = buttonRowTable.add(nameLabel).top().expandY();
        final Cell nameEditCell = buttonRowTable.add().top().expandY();

        // Characters from Twitch get a fixed icon and no rename control.
        if(character.isFromTwitch()){
            Image twitchImage = new Image(IconCategoryLoader.getIcon("twitch"));
            buttonRowTable.add(twitchImage).top().minWidth(twitchImage.getWidth()).minHeight(twitchImage.getHeight());
        } else {
            // Edit name Icon
            final Image editNameImage = new Image(IconCategoryLoader.getIcon("edit"));
            Hover.tooltip(editNameImage,  T.get("POPUP_CHARACTER_EDIT_NAME_BUTTON_TOOLTIP"));
            // The min size is taken from the image, so the cell keeps the icon's footprint. The
            // click handler shrinks this min width when it hides the icon.
            final Cell editNameImageCell = buttonRowTable.add(editNameImage).top().minWidth(editNameImage.getWidth()).minHeight(editNameImage.getHeight());

            editNameImage.addListener(new CursorClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SoundPlayer.play("button_click");

                    // Only employed characters can be renamed. The click is marked handled either
                    // way at the end of the handler.
                    if (character.isEmployed()) {
                        // Replace name Label with TextField
                        final TextField nameTextField = new TextField(character.toString(), UiSkin.skin, "dialog");
                        Hover.tooltip(nameTextField,  T.get("POPUP_CHARACTER_EDIT_NAME_TEXTFIELD_TOOLTIP"));
                        // Typing stops at 16 characters.
                        nameTextField.setMaxLength(16);

                        // Submit name change if changed
                        nameTextField.addListener(new ChangeListener() {
                            @Override
                            public void changed(ChangeEvent event, Actor actor) {
                                // Each change writes the text straight into character.name, so
                                // there is no separate submit step. Whatever was typed last when
                                // focus leaves is the name that remains.
                                character.name = nameTextField.getText();
                            }
                        });

                        // Clear Edit icon
                        editNameImageCell.clearActor();
                        // The width is reset to 0 because an emptied cell would otherwise keep the
                        // icon's min width as a blank gap.
                        editNameImageCell.minWidth(0);

                        // Clear name Label
                        nameCell.clearActor();

                        // Add TextField
                        nameEditCell.setActor(nameTextField);

                        // Set focus to TextField
                        nameTextField.getStage().setKeyboardFocus(nameTextField);
                        // The cursor is placed after the last character. For example, the text
                        // "Anna" puts it at position 4, so typing appends. The stage lookup on the
                        // line before relies on the field having just been set into a cell of a
                        // table that is on the stage.
                        nameTextField.setCursorPosition(nameTextField.getText().length());

                        nameTextField.addListener(new FocusListener() {
                            // When the field loses focus, a fresh Label built from
                            // character.toString() is put back and the edit icon is restored with
                            // its width. This reverses the swap made above and shows the edited
                            // name.
                            @Override
                            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                                if (actor == nameTextField && !focused) {

                                    // Replace name TextField with Label
                                    Label nameLabel = new Label(character.toString(), UiSkin.skin);

                                    // Clear name TextField
                                    nameEditCell.clearActor();

                                    // Add name Label
                                    nameCell.setActor(nameLabel);

                                    // Add Edit icon
                                    editNameImageCell.setActor(editNameImage);
                                    editNameImageCell.minWidth(editNameImage.getWidth());
                                }
                            }
                        });
                    }
                    // Marking the event handled makes the card's ClickListener return early, so
                    // clicking the edit icon does not also expand or collapse the card.
                    event.handle();
                }
            });
        }

        // An empty cell is always reserved, so a death icon added later lands in a fixed spot in
        // the row.
        final Cell<Actor> deadImageCell = buttonRowTable.add().top();

        // Add death icon if character is dead
        if (character.isDead()) {
            Image deadImage = new Image(IconCategoryLoader.getIcon("death"));
            deadImageCell.setActor(deadImage);
            deadImageCell.minWidth(deadImage.getWidth());
            Hover.tooltip(deadImage, T.get("POPUP_CHARACTER_DEAD_TOOLTIP"));
        }

        // Add a listeners that will add the death icon when the character dies
        popupBase.addUpdateListener(character.name+"_"+character.getId(), "deadImageCell", new PopupUpdateListener() {

            @Override
            public void update(float delta) {
                // The hasActor check adds the icon only once, instead of creating a new Image on
                // every update after the character dies.
                if (character.isDead() && !deadImageCell.hasActor()) {
                    Image deadImage = new Image(IconCategoryLoader.getIcon("death"));
                    deadImageCell.setActor(deadImage);
                    deadImageCell.minWidth(deadImage.getWidth());
                    Hover.tooltip(deadImage, T.get("POPUP_CHARACTER_DEAD_TOOLTIP"));
                }
            }

        });

        // Expander
        buttonRowTable.add().expandX().fillX();


        // Buttons Table
        buttonRowTable.add(buttonsTable).top();

        // colspan(6) lets the name row span all six cells of the wage row below: prefix, value,
        // suffix, edit button or placeholder, expander and job label.
        characterHeaderTopRightTable.add(buttonRowTable).expand().fill().colspan(6);
        // Done with first row - includes buttons

        characterHeaderTopRightTable.row();

        // Wage
        Label wagePrefixLabel = new Label(T.get("POPUP_CHARACTER_WAGE_LABEL"), UiSkin.skin);
        characterHeaderTopRightTable.add(wagePrefixLabel);

        // Kept final so the wage dialog's callback can refresh it after the wage changes.
        final Label wageValueLabel = new Label(T.getNumber(character.getWage()), UiSkin.skin, "dialog_money");
        characterHeaderTopRightTable.add(wageValueLabel).spaceRight(3);

        final Label selectedCharacterWageLabel = new Label(T.get("POPUP_CHARACTER_WAGE_SUFFIX"), UiSkin.skin);
        characterHeaderTopRightTable.add(selectedCharacterWageLabel);

        final ImageButton editWageButton = new ImageButton(IconCategoryLoader.getTextureRegionDrawable("edit"));
        Hover.tooltip(editWageButton, T.get("POPUP_CHARACTER_CHANGE_WAGE_TOOLTIP"));

        // The edit button is placed only for living non-boss characters while a level is in
        // progress and a dialog table exists. Otherwise an empty cell keeps the row at six
        // columns. The decision is made once, at build time.
        if (!character.jobIs("boss") && mapScreen.isLevelInProgress() && !character.isDead() && dialogTable != null) {
            characterHeaderTopRightTable.add(editWageButton);
        } else {
            characterHeaderTopRightTable.add();
        }

        // Expander
        characterHeaderTopRightTable.add().expandX().fillX();

        // Best skill
        Label selectedCharacterBestJobLabel = new Label(character.getMainOccupation().toString(), UiSkin.skin);
        characterHeaderTopRightTable.add(selectedCharacterBestJobLabel);

        characterHeaderTopTable.add(characterHeaderTopRightTable).expand().fill().spaceLeft(2);

        characterHeaderTable.row();
        characterHeaderTable.add(characterHeaderTopTable).expandX().fillX();

        characterHeaderTable.row();

        // Comments wrapper
        Table characterCommentsWrapperTable = new Table(UiSkin.skin);
        // The wrapper has two rows, the comments label and the chat-comment row, and each row can
        // be hidden on its own by the listener below.
        characterCommentsWrapperTable.setBackground("speech_bubble_bottom_middle");

        // Comments string
        Label characterCommentsLabel = new Label("", UiSkin.skin);
        characterCommentsLabel.setWrap(true);
        String characterCommentsString = character.comments.toString();
        if (characterCommentsString.length() > 0) {
            // The colour markup prefix is added only when there is text, so an empty comments
            // buffer leaves the label blank.
            characterCommentsLabel.setText("[#4A5D77]" + character.comments.toString());
        }
        final Cell<Label> characterCommentsLabelCell = characterCommentsWrapperTable.add(characterCommentsLabel).expand().fill();

        // Chat comment free text
        Table characterChatCommentWrapperTable = new Table(UiSkin.skin);

        Label characterChatCommentLabel = new Label("", UiSkin.skin);
        characterChatCommentLabel.setWrap(true);

        Image twitchImage = new Image(IconCategoryLoader.getIcon("twitch"));
        // The icon's size is used as the cell's minimum, so the icon keeps its size next to the
        // wrapping label.
        characterChatCommentWrapperTable.add(twitchImage).minWidth(twitchImage.getWidth()).minHeight(twitchImage.getHeight());
        characterChatCommentWrapperTable.add(characterChatCommentLabel).expandX().fillX();

        characterCommentsWrapperTable.row();

        final Cell<Table> characterChatCommentLabelCell = characterCommentsWrapperTable.add(characterChatCommentWrapperTable).expandX().fillX();
        if (character.hasChatComment()) {
            characterChatCommentLabel.setText("[#4A5D77]" + character.getChatComment());
        }
        // The cell is kept so the listener can remove the whole comments block and add it back.
        final Cell<Table> characterCommentsWrapperTableCell = characterHeaderTable.add(characterCommentsWrapperTable).expandX().fillX().spaceBottom(1).spaceTop(1);

        // This will add the comments when they appear
        popupBase.addUpdateListener(character.name+"_"+character.getId(), "characterCommentsLabel", new PopupUpdateListener() {

            @Override
            public void update(float delta) {
                String characterCommentsString = character.comments.toString();
                // When there are neither comments nor a chat comment, the whole block is removed
                // and its top spacing zeroed. Otherwise it is put back, and then each of the two
                // rows is shown or hidden by its own condition.
                if (characterCommentsString.length() <= 0 && !character.hasChatComment()) {
                    characterCommentsWrapperTableCell.clearActor();
                    characterCommentsWrapperTableCell.spaceTop(0);
                } else {
                    characterCommentsWrapperTableCell.setActor(characterCommentsWrapperTable).spaceTop(1);
                }
                if (characterCommentsString.length() > 0) {
                    // The label is refreshed on every update, so new comments appear while the
                    // popup is open.
                    characterCommentsLabel.setText("[#4A5D77]" + characterCommentsString);
                    characterCommentsLabelCell.setActor(characterCommentsLabel).spaceTop(1);
                } else {
                    characterCommentsLabel.setText("");
                    characterCommentsLabelCell.clearActor();
                }
                if (character.hasChatComment()) {
                    characterChatCommentLabel.setText("[#4A5D77]" + character.getChatComment());
                    characterChatCommentLabelCell.setActor(characterChatCommentWrapperTable);
                } else {
                    characterChatCommentLabel.setText("");
                    characterChatCommentLabelCell.clearActor();
                }
            }

        });

        // Add Task progress
        if (character.projectTask != null) {
            characterHeaderTable.row();
            // The progress row exists only if the character had a task when the card was built. A
            // task assigned later gets no row until the card is built again.
            final Cell<Table> taskProgressTableCell = characterHeaderTable.add(new Table()).fillX().colspan(2).spaceTop(1);
            // The project is captured once, and the listener keeps reading this same object on
            // every update.
            final Project project = character.getProject();

            popupBase.addUpdateListener(character.name+"_"+character.getId(), "taskProgressTableCell", new PopupUpdateListener() {

                @Override
                public void update(float delta) {
                    if (character.projectTask != null) {
                        ProjectTask task = character.projectTask;
                        GameCharacter projectManager = project.getProjectManager();
                        // With a project manager present and at most two tasks left, a
                        // temporary-manager label replaces the progress bar. For example,
                        // tasks.size 2 shows the label and tasks.size 3 shows progress.
                        if (projectManager != null && project.tasks.size <= 2) {
                            // One or two tasks are left, this character temporary manages this project until completion
                            Label temporaryProjectLabel = new Label(T.get("POPUP_CHARACTER_TEMPORARY_PROJECT_MANAGER_LABEL",   project.toString()), UiSkin.skin, "highlight_row");
                            taskProgressTableCell.setActor(temporaryProjectLabel);
                        } else if (task != task.getProject().getMainTask()) {
                            // NOT MAIN TASK:
                            // Add completion time estimate if character is on the project and there are no active issues
                            String estimationString = "";
                            // The estimate appears only for an assigned task without active
                            // issues. The hours are rounded up, so 3.2 remaining hours becomes 4.
                            if (task.isAssigned() && !task.hasActiveIssues()) {
                                estimationString = T.get("POPUP_CHARACTER_PROJECT_COMPLETION_ESTIMATION_STRING", MathUtils.ceil(task.calculateRemainingTaskHours()));
                            }

                            String projectName = project.toString();
                            // Names longer than 12 characters are cut to their first 9 characters,
                            // trimmed, and given "...". For example, "Mobile App Launch" becomes
                            // "Mobile Ap...". Without issues, a tooltip then shows the full name.
                            if (projectName.length() > 12) {
                                projectName = projectName.substring(0, 9).trim() + "...";
                            }

                            if (task.hasActiveIssues()) {
                                // The cell's current actor is reused as the wrapper for the issue
                                // variant. It is the empty table added with the cell, or the
                                // previous progress table, and its old children are cleared first.
                                // Any other actor, such as the temporary-manager label, is replaced
                                // by a new table.
                                Actor currentActor = ((Cell) taskProgressTableCell).getActor();
                                Table wrapperTable = currentActor instanceof Table ? (Table) currentActor : new Table();
                                wrapperTable.setTouchable(Touchable.enabled);
                                wrapperTable.clearChildren();
                                Hover.tooltip(wrapperTable, T.get("POPUP_CHARACTER_PROJECT_HAS_ISSUES_TOOLTIP"));
                                // This uses the overload that also takes an icon drawable and the
                                // wrapper table, so the issue tooltip attached to the wrapper
                                // covers the progress bar.
                                taskProgressTableCell.setActor(PopupBase.generateHorizontalProgressTable(MathUtils.floor(task.getProgress()), 0, 0, 0, 0, projectName, 60, Integer.toString(MathUtils.floor(task.getProgress())) + "%" + estimationString, new TextureRegionDrawable(UiSkin.atlas.findRegion("project_icon", 5)), wrapperTable));
                            } else {
                                // A new table is built on every update, and the percentage is
                                // floored. For example, progress 67.8 shows "67%" followed by any
                                // estimate.
                                taskProgressTableCell.setActor(PopupBase.generateHorizontalProgressTable(MathUtils.floor(task.getProgress()), 0, 0, 0, 0, projectName, 60, Integer.toString(MathUtils.floor(task.getProgress())) + "%" + estimationString));
                                if (!projectName.equals(project.toString())) {
                                    Hover.tooltip(taskProgressTableCell.getActor(), project.toString());
                                }
                            }
                        } else {
                            // MAIN TASK:
                            // Add completion time estimate if character is on the project and there are no active issues
                            String estimationString = "";
                            // Same estimate rule as the non-main branch. This branch differs only
                            // in reading progress from the whole project instead of from the task.
                            if (task.isAssigned() && !task.hasActiveIssues()) {
                                estimationString = T.get("POPUP_CHARACTER_PROJECT_COMPLETION_ESTIMATION_STRING", MathUtils.ceil(task.calculateRemainingTaskHours()));
                            }

                            String projectName = project.toString();
                            if (projectName.length() > 12) {
                                projectName = projectName.substring(0, 9).trim() + "...";
                            }

                            if (task.hasActiveIssues()) {
                                Actor currentActor = ((Cell) taskProgressTableCell).getActor();
                                Table wrapperTable = currentActor instanceof Table ? (Table) currentActor : new Table();
                                wrapperTable.setTouchable(Touchable.enabled);
                                wrapperTable.clearChildren();
                                Hover.tooltip(wrapperTable, T.get("POPUP_CHARACTER_PROJECT_HAS_ISSUES_TOOLTIP"));
                                // Reuses the wrapper in the same way as the non-main branch, but
                                // shows project progress.
                                taskProgressTableCell.setActor(PopupBase.generateHorizontalProgressTable(MathUtils.floor(project.getProgress()), 0, 0, 0, 0, projectName, 60, Integer.toString(MathUtils.floor(project.getProgress())) + "%" + estimationString, new TextureRegionDrawable(UiSkin.atlas.findRegion("project_icon", 5)), wrapperTable));
                            } else {
                                taskProgressTableCell.setActor(PopupBase.generateHorizontalProgressTable(MathUtils.floor(project.getProgress()), 0, 0, 0, 0, projectName, 60, Integer.toString(MathUtils.floor(project.getProgress())) + "%" + estimationString));
                                if (!projectName.equals(project.toString())) {
                                    Hover.tooltip(taskProgressTableCell.getActor(), project.toString());
                                }
                            }
                        }
                    }
                }
            });
        }

        characterTable.row().top();
        characterTable.add(characterHeaderTable).expandX().fillX();

        // Contents clip area
        Table characterContentsTable = new Table();
        // These row defaults make the clip area's content expand and fill.
        characterContentsTable.row().expand().fill();

        // BORDER:
        Table expandableTable = new Table(UiSkin.skin);
        expandableTable.setBackground("page");
        expandableTable.row();

        // Add row expander checkbox
        Button characterExpandImageButton = new Button(UiSkin.skin, "row_expander");

        // The initial state comes from character.menuOpen, so a card built again reopens the way
        // the player left it.
        characterExpandImageButton.setChecked(character.menuOpen);
        expandableTable.add(characterExpandImageButton);
        // Set menu to non-interactable
        characterExpandImageButton.clearListeners();
        // The button is stripped of listeners and disabled, so its checked state changes only
        // through setChecked in the card's ClickListener.
        characterExpandImageButton.setDisabled(true);

        // CONTENT BELOW:
        Table openContentTable = new Table(UiSkin.skin);
        openContentTable.row();

        // Exp bar
        final Cell<Table> characterExpTableCell = openContentTable.add(new Table()).expandX().fillX().spaceBottom(1);

        // This will update the character experience bar
        popupBase.addUpdateListener(character.name+"_"+character.getId(), "characterExpTable", new PopupUpdateListener() {

            @Override
            public void update(float delta) {
                // The bar value is experience times 100 divided by the threshold for the current
                // level, indexed at level minus 1. For example, 150 experience against a threshold
                // of 300 gives 50, and the label reads "150/300".
                Table newExperienceTable = PopupBase.generateHorizontalProgressTable(
                    (character.getMainOccupation().getExperience())*100/Occupation.EXPERIENCE_NEXT_LEVEL[(character.getMainOccupation().level-1)],
                    0,
                    0,
                    0,
                    0,
                    T.get("POPUP_CHARACTER_EXPERIENCE_LABEL"),
                    (character.getMainOccupation().getExperience()+"/"+Occupation.EXPERIENCE_NEXT_LEVEL[(character.getMainOccupation().level-1)])
                );
                // If the tooltip is showing over the old table, Hover.actor is pointed at the
                // replacement before the swap, so the open tooltip follows the new widget.
                if(Hover.isShowing(characterExpTableCell.getActor())){
                    Hover.actor = newExperienceTable;
                }
                Hover.tooltip(newExperienceTable, T.get("CHARACTER_EXPERIENCE_DESCRIPTION"));
                characterExpTableCell.setActor(newExperienceTable);
            }

        });

        // Labels row two
        openContentTable.row();
        Table statsWrapperTable = new Table();
        openContentTable.add(statsWrapperTable).expandX().fillX().spaceBottom(1);

        // Labels
        for(int i = 0; i < CharacterStatisticsLoader.getCharStats().length; i++){

            // Do not show character loyalty label for bosses
            if(CharacterStatisticsLoader.getCharStats()[i].keyName.equalsIgnoreCase("loyalty") && character.getMainOccupation().job.isId("boss")){
                // Loyalty is skipped only for characters whose main job is boss. The loop index
                // still identifies the stat, so the remaining rows read the correct values.
                continue;
            }

            // A final copy of the index is needed because the anonymous listener captures it.
            final int statNr = i;
            statsWrapperTable.row();

            // Each stat row has two cells: a bar cell that is rebuilt on update and a value label
            // that is kept and refilled.
            final Cell<Table> characterStatTableCell = statsWrapperTable.add(new Table()).expandX().fillX().spaceBottom(1).spaceRight(1);
            final Label characterStatValueLabel = new Label(character.getStatString(statNr), UiSkin.skin, "highlight_row");
            // 1 is the libGDX center alignment value.
            characterStatValueLabel.setAlignment(1);
            statsWrapperTable.add(characterStatValueLabel).fillX().spaceBottom(1);

            popupBase.addUpdateListener(character.name+"_"+character.getId(), "characterStatTable"+statNr, new PopupUpdateListener() {

                @Override
                public void update(float delta) {
                    int red = 0;
                    int yellow = 0;
                    int green = 0;

                    // The floored stat goes into exactly one coloured segment: 25 or below is red,
                    // 26 to 50 is yellow, and above 50 is green. For example, 42.7 floors to 42
                    // and is drawn yellow.
                    if (MathUtils.floor(character.getStat(statNr)) <= 25) {
                        red = MathUtils.floor(character.getStat(statNr));
                    } else if (MathUtils.floor(character.getStat(statNr)) <= 50) {
                        yellow = MathUtils.floor(character.getStat(statNr));
                    } else {
                        green = MathUtils.floor(character.getStat(statNr));
                    }

                    // Arguments are passed in the order 0, yellow, green, 0, red, so only the
                    // chosen segment is non-zero.
                    Table newStatTable = PopupBase.generateHorizontalProgressTable(
                        0,
                        yellow,
                        green,
                        0,
                        red,
                        character.getStatName(statNr)
                    );

                    if(Hover.isShowing(characterStatTableCell.getActor())){
                        // Same tooltip handover as the experience bar, so a hovered stat keeps its
                        // tooltip while the bar is rebuilt.
                        Hover.actor = newStatTable;
                    }
                    Hover.tooltip(newStatTable, CharacterStatisticsLoader.getCharStats()[statNr].getDescription());
                    characterStatTableCell.setActor(newStatTable);
                    characterStatValueLabel.setText(character.getStatString(statNr));
                }

            });

        }

        // Perks row
        if (character.getPerks().size > 0) {
            openContentTable.row();
            WrappingGroup perkWrappingGroup = new WrappingGroup ();
            perkWrappingGroup.space(1);
            openContentTable.add(perkWrappingGroup).expandX().fillX().left().spaceBottom(1);
            Table perksSuffixWrapper = new Table();
            Label perksSuffixLabel = new Label(T.get("POPUP_CHARACTER_PERKS_LABEL"), UiSkin.skin);
            perksSuffixWrapper.add(perksSuffixLabel).padLeft(1);
            // The perks heading is added before the perk labels, so it comes first in the group.
            perkWrappingGroup.addActor(perksSuffixWrapper);

            for (Perk perk: character.getPerks()) {
                Label perkNameLabel = new Label(perk.toString(), UiSkin.skin, "light_highlight_row");
                Hover.tooltip(perkNameLabel, perk.getDescription());
                perkWrappingGroup.addActor(perkNameLabel);
            }
        }


        // Work description
        openContentTable.row();
        final Label characterStatusMessageLabel = new Label("", UiSkin.skin);
        // Set once here and then refreshed by the listener below on every update.
        characterStatusMessageLabel.setText(character.getStatusMessage());
        characterStatusMessageLabel.setWrap(true);
        openContentTable.add(characterStatusMessageLabel).expandX().fillX().spaceBottom(1).padLeft(1);
        // This will update the status message
        popupBase.addUpdateListener(character.name+"_"+character.getId(), "characterStatusMessageLabel", new PopupUpdateListener() {

            @Override
            public void update(float delta) {
                characterStatusMessageLabel.setText(character.getStatusMessage());
            }

        });

        // Biography
        openContentTable.row();
        // The biography is read only when the card is built and is not refreshed afterwards.
        Label biographyLabel = new Label(character.biography.toString(), UiSkin.skin);
        biographyLabel.setWrap(true);
        openContentTable.add(biographyLabel).expandX().fillX().left().spaceBottom(1).padLeft(1);

        // The body is attached only if the card starts open. Otherwise it stays detached until the
        // first click opens it.
        if (characterExpandImageButton.isChecked()) {
            expandableTable.row();
            expandableTable.add(openContentTable).expandX().fillX().spaceTop(1);
        }

        characterContentsTable.add(expandableTable).expandX().fillX();
        // Clipping limits drawing to this table's bounds.
        characterContentsTable.setClip(true);

        // The negative top padding pulls the contents up by one unit, so they overlap the header's
        // bottom edge.
        characterTable.row().padTop(-1).top().expandX().fillX();
        characterTable.add(characterContentsTable);

        characterExpandImageButton.setDisabled(true);
        // Making the table touchable lets clicks on its empty areas reach the listener below, not
        // only clicks on child widgets.
        characterTable.setTouchable(Touchable.enabled);
        characterTable.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Events already handled by a child, such as the name edit icon or the wage
                // button, do not toggle the card.
                if (event.isHandled()) {
                    return;
                }

                // Clicks over the wage button or any Button in buttonsTable are ignored, so those
                // controls never collapse or expand the card.
                if (editWageButton.isOver()) {
                    return;
                }

                for (Actor actor : buttonsTable.getChildren()) {
                    if (actor instanceof Button && ((Button) actor).isOver()) {
                        return;
                    }
                }

                SoundPlayer.play("button_click");
                characterExpandImageButton.setChecked(!characterExpandImageButton.isChecked());
                // The new state is stored on the character so a later build of the card uses it.
                character.menuOpen = characterExpandImageButton.isChecked();
                if (!characterExpandImageButton.isChecked()) {

                    // Close current character row
                    Cell cell = expandableTable.getCell(openContentTable);
                    if (cell != null) {
                        // The cell is removed from the cell list as well as emptied, so repeated
                        // toggling leaves no empty rows behind. getCell then returns null, which
                        // lets the open branch add the body again.
                        expandableTable.getCells().removeValue(cell, true);
                        cell.clearActor();
                    }

                } else {
                    // Add open content if not yet present
                    Cell cell = expandableTable.getCell(openContentTable);
                    // The null check keeps the body from being added twice if it is already
                    // attached.
                    if (cell == null) {

                        // Add character row
                        expandableTable.row();
                        expandableTable.add(openContentTable).expandX().fillX().spaceTop(1);
                    }
                }
            }

        });

        if (dialogTable != null) {
            // Wage editing is wired only when a dialog table exists, which matches the condition
            // under which the button was placed.
            editWageButton.addListener(new CursorClickListener() {

                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SoundPlayer.play("button_click");

                    // The conditions are checked again at click time because employment, death or
                    // level state may have changed since the button was placed.
                    if (character.isEmployed() && !character.isDead() && mapScreen.isLevelInProgress()) {
                        if(mapScreen != null && mapScreen.quickmenu != null){
                            mapScreen.quickmenu.close();
                        }
                        // The runnable rewrites the wage label from the character's current wage
                        // and adds 5 to popupBase.updateTimer.
                        WageDialog wageDialog = new WageDialog(dialogTable, character, mapScreen, new Runnable(){

                            @Override
                            public void run(){
                                wageValueLabel.setText(T.getNumber(character.getWage()));

                                popupBase.updateTimer += 5;
                            }

                        });

                        wageDialog.show();
                    }
                    // Marking the event handled stops the card's ClickListener from toggling the
                    // body on this click.
                    event.handle();
                }

            });
        }

        // The update listeners stay registered on popupBase under this character's key after the
        // stack is returned.
        return characterStack;
    }


}
