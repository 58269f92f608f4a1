/*
 * Renders a GraphData into a new Texture. It draws offscreen through a FrameBuffer and reads the
 * pixels back. generateGraphImage lays out the grid, the axes and the value labels. It then draws
 * each dataset with drawLine, and drawSpline is a smoothed alternative to it. The ShapeRenderer,
 * SpriteBatch and FrameBuffer are created per call and disposed before returning, so only the
 * returned texture outlives the call.
 */
package eu.valvavia.officemanagement101.graph;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.CatmullRomSpline;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.ScreenUtils;

import eu.valvavia.officemanagement101.skin.UiSkin;

public class Graphs {

    /**
     * The caller owns the returned texture. A GL context must be current, because a framebuffer is
     * created and bound here.
     */
    public static Texture generateGraphImage(GraphData graphData, int width, int height, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight) {
        Texture graphTexture = new Texture(width, height, Pixmap.Format.RGBA8888);

        BitmapFont font = UiSkin.skin.getFont("default");
        font.setColor(0f, 0f, 0f, 1f);
        // Height of the band under the plot that holds the x-axis labels. Every plot y coordinate
        // is shifted up by paddingBottom + fontHeight.
        int fontHeight = MathUtils.ceil(font.getCapHeight()) + 1;


        // Create sprite batch & camera for framebuffer
        Matrix4 projectionMatrix = new Matrix4();
        // The projection is flipped on y by scale(1, -1, 1), so drawing coordinates 0..height
        // still fall inside the view.
        projectionMatrix.setToOrtho2D(0, -height, width * 2, height).scale(1, -1, 1);
        // Create framebuffer
        FrameBuffer frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, width * 2, height, false);

        ShapeRenderer shapeRenderer = new ShapeRenderer();
        shapeRenderer.setProjectionMatrix(projectionMatrix);

        SpriteBatch spriteBatch = new SpriteBatch();
        spriteBatch.setProjectionMatrix(projectionMatrix);

        frameBuffer.begin();
        Gdx.gl.glClearColor(1, 1, 1, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        spriteBatch.begin();
        //Draw graph background
        spriteBatch.draw(UiSkin.skin.getRegion("graph_bg"), 0, 0);

        //Draw map image
        TextureRegion mapBgTextureRegion = UiSkin.skin.getRegion("world_map");
        spriteBatch.draw(mapBgTextureRegion, width / 2 - mapBgTextureRegion.getRegionWidth() / 2, height / 2 - mapBgTextureRegion.getRegionHeight() / 2);

        spriteBatch.end();

        //graph
        int nrOfGraphPoints = graphData.numberOfDataPoints - 1;
        // Pixels per data point step. For example, width 400 with 20 px padding on each side and
        // 10 points gives floor(360 / 9) = 40.
        int widthBetweenPoints = MathUtils.floor((float) (width - paddingLeft - paddingRight) / nrOfGraphPoints);
        //ensure readability
        int groupedPoints = 1;
        // Groups points until one grid column is wider than 15 px. With a spacing of 4 px this
        // gives 4, 8, 12, 16, so 4 points per column. The check for a spacing above 0 stops the
        // loop from never ending when the spacing is 0.
        while (widthBetweenPoints > 0 && widthBetweenPoints * groupedPoints <= 15) {
            groupedPoints++;
        }

        float maxDatavalue = graphData.maxValue;
        float minDatavalue = graphData.minValue;

        // Pixels per value unit. For example, height 300, paddings 20 and 20 and a font band of 10
        // over the range 0..100 give 250 / 101 ≈ 2.475.
        float heightBetweenValues = (height - paddingTop - paddingBottom - fontHeight) / ((maxDatavalue - minDatavalue) + 1);
        // Moves the baseline so minValue lands on the x axis. For example, minValue -10 with 2.475
        // px per unit lifts every data point by 24.75 px.
        float yOffset = -minDatavalue * heightBetweenValues;

        int verticalSections = 10;
        // Reduces the number of horizontal sections until each band is at least fontHeight + 6 px
        // tall, keeping a count that divides maxValue. With 1 px per unit and range 0..100, 10
        // sections give 10 px, which is too tight. The count then steps 9, 8, 7, 6 down to 5, the
        // first divisor of 100, which gives 20 px bands.
        while (heightBetweenValues * ((maxDatavalue - minDatavalue) / verticalSections) < fontHeight + 6) {
            verticalSections--;
            while (maxDatavalue % verticalSections != 0) {
                verticalSections--;
            }
        }

        //draw sections
        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        shapeRenderer.setColor(0.6f, 0.6f, 0.6f, 1f);
        for (int i = 1; i <= verticalSections; i++) {
            // Horizontal grid lines, measured from the label band without yOffset, at floored
            // heights.
            shapeRenderer.line(paddingLeft, MathUtils.floor(heightBetweenValues * ((maxDatavalue - minDatavalue) / verticalSections) * i) + paddingBottom + fontHeight, width - paddingRight, MathUtils.floor(heightBetweenValues * ((maxDatavalue - minDatavalue) / verticalSections) * i) + paddingBottom + fontHeight);
        }
        // One vertical grid line per group of points, starting at the y axis.
        for (int i = 0; i <= MathUtils.floor(((float) nrOfGraphPoints) / groupedPoints); i++) {
            shapeRenderer.line(i * widthBetweenPoints * groupedPoints + paddingLeft, paddingBottom + fontHeight, i * widthBetweenPoints * groupedPoints + paddingLeft, height - paddingTop);
        }

        shapeRenderer.setColor(0.4f, 0.4f, 0.4f, 1f);
        // The zero line is drawn only when the range goes below zero. Its height is just the
        // baseline plus yOffset.
        if (minDatavalue < 0) {
            shapeRenderer.line(paddingLeft, 0 * heightBetweenValues + paddingBottom + fontHeight + yOffset, width - paddingRight, 0 * heightBetweenValues + paddingBottom + fontHeight + yOffset);
        }
        shapeRenderer.line(paddingLeft, paddingBottom + fontHeight, width - paddingRight, paddingBottom + fontHeight);
        shapeRenderer.line(paddingLeft, paddingBottom + fontHeight, paddingLeft, height - paddingTop);

        //draw points
        for (GraphData.GraphDataset dataset : graphData.graphDatasets) {
            shapeRenderer.setColor(dataset.color);
            // Dataset x values are scaled by widthBetweenPoints, so they are expected as point
            // indices, while y values are in data units.
            drawLine(shapeRenderer, dataset.dataset, paddingLeft, paddingBottom + fontHeight + yOffset, widthBetweenPoints, heightBetweenValues);
        }
        shapeRenderer.end();

        //draw labels
        spriteBatch.begin();
        //bottom
        if (graphData.xAxisMarkers != null) {
            String previousSuffix = "";
            String markerText = "";
            // Labels every groupedPoints-th marker. The long suffix is added only when it differs
            // from the last one shown. A label wider than one point step falls back to the short
            // suffix and then to the bare value.
            for (int i = 0; i < graphData.xAxisMarkers.size; i += groupedPoints) {
                markerText = graphData.xAxisMarkers.get(i).value;
                if (!graphData.xAxisMarkers.get(i).longSuffix.equals(previousSuffix)) {
                    previousSuffix = graphData.xAxisMarkers.get(i).longSuffix;
                    markerText = graphData.xAxisMarkers.get(i).value + " " + graphData.xAxisMarkers.get(i).longSuffix;
                    GlyphLayout layout = new GlyphLayout(font, markerText);
                    if (layout.width > widthBetweenPoints) {
                        markerText = graphData.xAxisMarkers.get(i).value + " " + graphData.xAxisMarkers.get(i).shortSuffix;
                        layout.setText(font, markerText);
                        if (layout.width > widthBetweenPoints) {
                            markerText = graphData.xAxisMarkers.get(i).value;
                        }
                    }
                }
                // Because i already advances by groupedPoints, i * widthBetweenPoints lines each
                // label up with its grid column.
                font.draw(spriteBatch, markerText, i * widthBetweenPoints + paddingLeft - 2, paddingBottom + fontHeight - 1);
            }
        }
        //left
        for (int i = 1; i <= verticalSections; i++) {
            // Label text is floor(minValue) plus the floored section step. For example, 0..100
            // with 5 sections gives 20, 40, 60, 80, 100.
            font.draw(spriteBatch, Integer.toString(MathUtils.floor(minDatavalue) + MathUtils.floor(((maxDatavalue - minDatavalue) / verticalSections) * i)) + graphData.yAxisMarkerSuffix, paddingLeft + 1, MathUtils.floor(heightBetweenValues * ((maxDatavalue - minDatavalue) / verticalSections) * i) + paddingBottom + fontHeight - 1);
        }
        spriteBatch.end();


        //Get framebuffer pixmap and convert to texture
        Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(0, 0, width, height);
        frameBuffer.end();
        graphTexture.draw(pixmap, 0, 0);

        // The pixmap has already been copied into the texture, so all the temporary rendering
        // objects can be released.
        pixmap.dispose();
        frameBuffer.dispose();
        shapeRenderer.dispose();
        spriteBatch.dispose();

        return graphTexture;
    }

    /**
     * These overloads fill in a position of 0,0 and multipliers of 1 for the full drawSpline.
     */
    public static void drawSpline(ShapeRenderer shapeRenderer, Vector2[] dataSet, int precision) {
        drawSpline(shapeRenderer, dataSet, 0, 0, precision, 1, 1);
    }

    public static void drawSpline(ShapeRenderer shapeRenderer, Vector2[] dataSet, int precision, float xMultiplier) {
        drawSpline(shapeRenderer, dataSet, 0, 0, precision, xMultiplier, 1);
    }

    public static void drawSpline(ShapeRenderer shapeRenderer, Vector2[] dataSet, int precision, float xMultiplier, float yMultiplier) {
        drawSpline(shapeRenderer, dataSet, 0, 0, precision, xMultiplier, yMultiplier);
    }

    /**
     * The first and last points are repeated because a non-continuous Catmull-Rom spline only
     * spans its inner control points, and the repeats make the curve reach both real ends. The
     * curve is sampled at t = i / (precision - 1), so precision 5 samples t = 0, 0.25, 0.5, 0.75,
     * 1 and draws 4 segments. A precision below 2 draws nothing. Scaled y values below 0 are
     * clamped to 0 before the offset is added.
     */
    public static void drawSpline(ShapeRenderer shapeRenderer, Vector2[] dataSet, float xpos, float ypos, int precision, float xMultiplier, float yMultiplier) {
        if (dataSet.length > 0) {
            Vector2[] ajdustedDataset = new Vector2[dataSet.length + 2];
            ajdustedDataset[0] = new Vector2(dataSet[0].x, dataSet[0].y);
            for (int i = 0; i < dataSet.length; i++) {
                ajdustedDataset[i + 1] = new Vector2(dataSet[i].x, dataSet[i].y);
            }
            ajdustedDataset[ajdustedDataset.length - 1] = new Vector2(dataSet[dataSet.length - 1].x, dataSet[dataSet.length - 1].y);

            CatmullRomSpline<Vector2> catmull = new CatmullRomSpline<>(ajdustedDataset, false);
            Vector2 out = new Vector2();
            Vector2 out2 = new Vector2();
            for (int i = 0; i < precision - 1; i++) {
                // Sample the spline at equally spaced steps given by precision.
                catmull.valueAt(out, (float) i / (precision - 1));
                out.x = out.x * xMultiplier;
                out.y = out.y * yMultiplier;
                if (out.y < 0) {
                    out.y = 0;
                }
                out.x += xpos;
                out.y += ypos;

                catmull.valueAt(out2, (float) (i + 1) / (precision - 1));
                out2.x = out2.x * xMultiplier;
                out2.y = out2.y * yMultiplier;
                if (out2.y < 0) {
                    out2.y = 0;
                }
                out2.x += xpos;
                out2.y += ypos;
                shapeRenderer.line(out, out2);
            }
        }
    }

    /**
     * Joins each pair of neighbouring points with a straight segment after scaling and offsetting
     * them. A single point draws nothing, and unlike drawSpline, negative values are not clamped.
     */
    public static void drawLine(ShapeRenderer shapeRenderer, Vector2[] dataSet, float xpos, float ypos, float xMultiplier, float yMultiplier) {
        if (dataSet.length > 0) {
            for (int i = 0; i < dataSet.length - 1; i++) {
                shapeRenderer.line(dataSet[i].x * xMultiplier + xpos, dataSet[i].y * yMultiplier + ypos, dataSet[i + 1].x * xMultiplier + xpos, dataSet[i + 1].y * yMultiplier + ypos);
            }
        }
    }

}
