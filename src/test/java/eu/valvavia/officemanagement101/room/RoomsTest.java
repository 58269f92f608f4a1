package eu.valvavia.officemanagement101.room;

import static eu.valvavia.officemanagement101.room.FurnitureTest.allowed;
import static eu.valvavia.officemanagement101.room.FurnitureTest.confirm;
import static eu.valvavia.officemanagement101.room.FurnitureTest.count;
import static eu.valvavia.officemanagement101.room.FurnitureTest.on;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.map.Area;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.map.MapScreen;

/**
 * Rooms built in the hallway of a new game of the first campaign (see FurnitureTest): an office
 * (at least 2 x 3) at x 6-7, y 4-6, as the room mode builds it on confirm.
 */
public class RoomsTest {
	private MapScreen map;
	private Rooms rooms;

	@Before
	public void newGame() throws Exception {
		new FurnitureTest().newGame();
		map = FurnitureTest.map;
		rooms = map.gameMap.getRooms();
	}

	/** Drags out the area in the room mode for an office and confirms it. */
	private void buildOffice(int x1, int y1, int x2, int y2) throws Exception {
		GameHarness.run(() -> {
			map.startBuildRoom(map.gameMap.getRoomsLoader().get("office"));
			map.setTileCursorArea(x1, y1, x2, y2);
		});
		confirm();
	}

	@Test
	public void anOfficeIsWalledOffFromTheHallwayAndOverlapsNoOtherRoom() throws Exception {
		assertFalse(allowed("doors", "door", 5, 5, 0));
		buildOffice(6, 4, 7, 6);
		assertEquals(1, rooms.getAll().size);
		assertTrue(on(() -> rooms.getRoomIdAtPosition(7, 6, 0) >= 0 && rooms.getRoomIdAtPosition(5, 5, 0) == Rooms.ROOM_ID_HALLWAY));
		assertTrue(on(() -> map.gameMap.isTileWall(6, 5, 0, Map.WALL_WEST)));

		// Its door goes across the new wall.
		assertTrue(allowed("doors", "door", 5, 5, 0));
		confirm();
		assertEquals(2, count("door"));

		buildOffice(7, 5, 8, 7);
		assertEquals(1, rooms.getAll().size);

		// A row crossing a column overlaps too, though no corner of one lies in the other.
		assertTrue(on(() -> {
			map.startBuildRoom(map.gameMap.getRoomsLoader().get("office"));
			map.tileCursor.clearAreas();
			map.tileCursor.addArea(new Area(6, 8, 8, 8));
			map.tileCursor.addArea(new Area(7, 7, 7, 9));
			return map.tileCursor.areAreasOverlapping();
		}));
	}

	@Test
	public void removingARoomTakesItsWallItemsAndWallsOnly() throws Exception {
		assertTrue(allowed("objects", "wall_clock", 2, 5, 0));
		confirm();
		buildOffice(6, 4, 7, 6);
		assertTrue(allowed("objects", "wall_clock", 6, 5, 0));
		confirm();
		assertEquals(2, count("wall_clock"));

		GameHarness.run(() -> map.removeRoom(rooms.getAll().first()));
		assertEquals(0, rooms.getAll().size);
		assertEquals(1, count("wall_clock"));
		assertTrue(on(() -> map.gameMap.getFurniture().getAllAtLocation(2, 5, 0).size == 1));
		assertFalse(on(() -> map.gameMap.isTileWall(6, 5, 0, Map.WALL_WEST)));
	}
}
