package eu.valvavia.officemanagement101.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.map.MapScreen;

/**
 * The furniture placement rules as the map's placement check applies them, in a new game of the
 * first campaign: one hallway (x 2-11, y 2-9) walled all round, the level's door across its south
 * wall (x 6, y 1-2), desks with computers at x 4, y 3-7 and a lamp at 8, 9. Wall sides and item
 * directions: 0 west, 1 north, 2 east, 3 south.
 */
public class FurnitureTest {
	static MapScreen map;

	/** A new game of the first campaign with its opening narrative read, time paused. */
	@Before
	public void newGame() throws Exception {
		map = InGame.restart();
	}

	static <T> T on(Callable<T> code) throws Exception {
		return GameHarness.call(code);
	}

	/** Whether the item, picked to buy and turned to the direction, may go with its corner at x, y. */
	static boolean allowed(String category, String id, int x, int y, int direction) throws Exception {
		return on(() -> {
			FurnitureBase base = map.gameMap.getFurniture().getFurnitureBase(category, id);
			map.startBuyFurniture(base);
			map.rotateSelectedFurnitureBase(direction);
			return cursorAt(x, y) && map.isAllowedTileCursorArea();
		});
	}

	/** Moves the cursor and the selected piece's footprint to x, y. */
	static boolean cursorAt(int x, int y) {
		FurnitureBase base = map.mapState == 3 ? map.selectedFurnitureBases.first() : map.selectedFurnitureItems.first().getFurnitureBase();
		map.tileCursorPosition(x, y);
		map.tileCursor.clearAreas();
		return map.setTileCursorArea(x, y, x + base.getWidth(map.selectedFurnitureDirection) - 1, y + base.getHeight(map.selectedFurnitureDirection) - 1);
	}

	/** Confirms at the cursor as the confirm key does. */
	static void confirm() throws Exception {
		GameHarness.run(() -> Gdx.input.getInputProcessor().keyDown(Keys.ENTER));
		GameHarness.run(() -> Gdx.input.getInputProcessor().keyUp(Keys.ENTER));
		GameHarness.frames(2);
	}

	static int count(String id) throws Exception {
		return on(() -> {
			int n = 0;
			for (FurnitureItem item : map.gameMap.getFurniture().getAll()) {
				n += item.getFurnitureBase().id.equals(id) ? 1 : 0;
			}
			return n;
		});
	}

	@Test
	public void doorsAndWindowsStandAcrossAWallWhereNoneStandsYet() throws Exception {
		assertTrue(allowed("doors", "door", 1, 5, 0)); // across the west wall
		assertFalse(allowed("doors", "door", 5, 5, 0)); // inside the hallway
		assertFalse(allowed("doors", "door", 1, 5, 1)); // along the west wall
		assertFalse(allowed("doors", "door", 6, 1, 3)); // where the level's door stands
		assertTrue(allowed("windows", "window", 7, 1, 3)); // beside it in the same wall

		// The level's own door, lifted, fits back where it stood.
		assertTrue(on(() -> {
			map.startMoveFurniture(map.gameMap.getFurniture().getAllAtLocation(6, 2, 0).first());
			return cursorAt(6, 1) && map.isAllowedTileCursorArea();
		}));
	}

	@Test
	public void wallItemsHangOnAFreeWallSideOutsideDoorways() throws Exception {
		assertTrue(allowed("objects", "wall_clock", 2, 2, 0));
		confirm();
		assertEquals(1, count("wall_clock"));
		assertEquals(FurniturePlacementType.ON_WALL, on(() -> map.gameMap.getFurniture().getAllAtLocation(2, 2, 0).first().getPlacement()));
		assertFalse(allowed("objects", "wall_clock", 2, 2, 0)); // that wall side is taken
		assertTrue(allowed("objects", "wall_clock", 2, 2, 3)); // the tile's other wall
		assertFalse(allowed("objects", "wall_clock", 5, 5, 0)); // no wall
		assertFalse(allowed("objects", "wall_clock", 6, 2, 3)); // the door's wall
		assertTrue(allowed("objects", "wall_clock", 5, 2, 3));
	}

	@Test
	public void floorItemsDoNotLieOnEachOtherAndDoorwaysStayFree() throws Exception {
		assertTrue(allowed("objects", "small_paperwork", 8, 8, 0));
		confirm();
		assertEquals(1, count("small_paperwork"));
		assertFalse(allowed("objects", "water_puddle", 8, 8, 0));
		assertFalse(allowed("lights", "lamp", 6, 2, 0)); // in the doorway
		assertTrue(allowed("lights", "lamp", 7, 2, 0));
	}
}
