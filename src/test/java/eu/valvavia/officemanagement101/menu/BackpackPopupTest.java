/*
 * Starts a game, waits until the player's company has a character, and opens that character's
 * quick menu to reach the backpack popup through its Backpack button. Pressing the popup's
 * add-paperwork button must raise the carried count by one. It must also put a small_paperwork
 * item whose first issue is unresolved at the top of the contents. Finally, the popup's first
 * child must show one image button per carried item.
 */
package eu.valvavia.officemanagement101.menu;

import static eu.valvavia.officemanagement101.Popups.on;
import static eu.valvavia.officemanagement101.Popups.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;

import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.issue.IssueState;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.room.FurnitureItem;
import eu.valvavia.officemanagement101.ui.WrappingGroup;

/**
 * The backpack in the running game: a staff member's menu opens it, and paperwork added there is
 * carried, shown and holds a new issue.
 */
public class BackpackPopupTest {

	@Test
	public void aStaffMembersMenuOpensTheBackpackWhichShowsAddedPaperwork() throws Exception {
		final MapScreen map = InGame.start();
		// Staff may not be on the map yet when the game starts, so this polls before the first one
		// is taken.
		assertTrue(until(() -> map.gameMap.getCharacters().getByCompany(map.getPlayerCompany()).size > 0, 10));
		final GameCharacter employee = map.gameMap.getCharacters().getByCompany(map.getPlayerCompany()).first();
		on(() -> {
			map.openQuickmenu(employee, 200, 200);
			return null;
		});
		assertTrue(InGame.click(map.quickmenu.contentTable, T.get("Backpack")));
		assertTrue(map.popup instanceof BackpackPopup);
		// Counted after the popup opens, so the later checks hold whatever the character already
		// carried.
		final int carried = employee.getBackpackItemCount();

		assertTrue(InGame.click(map.popup.contentTable, T.get("POPUP_BACKPACK_ADD_PAPERWORK_BUTTON")));
		assertEquals(carried + 1, employee.getBackpackItemCount());
		FurnitureItem paperwork = employee.getBackpackContents().peek();
		assertEquals("small_paperwork", paperwork.id);
		assertEquals(IssueState.UNRESOLVED, paperwork.getIssue(0).getState());
		assertEquals(carried + 1, (int) on(() -> items(map.popup.contentTable.getChildren().first())));
	}

	/**
	 * Only ImageButton children of the wrapping group are counted, so other actors in it are
	 * ignored; the cast fails if the popup's first child is not a WrappingGroup.
	 */
	private static int items(Object group) {
		int count = 0;
		for (Object child : ((WrappingGroup) group).getChildren()) {
			count += child instanceof ImageButton ? 1 : 0;
		}
		return count;
	}
}
