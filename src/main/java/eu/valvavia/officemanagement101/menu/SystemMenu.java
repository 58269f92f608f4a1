/*
 * Builds the clipboard-style title-screen and in-game menus on one shared scene2d stage. Each page
 * sits in one of two sliding containers, the main-menu stack or the larger window stack. The hide
 * methods slide a page out and then run an Action that usually builds the next page, so navigation
 * is a chain of hide-then-build calls. The active, opening and closing flags are shared by both
 * stacks and reject a second show or hide while a slide is running. Settings pages write to
 * Settings only on confirm, and confirmDialog and messageDialog take over input until one of their
 * buttons restores it.
 */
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
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.saving.SaveFile;
import eu.valvavia.officemanagement101.ui.ExtendedTextField;
import eu.valvavia.officemanagement101.ui.RadioListTable;
import eu.valvavia.ohrelay.FeedbackEntry;
import eu.valvavia.ohrelay.FeedbackType;
import java.util.Date;
import java.util.Iterator;
import eu.valvavia.officemanagement101.campaign.Campaign;
import eu.valvavia.officemanagement101.campaign.CampaignLoader;
import eu.valvavia.officemanagement101.expansions.Expansion;
import eu.valvavia.officemanagement101.expansions.ExpansionsLoader;
import eu.valvavia.officemanagement101.expansions.Mod;
import eu.valvavia.officemanagement101.expansions.ModsLoader;
import eu.valvavia.officemanagement101.settings.Settings;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.esotericsoftware.kryo.util.ObjectMap;
import eu.valvavia.officemanagement101.input.ControllerManager;
import eu.valvavia.officemanagement101.settings.ControlSetting;
import eu.valvavia.officemanagement101.settings.ControlSettingValue;
import eu.valvavia.officemanagement101.settings.ControlSettingsGroup;
import eu.valvavia.officemanagement101.settings.ControlSettingsInputProcessor;
import eu.valvavia.officemanagement101.settings.ControllerSettingsListener;
import eu.valvavia.officemanagement101.settings.ScreenResolution;
import eu.valvavia.officemanagement101.settings.ScreenResolutions;
import eu.valvavia.officemanagement101.ui.ExtendedCheckBox;
import eu.valvavia.officemanagement101.ui.WrappingGroup;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import java.util.Locale;
import eu.valvavia.officemanagement101.cursor.MouseCursor;
import eu.valvavia.officemanagement101.twitch.TwitchManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import eu.valvavia.newsmanager.NewsPost;
import eu.valvavia.officemanagement101.markup.MarkupParser;
import com.badlogic.gdx.Application;
import eu.valvavia.officemanagement101.company.FinanceCategory;
import java.text.DateFormat;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import eu.valvavia.officemanagement101.ui.ExtendedTextArea;
import eu.valvavia.ohrelay.FeedbackReplyEntry;
import eu.valvavia.officemanagement101.screenshot.ScreenShot;
import eu.valvavia.officemanagement101.ui.DialogControllerListener;
import eu.valvavia.officemanagement101.ui.DialogInputProcessor;

/**
 * Holds the state of one menu session: the stage it draws on, the program and music player it
 * drives, the optional map screen that marks an in-game session, and the stacks and dark
 * background currently on the stage. Public methods either build a page, open a dialog, or forward
 * input and resize events. Every page builder ends in showMenuStack or showWindowStack, so a page
 * appears only after all of its rows have been added.
 */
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
		// Passes null as the map screen, and every in-game branch below checks for that. This
		// instance therefore offers only title-screen pages: no save button and no debug page, and
		// closing the main menu exits the application instead of returning to a game.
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
		// Only stores the collaborators and resets the flags. No actor reaches the stage until
		// mainMenu, init or another page builder is called.
		this.musicPlayer = musicPlayer;
		this.program = program;
		this.mapScreen = mapScreen;
		this.uiStage = uiStage;
		// All three flags start false, so the first showMenuStack or showWindowStack call always
		// passes the opening guard.
		active = false;
		mainCloseRunnable = null;
		opening = false;
		closing = false;
		// Check if icons need loading
		if (IconCategoryLoader.needsLoading()) {
			// Icon drawables fetched later through getTextureRegionDrawable and getIcon depend on
			// this texture. settingsModsMenu calls setNeedsLoading after clearing FileManager, so
			// the next SystemMenu built on the fresh menu screen loads the texture again here.
			IconCategoryLoader.loadTexture();
		}
	}

	/**
	 * Get active state of menu
	 *
	 * @return true if menu open
	 */
	public boolean isActive() {
		// Becomes true on any show call. It returns to false only when a main-menu hide finishes
		// or close(true) clears it, because hiding the window stack alone leaves it set.
		return active;
	}

	/**
	 * Is a stack opening
	 *
	 * @return true if opening process is in progress
	 */
	public boolean isOpening() {
		// One flag covers both stacks. Either show method sets it, and it is cleared by the run
		// step at the end of a slide-in or by any hide.
		return opening;
	}

	/**
	 * Is a stack closing
	 *
	 * @return true if closing process is in progress
	 */
	public boolean isClosing() {
		// Set by any hide call and cleared by the run step that follows the half-second slide-out,
		// so a second hide during that animation is ignored.
		return closing;
	}

	/**
	 * Show menu stack
	 *
	 * @param contentTable       Content table
	 * @param withBackgroundDark Should be background dark
	 */
	public void showMenuStack(Table contentTable, boolean withBackgroundDark) {
		// Rejects overlapping shows. The flag is shared with showWindowStack, so a main menu
		// requested while a window is still sliding in is dropped rather than queued.
		if (opening) {
			return;
		}
		active = true;
		opening = true;
		// Check if background is needed create it
		if (withBackgroundDark) {
			// The dark backdrop is created once and then reused, so later calls with
			// withBackgroundDark set find it already on the stage. Only close removes it and sets
			// the field back to null.
			if (backgroundTable == null) {
				backgroundTable = new Table(UiSkin.skin);
				backgroundTable.setBackground("black_bg");
				// A white tint with alpha 0.8 draws the black_bg drawable at 80% opacity, so the
				// game behind stays faintly visible.
				backgroundTable.setColor(1.0f, 1.0f, 1.0f, 0.8f);
				backgroundTable.setFillParent(true);
				// Added before the stack, so the stack, added later, is drawn on top of it.
				uiStage.addActor(backgroundTable);
			}
		}

		// Create stack
		mainMenuStack = new Stack();
		// Create background/clipboard
		Image menuBgImage = new Image(FileManager.get("data/titlescreen/clipboard.png", Texture.class));
		// Scaling.none keeps the clipboard at its texture size, and that size then becomes the
		// stack size, so the content never stretches the artwork.
		menuBgImage.setScaling(Scaling.none);
		menuBgImage.setAlign(Align.top);
		mainMenuStack.add(menuBgImage);
		// Create content container table
		Table contentContainerTable = new Table();
		contentContainerTable.row();
		// A fixed 22-pixel empty first row keeps the buttons 22 pixels below the top edge of the
		// clipboard image.
		contentContainerTable.add().height(22.0f);
		contentContainerTable.row();
		// The content fills the width minus 15 pixels on each side. For a 256-pixel-wide clipboard
		// that leaves 226 pixels for the buttons.
		contentContainerTable.add(contentTable).fillX().expandX().padLeft(15.0f).padRight(15.0f);
		contentContainerTable.row();
		// The last row expands to take all remaining height, which pins the buttons to the top
		// instead of centring them vertically.
		contentContainerTable.add().fillY().expandY();
		// Add content/content container table
		mainMenuStack.add(contentContainerTable);
		// After being added, the stack is sized to the clipboard image and centred horizontally
		// with floor so it sits on whole pixels. It is placed at y = minus its height, so it
		// starts fully below the screen. For a 640-pixel stage and a 256-pixel clipboard, x is
		// floor(320 - 128) = 192. layout() then gives contentTable its real height, and the slide
		// moves the stack up by that height plus 30, so only the upper part of the clipboard comes
		// into view.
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
						// Runs once the 0.5-second exp5Out slide ends. Clearing both flags here is
						// what lets the next show or hide call through.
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
		// Does nothing when no main-menu stack is shown. A second hide while one is running would
		// queue two slide-outs on the same actor, which this check prevents.
		if (mainMenuStack == null || closing) {
			return;
		}
		closing = true;
		Action[] actions = new Action[2];
		// Slides back to the same off-screen y the show method started from, using exp5In so the
		// stack accelerates away.
		actions[0] = Actions.moveTo(mainMenuStack.getX(), -mainMenuStack.getHeight(), 0.5f, Interpolation.exp5In);
		actions[1] = Actions.run(new Runnable() {
			@Override
			public void run() {
				// Resets all three flags and forgets the stack once it is off screen. This
				// overload has no removeActor step, so the actor itself stays attached to the
				// stage below the visible area.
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
		// Same guard as the plain overload. When it returns, the caller's follow-up action is
		// never run, so a click made during a slide-out has no effect.
		if (mainMenuStack == null || closing) {
			return;
		}
		closing = true;
		// Four steps run in order: slide out, reset the flags and forget the stack, run the
		// caller's action, then remove the actor. Resetting first matters. The action usually
		// calls a show method, which the opening guard would otherwise reject, and mainMenuStack
		// is already null so the new page can store its own stack.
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
		// The caller's Action receives the stack as its actor. Its act method returns true on the
		// first frame, so the sequence moves on to removal immediately.
		actions[2] = action;
		// Actions.removeActor() removes the actor the sequence runs on, which is the old stack.
		// This holds even if the follow-up action has already put a new stack into mainMenuStack.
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
		// Shares the opening flag with showMenuStack, so a window requested during any slide-in is
		// dropped.
		if (opening) {
			return;
		}
		// Marks the menu active but creates no dark background. Windows appear over whatever
		// backdrop the main menu left behind.
		active = true;
		opening = true;

		// Create stack
		windowStack = new Stack();
		// Create background/clipboard
		Image windowBgImage = new Image(FileManager.get("data/titlescreen/clipboard_big.png", Texture.class));
		// The big clipboard is drawn at texture size and defines the window stack's size, as with
		// the main menu.
		windowBgImage.setScaling(Scaling.none);
		windowBgImage.setAlign(Align.top);
		windowStack.add(windowBgImage);
		// Create content container table
		Table windowContainerTable = new Table();
		windowContainerTable.row();
		// The top spacer is 42 pixels here, taller than the main menu's 22. The content cell has
		// no fill, so the page keeps its own preferred size and is centred horizontally on the
		// clipboard.
		windowContainerTable.add().height(42.0f);
		windowContainerTable.row();
		windowContainerTable.add(contentTable);
		windowContainerTable.row();
		// An expanding filler below the content keeps the page at the top of the clipboard.
		windowContainerTable.add().fillY().expandY();
		// Add content/content container table
		windowStack.add(windowContainerTable);
		// Added, then sized to the image, centred, and placed fully below the stage. The slide
		// below raises it by the smaller of its height minus 40 and the stage height minus 10. For
		// a 400-pixel clipboard on a 360-pixel stage that is min(360, 350) = 350, ending at y =
		// -50. On a 720-pixel stage it is 360, ending at y = -40, with the bottom 40 pixels always
		// hidden.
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
						// Clears both flags after the slide-in so later navigation is accepted
						// again.
						opening = false;
						closing = false;
					}
				})
		));
		// Runs immediately, not after the slide. The stack is already on the stage at this point,
		// which is why callers can check getStage() here and hand their scroll pane the scroll
		// focus.
		if (afterInitRunnable != null) {
			afterInitRunnable.run();
		}
	}

	/**
	 * Hide window stack
	 */
	public void hideWindowStack() {
		// Ignored when no window exists or while any hide is already running.
		if (windowStack == null || closing) {
			return;
		}
		closing = true;
		// The steps are: slide out, clear the flags, then remove the actor. Unlike the main-menu
		// hide, active stays true and windowStack keeps pointing at the removed actor. close()
		// therefore still takes its window branch when no main-menu stack exists.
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
		// Same guard. When it returns, the follow-up action is discarded.
		if (windowStack == null || closing) {
			return;
		}
		closing = true;
		// Here the caller's action runs second, before the flags are cleared, so it executes while
		// closing is still true. A show it triggers passes the guard, because only opening is
		// checked, and the next step then clears its opening flag. Any hide it triggers is
		// ignored.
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
		// Removes the old window stack. By this point the page built by the action has already put
		// its own stack on the stage and into windowStack.
		actions[3] = Actions.removeActor();
		windowStack.addAction(Actions.sequence(actions));
	}

	/**
	 * Main menu. Differs based on type of menu.
	 */
	public void mainMenu() {
		// Rebuilds the main menu with the stored program, no close runnable and no dark
		// background. A close runnable stored by an earlier three-argument call is replaced by
		// null here.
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
		// Stored so that every sub-page's back button can call mainMenu(program,
		// mainCloseRunnable, false) and rebuild this menu with the same close behaviour.
		this.mainCloseRunnable = mainCloseRunnable;
		this.program = program;

		// Content table for buttons
		Table contentTable = new Table();

		// Continue game button (only in-game)
		if (mapScreen != null) {
			// The style is copied from the skin before imageUp is changed, so setting this icon
			// does not alter the shared style other buttons fetch. The plain title_button style is
			// used only for continue and quit, which act at once. Buttons that open another page
			// use title_button_next_page.
			ImageTextButton.ImageTextButtonStyle continueButtonStyle = new ImageTextButton.ImageTextButtonStyle(
					UiSkin.skin.get("title_button", ImageTextButton.ImageTextButtonStyle.class));
			continueButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("continue");
			ImageTextButton continueGameButton = new ImageTextButton(T.get("MENU_MAIN_CONTINUE"),
					continueButtonStyle);
			// A left-aligned label in an expanding cell lines up all button texts in one column,
			// whatever their length.
			continueGameButton.getLabel().setAlignment(Align.left);
			continueGameButton.getLabelCell().expandX().fillX();
			// spaceBottom(1) leaves a one-pixel gap between stacked buttons, and the same spacing
			// is used for every row of this menu.
			contentTable.row().spaceBottom(1);
			contentTable.add(continueGameButton).left().fillX().expandX();
			continueGameButton.addListener(new CursorClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("button_click");
					// Continuing in-game is the same as leaving the menu. close() sees
					// mainMenuStack set, slides it out and then runs mainCloseRunnable; it does
					// not exit because mapScreen is set.
					close();
				}
			});
		}
		// Continue button (only when not in-game)
		else {
			// Create continue game button (if savegames exist)
			if (SaveLoad.savegamesExist()) {
				// On the title screen the continue button appears only when a savegame exists, and
				// it resumes the newest save.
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
						// The newest save's info decides the path. Missing info or a different
						// version code asks for confirmation first; a matching version loads
						// immediately.
						SaveFileInfo saveFileInfo = SaveLoad.getNewestSaveGameInfo();
						// A null info counts as a mismatch, so an unreadable newest save is never
						// loaded without the version warning.
						if (saveFileInfo == null || saveFileInfo.getVersion() != Version.versionCode) {
							confirmDialog(T.get("MAIN_MENU_DIALOG_SAVEGAME_VERSION_DIFFERENCE_WARNING"),
									T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"),
									T.get("MAIN_MENU_DIALOG_BUTTON_CANCEL"),
									new CursorClickListener() {
										@Override
										public void clicked(InputEvent event, float x, float y) {
											if (program != null) {
												// The whole stage fades out over one second, then
												// the program switches to the loading screen. The
												// load itself runs inside the loading screen's
												// runnable.
												uiStage.addAction(Actions.sequence(
														Actions.fadeOut(1.0f),
														Actions.run(new Runnable() {
															@Override
															public void run() {
																program.setScreen(program.getLoadingScreen(new Runnable() {
																	@Override
																	public void run() {
																		// loadLastGame returns false on failure. The menu
																		// screen is then created with a failure title and
																		// SaveLoad.loadingErrorMessage as its details.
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
										// Cancel needs no code of its own, because the dialog's
										// change listener already restores input and removes the
										// dialog.
										@Override
										public void clicked(InputEvent event, float x, float y) {
										}
									}
							);
						} else {
							// The same fade-and-load sequence as the confirmed branch above. It is
							// taken without a dialog when the version codes match.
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
			// Saving is possible only in a running game. The click slides the main menu out, and
			// the hide's follow-up action builds the save page.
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
					// This Action returns true on its first act call, so saveMenu runs exactly
					// once, after the slide-out and the flag reset.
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
		// New game is offered in both modes. Starting one from inside a game disposes the current
		// map screen first, as newGameMenu shows.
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
			// Load is shown only while SaveLoad reports existing savegames. Deleting the last save
			// in loadMenu returns here, and the rebuilt menu then has no load button.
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
		// Opens the settings hub. Its expansions, mods and debug entries also depend on whether
		// mapScreen is set.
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
		// The counter is built from NewsManager.getNewPostCount() when this menu is built.
		// newsMenu clears the new flags, so the count drops the next time this menu is rebuilt.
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
		// The feedback counter comes from OhRelay.getNewRepliesCount() and is read at build time,
		// like the news counter. Unlike the other buttons, this one plays no click sound before
		// sliding out.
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
		// Quit goes through quitDialog, which asks for confirmation in-game but exits directly on
		// the title screen.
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
		// Shown only after all rows are added, because showMenuStack lays out contentTable and
		// uses its height as the slide distance. Rows added later would stay partly below the
		// screen.
		showMenuStack(contentTable, withBackground);
		// The crash-report prompt runs once per process and only on the title screen. The static
		// flag is set before initialPopups is called, so rebuilding the main menu does not prompt
		// again.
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
		// Stores the same state as mainMenu but builds no stack, so no page shows and the menu
		// stays inactive. At most the dark background appears.
		this.mainCloseRunnable = mainCloseRunnable;
		this.program = program;

		if (withBackground) {
			// Check if background is needed create it
			if (backgroundTable == null) {
				// Created only when missing, with the same look as in showMenuStack, so a later
				// showMenuStack call reuses this backdrop instead of adding a second one.
				backgroundTable = new Table(UiSkin.skin);
				backgroundTable.setBackground("black_bg");
				backgroundTable.setColor(1.0f, 1.0f, 1.0f, 0.8f);
				backgroundTable.setFillParent(true);
				uiStage.addActor(backgroundTable);
			}
		}
	}

    /**
     * Offers to send the most recent recorded crash as feedback. Yes opens a second dialog with a
     * crash-report form; no clears the crash log. Cancelling the form leaves the log as it is.
     */
    public void initialPopups() {
        final Array<JsonValue> crashLog = Log.getCrashLog();

        // Nothing is shown for an empty crash log. Otherwise every entry is first written to the
        // debug log as JSON text.
        if (crashLog.size > 0) {
            for (JsonValue jsonValue : crashLog)
                Log.debug(jsonValue.toString());
            // First dialog: yes builds the form and no clears the log. Its explanatory text is
            // added further down through the dialog's named contentTable.
            Dialog crashDialog = confirmDialog(T.get("MENU_FEEDBACK_DIALOG_SEND_CRASH_REPORT_TITLE"), T.get("MAIN_MENU_DIALOG_BUTTON_YES"), T.get("MAIN_MENU_DIALOG_BUTTON_NO"), new CursorClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SoundPlayer.play("button_click");

                    // Builds a fresh CRASH_REPORT entry rather than using the temporary draft,
                    // reusing only the draft's email address. It is flagged for sending up front
                    // and its newsletter option is off.
                    final FeedbackEntry entry = new FeedbackEntry(OhRelay.getTemporaryEntry().getEmail(), FeedbackType.CRASH_REPORT, "");
                    entry.setNewsletterEnabled(false);
                    entry.setQueuedForSending(true);

                    Table contentTable = new Table(UiSkin.skin);
                    contentTable.row();

                    Table questionsTable = new Table(UiSkin.skin);
                    contentTable.add(questionsTable).expandX().fillX();
                    // The editable questions write straight into entry through their change
                    // listeners, so whatever the user types is already in entry when OK is
                    // pressed.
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

                    // Keeps entry's email address in step with the field on every edit.
                    emailTextField.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            entry.setEmail(emailTextField.getText());
                        }
                    });

                    entry.setNewsletterEnabled(false);

                    contentTable.row();
                    contentTable.add().expandY().fillY();

                    // Scrolls vertically only, with no overscroll and scroll bars always visible.
                    // When a drag starts scrolling, touch focus is taken away from the child
                    // widget under it.
                    ScrollPane contentScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
                    contentScrollPane.setOverscroll(false, false);
                    contentScrollPane.setScrollingDisabled(true, false);
                    contentScrollPane.setFadeScrollBars(false);
                    contentScrollPane.setCancelTouchFocus(true);

                    // Second dialog: OK copies the crash data into entry and sends it. Cancel only
                    // plays a sound and leaves the crash log untouched.
                    Dialog dialog = confirmDialog(T.get("MENU_FEEDBACK_DIALOG_SEND_CRASH_REPORT"), T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), T.get("MAIN_MENU_DIALOG_BUTTON_CANCEL"), new CursorClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            SoundPlayer.play("button_click");

                            // peek() returns the last element of the libGDX Array, so only the
                            // most recently recorded crash is attached even when several are
                            // logged.
                            JsonValue crashJsonValue = crashLog.peek();

                            // Each top-level field of the crash record becomes an answer named
                            // after its JSON key, converted by value type. Longs stay long and
                            // doubles go through asInt, so 2.7 becomes 2. Strings are kept as they
                            // are. Arrays are joined into one text with a newline after each
                            // string item, and values of any other type are skipped.
                            Iterator<JsonValue> iterator = crashJsonValue.iterator();
                            while (iterator.hasNext()) {
                                JsonValue jsonValue = iterator.next();
                                if (jsonValue.isLong())
                                    entry.setAnswer(jsonValue.name, jsonValue.asLong());
                                else if (jsonValue.isDouble())
                                    entry.setAnswer(jsonValue.name, jsonValue.asInt());
                                else if (jsonValue.isString())
                                    entry.setAnswer(jsonValue.name, jsonValue.asString());
                                else if (jsonValue.isArray()) {
                                    String arrayString = "";

                                    // Items inside an array that are not strings are left out of
                                    // the joined text.
                                    for (JsonValue arrayJsonValue : jsonValue) {
                                        if (arrayJsonValue.isString())
                                            arrayString = arrayString + arrayJsonValue.asString() + '\n';
                                    }

                                    entry.setAnswer(jsonValue.name, arrayString);
                                }
                            }

                            // The crash's own time and version are preferred. Without them the
                            // entry gets the current time and the running version code.
                            if (crashJsonValue.has("time"))
                                entry.setDate(new Date(crashJsonValue.getLong("time", System.currentTimeMillis())));
                            else
                                entry.setDate(new Date());

                            if (crashJsonValue.has("version"))
                                entry.setVersion(crashJsonValue.getInt("version", Version.versionCode));
                            else
                                entry.setVersion(Version.versionCode);

                            // setFeedbackEntry returns the stored entry, whose id is queued before
                            // flush is called.
                            FeedbackEntry feedbackEntry = OhRelay.setFeedbackEntry(entry);
                            OhRelay.addToFeedbackQueue(feedbackEntry.getId());
                            OhRelay.flush();

                            // The crash log is cleared only on this path and on the first dialog's
                            // no, so cancelling the form keeps the crash for a later prompt.
                            Log.clearCrashLog();
                        }
                    }, new CursorClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            SoundPlayer.play("button_click");
                        }
                    });

                    // confirmDialog names its body table contentTable. The form goes there, in a
                    // scroll pane with a preferred width of 300 that expands into the remaining
                    // space.
                    Table dialogContentTable = dialog.findActor("contentTable");
                    dialogContentTable.add(contentScrollPane).expand().prefWidth(300);
                }
            }, new CursorClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SoundPlayer.play("button_click");
                    // Declining discards the log, unlike cancelling the second dialog.
                    Log.clearCrashLog();
                }
            });

            // The first dialog's explanatory text goes into the same named content table, at least
            // 300 wide, with 10 pixels of padding below before the buttons.
            Table contentTable = crashDialog.findActor("contentTable");
            Label dialogContentLabel = new Label(T.get("MENU_FEEDBACK_DIALOG_SEND_CRASH_REPORT_CONTENT"), UiSkin.skin, "title_row");
            dialogContentLabel.setWrap(true);
            contentTable.add(dialogContentLabel).minWidth(300).expandX().fillX().padBottom(10f);
        }
    }


    /**
     * Builds the in-game save page: a list with a new-savegame row followed by existing regular
     * saves, a name field, and back, delete and save buttons. It relies on mapScreen being set,
     * because saving calls mapScreen.program.saveGame; mainMenu offers this page only in-game.
     */
    public void saveMenu() {
        Table contentTable = new Table();

        final Window menuWindow = new Window(T.get("MENU_SAVE_TITLE"), UiSkin.skin, "title_window");
        // Alignment 1 is Align.center, the value the other pages pass by name.
        menuWindow.getTitleLabel().setAlignment(1);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);
        contentTable.row().spaceBottom(1).fillX();
        // The window is 240 wide and min(376, stage height - 10) - 45 high. A 720-pixel stage
        // gives 331 and a 300-pixel stage gives 245, so the window fits inside the visible part of
        // the window stack. Every page below uses the same formula.
        contentTable.add(menuWindow).prefWidth(240).prefHeight(Math.min(376, uiStage.getHeight() - 10) - 45);

        // A SaveFile with a null name and date stands for writing a new save. The list listener
        // and the delete button both skip it, because they require a non-null fileName.
        SaveFile emptySave = new SaveFile(null, null);

        Array<SaveFile> saves = new Array<SaveFile>(SaveFile.class);
        // Only regular saves are read, and a name whose date cannot be read is dropped, so files
        // without a readable date never appear.
        for (String fileName : SaveLoad.getSaveNames(false)) {
            Date date = SaveLoad.getSaveGameDate(fileName);
            if (date != null)
                saves.add(new SaveFile(fileName, date));
        }
        // Sorted by SaveFile's own ordering before the rows are built, so the list order comes
        // from that class.
        saves.sort();

        /**
         * Files
         */
        final RadioListTable<SaveFile> radioListTable = new RadioListTable<SaveFile>();
        // Touchable.enabled makes the table itself a hit target, so the click listener below
        // receives taps on any entry and can count double taps.
        radioListTable.setTouchable(Touchable.enabled);

        Table entryContentTable = new Table();
        Label newSavegameLabel = new Label(T.get("MENU_SAVE_NEW_SAVEGAME_LABEL"), UiSkin.skin, "title_secondary_row");
        newSavegameLabel.setAlignment(1);
        entryContentTable.add(newSavegameLabel).expandX().fillX();

        radioListTable.row();
        // The new-savegame row is always the first entry, above the sorted saves.
        radioListTable.addEntry(emptySave, entryContentTable).expandX().fillX();
        for (SaveFile saveFile : saves) {
            // Names starting with autosave are skipped here as well, so an autosave can never be
            // picked for overwriting.
            if (!saveFile.fileName.startsWith("autosave")) {
                entryContentTable = generateSaveFileEntryContentTable(saveFile);

                radioListTable.row();
                radioListTable.addEntry(saveFile, entryContentTable, false).expandX().fillX();
            }
        }
        radioListTable.row();
        // A filler row absorbs spare height, so a short list stays at the top of the pane.
        radioListTable.add().expandY().fillY();

        final ScrollPane filesScrollPane = new ScrollPane(radioListTable, UiSkin.skin, "title_window");
        // Same scroll setup as every page: vertical only, no overscroll, scroll bars always drawn,
        // and touch focus taken from the entry under a drag once scrolling starts.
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
        // The filter limits typed characters to what SaveLoad accepts in file names, and
        // setMaxLength caps the name at 32 characters.
        saveFileNameTextField.setTextFieldFilter(SaveLoad.FILENAME_FILTER);
        saveFileNameTextField.setMessageText(T.get("MENU_SAVE_SAVEGAME_NAME_HINT"));
        saveFileNameTextField.setMaxLength(32);
        menuWindow.row().spaceBottom(1).fillX();
        menuWindow.add(saveFileNameTextField).fillX().expandX().spaceRight(2);

        /**
         * Save button
         */
        ImageButton.ImageButtonStyle saveButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
        saveButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
        final ImageButton saveButton = new ImageButton(saveButtonStyle);
        // A click on an entry copies its file name into the field. When this listener counts a
        // second tap, it also presses the save button, so double-clicking an existing save leads
        // straight to the overwrite question.
        radioListTable.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");

                if (radioListTable.getSelected() != null && radioListTable.getSelected().fileName != null) {
                    saveFileNameTextField.setText(radioListTable.getSelected().fileName);

                    // A double tap on an entry saves right away
                    if (this.getTapCount() == 2) {
                        // Simulates a press and release by firing a touchDown InputEvent and then
                        // a touchUp InputEvent on the save button.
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

        // Saves under the trimmed field text, and does nothing for a blank name. A name that
        // already exists goes through an overwrite confirmation first.
        saveButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");

                if (!saveFileNameTextField.getText().trim().isEmpty()) {
                    SoundPlayer.play("button_click");

                    // The trimmed file name is also passed as the second argument to saveGame, so
                    // a save's name and file name are the same text.
                    if (SaveLoad.savegameExists(saveFileNameTextField.getText().trim())) {
                        confirmDialog(T.get("MAIN_MENU_DIALOG_SAVEGAME_OVERWRITE_CONFIRMATION", saveFileNameTextField.getText().trim()),
                                T.get("MAIN_MENU_DIALOG_BUTTON_OVERWRITE"), T.get("MAIN_MENU_DIALOG_BUTTON_CANCEL"), new CursorClickListener() {
                            @Override
                            public void clicked(InputEvent event, float x, float y) {
                                // A false result shows a failure message and keeps the page open.
                                // On success the window slides out, the main menu is rebuilt, and
                                // the saved message appears on top of it.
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
                        }, null);
                    } else {
                        // Same as the confirmed overwrite branch, but without the question.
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
        // Delete acts on the selected row only, and asks for confirmation with its file name in
        // the text.
        deleteButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");

                if (radioListTable.getSelected() != null && radioListTable.getSelected().fileName != null) {
                    confirmDialog(T.get("MAIN_MENU_DIALOG_DELETE_CONFIRMATION", radioListTable.getSelected().fileName),
                            T.get("MAIN_MENU_DIALOG_BUTTON_DELETE"), T.get("MAIN_MENU_DIALOG_BUTTON_CANCEL"), new CursorClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            // A failed delete shows a message. The row is then handled below in
                            // either case.
                            if (!program.deleteSaveGame(radioListTable.getSelected().fileName)) {
                                messageDialog(T.get("MAIN_MENU_DIALOG_DELETE_FAILED"), T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), null);
                            }
                            // getObjectCount includes the new-savegame row, so with that row plus
                            // one save the count is 2 and the deleted save's row is simply
                            // removed.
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
        // Back slides the window out and rebuilds the main menu with the stored program and close
        // runnable.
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

        // Bottom bar layout: back on the left, an expanding gap, then delete and save on the
        // right.
        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1).fillX();
        menuWindow.add(windowButtonTable).expandX().padLeft(2).padRight(2);
        windowButtonTable.add(backButton).spaceRight(5);
        windowButtonTable.add().expandX();
        windowButtonTable.add(deleteButton).spaceRight(1);
        windowButtonTable.add(saveButton);


        // The runnable gives the list the scroll focus, so the mouse wheel scrolls it without the
        // pointer hovering over it. The stage check skips this when the pane is not attached.
        showWindowStack(contentTable, new Runnable() {
            @Override
            public void run() {
                if (filesScrollPane.getStage() != null)
                    filesScrollPane.getStage().setScrollFocus(filesScrollPane);
            }
        });
    }

	
	/**
	 * This brings forward the new game menu, where the user can pick a campaign to start.
	 */
	public void newGameMenu() {
		// The window lists every campaign CampaignLoader returns. A double tap or the confirm
		// button starts the selected one.
		Table contentWrapperTable = new Table();
		
		Window menuWindow = new Window(T.get("MENU_NEW_GAME_TITLE"), UiSkin.skin, "title_window");
		menuWindow.getTitleLabel().setAlignment(Align.center);
		menuWindow.setMovable(false);
		menuWindow.setKeepWithinStage(false);
		contentWrapperTable.row().spaceBottom(1f).fillX();
		// Same 240-wide window and height formula as the other pages.
		contentWrapperTable.add(menuWindow).prefWidth(240f).prefHeight(Math.min(376f, uiStage.getHeight() - 10f) - 45f);
		
		// Campaign list at the center with scrolling capability and formatting.
		RadioListTable<Campaign> radioListTable = new RadioListTable<>();
		radioListTable.setTouchable(Touchable.enabled);
		// Each entry shows the name and a v-prefixed version on one line, then the wrapped
		// description, then at most one line naming the campaign's expansion, mod or directory.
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

			// The expansion id is checked first. A mod id is looked at only when the campaign has
			// no expansion id, so a campaign naming both shows only the expansion.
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
				// Reached when the campaign's directory does not start with data/campaigns/ and no
				// loaded expansion or mod was found for it. For example, a campaign stored
				// elsewhere whose expansion is not loaded shows its directory path instead.
				entryRightTable.row();
				Label directoryLabel = new Label(campaign.getDirectory(),
					UiSkin.skin, "title_secondary_row");
				directoryLabel.setWrap(true);
				entryRightTable.add(directoryLabel).expandX().fillX();
			}
			
			radioListTable.row();
			radioListTable.addEntry(campaign, entryRightTable).expandX().fillX();
		}
		radioListTable.row();
		radioListTable.add().expandY().fillY();

		// A double tap starts the selected campaign in the same way as the confirm button below.
		// Nothing happens without a program or a selection.
		radioListTable.addListener(new CursorClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				if(getTapCount() == 2 && program != null && radioListTable.getSelected() != null) {
					uiStage.addAction(Actions.sequence(
						Actions.fadeOut(1f),
						Actions.run(new Runnable() {
							@Override
							public void run() {
								// Starting from inside a game first disposes the running map
								// screen and clears the program's screen and game fields, so the
								// program holds no reference to the old game.
								if(mapScreen != null) {
									mapScreen.dispose();
									mapScreen.program.screen = null;
									mapScreen.program.game = null;
								}
								
								program.setScreen(program.getLoadingScreen(new Runnable() {
									@Override
									public void run() {
										// newGame runs inside the loading screen. A false result
										// sends the user to a menu screen titled with the new-game
										// error, with null details.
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
				
				// The same fade-out, dispose and load sequence as the double tap.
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
		// Back discards the selection and rebuilds the main menu.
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

		Hover.tooltip(backButton, T.get("MENU_NEW_GAME_TOOLTIP_BACK"));

		// Buttons window at the bottom.
		Table windowButtonTable = new Table();
		// This page has no delete button, so its bar holds only back and confirm.
		menuWindow.row().spaceBottom(1f).fillX();
		menuWindow.add(windowButtonTable).expandX().padLeft(2f).padRight(2f);
		windowButtonTable.add(backButton).spaceRight(5f);
		windowButtonTable.add().expandX();
		windowButtonTable.add(loadButton);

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
		// Reads this save's stored info so its version code can be compared with the running
		// version.
		SaveFileInfo saveFileInfo = SaveLoad.getSaveGameInfo(fileName);
		// A save from another version code, or one whose info cannot be read, is loaded only after
		// the user confirms the warning. The cancel listener does nothing and leaves the load menu
		// open.
		if(saveFileInfo == null || saveFileInfo.getVersion() != Version.versionCode) {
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
									// Loading from inside a game disposes the current map screen
									// first, as starting a new game does.
									if(mapScreen != null) {
										mapScreen.dispose();
										mapScreen.program.screen = null;
										mapScreen.program.game = null;
									}

									program.setScreen(program.getLoadingScreen(new Runnable() {
										@Override
										public void run() {
											// A false result leads to the menu screen with
											// SaveLoad.loadingErrorMessage as its details.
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
		// Builds the load page from the current autosavesIncluded choice. The choice is kept in
		// the field, so the page reopens with the same setting for the life of this SystemMenu.
		Table contentTable = new Table();
		
		Window menuWindow = new Window(T.get("MENU_LOAD_TITLE"), UiSkin.skin, "title_window");
		menuWindow.getTitleLabel().setAlignment(Align.center);
		menuWindow.setMovable(false);
		menuWindow.setKeepWithinStage(false);
		contentTable.row().spaceBottom(1f).fillX();
		contentTable.add(menuWindow).prefWidth(240f).prefHeight(Math.min(376f, uiStage.getHeight() - 10f) - 45f);

		// File list at the center with scrolling capability and formatting.
		final Array<SaveFile> saves = new Array<SaveFile>(SaveFile.class);
		
		// Autosaves are included or not according to the field. Saves whose date cannot be read
		// are skipped, and the rest are sorted as on the save page.
		String[] saveGameNames = SaveLoad.getSaveNames(autosavesIncluded);
		for(String fileName : saveGameNames) {
			Date date = SaveLoad.getSaveGameDate(fileName);
			
			if(date != null) {
				saves.add(new SaveFile(fileName, date));
			}
		}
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
				// A double tap loads the selected save through loadGame, including its version
				// check.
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
				
				// Asks before deleting, with the selected file name in the text.
				confirmDialog(T.get("MAIN_MENU_DIALOG_DELETE_CONFIRMATION", radioListTable.getSelected().fileName),
					T.get("MAIN_MENU_DIALOG_BUTTON_DELETE"), T.get("MAIN_MENU_DIALOG_BUTTON_CANCEL"),
					new CursorClickListener() {
						@Override
						public void clicked (InputEvent event, float x, float y) {
							// The selection is checked again because it may have changed between
							// opening the question and confirming it.
							if(radioListTable.getSelected() != null) {
								// The savegame should now be deleted.
								if(!program.deleteSaveGame(radioListTable.getSelected().fileName)) {
									messageDialog(T.get("MAIN_MENU_DIALOG_DELETE_FAILED"),
										T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), null);
								}
								
								// There is no new-savegame row on this page, so deleting the only
								// listed save leaves the count at 1. The window then closes and
								// the main menu is rebuilt, without a load button if no savegame
								// remains.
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
		// The same icon is used for the checked and unchecked states, so only the toggle style
		// distinguishes them.
		autosavesIncludedButtonStyle.imageChecked = IconCategoryLoader.getTextureRegionDrawable("autosave_enabled");
		autosavesIncludedButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("autosave_enabled");
		ImageButton autosavesIncludedButton = new ImageButton(autosavesIncludedButtonStyle);
		// Starts in step with the stored choice, so the first click flips it.
		autosavesIncludedButton.setChecked(autosavesIncluded);
		autosavesIncludedButton.addListener(new CursorClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				
				// The list is rebuilt only when the button state differs from the stored choice.
				// The selected file name is remembered, the list is cleared and refilled from
				// SaveLoad with the new setting, and the selection is restored if that file is
				// still listed. Selecting an autosave and then hiding autosaves leaves nothing
				// selected.
				if(autosavesIncludedButton.isChecked() != autosavesIncluded) {
					// Update the value internally.
					autosavesIncluded = autosavesIncludedButton.isChecked();

					// Backup selected object.
					String selected = null;
					if(radioListTable.getSelected() != null) {
						selected = radioListTable.getSelected().fileName;
					}

					// Now redo the save list.
					radioListTable.setSelected(null);
					// Reuses the saves array built above, which is final so this listener can
					// refill it.
					saves.clear();
					for(String fileName : SaveLoad.getSaveNames(autosavesIncluded)) {
						Date date = SaveLoad.getSaveGameDate(fileName);

						if(date != null) {
							saves.add(new SaveFile(fileName, date));
						}
					}
					saves.sort();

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

		showWindowStack(contentTable, new Runnable() {
			@Override
			public void run() {
				if(filesScrollPane.getStage() != null) {
					filesScrollPane.getStage().setScrollFocus(filesScrollPane);
				}
			}
		});
	}

    /**
     * Hub for the settings pages. Each button slides this window out and builds its page, and
     * every page's back or confirm button returns here by calling settingsMenu again.
     */
    public void settingsMenu() {
        // Content container
        Table contentWrapperTable = new Table();

        // Content window
        Window menuWindow = new Window(T.get("MENU_SETTINGS_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);

        // Put content in window wrapper
        contentWrapperTable.row().spaceBottom(1).fillX();
        contentWrapperTable.add(menuWindow)
                .prefWidth(240)
                .prefHeight(Math.min(376, uiStage.getHeight() - 10) - 45);

        // Content table
        Table contentTable = new Table();

        // Buttons
        ImageTextButton.ImageTextButtonStyle graphicsButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
        graphicsButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("graphics");
        ImageTextButton graphicsButton = new ImageTextButton(T.get("MENU_SETTINGS_GRAPHICS"), graphicsButtonStyle);
        graphicsButton.getLabel().setAlignment(Align.left);
        graphicsButton.getLabelCell().expandX().fillX();
        contentTable.row().spaceBottom(1);
        contentTable.add(graphicsButton).left().fillX().expandX();
        graphicsButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        settingsGraphicsMenu();
                        return true;
                    }
                });
            }
        });

        ImageTextButton.ImageTextButtonStyle controlsButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
        controlsButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("controls");
        ImageTextButton controlsButton = new ImageTextButton(T.get("MENU_SETTINGS_CONTROLS"), controlsButtonStyle);
        controlsButton.getLabel().setAlignment(Align.left);
        controlsButton.getLabelCell().expandX().fillX();
        contentTable.row().spaceBottom(1);
        contentTable.add(controlsButton).left().fillX().expandX();
        controlsButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        settingsControlsMenu();
                        return true;
                    }
                });
            }
        });

        ImageTextButton.ImageTextButtonStyle soundButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
        soundButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("sound");
        ImageTextButton soundButton = new ImageTextButton(T.get("MENU_SETTINGS_SOUND"), soundButtonStyle);
        soundButton.getLabel().setAlignment(Align.left);
        soundButton.getLabelCell().expandX().fillX();
        contentTable.row().spaceBottom(1);
        contentTable.add(soundButton).left().fillX().expandX();
        soundButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        settingsSoundMenu();
                        return true;
                    }
                });
            }
        });

        // The language page is offered only when more than one locale is available.
        if(T.getAllLocales().length > 1) {
            ImageTextButton.ImageTextButtonStyle languageButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
            languageButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("talk");
            ImageTextButton languageButton = new ImageTextButton(T.get("MENU_SETTINGS_LANGUAGE"), languageButtonStyle);
            languageButton.getLabel().setAlignment(Align.left);
            languageButton.getLabelCell().expandX().fillX();
            contentTable.row().spaceBottom(1);
            contentTable.add(languageButton).left().fillX().expandX();
            languageButton.addListener(new CursorClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SoundPlayer.play("button_click");
                    hideWindowStack(new Action() {
                        @Override
                        public boolean act(float delta) {
                            settingsLanguageMenu();
                            return true;
                        }
                    });
                }
            });
        }

        ImageTextButton.ImageTextButtonStyle interfaceButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
        interfaceButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("interface");
        ImageTextButton interfaceButton = new ImageTextButton(T.get("MENU_SETTINGS_INTERFACE"), interfaceButtonStyle);
        interfaceButton.getLabel().setAlignment(Align.left);
        interfaceButton.getLabelCell().expandX().fillX();
        contentTable.row().spaceBottom(1);
        contentTable.add(interfaceButton).left().fillX().expandX();
        interfaceButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        settingsInterfaceMenu();
                        return true;
                    }
                });
            }
        });

        ImageTextButton.ImageTextButtonStyle advancedButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
        advancedButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("advanced");
        ImageTextButton advancedButton = new ImageTextButton(T.get("MENU_SETTINGS_ADVANCED"), advancedButtonStyle);
        advancedButton.getLabel().setAlignment(Align.left);
        advancedButton.getLabelCell().expandX().fillX();
        contentTable.row().spaceBottom(1);
        contentTable.add(advancedButton).left().fillX().expandX();
        advancedButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        settingsAdvancedMenu();
                        return true;
                    }
                });
            }
        });

        // Expansions and mods can be toggled only on the title screen, where mapScreen is null,
        // and only when the loader reports any.
        if(mapScreen == null && ExpansionsLoader.expansionsExist()) {
            ImageTextButton.ImageTextButtonStyle expansionsButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
            expansionsButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("box");
            ImageTextButton expansionsButton = new ImageTextButton(T.get("MENU_SETTINGS_EXPANSIONS"), expansionsButtonStyle);
            expansionsButton.getLabel().setAlignment(Align.left);
            expansionsButton.getLabelCell().expandX().fillX();
            contentTable.row().spaceBottom(1);
            contentTable.add(expansionsButton).left().fillX().expandX();
            expansionsButton.addListener(new CursorClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SoundPlayer.play("button_click");
                    hideWindowStack(new Action() {
                        @Override
                        public boolean act(float delta) {
                            settingsExpansionsMenu();
                            return true;
                        }
                    });
                }
            });
        }

        if(mapScreen == null && ModsLoader.modsExist()) {
            ImageTextButton.ImageTextButtonStyle modsButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
            modsButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("mods");
            ImageTextButton modsButton = new ImageTextButton(T.get("MENU_SETTINGS_MODS"), modsButtonStyle);
            modsButton.getLabel().setAlignment(Align.left);
            modsButton.getLabelCell().expandX().fillX();
            contentTable.row().spaceBottom(1);
            contentTable.add(modsButton).left().fillX().expandX();
            modsButton.addListener(new CursorClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SoundPlayer.play("button_click");
                    hideWindowStack(new Action() {
                        @Override
                        public boolean act(float delta) {
                            settingsModsMenu();
                            return true;
                        }
                    });
                }
            });
        }

        // The debug page needs a running game and Settings.debug. debugMenu uses mapScreen without
        // null checks, so this gate is what keeps it safe to call.
        if(mapScreen != null && Settings.debug) {
            ImageTextButton.ImageTextButtonStyle debugButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
            debugButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("debug");
            ImageTextButton debugButton = new ImageTextButton(T.get("MENU_MAIN_DEBUG"), debugButtonStyle);
            debugButton.getLabel().setAlignment(Align.left);
            debugButton.getLabelCell().expandX().fillX();
            contentTable.row().spaceBottom(1);
            contentTable.add(debugButton).fillX().expandX();
            debugButton.addListener(new CursorClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SoundPlayer.play("button_click");
                    hideWindowStack(new Action() {
                        @Override
                        public boolean act(float delta) {
                            debugMenu();
                            return true;
                        }
                    });
                }
            });
        }

        // Filler cell that takes the remaining height
        contentTable.row().expandY().fillY();
        // A filler row keeps the buttons at the top of the scroll pane.
        contentTable.add().expandY().fillY();

        // Scroll pane
        ScrollPane filesScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
        filesScrollPane.setOverscroll(false, false);
        filesScrollPane.setScrollingDisabled(true, false);
        filesScrollPane.setFadeScrollBars(false);
        filesScrollPane.setCancelTouchFocus(true);

        // Content window structure
        menuWindow.row().spaceBottom(1).fill();
        menuWindow.add(filesScrollPane).expand();

        // Buttons in an extra table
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
        Hover.tooltip(backButton, T.get("MENU_SETTINGS_TOOLTIP_BACK"));

        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1).fillX();
        menuWindow.add(windowButtonTable).expandX().padLeft(2).padRight(2);
        windowButtonTable.add(backButton).spaceRight(1);
        windowButtonTable.add().expandX();

        // Show the window and give the scroll pane the scroll focus
        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                // Gives the button list the scroll focus once the window is on the stage.
                if(filesScrollPane.getStage() != null) {
                    filesScrollPane.getStage().setScrollFocus(filesScrollPane);
                }
            }
        });
    }

    /**
     * Edits display settings in widgets and applies them only on confirm. When the resolution or
     * window mode changed, it asks whether to keep them and reverts on a timer.
     */
    public void settingsGraphicsMenu() {
        final Table contentWrapperTable = new Table();
        final Window menuWindow = new Window(T.get("MENU_GRAPHICS_SETTINGS_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);
        contentWrapperTable.row().spaceBottom(1).fillX();
        contentWrapperTable.add(menuWindow).prefWidth(240).prefHeight(Math.min(376, uiStage.getHeight() - 10) - 45);

        final Table contentTable = new Table();
        // The window mode value is 1 (window) by default and 2 when borderless is set. Borderless
        // is checked first, so it wins over fullscreen, and fullscreen alone gives 0. The save
        // handler maps 0 and 2 back to the two flags.
        int defaultWindowMode = 1;
        if (Settings.borderless) {
            defaultWindowMode = 2;
        } else if (Settings.fullscreen) {
            defaultWindowMode = 0;
        }
        // All display widgets are created here even when the backend cannot change display modes.
        // In that case they are neither added nor read on save, so their unset values never reach
        // Settings.
        final SelectBox<ScreenResolution> resolutionSelectBox = new SelectBox<>(UiSkin.skin, "title_window");
        final RadioListTable<Integer> screenModeRadioListTable = new RadioListTable<>(defaultWindowMode);
        final ExtendedCheckBox vsyncCheckBox = new ExtendedCheckBox(T.get("MENU_GRAPHICS_SETTINGS_VSYNC_CHECKBOX"), UiSkin.skin);
        final ExtendedCheckBox taskbarCheckBox = new ExtendedCheckBox(T.get("MENU_GRAPHICS_SETTINGS_WINDOW_ABOVE_TASKBAR_CHECKBOX"), UiSkin.skin);

        // Resolution, window mode, taskbar and vsync rows exist only on backends that support
        // display mode changes.
        if (Gdx.graphics.supportsDisplayModeChange()) {
            contentTable.row();
            final Table resolutionTable = new Table(UiSkin.skin);
            // Items come from ScreenResolutions.toArray(), and the stored resolution is
            // preselected.
            resolutionSelectBox.setItems(ScreenResolutions.toArray());
            resolutionSelectBox.setSelected(Settings.resolution);
            resolutionSelectBox.addListener(new CursorClickListener());
            resolutionTable.add(new Label(T.get("MENU_GRAPHICS_SETTINGS_RESOLUTION_LABEL"), UiSkin.skin, "title_row")).spaceRight(10);
            resolutionTable.add(resolutionSelectBox).expandX().fillX().padBottom(-2);
            contentTable.add(resolutionTable).expandX().fillX();

            screenModeRadioListTable.setBackground("title_subsection_bg");
            screenModeRadioListTable.row();
            final Label gameControlsSubTitle = new Label(T.get("MENU_GRAPHICS_SETTINGS_WINDOW_MODE_LABEL"), UiSkin.skin, "title_subheader");
            gameControlsSubTitle.setAlignment(Align.center);
            screenModeRadioListTable.add(gameControlsSubTitle).expandX().fillX().spaceTop(5).spaceBottom(1).padLeft(-1).padRight(-1);

            final Table entryContentTable_0 = new Table();
            entryContentTable_0.add(new Label(T.get("MENU_GRAPHICS_SETTINGS_WINDOW_MODE_SELECTION_FULLSCREEN"), UiSkin.skin, "title_row")).expandX().fillX();
            screenModeRadioListTable.row();
            screenModeRadioListTable.addEntry(0, entryContentTable_0).expandX().fillX();
            final Table entryContentTable_1 = new Table();
            entryContentTable_1.add(new Label(T.get("MENU_GRAPHICS_SETTINGS_WINDOW_MODE_SELECTION_WINDOW"), UiSkin.skin, "title_row")).expandX().fillX();
            screenModeRadioListTable.row();
            screenModeRadioListTable.addEntry(1, entryContentTable_1).expandX().fillX();
            final Table entryContentTable_2 = new Table();
            entryContentTable_2.add(new Label(T.get("MENU_GRAPHICS_SETTINGS_WINDOW_MODE_SELECTION_BORDERLESS_WINDOW"), UiSkin.skin, "title_row")).expandX().fillX();
            screenModeRadioListTable.row();
            screenModeRadioListTable.addEntry(2, entryContentTable_2).expandX().fillX();

            contentTable.row();
            contentTable.add(screenModeRadioListTable).expandX().fillX().spaceTop(5);

            contentTable.row();
            taskbarCheckBox.setChecked(Settings.resizeBorderlessWindowAboveTaskbar);
            // The taskbar option applies only to borderless mode, so it is visible only for mode
            // 2. The listener below follows later radio changes.
            taskbarCheckBox.setVisible(defaultWindowMode == 2);
            contentTable.add(taskbarCheckBox).expandX().fillX().spaceBottom(5);
            contentTable.row();
            vsyncCheckBox.setChecked(Settings.vSync);
            contentTable.add(vsyncCheckBox).expandX().fillX().spaceBottom(5);
            screenModeRadioListTable.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    taskbarCheckBox.setVisible(screenModeRadioListTable.getSelected() == 2);
                }
            });
        }

        contentTable.row();
        final Table fpsTable = new Table(UiSkin.skin);
        // Clipping keeps the fixed 30-pixel field and its hint text inside the row.
        fpsTable.setClip(true);
        fpsTable.add(new Label(T.get("MENU_GRAPHICS_SETTINGS_FPS_LIMIT_LABEL"), UiSkin.skin, "title_row")).spaceRight(5);
        final ExtendedTextField fpsLimitTextField = new ExtendedTextField(Integer.toString(Settings.fpsLimit), UiSkin.skin, "title_window");
        // Digits only and at most 5 characters, so the field can hold 0 to 99999 and parsing it
        // cannot overflow.
        fpsLimitTextField.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
        fpsLimitTextField.setWidth(30f);
        fpsLimitTextField.setMaxLength(5);
        fpsTable.add(fpsLimitTextField).left().maxWidth(30).spaceRight(5);
        fpsTable.add(new Label(T.get("MENU_GRAPHICS_SETTINGS_FPS_LIMIT_HINT"), UiSkin.skin, "title_secondary_row"));
        fpsTable.add().expandX().fillX();
        contentTable.add(fpsTable).expandX().fillX().spaceBottom(5);

        contentTable.row();
        final ExtendedCheckBox weatherEffectsCheckBox = new ExtendedCheckBox(T.get("MENU_GRAPHICS_SETTINGS_WEATHER_EFFECTS_CHECKBOX"), UiSkin.skin);
        weatherEffectsCheckBox.setChecked(Settings.weatherEffectsEnabled);
        contentTable.add(weatherEffectsCheckBox).expandX().fillX().spaceBottom(5);

        contentTable.row().expandY().fillY();
        contentTable.add().expandY().fillY();

        final ScrollPane filesScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
        filesScrollPane.setOverscroll(false, false);
        filesScrollPane.setScrollingDisabled(true, false);
        filesScrollPane.setFadeScrollBars(false);
        filesScrollPane.setCancelTouchFocus(true);
        menuWindow.row().spaceBottom(1).fill();
        menuWindow.add(filesScrollPane).expand();

        final ImageButton.ImageButtonStyle saveButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
        saveButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
        final ImageButton saveButton = new ImageButton(saveButtonStyle);
        // Old values are captured first, so the display is re-applied only on a real change and
        // the revert dialog can restore the previous state.
        saveButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                final ScreenResolution oldResolution = Settings.resolution;
                final boolean oldFullscreen = Settings.fullscreen;
                final boolean oldBorderless = Settings.borderless;
                final boolean oldTaskbar = Settings.resizeBorderlessWindowAboveTaskbar;
                if (Gdx.graphics.supportsDisplayModeChange()) {
                    Settings.resolution = resolutionSelectBox.getSelected();
                    Settings.vSync = vsyncCheckBox.isChecked();
                    // Exceptions from setVSync are swallowed, and the chosen value stays stored in
                    // Settings.
                    try {
                        Gdx.graphics.setVSync(Settings.vSync);
                    } catch (Exception e) {
                        // failures while switching VSync are ignored
                    }
                    Settings.resizeBorderlessWindowAboveTaskbar = taskbarCheckBox.isChecked();
                    final int screenModeValue = screenModeRadioListTable.getSelected();
                    Settings.fullscreen = screenModeValue == 0;
                    Settings.borderless = screenModeValue == 2;
                    // Resolution.set is called with the new mode flags only when the resolution,
                    // fullscreen, borderless or taskbar option changed.
                    if (!oldResolution.equals(Settings.resolution) || oldFullscreen != Settings.fullscreen || oldBorderless != Settings.borderless || oldTaskbar != Settings.resizeBorderlessWindowAboveTaskbar) {
                        Settings.resolution.set(Settings.fullscreen, Settings.borderless);
                    }
                }
                // An empty field stores 0 and an unparsable one also falls back to 0. Typing 144
                // stores 144.
                if (fpsLimitTextField.getText().isEmpty()) {
                    Settings.fpsLimit = 0;
                } else {
                    try {
                        Settings.fpsLimit = Integer.parseInt(fpsLimitTextField.getText());
                    } catch (NumberFormatException ignored) {
                        Settings.fpsLimit = 0;
                    }
                }
                Settings.weatherEffectsEnabled = weatherEffectsCheckBox.isChecked();
                Settings.save();
                // After the slide-out the settings hub is rebuilt first, and any dialog is then
                // laid over it.
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        settingsMenu();
                        // A taskbar change alone does not trigger the revert question. Only a
                        // change of resolution, fullscreen or borderless does.
                        if (oldResolution.equals(Settings.resolution) && oldFullscreen == Settings.fullscreen && oldBorderless == Settings.borderless) {
                            messageDialog(T.get("MAIN_MENU_DIALOG_SETTINGS_SAVED"), T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), null);
                        } else {
                            // In the keep-or-revert question the confirm listener is null, so yes
                            // only closes the dialog and keeps the new values. No, or the timer
                            // running out, reverts.
                            Dialog dialog = confirmDialog(T.get("MAIN_MENU_DIALOG_RESOLUTION_CHANGE_CONFIRMATION"), T.get("MAIN_MENU_DIALOG_BUTTON_YES"), T.get("MAIN_MENU_DIALOG_BUTTON_NO_WITH_TIMER", 15), null
                                    , new ClickListener() {
                                        @Override
                                        public void clicked(InputEvent event, float x, float y) {
                                            // Reverting hides the settings hub that was just
                                            // shown, restores the three saved display values,
                                            // applies and saves them, then reopens the graphics
                                            // page.
                                            hideWindowStack(new Action() {
                                                @Override
                                                public boolean act(float delta) {
                                                    Settings.fullscreen = oldFullscreen;
                                                    Settings.borderless = oldBorderless;
                                                    Settings.resolution = oldResolution;
                                                    Settings.resolution.set(Settings.fullscreen, Settings.borderless);
                                                    Settings.save();
                                                    settingsGraphicsMenu();
                                                    return true;
                                                }
                                            });
                                        }
                                    });
                            // The cancel button is found by the name confirmDialog gives it. When
                            // it is found, a countdown is attached to it.
                            TextButton cancelButton = dialog.findActor("cancelButton");
                            if (cancelButton != null) {
                                // counts down once per second and presses the cancel button when it reaches zero
                                int[] timer = new int[]{14};
                                // The counter is held in an array because the anonymous Runnable
                                // cannot reassign a captured local. It starts at 14 because the
                                // label already shows 15. After 1 s the button reads 14 and after
                                // 14 s it reads 1. After 15 s it reads 0, the actions are cleared,
                                // and a press and release are fired at the button.
                                cancelButton.addAction(Actions.forever(Actions.sequence(Actions.delay(1), Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        cancelButton.setText(T.get("MAIN_MENU_DIALOG_BUTTON_NO_WITH_TIMER", timer[0]));
                                        if (timer[0] > 0) {
                                            timer[0]--;
                                        } else {
                                            cancelButton.clearActions();
                                            InputEvent event1 = new InputEvent();
                                            event1.setType(InputEvent.Type.touchDown);
                                            cancelButton.fire(event1);
                                            InputEvent event2 = new InputEvent();
                                            event2.setType(InputEvent.Type.touchUp);
                                            cancelButton.fire(event2);
                                        }
                                    }
                                }))));
                            }
                        }
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(saveButton, T.get("MENU_GRAPHICS_SETTINGS_TOOLTIP_SAVE"));
        final ImageButton.ImageButtonStyle backButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
        backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
        final ImageButton backButton = new ImageButton(backButtonStyle);
        // Back discards every edit, because nothing has been written to Settings yet.
        backButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        settingsMenu();
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(backButton, T.get("MENU_GRAPHICS_SETTINGS_TOOLTIP_BACK"));

        final Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1).fillX();
        menuWindow.add(windowButtonTable).expandX().padLeft(2).padRight(2);
        windowButtonTable.add(backButton).spaceRight(1);
        windowButtonTable.add().expandX();
        windowButtonTable.add(saveButton);

        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                if (filesScrollPane.getStage() != null) {
                    filesScrollPane.getStage().setScrollFocus(filesScrollPane);
                }
            }
        });
    }

    /**
     * Adds one chip per bound input to the group: a label with the value's text and a delete
     * button. Deleting removes the chip at once and removes the value, by its code, from
     * controlSetting, which is the editing copy and not Settings.
     */
    private void generateControlSettingsWrappingGroupContent(final WrappingGroup controlValuesGroup, final ObjectMap<String, ControlSetting> controls, final ControlSettingsGroup settingsGroup, final String key, final ControlSetting controlSetting) {
        Array.ArrayIterator<ControlSettingValue> valueIterator = new Array.ArrayIterator<>(controlSetting.values);
        while (valueIterator.hasNext()) {
            final ControlSettingValue value = valueIterator.next();
            boolean conflicting = false;
            final Table controlValueWrapperTable = new Table(UiSkin.skin);
            controlValueWrapperTable.setBackground("title_highlight_bg");
            final Label controlValueLabel = new Label(value.toString(), UiSkin.skin, conflicting ? "default" : "title_secondary_row");
            controlValueWrapperTable.add(controlValueLabel);
            final ImageButton.ImageButtonStyle clearContolButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
            clearContolButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_delete");
            final ImageButton clearContolButton = new ImageButton(clearContolButtonStyle);
            controlValueWrapperTable.add(clearContolButton).spaceLeft(2).padBottom(1).padTop(1);
            // The closure keeps this pass's value and chip table, so each delete button removes
            // only its own binding.
            clearContolButton.addListener(new CursorClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SoundPlayer.play("button_click");
                    controlValuesGroup.removeActor(controlValueWrapperTable);
                    controlSetting.removeValue(value.toCode());
                }
            });
            Hover.tooltip(clearContolButton, T.get("MENU_CONTROLS_SETTINGS_TOOLTIP_DELETE"));
            controlValuesGroup.addActor(controlValueWrapperTable);
        }
    }

    /**
     * Opens a capture dialog for one control. The next allowed key, mouse button, wheel movement
     * or gamepad input becomes a candidate binding, and Add stores it in the editing copy.
     */
    private void openControlDialog(final RadioListTable<String> gameControlsRadioListTable, final ObjectMap<String, ControlSetting> controls, final ControlSettingsGroup settingsGroup, final String key) {

        // A null key means the call came from a double tap on the group, so the selected entry's
        // key is used instead.
        final String controlKey = key == null ? gameControlsRadioListTable.getSelected() : key;
        final ControlSetting controlSetting = controls.get(controlKey);

        // Starts as the (byte) 0, 0, 0 value, which the add handler treats as nothing captured.
        final ControlSettingValue settingValue = new ControlSettingValue((byte) 0, 0, 0);

        final Label controlSettingLabel = new Label("?", UiSkin.skin, "title_row");

        final ControllerSettingsListener controllerSettingsListener = new ControllerSettingsListener();
        // The capture processor is told whether mouse and keyboard inputs are allowed for this
        // group.
        final ControlSettingsInputProcessor controlSettingsInputProcessor = new ControlSettingsInputProcessor(settingsGroup.mouseAllowed(), settingsGroup.keyboardAllowed());
        // The entry table was named with the key, and its chip group was named controlValuesGroup,
        // in settingsControlsMenu. Both lookups depend on those names.
        Table controlTable = gameControlsRadioListTable.findActor(controlKey);
        WrappingGroup controlValuesGroup = controlTable.findActor("controlValuesGroup");
        // The dialog title uses the same SETTINGS_ plus key plus _NAME text as the entry label.
        // Add stores the captured code unless nothing was captured, then rebuilds the chips from
        // the setting.
        Dialog dialog = confirmDialog(T.get("MAIN_MENU_DIALOG_INPUT_BUTTON", T.get("SETTINGS_" + controlKey.toUpperCase(T.getLocale()) + "_NAME")), T.get("MAIN_MENU_DIALOG_BUTTON_ADD"), T.get("MAIN_MENU_DIALOG_BUTTON_CANCEL"), new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // an untouched value (type 0, component 0, value 0) is not added
                if (!(settingValue.isType((byte) 0) && settingValue.isComponent(0) && settingValue.getValue() == 0)) {
                    controlSetting.addValue(settingValue.toCode());
                }
                controlValuesGroup.clearChildren();
                generateControlSettingsWrappingGroupContent(controlValuesGroup, controls, settingsGroup, controlKey, controlSetting);
            }
        }, null);
        // Captured after confirmDialog has installed its own multiplexer and controller listener.
        // Restoring these later therefore hands input back to the dialog, not to the page, and the
        // dialog restores the earlier state itself when it closes.
        final InputProcessor previousInputProcessor = Gdx.input.getInputProcessor();
        final Array<ControllerListener> previousControllerListeners = ControllerManager.getListeners();

        Table contentTable = dialog.findActor("contentTable");
        contentTable.add(controlSettingLabel).expandX().fillX();

        final TextButton okayButton = dialog.findActor("okayButton");
        // Both buttons stay disabled until an input has been captured, so the next click is
        // recorded as a binding instead of pressing them.
        okayButton.setDisabled(true);

        final TextButton cancelButton = dialog.findActor("cancelButton");
        cancelButton.setDisabled(true);
        // Checks keyboard first, then mouse button, then wheel, and the first reported value wins.
        // Keys are stored as type 0, mouse buttons as type 1 component 0, and the wheel as type 1
        // component 1. The label then shows the value and normal dialog input returns.
        controlSettingsInputProcessor.setOkayRunnable(new Runnable() {
            @Override
            public void run() {
                if (controlSettingsInputProcessor.getKeyCode() != -1) {
                    settingValue.set(0, (byte) 0, 0, controlSettingsInputProcessor.getKeyCode(), 0);
                } else if (controlSettingsInputProcessor.getMouseButton() != -1) {
                    settingValue.set(0, (byte) 1, 0, controlSettingsInputProcessor.getMouseButton(), 0);
                } else if (controlSettingsInputProcessor.getMouseWheel() != -1) {
                    settingValue.set(0, (byte) 1, 1, controlSettingsInputProcessor.getMouseWheel(), 0);
                }
                controlSettingLabel.setText(settingValue.toString());
                Gdx.input.setInputProcessor(previousInputProcessor);
                ControllerManager.setListeners(previousControllerListeners);
                okayButton.setDisabled(false);
                cancelButton.setDisabled(false);
            }
        });
        // Gamepad capture uses the same order: button first, then d-pad with its value, then axis
        // with its value.
        controllerSettingsListener.setOkayRunnable(new Runnable() {
            @Override
            public void run() {
                if (controllerSettingsListener.getButton() != -1) {
                    settingValue.setGamepadButton(0, controllerSettingsListener.getButton());
                } else if (controllerSettingsListener.getDpad() != -1) {
                    settingValue.setGamepadDpadButton(0, controllerSettingsListener.getDpad(), controllerSettingsListener.getValue());
                } else if (controllerSettingsListener.getAxis() != -1) {
                    settingValue.setGamepadAxis(0, controllerSettingsListener.getAxis(), controllerSettingsListener.getValue());
                }
                controlSettingLabel.setText(settingValue.toString());
                Gdx.input.setInputProcessor(previousInputProcessor);
                ControllerManager.setListeners(previousControllerListeners);
                okayButton.setDisabled(false);
                cancelButton.setDisabled(false);
            }
        });

        // The multiplexer holds only the capture processor and not the stage, so no widget reacts
        // until the first input has been taken.
        InputMultiplexer multiplexer = new InputMultiplexer();
        multiplexer.addProcessor(controlSettingsInputProcessor);
        Gdx.input.setInputProcessor(multiplexer);

        // Gamepad capture is armed only for groups that allow it, so the other groups accept only
        // mouse and keyboard.
        if (settingsGroup.gamepadAllowed()) {
            ControllerManager.setListener(controllerSettingsListener);
        }
    }

    /**
     * Edits key, mouse and gamepad bindings grouped by control group, on copies that are written
     * back only when Save is pressed.
     */
    public void settingsControlsMenu() {
        final Table contentWrapperTable = new Table();
        Window menuWindow = new Window(T.get("MENU_CONTROLS_SETTINGS_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);
        contentWrapperTable.row().spaceBottom(1).fillX();
        contentWrapperTable.add(menuWindow).prefWidth(240).prefHeight(Math.min(376, uiStage.getHeight() - 10) - 45);

        final Table contentTable = new Table();

        contentTable.row();
        final ExtendedCheckBox edgeScrollingCheckBox = new ExtendedCheckBox(T.get("MENU_CONTROLS_SETTINGS_EDGE_SCROLLING_CHECKBOX_LABEL"), UiSkin.skin);
        edgeScrollingCheckBox.setChecked(Settings.edgeScrollingEnabled);
        contentTable.add(edgeScrollingCheckBox).expandX().fillX();
        // Edit copies so that changes only take effect on save
        final ObjectMap<String, ControlSetting> controls = new ObjectMap<>();
        // Each setting is copied, so add, reset and delete change only this map. Back throws the
        // map away, and save writes it back.
        for (String key : Settings.getAllControlSettings().keys()) {
            controls.put(key, new ControlSetting(Settings.getAllControlSettings().get(key)));
        }
        for (String controlSettingsGroupId : Settings.getControlSettingsGroups()) {
            final ControlSettingsGroup settingsGroup = Settings.getControlSettingsGroup(controlSettingsGroupId);
            // Groups that are missing or have no members get no section.
            if (settingsGroup == null || settingsGroup.getSize() <= 0) {
                continue;
            }
            // Each group is one bordered section with a centred subheader and one entry per
            // control.
            final RadioListTable<String> gameControlsRadioListTable = new RadioListTable<>(false);
            gameControlsRadioListTable.setBackground("title_subsection_bg");
            gameControlsRadioListTable.row();
            Label gameControlsSubTitle = new Label(settingsGroup.getName(), UiSkin.skin, "title_subheader");
            gameControlsSubTitle.setAlignment(Align.center);
            gameControlsRadioListTable.add(gameControlsSubTitle).expandX().fillX().spaceBottom(1).padLeft(-1).padRight(-1);

            for (final String key : settingsGroup.getAll()) {
                // Keys listed in a group but absent from the copied settings are skipped.
                if (!controls.containsKey(key)) {
                    continue;
                }
                final ControlSetting controlSetting = controls.get(key);
                gameControlsRadioListTable.row();
                final Table controlTable = new Table();
                // The table is named after the key so openControlDialog can find it with
                // findActor.
                controlTable.setName(key);
                controlTable.row();

                // The title key is SETTINGS_ plus the key upper-cased with the locale from
                // T.getLocale() plus _NAME. For example, the key controlCancel gives
                // SETTINGS_CONTROLCANCEL_NAME.
                Label controlTitleLabel = new Label(T.get("SETTINGS_" + key.toUpperCase(T.getLocale()) + "_NAME"), UiSkin.skin, "title_row");
                controlTitleLabel.setWrap(true);
                controlTable.add(controlTitleLabel).expandX().fillX().top();

                ImageButton.ImageButtonStyle addContolButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
                addContolButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_add");
                ImageButton addContolButton = new ImageButton(addContolButtonStyle);
                controlTable.add(addContolButton).top().spaceRight(1);
                Hover.tooltip(addContolButton, T.get("MENU_CONTROLS_SETTINGS_TOOLTIP_ADD"));

                ImageButton.ImageButtonStyle resetContolButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
                resetContolButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_reset");
                ImageButton resetContolButton = new ImageButton(resetContolButtonStyle);
                controlTable.add(resetContolButton).top().spaceRight(1);
                Hover.tooltip(resetContolButton, T.get("MENU_CONTROLS_SETTINGS_TOOLTIP_RESET"));

                ImageButton.ImageButtonStyle clearContolButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
                clearContolButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_delete");
                ImageButton clearContolButton = new ImageButton(clearContolButtonStyle);
                controlTable.add(clearContolButton).top();
                Hover.tooltip(clearContolButton, T.get("MENU_CONTROLS_SETTINGS_TOOLTIP_DELETE_ALL"));

                controlTable.row();
                final WrappingGroup controlValuesGroup = new WrappingGroup();
                controlValuesGroup.space(1);
                controlValuesGroup.setName("controlValuesGroup");
                // A fixed width of 240 - 10 - 3 = 227 pixels gives the group its wrap width. The
                // cell's maxWidth uses the same value, so chips wrap onto new lines instead of
                // widening the window.
                controlValuesGroup.setWidth(240 - 10 - 3);
                generateControlSettingsWrappingGroupContent(controlValuesGroup, controls, settingsGroup, key, controlSetting);
                controlTable.add(controlValuesGroup).expandX().fillX().colspan(4).maxWidth(controlValuesGroup.getWidth()).left();

                addContolButton.addListener(new CursorClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        openControlDialog(gameControlsRadioListTable, controls, settingsGroup, key);
                    }
                });
                resetContolButton.addListener(new CursorClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        // Reset copies the default binding into the editing copy and redraws the
                        // chips from it.
                        ControlSetting defaultControlSetting = Settings.getDefaultControlSetting(key);
                        controlSetting.set(defaultControlSetting);
                        controlValuesGroup.clearChildren();
                        generateControlSettingsWrappingGroupContent(controlValuesGroup, controls, settingsGroup, key, controlSetting);
                    }
                });
                clearContolButton.addListener(new CursorClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        // Clear empties the editing copy and redraws, leaving the control with no
                        // chips.
                        controlSetting.clear();
                        controlValuesGroup.clearChildren();
                        generateControlSettingsWrappingGroupContent(controlValuesGroup, controls, settingsGroup, key, controlSetting);
                    }
                });
                gameControlsRadioListTable.addEntry(key, controlTable).expandX().fillX();
            }

            gameControlsRadioListTable.row().expandY().fillY();
            gameControlsRadioListTable.add().expandY().fillY();

            gameControlsRadioListTable.addListener(new CursorClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // The listener covers the whole group table, so a double tap anywhere in it
                    // opens the dialog with a null key when an entry is selected.
                    if (getTapCount() == 2 && gameControlsRadioListTable.getSelected() != null) {
                        openControlDialog(gameControlsRadioListTable, controls, settingsGroup, null);
                    }
                }
            });

            contentTable.row();
            contentTable.add(gameControlsRadioListTable).expandX().fillX().spaceTop(5);
        }

        final ScrollPane filesScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
        filesScrollPane.setOverscroll(false, false);
        filesScrollPane.setScrollingDisabled(true, false);
        filesScrollPane.setFadeScrollBars(false);
        filesScrollPane.setCancelTouchFocus(true);
        menuWindow.row().spaceBottom(1).fill();
        menuWindow.add(filesScrollPane).expand();

        ImageButton.ImageButtonStyle saveButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
        saveButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
        ImageButton saveButton = new ImageButton(saveButtonStyle);
        // Save writes edge scrolling and every copied setting back as codes, saves, and returns to
        // the hub with a confirmation message.
        saveButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                Settings.edgeScrollingEnabled = edgeScrollingCheckBox.isChecked();
                for (String key : controls.keys()) {
                    Settings.setControlSetting(key, controls.get(key).toCode());
                }
                Settings.save();
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        settingsMenu();
                        messageDialog(T.get("MAIN_MENU_DIALOG_SETTINGS_SAVED"), T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), null);
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(saveButton, T.get("MENU_CONTROLS_SETTINGS_TOOLTIP_SAVE"));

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
                        settingsMenu();
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(backButton, T.get("MENU_CONTROLS_SETTINGS_TOOLTIP_BACK"));

        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1).fillX();
        menuWindow.add(windowButtonTable).expandX().padLeft(2).padRight(2);
        windowButtonTable.add(backButton).spaceRight(1);
        windowButtonTable.add().expandX();
        windowButtonTable.add(saveButton);

        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                if (filesScrollPane.getStage() != null) {
                    filesScrollPane.getStage().setScrollFocus(filesScrollPane);
                }
            }
        });
    }

	
	/**
	 * Settings menu
	 */
	
	public void settingsSoundMenu() {
		// Bind content table to window
		Table contentTable = new Table();
		
		// Add window
		Window menuWindow = new Window(T.get("MENU_SOUND_SETTINGS_TITLE"), UiSkin.skin, "title_window");
		menuWindow.getTitleLabel().setAlignment(Align.center);
		menuWindow.setMovable(false);
		menuWindow.setKeepWithinStage(false);
		contentTable.row().spaceBottom(1).fillX();
		// Same 240-wide window and height formula as the other pages.
		contentTable.add(menuWindow).prefWidth(240).prefHeight(Math.min(376, this.uiStage.getHeight() - 10) - 45);

		// Add settings
		Table settingsTable = new Table();
		
		// Create custom input listener to prevent touching through actor onto parent
		InputListener stopTouchDown = new InputListener() {
		    // Stops the touchDown from travelling on to the scroll pane, so dragging a slider does
		    // not scroll the page. Returning false leaves the drag to the slider's own listener,
		    // which was added when the slider was built.
		    public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
		        event.stop();
		        return false;
		    }
		};

		// Add global volume option
		settingsTable.row();
		Table globalVolumeTable = new Table();
		globalVolumeTable.add(new Label(T.get("MENU_SOUND_SETTINGS_GLOBAL_VOLUME_LABEL"), UiSkin.skin, "title_row")).spaceRight(5);
		// Value labels start from the stored integer volumes, and the change listeners below
		// rewrite them from the sliders.
		final Label globalVolumeValueLabel = new Label(T.get("MENU_SOUND_SETTINGS_VOLUME_VALUE", Settings.getGlobalVolume()), UiSkin.skin, "title_secondary_row");
		globalVolumeTable.add(globalVolumeValueLabel);
		globalVolumeTable.add().expandX().fillX();
		settingsTable.add(globalVolumeTable).expandX().fillX();
		settingsTable.row();
		// All five sliders run from 0 to 100 in steps of 1, the same scale the stored settings
		// use.
		final Slider globalVolumeSlider = new Slider(0f, 100f, 1f, false, UiSkin.skin, "title_window");
		globalVolumeSlider.setValue(Settings.getGlobalVolume());
		settingsTable.add(globalVolumeSlider).expandX().fillX().spaceBottom(5);
		globalVolumeSlider.addListener(stopTouchDown);

		// Add music volume option
		settingsTable.row();
		Table musicVolumeTable = new Table();
		musicVolumeTable.add(new Label(T.get("MENU_SOUND_SETTINGS_MUSIC_VOLUME_LABEL"), UiSkin.skin, "title_row")).spaceRight(5);
		final Label musicVolumeValueLabel = new Label(T.get("MENU_SOUND_SETTINGS_VOLUME_VALUE", Settings.getMusicVolume()), UiSkin.skin, "title_secondary_row");
		musicVolumeTable.add(musicVolumeValueLabel);
		musicVolumeTable.add().expandX().fillX();
		settingsTable.add(musicVolumeTable).expandX().fillX();
		settingsTable.row();
		final Slider musicVolumeSlider = new Slider(0f, 100f, 1f, false, UiSkin.skin, "title_window");
		musicVolumeSlider.setValue(Settings.getMusicVolume());
		settingsTable.add(musicVolumeSlider).expandX().fillX().spaceBottom(5);
		musicVolumeSlider.addListener(stopTouchDown);

		// Add interface sound volume option
		settingsTable.row();
		Table interfaceSoundVolumeTable = new Table();
		interfaceSoundVolumeTable.add(new Label(T.get("MENU_SOUND_SETTINGS_INTERFACE_SOUND_VOLUME_LABEL"), UiSkin.skin, "title_row")).spaceRight(5);
		final Label interfaceSoundVolumeValueLabel = new Label(T.get("MENU_SOUND_SETTINGS_VOLUME_VALUE", Settings.getInterfaceSoundVolume()), UiSkin.skin, "title_secondary_row");
		interfaceSoundVolumeTable.add(interfaceSoundVolumeValueLabel);
		interfaceSoundVolumeTable.add().expandX().fillX();
		settingsTable.add(interfaceSoundVolumeTable).expandX().fillX();
		settingsTable.row();
		final Slider interfaceSoundVolumeSlider = new Slider(0f, 100f, 1f, false, UiSkin.skin, "title_window");
		interfaceSoundVolumeSlider.setValue(Settings.getInterfaceSoundVolume());
		settingsTable.add(interfaceSoundVolumeSlider).expandX().fillX().spaceBottom(5);
		interfaceSoundVolumeSlider.addListener(stopTouchDown);

		// Add sound volume option
		settingsTable.row();
		Table soundVolumeTable = new Table();
		soundVolumeTable.add(new Label(T.get("MENU_SOUND_SETTINGS_SOUND_VOLUME_LABEL"), UiSkin.skin, "title_row")).spaceRight(5);
		final Label soundVolumeValueLabel = new Label(T.get("MENU_SOUND_SETTINGS_VOLUME_VALUE", Settings.getSoundVolume()), UiSkin.skin, "title_secondary_row");
		soundVolumeTable.add(soundVolumeValueLabel);
		soundVolumeTable.add().expandX().fillX();
		settingsTable.add(soundVolumeTable).expandX().fillX();
		settingsTable.row();
		final Slider soundVolumeSlider = new Slider(0f, 100f, 1f, false, UiSkin.skin, "title_window");
		soundVolumeSlider.setValue(Settings.getSoundVolume());
		settingsTable.add(soundVolumeSlider).expandX().fillX().spaceBottom(5);
		soundVolumeSlider.addListener(stopTouchDown);

		// Add ambient sound volume option
		settingsTable.row();
		Table ambientSoundVolumeTable = new Table();
		ambientSoundVolumeTable.add(new Label(T.get("MENU_SOUND_SETTINGS_AMBIENT_SOUND_VOLUME_LABEL"), UiSkin.skin, "title_row")).spaceRight(5);
		final Label ambientSoundVolumeValueLabel = new Label(T.get("MENU_SOUND_SETTINGS_VOLUME_VALUE", Settings.getAmbientSoundVolume()), UiSkin.skin, "title_secondary_row");
		ambientSoundVolumeTable.add(ambientSoundVolumeValueLabel);
		ambientSoundVolumeTable.add().expandX().fillX();
		settingsTable.add(ambientSoundVolumeTable).expandX().fillX();
		settingsTable.row();
		final Slider ambientSoundVolumeSlider = new Slider(0f, 100f, 1f, false, UiSkin.skin, "title_window");
		ambientSoundVolumeSlider.setValue(Settings.getAmbientSoundVolume());
		settingsTable.add(ambientSoundVolumeSlider).expandX().fillX().spaceBottom(5);
		ambientSoundVolumeSlider.addListener(stopTouchDown);

		//Expand empty space to fill up
		settingsTable.row().expandY().fillY();
		settingsTable.add().expandY().fillY();

        // Embed settings into scroll pane
	    final ScrollPane filesScrollPane = new ScrollPane(settingsTable, UiSkin.skin, "title_window");
	    filesScrollPane.setOverscroll(false, false);
	    filesScrollPane.setScrollingDisabled(true, false);
	    filesScrollPane.setFadeScrollBars(false);
	    filesScrollPane.setCancelTouchFocus(true);

	    // Bind scroll pane to window
	    menuWindow.row().spaceBottom(1).fill();
	    menuWindow.add(filesScrollPane).expand();

		// Preview change on slider
	    globalVolumeSlider.addListener(new ChangeListener() {
	    	@Override
	    	public void changed (ChangeEvent event, Actor actor) {
	    		// Moving the master slider re-applies every channel with its own slider value and
	    		// the master value, both divided by 100. Music at 50 and master at 80 calls
	    		// setVolume(0.5, 0.8). The menu sound then plays as a sample. These are previews
	    		// only, and Settings is untouched.
	    		globalVolumeValueLabel.setText(T.get("MENU_SOUND_SETTINGS_VOLUME_VALUE", (int) globalVolumeSlider.getValue()));
				musicPlayer.setVolume(musicVolumeSlider.getValue() / 100, globalVolumeSlider.getValue() / 100);
				SoundPlayer.setEnvironmentVolume(soundVolumeSlider.getValue() / 100, globalVolumeSlider.getValue() / 100);
				SoundPlayer.setInterfaceVolume(interfaceSoundVolumeSlider.getValue() / 100, globalVolumeSlider.getValue() / 100);
				SoundPlayer.setAmbientVolume(ambientSoundVolumeSlider.getValue() / 100, globalVolumeSlider.getValue() / 100);
				SoundPlayer.play("menu");
	        }
	    });
	    globalVolumeSlider.addListener(new CursorClickListener());

	    // Preview change on slider
	    musicVolumeSlider.addListener(new ChangeListener() {
	    	@Override
	    	public void changed (ChangeEvent event, Actor actor) {
	    		musicVolumeValueLabel.setText(T.get("MENU_SOUND_SETTINGS_VOLUME_VALUE", (int) musicVolumeSlider.getValue()));
	    		// Only music changes with this slider, still scaled by the master slider's current
	    		// value.
	    		musicPlayer.setVolume(musicVolumeSlider.getValue() / 100, globalVolumeSlider.getValue() / 100);
	        }
	    });
	    musicVolumeSlider.addListener(new CursorClickListener());

	    // Preview change on slider
	    soundVolumeSlider.addListener(new ChangeListener() {
	    	@Override
	    	public void changed (ChangeEvent event, Actor actor) {
	    		soundVolumeValueLabel.setText(T.get("MENU_SOUND_SETTINGS_VOLUME_VALUE", (int) soundVolumeSlider.getValue()));
	    		SoundPlayer.setEnvironmentVolume(soundVolumeSlider.getValue() / 100, globalVolumeSlider.getValue() / 100);
	    		// Plays the menu sound once on the environment channel, so the new level can be
	    		// heard.
	    		SoundPlayer.playEnvironment("menu", 0f, false);
	        }
	    });
	    soundVolumeSlider.addListener(new CursorClickListener());

	    // Preview change on slider
	    interfaceSoundVolumeSlider.addListener(new ChangeListener() {
	    	@Override
	    	public void changed (ChangeEvent event, Actor actor) {
	    		interfaceSoundVolumeValueLabel.setText(T.get("MENU_SOUND_SETTINGS_VOLUME_VALUE", (int) interfaceSoundVolumeSlider.getValue()));
	    		SoundPlayer.setInterfaceVolume(interfaceSoundVolumeSlider.getValue() / 100, globalVolumeSlider.getValue() / 100);
	    		SoundPlayer.play("menu");
	        }
	    });
	    interfaceSoundVolumeSlider.addListener(new CursorClickListener());

	    // Preview change on slider
	    ambientSoundVolumeSlider.addListener(new ChangeListener() {
	    	@Override
	    	public void changed (ChangeEvent event, Actor actor) {
	    		ambientSoundVolumeValueLabel.setText(T.get("MENU_SOUND_SETTINGS_VOLUME_VALUE", (int) ambientSoundVolumeSlider.getValue()));
	    		SoundPlayer.setAmbientVolume(ambientSoundVolumeSlider.getValue() / 100, globalVolumeSlider.getValue() / 100);
	    		// Ambient uses its own play-once call, so the preview does not start a looping
	    		// ambience.
	    		SoundPlayer.playAmbientOnce("menu");
	        }
	    });
	    ambientSoundVolumeSlider.addListener(new CursorClickListener());

		// Add confirm button
	    ImageButton.ImageButtonStyle saveButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
	    saveButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
		ImageButton saveButton = new ImageButton(saveButtonStyle);
		saveButton.addListener(new CursorClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Slider floats are rounded to whole percentages before storing.
				// SoundPlayer.updateVolume runs after its four values are set, and
				// musicPlayer.updateVolume after the music value.
				SoundPlayer.play("button_click");
				// Apply settings
				Settings.setGlobalVolume(MathUtils.round(globalVolumeSlider.getValue()));
				Settings.setSoundVolume(MathUtils.round(soundVolumeSlider.getValue()));
				Settings.setInterfaceSoundVolume(MathUtils.round(interfaceSoundVolumeSlider.getValue()));
				Settings.setAmbientSoundVolume(MathUtils.round(ambientSoundVolumeSlider.getValue()));
				SoundPlayer.updateVolume();
				Settings.setMusicVolume(MathUtils.round(musicVolumeSlider.getValue()));
				musicPlayer.updateVolume();

				Settings.save();

				hideWindowStack(new Action() {

					@Override
					public boolean act(float delta) {						
						settingsMenu();
						messageDialog(T.get("MAIN_MENU_DIALOG_SETTINGS_SAVED"), T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), null);
						return true;
					}
					
				});
			}
		});
		Hover.tooltip(saveButton, T.get("MENU_SOUND_SETTINGS_TOOLTIP_SAVE"));

		// Add back button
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
						// Reset settings
						SoundPlayer.updateVolume();
						// Settings still hold the saved volumes, so having both players re-read
						// them undoes what the sliders previewed.
						musicPlayer.updateVolume();

						settingsMenu();
						return true;
					}
				});
			}
		});
		Hover.tooltip(backButton, T.get("MENU_SOUND_SETTINGS_TOOLTIP_BACK"));
		
		// Add buttons to window
		final Table windowButtonTable = new Table();
		menuWindow.row().spaceBottom(1).fillX();
		menuWindow.add(windowButtonTable).expandX().padLeft(2).padRight(2);
		windowButtonTable.add(backButton).spaceRight(1);
		windowButtonTable.add().expandX();
		windowButtonTable.add(saveButton);

		// Show content
		showWindowStack(contentTable, new Runnable() {
			@Override
			public void run() {
				// Fix scrolling
			    if (filesScrollPane.getStage() != null)
			    	filesScrollPane.getStage().setScrollFocus(filesScrollPane);
			}
		});		
	}

	/**
	 * Lists every available locale and stores the chosen one in Settings.language when confirmed.
	 */
	public void settingsLanguageMenu() {
		// Bind content table to window
		Table contentWrapperTable = new Table();
		
		// Add window
		Window menuWindow = new Window(T.get("MENU_LANGUAGE_SETTINGS_TITLE"), UiSkin.skin, "title_window");
		menuWindow.getTitleLabel().setAlignment(Align.center);
		menuWindow.setMovable(false);
		menuWindow.setKeepWithinStage(false);
		contentWrapperTable.row().spaceBottom(1).fillX();
		contentWrapperTable.add(menuWindow).prefWidth(240).prefHeight(Math.min(376, this.uiStage.getHeight() - 10) - 45);

		// Add content table holding the locale list
		final Table contentTable = new Table();
		
		// Locales are copied into a typed Array before the entries are built.
		Array<Locale> locales = new Array<Locale>(Locale.class);
		for (Locale locale : T.getAllLocales())
			locales.add(locale);
		// The value from T.getLocale() is passed to the list, and the entries below use Locale
		// objects as their values.
		final RadioListTable<Locale> localeRadioListTable = new RadioListTable<Locale>(T.getLocale());
		
		// Add one entry per locale
		localeRadioListTable.row();
		for (Locale locale : locales) {
			Table entryContentTable = new Table();
			// Each language is named in its own language: getDisplayLanguage(locale) for a German
			// locale gives Deutsch. Users can find their language whatever the current one is.
			entryContentTable.add(new Label(locale.getDisplayLanguage(locale), UiSkin.skin, "title_row")).expandX().fillX();
			localeRadioListTable.row();
			localeRadioListTable.addEntry(locale, entryContentTable).expandX().fillX();
		}

		// Add locale list to content table
		contentTable.row();
		contentTable.add(localeRadioListTable).expandX().fillX().spaceTop(5).spaceBottom(5);
		
		//Expand empty space to fill up
		contentTable.row();
		contentTable.add().expandY().fillY();

        // Embed locale list into scroll pane
	    final ScrollPane filesScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
	    filesScrollPane.setOverscroll(false, false);
	    filesScrollPane.setScrollingDisabled(true, false);
	    filesScrollPane.setFadeScrollBars(false);
	    filesScrollPane.setCancelTouchFocus(true);

	    // Bind scroll pane to window
	    menuWindow.row().spaceBottom(1).fill();
	    menuWindow.add(filesScrollPane).expand();

		// Add okay button
	    ImageButton.ImageButtonStyle okayButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
	    okayButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
		ImageButton okayButton = new ImageButton(okayButtonStyle);
		okayButton.addListener(new CursorClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Confirm stores Locale.toString() of the selection, such as de or de_DE, saves,
				// and returns to the hub.
				SoundPlayer.play("button_click");
				// Apply settings
				Settings.language = localeRadioListTable.getSelected().toString();

				Settings.save();

				hideWindowStack(new Action() {

					@Override
					public boolean act(float delta) {						
						settingsMenu();
						messageDialog(T.get("MAIN_MENU_DIALOG_SETTINGS_SAVED"), T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), null);
						return true;
					}
					
				});
			}
		});
		Hover.tooltip(okayButton, T.get("MENU_LANGUAGE_SETTINGS_TOOLTIP_SAVE"));

		// Add back button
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
						settingsMenu();
						return true;
					}
				});
			}
		});
		Hover.tooltip(backButton, T.get("MENU_LANGUAGE_SETTINGS_TOOLTIP_BACK"));
		
		// Add buttons to window
		final Table windowButtonTable = new Table();
		menuWindow.row().spaceBottom(1).fillX();
		menuWindow.add(windowButtonTable).expandX().padLeft(2).padRight(2);
		windowButtonTable.add(backButton);
		windowButtonTable.add().expandX();
		windowButtonTable.add(okayButton);

		// Show content
		showWindowStack(contentWrapperTable, new Runnable() {
			@Override
			public void run() {
				// Fix scrolling
			    if (filesScrollPane.getStage() != null)
			    	filesScrollPane.getStage().setScrollFocus(filesScrollPane);
			}
		});
	}

  /**
   * Settings > Interface.
   */
  public void settingsInterfaceMenu() {
    // Interface preferences. The zoom sliders preview live on the running map, and every other
    // value is written to Settings only on confirm.
    Table contentWrapperTable = new Table();

    Window menuWindow = new Window(T.get("MENU_INTERFACE_SETTINGS_TITLE"), UiSkin.skin, "title_window");
    menuWindow.getTitleLabel().setAlignment(Align.center);
    menuWindow.setMovable(false);
    menuWindow.setKeepWithinStage(false);
    contentWrapperTable.row().spaceBottom(1).fillX();
    contentWrapperTable.add(menuWindow).prefWidth(240).prefHeight(Math.min(376, uiStage.getHeight() - 10) - 45);

    Table contentTable = new Table();

    // Stop touch down events on the sliders from propagating further
    InputListener stopTouchDown = new InputListener() {
      public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
        event.stop();
        return false;
      }
    };

    // Radio values: 0 is 12-hour and 1 is 24-hour. The save handler reads them back as selected ==
    // 1.
    RadioListTable<Integer> timeHourFormatRadioListTable = new RadioListTable<Integer>(Settings.timeFormat24h ? 1 : 0);
    timeHourFormatRadioListTable.setBackground("title_subsection_bg");
    timeHourFormatRadioListTable.row();
    Label timeHourFormatSubTitle = new Label(T.get("MENU_INTERFACE_SETTINGS_TIME_FORMAT_SUBTITLE"), UiSkin.skin, "title_subheader");
    timeHourFormatSubTitle.setAlignment(Align.center);
    timeHourFormatRadioListTable.add(timeHourFormatSubTitle).expandX().fillX().spaceTop(5).spaceBottom(1).padLeft(-1).padRight(-1);
    Table entryContentTable = new Table();
    entryContentTable.add(new Label(T.get("MENU_INTERFACE_SETTINGS_TIME_FORMAT_12H"), UiSkin.skin, "title_row")).expandX().fillX();
    timeHourFormatRadioListTable.row();
    timeHourFormatRadioListTable.addEntry(0, entryContentTable).expandX().fillX();
    Table entryContentTable1 = new Table();
    entryContentTable1.add(new Label(T.get("MENU_INTERFACE_SETTINGS_TIME_FORMAT_24H"), UiSkin.skin, "title_row")).expandX().fillX();
    timeHourFormatRadioListTable.row();
    timeHourFormatRadioListTable.addEntry(1, entryContentTable1).expandX().fillX();
    contentTable.row();
    contentTable.add(timeHourFormatRadioListTable).expandX().fillX().spaceTop(5).spaceBottom(5);

    // 0 is Sunday and 1 is Monday, mapped back the same way on save.
    RadioListTable<Integer> firstDayOfTheWeekRadioListTable = new RadioListTable<Integer>(Settings.firstDayOfWeekIsMonday ? 1 : 0);
    firstDayOfTheWeekRadioListTable.setBackground("title_subsection_bg");
    firstDayOfTheWeekRadioListTable.row();
    Label firstDayOfTheWeekSubTitle = new Label(T.get("MENU_INTERFACE_SETTINGS_FIRST_DAY_OF_THE_WEEK_SUBTITLE"), UiSkin.skin, "title_subheader");
    firstDayOfTheWeekSubTitle.setAlignment(Align.center);
    firstDayOfTheWeekRadioListTable.add(firstDayOfTheWeekSubTitle).expandX().fillX().spaceTop(5).spaceBottom(1).padLeft(-1).padRight(-1);
    Table entryContentTable2 = new Table();
    entryContentTable2.add(new Label(T.get("MENU_INTERFACE_SETTINGS_FIRST_DAY_OF_THE_WEEK_SUNDAY"), UiSkin.skin, "title_row")).expandX().fillX();
    firstDayOfTheWeekRadioListTable.row();
    firstDayOfTheWeekRadioListTable.addEntry(0, entryContentTable2).expandX().fillX();
    Table entryContentTable3 = new Table();
    entryContentTable3.add(new Label(T.get("MENU_INTERFACE_SETTINGS_FIRST_DAY_OF_THE_WEEK_MONDAY"), UiSkin.skin, "title_row")).expandX().fillX();
    firstDayOfTheWeekRadioListTable.row();
    firstDayOfTheWeekRadioListTable.addEntry(1, entryContentTable3).expandX().fillX();
    contentTable.row();
    contentTable.add(firstDayOfTheWeekRadioListTable).expandX().fillX().spaceTop(5).spaceBottom(5);

    // If enabled players can see company balance
    contentTable.row();
    ExtendedCheckBox showBalanceCheckBox = new ExtendedCheckBox(T.get("MENU_INTERFACE_SETTINGS_SHOW_BALANCE_CHECKBOX_LABEL"), UiSkin.skin);
    showBalanceCheckBox.setChecked(Settings.showCompanyBalance);
    contentTable.add(showBalanceCheckBox).expandX().fillX().spaceBottom(5);
    // If enabled players can see company wages
    contentTable.row();
    ExtendedCheckBox showWagesCheckBox = new ExtendedCheckBox(T.get("MENU_INTERFACE_SETTINGS_SHOW_WAGES_CHECKBOX_LABEL"), UiSkin.skin);
    showWagesCheckBox.setChecked(Settings.showCompanyWages);
    contentTable.add(showWagesCheckBox).expandX().fillX().spaceBottom(5);
    // If enabled the custom mouse cursor is used
    contentTable.row();
    ExtendedCheckBox customMouseCursorCheckBox = new ExtendedCheckBox(T.get("MENU_INTERFACE_SETTINGS_CUSTOM_MOUSE_CURSOR_CHECKBOX_LABEL"), UiSkin.skin);
    customMouseCursorCheckBox.setChecked(Settings.customMouseCursorEnabled);
    contentTable.add(customMouseCursorCheckBox).expandX().fillX().spaceBottom(5);

    // Whether or not map and interface zoom is linked
    contentTable.row();
    ExtendedCheckBox zoomLinkedCheckBox = new ExtendedCheckBox(T.get("MENU_INTERFACE_SETTINGS_ZOOM_LINKED_CHECKBOX_LABEL"), UiSkin.skin);
    zoomLinkedCheckBox.setChecked(Settings.linkInterfaceZoomToMapZoom);
    contentTable.add(zoomLinkedCheckBox).expandX().fillX().spaceBottom(5);

    contentTable.row();
    Table mapZoomTable = new Table();
    mapZoomTable.add(new Label(T.get("MENU_INTERFACE_SETTINGS_MAP_ZOOM_LABEL"), UiSkin.skin, "title_row")).spaceRight(5);
    Label mapZoomValueLabel = new Label(T.get("MENU_INTERFACE_SETTINGS_MAP_ZOOM_VALUE", Settings.mapZoom), UiSkin.skin, "title_secondary_row");
    mapZoomTable.add(mapZoomValueLabel);
    mapZoomTable.add().expandX().fillX();
    contentTable.add(mapZoomTable).expandX().fillX();
    contentTable.row();
    // Map zoom and interface zoom both range from 1 to 10 in whole steps.
    Slider mapZoomSlider = new Slider(1, 10, 1, false, UiSkin.skin, "title_window");
    mapZoomSlider.setValue(Settings.mapZoom);
    contentTable.add(mapZoomSlider).expandX().fillX().spaceBottom(5);
    mapZoomSlider.addListener(stopTouchDown);

    contentTable.row();
    Table interfaceZoomTable = new Table();
    interfaceZoomTable.add(new Label(T.get("MENU_INTERFACE_SETTINGS_UI_ZOOM_LABEL"), UiSkin.skin, "title_row")).spaceRight(5);
    Label interfaceZoomValueLabel = new Label(
            T.get("MENU_INTERFACE_SETTINGS_UI_ZOOM_VALUE", Settings.interfaceZoom), UiSkin.skin, "title_secondary_row");
    interfaceZoomTable.add(interfaceZoomValueLabel);
    interfaceZoomTable.add().expandX().fillX();
    contentTable.add(interfaceZoomTable).expandX().fillX();
    contentTable.row();
    Slider interfaceZoomSlider = new Slider(1, 10, 1, false, UiSkin.skin, "title_window");
    interfaceZoomSlider.setValue(Settings.interfaceZoom);
    contentTable.add(interfaceZoomSlider).expandX().fillX().spaceBottom(10);
    interfaceZoomSlider.addListener(stopTouchDown);

    contentTable.row();
    Table tileSelectionYOffsetTable = new Table();
    tileSelectionYOffsetTable.add(new Label(T.get("MENU_INTERFACE_SETTINGS_TILE_SELECTION_Y_OFFSET_LABEL"), UiSkin.skin, "title_row")).spaceRight(5);
    Label tileSelectionYOffsetValueLabel = new Label(
            T.get("MENU_INTERFACE_SETTINGS_TILE_SELECTION_Y_OFFSET_VALUE", Settings.tileSelectionYOffset), UiSkin.skin, "title_secondary_row");
    tileSelectionYOffsetTable.add(tileSelectionYOffsetValueLabel);
    tileSelectionYOffsetTable.add().expandX().fillX();
    contentTable.add(tileSelectionYOffsetTable).expandX().fillX();
    contentTable.row();
    // The tile selection offset moves in steps of 8, so it can be 0, 8, 16, 24 or 32.
    Slider tileSelectionYOffsetSlider = new Slider(0, 32, 8, false, UiSkin.skin, "title_window");
    tileSelectionYOffsetSlider.setValue(Settings.tileSelectionYOffset);
    contentTable.add(tileSelectionYOffsetSlider).expandX().fillX().spaceBottom(5);
    tileSelectionYOffsetSlider.addListener(stopTouchDown);

    contentTable.row();
    ExtendedCheckBox comicsMenuEnabledCheckBox = new ExtendedCheckBox(T.get("MENU_INTERFACE_SETTINGS_COMICS_MENU_ENABLED_CHECKBOX_LABEL"), UiSkin.skin);
    comicsMenuEnabledCheckBox.setChecked(Settings.comicsMenuEnabled);
    contentTable.add(comicsMenuEnabledCheckBox).expandX().fillX().spaceBottom(5);

    contentTable.row().expandY().fillY();
    contentTable.add().expandY().fillY();
    ScrollPane filesScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
    filesScrollPane.setOverscroll(false, false);
    filesScrollPane.setScrollingDisabled(true, false);
    filesScrollPane.setFadeScrollBars(false);
    filesScrollPane.setCancelTouchFocus(true);

    menuWindow.row().spaceBottom(1).fill();
    menuWindow.add(filesScrollPane).expand();

    // Turning linking on copies map zoom into interface zoom when they differ, then previews the
    // result on the running map.
    zoomLinkedCheckBox.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        if (zoomLinkedCheckBox.isChecked() && interfaceZoomSlider.getValue() != mapZoomSlider.getValue()) {
          interfaceZoomSlider.setValue(mapZoomSlider.getValue());
        }
        if (mapScreen != null) {
          mapScreen.updateZoom(mapZoomSlider.getValue(), Settings.interfaceZoom);
        }
      }
    });

    mapZoomSlider.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        mapZoomValueLabel.setText(T.get("MENU_INTERFACE_SETTINGS_MAP_ZOOM_VALUE", mapZoomSlider.getValue()));
        // setValue on the other slider fires that slider's change listener. It finds both values
        // equal and does not set back, so linked sliders do not loop.
        if (zoomLinkedCheckBox.isChecked() && interfaceZoomSlider.getValue() != mapZoomSlider.getValue()) {
          interfaceZoomSlider.setValue(mapZoomSlider.getValue());
        }
        if (mapScreen != null) {
          mapScreen.updateZoom(mapZoomSlider.getValue(), Settings.interfaceZoom);
        }
      }
    });
    mapZoomSlider.addListener(new CursorClickListener());
    interfaceZoomSlider.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        interfaceZoomValueLabel.setText(T.get("MENU_INTERFACE_SETTINGS_UI_ZOOM_VALUE", interfaceZoomSlider.getValue()));
        if (zoomLinkedCheckBox.isChecked() && interfaceZoomSlider.getValue() != mapZoomSlider.getValue()) {
          mapZoomSlider.setValue(interfaceZoomSlider.getValue());
        }
        if (mapScreen != null) {
          mapScreen.updateZoom(mapZoomSlider.getValue(), Settings.interfaceZoom);
        }
      }
    });
    interfaceZoomSlider.addListener(new CursorClickListener());
    tileSelectionYOffsetSlider.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        tileSelectionYOffsetValueLabel.setText(T.get("MENU_INTERFACE_SETTINGS_TILE_SELECTION_Y_OFFSET_VALUE", tileSelectionYOffsetSlider.getValue()));
      }
    });
    tileSelectionYOffsetSlider.addListener(new CursorClickListener());

    ImageButton.ImageButtonStyle saveButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
    saveButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
    ImageButton saveButton = new ImageButton(saveButtonStyle);
    saveButton.addListener(new CursorClickListener(){
      @Override
      public void clicked(InputEvent event, float x, float y) {
        // updateInterface collects the changes that need the info UI and the bottom-left buttons
        // redrawn: company balance, wages and the comics menu option.
        boolean updateInterface = false;
        SoundPlayer.play("button_click");
        Settings.timeFormat24h = timeHourFormatRadioListTable.getSelected() == 1;
        Settings.firstDayOfWeekIsMonday = firstDayOfTheWeekRadioListTable.getSelected() == 1;
        if (Settings.showCompanyBalance != showBalanceCheckBox.isChecked()) {
          updateInterface = true;
        }
        Settings.showCompanyBalance = showBalanceCheckBox.isChecked();
        if (Settings.showCompanyWages != showWagesCheckBox.isChecked()) {
          updateInterface = true;
        }
        Settings.showCompanyWages = showWagesCheckBox.isChecked();
        // The old cursor state is kept so the cursor is reinitialised only when the option
        // actually changed.
        boolean oldCustomMouseCursor = Settings.customMouseCursorEnabled;
        Settings.customMouseCursorEnabled = customMouseCursorCheckBox.isChecked();
        Settings.linkInterfaceZoomToMapZoom = zoomLinkedCheckBox.isChecked();
        Settings.mapZoom = (int)mapZoomSlider.getValue();
        Settings.interfaceZoom = (int)interfaceZoomSlider.getValue();
        Settings.tileSelectionYOffset = (int)tileSelectionYOffsetSlider.getValue();
        if (Settings.comicsMenuEnabled != comicsMenuEnabledCheckBox.isChecked()) {
          updateInterface = true;
        }
        Settings.comicsMenuEnabled = comicsMenuEnabledCheckBox.isChecked();
        if (oldCustomMouseCursor != Settings.customMouseCursorEnabled) {
          MouseCursor.init();
          if (Settings.customMouseCursorEnabled) {
            // The scale is the smaller of 1/(floor(width/512)+1) and 1/(floor(height/288)+1),
            // where the integer division happens first. At 1920x1080 both give 1/4, so the cursor
            // zoom is ceil(4) = 4. At 1280x720 both give 1/3 and the zoom is 3.
            float viewportScale = Math.min(1f / ((float)Math.floor(Gdx.graphics.getWidth() / 512) + 1f), 1f / ((float)Math.floor(Gdx.graphics.getHeight() / 288) + 1f));
            MouseCursor.setZoom(MathUtils.ceil(1f / viewportScale));
          }
        }
        // In-game, the map zoom is re-applied from the saved values. The info panels are rebuilt
        // only when updateInterface was set.
        if (mapScreen != null) {
          mapScreen.updateZoom();
          if (updateInterface) {
            mapScreen.displayInfoUI();
            mapScreen.displayBottomLeftButtons();
          }
        }
        Settings.save();
        hideWindowStack(new Action() {
          @Override
          public boolean act(float delta) {
            settingsMenu();
            messageDialog(T.get("MAIN_MENU_DIALOG_SETTINGS_SAVED"), T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), null);
            return true;
          }
        });
      }
    });
    Hover.tooltip(saveButton, T.get("MENU_INTERFACE_SETTINGS_TOOLTIP_SAVE"));

    ImageButton.ImageButtonStyle backButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
    backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
    ImageButton backButton = new ImageButton(backButtonStyle);
    backButton.addListener(new CursorClickListener(){
      @Override
      public void clicked(InputEvent event, float x, float y) {
        SoundPlayer.play("button_click");
        hideWindowStack(new Action() {
          @Override
          public boolean act(float delta) {
            // Back restores the map to the saved zoom, undoing the slider preview.
            if (mapScreen != null) {
              mapScreen.updateZoom();
            }
            settingsMenu();
            return true;
          }
        });
      }
    });
    Hover.tooltip(backButton, T.get("MENU_INTERFACE_SETTINGS_TOOLTIP_BACK"));

    Table windowButtonTable = new Table();
    menuWindow.row().spaceBottom(1).fillX();
    menuWindow.add(windowButtonTable).expandX().padLeft(2).padRight(2);

    windowButtonTable.add(backButton).spaceRight(1);
    windowButtonTable.add().expandX();
    windowButtonTable.add(saveButton);

    showWindowStack(contentWrapperTable, new Runnable() {
      @Override
      public void run() {
        if (filesScrollPane.getStage() != null) {
          filesScrollPane.getStage().setScrollFocus(filesScrollPane);
        }
      }
    });
  }

    /**
     * Autosave, pause and Twitch options. Nothing is written until Save, which also starts or
     * stops the in-game Twitch manager.
     */
    public void settingsAdvancedMenu() {
        // Create main table
        Table contentWrapperTable = new Table();

        // Add window
        Window menuWindow = new Window(T.get("MENU_ADVANCED_SETTINGS_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);
        contentWrapperTable.row().spaceBottom(1).fillX();
        contentWrapperTable.add(menuWindow).prefWidth(240).prefHeight(Math.min(376, uiStage.getHeight() - 10) - 45);

        // Add content table
        Table contentTable = new Table();

        // Stops touch down events from scrolling the pane.
        InputListener stopTouchDown = new InputListener() {
            // The same touch stopper as on the other slider pages, so dragging a slider does not
            // scroll the pane.
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                event.stop();
                return false;
            }
        };

        // Autosave enabled
        contentTable.row();
        final ExtendedCheckBox autosaveEnabledCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_AUTOSAVE_ENABLED_CHECKBOX_LABEL"),
                UiSkin.skin
        );
        autosaveEnabledCheckBox.setChecked(Settings.autosaveEnabled);
        contentTable.add(autosaveEnabledCheckBox).expandX().fillX().spaceBottom(5);

        // Autosave interval
        contentTable.row();
        Table autosaveIntervalTable = new Table();
        autosaveIntervalTable.add(new Label(
                T.get("MENU_ADVANCED_SETTINGS_AUTOSAVE_INTERVAL_LABEL"),
                UiSkin.skin, "title_row")
        ).spaceRight(5);
        final Label autosaveIntervalValueLabel = new Label(
                T.get("MENU_ADVANCED_SETTINGS_AUTOSAVE_INTERVAL_VALUE", Settings.autosaveInterval),
                UiSkin.skin, "title_secondary_row");
        autosaveIntervalTable.add(autosaveIntervalValueLabel);
        autosaveIntervalTable.add().expandX().fillX();
        contentTable.add(autosaveIntervalTable).expandX().fillX();
        contentTable.row();
        // The autosave interval ranges from 5 to 120 in steps of 5.
        final Slider autosaveIntervalSlider = new Slider(5, 120, 5, false, UiSkin.skin, "title_window");
        autosaveIntervalSlider.setValue(Settings.autosaveInterval);
        contentTable.add(autosaveIntervalSlider).expandX().fillX().spaceBottom(5);
        autosaveIntervalSlider.addListener(stopTouchDown);

        // Autosave count
        contentTable.row();
        Table autosaveCountTable = new Table();
        autosaveCountTable.add(new Label(
                T.get("MENU_ADVANCED_SETTINGS_AUTOSAVE_COUNT_LABEL"),
                UiSkin.skin, "title_row")
        ).spaceRight(5);
        final Label autosaveCountValueLabel = new Label(
                T.get("MENU_ADVANCED_SETTINGS_AUTOSAVE_COUNT_VALUE", Settings.autosaveCount),
                UiSkin.skin, "title_secondary_row");
        autosaveCountTable.add(autosaveCountValueLabel);
        autosaveCountTable.add().expandX().fillX();
        contentTable.add(autosaveCountTable).expandX().fillX();
        contentTable.row();
        // The autosave count ranges from 0 to 50 in steps of 5, so 0 is a selectable value.
        final Slider autosaveCountSlider = new Slider(0, 50, 5, false, UiSkin.skin, "title_window");
        autosaveCountSlider.setValue(Settings.autosaveCount);
        contentTable.add(autosaveCountSlider).expandX().fillX().spaceBottom(5);
        autosaveCountSlider.addListener(stopTouchDown);

        // Show splash screen
        contentTable.row();
        final ExtendedCheckBox splashscreenCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_SPLASHSCREEN_CHECKBOX_LABEL"),
                UiSkin.skin
        );
        splashscreenCheckBox.setChecked(Settings.showSplashScreen);
        contentTable.add(splashscreenCheckBox).expandX().fillX().spaceBottom(5);

        // Pause game on losing window focus
        contentTable.row();
        final ExtendedCheckBox pauseOnUnfocusCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_PAUSE_ON_UNFOCUS_LABEL"),
                UiSkin.skin
        );
        pauseOnUnfocusCheckBox.setChecked(Settings.pauseGameOnWindowUnfocus);
        contentTable.add(pauseOnUnfocusCheckBox).expandX().fillX().spaceBottom(5);

        // Pause game on new newspaper
        contentTable.row();
        final ExtendedCheckBox pauseOnNewspaperCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_PAUSE_ON_NEWSPAPER_LABEL"),
                UiSkin.skin
        );
        pauseOnNewspaperCheckBox.setChecked(Settings.pauseGameOnNewspaper);
        contentTable.add(pauseOnNewspaperCheckBox).expandX().fillX().spaceBottom(5);

        // Pause game on finance report
        contentTable.row();
        final ExtendedCheckBox pauseOnFinanceReportCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_PAUSE_ON_FINANCE_REPORT_LABEL"),
                UiSkin.skin
        );
        pauseOnFinanceReportCheckBox.setChecked(Settings.pauseGameOnFinanceReport);
        contentTable.add(pauseOnFinanceReportCheckBox).expandX().fillX().spaceBottom(5);

        // Pause game on completed project
        contentTable.row();
        final ExtendedCheckBox pauseOnProjectCompletedCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_PAUSE_ON_COMPLETED_PROJECT_LABEL"),
                UiSkin.skin
        );
        pauseOnProjectCompletedCheckBox.setChecked(Settings.pauseGameOnCompletedProject);
        contentTable.add(pauseOnProjectCompletedCheckBox).expandX().fillX().spaceBottom(5);

        contentTable.row();
        /* TWITCH SETTINGS - START */
        RadioListTable<String> twitchSettingsRadioListTable = new RadioListTable<>(false);
        // Used here for its bordered section and subheader, as the control groups are. Each Twitch
        // row is added with addEntry under its setting name.
        twitchSettingsRadioListTable.setBackground("title_subsection_bg");
        twitchSettingsRadioListTable.row();
        Label gameControlsSubTitle = new Label(T.get("MENU_INTERFACE_SETTINGS_TWITCH_SETTINGS_SUBTITLE"),
                UiSkin.skin, "title_subheader");
        gameControlsSubTitle.setAlignment(Align.center);
        twitchSettingsRadioListTable.add(gameControlsSubTitle).expandX().fillX().spaceBottom(1).padLeft(-1).padRight(-1);

        // Enabled
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchEnabledCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_ENABLED_CHECKBOX_LABEL"),
                UiSkin.skin
        );
        twitchEnabledCheckBox.setChecked(Settings.twitchEnabled);
        twitchSettingsRadioListTable.addEntry("twitchEnabled", twitchEnabledCheckBox).expandX().fillX();

        // Username
        twitchSettingsRadioListTable.row();
        Table twitchUsernameTable = new Table(UiSkin.skin);
        twitchUsernameTable.setClip(true);
        twitchUsernameTable.add(new Label(T.get("MENU_ADVANCED_SETTINGS_TWITCH_USERNAME_LABEL") + ":",
                UiSkin.skin, "title_row")
        );
        twitchUsernameTable.add().expandX().fillX();
        twitchUsernameTable.row();
        final ExtendedTextField twitchUsernameTextField = new ExtendedTextField(
                Settings.twitchUsername, UiSkin.skin, "title_window"
        );
        twitchUsernameTextField.setWidth(100f);
        twitchUsernameTable.add(twitchUsernameTextField).left().expandX().fillX().colspan(2);
        twitchSettingsRadioListTable.addEntry("twitchUsername", twitchUsernameTable).expandX().fillX();

        // OAuth password
        twitchSettingsRadioListTable.row();
        Table twitchOauthPasswordTable = new Table(UiSkin.skin);
        twitchOauthPasswordTable.setClip(true);
        twitchOauthPasswordTable.add(new Label(T.get("MENU_ADVANCED_SETTINGS_TWITCH_OAUTH_PASSWORD_LABEL") + ":",
                UiSkin.skin, "title_row")
        );
        twitchOauthPasswordTable.add().expandX().fillX();
        twitchOauthPasswordTable.row();
        final ExtendedTextField twitchOauthPasswordTextField = new ExtendedTextField(
                Settings.twitchOauthPassword, UiSkin.skin, "title_window"
        );
        // The password is masked with asterisks while typed.
        twitchOauthPasswordTextField.setPasswordCharacter('*');
        twitchOauthPasswordTextField.setPasswordMode(true);
        twitchOauthPasswordTextField.setWidth(100f);
        twitchOauthPasswordTable.add(twitchOauthPasswordTextField).left().expandX().fillX().colspan(2);

        twitchOauthPasswordTable.row();
        Table twitchOauthPasswordHintTable = new Table(UiSkin.skin);
        twitchOauthPasswordHintTable.add(new Label(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_OAUTH_PASSWORD_DESCRIPTION_LABEL"),
                UiSkin.skin, "title_secondary_row"
        ));
        twitchOauthPasswordHintTable.add().expandX().fillX();
        twitchOauthPasswordHintTable.setTouchable(Touchable.enabled);
        // Clicking the hint opens an external page in the browser through Gdx.net.openURI.
        twitchOauthPasswordHintTable.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Open URL
                SoundPlayer.play("button_click");
                Gdx.net.openURI("http://twitchapps.com/tmi");
            }
        });
        twitchOauthPasswordTable.add(twitchOauthPasswordHintTable).expandX().fillX().colspan(2);
        twitchSettingsRadioListTable.addEntry("twitchOauthPassword", twitchOauthPasswordTable).expandX().fillX();

        // Channel
        twitchSettingsRadioListTable.row();
        Table twitchChannelTable = new Table(UiSkin.skin);
        twitchChannelTable.setClip(true);
        twitchChannelTable.add(new Label(T.get("MENU_ADVANCED_SETTINGS_TWITCH_CHANNEL_LABEL") + ":",
                UiSkin.skin, "title_row")
        );
        twitchChannelTable.add().expandX().fillX();
        twitchChannelTable.row();
        final ExtendedTextField twitchChannelTextField = new ExtendedTextField(
                Settings.twitchChannel, UiSkin.skin, "title_window"
        );
        twitchChannelTextField.setWidth(100f);
        twitchChannelTable.add(twitchChannelTextField).left().expandX().fillX().colspan(2);

        twitchChannelTable.row();
        Table twitchChannelHintTable = new Table(UiSkin.skin);
        // The hint shows # plus the lower-cased username. The username field's listener updates it
        // live.
        final Label twitchChannelHintLabel = new Label(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_CHANNEL_DESCRIPTION_LABEL", "#" + Settings.twitchUsername.toLowerCase()),
                UiSkin.skin, "title_secondary_row"
        );
        twitchChannelHintTable.add(twitchChannelHintLabel);
        twitchChannelHintTable.add().expandX().fillX();
        twitchChannelTable.add(twitchChannelHintTable).expandX().fillX().colspan(2);
        twitchSettingsRadioListTable.addEntry("twitchChannel", twitchChannelTable).expandX().fillX();

        // Server address
        twitchSettingsRadioListTable.row();
        Table twitchServerAddressTable = new Table(UiSkin.skin);
        twitchServerAddressTable.setClip(true);
        twitchServerAddressTable.add(new Label(T.get("MENU_ADVANCED_SETTINGS_TWITCH_SERVER_ADDRESS_LABEL") + ":",
                UiSkin.skin, "title_row")
        );
        twitchServerAddressTable.add().expandX().fillX();
        twitchServerAddressTable.row();
        final ExtendedTextField twitchServerAddressTextField = new ExtendedTextField(
                Settings.twitchServerAddress, UiSkin.skin, "title_window"
        );
        twitchServerAddressTextField.setWidth(100f);
        twitchServerAddressTable.add(twitchServerAddressTextField).left().expandX().fillX().colspan(2);
        twitchSettingsRadioListTable.addEntry("twitchServerAddress", twitchServerAddressTable).expandX().fillX();

        // Server port
        twitchSettingsRadioListTable.row();
        Table twitchServerPortTable = new Table(UiSkin.skin);
        twitchServerPortTable.setClip(true);
        twitchServerPortTable.add(new Label(T.get("MENU_ADVANCED_SETTINGS_TWITCH_SERVER_PORT_LABEL") + ":",
                UiSkin.skin, "title_row")
        );
        twitchServerPortTable.add().expandX().fillX();
        twitchServerPortTable.row();
        final ExtendedTextField twitchServerPortTextField = new ExtendedTextField(
                Integer.toString(Settings.twitchServerPort), UiSkin.skin, "title_window"
        );
        // Port, reconnect attempts and delay accept digits only, and parseIntOrDefault covers an
        // empty field.
        twitchServerPortTextField.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
        twitchServerPortTextField.setWidth(100f);
        twitchServerPortTable.add(twitchServerPortTextField).left().expandX().fillX().colspan(2);
        twitchSettingsRadioListTable.addEntry("twitchServerPort", twitchServerPortTable).expandX().fillX();

        // Auto-reconnect
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchAutoReconnectCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_AUTO_RECONNECT_ENABLED_LABEL"),
                UiSkin.skin
        );
        twitchAutoReconnectCheckBox.setChecked(Settings.twitchAutoReconnect);
        twitchSettingsRadioListTable.addEntry("twitchAutoReconnect", twitchAutoReconnectCheckBox).expandX().fillX();

        // Auto-reconnect attempts
        twitchSettingsRadioListTable.row();
        Table twitchAutoReconnectAttemptsTable = new Table(UiSkin.skin);
        twitchAutoReconnectAttemptsTable.setClip(true);
        twitchAutoReconnectAttemptsTable.add(new Label(T.get("MENU_ADVANCED_SETTINGS_TWITCH_AUTO_RECONNECT_ATTEMPTS_LABEL") + ":",
                UiSkin.skin, "title_row")
        );
        twitchAutoReconnectAttemptsTable.add().expandX().fillX();
        twitchAutoReconnectAttemptsTable.row();
        final ExtendedTextField twitchAutoReconnectAttemptsTextField = new ExtendedTextField(
                Integer.toString(Settings.twitchAutoReconnectAttempts), UiSkin.skin, "title_window"
        );
        twitchAutoReconnectAttemptsTextField.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
        twitchAutoReconnectAttemptsTextField.setWidth(100f);
        twitchAutoReconnectAttemptsTable.add(twitchAutoReconnectAttemptsTextField).left().expandX().fillX().colspan(2);
        twitchSettingsRadioListTable.addEntry("twitchAutoReconnectAttempts", twitchAutoReconnectAttemptsTable).expandX().fillX();

        // Auto-reconnect delay
        twitchSettingsRadioListTable.row();
        Table twitchAutoReconnectDelayTable = new Table(UiSkin.skin);
        twitchAutoReconnectDelayTable.setClip(true);
        twitchAutoReconnectDelayTable.add(new Label(T.get("MENU_ADVANCED_SETTINGS_TWITCH_AUTO_RECONNECT_DELAY_LABEL") + ":",
                UiSkin.skin, "title_row")
        );
        twitchAutoReconnectDelayTable.add().expandX().fillX();
        twitchAutoReconnectDelayTable.row();
        // The delay is stored in milliseconds but edited in whole seconds, so 5000 shows as 5 and
        // 5500 also shows as 5.
        final ExtendedTextField twitchAutoReconnectDelayTextField = new ExtendedTextField(
                Integer.toString(MathUtils.floor(Settings.twitchAutoReconnectDelay / 1000f)), UiSkin.skin, "title_window"
        );
        twitchAutoReconnectDelayTextField.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
        twitchAutoReconnectDelayTextField.setWidth(100f);
        twitchAutoReconnectDelayTable.add(twitchAutoReconnectDelayTextField).left().expandX().fillX().colspan(2);
        twitchSettingsRadioListTable.addEntry("twitchAutoReconnectDelay", twitchAutoReconnectDelayTable).expandX().fillX();

        // Auto-connect
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchAutoConnectCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_AUTO_CONNECT_LABEL"),
                UiSkin.skin
        );
        twitchAutoConnectCheckBox.setChecked(Settings.twitchAutoConnect);
        twitchSettingsRadioListTable.addEntry("twitchAutoConnect", twitchAutoConnectCheckBox).expandX().fillX();

        // Auto-add CVs
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchAutoAddCVsCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_AUTO_ADD_CVS_LABEL"),
                UiSkin.skin
        );
        twitchAutoAddCVsCheckBox.setChecked(Settings.twitchAutoAddCVs);
        twitchSettingsRadioListTable.addEntry("twitchAutoAddCVs", twitchAutoAddCVsCheckBox).expandX().fillX();

        // Auto-remove CVs
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchAutoRemoveCVsCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_AUTO_REMOVE_CVS_LABEL"),
                UiSkin.skin
        );
        twitchAutoRemoveCVsCheckBox.setChecked(Settings.twitchAutoRemoveCVs);
        twitchSettingsRadioListTable.addEntry("twitchAutoRemoveCVs", twitchAutoRemoveCVsCheckBox).expandX().fillX();

        // Command help enabled?
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchCommandHelpEnabledCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_COMMAND_HELP_ENABLED_LABEL"),
                UiSkin.skin
        );
        twitchCommandHelpEnabledCheckBox.setChecked(Settings.twitchCommandHelpEnabled);
        twitchSettingsRadioListTable.addEntry("twitchCommandHelpEnabled", twitchCommandHelpEnabledCheckBox).expandX().fillX();

        // Command CV enabled?
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchCommandCVEnabledCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_COMMAND_CV_ENABLED_LABEL"),
                UiSkin.skin
        );
        twitchCommandCVEnabledCheckBox.setChecked(Settings.twitchCommandCVEnabled);
        twitchSettingsRadioListTable.addEntry("twitchCommandCVEnabled", twitchCommandCVEnabledCheckBox).expandX().fillX();

        // Command bio enabled?
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchCommandBioEnabledCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_COMMAND_BIO_ENABLED_LABEL"),
                UiSkin.skin
        );
        twitchCommandBioEnabledCheckBox.setChecked(Settings.twitchCommandBioEnabled);
        twitchSettingsRadioListTable.addEntry("twitchCommandBioEnabled", twitchCommandBioEnabledCheckBox).expandX().fillX();

        // Command company enabled?
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchCommandCompanyEnabledCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_COMMAND_COMPANY_ENABLED_LABEL"),
                UiSkin.skin
        );
        twitchCommandCompanyEnabledCheckBox.setChecked(Settings.twitchCommandCompanyEnabled);
        twitchSettingsRadioListTable.addEntry("twitchCommandCompanyEnabled", twitchCommandCompanyEnabledCheckBox).expandX().fillX();

        // Command say enabled?
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchCommandSayEnabledCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_COMMAND_SAY_ENABLED_LABEL"),
                UiSkin.skin
        );
        twitchCommandSayEnabledCheckBox.setChecked(Settings.twitchCommandSayEnabled);
        twitchSettingsRadioListTable.addEntry("twitchCommandSayEnabled", twitchCommandSayEnabledCheckBox).expandX().fillX();

        // Command mail enabled?
        twitchSettingsRadioListTable.row();
        ExtendedCheckBox twitchCommandMailEnabledCheckBox = new ExtendedCheckBox(
                T.get("MENU_ADVANCED_SETTINGS_TWITCH_COMMAND_MAIL_ENABLED_LABEL"),
                UiSkin.skin
        );
        twitchCommandMailEnabledCheckBox.setChecked(Settings.twitchCommandMailEnabled);
        twitchSettingsRadioListTable.addEntry("twitchCommandMailEnabled", twitchCommandMailEnabledCheckBox).expandX().fillX();

        /* TWITCH SETTINGS - END */
        contentTable.add(twitchSettingsRadioListTable).expandX().fillX().spaceBottom(5);

        // Expanding empty row
        contentTable.row().expandY().fillY();
        contentTable.add().expandY().fillY();

        // Table scroller (pane)
        final ScrollPane filesScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
        filesScrollPane.setOverscroll(false, false);
        filesScrollPane.setScrollingDisabled(true, false);
        filesScrollPane.setFadeScrollBars(false);
        filesScrollPane.setCancelTouchFocus(true);
        menuWindow.row().spaceBottom(1).fill();
        menuWindow.add(filesScrollPane).expand();

        // Add listener for slider
        autosaveIntervalSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                autosaveIntervalValueLabel.setText(
                        T.get("MENU_ADVANCED_SETTINGS_AUTOSAVE_INTERVAL_VALUE", autosaveIntervalSlider.getValue())
                );
            }
        });
        autosaveIntervalSlider.addListener(new CursorClickListener());

        // Add listener for slider
        autosaveCountSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                autosaveCountValueLabel.setText(
                        T.get("MENU_ADVANCED_SETTINGS_AUTOSAVE_COUNT_VALUE", autosaveCountSlider.getValue())
                );
            }
        });
        autosaveCountSlider.addListener(new CursorClickListener());

        // Add listener for text field
        twitchUsernameTextField.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                // Update channel description
                twitchChannelHintLabel.setText(T.get("MENU_ADVANCED_SETTINGS_TWITCH_CHANNEL_DESCRIPTION_LABEL", "#" +
                        twitchUsernameTextField.getText().toLowerCase()));
            }
        });

        // Save button
        ImageButton.ImageButtonStyle saveButtonStyle = new ImageButton.ImageButtonStyle(
                UiSkin.skin.get("title_window", Button.ButtonStyle.class)
        );
        saveButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
        ImageButton saveButton = new ImageButton(saveButtonStyle);
        saveButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Set when Twitch is switched on or off, so the in-game info UI can be rebuilt
                // afterwards.
                boolean updateInterface = false;

                // Play sound
                SoundPlayer.play("button_click");

                // Set autosave enabled
                Settings.autosaveEnabled = autosaveEnabledCheckBox.isChecked();

                // Set autosave interval
                Settings.autosaveInterval = (int) autosaveIntervalSlider.getValue();

                // Set autosave count
                Settings.autosaveCount = (int) autosaveCountSlider.getValue();

                // Set show splash screen
                Settings.showSplashScreen = splashscreenCheckBox.isChecked();

                // Set pause on window unfocus
                Settings.pauseGameOnWindowUnfocus = pauseOnUnfocusCheckBox.isChecked(); 

                // Set pause on new newspaper
                Settings.pauseGameOnNewspaper = pauseOnNewspaperCheckBox.isChecked();

                // Set pause on new finance report
                Settings.pauseGameOnFinanceReport = pauseOnFinanceReportCheckBox.isChecked();

                // Set pause on completed project
                Settings.pauseGameOnCompletedProject = pauseOnProjectCompletedCheckBox.isChecked();

                // Refresh the interface when Twitch is toggled
                if (Settings.twitchEnabled != twitchEnabledCheckBox.isChecked()) {
                    updateInterface = true;
                }
                // Set twitch settings
                Settings.twitchEnabled = twitchEnabledCheckBox.isChecked();
                Settings.twitchUsername = twitchUsernameTextField.getText();
                Settings.twitchOauthPassword = twitchOauthPasswordTextField.getText();
                Settings.twitchChannel = twitchChannelTextField.getText();
                Settings.twitchServerAddress = twitchServerAddressTextField.getText();
                // Numeric fields go through parseIntOrDefault, so an empty field keeps the current
                // value.
                Settings.twitchServerPort = parseIntOrDefault(twitchServerPortTextField.getText(), Settings.twitchServerPort);

                Settings.twitchAutoReconnectAttempts = parseIntOrDefault(twitchAutoReconnectAttemptsTextField.getText(), Settings.twitchAutoReconnectAttempts);
                // The field is in seconds: typing 7 stores 7000. An empty field with a stored 5500
                // falls back to 5500 / 1000 = 5 and stores 5000.
                Settings.twitchAutoReconnectDelay = parseIntOrDefault(twitchAutoReconnectDelayTextField.getText(), Settings.twitchAutoReconnectDelay / 1000) * 1000;

                Settings.twitchAutoReconnect = twitchAutoReconnectCheckBox.isChecked();
                Settings.twitchCommandHelpEnabled = twitchCommandHelpEnabledCheckBox.isChecked();
                Settings.twitchCommandCVEnabled = twitchCommandCVEnabledCheckBox.isChecked();
                Settings.twitchCommandSayEnabled = twitchCommandSayEnabledCheckBox.isChecked();
                Settings.twitchCommandMailEnabled = twitchCommandMailEnabledCheckBox.isChecked();

                Settings.twitchCommandBioEnabled = twitchCommandBioEnabledCheckBox.isChecked();
                Settings.twitchCommandCompanyEnabled = twitchCommandCompanyEnabledCheckBox.isChecked();

                Settings.twitchAutoConnect = twitchAutoConnectCheckBox.isChecked();

                Settings.twitchAutoAddCVs = twitchAutoAddCVsCheckBox.isChecked();
                Settings.twitchAutoRemoveCVs = twitchAutoRemoveCVsCheckBox.isChecked();

                // Live Twitch restart
                if (!Settings.twitchEnabled) {
                    // Disconnect existing Twitch bot
                    if (mapScreen != null && mapScreen.twitchManager != null) {
                        // Disabling in-game quits the running manager and removes it from the map
                        // screen.
                        mapScreen.twitchManager.quit();
                        mapScreen.twitchManager = null;
                    }
                } else {
                    // Start Twitch bot if enabled
                    if (mapScreen != null) {
                        // Enabling in-game starts a manager only when none is active and the
                        // username, password, channel and server are all non-empty. An existing
                        // inactive manager is reused, and connect is called only when auto-connect
                        // is on.
                        boolean twitchActive = false;
                        if (mapScreen.twitchManager != null && mapScreen.twitchManager.isEnabled()) {
                            twitchActive = true;
                        }
                        if (!twitchActive && !Settings.twitchUsername.equals("") &&
                                !Settings.twitchOauthPassword.equals("") && !Settings.twitchChannel.equals("") &&
                                !Settings.twitchServerAddress.equals("")) {

                            // Create new TwitchManager
                            if (mapScreen.twitchManager == null)
                                mapScreen.twitchManager = new TwitchManager(Thread.currentThread(), mapScreen);

                            // Connect if setting is toggled
                            if (Settings.twitchAutoConnect) {
                                mapScreen.twitchManager.connect();
                            }
                        }
                    }
                }

                // Update info UI buttons
                if (updateInterface && mapScreen != null) {
                    // Rebuilds the in-game info UI and buttons only when the Twitch switch
                    // changed.
                    mapScreen.displayInfoUI();
                    mapScreen.displayBottomLeftButtons();
                }

                // Save settings
                Settings.save();

                // Return to last menu
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        settingsMenu();
                        messageDialog(T.get("MAIN_MENU_DIALOG_SETTINGS_SAVED"),
                                T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"),
                                null);
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(saveButton, T.get("MENU_ADVANCED_SETTINGS_TOOLTIP_SAVE"));

        // Test Twitch connection button
        ImageButton.ImageButtonStyle testTwitchButtonStyle = new ImageButton.ImageButtonStyle(
                UiSkin.skin.get("title_window", Button.ButtonStyle.class)
        );
        testTwitchButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("twitch");
        ImageButton testTwitchButton = new ImageButton(testTwitchButtonStyle);
        testTwitchButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Play sound
                SoundPlayer.play("button_click");

                // Create dialog
                final Dialog dialog = messageDialog(T.get("MAIN_MENU_DIALOG_TWITCH_TEST"),
                        T.get("MAIN_MENU_DIALOG_BUTTON_CLOSE"), null);
                // The dialog's named contentTable receives a status label. It starts with the
                // connecting text and is replaced by the success or failure runnable.
                Table contentTable = (Table) dialog.findActor("contentTable");
                final Label dialogContentLabel = new Label(
                        T.get("MAIN_MENU_DIALOG_TWITCH_TEST_CONNECTING"), UiSkin.skin, "title_row");
                contentTable.add(dialogContentLabel);

                // Uses the map screen's manager when there is one, and otherwise a new one without
                // a map screen just for this test. The test uses the field texts as typed, not the
                // saved settings, with the port falling back to the stored one when unparsable.
                TwitchManager twitchManager = null;
                if (mapScreen == null) {
                    twitchManager = new TwitchManager(Thread.currentThread(), null);
                } else if (mapScreen.twitchManager == null) {
                    twitchManager = new TwitchManager(Thread.currentThread(), null);
                } else {
                    twitchManager = mapScreen.twitchManager;
                }

                // Try connection
                twitchManager.testConnection(twitchServerAddressTextField.getText(),
                        parseIntOrDefault(twitchServerPortTextField.getText(), Settings.twitchServerPort), twitchUsernameTextField.getText(),
                        twitchOauthPasswordTextField.getText(), twitchChannelTextField.getText(),
                        new Runnable() {
                            @Override
                            public void run() {
                                if (dialogContentLabel != null)
                                    dialogContentLabel.setText(T.get("MAIN_MENU_DIALOG_TWITCH_TEST_CONNECTED"));
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                if (dialogContentLabel != null)
                                    dialogContentLabel.setText(T.get("MAIN_MENU_DIALOG_TWITCH_TEST_CONNECTION_FAILED"));
                            }
                        });
            }
        });
        Hover.tooltip(testTwitchButton, T.get("MENU_ADVANCED_SETTINGS_TOOLTIP_TEST_TWITCH"));

        // Back
        ImageButton.ImageButtonStyle backButtonStyle = new ImageButton.ImageButtonStyle(
                UiSkin.skin.get("title_window", Button.ButtonStyle.class)
        );
        backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
        ImageButton backButton = new ImageButton(backButtonStyle);
        backButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        settingsMenu();
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(backButton, T.get("MENU_ADVANCED_SETTINGS_TOOLTIP_BACK"));

        // Add buttons to the window
        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1).fillX();
        menuWindow.add(windowButtonTable).expandX().padLeft(2).padRight(2);
        windowButtonTable.add(backButton).spaceRight(1);
        windowButtonTable.add().expandX();
        windowButtonTable.add(testTwitchButton).spaceRight(1);
        windowButtonTable.add(saveButton);

        // Add to stacking windows showing the content table
        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                if (filesScrollPane.getStage() != null) {
                    filesScrollPane.getStage().setScrollFocus(filesScrollPane);
                }
            }
        });
    }

    /**
     * One section per expansion with enable and disable choices. Confirm applies every section's
     * choice through ExpansionsLoader and saves.
     */
    public void settingsExpansionsMenu() {
        Table contentWrapperTable = new Table();

        Window menuWindow = new Window(T.get("MENU_EXPANSIONS_SETTINGS_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);

        contentWrapperTable.row().spaceBottom(1f).fillX();
        contentWrapperTable.add(menuWindow).prefWidth(240f).prefHeight(Math.min(376, uiStage.getHeight() - 10f) - 45);

        final Table contentTable = new Table();

        // Copied into an Array so the same list drives both the sections and the confirm handler.
        final Array<Expansion> expansions = new Array<>(Expansion.class);

        for (Expansion expansion : ExpansionsLoader.getAll()) {
            expansions.add(expansion);
        }

        for (Expansion expansion : expansions) {
            // Each expansion gets its own radio table named with its id, so the confirm handler
            // can find it again. 1 means enabled and 0 disabled.
            final RadioListTable<Integer> expansionRadioListTable = new RadioListTable<>(ExpansionsLoader.isExpansionEnabled(expansion.getId()) ? 1 : 0);
            expansionRadioListTable.setName("expansionRadioListTable_" + expansion.getId());
            expansionRadioListTable.setBackground("title_subsection_bg");
            expansionRadioListTable.row();

            Label expansionSubTitle = new Label(T.get("MENU_EXPANSIONS_SETTINGS_EXPANSION_STRING", expansion.getName(), expansion.getVersion()), UiSkin.skin, "title_subheader");
            expansionSubTitle.setAlignment(Align.center);
            expansionRadioListTable.add(expansionSubTitle).expandX().fillX().spaceTop(5f).spaceBottom(1f).padLeft(-1f).padRight(-1f);
            expansionRadioListTable.row();

            Label expansionDescription = new Label(expansion.getDescription(), UiSkin.skin, "title_row");
            expansionDescription.setWrap(true);
            expansionRadioListTable.add(expansionDescription).expandX().fillX().spaceBottom(1f).padLeft(1f).padRight(1f);

            // Only expansions that can be enabled get the two choices. The others show a
            // version-conflict notice instead.
            if (ExpansionsLoader.canEnableExpansion(expansion.getId())) {
                Table entryContentTable = new Table();
                entryContentTable.add(new Label(T.get("MENU_EXPANSIONS_SETTINGS_EXPANSION_ENABLE"), UiSkin.skin, "title_row")).expandX().fillX();
                expansionRadioListTable.row();
                expansionRadioListTable.addEntry(1, entryContentTable).expandX().fillX();

                Table entryContentTable1 = new Table();
                entryContentTable1.add(new Label(T.get("MENU_EXPANSIONS_SETTINGS_EXPANSION_DISABLE"), UiSkin.skin, "title_row")).expandX().fillX();
                expansionRadioListTable.row();
                expansionRadioListTable.addEntry(0, entryContentTable1).expandX().fillX();
            } else {
                expansionRadioListTable.row();

                Label warningDescription = new Label(T.get("MENU_EXPANSIONS_SETTINGS_EXPANSION_VERSION_CONFLICT_LABEL"), UiSkin.skin, "title_row");
                warningDescription.setWrap(true);
                expansionRadioListTable.add(warningDescription).expandX().fillX().padBottom(1f).padLeft(1f).padRight(1f);
            }

            contentTable.row();
            contentTable.add(expansionRadioListTable).expandX().fillX().spaceTop(5f).spaceBottom(5f);
        }

        contentTable.row();
        contentTable.add().expandY().fillY();

        final ScrollPane filesScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
        filesScrollPane.setOverscroll(false, false);
        filesScrollPane.setScrollingDisabled(true, false);
        filesScrollPane.setFadeScrollBars(false);
        filesScrollPane.setCancelTouchFocus(true);
        menuWindow.row().spaceBottom(1f).fill();
        menuWindow.add(filesScrollPane).expand();

        ImageButton.ImageButtonStyle okayButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
        okayButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
        ImageButton okayButton = new ImageButton(okayButtonStyle);
        okayButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");

                // For each expansion the named table decides: a selection of 1 enables it and
                // anything else disables it. The instanceof check skips an actor that is missing
                // or of another type.
                for (Expansion expansion : expansions) {
                    Actor expansionRadioListTable = contentTable.findActor("expansionRadioListTable_" + expansion.getId());
                    if (expansionRadioListTable instanceof RadioListTable) {
                        //noinspection unchecked
                        if (((RadioListTable<Integer>) expansionRadioListTable).getSelected() == 1) {
                            ExpansionsLoader.enableExpansion(expansion.getId());
                        } else {
                            ExpansionsLoader.disableExpansion(expansion.getId());
                        }
                    }
                }

                Settings.save();

                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        settingsMenu();
                        messageDialog(T.get("MAIN_MENU_DIALOG_SETTINGS_SAVED"), T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), null);
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(okayButton, T.get("MENU_EXPANSIONS_SETTINGS_TOOLTIP_SAVE"));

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
                        settingsMenu();
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(backButton, T.get("MENU_EXPANSIONS_SETTINGS_TOOLTIP_BACK"));

        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1f).fillX();
        menuWindow.add(windowButtonTable).expandX().padLeft(2f).padRight(2f);
        windowButtonTable.add(backButton);
        windowButtonTable.add().expandX();
        windowButtonTable.add(okayButton);

        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                if (filesScrollPane.getStage() != null) {
                    filesScrollPane.getStage().setScrollFocus(filesScrollPane);
                }
            }
        });
    }

    /**
     * Mod switches, like the expansion page. Switching a mod that needs an asset reload rebuilds
     * the whole menu screen.
     */
    public void settingsModsMenu() {
        Table contentWrapperTable = new Table();

        Window menuWindow = new Window(T.get("MENU_MODS_SETTINGS_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);

        contentWrapperTable.row().spaceBottom(1f).fillX();
        contentWrapperTable.add(menuWindow).prefWidth(240f).prefHeight(Math.min(376, uiStage.getHeight() - 10f) - 45);

        final Table contentTable = new Table();

        // Copied into an Array so the sections and the confirm handler walk the same mods.
        final Array<Mod> mods = new Array<>(Mod.class);

        for (Mod mod : ModsLoader.getAll()) {
            mods.add(mod);
        }

        for (Mod mod : mods) {
            final RadioListTable<Integer> modRadioListTable = new RadioListTable<>(ModsLoader.isModEnabled(mod.getId()) ? 1 : 0);
            modRadioListTable.setName("modRadioListTable_" + mod.getId());
            modRadioListTable.setBackground("title_subsection_bg");
            modRadioListTable.row();

            Label modSubTitle = new Label(T.get("MENU_MODS_SETTINGS_MODS_STRING", mod.getName(), mod.getVersion()), UiSkin.skin, "title_subheader");
            modSubTitle.setAlignment(Align.center);
            modRadioListTable.add(modSubTitle).expandX().fillX().spaceTop(5f).spaceBottom(1f).padLeft(-1f).padRight(-1f);
            modRadioListTable.row();

            Label modDescription = new Label(mod.getDescription(), UiSkin.skin, "title_row");
            modDescription.setWrap(true);
            modRadioListTable.add(modDescription).expandX().fillX().spaceBottom(1f).padLeft(1f).padRight(1f);

            if (ModsLoader.canEnableMod(mod.getId())) {
                Table entryContentTable = new Table();
                entryContentTable.add(new Label(T.get("MENU_MODS_SETTINGS_MODS_ENABLE"), UiSkin.skin, "title_row")).expandX().fillX();
                modRadioListTable.row();
                modRadioListTable.addEntry(1, entryContentTable).expandX().fillX();

                Table entryContentTable1 = new Table();
                entryContentTable1.add(new Label(T.get("MENU_MODS_SETTINGS_MODS_DISABLE"), UiSkin.skin, "title_row")).expandX().fillX();
                modRadioListTable.row();
                modRadioListTable.addEntry(0, entryContentTable1).expandX().fillX();
            } else {
                modRadioListTable.row();

                Label warningDescription = new Label(T.get("MENU_MODS_SETTINGS_MODS_VERSION_CONFLICT_LABEL"), UiSkin.skin, "title_row");
                warningDescription.setWrap(true);
                modRadioListTable.add(warningDescription).expandX().fillX().padBottom(1f).padLeft(1f).padRight(1f);
            }

            contentTable.row();
            contentTable.add(modRadioListTable).expandX().fillX().spaceTop(5f).spaceBottom(5f);
        }

        contentTable.row();
        contentTable.add().expandY().fillY();

        final ScrollPane filesScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
        filesScrollPane.setOverscroll(false, false);
        filesScrollPane.setScrollingDisabled(true, false);
        filesScrollPane.setFadeScrollBars(false);
        filesScrollPane.setCancelTouchFocus(true);
        menuWindow.row().spaceBottom(1f).fill();
        menuWindow.add(filesScrollPane).expand();

        ImageButton.ImageButtonStyle okayButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
        okayButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
        ImageButton okayButton = new ImageButton(okayButtonStyle);
        okayButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");

                // Set when a mod that changes assets is switched on or off
                boolean needsReload = false;

                // needsReload is decided before enableMod or disableMod is called, because
                // isModEnabled must still report the old state. It becomes true only for a mod
                // that needs an asset reload and actually changes state.
                for (Mod mod : mods) {
                    Actor modRadioListTable = contentTable.findActor("modRadioListTable_" + mod.getId());
                    if (modRadioListTable instanceof RadioListTable) {
                        //noinspection unchecked
                        if (((RadioListTable<Integer>) modRadioListTable).getSelected() == 1) {
                            if (mod.needsAssetReload() && !ModsLoader.isModEnabled(mod.getId())) {
                                needsReload = true;
                            }

                            ModsLoader.enableMod(mod.getId());
                        } else {
                            if (mod.needsAssetReload() && ModsLoader.isModEnabled(mod.getId())) {
                                needsReload = true;
                            }

                            ModsLoader.disableMod(mod.getId());
                        }
                    }
                }

                Settings.save();

                // A reload leaves the menus entirely. The running game, if any, is disposed,
                // FileManager is cleared, and icons are marked for reloading. A fresh menu screen
                // is then shown, and its SystemMenu constructor loads the icon texture again.
                if (needsReload) {
                    hideWindowStack(new Action() {
                        @Override
                        public boolean act(float delta) {
                            if (program != null) {
                                if (mapScreen != null) {
                                    mapScreen.dispose();
                                    mapScreen.program.screen = null;
                                    mapScreen.program.game = null;
                                }

                                FileManager.clear();
                                IconCategoryLoader.setNeedsLoading();

                                program.setScreen(program.getMenuScreen());
                            }

                            return true;
                        }
                    });
                } else {
                    // Without a reload the hub is rebuilt with the saved message, as on the other
                    // pages.
                    hideWindowStack(new Action() {
                        @Override
                        public boolean act(float delta) {
                            settingsMenu();
                            messageDialog(T.get("MAIN_MENU_DIALOG_SETTINGS_SAVED"), T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), null);
                            return true;
                        }
                    });
                }
            }
        });
        Hover.tooltip(okayButton, T.get("MENU_MODS_SETTINGS_TOOLTIP_SAVE"));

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
                        settingsMenu();
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(backButton, T.get("MENU_MODS_SETTINGS_TOOLTIP_BACK"));

        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1f).fillX();
        menuWindow.add(windowButtonTable).expandX().padLeft(2f).padRight(2f);
        windowButtonTable.add(backButton);
        windowButtonTable.add().expandX();
        windowButtonTable.add(okayButton);

        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                if (filesScrollPane.getStage() != null) {
                    filesScrollPane.getStage().setScrollFocus(filesScrollPane);
                }
            }
        });
    }

    /**
     * Hub for news, changelog and credits. Each of those pages leads back here through its back
     * button.
     */
    public void aboutMenu() {
        Table contentWrapperTable = new Table();

        Window menuWindow = new Window(T.get("MENU_ABOUT_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);

        contentWrapperTable.row().spaceBottom(1f).fillX();
        contentWrapperTable.add(menuWindow).prefWidth(240f).prefHeight(Math.min(376, uiStage.getHeight() - 10f) - 45);

        Table contentTable = new Table();

        ImageTextButton.ImageTextButtonStyle newsButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
        newsButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("newspaper");
        ImageTextButton newsButton = new ImageTextButton(T.get("MENU_ABOUT_MENU_NEWS"), newsButtonStyle);
        newsButton.getLabel().setAlignment(Align.left);
        newsButton.getLabelCell().expandX().fillX();
        // The counter is taken when this page is built, like the one on the main menu.
        newsButton.add(new MessageCounter(UiSkin.skin, "message_count_bg", "message_count_digit", NewsManager.getNewPostCount()));
        contentTable.row().spaceBottom(1f);
        contentTable.add(newsButton).left().fillX().expandX();
        newsButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        newsMenu();
                        return true;
                    }
                });
            }
        });

        ImageTextButton.ImageTextButtonStyle changelogButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
        changelogButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("edit");
        ImageTextButton changelogButton = new ImageTextButton(T.get("MENU_ABOUT_MENU_CHANGELOG"), changelogButtonStyle);
        changelogButton.getLabel().setAlignment(Align.left);
        changelogButton.getLabelCell().expandX().fillX();
        contentTable.row().spaceBottom(1f);
        contentTable.add(changelogButton).left().fillX().expandX();
        changelogButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        changelogMenu();
                        return true;
                    }
                });
            }
        });

        ImageTextButton.ImageTextButtonStyle creditsButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class));
        creditsButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("credits");
        ImageTextButton creditsButton = new ImageTextButton(T.get("MENU_ABOUT_MENU_CREDITS"), creditsButtonStyle);
        creditsButton.getLabel().setAlignment(Align.left);
        creditsButton.getLabelCell().expandX().fillX();
        contentTable.row().spaceBottom(1f);
        contentTable.add(creditsButton).left().fillX().expandX();
        creditsButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        creditsMenu();
                        return true;
                    }
                });
            }
        });

        contentTable.row().expandY().fillY();
        contentTable.add().expandY().fillY();

        final ScrollPane filesScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
        filesScrollPane.setOverscroll(false, false);
        filesScrollPane.setScrollingDisabled(true, false);
        filesScrollPane.setFadeScrollBars(false);
        filesScrollPane.setCancelTouchFocus(true);
        menuWindow.row().spaceBottom(1f).fill();
        menuWindow.add(filesScrollPane).expand();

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
        Hover.tooltip(backButton, T.get("MENU_ABOUT_TOOLTIP_BACK"));

        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1f).fillX();
        menuWindow.add(windowButtonTable).expandX().padLeft(2f).padRight(2f);
        windowButtonTable.add(backButton).spaceRight(1f);
        windowButtonTable.add().expandX();

        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                if (filesScrollPane.getStage() != null) {
                    filesScrollPane.getStage().setScrollFocus(filesScrollPane);
                }
            }
        });
    }

    /**
     * Lists every news post. Opening this page clears the new flag on all posts, and clicking a
     * post opens it by id.
     */
    public void newsMenu() {
        Table contentWrapperTable = new Table();

        Window menuWindow = new Window(T.get("MENU_NEWS_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);
        contentWrapperTable.row().spaceBottom(1.0f).fillX();
        contentWrapperTable.add(menuWindow)
            .prefWidth(240.0f)
            .prefHeight(Math.min(376.0f, uiStage.getHeight() - 10) - 45.0f);

        Table contentTable = new Table();
        contentTable.row();
        // Each post's new flag is cleared and the post stored back, which lowers the news counters
        // on the main and about menus when they are next built. The read flag, which picks the
        // icon, is set only by newsPostMenu.
        for (final NewsPost newsPost : NewsManager.getPosts()) {
            newsPost.setNew(false);
            NewsManager.setPost(newsPost);

            ImageTextButton.ImageTextButtonStyle newsButtonStyle =
                    new ImageTextButton.ImageTextButtonStyle(
                            UiSkin.skin.get(
                            "title_button_next_page", ImageTextButton.ImageTextButtonStyle.class
                    )
            );
            newsButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable(newsPost.isRead()
                    ? "newspaper" : "newspaper_unread"
            );
            ImageTextButton newsButton = new ImageTextButton(newsPost.getTitle(), newsButtonStyle);
            newsButton.getImageCell().top().padTop(2.0f);
            newsButton.getLabel().setAlignment(Align.left);
            newsButton.getLabel().setWrap(true);
            newsButton.getLabelCell().expandX().fillX();

            contentTable.row().spaceBottom(1.0f);
            contentTable.add(newsButton)
                    .left()
                    .fillX()
                    .expandX();
            newsButton.addListener(new CursorClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SoundPlayer.play("button_click");
                    hideWindowStack(new Action() {
                        @Override
                        public boolean act(float delta) {
                            // Only the id is passed, and newsPostMenu looks the post up again.
                            newsPostMenu(newsPost.getId());
                            return true;
                        }
                    });
                }
            });
        }

        contentTable.row();
        //filler
        contentTable.add()
                .expandY()
                .fillY();

        //crop
        ScrollPane filesScrollPane = new ScrollPane(contentTable,
                UiSkin.skin,
                "title_window"
        );
        filesScrollPane.setOverscroll(false, false);
        filesScrollPane.setScrollingDisabled(true, false);
        filesScrollPane.setFadeScrollBars(false);
        filesScrollPane.setCancelTouchFocus(true);

        //window content
        menuWindow.row()
                .spaceBottom(1.0f)
                .fill();
        menuWindow.add(filesScrollPane)
                .expand();

        // buttons
        ImageButton.ImageButtonStyle backButtonStyle =
                new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window",
                        Button.ButtonStyle.class
                ));
        backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
        ImageButton backButton = new ImageButton(backButtonStyle);
        backButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        aboutMenu();
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(backButton, T.get("MENU_NEWS_TOOLTIP_BACK"));

        //button table
        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1.0f).fillX();
        menuWindow.add(windowButtonTable)
                .expandX()
                .padLeft(2.0f)
                .padRight(2.0f);

        windowButtonTable.add(backButton).spaceRight(1.0f);
        windowButtonTable.add().expandX();

        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                if (filesScrollPane.getStage() != null)
                    filesScrollPane.getStage().setScrollFocus(filesScrollPane);
            }
        });
    }

    public void newsPostMenu(String id) {
        // Two fixed colours are handed to the markup parser for rendering the post content.
        MarkupParser markupParser =
                new MarkupParser(null, new Color(0x6680a5ff), new Color(0x4a5d77ff));

        Table contentWrapperTable = new Table();

        final NewsPost newsPost = NewsManager.getPost(id);
        // An unknown id falls back to the news list instead of opening an empty page.
        if (newsPost == null) {
            newsMenu();
            return;
        }

        // Opening a post marks it read and stores it, so its icon in the list switches to the read
        // one.
        newsPost.setRead(true);
        NewsManager.setPost(newsPost);

        Window menuWindow = new Window(newsPost.getTitle(), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);
        contentWrapperTable.row().spaceBottom(1.0f).fillX();
        contentWrapperTable.add(menuWindow)
            .prefWidth(240.0f)
            .prefWidth(240.0f)
            .prefHeight(Math.min(376.0f, uiStage.getHeight() - 10) - 45.0f);

        Table contentTable = new Table(UiSkin.skin);
        contentTable.row();
        Label dateLabel = new Label(
            T.get("MENU_NEWS_POST_DATE_LABEL", T.getDateTime(newsPost.getDate())),
            UiSkin.skin,
            "title_row"
        );
        dateLabel.setWrap(true);
        contentTable.add(dateLabel).expandX().fillX();

        contentTable.row();
        // The content is parsed from markup into a wrapping group 230 pixels wide.
        contentTable.add(markupParser.getMarkupWrappingGroup(newsPost.getContent(),
            230.0f,
            230.0f,
            "title_markupparser_content",
            false,
            false,
            true
        ))
                .left()
                .spaceTop(5.0f);

        contentTable.row();

        //filler
        contentTable.add().expand().fill();

        //crop
        ScrollPane contentScrollPane = new ScrollPane(contentTable,
                UiSkin.skin,
                "title_window"
        );
        contentScrollPane.setOverscroll(false, false);
        contentScrollPane.setScrollingDisabled(true, false);
        contentScrollPane.setFadeScrollBars(false);
        contentScrollPane.setCancelTouchFocus(true);

        //window content
        menuWindow.row()
                .spaceBottom(1.0f)
                .fill();
        menuWindow.add(contentScrollPane)
                .expand();

        // buttons
        ImageButton.ImageButtonStyle linkButtonStyle =
                new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window",
                        Button.ButtonStyle.class
                ));
        linkButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("globe");
        ImageButton linkButton = new ImageButton(linkButtonStyle);
        linkButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                // An empty link opens nothing.
                if (!(newsPost.getLink().equals(""))) {
                    Gdx.net.openURI(newsPost.getLink());
                }
            }
        });
        Hover.tooltip(linkButton, T.get("MENU_NEWS_POST_TOOLTIP_OPEN_IN_BROWSER"));

        ImageButton.ImageButtonStyle backButtonStyle =
                new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window",
                        Button.ButtonStyle.class
                ));
        backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
        ImageButton backButton = new ImageButton(backButtonStyle);
        backButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        newsMenu();
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(backButton, T.get("MENU_NEWS_POST_TOOLTIP_BACK"));

        //button table
        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1.0f).fillX();
        menuWindow.add(windowButtonTable)
                .expandX()
                .padLeft(2.0f)
                .padRight(2.0f);

        windowButtonTable.add(backButton);
        windowButtonTable.add().expandX();
        // The link button is added only when the post has a link, so the bar shows just back
        // otherwise.
        if (!(newsPost.getLink().equals(""))) {
            windowButtonTable.add(linkButton);
        }

        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                if (contentScrollPane.getStage() != null)
                    contentScrollPane.getStage().setScrollFocus(contentScrollPane);
            }
        });
    }

    /**
     * Shows the local changelog file line by line, with version headings styled differently.
     */
    public void changelogMenu() {
        Table contentWrapperTable = new Table();

        Window menuWindow = new Window(T.get("MENU_CHANGELOG_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);
        contentWrapperTable.row().spaceBottom(1.0f).fillX();
        contentWrapperTable.add(menuWindow)
            .prefWidth(240.0f)
            .prefWidth(240.0f)
            .prefHeight(Math.min(376.0f, uiStage.getHeight() - 10) - 45.0f);

        Table contentTable = new Table(UiSkin.skin);

        // Reads changelog.txt from local storage. A missing file, or a directory with that name,
        // shows the default text instead.
        FileHandle handle = Gdx.files.local("changelog.txt");
        if (handle.exists()) {
            if (!handle.isDirectory()) {
                String content = handle.readString();
                // Drops everything before the first Version heading, removes carriage returns so
                // CRLF line endings split cleanly, and splits the text into lines.
                content = content.substring(content.indexOf("Version ", 0));
                content = content.replaceAll("\r", "");
                for (String row : content.split("\n")) {
                    contentTable.row();

                    Label rowLabel = null;
                    // Lines such as Version 1.2: use the heading style. Every other line, blank
                    // ones included, uses the secondary style.
                    if (row.matches("Version (.+):")) {
                        rowLabel = new Label(row, UiSkin.skin, "title_row");
                    } else {
                        rowLabel = new Label(row, UiSkin.skin, "title_secondary_row");
                    }
                    rowLabel.setWrap(true);
                    contentTable.add(rowLabel).expandX().fillX();
                }
            } else {
                contentTable.row();
                contentTable.add(new Label(T.get("MENU_CHANGELOG_DEFAULT_DIALOG_TEXT"),
                        UiSkin.skin, "title_row"
                ));
            }
        } else {
            contentTable.row();
            contentTable.add(new Label(T.get("MENU_CHANGELOG_DEFAULT_DIALOG_TEXT"),
                    UiSkin.skin, "title_row"
            ));
        }

        contentTable.row();
        //filler
        contentTable.add().expand().fill();

        //crop
        ScrollPane contentScrollPane =
                new ScrollPane(contentTable, UiSkin.skin, "title_window");
        contentScrollPane.setOverscroll(false, false);
        contentScrollPane.setScrollingDisabled(true, false);
        contentScrollPane.setFadeScrollBars(false);
        contentScrollPane.setCancelTouchFocus(true);

        //window content
        menuWindow.row()
                .spaceBottom(1.0f)
                .fill();
        menuWindow.add(contentScrollPane)
                .expand();

        // buttons
        ImageButton.ImageButtonStyle backButtonStyle =
                new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window",
                        Button.ButtonStyle.class
                ));
        backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
        ImageButton backButton = new ImageButton(backButtonStyle);
        backButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        aboutMenu();
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(backButton, T.get("MENU_CHANGELOG_TOOLTIP_BACK"));

        //button table
        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1.0f).fillX();
        menuWindow.add(windowButtonTable)
                .expandX()
                .padLeft(2.0f)
                .padRight(2.0f);

        windowButtonTable.add(backButton);
        windowButtonTable.add().expandX();

        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                if (contentScrollPane.getStage() != null)
                    contentScrollPane.getStage().setScrollFocus(contentScrollPane);
            }
        });
    }

    /**
     * Fixed credits list: a heading label per role followed by one label per name. No filler row
     * is added, so the content's own height sets the scroll range.
     */
    public void creditsMenu() {
        Table contentWrapperTable = new Table();

        Window menuWindow = new Window(T.get("MENU_CREDITS_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);
        contentWrapperTable.row().spaceBottom(1.0f).fillX();
        contentWrapperTable.add(menuWindow)
            .prefWidth(240.0f)
            .prefWidth(240.0f)
            .prefHeight(Math.min(376.0f, uiStage.getHeight() - 10) - 45.0f);

        Table contentTable = new Table(UiSkin.skin);
        contentTable.row();
        Label gameDesignLabel =
                new Label(T.get("MENU_CREDITS_GAME_DESIGN"), UiSkin.skin, "title_row");
        contentTable.add(gameDesignLabel);
        contentTable.row();
        contentTable.add(new Label("Jordan Avery", UiSkin.skin, "title_secondary_row"));
        contentTable.row();
        contentTable.add(new Label("Morgan Blake", UiSkin.skin, "title_secondary_row"));

        contentTable.row().spaceTop(5.0f);
        Label writingLabel =
                new Label(T.get("MENU_CREDITS_WRITING"), UiSkin.skin, "title_row");
        contentTable.add(writingLabel);
        contentTable.row();
        contentTable.add(new Label("Casey Avery", UiSkin.skin, "title_secondary_row"));
        contentTable.row();
        contentTable.add(new Label("Morgan Blake", UiSkin.skin, "title_secondary_row"));
        contentTable.row();
        contentTable.add(new Label("Jordan Avery", UiSkin.skin, "title_secondary_row"));

        contentTable.row().spaceTop(5.0f);
        Label programmingLabel =
                new Label(T.get("MENU_CREDITS_PROGRAMMING"), UiSkin.skin, "title_row");
        contentTable.add(programmingLabel);
        contentTable.row();
        contentTable.add(new Label("Jordan Avery", UiSkin.skin, "title_secondary_row"));

        contentTable.row().spaceTop(5.0f);
        Label artLabel =
                new Label(T.get("MENU_CREDITS_ART_AND_ANIMATION"), UiSkin.skin, "title_row");
        contentTable.add(artLabel);
        contentTable.row();
        contentTable.add(new Label("Jordan Avery", UiSkin.skin, "title_secondary_row"));
        contentTable.row();
        contentTable.add(new Label("Casey Avery", UiSkin.skin, "title_secondary_row"));
        contentTable.row();
        contentTable.add(new Label("Taylor Quinn", UiSkin.skin, "title_secondary_row"));

        contentTable.row().spaceTop(5.0f);
        Label musicLabel =
                new Label(T.get("MENU_CREDITS_MUSIC"), UiSkin.skin, "title_row");
        contentTable.add(musicLabel);
        contentTable.row();
        contentTable.add(new Label("Jordan Avery", UiSkin.skin, "title_secondary_row"));

        contentTable.row().spaceTop(5.0f);
        Label trailerMusicLabel =
                new Label(T.get("MENU_CREDITS_TRAILER_MUSIC"), UiSkin.skin, "title_row");
        contentTable.add(trailerMusicLabel);
        contentTable.row();
        contentTable.add(new Label("Sam Holloway", UiSkin.skin, "title_secondary_row"));

        contentTable.row().spaceTop(5.0f);
        Label testingLabel =
                new Label(T.get("MENU_CREDITS_ALPHA_TESTING"), UiSkin.skin, "title_row");
        contentTable.add(testingLabel);

        // Tester names come from this array so each gets its own row in the loop below.
        String[] testers = new String[] {"Ada Lindgren",
                "Ben Foster",
                "Cara Holm",
                "Dan Mercer",
                "Eli Varga",
                "Fay Norton",
                "Gus Pryce",
                "Hana Sato",
                "Ian Wolfe",
                "Jade Moreau",
                "Kai Brandt",
                "Lea Novak",
                "Max Keller",
                "Nia Olsen",
                "Oren Hale",
                "Pia Strand",
                "Quinn Harlow",
                "Rex Dalton",
                "Sofia Marin Ortega Ruiz",
                "Tess-Marie Lacroix",
                "Uma Patel",
                "Vic Romero",
                "Wes Albano",
                "Xena Ito",
                "Yuri Falk",
                "Zoe Tamm",
                "Alba Ricci",
                "Bram Koivu",
                "Cody Vale",
                "Dina Saar",
                "Emil Roth",
                "Finn T",
                "Goran Petric",
                "Hale Demir Kaya",
                "Ivo Mets",
                "Jonas Berger",
                "Kira Lopes",
                "Leon Nowak",
                "Mila Grant",
                "Nico Wong",
                "Oscar Peeters",
                "Paul Fraser",
                "Rafal Zielinski",
                "PixelForge",
                "Ray Dunmore",
                "GRAVEL",
                "Neil Hargreave",
                "Otto Lund",
                "Mario B. Souza",
                "QuietFox",
                "Marnie",
                "Example Pixel Studios",
                "Starwalker",
                "Joan Ferrer",
                "Nova Sentinel"};
        for (String name : testers) {
            contentTable.row();
            contentTable.add(new Label(name, UiSkin.skin, "title_secondary_row"));
        }

        contentTable.row().spaceTop(5.0f);
        Label specialThanksLabel =
                new Label(T.get("MENU_CREDITS_SPECIAL_THANKS"), UiSkin.skin, "title_row");
        contentTable.add(specialThanksLabel);
        contentTable.row();
        contentTable.add(new Label("Stella Varn", UiSkin.skin, "title_secondary_row"));
        contentTable.row();
        contentTable.add(new Label("Tomas Reiner", UiSkin.skin, "title_secondary_row"));
        contentTable.row();
        contentTable.add(new Label("Helen Marsh", UiSkin.skin, "title_secondary_row"));

        contentTable.row().spaceTop(20.0f);
        Label companyTitleLabel =
                new Label(T.get("MENU_CREDITS_DEVELOPED_BY"), UiSkin.skin, "title_row");
        contentTable.add(companyTitleLabel);
        contentTable.row();
        contentTable.add(new Label("Example Studio", UiSkin.skin, "title_secondary_row"));

        contentTable.row().spaceTop(5.0f);
        Label producerTitleLabel =
                new Label(T.get("MENU_CREDITS_CO_PRODUCED_BY"), UiSkin.skin, "title_row");
        contentTable.add(producerTitleLabel);
        contentTable.row();
        contentTable.add(new Label("Sample Publishing Ltd", UiSkin.skin, "title_secondary_row"));

        //crop
        ScrollPane contentScrollPane =
                new ScrollPane(contentTable, UiSkin.skin, "title_window");
        contentScrollPane.setOverscroll(false, false);
        contentScrollPane.setScrollingDisabled(true, false);
        contentScrollPane.setFadeScrollBars(false);
        contentScrollPane.setCancelTouchFocus(true);

        //window content
        menuWindow.row()
                .spaceBottom(1.0f)
                .fill();
        menuWindow.add(contentScrollPane)
                .expand();

        // buttons
        ImageButton.ImageButtonStyle backButtonStyle =
                new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window",
                        Button.ButtonStyle.class
                ));
        backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
        ImageButton backButton = new ImageButton(backButtonStyle);
        backButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        aboutMenu();
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(backButton, T.get("MENU_CREDITS_TOOLTIP_BACK"));

        //button table
        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1.0f).fillX();
        menuWindow.add(windowButtonTable)
                .expandX()
                .padLeft(2.0f)
                .padRight(2.0f);

        windowButtonTable.add(backButton);
        windowButtonTable.add().expandX();

        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                if (contentScrollPane.getStage() != null)
                    contentScrollPane.getStage().setScrollFocus(contentScrollPane);
            }
        });
    }

    /**
     * Reachable only from settingsMenu in a running game with Settings.debug on. Every control
     * here uses mapScreen directly.
     */
    public void debugMenu() {
        Table contentWrapperTable = new Table();
        final Window menuWindow = new Window(T.get("MENU_DEBUG_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);
        contentWrapperTable.row().spaceBottom(1f).fillX();
        contentWrapperTable.add(menuWindow).prefWidth(240).prefHeight(Math.min(376, uiStage.getHeight() - 10) - 45);

        final Table contentTable = new Table();
        final ScrollPane filesScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
        filesScrollPane.setOverscroll(false, false);
        filesScrollPane.setScrollingDisabled(true, false);
        filesScrollPane.setFadeScrollBars(false);
        filesScrollPane.setCancelTouchFocus(true);
        menuWindow.row().spaceBottom(1f).fill();
        menuWindow.add(filesScrollPane).expand();

        // Debug console
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            // The console button is offered on desktop builds only.
            contentTable.row().top().expandX();

            Table consoleTable = new Table();
            final TextButton openConsoleButton = new TextButton(T.get("MENU_DEBUG_DEBUG_CONSOLE_BUTTON"), UiSkin.skin,
                    "title_window_button");
            consoleTable.add(openConsoleButton).spaceRight(1f);
            contentTable.add(consoleTable);
            openConsoleButton.addListener(
                    new CursorClickListener() {
                        public void clicked(InputEvent event, float x, float y) {
                            SoundPlayer.play("button_click");
                            mapScreen.openDebugConsole();
                        }
                    }
            );
        }

        // Show FPS
        contentTable.row().top().expandX();
        Table fpsRowTable = new Table();
        final ExtendedCheckBox fpsCheckBox =
                new ExtendedCheckBox(T.get("MENU_DEBUG_SHOW_FPS_CHECKBOX"), UiSkin.skin);
        // The checkbox starts from the map screen's current state and toggles it live, without
        // saving anything.
        fpsCheckBox.setChecked(mapScreen.isFPSVisible());
        fpsRowTable.add(fpsCheckBox).expandX().fillX();
        contentTable.add(fpsRowTable).expandX().fillX();
        fpsCheckBox.addListener(
                new ChangeListener() {
                    public void changed(ChangeEvent event, Actor actor) {
                        if (fpsCheckBox.isChecked()) mapScreen.showFPS();
                        else mapScreen.hideFPS();
                    }
                }
        );

        // All furniture
        contentTable.row().top().expandX();
        Table allFurnitureRowTable = new Table();
        final ExtendedCheckBox allFurnitureCheckBox =
                                                           new ExtendedCheckBox(T.get("MENU_DEBUG_FURNITURE_DEBUG"), UiSkin.skin);
        allFurnitureCheckBox.setChecked(mapScreen.isAllFurnitureEnabled());
        allFurnitureRowTable.add(allFurnitureCheckBox).expandX().fillX();
        contentTable.add(allFurnitureRowTable).expandX().fillX();
        allFurnitureCheckBox.addListener(
                new ChangeListener() {
                    public void changed(ChangeEvent event, Actor actor) {
                        if (allFurnitureCheckBox.isChecked()) mapScreen.enableAllFurniture();
                        else mapScreen.limitFurniture();
                    }
                }
        );

        // Money
        contentTable.row().top().expandX();
        Table moneyRowTable = new Table();
        final TextButton minus10KMoneyButton = new TextButton(T.get("MENU_DEBUG_MINUS_10K_MONEY_BUTTON"), UiSkin.skin, "title_window_button");
        moneyRowTable.add(minus10KMoneyButton).spaceRight(1f);
        final TextButton minusMoneyButton = new TextButton(T.get("MENU_DEBUG_MINUS_MONEY_BUTTON"), UiSkin.skin, "title_window_button");
        moneyRowTable.add(minusMoneyButton).spaceRight(1f);
        final TextButton plusMoneyButton = new TextButton(T.get("MENU_DEBUG_PLUS_MONEY_BUTTON"), UiSkin.skin, "title_window_button");
        moneyRowTable.add(plusMoneyButton).spaceRight(1f);
        final TextButton plus10KMoneyButton = new TextButton(T.get("MENU_DEBUG_PLUS_10K_MONEY_BUTTON"), UiSkin.skin, "title_window_button");
        moneyRowTable.add(plus10KMoneyButton).spaceRight(1f);
        contentTable.add(moneyRowTable);

        // Experience
        contentTable.row().top().expandX();
        Table experienceRowTable = new Table();
        final TextButton minus10ExpButton = new TextButton(T.get("MENU_DEBUG_MINUS_10_EXPERIENCE_BUTTON"), UiSkin.skin, "title_window_button");
        experienceRowTable.add(minus10ExpButton).spaceRight(1f);
        final TextButton minusExpButton = new TextButton(T.get("MENU_DEBUG_MINUS_EXPERIENCE_BUTTON"), UiSkin.skin, "title_window_button");
        experienceRowTable.add(minusExpButton).spaceRight(1f);
        final TextButton plusExpButton = new TextButton(T.get("MENU_DEBUG_PLUS_EXPERIENCE_BUTTON"), UiSkin.skin, "title_window_button");
        experienceRowTable.add(plusExpButton).spaceRight(1f);
        final TextButton plus10ExpButton = new TextButton(T.get("MENU_DEBUG_PLUS_10_EXPERIENCE_BUTTON"), UiSkin.skin, "title_window_button");
        experienceRowTable.add(plus10ExpButton).spaceRight(1f);
        contentTable.add(experienceRowTable);

        // Add CVs
        contentTable.row().top().expandX();
        final TextButton addCVsButton = new TextButton(T.get("MENU_DEBUG_ADD_CVS_BUTTON"), UiSkin.skin, "title_window_button");
        contentTable.add(addCVsButton).spaceTop(1f);

        minus10KMoneyButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        // The amount is recorded only when subMoney returns true, and it goes into
                        // the last argument of add. The additions below put their amount in the
                        // fourth argument instead.
                        if (mapScreen.getPlayerCompany().subMoney(10000L)) {
                            SoundPlayer.play("button_click");
                            mapScreen.getPlayerCompany().getCurrentFinancePeriod()
                                     .add(FinanceCategory.OTHER, "DEBUG", "DEBUG", 0,
                                          10000);
                        }
                    }
                }
        );
        minusMoneyButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        if (mapScreen.getPlayerCompany().subMoney(1000L)) {
                            SoundPlayer.play("button_click");
                            mapScreen.getPlayerCompany().getCurrentFinancePeriod()
                                     .add(FinanceCategory.OTHER, "DEBUG", "DEBUG", 0,
                                          1000);
                        }
                    }
                }
        );
        plusMoneyButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        // Adds money and books the same amount as income in the current finance
                        // period under DEBUG.
                        mapScreen.getPlayerCompany().addMoney(1000);
                        mapScreen.getPlayerCompany().getCurrentFinancePeriod()
                                 .add(FinanceCategory.OTHER, "DEBUG", "DEBUG", 1000, 0);
                    }
                }
        );
        plus10KMoneyButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        mapScreen.getPlayerCompany().addMoney(10000);
                        mapScreen.getPlayerCompany().getCurrentFinancePeriod()
                                 .add(FinanceCategory.OTHER, "DEBUG", "DEBUG", 10000, 0);
                    }
                }
        );
        minus10ExpButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        // Experience changes take effect on the player company immediately, with
                        // no bookkeeping.
                        mapScreen.getPlayerCompany().subExperience(10);
                    }
                }
        );
        minusExpButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        mapScreen.getPlayerCompany().subExperience(1);
                    }
                }
        );
        plusExpButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        mapScreen.getPlayerCompany().addExperience(1);
                    }
                }
        );
        plus10ExpButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        mapScreen.getPlayerCompany().addExperience(10);
                    }
                }
        );
        addCVsButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        // Adds five random CV characters to the current level.
                        for (int i = 0; i < 5; i ++) {
                            mapScreen.campaign.getCurrentLevel().getCvCharacters().addRandom();
                        }
                    }
                }
        );

        // Custom watermark text
        contentTable.row();
        contentTable.add(new Label(
                T.get("MENU_DEBUG_WATERMARK_TEXT_LABEL"),
                UiSkin.skin,
                "title_row"
        )).spaceTop(5f);
        contentTable.row();
        final TextField watermarkTextField = new TextField(
                mapScreen.watermarkText,
                UiSkin.skin,
                "title_window"
        );
        contentTable.add(watermarkTextField).fillX().expandX();
        watermarkTextField.addListener(
                new ChangeListener() {
                    public void changed(ChangeEvent event, Actor actor) {
                        // The text is stored on the map screen on every edit. The visible
                        // watermark label follows only while it is shown.
                        mapScreen.watermarkText = watermarkTextField.getText();
                        if (mapScreen.uiWatermarkLabel.isVisible()) {
                            mapScreen.uiWatermarkLabel.setText(mapScreen.watermarkText);
                        }
                    }
                }
        );

        // Newspaper loader
        contentTable.row();
        contentTable.add().expand();
        Table newspaperLoaderTable = new Table();
        contentTable.row();
        contentTable.add(newspaperLoaderTable).fillX().expandX();
        final TextField newspaperFileNameTextField = new TextField(
                mapScreen.debugNewspaperFileName,
                UiSkin.skin,
                "title_window"
        );
        // Same kind of filename filter and 32-character limit as the save name field.
        newspaperFileNameTextField.setTextFieldFilter(SaveLoad.DEBUG_FILENAME_FILTER);
        newspaperFileNameTextField.setMessageText(T.get("MENU_DEBUG_NEWSPAPER_FILE_LABEL"));
        newspaperFileNameTextField.setMaxLength(32);
        final TextButton loadNewspaperButton = new TextButton(
                T.get("MENU_DEBUG_NEWSPAPER_LOAD_BUTTON"),
                UiSkin.skin,
                "title_window_button"
        );
        loadNewspaperButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        // The trimmed name is stored on the map screen, so it is prefilled next
                        // time. A non-null result from addNewspaperFromFile leaves the menus
                        // entirely through close(true).
                        if (!newspaperFileNameTextField.getText().trim().isEmpty()) {
                            SoundPlayer.play("button_click");
                            mapScreen.debugNewspaperFileName = newspaperFileNameTextField.getText().trim();
                            if (mapScreen.campaign.getCurrentLevel().addNewspaperFromFile(
                                    null,
                                    mapScreen.debugNewspaperFileName
                            ) != null) {
                                close(true);
                            }
                        }
                    }
                }
        );
        newspaperLoaderTable.add(newspaperFileNameTextField).fillX().expandX().spaceRight(2f);
        newspaperLoaderTable.add(loadNewspaperButton);

        // Back button
        final ImageButton.ImageButtonStyle backButtonStyle =
                new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
        backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
        final ImageButton backButton = new ImageButton(backButtonStyle);
        backButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        hideWindowStack(
                                new Action() {
                                    @Override
                                    public boolean act(float delta) {
                                        settingsMenu();
                                        return true;
                                    }
                                }
                        );
                    }
                }
        );
        Hover.tooltip(backButton, T.get("MENU_DEBUG_TOOLTIP_BACK"));

        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1f).fillX();
        menuWindow.add(windowButtonTable).expandX().padLeft(2f).padRight(2f);

        windowButtonTable.add(backButton).spaceRight(5f);

        windowButtonTable.add().expandX();

        showWindowStack(
                contentWrapperTable,
                new Runnable() {
                    public void run() {
                        if (filesScrollPane.getStage() != null) {
                            filesScrollPane.getStage().setScrollFocus(filesScrollPane);
                        }
                    }
                }
        );
    }

    /**
     * Lists earlier feedback entries with their reply counts and a button for new feedback.
     */
    public void feedbackMenu() {
        // Without stored entries there is no list to show, so the send form opens directly.
        if (OhRelay.getEntries().size <= 0) {
            sendFeedbackMenu();
        } else {
            Table contentWrapperTable = new Table();
            final Window menuWindow = new Window(T.get("MENU_FEEDBACK_TITLE"), UiSkin.skin, "title_window");
            menuWindow.getTitleLabel().setAlignment(Align.center);
            menuWindow.setMovable(false);
            menuWindow.setKeepWithinStage(false);
            contentWrapperTable.row().spaceBottom(1f).fillX();
            contentWrapperTable.add(menuWindow).prefWidth(240).prefWidth(240)
                               .prefHeight(Math.min(376, uiStage.getHeight() - 10) - 45);

            // Contents
            final Table contentTable = new Table(UiSkin.skin);
            contentTable.row().spaceBottom(10f);

            // Button for giving new feedback
            final ImageTextButton.ImageTextButtonStyle newFeedbackButtonStyle =
                    new ImageTextButton.ImageTextButtonStyle(
                            UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class)
                    );
            newFeedbackButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("feedback");
            ImageTextButton newFeedbackButton = new ImageTextButton(T.get("MENU_FEEDBACK_GIVE_MORE_FEEDBACK"),
                                                                    newFeedbackButtonStyle);
            newFeedbackButton.getLabel().setAlignment(Align.left);
            newFeedbackButton.getLabelCell().expandX().fillX();
            newFeedbackButton.addListener(
                    new CursorClickListener() {
                        public void clicked(InputEvent event, float x, float y) {
                            SoundPlayer.play("button_click");
                            hideWindowStack(
                                    new Action() {
                                        @Override
                                        public boolean act(float delta) {
                                            sendFeedbackMenu();
                                            return true;
                                        }
                                    }
                            );
                        }
                    }
            );
            contentTable.add(newFeedbackButton).fillX().expandX();
            contentTable.row();

            // Table for sent feedback entries
            final Table sentFeedbackMenuTable = new Table(UiSkin.skin);
            sentFeedbackMenuTable.setBackground("title_subsection_bg");
            sentFeedbackMenuTable.row();
            final Label gameControlsSubTitle = new Label(
                    T.get("MENU_SENT_FEEDBACK_HEADER_TITLE"),
                    UiSkin.skin,
                    "title_subheader"
            );
            gameControlsSubTitle.setAlignment(Align.center);
            sentFeedbackMenuTable.add(gameControlsSubTitle)
                                 .expandX().fillX().spaceBottom(1f).padLeft(-1f).padRight(-1f);

            // A short date and time in the current locale prefix each entry. Entries without a
            // date show only their type.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, T.getLocale());
            for (final FeedbackEntry feedbackEntry : OhRelay.getEntries()) {
                final ImageTextButton.ImageTextButtonStyle feedbackEntryButtonStyle =
                        new ImageTextButton.ImageTextButtonStyle(
                                UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class)
                        );
                feedbackEntryButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("feedback");
                String dateText = "";
                if (feedbackEntry.getDate() != null) {
                    dateText = df.format(feedbackEntry.getDate()) + "  ";
                }
                ImageTextButton feedbackEntryButton = new ImageTextButton(dateText + feedbackEntry.getType().toString(),
                                                                          feedbackEntryButtonStyle);
                feedbackEntryButton.getLabel().setAlignment(Align.left);
                feedbackEntryButton.getLabelCell().expandX().fillX();
                // Each entry's counter shows its new replies as counted when the page is built.
                feedbackEntryButton.add(new MessageCounter(
                        UiSkin.skin,
                        "message_count_bg",
                        "message_count_digit",
                        feedbackEntry.getNewRepliesCount()
                ));
                sentFeedbackMenuTable.row().padBottom(1f);
                sentFeedbackMenuTable.add(feedbackEntryButton).fillX().expandX();
                feedbackEntryButton.addListener(
                        new CursorClickListener() {
                            public void clicked(InputEvent event, float x, float y) {
                                SoundPlayer.play("button_click");
                                hideWindowStack(
                                        new Action() {
                                            @Override
                                            public boolean act(float delta) {
                                                sentFeedbackMenu(feedbackEntry);
                                                return true;
                                            }
                                        }
                                );
                            }
                        }
                );
            }
            contentTable.add(sentFeedbackMenuTable).fillX().expandX();
            contentTable.row();
            contentTable.add().expandY().fillY();

            // Scroll pane for all the above
            final ScrollPane contentScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
            contentScrollPane.setOverscroll(false, false);
            contentScrollPane.setScrollingDisabled(true, false);
            contentScrollPane.setFadeScrollBars(false);
            contentScrollPane.setCancelTouchFocus(true);
            menuWindow.row().spaceBottom(1f).fill();
            menuWindow.add(contentScrollPane).expand();

            // Back button
            final ImageButton.ImageButtonStyle backButtonStyle =
                    new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
            backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
            final ImageButton backButton = new ImageButton(backButtonStyle);
            backButton.addListener(
                    new CursorClickListener() {
                        public void clicked(InputEvent event, float x, float y) {
                            SoundPlayer.play("button_click");
                            hideWindowStack(
                                    new Action() {
                                        @Override
                                        public boolean act(float delta) {
                                            mainMenu(program, mainCloseRunnable, false);
                                            return true;
                                        }
                                    }
                            );
                        }
                    }
            );
            Hover.tooltip(backButton, T.get("MENU_FEEDBACK_TOOLTIP_BACK"));

            Table windowButtonTable = new Table();
            menuWindow.row().spaceBottom(1f).fillX();
            menuWindow.add(windowButtonTable).expandX().padLeft(2f).padRight(2f);

            windowButtonTable.add(backButton);

            windowButtonTable.add().expandX();

            showWindowStack(
                    contentWrapperTable,
                    new Runnable() {
                        public void run() {
                            if (contentScrollPane.getStage() != null) {
                                contentScrollPane.getStage().setScrollFocus(contentScrollPane);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Opens the form preselected with the type of the temporary draft entry.
     */
    public void sendFeedbackMenu() {
        sendFeedbackMenu(OhRelay.getTemporaryEntry().getType().name());
    }

	/**
	 * Displays a new feedback issue report window which overlays the whole game area.
	 *
	 * @param typeId Feedback type slug
	 */
	public void sendFeedbackMenu(final String typeId) {
		// The draft is loaded first so the form below shows and edits it. Back saves it again with
		// saveTemporary, so leaving without sending keeps the draft.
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
		// The type is looked up by its name, the same string sendFeedbackMenu() takes from the
		// draft's type.
		feedbackTypeSelectBox.setSelected(FeedbackType.getByName(typeId));
		feedbackTypeSelectBox.addListener(new CursorClickListener());
		feedbackTypeTable.add(new Label(T.get("MENU_FEEDBACK_TYPE_LABEL"), UiSkin.skin, "title_row")).expandX().fillX();
		feedbackTypeTable.row();
		feedbackTypeTable.add(feedbackTypeSelectBox).expandX().fillX();
		contentTable.add(feedbackTypeTable).expandX().fillX();
		contentTable.row();
		final Table questionsTable = new Table(UiSkin.skin);
		contentTable.add(questionsTable).expandX().fillX();
		// The questions edit the draft entry directly through their change listeners.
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
		// The cell is kept so its maxWidth can be fixed after the type changes.
		final Cell<Table> emailTableCell = contentTable.add(emailTable).expandX().fillX();
		emailTextField.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				OhRelay.getTemporaryEntry().setEmail(emailTextField.getText());
			}
		});
		OhRelay.getTemporaryEntry().setNewsletterEnabled(false);
		contentTable.row();
		contentTable.add().expandY().fillY();

		final ScrollPane contentScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
		contentScrollPane.setOverscroll(false, false);
		contentScrollPane.setScrollingDisabled(true, false);
		contentScrollPane.setFadeScrollBars(false);
		contentScrollPane.setCancelTouchFocus(true);
		menuWindow.row().spaceBottom(1f).fill();
		menuWindow.add(contentScrollPane).expand();

		// Changing type rebuilds the questions, switches the draft's type, and clears its answers
		// and attachments. The scroll pane is laid out so contentTable has its new width, which
		// then caps the email cell.
		feedbackTypeSelectBox.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent changeEvent, Actor actor) {
				setFeedbackQuestions(feedbackTypeSelectBox.getSelected(), questionsTable, OhRelay.getTemporaryEntry(), true);
				OhRelay.getTemporaryEntry().setType(feedbackTypeSelectBox.getSelected());
				OhRelay.getTemporaryEntry().clearAnswers();
				OhRelay.getTemporaryEntry().clearAttachments();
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
				// Back saves the draft and returns to the entry list if any entries exist,
				// otherwise to the main menu.
				OhRelay.saveTemporary();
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
								// Sending stamps the date, version code and queued flag on the
								// draft, stores it as an entry, queues that entry's id and
								// flushes. The entry list is then shown.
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
		// Queues the entry's id as soon as the page opens, before anything is built.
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
		// A full date with short time is shown when the entry has a date.
		if (feedbackEntry.getDate() != null) {
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, T.getLocale());
			feedbackEntryTable.row();
			feedbackEntryTable.add(new Label(df.format(feedbackEntry.getDate()), UiSkin.skin, "title_subheader"))
					.expandX().fillX().spaceBottom(1f).padLeft(-1f).padRight(-1f);
		}
		// An email row is shown only for a non-empty address.
		if (feedbackEntry.getEmail() != null && !feedbackEntry.getEmail().equals("")) {
			feedbackEntryTable.row();
			feedbackEntryTable.add(new Label(feedbackEntry.getEmail(), UiSkin.skin, "title_row")).expandX().fillX();
		}
		feedbackEntryTable.row();
		final Table questionsTable = new Table(UiSkin.skin);
		feedbackEntryTable.add(questionsTable).expandX().fillX().padLeft(1f).padRight(1f).padBottom(1f);
		contentTable.row();
		contentTable.add(feedbackEntryTable).expandX().fillX().spaceBottom(5f);
		// The questions are read-only here (editable false), so answers and attachments appear as
		// labels.
		setFeedbackQuestions(feedbackEntry.getType(), questionsTable, feedbackEntry, false);
		contentTable.row();
		// Building the replies table also clears the new flag on every reply and stores the entry.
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
				// A blank reply does nothing. Otherwise a player reply is built from an empty
				// first argument and the text, and marked not new, queued and not from a
				// developer. It is added to the entry, stored and flushed, and the id queued,
				// before returning to the list.
				if (!feedbackFreeformTextArea.getText().trim().equals("")) {
					SoundPlayer.play("button_click");
					FeedbackReplyEntry reply = new FeedbackReplyEntry("", feedbackFreeformTextArea.getText());
					reply.setNew(false);
					reply.setQueuedForSending(true);
					reply.setFromDeveloper(false);
					feedbackEntry.addReply(reply);
					OhRelay.setFeedbackEntry(feedbackEntry);
					OhRelay.flush();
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
		// An empty cell holds the save button's place while the button starts hidden. The listener
		// puts the button into the cell only while the reply text is non-blank and clears the cell
		// otherwise, so no send button shows for an empty reply.
		final Cell<Actor> saveButtonCell = windowButtonTable.add();
		saveButton.setVisible(false);
		feedbackFreeformTextArea.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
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
						contentScrollPane.layout();
						contentScrollPane.setScrollY(contentTable.getHeight() - scrollToElement.getY() - scrollToElement.getHeight() - 88f);
						contentScrollPane.updateVisualScroll();
					}
				}
			}
		});
	}

	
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
		// Cleared first because the send form calls this again whenever the type changes.
		questionsTable.clear();

		if (type == FeedbackType.QUESTIONAIRE) {
			// Quick questionaire with 5 open-ended questions.
			for (int i = 1; i <= 5; i++) {
				questionsTable.row();
				Table questionaireQuestionTable = new Table(UiSkin.skin);
				// j is a final copy of the loop counter for the listener below. The questions use
				// keys MENU_FEEDBACK_QUESTIONAIRE_QUESTION1 to 5, and the answers are stored as
				// questionaireQuestion1 to 5.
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
		// The freeform label depends on the type. Questionnaire, bug report and crash report each
		// have their own key, and any other type uses the generic one.
		String freeformLabelText = T.get("MENU_FEEDBACK_FREEFORM_LABEL");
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
		
		// Bug reports also offer a savegame and a screenshot attachment, below the freeform text.
		if (type == FeedbackType.BUG_REPORT) {
			// Savegame select combobox for bug reports
			questionsTable.row();
			Table savegameTable = new Table(UiSkin.skin);
			if (editable) {
				// Combobox with all possible savegames.
				Array<String> savegames = new Array<String>(String.class);
				// The empty first item means no attachment. The select box is shown only when at
				// least one real savegame is listed, meaning the size is above 1.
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
							String selectedSavegame = savegameSelectBox.getSelected();
							// Stores the chosen name with .sav appended, so office becomes
							// office.sav. Choosing the empty item stores an empty string.
							feedbackEntry.setAttachment("savegame", selectedSavegame.isEmpty() ? "" : selectedSavegame + ".sav");
						}
					});
				}
			} else {
				// In read-only mode the attachment is shown only when one was stored.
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
				// The screenshot list works the same way, but the selected name is stored
				// unchanged.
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
							feedbackEntry.setAttachment("screenshot", screenshotSelectBox.getSelected());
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
		// Only the first new reply in list order gets the scrollToElement name used by
		// sentFeedbackMenu.
		boolean scrollPositionIsSet = false;
		Table repliesTable = new Table(UiSkin.skin);
		
		final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, T.getLocale());
		for (final FeedbackReplyEntry reply : feedbackEntry.getReplies()) {
			Table replyTable = new Table(UiSkin.skin);
			replyTable.setBackground("title_subsection_bg");
			if (reply.isNew() && !scrollPositionIsSet) {
				scrollPositionIsSet = true;
				replyTable.setName("scrollToElement");
				System.out.println(reply.getDate());
			}
			// Date and New flag prefix.
			if (reply.getDate() != null) {
				String dateText = df.format(reply.getDate());
				replyTable.row();
				// A new reply's date row has two cells, the date and a new tag. The author and
				// comment rows use colspan 2 to span both, and an old reply's date takes both
				// columns itself.
				if (reply.isNew()) {
					replyTable.add(new Label(dateText, UiSkin.skin, "title_subheader")).expandX().fillX().spaceBottom(1f).padLeft(-1f).padRight(-1f);
					replyTable.add(new Label(" " + T.get("MENU_FEEDBACK_REPLY_NEW") + " ", UiSkin.skin, "title_subheader")).spaceBottom(1f).padRight(-1f);
				} else {
					replyTable.add(new Label(dateText, UiSkin.skin, "title_subheader")).expandX().fillX().spaceBottom(1f).padLeft(-1f).padRight(-1f).colspan(2);
				}
			}
			replyTable.row();
			String author = T.get("MENU_FEEDBACK_REPLY_AUTHOR_PLAYER_LABEL");
			// Developer replies show their author through the labelled format, while the player's
			// own replies use a fixed label.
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
			
			// Flags are cleared while building, so a reply shows as new only the first time this
			// table is built after it arrives. The entry is stored and flushed once, after the
			// loop.
			reply.setNew(false);
		}
		OhRelay.setFeedbackEntry(feedbackEntry);
		OhRelay.flush();
		
		return repliesTable;
	}
	
	/**
	 * Show a dialog asking whether to quit the game, or quit directly when no game is running.
	 */
	public void quitDialog() {
		// In-game there are three buttons. Yes slides the menu out and exits, no just closes the
		// dialog, and the extra button returns to the title screen after disposing the game.
		if (mapScreen != null) {
			// Ask to exit game or return to title.
			confirmDialog(T.get("MAIN_MENU_DIALOG_QUIT_GAME"),
				T.get("MAIN_MENU_DIALOG_BUTTON_YES"),
				T.get("MAIN_MENU_DIALOG_BUTTON_NO"),
				T.get("MAIN_MENU_DIALOG_BUTTON_QUIT_TO_TITLE"),
				new CursorClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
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
								// Without a program there is no menu screen to switch to, so the
								// application exits instead.
								if (program != null) {
									if (mapScreen != null) {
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
				// On the title screen, quitting needs no question.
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
		// Five-argument form with no extra button.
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
		// A wrapper table the size of the stage centres the dialog. Any button that closes the
		// dialog removes the wrapper from the stage.
		uiStage.addActor(dialogWrapperTable);
		dialogWrapperTable.setSize(uiStage.getWidth(), uiStage.getHeight());

		// Dialog window.
		final Dialog dialog = new Dialog("", UiSkin.skin.get("title_window_dialog", Window.WindowStyle.class));
		// The Dialog's default content is cleared and rebuilt as a title row, an expanding spacer,
		// the named content table and the named button table.
		dialog.clear();
		dialog.setMovable(false);
		dialog.row();
		Label titleLabel = new Label(" " + title + " ", UiSkin.skin, "title_window_dialog_header");
		titleLabel.setAlignment(Align.center);
		// The preferred width is measured before wrapping is turned on, because a wrapping Label
		// reports a preferred width of 0. The title cell keeps the unwrapped width as its target
		// and wraps only when less room is available.
		float prefWidth = titleLabel.getPrefWidth();
		titleLabel.setWrap(true);
		dialog.add(titleLabel).fillX().expandX().prefWidth(prefWidth);
		dialog.row();
		dialog.row();
		dialog.add().fill().expand();

		Table contentTable = new Table();
		// Callers reach this table through findActor with contentTable to add their own rows. The
		// buttons are likewise named okayButton, cancelButton and extraButton.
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

		TextButton cancelButton = new TextButton(cancelButtonText, UiSkin.skin, "title_window_button");
		cancelButton.setName("cancelButton");
		dialogButtonTable.add(cancelButton).prefWidth(80f);
		
		// The caller's listener is added before the closing ChangeListener. The button's own click
		// handling, registered when it was built, fires the change event first. By the time the
		// caller's click listener runs, the dialog is already hidden and the previous input
		// restored, so a dialog opened from that listener saves and later restores the right
		// state.
		if (confirmClickListener != null) {
			confirmButton.addListener(confirmClickListener);
		}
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
		
		// The extra button exists only when its text is given, and it closes the dialog the same
		// way as the other two.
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
		// The stage comes first, then the dialog processor, which was given the confirm and cancel
		// buttons. This multiplexer replaces the previous input processor until a button restores
		// it.
		multiplexer.addProcessor(uiStage);
		dialogInputProcessor.setOkayButton(confirmButton);
		dialogInputProcessor.setCancelButton(cancelButton);
		multiplexer.addProcessor(dialogInputProcessor);
		Gdx.input.setInputProcessor(multiplexer);
		dialogControllerListener.setOkayButton(confirmButton);
		dialogControllerListener.setCancelButton(cancelButton);
		// The dialog's controller listener replaces the current ones, which were saved above so
		// they can be put back.
		ControllerManager.setListener(dialogControllerListener);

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
		// Closing is done by a click listener added after the caller's, so the caller's code runs
		// first. The click sound then plays, and input, controller listeners and the wrapper are
		// restored.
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
		multiplexer.addProcessor(uiStage);
		// Only the confirm button is given to the input processor and the controller listener,
		// because this dialog has no cancel button.
		dialogInputProcessor.setOkayButton(confirmButton);
		multiplexer.addProcessor(dialogInputProcessor);
		Gdx.input.setInputProcessor(multiplexer);
		dialogControllerListener.setOkayButton(confirmButton);
		ControllerManager.setListener(dialogControllerListener);

		return dialog;
	}

    /**
     * Builds one list entry for a save, from its stored info when that info is set, and otherwise
     * from its file name alone.
     */
    private Table generateSaveFileEntryContentTable(SaveFile saveFile) {

        // Rows come from the save's info: name, campaign with optional version, game date, company
        // with money, player with level, and required mods.
        SaveFileInfo saveFileInfo = SaveLoad.getSaveGameInfo(saveFile.fileName);

        boolean informationSet = false;

        // Table with save game information.
        Table entryContentTable = new Table();

        if (saveFileInfo != null && saveFileInfo.isSet()) {

            informationSet = true;

            // --- Save game name.

            entryContentTable.row();

            Table entryTitleTable = new Table();

            Label temp = new Label(saveFileInfo.getName(), UiSkin.skin, "title_row");

            entryTitleTable.add(temp).expandX().fillX();

            entryContentTable.add(entryTitleTable).expandX().fillX();

            // --- Campaign name and version.

            if (saveFileInfo.getCampaignName() != null && !saveFileInfo.getCampaignName().equals("")) {

                entryContentTable.row();

                Table entryCampaignTable = new Table();

                temp = new Label(saveFileInfo.getCampaignName(), UiSkin.skin, "title_secondary_row");

                entryCampaignTable.add(temp).expandX().fillX();

                if (saveFileInfo.getCampaignVersion() != null && !saveFileInfo.getCampaignVersion().equals("")) {

                    temp = new Label(T.get("MENU_SAVE_SAVEGAME_CAMPAIGN_VERSION_STRING", saveFileInfo.getCampaignVersion()), UiSkin.skin, "title_secondary_row");

                    entryCampaignTable.add(temp);
                }

                entryContentTable.add(entryCampaignTable).expandX().fillX();
            }

            // --- Game date.

            entryContentTable.row();

            temp = new Label(saveFileInfo.getGameDateTime().toString(), UiSkin.skin, "title_secondary_row");

            entryContentTable.add(temp).expandX().fillX();

            // --- Company name and money.

            entryContentTable.row();

            Table entryCompanyTable = new Table();

            temp = new Label(saveFileInfo.getPlayerCompanyName(), UiSkin.skin, "title_secondary_row");

            entryCompanyTable.add(temp).expandX().fillX();

            // Money is prefixed with a dollar sign and passed through T.getNumber.
            temp = new Label("$" + T.getNumber(saveFileInfo.getPlayerCompanyMoney()), UiSkin.skin, "title_secondary_row");

            entryCompanyTable.add(temp);

            entryContentTable.add(entryCompanyTable).expandX().fillX();

            // --- Player name and level.

            entryContentTable.row();

            Table entryCeoTable = new Table();

            temp = new Label(saveFileInfo.getPlayerName(), UiSkin.skin, "title_secondary_row");

            entryCeoTable.add(temp).expandX().fillX();

            temp = new Label(T.get("MENU_SAVE_SAVEGAME_PLAYER_LEVEL_STRING", Integer.valueOf(saveFileInfo.getPlayerLevel())), UiSkin.skin, "title_secondary_row");

            entryCeoTable.add(temp);

            entryContentTable.add(entryCeoTable).expandX().fillX();

            // --- Required mods.

            Array<String[]> requiredMods = saveFileInfo.getRequiredMods();
            if (requiredMods != null && requiredMods.size > 0) {

                entryContentTable.row();

                Table entryModsTable = new Table();

                entryModsTable.add(new Image(IconCategoryLoader.getIcon("engineering")));

                temp = new Label(T.get("MENU_SAVE_MODS_LABEL"), UiSkin.skin, "title_row");

                entryModsTable.add(temp).expandX().fillX();

                for (String[] requiredMod : requiredMods) {

                    entryModsTable.row();

                    // Each required mod is an array whose first element is the mod id checked
                    // against ModsLoader. Elements 2, 0 and 1 are passed in that order into the
                    // MENU_SAVE_MOD_STRING format.
                    String text = T.get("MENU_SAVE_MOD_STRING", requiredMod[2], requiredMod[0], requiredMod[1]);

                    // A mod that is not enabled is shown in the error style with a fail icon. An
                    // enabled one gets a done icon.
                    if (!ModsLoader.isModEnabled(requiredMod[0])) {

                        temp = new Label(text, UiSkin.skin, "title_error_row");

                        temp.setWrap(true);

                        Hover.tooltip(temp, T.get("MENU_SAVE_TOOLTIP_MOD_NOT_FOUND_WARNING"));

                        entryModsTable.add(new Image(IconCategoryLoader.getIcon("fail")));

                        entryModsTable.add(temp).expandX().fillX();

                    } else {

                        temp = new Label(text, UiSkin.skin, "title_secondary_row");

                        temp.setWrap(true);

                        entryModsTable.add(new Image(IconCategoryLoader.getIcon("done")));

                        entryModsTable.add(temp).expandX().fillX();
                    }
                }

                entryContentTable.add(entryModsTable).expandX().fillX();
            }
        }

        // Show just file name if no information was set.
        if (!informationSet) {

            Table entryTitleTable = new Table();

            Label temp = new Label(saveFile.fileName, UiSkin.skin, "title_row");

            entryTitleTable.add(temp).expandX().fillX();

            entryContentTable.add(entryTitleTable).expandX().fillX();
        }

        return entryContentTable;
    }

    /**
     * Returns the parsed value or the fallback. 6667 parses, while an empty field, a stray letter,
     * or 99999999999 (beyond int range) all give the fallback.
     */
    private static int parseIntOrDefault(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Re-centres whichever stacks exist horizontally on the new stage width. Their vertical
     * position is left where the slide put it.
     */
    public void resize(int width, int height) {
        // Reposition main menu stack.
        if (mainMenuStack != null) {

            mainMenuStack.setX(uiStage.getWidth() / 2f - mainMenuStack.getWidth() / 2f);

            mainMenuStack.layout();

        }

        // Reposition window stack.
        if (windowStack != null) {

            windowStack.setX(uiStage.getWidth() / 2f - windowStack.getWidth() / 2f);

            windowStack.layout();
        }
    }

    /**
     * Shorter form that passes 0 as the third value.
     */
    public boolean processInput(int deviceId, byte type, int component, int value1, float value2) {
        return processInput(deviceId, type, component, value1, value2, 0f);
    }

    public boolean processInput(int deviceId, byte type, int component, int value1, float value2, float value3) {

        boolean processed = false;

        // Both bindings are checked independently, so one input bound to cancel and screenshot
        // does both. The return value tells the caller whether either matched.
        if (Settings.getControlSetting("controlCancel").hasValue(deviceId, type, component, value1, value2)) {

            // Cancel acts like stepping back: close slides out whichever stack is shown.
            close();

            processed = true;
        }

        if (Settings.getControlSetting("controlScreenshot").hasValue(deviceId, type, component, value1, value2)) {

            ScreenShot.save();

            processed = true;
        }

        return processed;
    }

    /**
     * Standard close, which steps back from a sub-page to the main menu instead of leaving the
     * menus.
     */
    public void close() {
        close(false);
    }

    public void close(boolean exitMenus) {
        Hover.close(Hover.actor);

        // With the main menu up, the close runnable runs and the dark background is removed, both
        // after the slide-out. On the title screen the application then exits.
        if (mainMenuStack != null) {

            hideMenuStack(new Action() {
                @Override
                public boolean act(float delta) {

                    if (mainCloseRunnable != null) {
                        mainCloseRunnable.run();
                    }

                    if (backgroundTable != null) {
                        backgroundTable.remove();
                        backgroundTable = null;
                    }

                    if (mapScreen == null) {
                        Gdx.app.exit();
                    }

                    return true;
                }
            });

        } else if (windowStack != null) {

            // With a window up, exitMenus leaves the menus entirely. Otherwise the main menu is
            // rebuilt, so cancel on a sub-page steps back one level.
            hideWindowStack(new Action() {
                @Override
                public boolean act(float delta) {

                    if (exitMenus) {

                        // active is cleared and mainMenuStack forgotten only when a close runnable
                        // exists, right before it runs.
                        if (mainCloseRunnable != null) {
                            active = false;
                            mainMenuStack = null;

                            mainCloseRunnable.run();
                        }

                        if (backgroundTable != null) {
                            backgroundTable.remove();
                            backgroundTable = null;
                        }

                        if (mapScreen == null) {
                            Gdx.app.exit();
                        }

                    } else {

                        mainMenu(program, mainCloseRunnable, false);
                    }

                    return true;
                }
            });

        }
    }
}
