package eu.valvavia.officemanagement101.pathfinding;

import com.badlogic.gdx.ai.pfa.Connection;
import com.badlogic.gdx.utils.Array;

/**
 * One map tile in the path graph: x, y and story z. Characters keep paths made of these nodes, so
 * a node never changes after the graph has built it.
 */
public class FlatTiledNode {
    public final int x;
    public final int y;
    public final int z;
    final int index;
    final Array<Connection<FlatTiledNode>> connections = new Array<Connection<FlatTiledNode>>(6);

    FlatTiledNode(int x, int y, int z, int index) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.index = index;
    }
}
