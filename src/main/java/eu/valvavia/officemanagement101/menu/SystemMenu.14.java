package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.input.ControllerManager;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.screenshot.ScreenShot;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.DialogControllerListener;
import eu.valvavia.officemanagement101.ui.DialogInputProcessor;
import eu.valvavia.officemanagement101.ui.ExtendedTextArea;
import eu.valvavia.ohrelay.FeedbackEntry;
import eu.valvavia.ohrelay.FeedbackReplyEntry;
import eu.valvavia.ohrelay.FeedbackType;
import eu.valvavia.ohrelay.OhRelay;

import java.text.DateFormat;

/**
 * Builds the feedback forms, the feedback reply list, the quit prompt and the modal confirm and
 * message dialogs on uiStage.
 */
public class SystemMenu {
	
	private Stage uiStage;
	private MapScreen mapScreen;
	private OfficeManagement101 program;
	
	/**
	 * Add quesionaire and freeform questions to the given table.
	 * 
	 * If editable is set to false, questions will be shown as labels instead of text areas.
	 * Bug reports will also show the attached savegame and the attached screenshot file.
	 * 
	 * @param type							Type of the feedback, decides which questions are shown.
	 * @param questionsTable				Add rows to this table.
	 * @param feedbackEntry					Existing feedback content or new feedback content that will be saved through the corresponding menus.
	 * @param editable						Set this to true to allow modification of the contents, or set to false to show only the existing contents.
	 */
	private void setFeedbackQuestions(FeedbackType type, Table questionsTable, final FeedbackEntry feedbackEntry, boolean editable) {
		// Any earlier rows are removed first, so the form can be rebuilt when the type or editable
		// flag changes. The listeners below write straight into feedbackEntry, so there is no
		// separate save step.
		questionsTable.clear();

		if (type == FeedbackType.QUESTIONAIRE) {
			// Quick questionaire with 5 open-ended questions.
			for (int i = 1; i <= 5; i++) {
				questionsTable.row();
				Table questionaireQuestionTable = new Table(UiSkin.skin);
				// The listener needs a final copy of the loop counter. The answer keys run from
				// "questionaireQuestion1" to "questionaireQuestion5".
				final int j = i;
				Label questionaireQuestionLabel = new Label(T.get("MENU_FEEDBACK_QUESTIONAIRE_QUESTION" + i), UiSkin.skin, "title_row");
				questionaireQuestionLabel.setWrap(true);
				questionaireQuestionTable.add(questionaireQuestionLabel).expandX().fillX();
				questionaireQuestionTable.row();
				if (editable) {
					final ExtendedTextArea questionaireQuestionTextArea = new ExtendedTextArea(feedbackEntry.getAnswer("questionaireQuestion" + i, ""), UiSkin.skin, "title_window_textarea");
					questionaireQuestionTextArea.setPrefRows(3f);
					questionaireQuestionTable.add(questionaireQuestionTextArea).left().expandX().fillX();
					questionaireQuestionTextArea.addListener(new ChangeListener() {
						@Override
						public void changed(ChangeListener.ChangeEvent event, Actor actor) {
							feedbackEntry.setAnswer("questionaireQuestion" + j, questionaireQuestionTextArea.getText());
						}
					});
				} else {
					Label questionaireQuestionContentLabel = new Label(feedbackEntry.getAnswer("questionaireQuestion" + i, ""), UiSkin.skin, "title_secondary_row");
					questionaireQuestionContentLabel.setWrap(true);
					questionaireQuestionTable.add(questionaireQuestionContentLabel).left().expandX().fillX();
				}
				questionsTable.add(questionaireQuestionTable).expandX().fillX();
			}
		}

		// Free-form question (bug report details etc)
		questionsTable.row();
		Table feedbackFreeformTable = new Table(UiSkin.skin);
		String freeformLabelText = T.get("MENU_FEEDBACK_FREEFORM_LABEL");
		// Any other feedback type keeps the generic freeform label.
		if (type == FeedbackType.QUESTIONAIRE) {
			freeformLabelText = T.get("MENU_FEEDBACK_QUESTIONAIRE_FREEFORM_LABEL"); 
		} else if (type == FeedbackType.BUG_REPORT) {
			freeformLabelText = T.get("MENU_FEEDBACK_BUG_REPORT_FREEFORM_LABEL");
		} else if (type == FeedbackType.CRASH_REPORT) {
			freeformLabelText = T.get("MENU_FEEDBACK_CRASH_REPORT_FREEFORM_LABEL");
		}
		Label feedbackFreeformLabel = new Label(freeformLabelText, UiSkin.skin, "title_row");
		feedbackFreeformLabel.setWrap(true);
		feedbackFreeformTable.add(feedbackFreeformLabel).expandX().fillX();
		feedbackFreeformTable.row();
		if (editable) {
			final ExtendedTextArea feedbackFreeformTextArea = new ExtendedTextArea(feedbackEntry.getComment(), UiSkin.skin, "title_window_textarea");
			feedbackFreeformTextArea.setPrefRows(4f);
			feedbackFreeformTable.add(feedbackFreeformTextArea).left().expandX().fillX();
			feedbackFreeformTextArea.addListener(new ChangeListener() {
				@Override
				public void changed(ChangeListener.ChangeEvent event, Actor actor) {
					feedbackEntry.setComment(feedbackFreeformTextArea.getText());
				}
			});
		} else {
			Label feedbackFreeformContentLabel = new Label(feedbackEntry.getComment(), UiSkin.skin, "title_secondary_row");
			feedbackFreeformContentLabel.setWrap(true);
			feedbackFreeformTable.add(feedbackFreeformContentLabel).left().expandX().fillX();
		}
		questionsTable.add(feedbackFreeformTable).expandX().fillX();
		
		if (type == FeedbackType.BUG_REPORT) {
			// Savegame select combobox for bug reports
			questionsTable.row();
			Table savegameTable = new Table(UiSkin.skin);
			if (editable) {
				// Combobox with all possible savegames.
				Array<String> savegames = new Array<String>(String.class);
				// The empty first entry stands for "no attachment". The size check below hides the
				// whole selector when no saves exist and only this entry is in the list.
				savegames.add("");
				savegames.addAll(SaveLoad.getSaveNames(true));
				if (savegames.size > 1) {
					savegameTable.add(new Label(T.get("MENU_FEEDBACK_BUG_REPORT_SAVEGAME_LABEL"), UiSkin.skin, "title_row")).expandX().fillX();
					savegameTable.row();
					final SelectBox<String> savegameSelectBox = new SelectBox<String>(UiSkin.skin, "title_window");
					savegameSelectBox.setItems(savegames);
					savegameSelectBox.setSelected(feedbackEntry.getAttachment("savegame", ""));
					savegameSelectBox.addListener(new CursorClickListener());
					savegameTable.add(savegameSelectBox).expandX().fillX();
					savegameSelectBox.addListener(new ChangeListener() {
						@Override
						public void changed(ChangeListener.ChangeEvent event, Actor actor) {
							// The stored attachment is the selected name with ".sav" appended, so
							// "office1" is stored as "office1.sav".
							feedbackEntry.setAttachment("savegame", (String)savegameSelectBox.getSelected() + ".sav");
						}
					});
				}
			} else {
				// In read-only mode the savegame row appears only when something was attached.
				if (!feedbackEntry.getAttachment("savegame", "").equals("")) {
					// Savegame was attached to feedback.
					savegameTable.add(new Label(T.get("MENU_FEEDBACK_BUG_REPORT_SAVEGAME_LABEL"), UiSkin.skin, "title_row")).expandX().fillX();
					savegameTable.row();
					Label savegameLabel = new Label(feedbackEntry.getAttachment("savegame", ""), UiSkin.skin, "title_secondary_row");
					savegameTable.add(savegameLabel).expandX().fillX();
				}
			}
			questionsTable.add(savegameTable).expandX().fillX();

			// Screenshot select combobox for bug reports
			questionsTable.row();
			Table screenshotTable = new Table(UiSkin.skin);
			if (editable) {
				// Combobox with all possible screenshots.
				Array<String> screenshots = new Array<String>(String.class);
				screenshots.add("");
				screenshots.addAll(ScreenShot.getScreenshotFilenames());
				if (screenshots.size > 1) {
					final SelectBox<String> screenshotSelectBox = new SelectBox<String>(UiSkin.skin, "title_window");
					screenshotSelectBox.setDisabled(!editable);
					screenshotSelectBox.setItems(screenshots);
					screenshotSelectBox.setSelected(feedbackEntry.getAttachment("screenshot", ""));
					screenshotSelectBox.addListener(new CursorClickListener());
					screenshotTable.add(new Label(T.get("MENU_FEEDBACK_BUG_REPORT_SCREENSHOT_LABEL"), UiSkin.skin, "title_row")).expandX().fillX();
					screenshotTable.row();
					screenshotTable.add(screenshotSelectBox).expandX().fillX();
					screenshotSelectBox.addListener(new ChangeListener() {
						@Override
						public void changed(ChangeListener.ChangeEvent event, Actor actor) {
							// Unlike the savegame, the screenshot filename is stored exactly as
							// listed, with nothing appended.
							feedbackEntry.setAttachment("screenshot", (String)screenshotSelectBox.getSelected());
						}
					});
				}
			} else {
				if (!feedbackEntry.getAttachment("screenshot", "").equals("")) {
					Label screenshotLabel = new Label(feedbackEntry.getAttachment("screenshot", ""), UiSkin.skin, "title_secondary_row");
					screenshotTable.add(new Label(T.get("MENU_FEEDBACK_BUG_REPORT_SCREENSHOT_LABEL"), UiSkin.skin, "title_row")).expandX().fillX();
					screenshotTable.row();
					screenshotTable.add(screenshotLabel).expandX().fillX();
				}
			}
			questionsTable.add(screenshotTable).expandX().fillX();
		}
	}
	
	/**
	 * Get a table with the latest replies for the given feedback entry.
	 */
	public Table getFeedbackRepliesTable(final FeedbackEntry feedbackEntry) {
		boolean scrollPositionIsSet = false;
		Table repliesTable = new Table(UiSkin.skin);
		
		// The date is shown in FULL style and the time in SHORT style, both in the current UI
		// locale.
		final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, T.getLocale());
		for (final FeedbackReplyEntry reply : feedbackEntry.getReplies()) {
			Table replyTable = new Table(UiSkin.skin);
			replyTable.setBackground("title_subsection_bg");
			// Only the first unread reply is named "scrollToElement", so a scroll container has a
			// single target to scroll to.
			if (reply.isNew() && !scrollPositionIsSet) {
				scrollPositionIsSet = true;
				replyTable.setName("scrollToElement");
				System.out.println(reply.getDate());
			}
			// Date and New flag prefix.
			if (reply.getDate() != null) {
				String dateText = df.format(reply.getDate());
				replyTable.row();
				if (reply.isNew()) {
					// For new replies the header takes two columns, the date and the "new" tag.
					// For others the date spans both columns, so every reply table has two
					// columns. The negative padding pulls the header out by one unit on each side.
					replyTable.add(new Label(dateText, UiSkin.skin, "title_subheader")).expandX().fillX().spaceBottom(1f).padLeft(-1f).padRight(-1f);
					replyTable.add(new Label(" " + T.get("MENU_FEEDBACK_REPLY_NEW") + " ", UiSkin.skin, "title_subheader")).spaceBottom(1f).padRight(-1f);
				} else {
					replyTable.add(new Label(dateText, UiSkin.skin, "title_subheader")).expandX().fillX().spaceBottom(1f).padLeft(-1f).padRight(-1f).colspan(2);
				}
			}
			replyTable.row();
			String author = T.get("MENU_FEEDBACK_REPLY_AUTHOR_PLAYER_LABEL");
			// Player replies show a fixed label, while developer replies show the author's name.
			if (reply.isFromDeveloper()) {
				author = T.get("MENU_FEEDBACK_REPLY_AUTHOR_LABEL", reply.getAuthor());
			}
			Label replyAuthorLabel = new Label(author, UiSkin.skin, "title_row");
			replyAuthorLabel.setWrap(true);
			replyTable.add(replyAuthorLabel).expandX().fillX().padRight(1f).padLeft(1f).colspan(2);
			replyTable.row();
			Label replyCommentLabel = new Label(reply.getComment(), UiSkin.skin, "title_secondary_row");
			replyCommentLabel.setWrap(true);
			replyTable.add(replyCommentLabel).expandX().fillX().padRight(1f).padLeft(1f).padBottom(1f).colspan(2);
			repliesTable.row();
			repliesTable.add(replyTable).expandX().fillX().spaceBottom(5f).colspan(2);
			
			// A reply is marked as read as soon as it has been rendered. The "new" tag and scroll
			// target therefore appear only the first time this table is built.
			reply.setNew(false);
		}
		// This stores the entry with its cleared new-flags and flushes it, so the read state
		// persists.
		OhRelay.setFeedbackEntry(feedbackEntry);
		OhRelay.flush();
		
		return repliesTable;
	}
	
	/**
	 * Show a dialog asking whether to quit the game, or quit directly when no game is running.
	 */
	public void quitDialog() {
		// A null mapScreen means no game is running, so the game exits without asking.
		if (mapScreen != null) {
			// Ask to exit game or return to title.
			confirmDialog(T.get("MAIN_MENU_DIALOG_QUIT_GAME"),
				T.get("MAIN_MENU_DIALOG_BUTTON_YES"),
				T.get("MAIN_MENU_DIALOG_BUTTON_NO"),
				T.get("MAIN_MENU_DIALOG_BUTTON_QUIT_TO_TITLE"),
				new CursorClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						// The exit is passed as the action to hideMenuStack rather than called
						// directly.
						hideMenuStack(new Action() {
							@Override
							public boolean act(float delta) {
								Gdx.app.exit();
								return true;
							}
						});
					}
				},
				null,
				new CursorClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						hideMenuStack(new Action() {
							@Override
							public boolean act(float delta) {
								// Without a program to switch screens, quitting to the title falls
								// back to exiting.
								if (program != null) {
									if (mapScreen != null) {
										// The map screen is disposed and the program's screen and
										// game references are cleared, so the title menu starts
										// with no game attached.
										mapScreen.dispose();
										mapScreen.program.screen = null;
										mapScreen.program.game = null;
									}
									program.setScreen(program.getMenuScreen());
								} else {
									Gdx.app.exit();
								}
								return true;
							}
						});
					}
				}
			);
		} else {
			// Exit without asking.
			hideMenuStack(new Action() {
				@Override
				public boolean act(float delta) {
					Gdx.app.exit();
					return true;
				}
			});
		}
	}
	
	/**
	 * Create a dialog with a table where rows can be set.
	 * @param title General prompt text for the dialog, or leave empty.
	 * @param confirmButtonText Text for the "confirm" button.
	 * @param cancelButtonText Text for the "cancel" button.
	 * @param confirmClickListener Action to perform on clicking the "confirm" button, or leave empty.
	 * @param cancelClickListener Action to perform on clicking the "cancel" button, or leave empty.
	 */
	public Dialog confirmDialog(String title, String confirmButtonText, String cancelButtonText, ClickListener confirmClickListener, ClickListener cancelClickListener) {
		// This overload has no extra button.
		return confirmDialog(title, confirmButtonText, cancelButtonText, null, confirmClickListener, cancelClickListener, null); 
	}
	
	/**
	 * Create a dialog with a table where rows can be set.
	 * @param title General prompt text for the dialog, or leave empty.
	 * @param confirmButtonText Text for the "confirm" button.
	 * @param cancelButtonText Text for the "cancel" button.
	 * @param extraButtonText Additional text for an extra button, or leave empty if no additional button is needed.
	 * @param confirmClickListener Action to perform on clicking the "confirm" button, or leave empty.
	 * @param cancelClickListener Action to perform on clicking the "cancel" button, or leave empty.
	 * @param extraClickListener Action to perform on clicking the "extra" button, or leave empty.
	 */
	public Dialog confirmDialog(String title, String confirmButtonText, String cancelButtonText, String extraButtonText, ClickListener confirmClickListener, ClickListener cancelClickListener, ClickListener extraClickListener) {
		// Remember the current controller listeners to restore them when the dialog closes.
		final Array<ControllerListener> previousControllerListeners = ControllerManager.getListeners();
		DialogControllerListener dialogControllerListener = new DialogControllerListener();

		// Remember the current input processor to restore it when the dialog closes.
		final InputProcessor previousInputProcessor = Gdx.input.getInputProcessor();
		DialogInputProcessor dialogInputProcessor = new DialogInputProcessor();

		// Table wrapper for dialog window.
		final Table dialogWrapperTable = new Table();
		// The wrapper covers the whole stage, and a Table centers its child, which keeps the
		// dialog centered.
		uiStage.addActor(dialogWrapperTable);
		dialogWrapperTable.setSize(uiStage.getWidth(), uiStage.getHeight());

		// Dialog window.
		final Dialog dialog = new Dialog("", UiSkin.skin.get("title_window_dialog", Window.WindowStyle.class));
		// Clearing drops the Dialog's built-in content and button tables, so the layout below is
		// built by hand. The tables are named "contentTable" and "buttonTable" so callers can find
		// them with findActor on the returned dialog.
		dialog.clear();
		dialog.setMovable(false);
		dialog.row();
		// The spaces pad the title text inside its header style.
		Label titleLabel = new Label(" " + title + " ", UiSkin.skin, "title_window_dialog_header");
		titleLabel.setAlignment(Align.center);
		// The preferred width is read before wrapping is turned on, because a wrapping Label
		// reports no natural width. The cell keeps the title's one-line width and only wraps when
		// the dialog is narrower than that.
		float prefWidth = titleLabel.getPrefWidth();
		titleLabel.setWrap(true);
		dialog.add(titleLabel).fillX().expandX().prefWidth(prefWidth);
		dialog.row();
		dialog.row();
		// This empty cell expands to absorb spare space between the title and the content.
		dialog.add().fill().expand();

		Table contentTable = new Table();
		contentTable.setName("contentTable");
		dialog.row();
		dialog.add(contentTable).expandX().fillX().padLeft(10f).padRight(10f);

		Table dialogButtonTable = new Table();
		dialogButtonTable.setName("buttonTable");
		dialog.row();
		dialog.add(dialogButtonTable).padLeft(10f).padRight(10f);

		TextButton confirmButton = new TextButton(confirmButtonText, UiSkin.skin, "title_window_button");
		confirmButton.setName("okayButton");
		// Buttons are named so the layout can be looked up by callers.
		dialogButtonTable.add(confirmButton).spaceRight(1f).prefWidth(80f);

		TextButton cancelButton = new TextButton(cancelButtonText, UiSkin.skin, "title_window_button");
		cancelButton.setName("cancelButton");
		dialogButtonTable.add(cancelButton).prefWidth(80f);
		
		// A caller's listener is optional. Closing does not depend on it.
		if (confirmClickListener != null) {
			confirmButton.addListener(confirmClickListener);
		}
		// Every button undoes the same setup: it restores the saved input processor and controller
		// listeners, hides the dialog and removes the wrapper. Any new button needs the same
		// listener, or input stays captured by the dialog.
		confirmButton.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeListener.ChangeEvent event, Actor actor) {
				Gdx.input.setInputProcessor(previousInputProcessor);
				ControllerManager.setListeners(previousControllerListeners);
				dialog.hide();
				dialogWrapperTable.remove();
			}
		});
		
		if (cancelClickListener != null) {
			cancelButton.addListener(cancelClickListener);
		}
		cancelButton.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeListener.ChangeEvent event, Actor actor) {
				Gdx.input.setInputProcessor(previousInputProcessor);
				ControllerManager.setListeners(previousControllerListeners);
				dialog.hide();
				dialogWrapperTable.remove();
			}
		});
		
		// The extra button exists only when text is given. A listener without text is ignored.
		if (extraButtonText != null) {
			TextButton extraButton = new TextButton(extraButtonText, UiSkin.skin, "title_window_button");
			extraButton.setName("extraButton");
			dialogButtonTable.add(extraButton).spaceLeft(1f).prefWidth(80f);
			if (extraClickListener != null) {
				extraButton.addListener(extraClickListener);
			}
			extraButton.addListener(new ChangeListener() {
				@Override
				public void changed(ChangeListener.ChangeEvent event, Actor actor) {
					Gdx.input.setInputProcessor(previousInputProcessor);
					ControllerManager.setListeners(previousControllerListeners);
					dialog.hide();
					dialogWrapperTable.remove();
				}
			});
		}
		
		dialogWrapperTable.add(dialog);

		// Wrap input processors and controller listeners.
		InputMultiplexer multiplexer = new InputMultiplexer();
		// The stage comes first, so clicks reach the dialog buttons before the dialog's own key
		// handling. The multiplexer stops at the first processor that handles an event. The
		// previous processor is left out entirely, which blocks it until the dialog closes.
		multiplexer.addProcessor(uiStage);
		dialogInputProcessor.setOkayButton(confirmButton);
		dialogInputProcessor.setCancelButton(cancelButton);
		multiplexer.addProcessor(dialogInputProcessor);
		Gdx.input.setInputProcessor(multiplexer);
		dialogControllerListener.setOkayButton(confirmButton);
		dialogControllerListener.setCancelButton(cancelButton);
		// The dialog's controller listener replaces the current ones until a button restores the
		// saved list. A dialog opened on top of another saves and restores the first dialog's
		// input state in turn.
		ControllerManager.setListener(dialogControllerListener);

		// Callers can add rows to the named content table of the returned dialog.
		return dialog;
	}
	
	/**
	 * Create a message dialog consisting of a prompt text and a button.
	 * @param title General prompt text for the dialog, or leave empty.
	 * @param confirmButtonText Text for the "confirm" button.
	 * @param confirmClickListener Action to perform on clicking the "confirm" button, or leave empty.
	 */
	public Dialog messageDialog(String title, String confirmButtonText, ClickListener confirmClickListener) {
		// Remember the current controller listeners to restore them when the dialog closes.
		final Array<ControllerListener> previousControllerListeners = ControllerManager.getListeners();
		DialogControllerListener dialogControllerListener = new DialogControllerListener();

		// Remember the current input processor to restore it when the dialog closes.
		final InputProcessor previousInputProcessor = Gdx.input.getInputProcessor();
		DialogInputProcessor dialogInputProcessor = new DialogInputProcessor();

		// Table wrapper for dialog window.
		final Table dialogWrapperTable = new Table();
		uiStage.addActor(dialogWrapperTable);
		dialogWrapperTable.setSize(uiStage.getWidth(), uiStage.getHeight());

		// Dialog window.
		final Dialog dialog = new Dialog("", UiSkin.skin.get("title_window_dialog", Window.WindowStyle.class));
		dialog.clear();
		dialog.setMovable(false);
		dialog.row();
		Label titleLabel = new Label(" " + title + " ", UiSkin.skin, "title_window_dialog_header");
		titleLabel.setAlignment(Align.center);
		float prefWidth = titleLabel.getPrefWidth();
		titleLabel.setWrap(true);
		dialog.add(titleLabel).fillX().expandX().prefWidth(prefWidth);
		dialog.row();
		dialog.row();
		dialog.add().fill().expand();

		Table contentTable = new Table();
		contentTable.setName("contentTable");
		dialog.row();
		dialog.add(contentTable).expandX().fillX().padLeft(10f).padRight(10f);

		Table dialogButtonTable = new Table();
		dialogButtonTable.setName("buttonTable");
		dialog.row();
		dialog.add(dialogButtonTable).padLeft(10f).padRight(10f);

		TextButton confirmButton = new TextButton(confirmButtonText, UiSkin.skin, "title_window_button");
		confirmButton.setName("okayButton");
		dialogButtonTable.add(confirmButton).spaceRight(1f).prefWidth(80f);

		if (confirmClickListener != null) {
			confirmButton.addListener(confirmClickListener);
		}
		// Here the closing step runs on click instead of on change, and it also plays the click
		// sound.
		confirmButton.addListener(new CursorClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				Gdx.input.setInputProcessor(previousInputProcessor);
				ControllerManager.setListeners(previousControllerListeners);
				dialog.hide();
				dialogWrapperTable.remove();
			}
		});
		
		dialogWrapperTable.add(dialog);

		// Wrap input processors and controller listeners.
		InputMultiplexer multiplexer = new InputMultiplexer();
		// As in confirmDialog, the stage gets events first, and the previous processor is cut off
		// until the button is used.
		multiplexer.addProcessor(uiStage);
		dialogInputProcessor.setOkayButton(confirmButton);
		multiplexer.addProcessor(dialogInputProcessor);
		Gdx.input.setInputProcessor(multiplexer);
		dialogControllerListener.setOkayButton(confirmButton);
		ControllerManager.setListener(dialogControllerListener);

		return dialog;
	}
}
