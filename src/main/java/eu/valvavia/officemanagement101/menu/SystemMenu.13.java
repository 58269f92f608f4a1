package eu.valvavia.officemanagement101.menu;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.Version;
import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.ExtendedTextArea;
import eu.valvavia.officemanagement101.ui.ExtendedTextField;
import eu.valvavia.ohrelay.FeedbackEntry;
import eu.valvavia.ohrelay.FeedbackReplyEntry;
import eu.valvavia.ohrelay.FeedbackType;
import eu.valvavia.ohrelay.OhRelay;

import java.text.DateFormat;
import java.util.Date;

public class SystemMenu {
	private Stage uiStage;
	private OfficeManagement101 program;
	private Runnable mainCloseRunnable;

	/**
	 * Displays a new feedback issue report window which overlays the whole game area.
	 *
	 * @param typeId Feedback type slug
	 */
	public void sendFeedbackMenu(final String typeId) {
		// The draft is restored here, and the back button saves it again, so an unsent report
		// survives leaving and reopening this menu.
		OhRelay.loadTemporary();

		final Table contentWrapperTable = new Table();

		Window menuWindow = new Window(T.get("MENU_SEND_FEEDBACK_TITLE"), UiSkin.skin, "title_window");
		menuWindow.getTitleLabel().setAlignment(Align.center);
		menuWindow.setMovable(false);
		menuWindow.setKeepWithinStage(false);

		contentWrapperTable.row().spaceBottom(1f).fillX();
		contentWrapperTable.add(menuWindow)
				.prefWidth(240f).prefWidth(240f).prefHeight(Math.min(376f, uiStage.getHeight() - 10f) - 45f);

		final Table contentTable = new Table(UiSkin.skin);
		contentTable.row();
		final Table feedbackTypeTable = new Table(UiSkin.skin);
		final SelectBox<FeedbackType> feedbackTypeSelectBox = new SelectBox<>(UiSkin.skin, "title_window");
		feedbackTypeSelectBox.setItems(FeedbackType.getChoosableValues());
		feedbackTypeSelectBox.setSelected(FeedbackType.getByName(typeId));
		feedbackTypeSelectBox.addListener(new CursorClickListener());
		feedbackTypeTable.add(new Label(T.get("MENU_FEEDBACK_TYPE_LABEL"), UiSkin.skin, "title_row")).expandX().fillX();
		feedbackTypeTable.row();
		feedbackTypeTable.add(feedbackTypeSelectBox).expandX().fillX();
		contentTable.add(feedbackTypeTable).expandX().fillX();
		contentTable.row();
		final Table questionsTable = new Table(UiSkin.skin);
		contentTable.add(questionsTable).expandX().fillX();
		// The first build runs before the change listener is attached, so answers already in the
		// restored draft are shown instead of being cleared.
		setFeedbackQuestions(feedbackTypeSelectBox.getSelected(), questionsTable, OhRelay.getTemporaryEntry(), true);
		contentTable.row();
		// E-mail
		final Table emailTable = new Table(UiSkin.skin);
		Label emailLabel = new Label(T.get("MENU_FEEDBACK_EMAIL_LABEL"), UiSkin.skin, "title_row");
		emailLabel.setWrap(true);
		emailTable.add(emailLabel).expandX().fillX();
		emailTable.row();
		final ExtendedTextField emailTextField = new ExtendedTextField(OhRelay.getTemporaryEntry().getEmail(), UiSkin.skin, "title_window");
		emailTable.add(emailTextField).left().expandX().fillX();
		final Cell<Table> emailTableCell = contentTable.add(emailTable).expandX().fillX();
		emailTextField.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				OhRelay.getTemporaryEntry().setEmail(emailTextField.getText());
			}
		});
		// The newsletter flag is reset every time this menu opens, even when a saved draft had it
		// set.
		OhRelay.getTemporaryEntry().setNewsletterEnabled(false);
		contentTable.row();
		// This empty expanding row takes up the spare height, so short content stays at the top of
		// the scroll pane.
		contentTable.add().expandY().fillY();

		final ScrollPane contentScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
		contentScrollPane.setOverscroll(false, false);
		// Only vertical scrolling is allowed, which keeps wrapped labels at the pane width instead
		// of letting them grow sideways.
		contentScrollPane.setScrollingDisabled(true, false);
		contentScrollPane.setFadeScrollBars(false);
		contentScrollPane.setCancelTouchFocus(true);
		menuWindow.row().spaceBottom(1f).fill();
		menuWindow.add(contentScrollPane).expand();

		feedbackTypeSelectBox.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent changeEvent, Actor actor) {
				// Switching the type discards the answers and attachments recorded for the
				// previous type.
				setFeedbackQuestions(feedbackTypeSelectBox.getSelected(), questionsTable, OhRelay.getTemporaryEntry(), true);
				OhRelay.getTemporaryEntry().setType(feedbackTypeSelectBox.getSelected());
				OhRelay.getTemporaryEntry().clearAnswers();
				OhRelay.getTemporaryEntry().clearAttachments();
				// The layout runs first so the content width is current before the email cell is
				// capped to it. Without the cap, the wrapping email label could widen the table.
				contentScrollPane.layout();
				emailTableCell.maxWidth(contentTable.getWidth());
			}
		});

		// Buttons
		// Back button
		ImageButton.ImageButtonStyle backButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
		backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
		ImageButton backButton = new ImageButton(backButtonStyle);
		backButton.addListener(new CursorClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				OhRelay.saveTemporary();
				hideWindowStack(new Action() {
					@Override
					public boolean act(float v) {
						// Back goes to the feedback list only when entries exist; with none, that
						// list would be empty, so it returns to the main menu.
						if (OhRelay.getEntries().size > 0) {
							feedbackMenu();
						} else {
							mainMenu(program, mainCloseRunnable, false);
						}
						return true;
					}
				});
			}
		});
		Hover.tooltip(backButton, T.get("MENU_SEND_FEEDBACK_TOOLTIP_BACK"));

		// Save button
		ImageButton.ImageButtonStyle saveButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
		saveButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
		ImageButton saveButton = new ImageButton(saveButtonStyle);
		saveButton.addListener(new CursorClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				Dialog dialog = confirmDialog(T.get("MENU_FEEDBACK_DIALOG_SEND_CONFIRMATION"),
						T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"),
						T.get("MAIN_MENU_DIALOG_BUTTON_CANCEL"),
						new CursorClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								SoundPlayer.play("button_click");
								// The draft is stamped and marked as queued before it is stored.
								// The id used for the queue comes from the entry that
								// setFeedbackEntry returns.
								OhRelay.getTemporaryEntry().setDate(new Date());
								OhRelay.getTemporaryEntry().setVersion(Version.versionCode);
								OhRelay.getTemporaryEntry().setQueuedForSending(true);
								FeedbackEntry entry = OhRelay.setFeedbackEntry(OhRelay.getTemporaryEntry());
								OhRelay.addToFeedbackQueue(entry.getId());
								OhRelay.flush();
								hideWindowStack(new Action() {
									@Override
									public boolean act(float v) {
										feedbackMenu();
										return true;
									}
								});
							}
						},
						new CursorClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								SoundPlayer.play("button_click");
							}
						}
				);
				// This relies on confirmDialog naming its body table "contentTable"; if no actor
				// has that name, the lookup returns null and the add below fails.
				Table contentTable = dialog.findActor("contentTable");
				Label dialogContentLabel = new Label(T.get("MENU_FEEDBACK_DIALOG_SEND_CONFIRMATION_CONTENT"), UiSkin.skin, "title_row");
				dialogContentLabel.setWrap(true);
				contentTable.add(dialogContentLabel).expandX().fillX().padBottom(10f);
			}
		});
		Hover.tooltip(saveButton, T.get("MENU_SEND_FEEDBACK_TOOLTIP_SAVE"));

		Table windowButtonTable = new Table();
		menuWindow.row().spaceBottom(1f).fillX();
		menuWindow.add(windowButtonTable).expandX().padLeft(2f).padRight(2f);
		windowButtonTable.add(backButton);
		windowButtonTable.add().expandX();
		windowButtonTable.add(saveButton);
		showWindowStack(contentWrapperTable, new Runnable() {
			@Override
			public void run() {
				// Make sure that the content can be scrolled with a keyboard
				if (contentScrollPane.getStage() != null) {
					contentScrollPane.getStage().setScrollFocus(contentScrollPane);
				}
			}
		});
	}

	/**
	 * Displays an already sent feedback entry window which overlays the whole game area
	 * and gives the user the possibility to delete the feedback entry or reply to it.
	 *
	 * @param feedbackEntry Feedback entry
	 */
	public void sentFeedbackMenu(final FeedbackEntry feedbackEntry) {
		// Opening a sent entry queues its id every time, even if nothing is changed.
		OhRelay.addToFeedbackQueue(feedbackEntry.getId());

		final Table contentWrapperTable = new Table();

		Window menuWindow = new Window(feedbackEntry.getType().toString(), UiSkin.skin, "title_window");
		menuWindow.getTitleLabel().setAlignment(Align.center);
		menuWindow.setMovable(false);
		menuWindow.setKeepWithinStage(false);
		contentWrapperTable.row().spaceBottom(1f).fillX();
		contentWrapperTable.add(menuWindow)
				.prefWidth(240f).prefWidth(240f).prefHeight(Math.min(376f, uiStage.getHeight() - 10f) - 45f);

		final Table contentTable = new Table(UiSkin.skin);
		final Table feedbackEntryTable = new Table(UiSkin.skin);
		feedbackEntryTable.setBackground("title_subsection_bg");
		// The date row is shown only when a date exists, as a full date with a short time in the
		// game's locale.
		if (feedbackEntry.getDate() != null) {
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, T.getLocale());
			feedbackEntryTable.row();
			feedbackEntryTable.add(new Label(df.format(feedbackEntry.getDate()), UiSkin.skin, "title_subheader"))
					.expandX().fillX().spaceBottom(1f).padLeft(-1f).padRight(-1f);
		}
		// The email row is skipped for both null and empty addresses.
		if (feedbackEntry.getEmail() != null && !feedbackEntry.getEmail().equals("")) {
			feedbackEntryTable.row();
			feedbackEntryTable.add(new Label(feedbackEntry.getEmail(), UiSkin.skin, "title_row")).expandX().fillX();
		}
		feedbackEntryTable.row();
		final Table questionsTable = new Table(UiSkin.skin);
		feedbackEntryTable.add(questionsTable).expandX().fillX().padLeft(1f).padRight(1f).padBottom(1f);
		contentTable.row();
		contentTable.add(feedbackEntryTable).expandX().fillX().spaceBottom(5f);
		setFeedbackQuestions(feedbackEntry.getType(), questionsTable, feedbackEntry, false);
		contentTable.row();
		Table feedbackRepliesTable = getFeedbackRepliesTable(feedbackEntry);
		contentTable.add(feedbackRepliesTable).expandX().fillX();
		contentTable.row();
		final Table feedbackFreeformTable = new Table(UiSkin.skin);
		Label feedbackFreeformLabel = new Label(T.get("MENU_FEEDBACK_REPLY_TEXTAREA_LABEL"), UiSkin.skin, "title_row");
		feedbackFreeformLabel.setWrap(true);
		feedbackFreeformTable.add(feedbackFreeformLabel).expandX().fillX();
		feedbackFreeformTable.row();
		final ExtendedTextArea feedbackFreeformTextArea = new ExtendedTextArea("", UiSkin.skin, "title_window_textarea");
		feedbackFreeformTextArea.setPrefRows(4);
		feedbackFreeformTable.add(feedbackFreeformTextArea).left().expandX().fillX();
		contentTable.add(feedbackFreeformTable).expandX().fillX().spaceTop(5f);

		contentTable.row();
		contentTable.add().expandY().fillY();

		final ScrollPane contentScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
		contentScrollPane.setOverscroll(false, false);
		contentScrollPane.setScrollingDisabled(true, false);
		contentScrollPane.setFadeScrollBars(false);
		contentScrollPane.setCancelTouchFocus(true);
		menuWindow.row().spaceBottom(1f).fill();
		menuWindow.add(contentScrollPane).expand();

		// Buttons
		// Back button
		ImageButton.ImageButtonStyle backButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
		backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
		ImageButton backButton = new ImageButton(backButtonStyle);
		backButton.addListener(new CursorClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				hideWindowStack(new Action() {
					@Override
					public boolean act(float v) {
						if (OhRelay.getEntries().size > 0) {
							feedbackMenu();
						} else {
							mainMenu(program, mainCloseRunnable, false);
						}
						return true;
					}
				});
			}
		});
		Hover.tooltip(backButton, T.get("MENU_SENT_FEEDBACK_TOOLTIP_BACK"));

		// Delete button
		ImageButton.ImageButtonStyle deleteButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
		deleteButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_delete");
		ImageButton deleteButton = new ImageButton(deleteButtonStyle);
		deleteButton.addListener(new CursorClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				confirmDialog(T.get("MENU_FEEDBACK_DIALOG_DELETE_CONFIRMATION"),
						T.get("MAIN_MENU_DIALOG_BUTTON_DELETE"),
						T.get("MAIN_MENU_DIALOG_BUTTON_CANCEL"),
						new CursorClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								SoundPlayer.play("button_click");
								OhRelay.removeFeedbackEntry(feedbackEntry.getId());
								hideWindowStack(new Action() {
									@Override
									public boolean act(float v) {
										if (OhRelay.getEntries().size > 0) {
											feedbackMenu();
										} else {
											mainMenu(program, mainCloseRunnable, false);
										}
										return true;
									}
								});
							}
						},
						null
				);
			}
		});
		Hover.tooltip(deleteButton, T.get("MENU_SENT_FEEDBACK_TOOLTIP_DELETE"));

		// Save button
		ImageButton.ImageButtonStyle saveButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
		saveButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
		ImageButton saveButton = new ImageButton(saveButtonStyle);
		saveButton.addListener(new CursorClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Replies that are blank or only whitespace are ignored. The button is also hidden
				// in that case, so this check only matters if it is clicked anyway.
				if (!feedbackFreeformTextArea.getText().trim().equals("")) {
					SoundPlayer.play("button_click");
					FeedbackReplyEntry reply = new FeedbackReplyEntry("", feedbackFreeformTextArea.getText());
					// The reply is marked as sent by the user and already seen, so it is not
					// treated as a new developer message.
					reply.setNew(false);
					reply.setQueuedForSending(true);
					reply.setFromDeveloper(false);
					feedbackEntry.addReply(reply);
					OhRelay.setFeedbackEntry(feedbackEntry);
					OhRelay.flush();
					// Unlike a new report, the entry is stored and flushed first and queued
					// afterwards.
					OhRelay.addToFeedbackQueue(feedbackEntry.getId());
					hideWindowStack(new Action() {
						@Override
						public boolean act(float v) {
							feedbackMenu();
							return true;
						}
					});
				}
			}
		});
		Hover.tooltip(saveButton, T.get("MENU_SENT_FEEDBACK_TOOLTIP_SAVE"));

		Table windowButtonTable = new Table();
		menuWindow.row().spaceBottom(1f).fillX();
		menuWindow.add(windowButtonTable).expandX().padLeft(2f).padRight(2f);
		windowButtonTable.add(backButton);
		windowButtonTable.add().expandX();
		windowButtonTable.add(deleteButton).spaceRight(1f);
		// An empty cell is reserved so the save button can be put in and taken out without
		// rebuilding the row. Clearing the cell leaves the delete button at the right edge.
		final Cell<Actor> saveButtonCell = windowButtonTable.add();
		saveButton.setVisible(false);
		feedbackFreeformTextArea.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				// Visibility and cell content change together, so a hidden button takes no space.
				saveButton.setVisible(!feedbackFreeformTextArea.getText().trim().equals(""));
				if (saveButton.isVisible()) {
					saveButtonCell.setActor(saveButton);
				} else {
					saveButtonCell.clearActor();
				}
			}
		});
		showWindowStack(contentWrapperTable, new Runnable() {
			@Override
			public void run() {
				// Make sure that the content can be scrolled with a keyboard
				if (contentScrollPane.getStage() != null) {
					contentScrollPane.getStage().setScrollFocus(contentScrollPane);

					// Scroll to the position specified
					Actor scrollToElement = contentScrollPane.findActor("scrollToElement");
					if (scrollToElement != null) {
						// The layout runs first so the table height and the element position are
						// current.
						contentScrollPane.layout();
						// Scene2d y grows upward, so the table height minus the element's y and
						// height gives the distance from the content top to the element's top
						// edge. This treats the element's y as measured within contentTable.
						// Subtracting 88 leaves 88 units of content above the element. For
						// example, a height of 600 with y = 100 and height 50 scrolls to 450 - 88
						// = 362.
						contentScrollPane.setScrollY(contentTable.getHeight() - scrollToElement.getY() - scrollToElement.getHeight() - 88f);
						// This applies the position at once instead of animating toward it.
						contentScrollPane.updateVisualScroll();
					}
				}
			}
		});
	}

}
