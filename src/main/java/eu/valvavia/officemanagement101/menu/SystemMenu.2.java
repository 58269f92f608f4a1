package eu.valvavia.officemanagement101.menu;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.Version;
import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.saving.SaveFile;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.ExtendedTextField;
import eu.valvavia.officemanagement101.ui.RadioListTable;
import eu.valvavia.ohrelay.FeedbackEntry;
import eu.valvavia.ohrelay.FeedbackType;
import eu.valvavia.ohrelay.OhRelay;
import java.util.Date;
import java.util.Iterator;

/**
 * Builds the crash-report prompts and the save menu on the UI stage.
 */
public class SystemMenu {
    private Stage uiStage;
    private MapScreen mapScreen;
    private OfficeManagement101 program;
    private Runnable mainCloseRunnable;


    /**
     * Shown at startup. When crashes were logged it prints them at debug level and offers to send
     * a report. Declining clears the log, while accepting opens a form with crash questions and an
     * email field.
     */
    public void initialPopups() {
        final Array<JsonValue> crashLog = Log.getCrashLog();

        if (crashLog.size > 0) {
            for (JsonValue jsonValue : crashLog)
                Log.debug(jsonValue.toString());
            Dialog crashDialog = confirmDialog(T.get("MENU_FEEDBACK_DIALOG_SEND_CRASH_REPORT_TITLE"), T.get("MAIN_MENU_DIALOG_BUTTON_YES"), T.get("MAIN_MENU_DIALOG_BUTTON_NO"), new CursorClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SoundPlayer.play("button_click");

                    // The email is prefilled from the relay's temporary entry. Edits in the field
                    // below are copied back into the entry on every change.
                    final FeedbackEntry entry = new FeedbackEntry(OhRelay.getTemporaryEntry().getEmail(), FeedbackType.CRASH_REPORT, "");
                    entry.setNewsletterEnabled(false);
                    entry.setQueuedForSending(true);

                    Table contentTable = new Table(UiSkin.skin);
                    contentTable.row();

                    Table questionsTable = new Table(UiSkin.skin);
                    contentTable.add(questionsTable).expandX().fillX();
                    setFeedbackQuestions(FeedbackType.CRASH_REPORT, questionsTable, entry, true);
                    contentTable.row();

                    Table emailTable = new Table(UiSkin.skin);
                    Label emailLabel = new Label(T.get("MENU_FEEDBACK_EMAIL_LABEL"), UiSkin.skin, "title_row");
                    emailLabel.setWrap(true);
                    emailTable.add(emailLabel).expandX().fillX();
                    emailTable.row();
                    final ExtendedTextField emailTextField = new ExtendedTextField(entry.getEmail(), UiSkin.skin, "title_window");
                    emailTable.add(emailTextField).left().expandX().fillX();
                    contentTable.add(emailTable).expandX().fillX();

                    emailTextField.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            entry.setEmail(emailTextField.getText());
                        }
                    });

                    entry.setNewsletterEnabled(false);

                    contentTable.row();
                    // The empty expanding cell pushes the rows to the top of the pane.
                    contentTable.add().expandY().fillY();

                    ScrollPane contentScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
                    contentScrollPane.setOverscroll(false, false);
                    // Only horizontal scrolling is disabled, so content stays at the pane width
                    // and scrolls vertically.
                    contentScrollPane.setScrollingDisabled(true, false);
                    contentScrollPane.setFadeScrollBars(false);
                    contentScrollPane.setCancelTouchFocus(true);

                    Dialog dialog = confirmDialog(T.get("MENU_FEEDBACK_DIALOG_SEND_CRASH_REPORT"), T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), T.get("MAIN_MENU_DIALOG_BUTTON_CANCEL"), new CursorClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            SoundPlayer.play("button_click");

                            // Only the last entry of the crash log fills the answers, but the
                            // whole log is cleared once the report is queued.
                            JsonValue crashJsonValue = crashLog.peek();

                            Iterator<JsonValue> iterator = crashJsonValue.iterator();
                            while (iterator.hasNext()) {
                                JsonValue jsonValue = iterator.next();
                                // Only long, double, string and array fields become answers.
                                // Objects, booleans and nulls in the crash entry are skipped.
                                if (jsonValue.isLong())
                                    entry.setAnswer(jsonValue.name, jsonValue.asLong());
                                else if (jsonValue.isDouble())
                                    entry.setAnswer(jsonValue.name, jsonValue.asInt());
                                else if (jsonValue.isString())
                                    entry.setAnswer(jsonValue.name, jsonValue.asString());
                                else if (jsonValue.isArray()) {
                                    // String elements are joined with a newline after each one, so
                                    // ["a","b"] becomes "a\nb\n". Non-string elements are dropped,
                                    // and an empty array gives an empty answer.
                                    String arrayString = "";

                                    for (JsonValue arrayJsonValue : jsonValue) {
                                        if (arrayJsonValue.isString())
                                            arrayString = arrayString + arrayJsonValue.asString() + '\n';
                                    }

                                    entry.setAnswer(jsonValue.name, arrayString);
                                }
                            }

                            // Uses the crash time when the entry has one, otherwise the moment of
                            // sending.
                            if (crashJsonValue.has("time"))
                                entry.setDate(new Date(crashJsonValue.getLong("time", System.currentTimeMillis())));
                            else
                                entry.setDate(new Date());

                            // Falls back to the running build's version code when the entry has no
                            // version.
                            if (crashJsonValue.has("version"))
                                entry.setVersion(crashJsonValue.getInt("version", Version.versionCode));
                            else
                                entry.setVersion(Version.versionCode);

                            // The stored entry is queued by its id and flushed before the crash
                            // log is cleared. If any earlier step throws, the log stays and the
                            // prompt returns on the next start.
                            FeedbackEntry feedbackEntry = OhRelay.setFeedbackEntry(entry);
                            OhRelay.addToFeedbackQueue(feedbackEntry.getId());
                            OhRelay.flush();

                            Log.clearCrashLog();
                        }
                    }, new CursorClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            SoundPlayer.play("button_click");
                        }
                    });

                    // Relies on the dialog's content table being named "contentTable".
                    Table dialogContentTable = dialog.findActor("contentTable");
                    dialogContentTable.add(contentScrollPane).expand().prefWidth(300);
                }
            }, new CursorClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Declining clears the log so the same crashes are not offered again.
                    SoundPlayer.play("button_click");
                    Log.clearCrashLog();
                }
            });

            Table contentTable = crashDialog.findActor("contentTable");
            Label dialogContentLabel = new Label(T.get("MENU_FEEDBACK_DIALOG_SEND_CRASH_REPORT_CONTENT"), UiSkin.skin, "title_row");
            dialogContentLabel.setWrap(true);
            contentTable.add(dialogContentLabel).minWidth(300).expandX().fillX().padBottom(10f);
        }
    }


    /**
     * Lists manual saves under a "new savegame" row. Picking a row fills the name field and a
     * double tap saves at once. Save, delete and back each return to the main menu when done.
     */
    public void saveMenu() {
        Table contentTable = new Table();

        final Window menuWindow = new Window(T.get("MENU_SAVE_TITLE"), UiSkin.skin, "title_window");
        // 1 is libGDX Align.center.
        menuWindow.getTitleLabel().setAlignment(1);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);
        contentTable.row().spaceBottom(1).fillX();
        // The height is capped by the stage. With a 300 px stage it is min(376, 290) - 45 = 245.
        // On tall stages it stays at 331.
        contentTable.add(menuWindow).prefWidth(240).prefHeight(Math.min(376, uiStage.getHeight() - 10) - 45);

        // Stands for the "new savegame" row. Its null file name is what the save, select and
        // delete handlers test against.
        SaveFile emptySave = new SaveFile(null, null);

        Array<SaveFile> saves = new Array<SaveFile>(SaveFile.class);
        // Saves whose date cannot be read are left out of the list.
        for (String fileName : SaveLoad.getSaveNames(false)) {
            Date date = SaveLoad.getSaveGameDate(fileName);
            if (date != null)
                saves.add(new SaveFile(fileName, date));
        }
        // Sorted by SaveFile's natural order.
        saves.sort();

        /**
         * Files
         */
        final RadioListTable<SaveFile> radioListTable = new RadioListTable<SaveFile>();
        // Lets clicks land on the list itself, since the selection listener below is attached to
        // the table rather than to its rows.
        radioListTable.setTouchable(Touchable.enabled);

        Table entryContentTable = new Table();
        Label newSavegameLabel = new Label(T.get("MENU_SAVE_NEW_SAVEGAME_LABEL"), UiSkin.skin, "title_secondary_row");
        newSavegameLabel.setAlignment(1);
        entryContentTable.add(newSavegameLabel).expandX().fillX();

        radioListTable.row();
        radioListTable.addEntry(emptySave, entryContentTable).expandX().fillX();
        for (SaveFile saveFile : saves) {
            // Saves whose names start with "autosave" are not listed, so they cannot be picked for
            // overwrite or deletion here.
            if (!saveFile.fileName.startsWith("autosave")) {
                entryContentTable = generateSaveFileEntryContentTable(saveFile);

                radioListTable.row();
                radioListTable.addEntry(saveFile, entryContentTable, false).expandX().fillX();
            }
        }
        radioListTable.row();
        // The expanding filler keeps short save lists at the top.
        radioListTable.add().expandY().fillY();

        final ScrollPane filesScrollPane = new ScrollPane(radioListTable, UiSkin.skin, "title_window");
        filesScrollPane.setOverscroll(false, false);
        filesScrollPane.setScrollingDisabled(true, false);
        filesScrollPane.setFadeScrollBars(false);
        filesScrollPane.setCancelTouchFocus(true);

        menuWindow.row().spaceBottom(1).fill();
        menuWindow.add(filesScrollPane).expand();

        /**
         * Filename
         */
        final TextField saveFileNameTextField = new TextField("", UiSkin.skin, "title_window");
        saveFileNameTextField.setTextFieldFilter(SaveLoad.FILENAME_FILTER);
        saveFileNameTextField.setMessageText(T.get("MENU_SAVE_SAVEGAME_NAME_HINT"));
        // The filter and the 32-character cap limit what can become a save file name.
        saveFileNameTextField.setMaxLength(32);
        menuWindow.row().spaceBottom(1).fillX();
        menuWindow.add(saveFileNameTextField).fillX().expandX().spaceRight(2);

        /**
         * Save button
         */
        ImageButton.ImageButtonStyle saveButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
        saveButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
        final ImageButton saveButton = new ImageButton(saveButtonStyle);
        radioListTable.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");

                // The "new savegame" entry has a null file name, so selecting it leaves the typed
                // name untouched and cannot trigger a double-tap save.
                if (radioListTable.getSelected() != null && radioListTable.getSelected().fileName != null) {
                    saveFileNameTextField.setText(radioListTable.getSelected().fileName);

                    // A double tap on an entry saves right away
                    if (this.getTapCount() == 2) {
                        // A click needs a touchDown followed by a touchUp, so both are fired on
                        // the save button to trigger its listener.
                        InputEvent clickEvent1 = new InputEvent();
                        clickEvent1.setType(InputEvent.Type.touchDown);
                        saveButton.fire(clickEvent1);

                        InputEvent clickEvent2 = new InputEvent();
                        clickEvent2.setType(InputEvent.Type.touchUp);
                        saveButton.fire(clickEvent2);
                    }
                }
            }
        });

        saveButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");

                // Blank or whitespace-only names do nothing. The trimmed name is passed as both
                // arguments of saveGame.
                if (!saveFileNameTextField.getText().trim().isEmpty()) {
                    SoundPlayer.play("button_click");

                    // An existing save must be confirmed before it is overwritten. A new name is
                    // saved directly.
                    if (SaveLoad.savegameExists(saveFileNameTextField.getText().trim())) {
                        confirmDialog(T.get("MAIN_MENU_DIALOG_SAVEGAME_OVERWRITE_CONFIRMATION", saveFileNameTextField.getText().trim()),
                                T.get("MAIN_MENU_DIALOG_BUTTON_OVERWRITE"), T.get("MAIN_MENU_DIALOG_BUTTON_CANCEL"), new CursorClickListener() {
                            @Override
                            public void clicked(InputEvent event, float x, float y) {
                                if (!mapScreen.program.saveGame(saveFileNameTextField.getText().trim(), saveFileNameTextField.getText().trim())) {
                                    messageDialog(T.get("MAIN_MENU_DIALOG_SAVE_FAILED"), T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), null);
                                } else {
                                    // On success the window stack is hidden first, then the main
                                    // menu reopens with the "saved" message. Returning true ends
                                    // the action after one run.
                                    hideWindowStack(new Action() {
                                        @Override
                                        public boolean act(float delta) {
                                            mainMenu(program, mainCloseRunnable, false);
                                            messageDialog(T.get("MAIN_MENU_DIALOG_GAME_SAVED"), T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), null);
                                            return true;
                                        }
                                    });
                                }
                            }
                        }, null);
                    } else {
                        if (!mapScreen.program.saveGame(saveFileNameTextField.getText().trim(), saveFileNameTextField.getText().trim())) {
                            messageDialog(T.get("MAIN_MENU_DIALOG_SAVE_FAILED"), T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), null);
                        } else {
                            hideWindowStack(new Action() {
                                @Override
                                public boolean act(float delta) {
                                    mainMenu(program, mainCloseRunnable, false);
                                    messageDialog(T.get("MAIN_MENU_DIALOG_GAME_SAVED"), T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), null);
                                    return true;
                                }
                            });
                        }
                    }
                }
            }
        });
        Hover.tooltip(saveButton, T.get("MENU_SAVE_TOOLTIP_SAVE"));

        /**
         * Delete button
         */
        ImageButton.ImageButtonStyle deleteButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
        deleteButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_delete");
        ImageButton deleteButton = new ImageButton(deleteButtonStyle);
        deleteButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");

                if (radioListTable.getSelected() != null && radioListTable.getSelected().fileName != null) {
                    confirmDialog(T.get("MAIN_MENU_DIALOG_DELETE_CONFIRMATION", radioListTable.getSelected().fileName),
                            T.get("MAIN_MENU_DIALOG_BUTTON_DELETE"), T.get("MAIN_MENU_DIALOG_BUTTON_CANCEL"), new CursorClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            if (!program.deleteSaveGame(radioListTable.getSelected().fileName)) {
                                messageDialog(T.get("MAIN_MENU_DIALOG_DELETE_FAILED"), T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), null);
                            }
                            // The count includes the "new savegame" row, so a count above one
                            // means the list is not reduced to that row alone.
                            if (radioListTable.getObjectCount() > 1)
                                radioListTable.removeObject(radioListTable.getSelected());
                            else
                                hideWindowStack(new Action() {
                                    @Override
                                    public boolean act(float delta) {
                                        mainMenu(program, mainCloseRunnable, false);
                                        return true;
                                    }
                                });
                        }
                    }, null);
                }
            }
        });
        Hover.tooltip(deleteButton, T.get("MENU_SAVE_TOOLTIP_DELETE"));

        /**
         * Back button
         */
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
                        mainMenu(program, mainCloseRunnable, false);
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(backButton, T.get("MENU_SAVE_TOOLTIP_BACK"));

        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1).fillX();
        menuWindow.add(windowButtonTable).expandX().padLeft(2).padRight(2);
        windowButtonTable.add(backButton).spaceRight(5);
        windowButtonTable.add().expandX();
        windowButtonTable.add(deleteButton).spaceRight(1);
        windowButtonTable.add(saveButton);


        // Once the window is shown, the file list takes scroll focus so the wheel scrolls it
        // without hovering. The stage check covers the case where the pane is not attached.
        showWindowStack(contentTable, new Runnable() {
            @Override
            public void run() {
                if (filesScrollPane.getStage() != null)
                    filesScrollPane.getStage().setScrollFocus(filesScrollPane);
            }
        });
    }

}
