/*
 * Drives a whole game through OfficeManagement101's saveGame, loadGame, loadLastGame and
 * deleteSaveGame, and compares what the game held before saving with what the loaded screen shows.
 * Each test starts the program through GameHarness and InGame and empties the saves folder, and
 * the tests reach the game's objects inside GameHarness.run or call. leaveGame drops the current
 * screen and game before each load, so every load has to build a new MapScreen. state joins money,
 * clock, staff, rooms and furniture into one string, so a single assertEquals compares them all.
 */
package eu.valvavia.officemanagement101.saving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.files.FileHandle;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.Popups;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.character.JobsLoader;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.issue.Issue;
import eu.valvavia.officemanagement101.issue.IssueManager;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.product.Project;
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
		// The spaces keep the fields apart, so money 10 with 5 employees cannot read the same as
		// money 105 with none.
		return game.getPlayerCompany().money + " " + MainDateTime.dateTime.getTotalMinutes() + " "
				+ game.getPlayerCompany().getEmployees().size + " " + game.gameMap.getRooms().getAll().size + " "
				+ game.gameMap.getFurniture().getAll().size;
	}

	/** Ends the running game the way the system menu does before it loads another. */
	private void leaveGame() {
		// Both references are cleared after dispose, so the screen seen after loadGame can only be
		// one that it built, which assertNotSame checks below.
		program.screen.dispose();
		program.screen = null;
		program.game = null;
	}

	@Test
	public void savedGameLoadsBackAndRunsOn() throws Exception {
		final MapScreen game = (MapScreen) program.screen;
		// An engineer on a contract's task carries paperwork, added through the backpack.
		final GameCharacter engineer = GameHarness.call(() -> {
			Company company = game.getPlayerCompany();
			GameCharacter employee = company.getEmployeesByJob("engineer").first();
			Project project = company.projects.addContract("Saved contract", company.productCategoryLoader.categories.first());
			project.setClientCompany(company.getLevel().getNonPlayerCompanies().first());
			project.setDeadlineDays(10);
			// getProjectTask on the loaded carrier reads this task back, together with its issue.
			project.addTask(JobsLoader.get("engineer"), (byte) 1).setEmployee(employee);
			game.openQuickmenu(employee, 200, 200);
			return employee;
		});
		// The backpack is reached as a player would reach it: the quickmenu opened above, then the
		// paperwork button in the popup it opens.
		assertTrue(InGame.click(game.quickmenu.contentTable, T.get("Backpack")));
		assertTrue(InGame.click(game.popup.contentTable, T.get("POPUP_BACKPACK_ADD_PAPERWORK_BUTTON")));
		// Only the issue's id is kept, because the issue object belongs to the game that is about
		// to be left.
		final long issueId = GameHarness.call(() -> engineer.getBackpackContents().peek().getIssue(0).getId());
		// Saving and reading the state happen in one call, so nothing changes between them; null
		// marks a failed save.
		String before = GameHarness.call(() -> program.saveGame("first office", "first office") ? state(game) : null);
		assertNotNull(before);
		SaveFileInfo info = GameHarness.call(() -> SaveLoad.getSaveGameInfo("first office"));
		assertTrue(info.isSet());
		assertEquals("first office", info.getName());
		// The file info gives the money without loading the game, and it must match the running
		// company's.
		assertEquals(game.getPlayerCompany().money, info.getPlayerCompanyMoney());

		assertEquals(before, GameHarness.call(() -> {
			leaveGame();
			new IssueManager(null); // no issues known yet, as in a fresh program
			// The result must equal before: the same money, minutes, staff, rooms and furniture
			// counts.
			return program.loadGame("first office") ? state((MapScreen) program.screen) : null;
		}));
		final MapScreen loaded = (MapScreen) program.screen;
		assertNotSame(game, loaded);
		// The paperwork's and the task's issue is the loaded game's own.
		assertTrue(GameHarness.call(() -> {
			GameCharacter carrier = loaded.getPlayerCompany().getEmployeesByJob("engineer").first();
			Issue issue = IssueManager.getIssue(issueId);
			// == and contains with identity true show that the backpack and the task share the one
			// issue registered under the old id.
			return issue != null && carrier.getBackpackContents().peek().getIssue(0) == issue
					&& carrier.getProjectTask().getIssues().contains(issue, true);
		}));
		// The campaign's scripts run on: an employee's menu is filled by them.
		assertTrue(GameHarness.call(() -> {
			loaded.openQuickmenu(loaded.getPlayerCompany().getEmployees().first(), 100, 100);
			return loaded.quickmenu != null && loaded.quickmenu.hasButtons();
		}));
		// skipDay returns the time to reach; frames are rendered until the clock passes it or 30
		// seconds pass, so a game that stops ticking after loading fails the assert instead of
		// hanging.
		final GameDateTime target = GameHarness.call(() -> loaded.skipDay());
		long end = System.currentTimeMillis() + 30000;
		while (GameHarness.call(() -> MainDateTime.dateTime.getMinuteDifference(target)) > 0
				&& System.currentTimeMillis() < end) {
			GameHarness.frames(10);
		}
		assertTrue(GameHarness.call(() -> MainDateTime.dateTime.getMinuteDifference(target) <= 0));
		// The loaded screen is still the one shown after the day has passed.
		assertEquals(loaded, program.screen);
	}

	@Test
	public void aNarrativeWaitingToShowIsShownAfterLoading() throws Exception {
		final MapScreen game = (MapScreen) program.screen;
		assertTrue(GameHarness.call(() -> {
			// The narrative is added, but not yet shown, when the game is saved; the load has to
			// bring it back and show it.
			game.campaign.getCurrentLevel().addNarrative("Saved news");
			return program.saveGame("pending", "pending");
		}));
		assertTrue(GameHarness.call(() -> {
			leaveGame();
			return program.loadGame("pending");
		}));
		final MapScreen loaded = (MapScreen) program.screen;
		// Polls with a limit of 10 until the loaded screen's popup table shows the saved text.
		assertTrue(Popups.until(() -> Popups.shows(loaded.uiPopupTable, "Saved news"), 10));
	}

	@Test
	public void mapTilesListedWithoutSpritesAreSavedAndLoaded() throws Exception {
		final MapScreen game = (MapScreen) program.screen;
		final FileHandle tiles = FileHandle.tempFile("tiles");
		// Tile 90 is listed as a floor and a wall with no sprite, so after loading the floor must
		// still be walkable, have no map sprite and keep its wall entry.
		tiles.writeString("{floors: {90: {walkable: true}}, walls: {90: {}}}", false);
		assertTrue(GameHarness.call(() -> {
			game.gameMap.loadSpritesFromJsonFile(tiles);
			return program.saveGame("bare tiles", "bare tiles");
		}));
		assertTrue(GameHarness.call(() -> {
			leaveGame();
			return program.loadGame("bare tiles");
		}));
		final Map map = ((MapScreen) program.screen).gameMap;
		assertTrue(GameHarness.call(() -> map.getFloorSprite(90).isWalkable()
				&& map.getFloorSprite(90).getMapSprite(0, (byte) 0) == null && map.getWallSprites().containsKey(90)));
	}

	@Test
	public void continueLoadsTheNewestSave() throws Exception {
		final MapScreen game = (MapScreen) program.screen;
		assertTrue(GameHarness.call(() -> program.saveGame("older", "older")));
		// The pause sets the two saves' times apart, so "newer" is the newest save.
		Thread.sleep(20);
		// Money rises only between the two saves, so the money after loadLastGame shows which save
		// was loaded: the newer one holds 1234 more.
		final long money = GameHarness.call(() -> game.getPlayerCompany().money += 1234);
		assertTrue(GameHarness.call(() -> program.saveGame("newer", "newer")));
		assertTrue(GameHarness.call(() -> {
			leaveGame();
			return program.loadLastGame();
		}));
		assertEquals(money, (long) GameHarness.call(() -> ((MapScreen) program.screen).getPlayerCompany().money));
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
		// A fresh game whose opening narrative, which holds autosaves back while shown, is read.
		final MapScreen game = InGame.restart();
		GameHarness.run(() -> {
			// The first render runs with autosave off; autosave is then turned on with an interval
			// setting of 5 and a count of 2.
			Settings.autosaveEnabled = false;
			game.render(0f);
			Settings.autosaveEnabled = true;
			Settings.autosaveInterval = 5;
			Settings.autosaveCount = 2;
			game.pauseGame();
			// The game is paused, yet this test expects render time to count toward autosaves:
			// after 299 seconds no save exists yet, which the next assert checks.
			game.render(299f);
		});
		assertEquals(0, SaveLoad.getSaveNames(true).length);
		for (int i = 1; i <= 3; i++) {
			final float delta = i == 1 ? 1f : 300f;
			GameHarness.run(() -> game.render(delta));
			// One more second makes 300 and the first autosave; each further 300 adds one, so 1,
			// 2, then still 2, as the count of 2 removes the oldest.
			assertEquals(Math.min(i, 2), SaveLoad.getSaveNames(true).length);
		}
		assertTrue(SaveLoad.getNewestSaveName().startsWith(SaveLoad.AUTOSAVE_FILENAME));
	}
}
