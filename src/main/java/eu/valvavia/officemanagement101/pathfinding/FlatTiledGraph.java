package eu.valvavia.officemanagement101.pathfinding;

import com.badlogic.gdx.ai.pfa.Connection;
import com.badlogic.gdx.ai.pfa.DefaultConnection;
import com.badlogic.gdx.ai.pfa.indexed.IndexedGraph;
import com.badlogic.gdx.utils.Array;

import eu.valvavia.officemanagement101.map.Map;

/**
 * Path graph of a map: one node per tile of every story, and a connection of cost 1 for each step
 * a character can take (GraphicalObject.directionIsWalkable): the neighbour must be a walkable
 * tile, and Map.isTileWalkable(x, y, z, side) must allow leaving this tile on that side, which
 * covers walls, doors, room borders and elevators.
 */
public class FlatTiledGraph implements IndexedGraph<FlatTiledNode> {
    /**
     * Neighbour offsets indexed by the Map.WALL_* side codes: west, north, east, south, story
     * down, story up.
     */
    private static final int[][] SIDE_OFFSETS = {
            {-1, 0, 0}, {0, 1, 0}, {1, 0, 0}, {0, -1, 0}, {0, 0, -1}, {0, 0, 1}};

    private final Map map;
    private FlatTiledNode[] nodes = new FlatTiledNode[0];
    private int width;
    private int height;
    private int stories;

    /**
     * The nodes are built at once so the graph is usable before the first generate().
     */
    public FlatTiledGraph(Map map) {
        this.map = map;
        generate();
    }

    /**
     * Rebuilds all nodes and connections from the map's current size, stories and tiles. Paths
     * found before keep the old nodes.
     */
    public synchronized void generate() {
        int newWidth = map.getWidth();
        int newHeight = map.getHeight();
        int newStories = map.getNumberOfStories();
        FlatTiledNode[] newNodes = new FlatTiledNode[newWidth * newHeight * newStories];
        for (int z = 0; z < newStories; z++) {
            for (int y = 0; y < newHeight; y++) {
                for (int x = 0; x < newWidth; x++) {
                    int index = (z * newHeight + y) * newWidth + x;
                    newNodes[index] = new FlatTiledNode(x, y, z, index);
                }
            }
        }

        for (FlatTiledNode node : newNodes) {
            for (byte side = Map.WALL_WEST; side <= Map.WALL_STORY_UP; side++) {
                int nx = node.x + SIDE_OFFSETS[side][0];
                int ny = node.y + SIDE_OFFSETS[side][1];
                int nz = node.z + SIDE_OFFSETS[side][2];
                if (nx < 0 || nx >= newWidth || ny < 0 || ny >= newHeight || nz < 0 || nz >= newStories) {
                    continue;
                }
                if (map.isTileWalkable(nx, ny, nz) && map.isTileWalkable(node.x, node.y, node.z, side)) {
                    node.connections.add(new DefaultConnection<FlatTiledNode>(node,
                            newNodes[(nz * newHeight + ny) * newWidth + nx]));
                }
            }
        }

        width = newWidth;
        height = newHeight;
        stories = newStories;
        nodes = newNodes;
    }

    /**
     * Returns null for a tile outside the map, which the path finder answers with no path.
     */
    public synchronized FlatTiledNode getNode(int x, int y, int z) {
        if (x < 0 || x >= width || y < 0 || y >= height || z < 0 || z >= stories) {
            return null;
        }
        return nodes[(z * height + y) * width + x];
    }

    @Override
    public int getIndex(FlatTiledNode node) {
        return node.index;
    }

    @Override
    public synchronized int getNodeCount() {
        return nodes.length;
    }

    @Override
    public Array<Connection<FlatTiledNode>> getConnections(FlatTiledNode fromNode) {
        return fromNode.connections;
    }
}
