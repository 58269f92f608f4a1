package eu.valvavia.officemanagement101;

import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import eu.valvavia.officemanagement101.campaign.CampaignLoader;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.screen.MenuScreen;

/**
 * Brings the program started by GameHarness from the title menu into a new game of the first
 * campaign, as the new game menu's start button does, and answers the opening dialogs; clicks
 * buttons through the shown screen's input.
 */
public final class InGame {
	private InGame() {
	}

	public static MapScreen start() throws Exception {
		final OfficeManagement101 program = GameHarness.start();
		if (!(program.screen instanceof MapScreen)) {
			waitFor(program, MenuScreen.class);
			GameHarness.call(() -> program.newGame(CampaignLoader.getAll()[0]));
			waitFor(program, MapScreen.class);
			GameHarness.frames(5);
			MapScreen map = (MapScreen) program.screen;
			for (int i = 0; i < 10 && map.uiPopupTable.hasChildren(); i++) {
				click(map.uiPopupTable, null);
			}
		}
		return (MapScreen) program.screen;
	}

	/**
	 * A new game of the first campaign in place of any running one, with its opening narrative
	 * read and time paused.
	 */
	public static MapScreen restart() throws Exception {
		final MapScreen map = newGame();
		Popups.readNarrative(map);
		GameHarness.run(() -> map.setTimeState((byte) 1));
		return map;
	}

	/** A new game of the first campaign in place of any running one (ended as the menus end it). */
	public static MapScreen newGame() throws Exception {
		final OfficeManagement101 program = GameHarness.start();
		if (!(program.screen instanceof MapScreen)) {
			waitFor(program, MenuScreen.class);
		}
		assertTrue(GameHarness.call(() -> {
			if (program.screen instanceof MapScreen) {
				((MapScreen) program.screen).dispose();
				program.screen = null;
				program.game = null;
			}
			return program.newGame(CampaignLoader.getAll()[0]);
		}));
		return (MapScreen) program.screen;
	}

	public static void waitFor(final OfficeManagement101 program, final Class<?> screen) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!GameHarness.call(() -> screen.isInstance(program.screen)) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue("screen " + screen.getSimpleName(), screen.isInstance(program.screen));
	}

	/** The stage that first receives the shown screen's input. */
	public static Stage stage() throws Exception {
		return GameHarness.call(() -> (Stage) ((InputMultiplexer) Gdx.input.getInputProcessor()).getProcessors().first());
	}

	/**
	 * Clicks the centre of the first button under the group showing the text (any button when
	 * null), then lets a second pass; false when there is none.
	 */
	public static boolean click(final Group group, final String text) throws Exception {
		Actor button = GameHarness.call(() -> button(group, text));
		if (button == null) {
			GameHarness.frames(15);
			return false;
		}
		Popups.click(button);
		return true;
	}

	private static Actor button(Group group, String text) {
		for (Actor actor : group.getChildren()) {
			String shown = actor instanceof TextButton ? ((TextButton) actor).getText().toString()
					: actor instanceof ImageTextButton ? ((ImageTextButton) actor).getText().toString() : null;
			if (shown != null && (text == null || text.equals(shown))) {
				return actor;
			}
			Actor found = actor instanceof Group ? button((Group) actor, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
