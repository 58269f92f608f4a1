package eu.valvavia.officemanagement101.pathfinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ai.pfa.DefaultGraphPath;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.map.FloorSprite;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.map.MapSprite;
import eu.valvavia.officemanagement101.map.MapStory;
import eu.valvavia.officemanagement101.room.Furniture;
import eu.valvavia.officemanagement101.room.Room;
import eu.valvavia.officemanagement101.room.Rooms;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.objenesis.ObjenesisStd;

/**
 * Paths on a real Map of one 8x6 story with walkable floor. Map's constructors load textures,
 * which needs a GL context, so the map is instantiated without them (as Kryo's instantiator
 * strategy can) and given the parts walkability reads: size, story, floor sprite, furniture and
 * room caches. A wall runs along the west side of column 4 for rows 0..3, and walls shut off the
 * corner x 6..7, y 4..5.
 */
public class FlatTiledGraphTest {
    private Map map;

    @Before
    public void buildMap() throws Exception {
        ObjenesisStd objenesis = new ObjenesisStd();
        map = objenesis.newInstance(Map.class);
        setField(Map.class, map, "width", 8);
        setField(Map.class, map, "height", 6);
        setField(Map.class, map, "stories", new Array<MapStory>(MapStory.class));
        ObjectMap<Integer, FloorSprite> floorSprites = new ObjectMap<Integer, FloorSprite>();
        floorSprites.put(1, new FloorSprite(new MapSprite[4][4], true, true, true));
        map.setFloorSprites(floorSprites);
        map.setFurniture(new Furniture(map));
        MapStory story = map.addStory(new MapStory(8, 6, 1, 0));
        Rooms rooms = objenesis.newInstance(Rooms.class);
        setField(Rooms.class, rooms, "rooms", new Array<Room>());
        rooms.setupVariables(map);
        setField(Map.class, map, "rooms", rooms);

        for (int y = 0; y <= 3; y++) {
            story.setWallSprite(4, y, Map.WALL_WEST, 1);
        }
        story.setWallSprite(6, 4, Map.WALL_WEST, 1);
        story.setWallSprite(6, 5, Map.WALL_WEST, 1);
        story.setWallSprite(6, 4, Map.WALL_SOUTH, 1);
        story.setWallSprite(7, 4, Map.WALL_SOUTH, 1);

        FlatTiledGraph graph = new FlatTiledGraph(map);
        setField(Map.class, map, "pathGraph", graph);
        map.pathFinder = new CachingIndexedAStarPathFinder<FlatTiledNode>(graph, true);
        map.heuristic = new TiledManhattanDistance<FlatTiledNode>();
    }

    @Test
    public void pathGoesAroundWall() {
        DefaultGraphPath<FlatTiledNode> path = map.getPath(1, 1, 0, 6, 1, 0);

        // 3 steps up to row 4, 5 across, 3 down: the shortest way around the wall
        assertEquals(12, path.getCount());
        assertNode(1, 1, path.get(0));
        assertNode(6, 1, path.get(path.getCount() - 1));
        for (int i = 1; i < path.getCount(); i++) {
            FlatTiledNode from = path.get(i - 1);
            FlatTiledNode to = path.get(i);
            assertEquals(1, Math.abs(to.x - from.x) + Math.abs(to.y - from.y));
            boolean crossesWall = Math.min(from.x, to.x) == 3 && Math.max(from.x, to.x) == 4 && to.y <= 3;
            assertTrue("step through the wall at " + to.x + "," + to.y, !crossesWall);
        }

        // The second search comes from the cache, with the key Map.write parses
        assertEquals(path.nodes, map.getPath(1, 1, 0, 6, 1, 0).nodes);
        assertTrue(map.pathFinder.getCachedPathKeys().contains("1,1,0,6,1,0", false));
    }

    @Test
    public void noPathIntoClosedArea() {
        assertEquals(0, map.getPath(1, 1, 0, 7, 5, 0).getCount());
        assertEquals(0, map.getPath(6, 4, 0, 1, 1, 0).getCount());
    }

    private static void assertNode(int x, int y, FlatTiledNode node) {
        assertEquals(x, node.x);
        assertEquals(y, node.y);
        assertEquals(0, node.z);
    }

    private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
