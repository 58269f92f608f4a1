package eu.valvavia.officemanagement101.pathfinding;

import com.badlogic.gdx.ai.pfa.Heuristic;

/**
 * Number of steps between two tiles when every step moves one tile or one story. It never
 * overestimates with steps of cost 1, so A* still finds the shortest path.
 */
public class TiledManhattanDistance<N extends FlatTiledNode> implements Heuristic<N> {
    @Override
    public float estimate(N node, N endNode) {
        return Math.abs(endNode.x - node.x) + Math.abs(endNode.y - node.y) + Math.abs(endNode.z - node.z);
    }
}
