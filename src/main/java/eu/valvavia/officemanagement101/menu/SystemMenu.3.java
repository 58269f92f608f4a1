package eu.valvavia.officemanagement101.menu;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.Version;
import eu.valvavia.officemanagement101.campaign.Campaign;
import eu.valvavia.officemanagement101.campaign.CampaignLoader;
import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.expansions.Expansion;
import eu.valvavia.officemanagement101.expansions.ExpansionsLoader;
import eu.valvavia.officemanagement101.expansions.Mod;
import eu.valvavia.officemanagement101.expansions.ModsLoader;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.saving.SaveFile;
import eu.valvavia.officemanagement101.saving.SaveFileInfo;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.RadioListTable;
import java.util.Date;

/**
 * Builds the title-screen menus on uiStage. Each menu is wrapped in a table handed to
 * showWindowStack, and its back button hides that stack and then rebuilds the main menu with the
 * same program and close runnable.
 */
public class SystemMenu {
	/**
	 * Stage the menu windows are shown on.
	 */
	private Stage uiStage;

	/**
	 * Set if the load game list includes or excludes autosaves. The user can change the value through a toggle button.
	 */
	private boolean autosavesIncluded = true;

	/**
	 * Current map screen, if any. It is disposed of before a new game or a saved game is loaded.
	 */
	private MapScreen mapScreen;

	private OfficeManagement101 program;
	private Runnable mainCloseRunnable;
	
	/**
	 * This brings forward the new game menu, where the user can pick a campaign to start.
	 */
	public void newGameMenu() {
		Table contentWrapperTable = new Table();
		
		Window menuWindow = new Window(T.get("MENU_NEW_GAME_TITLE"), UiSkin.skin, "title_window");
		menuWindow.getTitleLabel().setAlignment(Align.center);
		menuWindow.setMovable(false);
		menuWindow.setKeepWithinStage(false);
		contentWrapperTable.row().spaceBottom(1f).fillX();
		// Height is capped at 376 and keeps a 10 margin to the stage edge, then 45 is taken off.
		// For a stage 300 high this gives 290 - 45 = 245. For a stage 600 high it gives 376 - 45 =
		// 331.
		contentWrapperTable.add(menuWindow).prefWidth(240f).prefHeight(Math.min(376f, uiStage.getHeight() - 10f) - 45f);
		
		// Campaign list at the center with scrolling capability and formatting.
		RadioListTable<Campaign> radioListTable = new RadioListTable<>();
		radioListTable.setTouchable(Touchable.enabled);
		for(Campaign campaign : CampaignLoader.getAll()) {
			Table entryRightTable = new Table();

			Table entryTitleTable = new Table();
			entryTitleTable.add(new Label(campaign.getName(),
				UiSkin.skin, "title_row")).expandX().fillX();
			entryTitleTable.add(new Label("v" + campaign.getVersion(),
				UiSkin.skin, "title_secondary_row"));
			entryRightTable.add(entryTitleTable).expandX().fillX();

			entryRightTable.row();
			Label descriptionLabel = new Label(campaign.getDescription(),
				UiSkin.skin, "title_secondary_row");
			descriptionLabel.setWrap(true);
			entryRightTable.add(descriptionLabel).expandX().fillX();

			boolean expansionFound = false, modFound = false;
			if(campaign.getExpansionId() != null) {
				Expansion expansion = ExpansionsLoader.getExpansion(campaign.getExpansionId());

				// Show expansion if it exists.
				if(expansion != null) {
					expansionFound = true;
					entryRightTable.row();
					Label expansionLabel = new Label(T.get("MENU_NEW_GAME_EXPANSION_STRING",
						expansion.getName()), UiSkin.skin, "title_secondary_row");
					expansionLabel.setWrap(true);
					entryRightTable.add(expansionLabel).expandX().fillX();
				}
			} else if(campaign.getModId() != null) {
				Mod mod = ModsLoader.getMod(campaign.getModId());

				// Show mod if it exists.
				if(mod != null) {
					modFound = true;
					entryRightTable.row();
					Label modLabel = new Label(T.get("MENU_NEW_GAME_MOD_STRING",
						mod.getName()), UiSkin.skin, "title_secondary_row");
					modLabel.setWrap(true);
					entryRightTable.add(modLabel).expandX().fillX();
				}
			}

			// Show directory visibly if it is not in "data/campaigns/" and is neither expansion or mod.
			if(!campaign.getDirectory().startsWith("data/campaigns/") && !expansionFound
					&& !modFound) {
				entryRightTable.row();
				Label directoryLabel = new Label(campaign.getDirectory(),
					UiSkin.skin, "title_secondary_row");
				directoryLabel.setWrap(true);
				entryRightTable.add(directoryLabel).expandX().fillX();
			}
			
			radioListTable.row();
			radioListTable.addEntry(campaign, entryRightTable).expandX().fillX();
		}
		// This trailing empty cell takes the spare height, so a short list stays packed at the top
		// of the scroll pane.
		radioListTable.row();
		radioListTable.add().expandY().fillY();

		radioListTable.addListener(new CursorClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				// A double click starts the selected campaign with the same guards as the load
				// button: a program and a selection must both exist.
				if(getTapCount() == 2 && program != null && radioListTable.getSelected() != null) {
					uiStage.addAction(Actions.sequence(
						Actions.fadeOut(1f),
						Actions.run(new Runnable() {
							@Override
							public void run() {
								// The old map screen is disposed and the program's screen and game
								// are cleared only after the fade-out has run. This way the
								// running game is not torn down while the menu is still visible.
								if(mapScreen != null) {
									mapScreen.dispose();
									mapScreen.program.screen = null;
									mapScreen.program.game = null;
								}
								
								program.setScreen(program.getLoadingScreen(new Runnable() {
									@Override
									public void run() {
										// A campaign that fails to start sends the user back to
										// the menu screen with an error text instead of leaving
										// the loading screen up.
										if(!program.newGame(radioListTable.getSelected())) {
											program.setScreen(program.getMenuScreen(
												T.get("MENU_NEW_GAME_ERROR"), null));
										}
									}
								}));
							}
						})
					));
				}
			}
		});
		
		final ScrollPane filesScrollPane = new ScrollPane(radioListTable, UiSkin.skin, "title_window");
		filesScrollPane.setOverscroll(false, false);
		// Only vertical scrolling is allowed, and without overscroll. Wrapped descriptions rely on
		// the fixed width rather than scrolling sideways.
		filesScrollPane.setScrollingDisabled(true, false);
		filesScrollPane.setFadeScrollBars(false);
		filesScrollPane.setCancelTouchFocus(true);
		menuWindow.row().spaceBottom(1f).fill();
		menuWindow.add(filesScrollPane).expand();
		
		// Load game button.
		ImageButton.ImageButtonStyle loadButtonStyle =
			new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
		loadButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
		ImageButton loadButton = new ImageButton(loadButtonStyle);
		loadButton.addListener(new CursorClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				
				// Nothing to start without a program or a selected campaign.
				if(program == null || radioListTable.getSelected() == null) {
					return;
				}
				
				uiStage.addAction(Actions.sequence(
					Actions.fadeOut(1f),
					Actions.run(new Runnable() {
						@Override
						public void run() {
							if(mapScreen != null) {
								mapScreen.dispose();
								mapScreen.program.screen = null;
								mapScreen.program.game = null;
							}
							
							program.setScreen(program.getLoadingScreen(new Runnable() {
								@Override
								public void run() {
									if(!program.newGame(radioListTable.getSelected())) {
										program.setScreen(program.getMenuScreen(
											T.get("MENU_NEW_GAME_ERROR"),
											null));
									}
								}
							}));
						}
					})
				));
			}
		});

		Hover.tooltip(loadButton, T.get("MENU_NEW_GAME_TOOLTIP_LOAD"));
		
		// Back button.
		ImageButton.ImageButtonStyle backButtonStyle =
			new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
		backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
		ImageButton backButton = new ImageButton(backButtonStyle);
		backButton.addListener(new CursorClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				hideWindowStack(new Action() {
					@Override
					public boolean act(float delta) {
						// The main menu is built only after the hide has finished. Returning true
						// ends this action after a single run.
						mainMenu(program, mainCloseRunnable, false);
						return true;
					}
				});
			}
		});

		Hover.tooltip(backButton, T.get("MENU_NEW_GAME_TOOLTIP_BACK"));

		// Buttons window at the bottom.
		Table windowButtonTable = new Table();
		menuWindow.row().spaceBottom(1f).fillX();
		menuWindow.add(windowButtonTable).expandX().padLeft(2f).padRight(2f);
		windowButtonTable.add(backButton).spaceRight(5f);
		windowButtonTable.add().expandX();
		windowButtonTable.add(loadButton);

		// Once the stack is shown, the scroll pane gets scroll focus so the mouse wheel moves the
		// list at once. The stage check covers a pane that has already been removed.
		showWindowStack(contentWrapperTable, new Runnable() {
			@Override
			public void run() {
				if(filesScrollPane.getStage() != null) {
					filesScrollPane.getStage().setScrollFocus(filesScrollPane);
				}
			}
		});
	}

	/**
	 * Attempt to load game.
	 * @param fileName File to load.
	 */
	private void loadGame(final String fileName) {
		SaveFileInfo saveFileInfo = SaveLoad.getSaveGameInfo(fileName);
		// A save from another version code is loaded only after the user confirms the warning. The
		// cancel listener does nothing and leaves the load menu open.
		if(saveFileInfo.getVersion() != Version.versionCode) {
			confirmDialog(T.get("MAIN_MENU_DIALOG_SAVEGAME_VERSION_DIFFERENCE_WARNING"),
				T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), T.get("MAIN_MENU_DIALOG_BUTTON_CANCEL"),
				new CursorClickListener() {
					@Override
					public void clicked (InputEvent event, float x, float y) {
						uiStage.addAction(Actions.sequence(
							Actions.fadeOut(1f),
							Actions.run(new Runnable() {
								@Override
								public void run() {
									if(mapScreen != null) {
										mapScreen.dispose();
										mapScreen.program.screen = null;
										mapScreen.program.game = null;
									}

									program.setScreen(program.getLoadingScreen(new Runnable() {
										@Override
										public void run() {
											// On failure the menu screen shows a generic title
											// plus the detail SaveLoad recorded in
											// loadingErrorMessage.
											if(!program.loadGame(fileName)) {
												program.setScreen(program.getMenuScreen(
													T.get("MAIN_MENU_DIALOG_LOAD_FAILED"),
													SaveLoad.loadingErrorMessage));
											}
										}
									}));
								}
							})
						));
					}
				}, new CursorClickListener() {
					@Override
					public void clicked (InputEvent event, float x, float y) {
					}
				});
		} else {
			// Same version, load right away.
			uiStage.addAction(Actions.sequence(
				Actions.fadeOut(1f),
				Actions.run(new Runnable() {
					@Override
					public void run() {
						if(mapScreen != null) {
							mapScreen.dispose();
							mapScreen.program.screen = null;
							mapScreen.program.game = null;
						}

						program.setScreen(program.getLoadingScreen(new Runnable() {
							@Override
							public void run() {
								if(!program.loadGame(fileName)) {
									program.setScreen(program.getMenuScreen(
										T.get("MAIN_MENU_DIALOG_LOAD_FAILED"),
										SaveLoad.loadingErrorMessage));
								}
							}
						}));
					}
				})
			));
		}
	}

	/**
	 * This brings up the load game menu, which will allow the user to see the game files that can be loaded, select
	 * one, load it, or delete it.
	 */
	public void loadMenu() {
		Table contentTable = new Table();
		
		Window menuWindow = new Window(T.get("MENU_LOAD_TITLE"), UiSkin.skin, "title_window");
		menuWindow.getTitleLabel().setAlignment(Align.center);
		menuWindow.setMovable(false);
		menuWindow.setKeepWithinStage(false);
		contentTable.row().spaceBottom(1f).fillX();
		contentTable.add(menuWindow).prefWidth(240f).prefHeight(Math.min(376f, uiStage.getHeight() - 10f) - 45f);

		// File list at the center with scrolling capability and formatting.
		final Array<SaveFile> saves = new Array<SaveFile>(SaveFile.class);
		
		String[] saveGameNames = SaveLoad.getSaveNames(autosavesIncluded);
		for(String fileName : saveGameNames) {
			Date date = SaveLoad.getSaveGameDate(fileName);
			
			// Saves whose date cannot be read are left out of the list entirely.
			if(date != null) {
				saves.add(new SaveFile(fileName, date));
			}
		}
		// List order is whatever SaveFile's natural ordering defines. The same sort is repeated
		// when the autosave toggle rebuilds the list.
		saves.sort();
		
		final RadioListTable<SaveFile> radioListTable = new RadioListTable<SaveFile>();
		radioListTable.setTouchable(Touchable.enabled);
		for(SaveFile save : saves) {
			Table entryContentTable = generateSaveFileEntryContentTable(save);
			radioListTable.row();
			radioListTable.addEntry(save, entryContentTable).expandX().fillX();
		}
		radioListTable.row();
		radioListTable.add().expandY().fillY();

		radioListTable.addListener(new CursorClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				// A double click on an entry loads it the same way as the load button.
				if(getTapCount() == 2 && radioListTable.getSelected() != null) {
					loadGame(radioListTable.getSelected().fileName);
				}
			}
		});
		
		final ScrollPane filesScrollPane = new ScrollPane(radioListTable, UiSkin.skin, "title_window");
		filesScrollPane.setOverscroll(false, false);
		filesScrollPane.setScrollingDisabled(true, false);
		filesScrollPane.setFadeScrollBars(false);
		filesScrollPane.setCancelTouchFocus(true);
		menuWindow.row().spaceBottom(1f).fill();
		menuWindow.add(filesScrollPane).expand();

		// Load game button.
		ImageButton.ImageButtonStyle loadButtonStyle =
			new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
		loadButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
		ImageButton loadButton = new ImageButton(loadButtonStyle);
		loadButton.addListener(new CursorClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				// Only load when a file is selected.
				if(radioListTable.getSelected() != null) {
					loadGame(radioListTable.getSelected().fileName);
				}
			}
		});

		Hover.tooltip(loadButton, T.get("MENU_LOAD_TOOLTIP_LOAD"));
		
		// Delete game button.
		ImageButton.ImageButtonStyle deleteButtonStyle =
			new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
		deleteButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_delete");
		ImageButton deleteButton = new ImageButton(deleteButtonStyle);
		deleteButton.addListener(new CursorClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				
				// Nothing to delete without a selected file.
				if(radioListTable.getSelected() == null) {
					return;
				}
				
				// Deletion happens only from the confirm listener. A null cancel listener means
				// cancelling just closes the dialog.
				confirmDialog(T.get("MAIN_MENU_DIALOG_DELETE_CONFIRMATION", radioListTable.getSelected().fileName),
					T.get("MAIN_MENU_DIALOG_BUTTON_DELETE"), T.get("MAIN_MENU_DIALOG_BUTTON_CANCEL"),
					new CursorClickListener() {
						@Override
						public void clicked (InputEvent event, float x, float y) {
							// The selection is checked again because it could change while the
							// confirmation dialog was open.
							if(radioListTable.getSelected() != null) {
								// The savegame should now be deleted.
								if(!program.deleteSaveGame(radioListTable.getSelected().fileName)) {
									messageDialog(T.get("MAIN_MENU_DIALOG_DELETE_FAILED"),
										T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), null);
								}
								
								// Removing the only remaining entry would leave an empty list. In
								// that case the menu returns to the main menu instead.
								if(radioListTable.getObjectCount() > 1) {
									radioListTable.removeObject(radioListTable.getSelected());
								} else {
									hideWindowStack(new Action() {
										@Override
										public boolean act(float delta) {
											mainMenu(program, mainCloseRunnable, false);
											return true;
										}
									});
								}
							}
						}
					}, null
				);
			}
		});

		Hover.tooltip(deleteButton, T.get("MENU_LOAD_TOOLTIP_DELETE"));
		
		// Back button.
		ImageButton.ImageButtonStyle backButtonStyle =
			new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
		backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
		ImageButton backButton = new ImageButton(backButtonStyle);
		backButton.addListener(new CursorClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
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

		Hover.tooltip(backButton, T.get("MENU_LOAD_TOOLTIP_BACK"));

		// Autosave included toggle button.
		ImageButton.ImageButtonStyle autosavesIncludedButtonStyle =
			new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window_toggle", Button.ButtonStyle.class));
		autosavesIncludedButtonStyle.imageChecked = IconCategoryLoader.getTextureRegionDrawable("autosave_enabled");
		autosavesIncludedButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("autosave_enabled");
		ImageButton autosavesIncludedButton = new ImageButton(autosavesIncludedButtonStyle);
		autosavesIncludedButton.setChecked(autosavesIncluded);
		autosavesIncludedButton.addListener(new CursorClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				
				// The list is rebuilt only when the toggle state really differs from the stored
				// flag. A click that leaves the state unchanged does no work.
				if(autosavesIncludedButton.isChecked() != autosavesIncluded) {
					// Update the value internally.
					autosavesIncluded = autosavesIncludedButton.isChecked();

					// Backup selected object.
					String selected = null;
					// The selected file name is kept so the same save can be selected again after
					// the list is rebuilt. If that file is no longer listed, for example an
					// autosave once autosaves are excluded, nothing ends up selected.
					if(radioListTable.getSelected() != null) {
						selected = radioListTable.getSelected().fileName;
					}

					// Now redo the save list.
					radioListTable.setSelected(null);
					saves.clear();
					for(String fileName : SaveLoad.getSaveNames(autosavesIncluded)) {
						Date date = SaveLoad.getSaveGameDate(fileName);

						if(date != null) {
							saves.add(new SaveFile(fileName, date));
						}
					}
					saves.sort();

					// clearChildren also drops the old filler cell, so a new one is added after
					// the entries.
					radioListTable.clearChildren();
					for(SaveFile save : saves) {
						Table entryContentTable = generateSaveFileEntryContentTable(save);
						radioListTable.row();
						radioListTable.addEntry(save, entryContentTable).expandX().fillX();

						if(selected != null && selected.equals(save.fileName)) {
							radioListTable.setSelected(save);
						}
					}
					radioListTable.row();
					radioListTable.add().expand().fill();
				}
			}
		});

		Hover.tooltip(autosavesIncludedButton, T.get("MENU_LOAD_TOOLTIP_AUTOSAVE_TOGGLE"));

		// Buttons window at the bottom.
		Table windowButtonTable = new Table();
		menuWindow.row().spaceBottom(1f).fillX();
		menuWindow.add(windowButtonTable).expandX().padLeft(2f).padRight(2f);
		windowButtonTable.add(backButton);
		windowButtonTable.add().expandX();
		
		// Show the autosave toggle button only if there are both regular saves and autosaves.
		int normalSaveCount = SaveLoad.getSaveNames(false).length;
		int allSaveCount = SaveLoad.getSaveNames(true).length;
		
		if(normalSaveCount > 0 && normalSaveCount != allSaveCount) {
			windowButtonTable.add(autosavesIncludedButton).spaceRight(1f);
		}

		windowButtonTable.add(deleteButton).spaceRight(1f);
		windowButtonTable.add(loadButton);

		// Gives the file list scroll focus once the stack is shown, as in the new game menu.
		showWindowStack(contentTable, new Runnable() {
			@Override
			public void run() {
				if(filesScrollPane.getStage() != null) {
					filesScrollPane.getStage().setScrollFocus(filesScrollPane);
				}
			}
		});
	}
}
