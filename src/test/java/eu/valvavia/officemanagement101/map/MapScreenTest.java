/*
 * Plays a new game of the first campaign through its own input processor and HUD, and checks rules
 * visible from outside. These cover the level's start and narrative, pausing and speeding up,
 * weekly wages and the finance report, game over with no money, camera moves and map rotation,
 * staff walking and needs, and the system menu. Each test builds a fresh MapScreen through newGame
 * and keeps it in map. Input goes through Gdx.input's processor inside GameHarness.run, reads go
 * through on, and waits go through until with a limit. Time states as used here are 0 running, 1
 * paused and 2 fast.
 */
package eu.valvavia.officemanagement101.map;

import static eu.valvavia.officemanagement101.Popups.on;
import static eu.valvavia.officemanagement101.Popups.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.campaign.LevelState;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.menu.AnalyticsPopup;
import eu.valvavia.officemanagement101.room.FurnitureItem;
import eu.valvavia.officemanagement101.settings.Settings;

/**
 * The running game, started as the new game menu starts it: program.newGame(campaign) and the
 * MapScreen it builds, driven through its own input and HUD.
 */
public class MapScreenTest {
	/**
	 * Reassigned by newGame in every test, so each test works on its own game.
	 */
	private MapScreen map;

	/** A new game of the first campaign (the running one is ended as the menus end it). */
	private MapScreen newGame(final boolean answerDialogs) throws Exception {
		map = InGame.newGame();
		GameHarness.frames(5);
		// Clicks into the popup table only when answerDialogs is set, and only while it still has
		// children. The limit of ten clicks stops the loop if a popup never closes.
		for (int i = 0; answerDialogs && i < 10 && map.uiPopupTable.hasChildren(); i++) {
			InGame.click(map.uiPopupTable, null);
		}
		return map;
	}

	private static InputProcessor input() {
		return Gdx.input.getInputProcessor();
	}

	private static void key(int keycode) throws Exception {
		// keyDown and keyUp go in separate game-thread calls with one frame between them, so the
		// screen sees the key held for at least one frame.
		GameHarness.run(() -> input().keyDown(keycode));
		GameHarness.frames(1);
		GameHarness.run(() -> input().keyUp(keycode));
	}

	/**
	 * Searches depth first for a Label whose text contains the given text. Only visible children
	 * are searched; the visibility of the actor passed in is not checked.
	 */
	private static boolean showsText(Actor actor, String text) {
		if (actor instanceof Label && ((Label) actor).getText().toString().contains(text)) {
			return true;
		}
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren()) {
				if (child.isVisible() && showsText(child, text)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Matches a button by the identity of its up image against IconCategoryLoader's drawable for
	 * the icon. It returns the first match found depth first, or null if there is none.
	 */
	private static ImageButton hudButton(Actor actor, String icon) {
		if (actor instanceof ImageButton && ((ImageButton) actor).getStyle().imageUp == IconCategoryLoader.getTextureRegionDrawable(icon)) {
			return (ImageButton) actor;
		}
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren()) {
				ImageButton button = hudButton(child, icon);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

	/** The tile under the centre of the window, as the map's pointer input finds it. */
	private int[] centreTile() throws Exception {
		return on(() -> {
			// Moves the pointer to the window's centre through the input processor, then reads the
			// tile cursor the map set from that move.
			input().mouseMoved(Gdx.graphics.getWidth() / 2, Gdx.graphics.getHeight() / 2);
			return new int[] {(int) map.getTileCursorX(), (int) map.getTileCursorY()};
		});
	}

	@Test
	public void newGameShowsTheLevelMapMoneyDateTimeControlsAndNarrative() throws Exception {
		newGame(false);
		on(() -> {
			assertEquals(map.campaign.getCurrentLevel().getId(), "level1");
			assertTrue(map.isLevelInProgress());
			assertTrue(map.gameMap.getFurniture().getAll().size > 0);
			Group root = map.uiPopupTable.getStage().getRoot();
			assertTrue(showsText(root, map.getPlayerCompany().getMoneyString()));
			assertTrue(showsText(root, MainDateTime.dateTime.getShortDate()));
			// A button with a stage is attached to the HUD.
			assertNotNull(hudButton(root, "pause").getStage());
			assertNotNull(hudButton(root, "fast_forward").getStage());
			return null;
		});
		// The level's narrative opens by itself and holds the time until it is read.
		assertTrue(until(() -> map.uiPopupTable.hasChildren() && map.timeState == 1, 10));
		assertTrue(until(() -> showsText(map.uiPopupTable, "Welcome"), 20));
		for (int i = 0; i < 10 && map.uiPopupTable.hasChildren(); i++) {
			InGame.click(map.uiPopupTable, null);
		}
		assertFalse(map.uiPopupTable.hasChildren());
		assertEquals(0, map.timeState);
	}

	@Test
	public void timePausesPlaysAndRunsFaster() throws Exception {
		newGame(true);
		key(Keys.SPACE);
		assertEquals(1, map.timeState);
		// The clock is copied, so the comparison after 30 paused frames is made against a frozen
		// copy; zero minutes may have passed.
		GameDateTime paused = on(() -> new GameDateTime(MainDateTime.dateTime));
		GameHarness.frames(30);
		assertEquals(0, on(() -> paused.getMinuteDifference(MainDateTime.dateTime)).intValue());

		key(Keys.SPACE);
		assertEquals(0, map.timeState);
		float normal = minutesPerSecond();
		// F selects state 2. Fast time must advance more than twice as many game minutes per real
		// second as normal time.
		key(Keys.F);
		assertEquals(2, map.timeState);
		assertTrue(minutesPerSecond() > normal * 2);
	}

	private float minutesPerSecond() throws Exception {
		// Measures game minutes per real second over 60 frames. For example, 120 minutes in 0.5 s
		// gives 240. Requiring more than zero minutes makes a stalled clock fail here instead of
		// returning 0.
		GameDateTime start = on(() -> new GameDateTime(MainDateTime.dateTime));
		long begin = System.nanoTime();
		GameHarness.frames(60);
		long minutes = on(() -> start.getMinuteDifference(MainDateTime.dateTime));
		assertTrue(minutes > 0);
		return minutes / ((System.nanoTime() - begin) / 1e9f);
	}

	@Test
	public void daysPassWagesArePaidWeeklyAndTheFinanceReportOpens() throws Exception {
		newGame(true);
		final Company player = map.getPlayerCompany();
		assertTrue(until(() -> map.gameMap.getCharacters().getAll().size > 0, 10));
		final long money = player.getMoney();
		final GameDateTime start = on(() -> new GameDateTime(MainDateTime.dateTime));
		// skipDay returns the date the skip aims at, and the later check expects the clock to have
		// reached it.
		final GameDateTime weekLater = on(() -> {
			GameDateTime target = new GameDateTime(MainDateTime.dateTime);
			target.addDay(7);
			return map.skipDay(target);
		});
		// Other news that opens meanwhile (a newspaper) is closed as the user would.
		assertTrue(until(() -> {
			if (map.popup != null && !(map.popup instanceof AnalyticsPopup)) {
				map.popup.close();
			}
			return map.popup instanceof AnalyticsPopup;
		}, 120));
		on(() -> {
			// A changed day and lower money show that wages were paid. The report is expected to
			// leave time paused.
			assertNotEquals(start.day, MainDateTime.dateTime.day);
			assertTrue(MainDateTime.dateTime.getMinuteDifference(weekLater) >= 0);
			assertTrue(player.getMoney() < money);
			assertEquals(1, map.timeState);
			return null;
		});
	}

	@Test
	public void theLevelEndsInGameOverWhenTheMoneyRunsOut() throws Exception {
		newGame(true);
		on(() -> {
			// Adding minus the balance minus one leaves exactly -1. For example, 5000 plus -5001
			// is -1. skipDay then lets the game notice the empty account.
			map.getPlayerCompany().addMoney((int) -map.getPlayerCompany().getMoney() - 1);
			map.skipDay();
			return null;
		});
		// Game over is expected to show its text, fail the level, end the level and pause time.
		assertTrue(until(() -> showsText(map.uiPopupTable, T.get("MAP_GAMEOVER_TEXT")), 60));
		assertTrue(map.campaign.getCurrentLevel().isState(LevelState.FAILED));
		assertFalse(map.isLevelInProgress());
		assertEquals(1, map.timeState);
	}

	@Test
	public void cameraPansZoomsRotatesChangesStoryTogglesWallsAndBubblesAndFollows() throws Exception {
		newGame(true);
		int[] before = centreTile();
		// Holding D for 20 frames pans the camera, so the centre of the window lands on another
		// tile.
		GameHarness.run(() -> input().keyDown(Keys.D));
		GameHarness.frames(20);
		GameHarness.run(() -> input().keyUp(Keys.D));
		assertFalse(Arrays.equals(before, centreTile()));

		float zoom = map.getCameraZoom();
		// One scroll step of -1 raises the zoom by exactly 1, and MINUS lowers it by the same
		// amount. Setting Settings.mapZoom and calling updateZoom sets the zoom directly to 4.
		GameHarness.run(() -> input().scrolled(-1));
		assertEquals(zoom + 1, map.getCameraZoom(), 0f);
		key(Keys.MINUS);
		assertEquals(zoom, map.getCameraZoom(), 0f);
		on(() -> {
			Settings.mapZoom = 4;
			map.updateZoom();
			return null;
		});
		assertEquals(4, map.getCameraZoom(), 0f);

		byte rotation = map.gameMap.getRotation();
		key(Keys.Q);
		assertNotEquals(rotation, map.gameMap.getRotation());
		// At every rotation of the (not square) map, the tile a character, the cursor or an icon is
		// drawn on (its stored tile turned back, as they turn it) is the tile the floor and the
		// pointer take for that place.
		on(() -> {
			// For each of four rotations, the turn back is (4 - rotation) % 4; for example
			// rotation 1 gives 3 and rotation 0 gives 0. The static functions turn a stored tile
			// into the tile it is drawn on. The instance functions must turn that tile back to the
			// stored x and y. Because width and height differ, mixing up the two sizes would fail.
			// rotateClockwise runs after each of the four passes.
			Map m = map.gameMap;
			assertNotEquals(m.getWidth(), m.getHeight());
			for (int turn = 0; turn < 4; turn++, m.rotateClockwise()) {
				byte back = (byte) ((4 - m.getRotation()) % 4);
				for (int x = 0; x < m.getWidth(); x++) {
					for (int y = 0; y < m.getHeight(); y++) {
						int col = Map.getTileRotationX(x, y, m.getWidth(), m.getHeight(), back), row = Map.getTileRotationY(x, y, m.getWidth(), m.getHeight(), back);
						assertEquals(x + "," + y, x, m.getTileRotationX(col, row));
						assertEquals(x + "," + y, y, m.getTileRotationY(col, row));
					}
				}
			}
			return null;
		});

		// PAGE_UP selects story 1 and PAGE_DOWN goes back to story 0.
		key(Keys.PAGE_UP);
		assertEquals(1, map.gameMap.getSelectedStoryNumber());
		key(Keys.PAGE_DOWN);
		assertEquals(0, map.gameMap.getSelectedStoryNumber());

		int walls = map.tileCursor.wallMode;
		// H is expected to change the tile cursor's wall mode.
		key(Keys.H);
		assertNotEquals(walls, map.tileCursor.wallMode);
		boolean bubbles = map.getPlayerCompany().uiVariables.showSpeechBubbles;
		GameHarness.run(() -> {
			ImageButton button = hudButton(map.uiPopupTable.getStage().getRoot(), "bubbles");
			// Clicks the bubbles button by converting the local point (4, 4) to stage and then to
			// screen coordinates. The touch is sent through the input processor, so it takes the
			// same path as a real pointer.
			Vector2 point = button.getStage().stageToScreenCoordinates(button.localToStageCoordinates(new Vector2(4, 4)));
			input().touchDown((int) point.x, (int) point.y, 0, Buttons.LEFT);
			input().touchUp((int) point.x, (int) point.y, 0, Buttons.LEFT);
		});
		assertNotEquals(bubbles, map.getPlayerCompany().uiVariables.showSpeechBubbles);

		assertTrue(until(() -> map.gameMap.getCharacters().getAll().size > 0, 10));
		final GameCharacter followed = map.gameMap.getCharacters().getAll().first();
		// After two frames of following, the centre tile must lie within one tile of the character
		// in both x and y.
		GameHarness.run(() -> map.setFollowedGameCharacter(followed));
		GameHarness.frames(2);
		int[] tile = centreTile();
		assertTrue(on(() -> Math.abs(tile[0] - followed.x) <= 1 && Math.abs(tile[1] - followed.y) <= 1));
	}

	@Test
	public void staffWalkInThroughTheDoorToTheirWorkChairsAndServeTheirNeeds() throws Exception {
		newGame(true);
		GameHarness.run(() -> map.setTimeState((byte) 2));
		final FurnitureItem door = on(() -> {
			// The first item in the doors category is taken as the office door; the staff are
			// expected to open it on their way in.
			for (FurnitureItem item : map.gameMap.getFurniture().getAll()) {
				if (item.category.equals("doors")) {
					return item;
				}
			}
			return null;
		});
		// The staff come in at the entrance, outside the office's door.
		assertTrue(until(() -> door.open, 30));
		assertTrue(until(() -> {
			for (GameCharacter character : map.gameMap.getCharacters().getAll()) {
				if (character.isAtWorkChair() && "work".equals(character.getString("activity"))) {
					return true;
				}
			}
			return false;
		}, 60));
		// The first character at a work chair gets coffee at 1 and its other needs at 0. It is
		// then expected to start the coffee activity and bring that need below 1.
		final GameCharacter thirsty = on(() -> {
			for (GameCharacter character : map.gameMap.getCharacters().getAll()) {
				if (character.isAtWorkChair()) {
					character.setFloat("need_toilet", 0f);
					character.setFloat("need_food", 0f);
					character.setFloat("need_water", 0f);
					character.setFloat("need_coffee", 1f);
					return character;
				}
			}
			return null;
		});
		assertTrue(until(() -> "coffee".equals(thirsty.getString("activity")), 30));
		assertTrue(until(() -> thirsty.getFloat("need_coffee") < 1f, 60));
	}

	@Test
	public void staffMovedOutsideOnTheirWayToWorkWalkBackIn() throws Exception {
		newGame(true);
		GameHarness.run(() -> map.setTimeState((byte) 2));
		final GameCharacter[] walking = new GameCharacter[1];
		assertTrue(until(() -> {
			for (GameCharacter character : map.gameMap.getCharacters().getAll()) {
				// A character heading to work that still has path steps left counts as one walking
				// to its chair.
				if ("work".equals(character.getString("activity")) && character.hasNextPathStep()) {
					walking[0] = character;
					return true;
				}
			}
			return false;
		}, 30));
		// Put down on the grass east of the office, whose wall stands between it and the work chair.
		GameHarness.run(() -> {
			// The character is picked up, the cursor is set to tile 13,5 and ENTER puts it down.
			// An x of 12 or more shows it landed east of the office.
			map.startMoveCharacter(walking[0]);
			map.tileCursorPosition(13, 5);
		});
		key(Keys.ENTER);
		assertTrue(on(() -> walking[0].x >= 12));
		final GameDateTime moved = on(() -> new GameDateTime(MainDateTime.dateTime));
		// Back at work round the office by its door, sooner than the walk's own timeout (10 game hours).
		assertTrue(until(() -> walking[0].isAtWorkChair(), 60));
		// The limit of 9 game hours (9 × 60 minutes) lies below the walk's 10-hour timeout, so
		// reaching the chair cannot come from that timeout.
		assertTrue(on(() -> moved.getMinuteDifference(MainDateTime.dateTime)) < 9 * 60);
	}

	@Test
	public void theCancelControlOpensTheSystemMenuAndContinueClosesIt() throws Exception {
		newGame(true);
		// ESCAPE is expected to open the system menu and pause time. Clicking Continue closes the
		// menu and time runs again (state 0).
		key(Keys.ESCAPE);
		GameHarness.frames(30);
		assertEquals(1, map.timeState);
		final Group root = on(() -> map.uiPopupTable.getStage().getRoot());
		assertTrue(on(() -> showsText(root, T.get("MENU_MAIN_CONTINUE"))));
		assertTrue(InGame.click(root, T.get("MENU_MAIN_CONTINUE")));
		assertTrue(until(() -> !showsText(root, T.get("MENU_MAIN_CONTINUE")), 10));
		assertEquals(0, map.timeState);
	}
}
