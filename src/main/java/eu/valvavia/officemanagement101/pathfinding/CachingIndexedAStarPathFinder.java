package eu.valvavia.officemanagement101.pathfinding;

import com.badlogic.gdx.ai.pfa.Connection;
import com.badlogic.gdx.ai.pfa.GraphPath;
import com.badlogic.gdx.ai.pfa.Heuristic;
import com.badlogic.gdx.ai.pfa.PathFinder;
import com.badlogic.gdx.ai.pfa.PathFinderRequest;
import com.badlogic.gdx.ai.pfa.indexed.IndexedAStarPathFinder;
import com.badlogic.gdx.ai.pfa.indexed.IndexedGraph;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

/**
 * A* over an indexed graph that remembers every node path it found, keyed "x1,y1,z1,x2,y2,z2".
 * The cache is dropped whenever the graph is set again after a rebuild. All methods lock this
 * finder, because characters may search on their own thread while the main thread rebuilds.
 */
public class CachingIndexedAStarPathFinder<N extends FlatTiledNode> implements PathFinder<N> {
    private final boolean calculateMetrics;
    private final ObjectMap<String, Array<N>> cachedPaths = new ObjectMap<String, Array<N>>();
    private IndexedGraph<N> graph;
    private IndexedAStarPathFinder<N> pathFinder;
    private int nodeCount;

    public CachingIndexedAStarPathFinder(IndexedGraph<N> graph, boolean calculateMetrics) {
        this.calculateMetrics = calculateMetrics;
        setGraph(graph);
    }

    /**
     * Starts over with the graph as it is now: node records sized to its node count, no cached
     * paths.
     */
    public synchronized void setGraph(IndexedGraph<N> graph) {
        this.graph = graph;
        nodeCount = graph.getNodeCount();
        pathFinder = new IndexedAStarPathFinder<N>(graph, calculateMetrics);
        cachedPaths.clear();
    }

    /**
     * A graph rebuilt with another size but not yet set again would index past the node records.
     */
    private void checkGraphSize() {
        if (graph.getNodeCount() != nodeCount) {
            setGraph(graph);
        }
    }

    /**
     * The path runs from startNode to endNode, both included. Without a path, or with a null
     * node, outPath stays empty and false is returned.
     */
    @Override
    public synchronized boolean searchNodePath(N startNode, N endNode, Heuristic<N> heuristic, GraphPath<N> outPath) {
        if (startNode == null || endNode == null) {
            return false;
        }
        checkGraphSize();
        String key = startNode.x + "," + startNode.y + "," + startNode.z + "," + endNode.x + "," + endNode.y + "," + endNode.z;
        Array<N> nodes = cachedPaths.get(key);
        if (nodes == null) {
            outPath.clear();
            if (!pathFinder.searchNodePath(startNode, endNode, heuristic, outPath)) {
                return false;
            }
            nodes = new Array<N>(outPath.getCount());
            for (N node : outPath) {
                nodes.add(node);
            }
            cachedPaths.put(key, nodes);
            return true;
        }
        outPath.clear();
        for (N node : nodes) {
            outPath.add(node);
        }
        return true;
    }

    @Override
    public synchronized boolean searchConnectionPath(N startNode, N endNode, Heuristic<N> heuristic, GraphPath<Connection<N>> outPath) {
        if (startNode == null || endNode == null) {
            return false;
        }
        checkGraphSize();
        return pathFinder.searchConnectionPath(startNode, endNode, heuristic, outPath);
    }

    @Override
    public synchronized boolean search(PathFinderRequest<N> request, long timeToRun) {
        checkGraphSize();
        return pathFinder.search(request, timeToRun);
    }

    /**
     * Keys of the cached paths, each six comma-separated ints as Map.write reads them.
     */
    public synchronized Array<String> getCachedPathKeys() {
        return cachedPaths.keys().toArray();
    }
}
