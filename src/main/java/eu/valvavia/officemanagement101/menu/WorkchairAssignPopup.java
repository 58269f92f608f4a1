/*
 * Shows the player company's staff in a fixed set of jobs as a filterable, sortable list and links
 * the given workchair to whichever person the player selects, then closes. The constructor stores
 * the chair, init builds the window and creates contentTable, and drawTab clears that table and
 * has setContents fill it. setContents adds the title, filter field, sort button, scrolling list
 * and cancel button, and delegates the rows to generateCharacterTableContent. The filter text
 * lives in the company's uiVariables and the sort order in the game map's character collection, so
 * both outlast this popup.
 */
package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.character.sorting.CharacterSorter;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.room.FurnitureItem;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.ExtendedTextField;
import eu.valvavia.officemanagement101.ui.IconButton;

/** Popup screen for assigning a workchair to a staff member. */
public class WorkchairAssignPopup extends PopupBase {
	/** Workchair to assign to a staff member */
	private FurnitureItem workchair;

	/**Constructor for WorkchairAssignPopup
	 * @param wrapperTable Table which acts as the game window
	 * @param mapScreen Screen of the player's game
	 * @param workchair Workchair to assign to a staff member */
	public WorkchairAssignPopup(Table wrapperTable, MapScreen mapScreen, FurnitureItem workchair) {
		// Stored before drawTab runs because each row's select listener assigns this chair when
		// clicked.
		this.workchair = workchair;
		// init must come before drawTab, since init creates the contentTable that drawTab clears
		// and fills.
		this.init(mapScreen, wrapperTable, "workchair");
		drawTab();
	}

	@Override
	public void addSortQuickMenuButtons(final Quickmenu quickmenu, String tabId) {
		// Adds one quickmenu button per sorter value; only the sorter currently set on the
		// character collection gets the "sort_selected" style.
		for (final CharacterSorter sorter : CharacterSorter.values()) {
			quickmenu.addButton(mapScreen.gameMap.getCharacters().getSorter() == sorter ? "sort_selected"
					: "sort", T.get("POPUP_QUICKMENU_BUTTON_SORT", sorter.toString()), new ButtonListener() {
				@Override
				public void activate() {
					// The sorter is set on the shared character collection, so the choice
					// persists, and drawTab rebuilds the whole tab so the new order shows.
					mapScreen.gameMap.getCharacters().setSorter(sorter);
					drawTab();
				}
			});
		}
	}

	/** Adds a row with a select button for each matching staff member to the provided container */
	public void generateCharacterTableContent(Table charactersTable, final ScrollPane charactersScrollPane, Array<GameCharacter> companyCharacters) {
		final Company company = mapScreen.getPlayerCompany();

		final Array<GameCharacter> staff = new Array<>(GameCharacter.class);
		for (final GameCharacter character : companyCharacters) {
			// Case-insensitive substring match on the name using the game's locale; an empty
			// filter string matches every name, because contains("") is always true.
			if (character.name.toLowerCase(T.getLocale()).contains(company.uiVariables.employeeFilterString.toLowerCase(T.getLocale()))){
				// Only these seven jobs qualify, the same list setContents checks.
				if (character.jobIs("recruiter") || character.jobIs("issue_resolver") || character.jobIs("project_manager") ||
						character.jobIs("manager") || character.jobIs("engineer") || character.jobIs("designer") || character.jobIs("tester")) {
					staff.add(character);
				}
			}
		}
		// The comparator comes from the sorter chosen in the quickmenu.
		staff.sort(mapScreen.gameMap.getCharacters().getSorter().getComparator());

		for (final GameCharacter character : staff) {
			Table buttonsTable = new Table();

			IconButton selectButton = new IconButton("done", UiSkin.skin, "icon");
			buttonsTable.add(selectButton).top();
			Hover.tooltip(selectButton, T.get("POPUP_WORKCHAIR_SELECT_BUTTON_TOOLTIP"));
			selectButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("button_click");
					// The order matters: the chair's current owner is unset first, then any chair
					// the chosen person already holds, and only then the new link is made. If A
					// holds chair X and B holds Y, selecting B for X unsets A, then B's Y, then
					// gives B chair X.
					if (workchair.getWorkChairOwner() != null) {
						workchair.getWorkChairOwner().unsetWorkChair();
					}
					if (character.hasWorkChair()) {
						character.unsetWorkChair();
					}
					character.setWorkChair(workchair);
					// After assignment the chair's "chair_disabled" flag is set to false before
					// the popup closes.
					workchair.setBoolean("chair_disabled", false);
					close();
				}
			});

			// The shared generator receives the buttons table holding the select button. The
			// workchair status label is added only if the stack contains an actor named
			// "characterHeaderTable".
			final Stack characterStack = CharacterMenuGenerator.generateCharacterStack(mapScreen, this, null, contentTable, buttonsTable, character);
			Table characterHeaderTable = characterStack.findActor("characterHeaderTable");
			if (characterHeaderTable != null) {
				final Label characterWorkchairLabel = new Label("", UiSkin.skin);
				// Registered under the character's name and a label id; the label starts empty and
				// gets its text only from this listener, based on hasWorkChair.
				addUpdateListener(character.name, "characterWorkchairLabel", new PopupUpdateListener() {
					@Override
					public void update(float delta) {
						if (character.hasWorkChair()) {
							characterWorkchairLabel.setText(T.get("POPUP_WORKCHAIR_ALREADY_ASSIGNED_LABEL"));							
						}
						else {
							characterWorkchairLabel.setText(T.get("POPUP_WORKCHAIR_NOT_YET_ASSIGNED_LABEL"));
						}
					}
				});
				characterHeaderTable.row();
				// colspan(2) lets the status label span the header's two columns.
				characterHeaderTable.add(characterWorkchairLabel).fillX().colspan(2).padLeft(1);
			}

			charactersTable.row().spaceBottom(2);
			charactersTable.add(characterStack).expandX().fillX();
		}
	}

	/** Populates the tab's content table with options */
	@Override
	public void setContents(final String tabId) {
		// This count ignores the filter text. The list view with its filter field therefore still
		// appears when the filter matches nobody, and the warning appears only when no one in the
		// company has a qualifying job.
		Array<GameCharacter> staff = new Array<>(GameCharacter.class);
		Array<GameCharacter> companyCharacters = mapScreen.gameMap.getCharacters().getByCompany(mapScreen.getPlayerCompany());
		for (final GameCharacter character : companyCharacters) {
			if (character.jobIs("recruiter") || character.jobIs("issue_resolver") || character.jobIs("project_manager") ||
					character.jobIs("manager") || character.jobIs("engineer") || character.jobIs("designer") || character.jobIs("tester")) {
				staff.add(character);
			}
		}
		if (staff.size > 0) {
			staff.sort(mapScreen.gameMap.getCharacters().getSorter().getComparator());

			contentTable.row();
			Label titleLabel = new Label(T.get("POPUP_WORKCHAIR_TITLE_LABEL"), UiSkin.skin, "dialog");
			titleLabel.setAlignment(Align.center);
			contentTable.add(titleLabel).expandX().fillX().padTop(2);

			contentTable.row();
			Table filterTable = new Table(UiSkin.skin);
			final ExtendedTextField filterTextField = new ExtendedTextField(
					mapScreen.getPlayerCompany().uiVariables.employeeFilterString,
					UiSkin.skin, "search");
			// Needed so that the setText("") from the clear-icon click fires the ChangeListener
			// below, which stores the empty filter and rebuilds the rows.
			filterTextField.setProgrammaticChangeEvents(true);
			filterTextField.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// clicking the clear icon at the right edge empties the filter
					if (x >= filterTextField.getWidth() - 9) {
						filterTextField.setText("");
					}
					event.handle();
				}
			});
			filterTable.add(filterTextField).expandX().fillX().padLeft(5);
			// Copies the skin's "icon" button style and swaps in the sort icon as the up image,
			// leaving the skin's shared style untouched.
			ImageButton.ImageButtonStyle sortButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("icon", Button.ButtonStyle.class));
			sortButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("sort");
			ImageButton sortButton = new ImageButton(sortButtonStyle);
			Hover.tooltip(sortButton, T.get("POPUP_TOOLTIP_SORT", mapScreen.gameMap.getCharacters().getSorter()));
			filterTable.add(sortButton).spaceLeft(1).padRight(5);
			// ClickListener(0) reacts to the left mouse button only; the quickmenu opens at the
			// raw cursor position and receives this popup and the tab id.
			sortButton.addListener(new ClickListener(0) {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("button_click");
					mapScreen.openSortQuickmenu(WorkchairAssignPopup.this, tabId, Gdx.input.getX(), Gdx.input.getY());
				}
			});
			contentTable.add(filterTable).expandX().fillX().spaceBottom(1);

			final Table charactersTable = new Table();
			final ScrollPane charactersScrollPane = new ScrollPane(charactersTable, UiSkin.skin);
			charactersScrollPane.setOverscroll(false, false);
			// Horizontal scrolling is off and vertical scrolling stays on, so long lists scroll
			// but rows keep the pane's width.
			charactersScrollPane.setScrollingDisabled(true, false);
			charactersScrollPane.setFadeScrollBars(false);
			charactersScrollPane.setScrollbarsOnTop(true);
			generateCharacterTableContent(charactersTable, charactersScrollPane, mapScreen.gameMap.getCharacters().getByCompany(mapScreen.getPlayerCompany()));
			contentTable.row();
			contentTable.add(charactersScrollPane).expandX().fillX().padLeft(5).padRight(5);

			contentTable.row();
			// An empty expanding cell pushes the button row to the bottom of the window.
			contentTable.add().expand().fill();

			contentTable.row();
			TextButton button = new TextButton(T.get("DIALOG_BUTTON_CANCEL"), UiSkin.skin, "dialog");
			contentTable.add(button).padBottom(3).padTop(3);
			button.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("cancel");
					close();
				}
			});

			// Attached after the first build. Each edit saves the text into the company's filter
			// variable, which generateCharacterTableContent reads, then clears and regenerates
			// only the rows; the text field itself is not rebuilt.
			filterTextField.addListener(new ChangeListener() {
				@Override
				public void changed(ChangeEvent event, Actor actor) {
					mapScreen.getPlayerCompany().uiVariables.employeeFilterString = filterTextField.getText();

					charactersTable.clear();
					generateCharacterTableContent(charactersTable, charactersScrollPane,
							mapScreen.gameMap.getCharacters().getByCompany(mapScreen.getPlayerCompany()));
				}
			});

			// Scroll focus can only be given once the pane is attached to a stage; otherwise this
			// step is skipped.
			if (charactersScrollPane != null && charactersScrollPane.getStage() != null) {
				charactersScrollPane.getStage().setScrollFocus(charactersScrollPane);
			}
		}
		else {
			// No one in the company has a qualifying job, so only a warning and an OK button are
			// shown.
			contentTable.row();
			Label titleLabel;
			titleLabel = new Label(T.get("POPUP_WORKCHAIR_NO_STAFF_AVAILABLE_WARNING_LABEL"), UiSkin.skin, "dialog");
			titleLabel.setAlignment(Align.center);
			contentTable.add(titleLabel).expandX().fillX().padTop(2);

			contentTable.row();
			contentTable.add().expand().fill();

			contentTable.row();
			TextButton button;
			button = new TextButton(T.get("DIALOG_BUTTON_OKAY"), UiSkin.skin, "dialog");
			contentTable.add(button).padBottom(3);
			button.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("button_click");
					close();
				}
			});
		}
	}

	/** Builds the popup window and selects the first tab, if any */
	@Override
	public void init(MapScreen mapScreen, Table wrapperTable, String popupId) {
		// Each init starts with an empty update-listener map.
		updateListeners = new ObjectMap<>();

		this.mapScreen = mapScreen;
		this.popupId = popupId;

		// activeTab is the first tab the current level defines for this popup id, or "" when there
		// are none.
		Array<PopupTab> tabs = this.mapScreen.campaign.getCurrentLevel().getPopupTabs(this.popupId);
		if (tabs.size > 0) {
			activeTab = tabs.first().getId();
		}
		else {
			activeTab = "";
		}

		this.wrapperTable = wrapperTable;

		font = UiSkin.skin.getFont("default");

		this.updateTimer = 0;

		// Clearing the wrapper makes this popup replace whatever the game window showed before.
		this.wrapperTable.clear();
		mainWindow = new Window("", UiSkin.skin.get("dialog", Window.WindowStyle.class));
		mainWindow.setMovable(false);
		mainWindow.row().expand();
		Table contentWrapperTable = new Table();
		contentWrapperTable.row();
		contentWrapperTable.add(contentTable = new Table()).top().left().expand().fill().minWidth(300);
		mainWindow.add(contentWrapperTable).fill();

		// The stack layers dialogTable over the main window, at the same size.
		Stack mainStack = new Stack();
		mainStack.add(mainWindow);
		dialogTable = new Table();
		mainStack.add(dialogTable);

		this.wrapperTable.row().expand();
		this.wrapperTable.add(mainStack);
	}

	@Override
	public void drawTab() {
		// setContents only appends rows, so clearing first keeps a redraw from duplicating the
		// content.
		contentTable.clear();

		setContents(activeTab);
	}

	@Override
	public void close() {
		super.close();
	}
}
