/*
 * Runs one level goal through the single game that GameHarness keeps for the whole test run. Game
 * state is read and changed on the render thread through on and until. until lets real frames
 * pass, so the starting staff and the completion popup have time to appear. The fourth employee is
 * added directly through the map's character list rather than by hiring.
 */
package eu.valvavia.officemanagement101.campaign;

import static eu.valvavia.officemanagement101.Popups.on;
import static eu.valvavia.officemanagement101.Popups.readNarrative;
import static eu.valvavia.officemanagement101.Popups.shows;
import static eu.valvavia.officemanagement101.Popups.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.map.Position;

/**
 * The first level's goal in the running game: the opening narrative enables it, a fourth employee
 * completes it, and the narrative of its completion shows and pays the bonus.
 */
public class GoalTest {

	@Test
	public void theGoalCompletesWithTheFourthEmployeeAndItsNarrativeShowsTheBonus() throws Exception {
		// Reuses the map when a game is already shown, so this test continues whatever state
		// earlier tests left in that game.
		final MapScreen map = InGame.start();
		final Company player = map.getPlayerCompany();
		// Clicks the opening popups away, at most ten times; the enabled check below relies on
		// this having happened first.
		readNarrative(map);
		final Goal goal = player.getGoal("hire_staff");
		assertTrue(goal.isEnabled());
		// Polls once per frame for up to 10 real seconds and needs exactly three employees, so one
		// more makes four.
		assertTrue(until(() -> player.getEmployees().size == 3, 10));
		assertFalse(on(goal::isCompleted));

		// Read before the hire so that the bonus is the only expected change by the check below.
		final long money = player.getMoney();
		on(() -> {
			// The first special location of type 0 serves as the entrance; its x, y and storyNum
			// place the new engineer.
			Position entrance = map.gameMap.getSpecialLocations(0).first();
			return map.gameMap.getCharacters().addCharacterFromCV(entrance.x, entrance.y, entrance.storyNum,
					map.campaign.getCurrentLevel().getCvCharacters().generateRandomWithJob((byte) 1, "engineer"), player);
		});
		// Completion and the "Well done" label must both hold in the same poll, within 20 real
		// seconds.
		assertTrue(until(() -> goal.getIsCompleted() && shows(map.uiPopupTable, "Well done"), 20));
		assertEquals(money + 5000, player.getMoney());
		readNarrative(map);
		// Completing this goal leaves the level running.
		assertTrue(map.isLevelInProgress());
	}
}
