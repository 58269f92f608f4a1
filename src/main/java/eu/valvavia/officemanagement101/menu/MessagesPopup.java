/*
 * Builds the content of a tabbed popup that lists the company's goals, its messages and the
 * current level's newspapers, and redraws it whenever the tab or sort order changes. The
 * constructor restores the last tab from company.uiVariables, sets the messages counter and calls
 * drawTab; setContents then rebuilds one tab's rows into contentTable, and addSortQuickMenuButtons
 * feeds the sort quickmenu opened from each tab's sort button. Sort choices live in
 * mapScreen.selectedSorters and are shared with the rest of the map screen. Message and newspaper
 * rows open MailPopup or NewspaperPopup, whose close callbacks patch the open list instead of
 * rebuilding it.
 */
package eu.valvavia.officemanagement101.menu;

import java.util.Iterator;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;

import eu.valvavia.officemanagement101.campaign.Goal;
import eu.valvavia.officemanagement101.campaign.sorting.GoalSorter;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.markup.MarkupParser;
import eu.valvavia.officemanagement101.message.Message;
import eu.valvavia.officemanagement101.message.MessageSorter;
import eu.valvavia.officemanagement101.newspaper.Newspaper;
import eu.valvavia.officemanagement101.newspaper.NewspaperSorter;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.HorizontalGroup;
import eu.valvavia.officemanagement101.ui.IconButton;

/**
 * Each tab is rebuilt from scratch on every setContents call, so per-tab state worth keeping
 * (selected tab, sorters) is stored outside the popup, in company.uiVariables and
 * mapScreen.selectedSorters.
 */
public class MessagesPopup extends PopupBase {

	/**
	 * Source of goals, messages, the new-message count and the remembered tab.
	 */
	private Company company;
	/**
	 * Created once per popup and reused for every message row to turn sender and subject markup
	 * into widget groups.
	 */
	private MarkupParser markupParser;

	public MessagesPopup(Table dialogTable, MapScreen mapScreen, Company company) {
		this.company = company;

		init(mapScreen, dialogTable, "messages");
		// The saved tab is only restored if the level still allows it; otherwise activeTab keeps
		// the default chosen by init.
		if (company.uiVariables.messagesPopupSelectedTab != "" && company.getLevel().isPopupTabEnabled(popupId, company.uiVariables.messagesPopupSelectedTab))
			activeTab = company.uiVariables.messagesPopupSelectedTab;

		markupParser = new MarkupParser(mapScreen, new Color(0xffffffff), new Color(0x4a5d77ff));

		// Set before drawTab so the messages tab button shows a count even when another tab is the
		// one drawn.
		setCounterValue("messages", company.messages.getNewCount());

		drawTab();
	}

	/**
	 * Adds one button per value of the sorter enum belonging to tabId; the currently chosen sorter
	 * gets the "sort_selected" style. Any other tabId adds no buttons.
	 */
	@Override
	public void addSortQuickMenuButtons(final Quickmenu quickmenu, String tabId) {
		if (tabId.equalsIgnoreCase("goals")) {
			for (final GoalSorter sorter: GoalSorter.values()) {
				quickmenu.addButton(mapScreen.selectedSorters.goalSorter == sorter ? "sort_selected" : "sort", T.get("POPUP_QUICKMENU_BUTTON_SORT", sorter.toString()), new ButtonListener() {
					@Override
					public void activate() {
						// Storing the choice in mapScreen.selectedSorters makes it the order used
						// the next time this tab is drawn, including after the popup is reopened.
						mapScreen.selectedSorters.goalSorter = sorter;
						// drawTab is called so the list is rebuilt in the new order straight away.
						drawTab();
					}
				});
			}
		}
		else if (tabId.equalsIgnoreCase("messages")) {
			for (final MessageSorter sorter: MessageSorter.values()) {
				quickmenu.addButton(mapScreen.selectedSorters.messageSorter == sorter ? "sort_selected" : "sort", T.get("POPUP_QUICKMENU_BUTTON_SORT", sorter.toString()), new ButtonListener() {
					@Override
					public void activate() {
						mapScreen.selectedSorters.messageSorter = sorter;
						drawTab();
					}
				});
			}
		}
		else if (tabId.equalsIgnoreCase("newspapers")) {
			for (final NewspaperSorter sorter: NewspaperSorter.values()) {
				quickmenu.addButton(mapScreen.selectedSorters.newspaperSorter == sorter ? "sort_selected" : "sort", T.get("POPUP_QUICKMENU_BUTTON_SORT", sorter.toString()), new ButtonListener() {
					@Override
					public void activate() {
						mapScreen.selectedSorters.newspaperSorter = sorter;
						drawTab();
					}
				});
			}
		}
	}

	@Override
	public void setContents(final String tabId) {
		// Remembered so the constructor can reopen this tab next time.
		company.uiVariables.messagesPopupSelectedTab = tabId;

		if (tabId.equalsIgnoreCase("goals")) {
			Table topTable = new Table();
			// An empty expanding cell pushes the sort button to the right edge of the toolbar.
			topTable.add().expandX();
			ImageButton.ImageButtonStyle sortButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("icon", Button.ButtonStyle.class));
			sortButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("sort");
			ImageButton sortButton = new ImageButton(sortButtonStyle);
			Hover.tooltip(sortButton, T.get("POPUP_TOOLTIP_SORT", mapScreen.selectedSorters.goalSorter));
			topTable.add(sortButton);
			sortButton.addListener(new ClickListener(Buttons.LEFT) {
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("button_click");
					// The quickmenu is placed at the current pointer position and calls back into
					// addSortQuickMenuButtons with this tab's id.
					mapScreen.openSortQuickmenu(MessagesPopup.this, tabId, Gdx.input.getX(), Gdx.input.getY());
				}
			});
			contentTable.row();
			contentTable.add(topTable).expandX().fillX().spaceBottom(2).padTop(1);

			Table goalsTable = new Table();

			final ScrollPane goalsScrollPane = new ScrollPane(goalsTable, UiSkin.skin);
			goalsScrollPane.setOverscroll(false, false);
			// Only vertical scrolling is allowed; rows are stretched to the pane width instead.
			goalsScrollPane.setScrollingDisabled(true, false);
			goalsScrollPane.setFadeScrollBars(false);
			goalsScrollPane.setScrollbarsOnTop(true);

			float goalsScrollPaneY = 0;

			Array<Goal> goals = company.getAllGoals();
			// Sorts the array returned by getAllGoals in place with the comparator of the chosen
			// sorter.
			goals.sort(mapScreen.selectedSorters.goalSorter.getComparator());
			for (Goal goal: goals) {
				// Hidden and disabled goals are left out, so a goal must be both visible and
				// enabled to appear.
				if (!goal.isVisible() || !goal.isEnabled())
					continue;

				// The stack layers the shadow background under the page-styled row so the row
				// reads as a paper sheet.
				Stack goalStack = new Stack();

				Table goalShadowTable = new Table(UiSkin.skin);
				goalShadowTable.setBackground("page_shadow");
				goalStack.add(goalShadowTable);

				Table goalTable = new Table();
				goalStack.add(goalTable);

				Table goalHeaderTable = new Table(UiSkin.skin);
				goalHeaderTable.setBackground("page");

				ImageButton.ImageButtonStyle goalImageButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("small_icon", Button.ButtonStyle.class));
				// The icon only shows completion state; the button has no listener.
				if (goal.isCompleted())
					goalImageButtonStyle.imageUp = UiSkin.skin.getDrawable("goal_completed");
				else
					goalImageButtonStyle.imageUp = UiSkin.skin.getDrawable("goal_incomplete");
				ImageButton goalImageButton = new ImageButton(goalImageButtonStyle);
				goalHeaderTable.add(goalImageButton).spaceRight(2);
				String goalDescription = goal.toString();
				// Completed goals also get their description wrapped in the completed-goal text
				// template.
				if (goal.getIsCompleted())
					goalDescription = T.get("POPUP_MESSAGES_GOAL_COMPLETED_STRING", goalDescription);
				Label descriptionLabel = new Label(goalDescription, UiSkin.skin);
				descriptionLabel.setWrap(true);
				goalHeaderTable.add(descriptionLabel).expandX().fillX().top().left();
				goalTable.row().top();
				goalTable.add(goalHeaderTable).expandX().fillX();

				goalsTable.row().spaceBottom(2);
				goalsTable.add(goalStack).expandX().fillX();
			}

			contentTable.row();
			contentTable.add(goalsScrollPane).expandX().fillX();
			// Gives the list the mouse wheel; this needs contentTable already on a stage, because
			// getStage returns null for an actor that is not on one.
			goalsScrollPane.getStage().setScrollFocus(goalsScrollPane);

			contentTable.row();
			contentTable.add().expand().fill();
			// Laying out first lets the scroll pane know its content height before the scroll
			// position is set; with goalsScrollPaneY at 0 the list opens at its top.
			contentTable.layout();
			goalsScrollPane.setScrollY(goalsScrollPaneY);
		}
		else if (tabId.equalsIgnoreCase("messages")) {
			Table topTable = new Table();
			ImageButton.ImageButtonStyle markAllReadButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("icon", Button.ButtonStyle.class));
			markAllReadButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("open_mail");
			ImageButton markAllReadButton = new ImageButton(markAllReadButtonStyle);
			Hover.tooltip(markAllReadButton, T.get("POPUP_MESSAGES_MARK_ALL_READ_TOOLTIP"));
			topTable.add(markAllReadButton).spaceRight(1);

			ImageButton.ImageButtonStyle deleteAllButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("icon", Button.ButtonStyle.class));
			deleteAllButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("delete");
			ImageButton deleteAllButton = new ImageButton(deleteAllButtonStyle);
			Hover.tooltip(deleteAllButton, T.get("POPUP_MESSAGES_DELETE_ALL_MESSAGES_TOOLTIP"));
			topTable.add(deleteAllButton);

			topTable.add().expandX();
			ImageButton.ImageButtonStyle sortButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("icon", Button.ButtonStyle.class));
			sortButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("sort");
			ImageButton sortButton = new ImageButton(sortButtonStyle);
			Hover.tooltip(sortButton, T.get("POPUP_TOOLTIP_SORT", mapScreen.selectedSorters.messageSorter));
			topTable.add(sortButton);
			sortButton.addListener(new ClickListener(Buttons.LEFT) {
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("button_click");
					mapScreen.openSortQuickmenu(MessagesPopup.this, tabId, Gdx.input.getX(), Gdx.input.getY());
				}
			});
			contentTable.row();
			contentTable.add(topTable).expandX().fillX().spaceBottom(2).padTop(1);

			Table messagesTable = new Table();

			final ScrollPane scrollPane = new ScrollPane(messagesTable, UiSkin.skin);
			scrollPane.setOverscroll(false, false);
			scrollPane.setScrollingDisabled(true, false);
			scrollPane.setFadeScrollBars(false);
			scrollPane.setScrollbarsOnTop(true);

			float scrollPaneY = 0;

			// The company's message queue is emptied each time this tab is built, before the list
			// is read.
			company.messages.clearQueue();
			// This array is captured by the read callbacks and the mark-all-read listener, so they
			// walk the messages as they were when the tab was drawn.
			final SnapshotArray<Message> messages = company.messages.getAll();
			messages.sort(mapScreen.selectedSorters.messageSorter.getComparator());
			for (final Message message: messages) {
				Stack messageStack = new Stack();
				// The message id in the name keeps names unique per message, for example
				// "messageStack7", so findActor can find one row among many.
				messageStack.setName("messageStack"+message.getId());

				Table messageShadowTable = new Table(UiSkin.skin);
				messageShadowTable.setBackground("page_shadow");
				messageStack.add(messageShadowTable);

				Table messageTable = new Table();
				messageStack.add(messageTable);

				Table messageHeaderTable = new Table(UiSkin.skin);
				messageHeaderTable.setBackground("page");
				messageHeaderTable.row();
				Table messageHeaderRightTable = new Table();
				final Label newLabel = new Label(T.get("POPUP_MESSAGES_NEW_TAG_LABEL"), UiSkin.skin, "highlight_row");
				// The label is always created and named but only added when the message is new;
				// findActor later finds it only while it is in the tree.
				newLabel.setName("newLabel"+message.getId());
				if (message.isNew())
					messageHeaderRightTable.add(newLabel).spaceRight(1);
				Label dateLabel = new Label(message.getTime().toString(), UiSkin.skin, "light_highlight_row");
				messageHeaderRightTable.add(dateLabel).spaceRight(2);

				messageHeaderRightTable.add(markupParser.getMarkupHorizontalGroup(message.getFrom(), "default", true, true)).expandX().fillX();
				IconButton readButton = new IconButton("open_mail", UiSkin.skin, "icon");
				Hover.tooltip(readButton, T.get("POPUP_MESSAGES_READ_MESSAGE_TOOLTIP"));
				messageHeaderRightTable.add(readButton).top();

				// One listener is shared by the read button, the type icon and the subject, so
				// clicking any of them opens the same mail.
				ClickListener readListener = new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						SoundPlayer.play("button_click");
						new MailPopup(dialogTable, mapScreen, company.messages, message, new Runnable() {
								@Override
								public void run() {
									// Scroll focus is given back to the list after the mail popup
									// has held the input.
									scrollPane.getStage().setScrollFocus(scrollPane);

									if (!company.messages.hasMessage(message.getId())) {
										// Removing only the actor leaves its cell in
										// messagesTable; zeroing the cell spacing keeps the empty
										// cell from leaving a 2-unit gap in the list.
										messagesTable.getCell(messageStack).spaceBottom(0);
										messageStack.remove();
									} else if (!message.isNew())
										newLabel.remove();

									// Sweeps every listed message and removes the new tag of any
									// that is no longer new, so tags on rows other than the
									// clicked one are refreshed too.
									Iterator<Message> iterator = new Array.ArrayIterator(messages);
									while (iterator.hasNext()) {
										Message message = iterator.next();

										if (!message.isNew()) {
											Label newLabel = (Label)scrollPane.findActor("newLabel"+message.getId());
											if (newLabel != null) {
												newLabel.remove();
											}
										}
									}
								}
							});
						// Brings the dialog layer above the popup so the newly opened mail is
						// drawn on top.
						dialogTable.toFront();
					}
				};
				readButton.addListener(readListener);
				messageHeaderTable.add(messageHeaderRightTable).left().expandX().fillX().colspan(2);
				messageHeaderTable.row();
				// Without an icon an empty cell is added instead, so the subject still lands in
				// the second column under the header row, which spans two columns.
				if (IconCategoryLoader.getIcon(message.getTypeId()) != null) {
					Image image = new Image(IconCategoryLoader.getIcon(message.getTypeId()));
					messageHeaderTable.add(image).width(14).spaceRight(2).top();
					image.addListener(readListener);
				}
				else
					messageHeaderTable.add();
				HorizontalGroup subjectGroup = markupParser.getMarkupHorizontalGroup(message.getSubject(), "default");
				subjectGroup.wrap(true);
				messageHeaderTable.add(subjectGroup).expandX().fillX().left();
				// Enabling touch lets the subject group deliver clicks to readListener.
				subjectGroup.setTouchable(Touchable.enabled);
				subjectGroup.addListener(readListener);

				messageTable.row().top();
				messageTable.add(messageHeaderTable).expandX().fillX();

				messagesTable.row();
				messagesTable.add(messageStack).expandX().fillX().spaceBottom(2);
			}

			contentTable.row();
			contentTable.add(scrollPane).expandX().fillX();
			scrollPane.getStage().setScrollFocus(scrollPane);

			markAllReadButton.addListener(new ClickListener() {
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("button_click");
					// Iterates the snapshot captured at build time; messages added later are not
					// marked.
					Iterator<Message> iterator = new Array.ArrayIterator(messages);
					while (iterator.hasNext()) {
						Message message = iterator.next();

						message.setNew(false);
						if (!message.isNew()) {
							Label newLabel = (Label)scrollPane.findActor("newLabel"+message.getId());
							if (newLabel != null) {
								newLabel.remove();
							}
						}
					}

					// The new count is recomputed after the flags change so the counter reflects
					// the cleared tags.
					company.messages.calculateNewCount();
				}
			});
			deleteAllButton.addListener(new ClickListener() {
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("button_click");
					// Deletion waits for confirmation; only the okay button deletes all messages
					// and rebuilds the tab, while cancel just plays a sound.
					PopupDialog dialog = new PopupDialog(dialogTable, T.get("POPUP_MESSAGES_DELETE_ALL_MESSAGES_CONFIRMATION"));
					TextButton okayButton = dialog.addButton(T.get("POPUP_MESSAGES_DELETE_BUTTON"));
					okayButton.addListener(new ClickListener() {
						public void clicked(InputEvent event, float x, float y) {
							SoundPlayer.play("button_click");
							company.messages.deleteAll();
							drawTab();
						}
					});
					TextButton cancelButton = dialog.addButton(T.get("DIALOG_BUTTON_CANCEL"));
					cancelButton.addListener(new ClickListener() {
						public void clicked(InputEvent event, float x, float y) {
							SoundPlayer.play("cancel");
						}
					});
					dialog.show();
				}
			});

			contentTable.row();
			contentTable.add().expand().fill();

			// The counter is set from a fresh count when the tab is built; the update listener
			// below keeps it current from getNewCount while the tab is open.
			setCounterValue(tabId, company.messages.calculateNewCount());
			addUpdateListener(tabId, "tabButtonCounter", new PopupUpdateListener() {
				public void update(float delta) {
					setCounterValue(tabId, company.messages.getNewCount());
					updateTimer += 5;
				}
			});

			contentTable.layout();
			scrollPane.setScrollY(scrollPaneY);
		}
		else if (tabId.equalsIgnoreCase("newspapers")) {
			Table topTable = new Table();
			topTable.add().expandX();
			ImageButton.ImageButtonStyle sortButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("icon", Button.ButtonStyle.class));
			sortButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("sort");
			ImageButton sortButton = new ImageButton(sortButtonStyle);
			Hover.tooltip(sortButton, T.get("POPUP_TOOLTIP_SORT", mapScreen.selectedSorters.newspaperSorter));
			topTable.add(sortButton);
			sortButton.addListener(new ClickListener(Buttons.LEFT) {
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("button_click");
					mapScreen.openSortQuickmenu(MessagesPopup.this, tabId, Gdx.input.getX(), Gdx.input.getY());
				}
			});
			contentTable.row();
			contentTable.add(topTable).expandX().fillX().spaceBottom(2).padTop(1);

			Table newspapersTable = new Table();

			final ScrollPane scrollPane = new ScrollPane(newspapersTable, UiSkin.skin);
			scrollPane.setOverscroll(false, false);
			scrollPane.setScrollingDisabled(true, false);
			scrollPane.setFadeScrollBars(false);
			scrollPane.setScrollbarsOnTop(true);

			float scrollPaneY = 0;

			// Newspapers come from the campaign's current level, not from the company.
			Array<Newspaper> newspapers = mapScreen.campaign.getCurrentLevel().getAllNewspapers();
			newspapers.sort(mapScreen.selectedSorters.newspaperSorter.getComparator());
			for (final Newspaper newspaper: newspapers) {
				// By the Comparable convention, a newspaper reaches the list only when its date
				// does not compare below MainDateTime.dateTime.
				if (newspaper.getDate().compareTo(MainDateTime.dateTime) < 0) // skip newspapers dated after the current date
					continue;

				Stack newspaperStack = new Stack();

				Table newspaperShadowTable = new Table(UiSkin.skin);
				newspaperShadowTable.setBackground("page_shadow");
				newspaperStack.add(newspaperShadowTable);

				Table newspaperTable = new Table();
				newspaperStack.add(newspaperTable);

				Table newspaperHeaderTable = new Table(UiSkin.skin);
				newspaperHeaderTable.setBackground("page");
				Table newspaperHeaderRightTable = new Table();
				newspaperHeaderRightTable.row();
				final Label newLabel = new Label(T.get("POPUP_MESSAGES_NEW_TAG_LABEL"), UiSkin.skin, "highlight_row");
				if (newspaper.isNew())
					newspaperHeaderRightTable.add(newLabel).spaceRight(1);
				Label dateLabel = new Label(newspaper.getDate().getDate(), UiSkin.skin, "light_highlight_row");
				newspaperHeaderRightTable.add(dateLabel).spaceRight(5);
				String headline = T.get(newspaper.getHeadline(), newspaper.getTextParameters());
				// Long headlines are cut to fit the row: a 45-character headline keeps its first
				// 27 characters plus "...", 30 in total, and one of exactly 30 is left whole.
				if (headline.length() > 30)
					headline = headline.substring(0, 27) + "...";
				Label nameLabel = new Label(headline, UiSkin.skin);
				newspaperHeaderRightTable.add(nameLabel).expandX().fillX();
				IconButton readButton = new IconButton("open_mail", UiSkin.skin, "icon");
				Hover.tooltip(readButton, T.get("POPUP_MESSAGES_READ_NEWSPAPER_TOOLTIP"));
				newspaperHeaderRightTable.add(readButton).top();
				newspaperHeaderTable.add(newspaperHeaderRightTable).expandX().fillX().spaceLeft(2);

				// Unlike the messages tab, only the read button opens the newspaper.
				readButton.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						SoundPlayer.play("button_click");
						new NewspaperPopup(dialogTable, mapScreen, newspaper, new Runnable() {
								@Override
								public void run() {
									scrollPane.getStage().setScrollFocus(scrollPane);

									// Only the clicked row's tag is checked, since newspaper
									// labels are not named and cannot be looked up.
									if (!newspaper.isNew())
										newLabel.remove();
								}
							}, false);
						dialogTable.toFront();
					}
				});

				newspaperTable.row().top();
				newspaperTable.add(newspaperHeaderTable).expandX().fillX();

				newspapersTable.row().spaceBottom(2);
				newspapersTable.add(newspaperStack).expandX().fillX();
			}

			contentTable.row();
			contentTable.add(scrollPane).expandX().fillX();
			scrollPane.getStage().setScrollFocus(scrollPane);

			contentTable.row();
			contentTable.add().expand().fill();

			contentTable.layout();
			scrollPane.setScrollY(scrollPaneY);
		}
	}

	/**
	 * Adds nothing beyond PopupBase's handling.
	 */
	@Override
	public void resize() {
		super.resize();
	}

	/**
	 * Adds nothing beyond PopupBase's cleanup.
	 */
	@Override
	public void dispose() {
		super.dispose();
	}
}
