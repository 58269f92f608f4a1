/*
 * Builds the staff popup's two tabs: the player company's employees and a list of applicant CVs
 * that can be hired. setContents fills the inherited contentTable for the chosen tab. On the staff
 * tab, generateCharacterTableContent wraps each card from CharacterMenuGenerator with level-up,
 * menu and fire buttons; on the browse tab, each card comes from generateCvStack.
 * PopupUpdateListeners registered through addUpdateListener run on updates and show or hide
 * buttons, drop cards for characters who leave or CVs that expire or are removed, and append cards
 * for newly arrived CVs. Sort choices come from addSortQuickMenuButtons, which store the chosen
 * sorter and call drawTab again.
 */
package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;

import eu.valvavia.officemanagement101.character.CVCharacter;
import eu.valvavia.officemanagement101.character.CVCharacters;
import eu.valvavia.officemanagement101.character.CharacterStatisticsLoader;
import eu.valvavia.officemanagement101.character.Characters;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.character.Perk;
import eu.valvavia.officemanagement101.character.sorting.CVCharacterSorter;
import eu.valvavia.officemanagement101.character.sorting.CharacterSorter;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.ExtendedTextField;
import eu.valvavia.officemanagement101.ui.IconButton;
import eu.valvavia.officemanagement101.ui.WrappingGroup;

public class StaffPopup extends PopupBase {
	/**
	 * Source of the employee list; its current sorter orders the staff tab and marks the selected
	 * entry in the sort quickmenu.
	 */
	public Characters characters;
	/**
	 * Applicant list shown on the browse tab; it supplies the new-CV counter and its own sorter,
	 * and the remove button deletes entries from it.
	 */
	public CVCharacters cvCharacters;
	
	/**
	 * Character whose card starts open and is scrolled to on the first staff-tab build;
	 * generateCharacterTableContent sets it to null once it has been placed.
	 */
	private GameCharacter selectedCharacter;
	/**
	 * Game-time snapshot of when the browse tab last looked at the CV list; newCvListener compares
	 * it with the list's own latest update time.
	 */
	private GameDateTime latestUpdateDateTime;

	/**
	 * Same as the full constructor, with no character preselected.
	 */
	public StaffPopup(Table dialogTable, Characters characters, CVCharacters cvCharacters, MapScreen mapScreen, String tab) {
		this(dialogTable, characters, cvCharacters, mapScreen, null, tab);
	}

	/**
	 * The fields are assigned before drawTab runs because the tab builders read them. activeTab is
	 * set after init, so the requested tab is the one in place when drawTab is called.
	 */
	public StaffPopup(Table dialogTable, Characters characters, CVCharacters cvCharacters, MapScreen mapScreen, GameCharacter selectedCharacter, String tab) {
		this.characters = characters;
		this.cvCharacters = cvCharacters;
		this.selectedCharacter = selectedCharacter;
		latestUpdateDateTime = new GameDateTime(MainDateTime.dateTime);
		
		init(mapScreen, dialogTable, "staff");
		activeTab = tab;
		
		// Fills the browse tab's badge from the stored new count before any tab is drawn, so the
		// badge shows even when the staff tab opens first.
		setCounterValue("browse", cvCharacters.getNewCount());
		
		drawTab();
	}
	
	/**
	 * Only delegates to PopupBase; per-card behaviour lives in the registered update listeners.
	 */
	@Override
	public void update(float delta) {
		super.update(delta);
	}
	
	/**
	 * Builds one CV card as a Stack: a shadowed page with a header (avatar, name row with badges
	 * and hire/remove buttons, wage line, chat bubble) and a collapsible body (stats, perks,
	 * employer, deadline, biography). The stack is named "characterStack" plus the CV id so
	 * newCvListener can detect cards that already exist. Building a card clears the CV's new flag.
	 */
	public Stack generateCvStack(final CVCharacter character) {
		final Company company;
		
		// Company is null for CVs without one; it decides the headhunt tooltip text and whether
		// the employer line appears.
		if (character.hasCompany()) {
			company = mapScreen.campaign.getCurrentLevel().getCompany(character.getCompanyId());
		} else {
			company = null;
		}
		
		final Stack characterStack = new Stack();
		characterStack.setName("characterStack" + character.getId());

		final Table projectShadowTable = new Table(UiSkin.skin);
		projectShadowTable.setBackground("page_shadow");
		characterStack.add(projectShadowTable);

		final Table projectTable = new Table();
		characterStack.add(projectTable);

		Table characterHeaderTable = new Table(UiSkin.skin);
		characterHeaderTable.setBackground("page");

		Table characterHeaderTopTable = new Table();
		ImageButton.ImageButtonStyle characterImageButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("char_photo", Button.ButtonStyle.class));
		characterImageButtonStyle.imageUp = new TextureRegionDrawable(character.getAvatar());
		ImageButton characterImageButton = new ImageButton(characterImageButtonStyle);
		characterHeaderTopTable.add(characterImageButton);

		Table characterHeaderTopRightTable = new Table();

		Table buttonRowTable = new Table();

		// The NEW tag appears only once, because clearing the flag here means any later build of
		// this card leaves it out.
		if (character.isNew()) {
			Label newLabel = new Label(T.get("NEW"), UiSkin.skin, "highlight_row");
			buttonRowTable.add(newLabel).top().spaceRight(1);
			character.setNew(false);
		}

		Label nameLabel = new Label(character.toString(), UiSkin.skin);
		buttonRowTable.add(nameLabel).top().expandY();
		
		if (character.isFromTwitch()) {
			Image twitchImage = new Image(IconCategoryLoader.getIcon("twitch"));
			buttonRowTable.add(twitchImage).top().minWidth(twitchImage.getWidth()).minHeight(twitchImage.getHeight());
		}
		
		if (character.isHeadhunted()) {
			Image headhuntedImage = new Image(IconCategoryLoader.getIcon("headhunt"));
			if (company != null) {
				Hover.tooltip(headhuntedImage, T.get("Headhunted from") + " " + company.getName());
			} else {
				Hover.tooltip(headhuntedImage, T.get("Headhunted"));
			}
			buttonRowTable.add(headhuntedImage).top().minWidth(headhuntedImage.getWidth());
		}

		// An empty expanding cell pushes the hire and remove buttons to the right edge of the name
		// row.
		buttonRowTable.add().expand().fill();
		final IconButton hireButton = new IconButton("done", UiSkin.skin, "icon");
		// The hire button is placed only while the level is running and available money (money
		// minus the debt's minus part) covers one day's wage. Example: money 500, debt minus 100,
		// wage 450 gives 400 < 450, so the button is not added.
		if ((mapScreen.getPlayerCompany().getMoney() - mapScreen.getPlayerCompany().getDebtTotal().getMinus()) >= character.getWage() && mapScreen.isLevelInProgress()) {
			buttonRowTable.add(hireButton).top().spaceRight(1);
		}
		if (character.hasDeadline()) {
			Hover.tooltip(hireButton, T.get("Click to hire. Available until") + " " + character.getDeadline().toString());
		} else {
			Hover.tooltip(hireButton, T.get("Click to hire"));
		}

		// The remove button is placed only while the level is in progress.
		final IconButton removeButton = new IconButton("delete", UiSkin.skin, "icon");
		if (mapScreen.isLevelInProgress()) {
			buttonRowTable.add(removeButton).top();
		}
		Hover.tooltip(removeButton, T.get("Click to remove the CV from the list"));

		// colspan 5 makes the name row span the five cells of the wage row below it: prefix,
		// amount, "per day", spacer and occupation.
		characterHeaderTopRightTable.add(buttonRowTable).expand().fill().colspan(5);
		characterHeaderTopRightTable.row();

		Label wagePrefixLabel = new Label(T.get("Wage") + ": ", UiSkin.skin);
		characterHeaderTopRightTable.add(wagePrefixLabel);

		Label wageValueLabel = new Label(T.getNumber(character.getWage()), UiSkin.skin, "dialog_money");
		characterHeaderTopRightTable.add(wageValueLabel).spaceRight(3);

		Label selectedCharacterWageLabel = new Label(T.get("per day"), UiSkin.skin);
		characterHeaderTopRightTable.add(selectedCharacterWageLabel);

		characterHeaderTopRightTable.add().expandX().fillX();

		Label selectedCharacterBestJobLabel = new Label(character.occupation.toString(), UiSkin.skin);
		characterHeaderTopRightTable.add(selectedCharacterBestJobLabel);

		characterHeaderTopTable.add(characterHeaderTopRightTable).expand().fill().spaceLeft(2);
		characterHeaderTable.row();
		characterHeaderTable.add(characterHeaderTopTable).expandX().fillX();
		
		characterHeaderTable.row();
		Table characterCommentsWrapperTable = new Table(UiSkin.skin);
		characterCommentsWrapperTable.setBackground("speech_bubble_bottom_middle");
		
		Table characterChatCommentWrapperTable = new Table(UiSkin.skin);
		final Label characterChatCommentLabel = new Label("", UiSkin.skin);
		characterChatCommentLabel.setWrap(true);
		Image twitchImage = new Image(IconCategoryLoader.getIcon("twitch"));
		characterChatCommentWrapperTable.add(twitchImage).minWidth(twitchImage.getWidth()).minHeight(twitchImage.getHeight());
		characterChatCommentWrapperTable.add(characterChatCommentLabel).expandX().fillX();
		characterCommentsWrapperTable.row();
		// The cell is kept so the update listener can put the comment row back or clear it later.
		final Cell<Table> characterChatCommentLabelCell = characterCommentsWrapperTable.add(characterChatCommentWrapperTable).expandX().fillX();

		if (character.hasChatComment()) {
			characterChatCommentLabel.setText("[#4A5D77]" + character.getChatComment());
		}
		
		final Cell<Table> characterCommentsWrapperTableCell = characterHeaderTable.add(characterCommentsWrapperTable).expandX().fillX().spaceBottom(1).spaceTop(1);
		// Runs on updates, so a chat comment that arrives or disappears while the popup is open
		// shows or hides the bubble. Clearing the actors collapses the cells, and setting spaceTop
		// to 0 removes the gap the empty bubble would leave.
		addUpdateListener(character.name, "characterCommentsLabel", new PopupUpdateListener() {
			@Override
			public void update(float delta) {
				if (character.hasChatComment()) {
					characterChatCommentLabel.setText("[#4A5D77]" + character.getChatComment());
					characterChatCommentLabelCell.setActor(characterChatCommentWrapperTable);
					characterCommentsWrapperTableCell.setActor(characterCommentsWrapperTable).spaceTop(1);
				} else {
					characterChatCommentLabel.setText("");
					characterChatCommentLabelCell.clearActor();
					characterCommentsWrapperTableCell.clearActor();
					characterCommentsWrapperTableCell.spaceTop(0);
				}
			}
		});

		projectTable.row().top();
		projectTable.add(characterHeaderTable).expandX().fillX();

		Table characterContentsTable = new Table();
		characterContentsTable.row().expand().fill();

		final Table expandableTable = new Table(UiSkin.skin);
		expandableTable.setBackground("page");
		expandableTable.row();

		// The expander only shows state: it starts from the saved menuOpen, its own listeners are
		// cleared and it is disabled, and the card-wide click listener toggles it.
		final Button characterExpandImageButton = new Button(UiSkin.skin, "row_expander");
		characterExpandImageButton.setChecked(character.menuOpen);
		expandableTable.add(characterExpandImageButton);

		characterExpandImageButton.clearListeners();
		characterExpandImageButton.setDisabled(true);

		final Table openContentTable = new Table(UiSkin.skin);

		// One progress row per CV statistic; index i picks both the character's value and the stat
		// definition whose description becomes the tooltip.
		for (int i = 0; i < CharacterStatisticsLoader.getCvStats().length; i++) {
			openContentTable.row();
			Table statTable = generateHorizontalProgressTable(0, 0, character.getStat(i), 0, 0, character.getStatName(i), character.getStatString(i));
			openContentTable.add(statTable).expandX().fillX().spaceBottom(1);
			Hover.tooltip(statTable, CharacterStatisticsLoader.getCvStats()[i].getDescription());
		}
		
		
		// Perks
		if (character.getPerks().size > 0) {
			openContentTable.row();
			WrappingGroup perkWrappingGroup = new WrappingGroup();
			perkWrappingGroup.space(1);
			openContentTable.add(perkWrappingGroup).expandX().fillX().left().spaceBottom(1);

			Table perksSuffixWrapper = new Table();
			Label perksSuffixLabel = new Label(T.get("Perks") + ": ", UiSkin.skin);
			perksSuffixWrapper.add(perksSuffixLabel).padLeft(1);
			
			perkWrappingGroup.addActor(perksSuffixWrapper);

			for (Perk perk : character.getPerks()) {
				Label perkNameLabel = new Label(perk.toString(), UiSkin.skin, "light_highlight_row");
				Hover.tooltip(perkNameLabel, perk.getDescription());
				perkWrappingGroup.addActor(perkNameLabel);
			}
		}
		
		if (company != null) {
			openContentTable.row();
			Label employerLabel = new Label(T.get("Currently employed by") + " " + company.getName(), UiSkin.skin);
			employerLabel.setWrap(true);
			openContentTable.add(employerLabel).expandX().fillX().left().spaceBottom(1).padLeft(1);
		}

		if (character.hasDeadline()) {
			openContentTable.row();
			Label deadlineLabel = new Label(T.get("Available to hire until") + " " + character.getDeadline().toString(), UiSkin.skin);
			deadlineLabel.setWrap(true);
			openContentTable.add(deadlineLabel).expandX().fillX().left().spaceBottom(1).padLeft(1);
		}

		openContentTable.row();
		Label biographyLabel = new Label(character.biography.toString(), UiSkin.skin);
		biographyLabel.setWrap(true);
		openContentTable.add(biographyLabel).expandX().fillX().left().spaceBottom(1).padLeft(1);

		// The body is attached at build time only if the card was open, so menuOpen keeps the open
		// state across redraws.
		if (characterExpandImageButton.isChecked()) {
			expandableTable.row();
			expandableTable.add(openContentTable).expandX().fillX().spaceTop(1);
		}

		characterContentsTable.add(expandableTable).expandX().fillX();
		// Clipping hides the body's contents outside the card's bounds.
		characterContentsTable.setClip(true);

		// The negative top pad overlaps the body with the header by one unit so the two pages join
		// without a seam.
		projectTable.row().padTop(-1).top().expandX().fillX();
		projectTable.add(characterContentsTable);
		
		characterExpandImageButton.setDisabled(true);
		projectTable.setTouchable(Touchable.enabled);
		// A click anywhere on the card toggles it, except when the pointer is over the hire or
		// remove button, so those clicks don't also expand or collapse the card. Closing removes
		// openContentTable's cell from expandableTable's cell list as well as clearing the actor,
		// so no empty row is left; opening appends a new row for it.
		projectTable.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (hireButton.isOver() || removeButton.isOver()) {
					return;
				} else {
					SoundPlayer.play("button_click");
					
					characterExpandImageButton.setChecked(!characterExpandImageButton.isChecked());
					character.menuOpen = characterExpandImageButton.isChecked();

					if (!characterExpandImageButton.isChecked()) {
						Cell cell = expandableTable.getCell(openContentTable);
						if (cell != null) {
							expandableTable.getCells().removeValue(cell, true);
							cell.clearActor();
						}
					} else {
						Cell cell = projectTable.getCell(openContentTable);
						if (cell == null) {
							expandableTable.row();
							expandableTable.add(openContentTable).expandX().fillX().spaceTop(1);
						}
					}
				}
			}
		});
		
		// The card may have been built earlier, so level state, deadline, removal and
		// affordability are checked again at click time before any dialog opens.
		hireButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				
				if (!mapScreen.isLevelInProgress()) {
					return;
				}
				
				if (character.hasDeadlinePassed()) {
					return;
				}
				
				if (character.isRemoved()) {
					return;
				} 
				
				if ((mapScreen.getPlayerCompany().getMoney() - mapScreen.getPlayerCompany().getDebtTotal().getMinus()) >= character.getWage()) {
					Company company = null;
					
					if (character.hasCompany()) {
						company = mapScreen.campaign.getCurrentLevel().getCompany(character.getCompanyId());
					}
					
					String confirmationText = "";
					
					if (company != null) {
						// A CV with a company gets the headhunt confirmation, which names the
						// current employer; otherwise the plain hire text is used.
						confirmationText = T.get("HEADHUNT_DIALOG_CONFIRMATION_TEXT", character.name, character.occupation.toString(), company.getName(), -10);
					} else {
						confirmationText = T.get("HIRE_DIALOG_CONFIRMATION_TEXT", character.name, character.occupation.toString());
					}
					
					PopupDialog dialog = new PopupDialog(dialogTable, confirmationText);
					TextButton okayButton = dialog.addButton(T.get("Hire"));
					okayButton.addListener(new ClickListener() {
						@Override
						public void clicked(InputEvent event, float x, float y) {
							SoundPlayer.play("button_click");
							// Affordability is checked a third time on confirm, because money can
							// change while the dialog is open. close() then closes the popup
							// whether or not the hire started.
							if ((mapScreen.getPlayerCompany().getMoney() - mapScreen.getPlayerCompany().getDebtTotal().getMinus()) >= character.getWage()) {
								mapScreen.startHireCharacter(character);
							}
							close();
						}
					});
					
					TextButton cancelButton = dialog.addButton(T.get("Cancel"));
					cancelButton.addListener(new ClickListener() {
						@Override
						public void clicked(InputEvent event, float x, float y) {
							SoundPlayer.play("cancel");
						}
					});
					
					dialog.show();
				} else {
					// When the wage cannot be covered, an information dialog opens instead, and
					// its OK button closes the popup.
					PopupDialog dialog = new PopupDialog(dialogTable, T.get("HIRE_DIALOG_NOT_ENOUGH_MONEY", character.name, character.occupation.toString()));
					TextButton okayButton = dialog.addButton(T.get("OK"));
					okayButton.addListener(new ClickListener() {
						@Override
						public void clicked(InputEvent event, float x, float y) {
							SoundPlayer.play("button_click");
							close();
						}
					});
					dialog.show();
				}
			}
		});
		
		// Removal needs confirmation and only works while the level runs. Confirming deletes the
		// CV from cvCharacters and calls drawTab so the list is rebuilt without it.
		removeButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				
				if (mapScreen.isLevelInProgress()) {
					PopupDialog dialog = new PopupDialog(dialogTable, T.get("HIRE_DIALOG_REMOVE_CONFIRMATION_TEXT", character.name, character.occupation.toString()));
					
					TextButton okayButton = dialog.addButton(T.get("Remove"));
					okayButton.addListener(new ClickListener() {
						@Override
						public void clicked(InputEvent event, float x, float y) {
							SoundPlayer.play("button_click");
							cvCharacters.remove(character);
							drawTab();
						}
					});
					
					TextButton cancelButton = dialog.addButton(T.get("Cancel"));
					cancelButton.addListener(new ClickListener() {
						@Override
						public void clicked(InputEvent event, float x, float y) {
							SoundPlayer.play("cancel");
						}
					});
					
					dialog.show();
				}
			}
		});

		return characterStack;
	}
	
	/**
	 * Appends a card to charactersTable for each employee that passes the dead-employee toggle and
	 * the name filter. It returns the scroll offset: the value passed in, unless the preselected
	 * character is among those listed, in which case it returns that card's distance from the
	 * table top. The filter and toggle listeners clear the table and call this again with 0.
	 */
	public float generateCharacterTableContent(Table charactersTable, final ScrollPane charactersScrollPane, Array<GameCharacter> companyCharacters, float charactersScrollPaneY) {
		final Company company = mapScreen.getPlayerCompany();
		
		for (final GameCharacter character : companyCharacters) {
			// Filter matching is a case-insensitive substring test in the game locale, so an empty
			// filter matches everyone. Example: filter "ANN" matches "Joanna". Dead employees pass
			// only when listDeadEmployees is on.
			if ((company.uiVariables.listDeadEmployees || !character.isDead()) && character.name.toLowerCase(T.getLocale()).contains(company.uiVariables.employeeFilterString.toLowerCase(T.getLocale()))) {
				// If the selected character is in the list, open the menu by default
				if (selectedCharacter != null && selectedCharacter == character) {
					character.menuOpen = true;
				}

				Table buttonsTable = new Table();

				final IconButton levelUpButton = new IconButton("levelup", UiSkin.skin, "icon");
				final Cell<IconButton> levelUpButtonCell = buttonsTable.add(levelUpButton);
				Hover.tooltip(levelUpButton, T.get("Click to level up the employee"));

				// Listener keys combine name and id, so two employees with the same name don't
				// share keys. The level-up button shows only for a living employee at work who can
				// level up while the level runs; spaceRight is zeroed when it is hidden so no gap
				// remains.
				addUpdateListener(character.name + "_" + character.getId(), "levelUpButton", new PopupUpdateListener() {
					@Override
					public void update(float delta) {
						if (!character.isDead() && character.isAtWork() && character.canLevelUp() && mapScreen.isLevelInProgress()) {
							levelUpButtonCell.top().spaceRight(1);
							levelUpButtonCell.setActor(levelUpButton);
						} else {
							levelUpButtonCell.clearActor();
							levelUpButtonCell.spaceRight(0);
						}
					}
				});

				final IconButton menuButton = new IconButton("menu", UiSkin.skin, "icon");
				final Cell<IconButton> menuButtonCell = buttonsTable.add(menuButton);
				Hover.tooltip(menuButton, T.get("Click to open the actions menu"));

				// The actions-menu button stays visible for any living employee and is removed
				// once the character is dead.
				addUpdateListener(character.name + "_" + character.getId(), "menuButton", new PopupUpdateListener() {
					@Override
					public void update(float delta) {
						if (!character.isDead()) {
							menuButtonCell.top().spaceRight(1);
							menuButtonCell.setActor(menuButton);
						} else {
							menuButtonCell.clearActor();
							menuButtonCell.spaceRight(0);
						}
					}
				});

				final IconButton fireButton = new IconButton("employee_quit", UiSkin.skin, "icon");
				final Cell<IconButton> fireButtonCell = buttonsTable.add(fireButton);
				Hover.tooltip(fireButton, T.get("Click to fire the employee"));

				addUpdateListener(character.name + "_" + character.getId(), "fireButton", new PopupUpdateListener() {
					@Override
					public void update(float delta) {
						// Firing needs the company-wide canFireStaff setting as well as the
						// character's own canFire, a living employee and a running level.
						if (!character.isDead() && company.uiVariables.canFireStaff && character.canFire() && mapScreen.isLevelInProgress()) {
							fireButtonCell.top();
							fireButtonCell.setActor(fireButton);
						} else {
							fireButtonCell.clearActor();
							fireButtonCell.spaceRight(0);
						}
					}
				});

				// The shared card builder gets buttonsTable so these per-employee buttons are
				// embedded in the card.
				final Stack characterStack = CharacterMenuGenerator.generateCharacterStack(mapScreen, this, dialogTable, contentTable, buttonsTable, character);

				charactersTable.row();
				// stackCell is kept so firing, level-up and the employment listener can replace or
				// remove this card in place, without rebuilding the list.
				final Cell<Stack> stackCell = charactersTable.add(characterStack).expandX().fillX().spaceBottom(2);

				fireButton.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						SoundPlayer.play("button_click");

						// canFire is checked when the dialog opens and again on confirm, since it
						// can change while the dialog is open. A successful fire clears the card
						// and its spacing at once.
						if (character.canFire() && mapScreen.isLevelInProgress()) {
							PopupDialog dialog = new PopupDialog(dialogTable, T.get("Are you sure you want to fire") + " " + character.name + "?");

							TextButton okayButton = dialog.addButton(T.get("Fire"));
							okayButton.addListener(new ClickListener() {
								@Override
								public void clicked(InputEvent event, float x, float y) {
									SoundPlayer.play("button_click");
									if (character.canFire()) {
										character.fire();
										stackCell.space(0);
										stackCell.clearActor();
									}
								}
							});

							TextButton cancelButton = dialog.addButton(T.get("Cancel"));
							cancelButton.addListener(new ClickListener() {
								@Override
								public void clicked(InputEvent event, float x, float y) {
									SoundPlayer.play("cancel");
								}
							});

							dialog.show();
						}
					}
				});

				menuButton.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						// Gdx.input gives the pointer in screen coordinates, which is what
						// openQuickmenu receives here.
						mapScreen.openQuickmenu(character, Gdx.input.getX(), Gdx.input.getY());
					}
				});

				levelUpButton.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						if (character.canLevelUp() && character.isEmployed() && !character.isDead() && mapScreen.isLevelInProgress()) {
							SoundPlayer.play("button_click");
							// The callback rebuilds this employee's card after the level-up dialog
							// so it shows the new level, and swaps it into the same cell with the
							// same layout settings.
							LevelUpDialog levelUpDialog = new LevelUpDialog(dialogTable, character, mapScreen, new Runnable() {
								@Override
								public void run() {
									Stack characterStack = CharacterMenuGenerator.generateCharacterStack(mapScreen, StaffPopup.this, dialogTable, contentTable, buttonsTable, character);
									stackCell.setActor(characterStack).expandX().fillX().spaceBottom(2);
									updateTimer += 5;
								}
							});
							levelUpDialog.show();
						}
					}
				});

				if (selectedCharacter != null && selectedCharacter == character) {
					// Layout is forced first so getHeight and getTop hold real values. Because
					// scene2d y grows upward, table height minus card top is the card's distance
					// from the table top. Example: table 300 high, card top at 220 gives a scroll
					// offset of 80.
					charactersScrollPane.layout();
					charactersScrollPaneY = charactersTable.getHeight() - characterStack.getTop();
					// Used only once
					selectedCharacter = null;
				}

				// Removes the card once the character is no longer employed, such as after being
				// fired from another screen while this popup stays open.
				addUpdateListener(character.name + "_" + character.getId(), "stackCell", new PopupUpdateListener() {
					@Override
					public void update(float delta) {
						if (!character.isEmployed()) {
							stackCell.clearActor();
							stackCell.spaceBottom(0);
						}
					}
				});
			}
		}
		
		return charactersScrollPaneY;
	}
	
	/**
	 * Adds one quickmenu button per sorter value for the staff or browse tab, styling the current
	 * sorter as selected. Activating a button stores the sorter and calls drawTab. Other tab ids
	 * add no buttons.
	 */
	@Override
	public void addSortQuickMenuButtons(Quickmenu quickmenu, String tabId) {
		if (tabId.equalsIgnoreCase("staff")) {
			for (final CharacterSorter sorter : CharacterSorter.values()) {
				quickmenu.addButton(characters.getSorter() == sorter ? "sort_selected" : "sort", T.get("POPUP_QUICKMENU_BUTTON_SORT", sorter.toString()), new ButtonListener() {
					@Override
					public void activate() {
						characters.setSorter(sorter);
						drawTab();
					}
				});
			}
		} else if (tabId.equalsIgnoreCase("browse")) {
			for (final CVCharacterSorter sorter : CVCharacterSorter.values()) {
				quickmenu.addButton(cvCharacters.getSorter() == sorter ? "sort_selected" : "sort", T.get("POPUP_QUICKMENU_BUTTON_SORT", sorter.toString()), new ButtonListener() {
					@Override
					public void activate() {
						cvCharacters.setSorter(sorter);
						drawTab();
					}
				});
			}
		}
	}

	@Override
	public void setContents(final String tabId) {
		// Stores the tab in the company's UI variables so the choice is kept with the company.
		mapScreen.getPlayerCompany().uiVariables.staffPopupSelectedTab = tabId;

		if (tabId.equalsIgnoreCase("staff")) {
			final Company company = mapScreen.getPlayerCompany();
			final Array<GameCharacter> companyCharacters = characters.getByCompany(company, true);
			
			// With no employees, only a message is shown; the filter, sort and dead-employee
			// controls are not created.
			if (companyCharacters.size == 0) {
				Label noWorkersLabel = new Label(T.get("No staff available."), UiSkin.skin, "popup");
				contentTable.row();
				contentTable.add(noWorkersLabel);
			} else {
				Table topTable = new Table();

				final ImageButton.ImageButtonStyle showDeadEmployeesButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("icon_toggle", Button.ButtonStyle.class));
				showDeadEmployeesButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("death");
				final ImageButton showDeadEmployeesButton = new ImageButton(showDeadEmployeesButtonStyle);
				// The toggle starts from the saved setting, so the dead-employee choice is kept
				// across popups.
				showDeadEmployeesButton.setChecked(company.uiVariables.listDeadEmployees);
				Hover.tooltip(showDeadEmployeesButton, T.get("Toggle listing of dead employees"));
				topTable.add(showDeadEmployeesButton);
				
				// The toggle is visible only while the company has the has_dead_employees flag
				// set; it defaults to false.
				addUpdateListener(company.name, "showDeadEmployeesButton", new PopupUpdateListener() {
					@Override
					public void update(float delta) {
						showDeadEmployeesButton.setVisible(company.getBoolean("has_dead_employees", false));
					}
				});

				topTable.add().expandX();
				
				final ExtendedTextField filterTextField = new ExtendedTextField(mapScreen.getPlayerCompany().uiVariables.employeeFilterString, UiSkin.skin, "search");
				// Programmatic change events are on so the setText("") from the clear icon also
				// fires the ChangeListener below and refilters the list.
				filterTextField.setProgrammaticChangeEvents(true);
				filterTextField.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						// Clicking the clear icon at the right edge empties the filter
						if (x >= filterTextField.getWidth() - 9) {
							filterTextField.setText("");
						}
						// Marking the click as handled stops it from travelling further up the
						// actor tree.
						event.handle();
					}
				});
				topTable.add(filterTextField).spaceRight(1);
				
				ImageButton.ImageButtonStyle sortButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("icon", Button.ButtonStyle.class));
				sortButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("sort");
				ImageButton sortButton = new ImageButton(sortButtonStyle);
				Hover.tooltip(sortButton, T.get("POPUP_TOOLTIP_SORT", characters.getSorter()));
				topTable.add(sortButton);
				
				sortButton.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						SoundPlayer.play("button_click");

						mapScreen.openSortQuickmenu(StaffPopup.this, tabId, Gdx.input.getX(), Gdx.input.getY());
					}
				});

				contentTable.row();
				contentTable.add(topTable).expandX().fillX().spaceBottom(2).padTop(1);

				final Table charactersTable = new Table();
				float charactersScrollPaneY = 0;
				
							
				final ScrollPane charactersScrollPane = new ScrollPane(charactersTable, UiSkin.skin);
				charactersScrollPane.setOverscroll(false, false);
				charactersScrollPane.setScrollingDisabled(true, false);
				charactersScrollPane.setFadeScrollBars(false);
				charactersScrollPane.setScrollbarsOnTop(true);

				// Sorted once here; the filter and toggle rebuilds reuse this same array, so they
				// keep the order without sorting again.
				companyCharacters.sort(characters.getSorter().getComparator());
				
				charactersScrollPaneY = generateCharacterTableContent(charactersTable, charactersScrollPane, companyCharacters, charactersScrollPaneY);
				
				// Toggling stores the setting, then rebuilds the cards from scratch with a zero
				// scroll offset.
				showDeadEmployeesButton.addListener(new ChangeListener() {
					@Override
					public void changed(ChangeEvent event, Actor actor) {
						SoundPlayer.play("button_click");
						company.uiVariables.listDeadEmployees = showDeadEmployeesButton.isChecked();

						charactersTable.clear();
						
						generateCharacterTableContent(charactersTable, charactersScrollPane, companyCharacters, 0);
					}
				});

				// Each edit stores the filter text in the company's UI variables, then rebuilds
				// the list; that stored value is what generateCharacterTableContent reads.
				filterTextField.addListener(new ChangeListener() {
					@Override
					public void changed(ChangeEvent event, Actor actor) {
						mapScreen.getPlayerCompany().uiVariables.employeeFilterString = filterTextField.getText();

						charactersTable.clear();
						
						generateCharacterTableContent(charactersTable, charactersScrollPane, companyCharacters, 0);
					}
				});

				contentTable.row();
				contentTable.add(charactersScrollPane).expandX().fillX();
				// Scroll focus lets the mouse wheel scroll the list. getStage must not be null
				// here, so contentTable has to be on a stage when setContents runs.
				charactersScrollPane.getStage().setScrollFocus(charactersScrollPane);
				contentTable.row();
				// The trailing filler cell takes the remaining height so the list stays at the
				// top.
				contentTable.add().expand().fill();
				// Laying out first gives the scroll pane its size and scroll range, so the offset
				// from generateCharacterTableContent is applied to real bounds.
				contentTable.layout();
				charactersScrollPane.setScrollY(charactersScrollPaneY);
			}
		} else if (tabId.equalsIgnoreCase("browse")) {
			// Refreshing the snapshot on each browse build means newCvListener measures against
			// the moment these cards were built.
			latestUpdateDateTime = new GameDateTime(MainDateTime.dateTime);
			
			Table topTable = new Table();
			topTable.add().expandX();
			
			ImageButton.ImageButtonStyle sortButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("icon", Button.ButtonStyle.class));
			sortButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("sort");
			ImageButton sortButton = new ImageButton(sortButtonStyle);
			Hover.tooltip(sortButton, T.get("POPUP_TOOLTIP_SORT", cvCharacters.getSorter()));
			topTable.add(sortButton);
			
			sortButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("button_click");

					mapScreen.openSortQuickmenu(StaffPopup.this, tabId, Gdx.input.getX(), Gdx.input.getY());
				}
			});
			
			contentTable.row();
			contentTable.add(topTable).expandX().fillX().spaceBottom(2).padTop(1);
			
			final Table charactersTable = new Table();
						
			final ScrollPane charactersScrollPane = new ScrollPane(charactersTable, UiSkin.skin);
			charactersScrollPane.setOverscroll(false, false);
			charactersScrollPane.setScrollingDisabled(true, false);
			charactersScrollPane.setFadeScrollBars(false);
			charactersScrollPane.setScrollbarsOnTop(true);

			// The CV list is sorted by its current sorter before the cards are built, so they
			// appear in that order.
			cvCharacters.sort();

			for (final CVCharacter character : cvCharacters.getAll()) {
				charactersTable.row().spaceBottom(2);
				final Cell<Stack> stackCell = charactersTable.add(generateCvStack(character)).expandX().fillX();
				
				// Collapses a CV card once its deadline has passed or it has been removed,
				// whichever happens first.
				addUpdateListener(character.name + "_" + character.getId(), "stackCell", new PopupUpdateListener() {
					@Override
					public void update(float delta) {
						if (character.hasDeadlinePassed() || character.isRemoved()) {
							stackCell.clearActor();
							stackCell.spaceBottom(0);
						}
					}
				});
			}
			
			contentTable.row();
			contentTable.add(charactersScrollPane).expandX().fillX();
			charactersScrollPane.getStage().setScrollFocus(charactersScrollPane);
			contentTable.row();
			contentTable.add().expand().fill();
			
			// Recomputed after the cards are built, since building each card cleared that CV's new
			// flag.
			setCounterValue(tabId, cvCharacters.calculateNewCount());
			
			// Keeps the tab badge in step with the stored new count on each update.
			addUpdateListener(tabId, "tabButtonCounter", new PopupUpdateListener() {
				@Override
				public void update(float delta) {
					setCounterValue(tabId, cvCharacters.getNewCount());
				}
			});
			
			addUpdateListener(tabId, "newCvListener", new PopupUpdateListener() {
				@Override
				public void update(float delta) {
					// Runs only when both times are set and the snapshot is at or before the CV
					// list's latest update. It then appends cards only for CVs that have no named
					// stack yet. New cards go to the bottom, not to their sorted place.
					if (latestUpdateDateTime != null && cvCharacters.getLatestUpdateDateTime() != null && latestUpdateDateTime.compareTo(cvCharacters.getLatestUpdateDateTime()) >= 0) {
						cvCharacters.sort();
						
						for (final CVCharacter character : cvCharacters.getAll()) {
							// findActor searches contentTable's descendants by the name set in
							// generateCvStack, so CVs that already have a card are not added
							// twice.
							Actor characterStack = contentTable.findActor("characterStack" + character.getId());
							
							if (characterStack == null) {
								charactersTable.row().spaceBottom(2);
								final Cell<Stack> stackCell = charactersTable.add(generateCvStack(character)).expandX().fillX();
								
								addUpdateListener(character.name + "_" + character.getId(), "stackCell", new PopupUpdateListener() {
									@Override
									public void update(float delta) {
										if (character.hasDeadlinePassed() || character.isRemoved()) {
											stackCell.clearActor();
											stackCell.spaceBottom(0);
										}
									}
								});
							}
						}
						
						// The counter is recalculated after the appended cards have cleared their
						// CVs' new flags.
						setCounterValue(tabId, cvCharacters.calculateNewCount());
						
						// The snapshot moves forward only after a pass, so the same list update is
						// not handled twice.
						latestUpdateDateTime = new GameDateTime(MainDateTime.dateTime);
					}
				}
			});
		}
	}
	
	/**
	 * Only delegates to PopupBase.
	 */
	@Override
	public void resize() {
		super.resize();
	}

	/**
	 * Only delegates to PopupBase.
	 */
	@Override
	public void dispose() {
		super.dispose();
	}
}
