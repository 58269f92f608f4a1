/*
 * Exercises the title screen's system menu end to end. Each test starts the program through
 * GameHarness, opens a menu window by calling a SystemMenu method reached through the screen's
 * private systemMenu field, and changes widgets on that menu's private uiStage. Actor lookups
 * (find, all, collect) walk that stage, and click fires touch events straight at one actor. UI
 * work is wrapped in GameHarness.run or call. After each change, settle advances frames for 1.5 s
 * before assertions read Settings or parse settings.ini with ini4j.
 */
package eu.valvavia.officemanagement101.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.ini4j.Wini;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.Array;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.campaign.CampaignLoader;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.screen.MenuScreen;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.ohrelay.FeedbackEntry;
import eu.valvavia.ohrelay.FeedbackType;
import eu.valvavia.ohrelay.OhRelay;

/**
 * Drives the title screen's system menu through its own buttons, as a user clicks them, and reads
 * what the menus left in Settings and settings.ini.
 */
public class SystemMenuTest {
	private static OfficeManagement101 program;

	/** A fresh title screen, once the splash screen has led to the first one. */
	@Before
	public void titleScreen() throws Exception {
		program = GameHarness.start();
		waitForTitle();
		GameHarness.run(new Runnable() {
			@Override
			public void run() {
				program.setScreen(program.getMenuScreen());
			}
		});
		// Lets the menu finish sliding in before a test looks for its actors.
		settle();
	}

	@Test
	public void advancedSettingsSaveAndApplyAtTheNextStart() throws Exception {
		open(new Runnable() {
			@Override
			public void run() {
				menu(program.screen).settingsAdvancedMenu();
			}
		});
		// The port's text is how the right TextField is found, so it is taken before anything is
		// edited.
		final int port = Settings.twitchServerPort;
		GameHarness.run(new Runnable() {
			@Override
			public void run() {
				for (TextField field : all(TextField.class)) {
					if (field.getText().equals(Integer.toString(port))) {
						field.setText(Integer.toString(port + 1));
					}
				}
				for (CheckBox box : all(CheckBox.class)) {
					if (box.getText().toString().equals(T.get("MENU_ADVANCED_SETTINGS_SPLASHSCREEN_CHECKBOX_LABEL"))) {
						box.setChecked(false);
					}
				}
				// all lists actors parent first, children after, so peek returns the last
				// ImageButton visited; the test presumes that one saves the window.
				click(all(ImageButton.class).peek());
			}
		});
		settle();
		assertEquals(port + 1, Settings.twitchServerPort);
		// A cleared number field keeps the value it had.
		open(new Runnable() {
			@Override
			public void run() {
				menu(program.screen).settingsAdvancedMenu();
			}
		});
		GameHarness.run(new Runnable() {
			@Override
			public void run() {
				for (TextField field : all(TextField.class)) {
					if (field.getText().equals(Integer.toString(port + 1))) {
						// Clears the field now showing the port saved by the first pass, port + 1.
						field.setText("");
					}
				}
				click(all(ImageButton.class).peek());
			}
		});
		settle();
		assertEquals(port + 1, Settings.twitchServerPort);
		// Read from disk, so it proves the unchecked splash checkbox of the first pass was written
		// to the file.
		assertEquals("false", new Wini(new File(Settings.FILENAME)).get(Settings.SECTION, "showSplashScreen"));
		// Overwrites both values in memory so that load must restore them from the file: for
		// example, port 1 has to come back as port + 1.
		Settings.showSplashScreen = true;
		Settings.twitchServerPort = 1;
		Settings.load();
		assertFalse(Settings.showSplashScreen);
		assertEquals(port + 1, Settings.twitchServerPort);
	}

	@Test
	public void newWindowModeIsRevertedWhenTheCountdownEnds() throws Exception {
		open(new Runnable() {
			@Override
			public void run() {
				menu(program.screen).settingsGraphicsMenu();
			}
		});
		// Taken before the click, since the test picks the mode not in use and expects the change
		// and then its revert.
		final boolean fullscreen = Settings.fullscreen;
		GameHarness.run(new Runnable() {
			@Override
			public void run() {
				// The window mode entries are labelled; pick the one not in use now.
				String mode = T.get(fullscreen ? "MENU_GRAPHICS_SETTINGS_WINDOW_MODE_SELECTION_WINDOW"
						: "MENU_GRAPHICS_SETTINGS_WINDOW_MODE_SELECTION_FULLSCREEN");
				for (Label label : all(Label.class)) {
					if (label.getText().toString().equals(mode)) {
						// No break, so every label with that exact text receives a click.
						click(label);
					}
				}
				click(all(ImageButton.class).peek());
			}
		});
		settle();
		// The new mode is already in Settings while the confirmation countdown runs.
		assertEquals(!fullscreen, Settings.fullscreen);
		GameHarness.run(new Runnable() {
			@Override
			public void run() {
				Actor no = find("cancelButton");
				// 15 s of the dialog's countdown (each second is a delay, then a tick), which
				// presses "No" at its end.
				for (int i = 0; i < 30; i++) {
					no.act(1f);
				}
			}
		});
		settle();
		// Both the value in memory and the one in the file must be back to the starting mode.
		assertEquals(fullscreen, Settings.fullscreen);
		assertEquals(Boolean.toString(fullscreen), new Wini(new File(Settings.FILENAME)).get(Settings.SECTION, "fullscreen"));
	}

	@Test
	public void controlIsReboundResetAndSaved() throws Exception {
		open(new Runnable() {
			@Override
			public void run() {
				menu(program.screen).settingsControlsMenu();
			}
		});
		GameHarness.run(new Runnable() {
			@Override
			public void run() {
				// Each control row holds its name, then the add, reset and clear buttons.
				Table pause = find("controlPause");
				click(pause.getCells().get(1).getActor());
				// The key goes straight to the current input processor, which is waiting for a key
				// after the add button.
				Gdx.input.getInputProcessor().keyDown(Input.Keys.K);
				click(find("okayButton"));
				Table rotate = find("controlRotateMap");
				// Clear first, then reset; the assertion below expects KEY_Q afterwards.
				click(rotate.getCells().get(3).getActor());
				click(rotate.getCells().get(2).getActor());
				click(all(ImageButton.class).peek());
			}
		});
		settle();
		// The new key K comes after the two bindings the control already had.
		assertEquals("KEY_SPACE, GAMEPAD_BUTTON_3, KEY_K", Settings.getControlSetting("controlPause").toCode());
		assertEquals("KEY_Q", Settings.getControlSetting("controlRotateMap").toCode());
		assertEquals("KEY_SPACE, GAMEPAD_BUTTON_3, KEY_K",
				new Wini(new File(Settings.FILENAME)).get(Settings.CONTROLS_SECTION, "controlPause"));
	}

	@Test
	public void soundVolumesAreSaved() throws Exception {
		open(new Runnable() {
			@Override
			public void run() {
				menu(program.screen).settingsSoundMenu();
			}
		});
		GameHarness.run(new Runnable() {
			@Override
			public void run() {
				Array<Slider> sliders = all(Slider.class);
				// Exactly five sliders are expected; the one at index 1 sets music, as the
				// assertions below show.
				assertEquals(5, sliders.size);
				sliders.get(1).setValue(40);
				click(all(ImageButton.class).peek());
			}
		});
		settle();
		// A slider value of 40 is stored as 0.4.
		assertEquals(0.4f, Settings.musicVolume, 0.001f);
		// The volume is stored in the file as the text 0.4.
		assertEquals("0.4", new Wini(new File(Settings.FILENAME)).get(Settings.SECTION, "musicVolume"));
	}

	@Test
	public void aboutShowsTheChangelogAndTheCredits() throws Exception {
		open(new Runnable() {
			@Override
			public void run() {
				menu(program.screen).changelogMenu();
			}
		});
		// Stripping \r makes the first line match the same label text with both Windows and Unix
		// line endings.
		final String firstEntry = Gdx.files.local("changelog.txt").readString().replace("\r", "").split("\n")[0];
		assertTrue(showsLabel(firstEntry));
		open(new Runnable() {
			@Override
			public void run() {
				menu(program.screen).creditsMenu();
			}
		});
		assertTrue(showsLabel(T.get("MENU_CREDITS_GAME_DESIGN")));
	}

	@Test
	public void quitInGameAsksAndReturnsToTheTitle() throws Exception {
		GameHarness.run(new Runnable() {
			@Override
			public void run() {
				// Starts a game of the first campaign, then opens the in-game main menu on the
				// screen the new game put up.
				assertTrue(program.newGame(CampaignLoader.getAll()[0]));
				menu(program.screen).mainMenu(program, null, true);
			}
		});
		settle();
		GameHarness.run(new Runnable() {
			@Override
			public void run() {
				for (ImageTextButton button : all(ImageTextButton.class)) {
					if (button.getText().toString().equals(T.get("MENU_MAIN_QUIT_GAME"))) {
						click(button);
					}
				}
				// Right after Quit the map is still shown, because a dialog asks first.
				assertTrue(program.screen instanceof MapScreen);
				click(find("extraButton"));
			}
		});
		// Ends when the title screen appears or after 20 s; the assertions below tell which it
		// was.
		waitForTitle();
		assertTrue(program.screen instanceof MenuScreen);
		assertNull(program.game);
	}

	@Test
	public void loggedCrashIsOfferedAtTheNextStartAndSent() throws Exception {
		GameHarness.run(new Runnable() {
			@Override
			public void run() {
				Log.crash(new IllegalStateException("test crash"));
				// Without this reset, the menu screen would not show its start popups again, so
				// the crash would not be offered.
				OfficeManagement101.initalPopupsShown = false;
				program.setScreen(program.getMenuScreen());
			}
		});
		settle();
		GameHarness.run(new Runnable() {
			@Override
			public void run() {
				click(find("okayButton"));
				// Looked up again after the first click, so the second call finds the okayButton
				// that is current by then.
				click(find("okayButton"));
			}
		});
		// The crash log must be empty once the report has gone out.
		assertEquals(0, Log.getCrashLog().size);
		boolean sent = false;
		for (FeedbackEntry entry : OhRelay.getEntries()) {
			// Accumulates with OR, so a single matching crash report anywhere in the entries is
			// enough.
			sent |= entry.getType() == FeedbackType.CRASH_REPORT
					&& entry.getAnswer("message", "").equals("test crash");
		}
		assertTrue(sent);
	}

	private static SystemMenu menu(Object screen) {
		try {
			// getDeclaredField does not search superclasses, so the screen's own class has to
			// declare systemMenu; a missing field is rethrown as IllegalStateException.
			Field field = screen.getClass().getDeclaredField("systemMenu");
			field.setAccessible(true);
			return (SystemMenu) field.get(screen);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean showsLabel(final String text) throws Exception {
		return GameHarness.call(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Label label : all(Label.class)) {
					if (label.getText().toString().equals(text)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** Opens a menu window, as the buttons leading to it do once the previous one has gone. */
	private static void open(Runnable menu) throws Exception {
		GameHarness.run(menu);
		settle();
	}

	/** Lets the slide animations (half a second each) finish. */
	private static void settle() throws Exception {
		// 1500 ms covers three half-second slides; the number of frames run depends on how fast
		// each one takes.
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			GameHarness.frames(1);
		}
	}

	private static void waitForTitle() throws Exception {
		// Times out without failing; after 20 s the loop simply ends.
		long end = System.currentTimeMillis() + 20000;
		while (!GameHarness.call(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return program.screen instanceof MenuScreen;
			}
		}) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
	}

	/** The stage the current screen's system menu draws on. */
	private static Stage stage() {
		try {
			// The field is declared on SystemMenu, so it is looked up there and read from the
			// current screen's menu.
			Field field = SystemMenu.class.getDeclaredField("uiStage");
			field.setAccessible(true);
			return (Stage) field.get(menu(program.screen));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <A extends Actor> A find(String name) {
		// findActor searches the whole tree by name and returns null if nothing matches; the
		// unchecked cast fails only where the caller uses the result as a wrong type.
		return (A) stage().getRoot().findActor(name);
	}

	/** The actors of a type on the menu's stage, in drawing order. */
	private static <A extends Actor> Array<A> all(Class<A> type) {
		Array<A> found = new Array<A>();
		// Starts from the stage's root, so actors in every open window are included.
		collect(stage().getRoot(), type, found);
		return found;
	}

	@SuppressWarnings("unchecked")
	private static <A extends Actor> void collect(Group group, Class<A> type, Array<A> found) {
		for (Actor child : group.getChildren()) {
			if (type.isInstance(child)) {
				found.add((A) child);
			}
			// Tables, windows and other groups are descended into, so nested widgets are found.
			if (child instanceof Group) {
				collect((Group) child, type, found);
			}
		}
	}

	/**
	 * Presses and releases the left button on the actor's centre; the events go to the actor even
	 * where a small window's scroll pane hides it.
	 */
	private static void click(Actor actor) {
		// The actor's centre in its own coordinates, converted to stage coordinates for the
		// events.
		Vector2 point = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
		// A press followed by a release, the pair a click listener needs to count a click.
		for (InputEvent.Type type : new InputEvent.Type[] {InputEvent.Type.touchDown, InputEvent.Type.touchUp}) {
			InputEvent event = new InputEvent();
			event.setStage(actor.getStage());
			event.setType(type);
			event.setStageX(point.x);
			event.setStageY(point.y);
			event.setButton(Input.Buttons.LEFT);
			// fire delivers the event to this actor without a hit test, so actors that are hidden
			// can still be clicked.
			actor.fire(event);
		}
	}
}
