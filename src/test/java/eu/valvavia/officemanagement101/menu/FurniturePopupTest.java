/*
 * Drives the furniture popup and the map through real input. Buttons are found by walking the
 * stage's actor tree and pressed by sending touch events at their centre. Map actions are
 * confirmed with an ENTER key press or the quick menu's confirm button. Each test restarts the
 * level, so the fixed layout (hallway, desks, computers, a lamp and an office chair) is always the
 * starting point. newGame sets the map field that every helper reads, so it must be called first.
 * State changes go through GameHarness, and frames are rendered after each input so the UI can
 * catch up.
 */
package eu.valvavia.officemanagement101.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.room.FurnitureBase;
import eu.valvavia.officemanagement101.room.FurnitureItem;
import eu.valvavia.officemanagement101.room.FurniturePlacementType;
import eu.valvavia.officemanagement101.room.Room;
import eu.valvavia.officemanagement101.ui.IconButton;

/**
 * Rooms and furniture in a new game of the first campaign: the furniture popup opened from the
 * HUD, the map modes it starts, confirmed with the confirm control, and the map context menu.
 * The level's office is one hallway (x 2-11, y 2-9) with desks at x 4, y 3-7 and computers on them.
 */
public class FurniturePopupTest {
	private MapScreen map;

	private MapScreen newGame() throws Exception {
		map = InGame.restart();
		return map;
	}

	/**
	 * Runs the code through GameHarness and returns its value, so actors and map state are read
	 * where the program runs rather than directly from the test thread.
	 */
	private static <T> T on(Callable<T> code) throws Exception {
		return GameHarness.call(code);
	}

	/**
	 * The stage root holding the popup table, which covers the HUD, so HUD buttons can be searched
	 * from it.
	 */
	private Group root() throws Exception {
		return on(() -> map.uiPopupTable.getStage().getRoot());
	}

	private static void key(int keycode) throws Exception {
		// Both key down and key up are sent, and then two frames let the map act on the key.
		GameHarness.run(() -> Gdx.input.getInputProcessor().keyDown(keycode));
		GameHarness.run(() -> Gdx.input.getInputProcessor().keyUp(keycode));
		GameHarness.frames(2);
	}

	/** Opens the furniture popup from the HUD and shows the tab. */
	private void openPopup(String tabId) throws Exception {
		press(hudButton(root(), "furniture"));
		assertTrue(map.popup instanceof FurniturePopup);
		// The tab is chosen directly rather than by pressing its header; two frames let the new
		// content lay out before rows are searched.
		GameHarness.run(() -> map.popup.changeTab(tabId));
		GameHarness.frames(2);
	}

	/**
	 * Matches by identity of the drawable: the button's up image must be the same object the icon
	 * loader returns for the name. The search is depth-first and returns the first match, or null
	 * when no button matches.
	 */
	private static Actor hudButton(Actor actor, String icon) {
		if (actor instanceof com.badlogic.gdx.scenes.scene2d.ui.ImageButton
				&& ((com.badlogic.gdx.scenes.scene2d.ui.ImageButton) actor).getStyle().imageUp == eu.valvavia.officemanagement101.icon.IconCategoryLoader.getTextureRegionDrawable(icon)) {
			return actor;
		}
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren().toArray()) {
				Actor found = hudButton(child, icon);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The buy or build button in the popup row of the named item; null when the row has none. */
	private static IconButton rowButton(Actor actor, String name) {
		// A label with exactly the name marks the row, and the first IconButton among its siblings
		// is taken. A Label is not a Group, so a matching row without an IconButton returns null.
		if (actor instanceof Label && ((Label) actor).getText().toString().equals(name)) {
			for (Actor sibling : actor.getParent().getChildren().toArray()) {
				if (sibling instanceof IconButton) {
					return (IconButton) sibling;
				}
			}
		}
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren().toArray()) {
				IconButton found = rowButton(child, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static boolean showsLabel(Actor actor, String name) {
		// Whole-text match only: a label that merely contains the name does not count.
		if (actor instanceof Label && ((Label) actor).getText().toString().equals(name)) {
			return true;
		}
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren().toArray()) {
				if (showsLabel(child, name)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Scrolls the actor into view, then presses and releases the pointer over its centre. */
	private static void press(final Actor actor) throws Exception {
		GameHarness.run(() -> {
			// Every enclosing ScrollPane up the parent chain is scrolled to show the actor, and
			// updateVisualScroll applies the position at once so the touch below lands on the
			// actor.
			for (Actor parent = actor.getParent(); parent != null; parent = parent.getParent()) {
				if (parent instanceof ScrollPane) {
					ScrollPane pane = (ScrollPane) parent;
					// The position is taken relative to the pane's widget, because scrollTo works
					// in the widget's coordinates.
					Vector2 corner = actor.localToAscendantCoordinates(pane.getWidget(), new Vector2());
					pane.scrollTo(corner.x, corner.y, actor.getWidth(), actor.getHeight());
					pane.updateVisualScroll();
				}
			}
		});
		GameHarness.frames(2);
		GameHarness.run(() -> {
			// The actor's centre is converted from stage to screen coordinates, because the input
			// processor is given screen pixels.
			Vector2 point = actor.getStage().stageToScreenCoordinates(
					actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
			Gdx.input.getInputProcessor().touchDown((int) point.x, (int) point.y, 0, 0);
			Gdx.input.getInputProcessor().touchUp((int) point.x, (int) point.y, 0, 0);
		});
		// Five frames let the press take effect, for example a popup closing or the map changing
		// state.
		GameHarness.frames(5);
	}

	/** Presses the popup's buy button of the furniture. */
	private void buy(String name) throws Exception {
		openPopup("furniture");
		IconButton buy = on(() -> rowButton(map.popup.contentTable, name));
		assertNotNull(name, buy);
		press(buy);
		// A purchase closes the popup and leaves the map in state 3, which placeAt reads to choose
		// where the footprint comes from.
		assertNull(map.popup);
		assertEquals(3, map.mapState);
	}

	/** Moves the cursor to the tile as a tap does, the footprint following, and confirms. */
	private void placeAt(int x, int y) throws Exception {
		GameHarness.run(() -> {
			map.tileCursorPosition(x, y);
			// Earlier areas are cleared so only this footprint is marked.
			map.tileCursor.clearAreas();
			// In state 3 the footprint comes from the first selected base; otherwise it comes from
			// the base of the first selected item.
			FurnitureBase base = map.mapState == 3 ? map.selectedFurnitureBases.first() : map.selectedFurnitureItems.first().getFurnitureBase();
			// The area spans width by height tiles in the current direction from the tile: a base
			// 2 wide and 1 high at (8, 6) covers x 8-9, y 6.
			map.setTileCursorArea(x, y, x + base.getWidth(map.selectedFurnitureDirection) - 1, y + base.getHeight(map.selectedFurnitureDirection) - 1);
		});
		key(Keys.ENTER);
	}

	private int count(String id) throws Exception {
		return on(() -> {
			int n = 0;
			// Counts furniture across the whole map whose base id equals the id.
			for (FurnitureItem item : map.gameMap.getFurniture().getAll()) {
				n += item.getFurnitureBase().id.equals(id) ? 1 : 0;
			}
			return n;
		});
	}

	private FurnitureItem itemAt(String id, int x, int y) throws Exception {
		return on(() -> {
			// The first item at the tile whose base id matches, or null when there is none; 0 is
			// passed as the third position argument, as in the room queries below.
			for (FurnitureItem item : map.gameMap.getFurniture().getAllAtLocation(x, y, 0)) {
				if (item.getFurnitureBase().id.equals(id)) {
					return item;
				}
			}
			return null;
		});
	}

	/** Opens the map context menu of the tile and presses its button with the text. */
	private void quickmenu(int x, int y, String text) throws Exception {
		// The menu opens at the screen centre for the given tile; the button is pressed by its
		// text, and a missing button fails with that text as the message.
		GameHarness.run(() -> map.openQuickmenu(Gdx.graphics.getWidth() / 2, Gdx.graphics.getHeight() / 2, x, y));
		assertNotNull(map.quickmenu);
		assertTrue(text, InGame.click(map.quickmenu.contentTable, text));
	}

	@Test
	public void roomIsBuiltOnAValidAreaForItsPriceAndRemoved() throws Exception {
		newGame();
		openPopup("rooms");
		press(on(() -> rowButton(map.popup.contentTable, T.get("Office"))));
		// Pressing the office's build button puts the map in state 5, and it stays there while
		// areas are refused.
		assertEquals(5, map.mapState);
		final long money = map.getPlayerCompany().getMoney();
		// Too small (the office needs 2 x 3), then over the kitchen machines an office may not hold: both refused.
		GameHarness.run(() -> map.setTileCursorArea(6, 4, 6, 5));
		key(Keys.ENTER);
		GameHarness.run(() -> {
			map.tileCursor.clearAreas();
			map.setTileCursorArea(10, 5, 11, 7);
		});
		key(Keys.ENTER);
		// Neither refused area built a room, and the map still waits for an area.
		assertEquals(0, map.gameMap.getRooms().getAll().size);
		assertEquals(5, map.mapState);
		GameHarness.run(() -> {
			map.tileCursor.clearAreas();
			map.setTileCursorArea(6, 4, 7, 6);
		});
		// Confirmed with the quick menu's confirm button instead of ENTER; the area 6,4 to 7,6 is
		// 2 by 3 = 6 tiles, so the price checked below is 6 × 500.
		assertTrue(InGame.click(map.quickmenu.contentTable, T.get("SETTINGS_CONTROLCONFIRMOK_NAME")));
		assertEquals(1, map.gameMap.getRooms().getAll().size);
		final Room room = map.gameMap.getRooms().getAll().first();
		assertEquals("office", room.parameters.id);
		// (7, 6) is the far corner of the area, so the room must cover it.
		assertSame(room, on(() -> map.gameMap.getRooms().getRoomAtPosition(7, 6, 0)));
		assertEquals(money - 500 * 6, map.getPlayerCompany().getMoney());
		assertEquals(0, map.mapState);

		quickmenu(7, 5, T.get("POPUP_QUICKMENU_BUTTON_REMOVE_ROOM"));
		assertEquals(0, map.gameMap.getRooms().getAll().size);
		// A negative id means that no room is at the tile.
		assertTrue(on(() -> map.gameMap.getRooms().getRoomIdAtPosition(7, 5, 0) < 0));
	}

	@Test
	public void furnitureIsBoughtRotatedAndPlacedOnAllowedSpotsOnlyForItsPrice() throws Exception {
		newGame();
		long money = map.getPlayerCompany().getMoney();
		buy(T.get("Desk"));
		// R must turn the selection to direction 1, and the desk placed later keeps that
		// direction.
		key(Keys.R);
		assertEquals(1, map.selectedFurnitureDirection);
		placeAt(4, 5); // on a desk: refused
		// The refused placement leaves just the layout's five desks.
		assertEquals(5, count("desk"));
		placeAt(8, 6);
		FurnitureItem desk = itemAt("desk", 8, 6);
		assertNotNull(desk);
		assertEquals(1, desk.getDirection());
		// Only the accepted placement is charged: 150 in total.
		assertEquals(money - 150, map.getPlayerCompany().getMoney());

		// A computer goes on a desk's table top, a second one on the same desk is refused.
		GameHarness.run(() -> map.setMapState(0));
		final FurnitureItem old = itemAt("computer", 4, 7);
		// The computer already standing at (4, 7) is removed so the bought one has a free table
		// top.
		GameHarness.run(() -> map.gameMap.getFurniture().removeFurniture(old));
		money = map.getPlayerCompany().getMoney();
		buy(T.get("Computer"));
		placeAt(4, 7);
		FurnitureItem computer = itemAt("computer", 4, 7);
		assertNotNull(computer);
		assertEquals(FurniturePlacementType.ON_TABLE, computer.getPlacement());
		assertEquals(money - 400, map.getPlayerCompany().getMoney());
		buy(T.get("Computer"));
		placeAt(4, 6);
		// Five computers: the layout's five, minus the one removed, plus the first bought; the
		// second was refused.
		assertEquals(5, count("computer"));
	}

	@Test
	public void placedFurnitureIsMovedRotatedAndSoldFromItsContextMenu() throws Exception {
		newGame();
		final FurnitureItem lamp = itemAt("lamp", 8, 9);
		quickmenu(8, 9, T.get("POPUP_QUICKMENU_BUTTON_MOVE"));
		// Move takes the lamp off the map and keeps the map in state 4 until it is placed.
		assertEquals(4, map.mapState);
		assertNull(itemAt("lamp", 8, 9));
		placeAt(4, 4); // a desk stands there
		// The spot with a desk is refused, so the map stays in state 4.
		assertEquals(4, map.mapState);
		placeAt(9, 8);
		// The same lamp object is put back, and the map returns to state 0.
		assertSame(lamp, itemAt("lamp", 9, 8));
		assertEquals(0, map.mapState);

		final int direction = lamp.getDirection();
		quickmenu(9, 8, T.get("POPUP_QUICKMENU_BUTTON_ROTATE"));
		// Directions wrap modulo 4, so direction 3 becomes 0.
		assertEquals((direction + 1) % 4, lamp.getDirection());
		assertSame(lamp, itemAt("lamp", 9, 8));

		final long money = map.getPlayerCompany().getMoney();
		final int price = lamp.getSalePrice();
		assertTrue(price > 0);
		// The sell button's text includes the formatted price, so it is built the same way in
		// order to find the button.
		quickmenu(9, 8, on(() -> T.get("POPUP_QUICKMENU_BUTTON_SELL", T.getNumber(price))));
		assertNull(itemAt("lamp", 9, 8));
		assertEquals(money + price, map.getPlayerCompany().getMoney());
	}

	@Test
	public void lockedFurnitureIsListedOnlyWithTheLockToggleAndCannotBeBought() throws Exception {
		newGame();
		final FurnitureBase computer = on(() -> map.gameMap.getFurniture().getFurnitureBase("computers", "computer"));
		final int level = computer.level;
		// Raising the computer's level above the company's maximum locks it; the finally block
		// restores the level even when an assertion fails.
		GameHarness.run(() -> computer.level = map.getPlayerCompany().getMaxFurnitureLevel() + 1);
		try {
			showsLockedFurniture();
		} finally {
			computer.level = level;
		}
	}

	private void showsLockedFurniture() throws Exception {
		openPopup("furniture");
		// The locked computer is hidden until the lock toggle is pressed, and then it is listed
		// without a buy button while the desk's row keeps one.
		assertFalse(on(() -> showsLabel(map.popup.contentTable, T.get("Computer"))));
		press(on(() -> hudButton(map.popup.contentTable, "lock")));
		assertTrue(on(() -> showsLabel(map.popup.contentTable, T.get("Computer"))));
		assertNull(on(() -> rowButton(map.popup.contentTable, T.get("Computer"))));
		assertNotNull(on(() -> rowButton(map.popup.contentTable, T.get("Desk"))));
		press(on(() -> hudButton(map.popup.contentTable, "unlock")));
		// The unlock button leads to the upgrading popup.
		assertTrue(map.popup instanceof UpgradingPopup);
	}

	@Test
	public void aWorkChairIsAssignedToTheChosenStaffMember() throws Exception {
		newGame();
		// The map runs with time state 0 while the loop renders 10 frames at a time for up to 20
		// seconds, until the company has a character; then time state 1 is set.
		GameHarness.run(() -> map.setTimeState((byte) 0));
		long end = System.currentTimeMillis() + 20000;
		while (on(() -> map.gameMap.getCharacters().getByCompany(map.getPlayerCompany()).size) == 0 && System.currentTimeMillis() < end) {
			GameHarness.frames(10);
		}
		GameHarness.run(() -> map.setTimeState((byte) 1));
		final FurnitureItem chair = itemAt("office_chair", 3, 7);
		quickmenu(3, 7, T.get("POPUP_WORKCHAIR_TITLE_LABEL"));
		assertTrue(map.popup instanceof WorkchairAssignPopup);
		// The first done button in the assign popup picks a staff member; after that, the chair
		// and that person must refer to each other, and the popup closes.
		Actor select = on(() -> hudButton(map.popup.contentTable, "done"));
		assertNotNull(select);
		press(select);
		final GameCharacter staff = chair.getWorkChairOwner();
		assertNotNull(staff);
		assertSame(chair, on(() -> staff.getWorkChair()));
		assertNull(map.popup);
	}
}
