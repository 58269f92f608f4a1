/*
 * Tests an issue from start to end in a running game. An issue resolver is hired at special
 * location 0, the narratives are read, and time runs at state 2 with newspaper pausing off. Once
 * an employee is working at its chair, a small paperwork item carrying a new issue is put in its
 * backpack. The test then expects the item among the map's furniture with an active issue, and
 * later expects the issue resolved and the item gone. Game state is read and changed only inside
 * on, and each wait uses until with a limit.
 */
package eu.valvavia.officemanagement101.issue;

import static eu.valvavia.officemanagement101.Popups.on;
import static eu.valvavia.officemanagement101.Popups.readNarrative;
import static eu.valvavia.officemanagement101.Popups.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.map.Position;
import eu.valvavia.officemanagement101.room.FurnitureItem;
import eu.valvavia.officemanagement101.settings.Settings;

/**
 * Issues in the running game: paperwork an employee carries is left on the furniture beside its
 * desk after a work round, and a hired issue resolver walks there and resolves its issue.
 */
public class IssueManagerTest {

	@Test
	public void paperworkLeftAtADeskIsResolvedByAnIssueResolver() throws Exception {
		final MapScreen map = InGame.start();
		final Company player = map.getPlayerCompany();
		readNarrative(map);
		on(() -> {
			// The character is added on the story of the first position of special location group
			// 0.
			Position entrance = map.gameMap.getSpecialLocations(0).first();
			map.gameMap.getCharacters().addCharacterFromCV(entrance.x, entrance.y, entrance.storyNum,
					map.campaign.getCurrentLevel().getCvCharacters().generateRandomWithJob((byte) 1, "issue_resolver"), player);
			return null;
		});
		// The resolver is the fourth employee, which completes the level's goal: its narrative is read.
		readNarrative(map);
		on(() -> {
			// Turning off the newspaper pause keeps a newspaper from stopping time during the long
			// waits.
			Settings.pauseGameOnNewspaper = false;
			map.setTimeState((byte) 2);
			return null;
		});
		// A one-element array lets the lambda pass the found worker out to the test.
		final GameCharacter[] worker = new GameCharacter[1];
		assertTrue(until(() -> {
			for (GameCharacter character : map.gameMap.getCharacters().getByCompany(player)) {
				// When several employees match, the last one in the list is kept.
				if (character.isAtWorkChair() && "work".equals(character.getString("activity"))) {
					worker[0] = character;
				}
			}
			return worker[0] != null;
		}, 90));
		final Issue issue = on(() -> {
			FurnitureItem paperwork = worker[0].addToBackpack("objects", "small_paperwork");
			Issue added = IssueManager.newIssue();
			paperwork.addIssue(added);
			// The item is given to the player company, the same company as the resolver.
			paperwork.setCompany(player);
			return added;
		});
		assertTrue(until(() -> map.gameMap.getFurniture().getAll().contains(issue.getFurnitureItem(), true)
				&& issue.getFurnitureItem().hasActiveIssues(), 30));
		// The item is kept before the wait, so the final check asks about this same object.
		final FurnitureItem item = issue.getFurnitureItem();
		assertTrue(until(() -> issue.isState("resolved"), 120));
		assertFalse(map.gameMap.getFurniture().getAll().contains(item, true));
	}
}
