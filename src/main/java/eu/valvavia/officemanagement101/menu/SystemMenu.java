package eu.valvavia.officemanagement101.menu;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import eu.valvavia.newsmanager.NewsManager;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.Version;
import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.saving.SaveFileInfo;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.MusicPlayer;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.MessageCounter;
import eu.valvavia.ohrelay.OhRelay;

public class SystemMenu {

	/** Name of the changelog file */
	public static final String CHANGELOG_FILENAME = "changelog.txt";

	/** Main menu close action */
	private Runnable mainCloseRunnable;

	/** Map screen of the running game, null on the title screen */
	private MapScreen mapScreen;

	/** LibGDX Main Stage */
	private Stage uiStage;

	/** Background table */
	private Table backgroundTable;

	/** Main menu stack */
	private Stack mainMenuStack;

	/** Any window' stack */
	private Stack windowStack;

	/** Menu system active flag */
	private boolean active;

	/** Menu system opening flag */
	private boolean opening;

	/** Menu system closing flag */
	private boolean closing;

	/** Should save menu include autosaves in save game list */
	private boolean autosavesIncluded = true;

	/** Music player */
	private MusicPlayer musicPlayer;

	/** Game or menu program which this is part of */
	private OfficeManagement101 program;

	/**
	 * Constructor for menu (on title screen)
	 *
	 * @param uiStage     LibGDX MainStage instance
	 * @param program     LibGDX Game instance
	 * @param musicPlayer Music player
	 */
	public SystemMenu(Stage uiStage, OfficeManagement101 program, MusicPlayer musicPlayer) {
		this(uiStage, program, musicPlayer, null);
	}

	/**
	 * Constructor for menu
	 *
	 * @param uiStage     LibGDX MainStage instance
	 * @param program     LibGDX Game instance
	 * @param musicPlayer Music player
	 * @param mapScreen   MapScreen (Active game)
	 */
	public SystemMenu(Stage uiStage, OfficeManagement101 program, MusicPlayer musicPlayer, MapScreen mapScreen) {
		this.musicPlayer = musicPlayer;
		this.program = program;
		this.mapScreen = mapScreen;
		this.uiStage = uiStage;
		active = false;
		mainCloseRunnable = null;
		opening = false;
		closing = false;
		// Check if icons need loading
		if (IconCategoryLoader.needsLoading()) {
			// Icons must be loaded here because mainMenu builds every button from icon drawables
			// looked up by name.
			IconCategoryLoader.loadTexture();
		}
	}

	/**
	 * Get active state of menu
	 *
	 * @return true if menu open
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Is a stack opening
	 *
	 * @return true if opening process is in progress
	 */
	public boolean isOpening() {
		return opening;
	}

	/**
	 * Is a stack closing
	 *
	 * @return true if closing process is in progress
	 */
	public boolean isClosing() {
		return closing;
	}

	/**
	 * Show menu stack
	 *
	 * @param contentTable       Content table
	 * @param withBackgroundDark Should be background dark
	 */
	public void showMenuStack(Table contentTable, boolean withBackgroundDark) {
		// A second call during the slide-in is ignored. Menu and window share this flag, so a
		// window that is still sliding in also blocks opening the menu.
		if (opening) {
			return;
		}
		active = true;
		opening = true;
		// Check if background is needed create it
		if (withBackgroundDark) {
			// The dim layer is created once and stays on the stage, so later calls with the flag
			// reuse it. Its 0.8 alpha lets the view behind show through.
			if (backgroundTable == null) {
				backgroundTable = new Table(UiSkin.skin);
				backgroundTable.setBackground("black_bg");
				backgroundTable.setColor(1.0f, 1.0f, 1.0f, 0.8f);
				backgroundTable.setFillParent(true);
				uiStage.addActor(backgroundTable);
			}
		}

		// Create stack
		mainMenuStack = new Stack();
		// Create background/clipboard
		Image menuBgImage = new Image(FileManager.get("data/titlescreen/clipboard.png", Texture.class));
		menuBgImage.setScaling(Scaling.none);
		menuBgImage.setAlign(Align.top);
		mainMenuStack.add(menuBgImage);
		// Create content container table
		Table contentContainerTable = new Table();
		contentContainerTable.row();
		contentContainerTable.add().height(22.0f);
		contentContainerTable.row();
		contentContainerTable.add(contentTable).fillX().expandX().padLeft(15.0f).padRight(15.0f);
		contentContainerTable.row();
		contentContainerTable.add().fillY().expandY();
		// Add content/content container table
		mainMenuStack.add(contentContainerTable);
		// The stack starts fully below the stage and is centred, with x floored to a whole pixel.
		// On an 800-wide stage a 400-wide clipboard gets x = 200 and a top edge at y = 0. layout()
		// runs before the animation is built so contentTable already has its real height. The
		// slide then raises only that height plus 30, and the rest of the clipboard stays below
		// the screen.
		uiStage.addActor(mainMenuStack);
		// Stack size
		mainMenuStack.setSize(menuBgImage.getWidth(), menuBgImage.getHeight());
		// Stack position
		mainMenuStack.setPosition(
				MathUtils.floor((uiStage.getWidth() / 2.0f) - (mainMenuStack.getWidth() / 2.0f)),
				-mainMenuStack.getHeight());
		// Recalculate table size
		mainMenuStack.layout();
		// Animate
		mainMenuStack.addAction(Actions.sequence(
				Actions.moveBy(0.0f, contentTable.getHeight() + 30.0f,
						0.5f, Interpolation.exp5Out),
				Actions.run(new Runnable() {
					@Override
					public void run() {
						// Flags clear only when the slide has finished, so another showMenuStack
						// or showWindowStack call during the 0.5 s is ignored.
						closing = false;
						opening = false;
					}
				})
		));
	}

	/**
	 * Hide menu stack
	 */
	public void hideMenuStack() {
		// With no menu up there is nothing to hide, and a second call during the slide-out is
		// ignored.
		if (mainMenuStack == null || closing) {
			return;
		}
		closing = true;
		Action[] actions = new Action[2];
		// Slides back to the start position below the stage, keeping the current x.
		actions[0] = Actions.moveTo(mainMenuStack.getX(), -mainMenuStack.getHeight(), 0.5f, Interpolation.exp5In);
		actions[1] = Actions.run(new Runnable() {
			@Override
			public void run() {
				// Resets every flag and drops the reference, so the next showMenuStack builds a
				// fresh stack.
				opening = false;
				closing = false;
				active = false;
				mainMenuStack = null;
			}
		});
		mainMenuStack.addAction(Actions.sequence(actions));
	}

	/**
	 * Hide menu stack
	 *
	 * @param action Action to do in the end
	 */
	public void hideMenuStack(final Action action) {
		if (mainMenuStack == null || closing) {
			return;
		}
		closing = true;
		// Order matters here. The flags are reset and the reference cleared before the caller's
		// action runs, so an action that opens another menu or window is not blocked by the
		// opening or closing guard. The action must return true from act, otherwise the sequence
		// waits on it and never reaches removeActor. removeActor detaches the stack that owns this
		// sequence, even if the field already points at a newer one.
		Action[] actions = new Action[4];
		actions[0] = Actions.moveTo(mainMenuStack.getX(), -mainMenuStack.getHeight(), 0.5f, Interpolation.exp5In);
		actions[1] = Actions.run(new Runnable() {
			@Override
			public void run() {
				opening = false;
				closing = false;
				active = false;
				mainMenuStack = null;
			}
		});
		actions[2] = action;
		actions[3] = Actions.removeActor();
		mainMenuStack.addAction(Actions.sequence(actions));
	}

	/**
	 * Show window stack
	 *
	 * @param contentTable        Content table
	 * @param afterInitRunnable Runnable to run after init
	 */
	public void showWindowStack(Table contentTable, final Runnable afterInitRunnable) {
		// Shares the opening guard with showMenuStack, so a menu still sliding in also blocks the
		// window.
		if (opening) {
			return;
		}
		active = true;
		opening = true;

		// Create stack
		windowStack = new Stack();
		// Create background/clipboard
		Image windowBgImage = new Image(FileManager.get("data/titlescreen/clipboard_big.png", Texture.class));
		windowBgImage.setScaling(Scaling.none);
		windowBgImage.setAlign(Align.top);
		windowStack.add(windowBgImage);
		// Create content container table
		Table windowContainerTable = new Table();
		windowContainerTable.row();
		windowContainerTable.add().height(42.0f);
		windowContainerTable.row();
		windowContainerTable.add(contentTable);
		windowContainerTable.row();
		windowContainerTable.add().fillY().expandY();
		// Add content/content container table
		windowStack.add(windowContainerTable);
		// The slide distance is capped by the stage height. With a 600-high clipboard on a
		// 480-high stage the move is min(560, 470) = 470, and the top lands 10 px below the stage
		// top. On an 800-high stage the move is 560 and the bottom 40 px stay below the screen.
		uiStage.addActor(windowStack);
		// Stack size
		windowStack.setSize(windowBgImage.getWidth(), windowBgImage.getHeight());
		// Stack position
		windowStack.setPosition(
				MathUtils.floor((uiStage.getWidth() / 2.0f) - (windowStack.getWidth() / 2.0f)),
				-windowStack.getHeight());
		// Recalculate table size
		windowStack.layout();
		// Animate
		windowStack.addAction(Actions.sequence(
				Actions.moveBy(0, Math.min(windowStack.getHeight() - 40, uiStage.getHeight() - 10), 0.5f,
						Interpolation.exp5Out),
				Actions.run(new Runnable() {
					@Override
					public void run() {
						opening = false;
						closing = false;
					}
				})
		));
		// This runs right after the slide is queued, not after it finishes, so the window is still
		// off-screen at this point.
		if (afterInitRunnable != null) {
			afterInitRunnable.run();
		}
	}

	/**
	 * Hide window stack
	 */
	public void hideWindowStack() {
		// With no window there is nothing to hide, and a second call during the slide-out is
		// ignored.
		if (windowStack == null || closing) {
			return;
		}
		closing = true;
		Action[] actions = new Action[3];
		actions[0] = Actions.moveTo(windowStack.getX(), -windowStack.getHeight(), 0.5f, Interpolation.exp5In);
		actions[1] = Actions.run(new Runnable() {
			@Override
			public void run() {
				opening = false;
				closing = false;
			}
		});
		actions[2] = Actions.removeActor();
		windowStack.addAction(Actions.sequence(actions));
	}

	/**
	 * Hide window stack
	 *
	 * @param action Action to do after the window has moved out
	 */
	public void hideWindowStack(final Action action) {
		if (windowStack == null || closing) {
			return;
		}
		closing = true;
		// Here the caller's action runs before the flags reset, while closing is still true. A
		// hideWindowStack or hideMenuStack call made from inside it returns at once. The action
		// must return true from act for the sequence to reach removeActor.
		Action[] actions = new Action[4];
		actions[0] = Actions.moveTo(windowStack.getX(), -windowStack.getHeight(), 0.5f, Interpolation.exp5In);
		actions[1] = action;
		actions[2] = Actions.run(new Runnable() {
			@Override
			public void run() {
				opening = false;
				closing = false;
			}
		});
		actions[3] = Actions.removeActor();
		windowStack.addAction(Actions.sequence(actions));
	}

	/**
	 * Main menu. Differs based on type of menu.
	 */
	public void mainMenu() {
		// Reuses the stored program, passes no close runnable and shows no dimmed background.
		mainMenu(program, null, false);
	}

	/**
	 * Main menu. With a map screen it is the in-game main menu, otherwise the title screen main menu.
	 *
	 * @param program           Program
	 * @param mainCloseRunnable Main menu close runnable
	 * @param withBackground    Should the background be darkened
	 */
	public void mainMenu(final OfficeManagement101 program, final Runnable mainCloseRunnable, boolean withBackground) {
		// Replaces any values stored by an earlier call or by init.
		this.mainCloseRunnable = mainCloseRunnable;
		this.program = program;

		// Content table for buttons
		Table contentTable = new Table();

		// Continue game button (only in-game)
		if (mapScreen != null) {
			// In-game, continue only closes the menu. On the title screen the same label loads the
			// newest save instead.
			ImageTextButton.ImageTextButtonStyle continueButtonStyle = new ImageTextButton.ImageTextButtonStyle(
					UiSkin.skin.get("title_button", ImageTextButton.ImageTextButtonStyle.class));
			continueButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("continue");
			ImageTextButton continueGameButton = new ImageTextButton(T.get("MENU_MAIN_CONTINUE"),
					continueButtonStyle);
			continueGameButton.getLabel().setAlignment(Align.left);
			continueGameButton.getLabelCell().expandX().fillX();
			contentTable.row().spaceBottom(1);
			contentTable.add(continueGameButton).left().fillX().expandX();
			continueGameButton.addListener(new CursorClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("button_click");
					close();
				}
			});
		}
		// Continue button (only when not in-game)
		else {
			// Create continue game button (if savegames exist)
			if (SaveLoad.savegamesExist()) {
				ImageTextButton.ImageTextButtonStyle continueButtonStyle = new ImageTextButton.ImageTextButtonStyle(
						UiSkin.skin.get("title_button", ImageTextButton.ImageTextButtonStyle.class));
				continueButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("continue");
				ImageTextButton continueGameButton = new ImageTextButton(T.get("MENU_MAIN_CONTINUE"),
						continueButtonStyle);
				continueGameButton.getLabel().setAlignment(Align.left);
				continueGameButton.getLabelCell().expandX().fillX();
				contentTable.row().spaceBottom(1);
				contentTable.add(continueGameButton).fillX().expandX();
				continueGameButton.addListener(new CursorClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						SoundPlayer.play("button_click");
						SaveFileInfo saveFileInfo = SaveLoad.getNewestSaveGameInfo();
						// A save written under another version code asks for confirmation first.
						// Cancel does nothing and leaves the menu open.
						if (saveFileInfo.getVersion() != Version.versionCode) {
							confirmDialog(T.get("MAIN_MENU_DIALOG_SAVEGAME_VERSION_DIFFERENCE_WARNING"),
									T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"),
									T.get("MAIN_MENU_DIALOG_BUTTON_CANCEL"),
									new CursorClickListener() {
										@Override
										public void clicked(InputEvent event, float x, float y) {
											if (program != null) {
												// The whole stage fades out over 1 s, then the
												// loading screen takes over. If loadLastGame returns
												// false, the menu screen comes back with the load
												// error text.
												uiStage.addAction(Actions.sequence(
														Actions.fadeOut(1.0f),
														Actions.run(new Runnable() {
															@Override
															public void run() {
																program.setScreen(program.getLoadingScreen(new Runnable() {
																	@Override
																	public void run() {
																		if (!program.loadLastGame()) {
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
									},
									new CursorClickListener() {
										@Override
										public void clicked(InputEvent event, float x, float y) {
										}
									}
							);
						} else {
							if (program != null) {
								uiStage.addAction(Actions.sequence(
										Actions.fadeOut(1.0f),
										Actions.run(new Runnable() {
											@Override
											public void run() {
												program.setScreen(program.getLoadingScreen(new Runnable() {
													@Override
													public void run() {
														if (!program.loadLastGame()) {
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
					}
				});
			}
		}

		// Create save button (only in-game)
		if (mapScreen != null) {
			ImageTextButton.ImageTextButtonStyle saveButtonStyle = new ImageTextButton.ImageTextButtonStyle(
					UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
			saveButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("save_game");
			ImageTextButton saveGameButton = new ImageTextButton(T.get("MENU_MAIN_SAVE_GAME"),
					saveButtonStyle);
			saveGameButton.getLabel().setAlignment(Align.left);
			saveGameButton.getLabelCell().expandX().fillX();
			contentTable.row().spaceBottom(1);
			contentTable.add(saveGameButton).fillX().expandX();
			saveGameButton.addListener(new CursorClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("button_click");
					// The save menu opens from the end action of the hide sequence, after the menu
					// has slid out and its flags are reset.
					hideMenuStack(new Action() {
						@Override
						public boolean act(float delta) {
							saveMenu();
							return true;
						}
					});
				}
			});
		}
		// Create start new game button
		ImageTextButton.ImageTextButtonStyle newGameButtonStyle = new ImageTextButton.ImageTextButtonStyle(
				UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
		newGameButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("new_game");
		ImageTextButton newGameButton = new ImageTextButton(T.get("MENU_MAIN_NEW_GAME"), newGameButtonStyle);
		newGameButton.getLabel().setAlignment(Align.left);
		newGameButton.getLabelCell().expandX().fillX();
		contentTable.row().spaceBottom(1);
		contentTable.add(newGameButton).fillX().expandX();
		newGameButton.addListener(new CursorClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				// The next menu opens only once this one is gone, the same way as the other
				// submenu buttons.
				hideMenuStack(new Action() {
					@Override
					public boolean act(float delta) {
						newGameMenu();
						return true;
					}
				});
			}
		});
		// Create load game button (if savegames exist)
		if (SaveLoad.savegamesExist()) {
			ImageTextButton.ImageTextButtonStyle loadGameButtonStyle = new ImageTextButton.ImageTextButtonStyle(
					UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
			loadGameButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("load_game");
			ImageTextButton loadGameButton = new ImageTextButton(T.get("MENU_MAIN_LOAD_GAME"), loadGameButtonStyle);
			loadGameButton.getLabel().setAlignment(Align.left);
			loadGameButton.getLabelCell().expandX().fillX();
			contentTable.row().spaceBottom(1);
			contentTable.add(loadGameButton).fillX().expandX();
			loadGameButton.addListener(new CursorClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("button_click");
					hideMenuStack(new Action() {
						@Override
						public boolean act(float delta) {
							loadMenu();
							return true;
						}
					});
				}
			});
		}
		// Create settings button
		ImageTextButton.ImageTextButtonStyle settingsButtonStyle = new ImageTextButton.ImageTextButtonStyle(
				UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
		settingsButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("settings");
		ImageTextButton settingsButton = new ImageTextButton(T.get("MENU_MAIN_SETTINGS"), settingsButtonStyle);
		settingsButton.getLabel().setAlignment(Align.left);
		settingsButton.getLabelCell().expandX().fillX();
		contentTable.row().spaceBottom(1);
		contentTable.add(settingsButton).fillX().expandX();
		settingsButton.addListener(new CursorClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				hideMenuStack(new Action() {
					@Override
					public boolean act(float delta) {
						settingsMenu();
						return true;
					}
				});
			}
		});
		// Create about/credits button
		ImageTextButton.ImageTextButtonStyle creditsButtonStyle = new ImageTextButton.ImageTextButtonStyle(
				UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
		creditsButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("question");
		ImageTextButton creditsButton = new ImageTextButton(T.get("MENU_MAIN_ABOUT"), creditsButtonStyle);
		creditsButton.getLabel().setAlignment(Align.left);
		creditsButton.getLabelCell().expandX().fillX();
		// The badge shows the count of new news posts.
		creditsButton.add(new MessageCounter(UiSkin.skin, "message_count_bg", "message_count_digit",
				NewsManager.getNewPostCount()));
		contentTable.row().spaceBottom(1);
		contentTable.add(creditsButton).fillX().expandX();
		creditsButton.addListener(new CursorClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				hideMenuStack(new Action() {
					@Override
					public boolean act(float delta) {
						aboutMenu();
						return true;
					}
				});
			}
		});

		// Create give feedback button
		ImageTextButton.ImageTextButtonStyle feedbackButtonStyle = new ImageTextButton.ImageTextButtonStyle(
				UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
		feedbackButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("feedback");
		ImageTextButton feedbackButton = new ImageTextButton(T.get("MENU_MAIN_GIVE_FEEDBACK"), feedbackButtonStyle);
		feedbackButton.getLabel().setAlignment(Align.left);
		feedbackButton.getLabelCell().expandX().fillX();
		// The badge shows the count of new feedback replies.
		feedbackButton.add(new MessageCounter(UiSkin.skin, "message_count_bg", "message_count_digit",
				OhRelay.getNewRepliesCount()));
		contentTable.row().spaceBottom(1);
		contentTable.add(feedbackButton).fillX().expandX();
		feedbackButton.addListener(new CursorClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				hideMenuStack(new Action() {
					@Override
					public boolean act(float delta) {
						feedbackMenu();
						return true;
					}
				});
			}
		});

		// Create quit game button
		ImageTextButton.ImageTextButtonStyle quitButtonStyle = new ImageTextButton.ImageTextButtonStyle(
				UiSkin.skin.get("title_button", ImageTextButton.ImageTextButtonStyle.class));
		quitButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("quit_game");

		ImageTextButton quitButton = new ImageTextButton(T.get("MENU_MAIN_QUIT_GAME"), quitButtonStyle);
		quitButton.getLabel().setAlignment(Align.left);
		quitButton.getLabelCell().expandX().fillX();
		contentTable.row().spaceBottom(1);
		contentTable.add(quitButton).fillX().expandX();
		quitButton.addListener(new CursorClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				quitDialog();
			}
		});
		// The menu opens only after every button is in contentTable, because its height sets the
		// slide distance.
		showMenuStack(contentTable, withBackground);
		// Initial popups appear once per run and only on the title screen. The static flag is set
		// before the call so they are not shown again.
		if (mapScreen == null && !OfficeManagement101.initalPopupsShown) {
			OfficeManagement101.initalPopupsShown = true;
			initialPopups();
		}
	}

	/**
	 * Initializes the menu without showing it
	 *
	 * @param program           Program
	 * @param mainCloseRunnable Main menu close runnable
	 * @param withBackground    Should the background be darkened
	 */
	public void init(OfficeManagement101 program, Runnable mainCloseRunnable, boolean withBackground) {
		// This stores the callbacks and may put up the dim layer, but it builds no menu stack and
		// leaves active unchanged.
		this.mainCloseRunnable = mainCloseRunnable;
		this.program = program;

		if (withBackground) {
			// Check if background is needed create it
			if (backgroundTable == null) {
				backgroundTable = new Table(UiSkin.skin);
				backgroundTable.setBackground("black_bg");
				backgroundTable.setColor(1.0f, 1.0f, 1.0f, 0.8f);
				backgroundTable.setFillParent(true);
				uiStage.addActor(backgroundTable);
			}
		}
	}

}
