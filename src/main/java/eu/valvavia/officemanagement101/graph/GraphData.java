/*
 * Holds the input for one graph image: line datasets of x/y points, the x-axis label markers, the
 * y-axis value range and a label suffix for y values. Callers fill it through addDataset and
 * addMarker, and Graphs.generateGraphImage reads every field to lay out the grid, labels and
 * lines.
 */
package eu.valvavia.officemanagement101.graph;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

public class GraphData {

    public Array<GraphDataset> graphDatasets = new Array<>();
    public Array<GraphMarker> xAxisMarkers = new Array<>();
    public float maxValue = 100f;
    public float minValue = 0f;
    public String yAxisMarkerSuffix = "";
    /**
     * Length of the longest dataset added so far. It only ever grows, so removing entries from
     * graphDatasets does not shrink it.
     */
    public int numberOfDataPoints = 0;

    /**
     * Stores the given array itself, not a copy, and raises numberOfDataPoints when this dataset
     * is longer than any earlier one.
     */
    public void addDataset(String name, Vector2 dataset[], Color color) {
        if (dataset.length > numberOfDataPoints) {
            numberOfDataPoints = dataset.length;
        }
        GraphDataset graphDataset = new GraphDataset(name, dataset, color);
        graphDatasets.add(graphDataset);
    }

    /**
     * The arguments run value, shortSuffix, longSuffix, which is the same order GraphMarker's
     * constructor takes.
     */
    public void addMarker (String val, String shortSuffix, String longSuffix) {
        xAxisMarkers.add(new GraphMarker(val, shortSuffix, longSuffix));
    }

    public void clearMarkers() {
        xAxisMarkers.clear();
    }

    public class GraphDataset {
        public Vector2[] dataset;
        public String name;
        public Color color;

        public GraphDataset(String name, Vector2[] dataset, Color color) {
            this.name = name;
            this.dataset = dataset;
            this.color = color;
        }
    }

    public class GraphMarker {
        public String value;
        public String longSuffix;
        public String shortSuffix;

        public GraphMarker (String value, String shortSuffix, String longSuffix) {
            this.value = value;
            this.shortSuffix = shortSuffix;
            this.longSuffix = longSuffix;
        }
    }

}
