package eu.valvavia.officemanagement101.saving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.screen.MenuScreen;
import eu.valvavia.officemanagement101.settings.Settings;

/**
 * Saving and loading a running game through the root class, as the system menu does it.
 */
public class SaveLoadTest {
	private OfficeManagement101 program;

	@Before
	public void startGame() throws Exception {
		program = GameHarness.start();
		InGame.start();
		GameHarness.run(() -> {
			for (FileHandle file : Settings.getSavesDir().list()) {
				file.delete();
			}
		});
	}

	/** Money, clock, staff, rooms and furniture of the running game. */
	private static String state(MapScreen game) {
		return game.getPlayerCompany().money + " " + MainDateTime.dateTime.getTotalMinutes() + " "
				+ game.getPlayerCompany().getEmployees().size + " " + game.gameMap.getRooms().getAll().size + " "
				+ game.gameMap.getFurniture().getAll().size;
	}

	/** Ends the running game the way the system menu does before it loads another. */
	private void leaveGame() {
		program.screen.dispose();
		program.screen = null;
		program.game = null;
	}

	@Test
	public void savedGameLoadsBackAndRunsOn() throws Exception {
		final MapScreen game = (MapScreen) program.screen;
		String before = GameHarness.call(() -> program.saveGame("first office", "first office") ? state(game) : null);
		assertNotNull(before);
		SaveFileInfo info = GameHarness.call(() -> SaveLoad.getSaveGameInfo("first office"));
		assertTrue(info.isSet());
		assertEquals("first office", info.getName());
		assertEquals(game.getPlayerCompany().money, info.getPlayerCompanyMoney());

		assertEquals(before, GameHarness.call(() -> {
			leaveGame();
			return program.loadGame("first office") ? state((MapScreen) program.screen) : null;
		}));
		final MapScreen loaded = (MapScreen) program.screen;
		assertNotSame(game, loaded);
		// The campaign's scripts run on: an employee's menu is filled by them.
		assertTrue(GameHarness.call(() -> {
			loaded.openQuickmenu(loaded.getPlayerCompany().getEmployees().first(), 100, 100);
			return loaded.quickmenu != null && loaded.quickmenu.hasButtons();
		}));
		final GameDateTime target = GameHarness.call(() -> loaded.skipDay());
		long end = System.currentTimeMillis() + 30000;
		while (GameHarness.call(() -> MainDateTime.dateTime.getMinuteDifference(target)) > 0
				&& System.currentTimeMillis() < end) {
			GameHarness.frames(10);
		}
		assertTrue(GameHarness.call(() -> MainDateTime.dateTime.getMinuteDifference(target) <= 0));
		assertEquals(loaded, program.screen);
	}

	@Test
	public void continueLoadsTheNewestSave() throws Exception {
		final MapScreen game = (MapScreen) program.screen;
		assertTrue(GameHarness.call(() -> program.saveGame("older", "older")));
		Thread.sleep(20);
		final long money = GameHarness.call(() -> game.getPlayerCompany().money += 1234);
		assertTrue(GameHarness.call(() -> program.saveGame("newer", "newer")));
		assertTrue(GameHarness.call(() -> {
			leaveGame();
			return program.loadLastGame();
		}));
		assertEquals(money, (long) GameHarness.call(() -> ((MapScreen) program.screen).getPlayerCompany().money));
	}

	@Test
	public void continueWithOnlyUnreadableSavesShowsTheErrorOnTheTitle() throws Exception {
		GameHarness.run(() -> {
			Settings.getSavesDir().child("broken" + SaveLoad.FILE_EXTENSION).writeString("not a save", false);
			leaveGame();
			program.setScreen(program.getMenuScreen());
		});
		GameHarness.frames(90);
		GameHarness.run(() -> click(find(T.get("MENU_MAIN_CONTINUE"))));
		long end = System.currentTimeMillis() + 20000;
		while (GameHarness.call(() -> find(T.get("MAIN_MENU_DIALOG_LOAD_FAILED")) == null)
				&& System.currentTimeMillis() < end) {
			GameHarness.frames(10);
		}
		assertTrue(program.screen instanceof MenuScreen);
		assertNotNull(GameHarness.call(() -> find(SaveLoad.loadingErrorMessage)));
	}

	@Test
	public void deletedSaveIsGone() throws Exception {
		assertTrue(GameHarness.call(() -> program.saveGame("to delete", "to delete")));
		assertTrue(GameHarness.call(() -> program.deleteSaveGame("to delete")));
		assertFalse(SaveLoad.savegameExists("to delete"));
		assertFalse(Arrays.asList(SaveLoad.getSaveNames(true)).contains("to delete"));
	}

	@Test
	public void autosaveRunsAtTheIntervalAndKeepsTheConfiguredNumber() throws Exception {
		final MapScreen game = (MapScreen) program.screen;
		GameHarness.run(() -> {
			Settings.autosaveEnabled = false;
			game.render(0f);
			Settings.autosaveEnabled = true;
			Settings.autosaveInterval = 5;
			Settings.autosaveCount = 2;
			game.pauseGame();
			game.render(299f);
		});
		assertEquals(0, SaveLoad.getSaveNames(true).length);
		for (int i = 1; i <= 3; i++) {
			final float delta = i == 1 ? 1f : 300f;
			GameHarness.run(() -> game.render(delta));
			assertEquals(Math.min(i, 2), SaveLoad.getSaveNames(true).length);
		}
		assertTrue(SaveLoad.getNewestSaveName().startsWith(SaveLoad.AUTOSAVE_FILENAME));
	}

	/** The first actor of the program's interface that shows the text. */
	private static Actor find(String text) {
		return find(stage().getRoot(), text);
	}

	private static Actor find(Group group, String text) {
		for (Actor actor : group.getChildren()) {
			if (actor instanceof Label && ((Label) actor).getText().toString().equals(text)) {
				return actor;
			}
			if (actor instanceof Group) {
				Actor found = find((Group) actor, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Stage stage() {
		return (Stage) ((InputMultiplexer) Gdx.input.getInputProcessor()).getProcessors().first();
	}

	/** Presses and releases the pointer over the actor's centre, as a user's click does. */
	private static void click(Actor actor) {
		Stage stage = stage();
		Vector2 point = stage.stageToScreenCoordinates(
				actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
		stage.touchDown((int) point.x, (int) point.y, 0, 0);
		stage.touchUp((int) point.x, (int) point.y, 0, 0);
	}
}
