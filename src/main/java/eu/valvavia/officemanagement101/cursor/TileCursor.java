/*
 * Draws an animated tile-selection cursor on an isometric map and keeps a list of rectangular
 * areas the player marks, with checks on their validity, size, overlap and adjacency. The
 * constructor loads named animations from a JSON preset, each with up to three layers cut from a
 * cursor sprite sheet. update advances the stateTime that every render method samples. Each
 * renderer turns map coordinates into view coordinates with the map's rotation and then applies
 * the same isometric projection. setArea only accepts input while displayArea is set, and
 * setDisplayObject only turns the preview on once an object texture has been given.
 */
package eu.valvavia.officemanagement101.cursor;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.cache.SpriteBatchWrapper;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.map.Area;
import eu.valvavia.officemanagement101.map.FloorSprite;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.settings.Settings;

import java.util.Iterator;

public class TileCursor {
    //Constants
    public static final float MAP_STORY_HEIGHT = 1.125F;
    /**
     * Cursor frames are cut at 32x48 pixels, so a frame drawn one tile unit wide is 48 / 32 = 1.5
     * units tall.
     */
    public static final float TEXTUREREGION_HEIGHT = 1.5F;
    /**
     * The wall modes are read only by isTransparentWall, which returns false for VISIBLE and
     * SMALL_ON_CURSOR_POSITION and true for every other value.
     */
    public static final byte WALL_MODE_VISIBLE = 0;
    public static final byte WALL_MODE_TRANSPARENT = 1;
    public static final byte WALL_MODE_INVISIBLE = 2;
    public static final byte WALL_MODE_SMALL = 3;
    public static final byte WALL_MODE_SMALL_ON_CURSOR_POSITION = 4;
    /**
     * Indexes into the three-slot array stored per animation; a slot stays null when the preset
     * gives no array for that layer.
     */
    public static final byte ANIMATION_LAYER_FLOOR = 0;
    public static final byte ANIMATION_LAYER_NORMAL = 1;
    public static final byte ANIMATION_LAYER_TOP = 2;

    //Fields
    protected JsonValue json;
    /**
     * Object preview grid indexed [row][column], meaning [y offset][x offset] from the cursor's
     * rotated position; setObjectTexture(TextureRegion) wraps a single region as a 1x1 grid.
     */
    protected TextureRegion[][] objectTextureRegion;
    /**
     * Keyed by the name of each top-level entry in the JSON preset.
     */
    protected ObjectMap<String, Animation<TextureRegion>[]> animations;
    /**
     * Slot 0 marks the min/min corner of an area, 1 the max/max corner, 2 the (minX, maxY) corner
     * and 3 the (maxX, minY) corner, as chosen in renderArea.
     */
    protected TextureRegion[] areaArrows;
    /**
     * Alpha 0.75 draws the placed-object preview translucent, so the floor shows through it.
     */
    protected final Color objectTint = new Color(1, 1, 1, 0.75F);
    protected final Color columnTint = new Color(1, 1, 1, 1);
    protected final Color cursorTint = new Color(1, 1, 1, 1);

    /**
     * Tile position of the cursor in unrotated map coordinates; setPosition clamps it to 0..maxX
     * and 0..maxY.
     */
    public float x, y;
    public int maxX, maxY;
    public boolean hidden;
    /**
     * Seconds accumulated by update; all layers and area animations are sampled with it in looping
     * mode, so they stay in step.
     */
    private float stateTime;
    private String currentAnimation;
    public boolean displayObject;
    public boolean displayArea;
    public boolean showArrows;
    private Map map;
    public byte wallMode = WALL_MODE_VISIBLE;
    /**
     * Copied from the map when constructed and afterwards changed only through the setters below;
     * setMap does not resync it. Each draw lifts its sprite by selectedStory * MAP_STORY_HEIGHT.
     */
    private int selectedStory;
    /**
     * Typed backing array so the Area elements can be iterated directly; getAreas hands out this
     * same instance.
     */
    private Array<Area> areas;

    public TileCursor(float x, float y, int maxX, int maxY, Map map) {
        this.x = x;
        this.y = y;
        this.maxX = maxX;
        this.maxY = maxY;
        hidden = false;
        displayObject = false;
        this.map = map;
        showArrows = false;

        selectedStory = map.getSelectedStoryNumber();

        // Each entry of the preset is read as an animation name with an optional frameDuration and
        // optional floor, normal and top arrays of frame indices.
        json = new JsonReader().parse(FileManager.getFileHandle("data/presets/selection_animations.json"));

        Texture texture = FileManager.get("data/spritesheets/cursors.png", Texture.class);
        // Splitting yields rows of 32x48 regions; they are flattened row by row below so the
        // preset can address a frame by one index.
        TextureRegion[][] tmp = TextureRegion.split(texture, 32, 48);
        // Index i * columns + j: with 8 columns, row 2 column 3 becomes 19. The array has one slot
        // beyond the frame count, which stays null.
        TextureRegion[] textureRegion = new TextureRegion[tmp.length * tmp[0].length + 1];
        for (int i = 0; i < tmp.length; i++)
            for (int j = 0; j < tmp[i].length; j++)
                textureRegion[i * tmp[i].length + j] = tmp[i][j];

        animations = new ObjectMap<>();
        // The raw Iterator walks the preset's children, each cast back to JsonValue.
        Iterator iterator = json.iterator();

        while(iterator.hasNext()) {
            JsonValue animationJson = (JsonValue)iterator.next();
            // Three slots, one per ANIMATION_LAYER_* constant.
            Animation<TextureRegion>[] animation = new Animation[3];
            // Entries without frameDuration advance frames every 0.1 seconds.
            float frameDuration = animationJson.getFloat("frameDuration", 0.1F);

            // Each layer is built only when its key holds an array; a missing key or a non-array
            // leaves the slot null, and the render methods then skip that layer.
            if (animationJson.has("floor")) {
                JsonValue floorJson = animationJson.get("floor");
                if (floorJson.isArray()) {
                    TextureRegion[] frames = new TextureRegion[floorJson.size];
                    for (int i = 0; i < floorJson.size; i++)
                        frames[i] = textureRegion[floorJson.getInt(i)];
                    animation[ANIMATION_LAYER_FLOOR] = new Animation<>(frameDuration, frames);
                }
            }

            if (animationJson.has("normal")) {
                JsonValue floorJson = animationJson.get("normal");
                if (floorJson.isArray()) {
                    TextureRegion[] frames = new TextureRegion[floorJson.size];
                    for (int i = 0; i < floorJson.size; i++)
                        frames[i] = textureRegion[floorJson.getInt(i)];
                    animation[ANIMATION_LAYER_NORMAL] = new Animation<>(frameDuration, frames);
                }
            }

            if (animationJson.has("top")) {
                JsonValue floorJson = animationJson.get("top");
                if (floorJson.isArray()) {
                    TextureRegion[] frames = new TextureRegion[floorJson.size];
                    for (int i = 0; i < floorJson.size; i++)
                        frames[i] = textureRegion[floorJson.getInt(i)];
                    animation[ANIMATION_LAYER_TOP] = new Animation<>(frameDuration, frames);
                }
            }

            // An entry with a repeated name replaces the earlier one.
            animations.put(animationJson.name, animation);
        }

        // Starts on the animation chosen in settings; if that name is not loaded, every render
        // method draws nothing until setAnimation picks a known one.
        currentAnimation = Settings.tileSelectionAnimation;

        // Arrows come from fixed indices of the flattened sheet, and each pair of slots shares one
        // frame.
        areaArrows = new TextureRegion[4];
        areaArrows[0] = textureRegion[52]; //HARD CODED way of getting arrows
        areaArrows[1] = textureRegion[52];
        areaArrows[2] = textureRegion[54];
        areaArrows[3] = textureRegion[54];

        // Starts empty, so area queries return false, zero or null until an area is added.
        areas = new Array<>(Area.class);
    }

    public void setMap(Map map) {
        this.map = map;
    }

    public void update(float delta) {
        // Keeps growing without bound; looping getKeyFrame takes it modulo the animation length.
        stateTime += delta;
    }

    public void renderFloor(SpriteBatchWrapper batch) {
        if (!hidden && animations.containsKey(currentAnimation)) {
            Animation<TextureRegion> animation = animations.get(currentAnimation)[ANIMATION_LAYER_FLOOR];
            if (animation != null) {
                TextureRegion currentFrame = animation.getKeyFrame(stateTime, true);
                if (currentFrame != null) {
                    // Rotations 1 and 3 are swapped and 0 and 2 kept before the map's rotation
                    // helpers are called; every renderer and renderObject does the same swap, so
                    // the cursor lines up with the rotated map.
                    byte rotation = map.getRotation();
                    if (rotation == 1)
                        rotation = 3;
                    else if (rotation == 3)
                        rotation = 1;

                    // Rotated tile (4, 2) projects to screen x = 4/2 + 2/2 = 3 and screen y = 2/4
                    // - 4/4 + story * 1.125 + 0.25, which is -0.25 on story 0.
                    float rotationX = Map.getRotationX(x, y, map.getWidth(), map.getHeight(), rotation);
                    float rotationY = Map.getRotationY(x, y, map.getWidth(), map.getHeight(), rotation);

                    // The batch colour is saved and restored around the draw so later sprites are
                    // not tinted.
                    Color oldColor = batch.getColor();
                    batch.setColor(cursorTint);
                    batch.draw(currentFrame,
                            rotationX / 2 + rotationY / 2,
                            rotationY / 4 - rotationX / 4 + selectedStory * MAP_STORY_HEIGHT + 0.25F, // constant in lack of better solution
                            1,
                            TEXTUREREGION_HEIGHT);
                    batch.setColor(oldColor);
                }
            }
        }
    }

    /**
     * Same placement as renderFloor but samples the normal layer; callers decide where it falls
     * among the map's draw passes.
     */
    public void render(SpriteBatchWrapper batch) {
        if (!hidden && animations.containsKey(currentAnimation)) {
            Animation<TextureRegion> animation = animations.get(currentAnimation)[ANIMATION_LAYER_NORMAL];
            if (animation != null) {
                TextureRegion currentFrame = animation.getKeyFrame(stateTime, true);
                if (currentFrame != null) {
                    byte rotation = map.getRotation();
                    if (rotation == 1)
                        rotation = 3;
                    else if (rotation == 3)
                        rotation = 1;

                    float rotationX = Map.getRotationX(x, y, map.getWidth(), map.getHeight(), rotation);
                    float rotationY = Map.getRotationY(x, y, map.getWidth(), map.getHeight(), rotation);

                    Color oldColor = batch.getColor();
                    batch.setColor(cursorTint);
                    batch.draw(currentFrame,
                            rotationX / 2 + rotationY / 2,
                            rotationY / 4 - rotationX / 4 + selectedStory * MAP_STORY_HEIGHT + 0.25F, // constant in lack of better solution
                            1,
                            TEXTUREREGION_HEIGHT);
                    batch.setColor(oldColor);
                }
            }
        }
    }

    /**
     * Same placement as renderFloor but samples the top layer.
     */
    public void renderTop(SpriteBatchWrapper batch) {
        if (!hidden && animations.containsKey(currentAnimation)) {
            Animation<TextureRegion> animation = animations.get(currentAnimation)[ANIMATION_LAYER_TOP];
            if (animation != null) {
                TextureRegion currentFrame = animation.getKeyFrame(stateTime, true);
                if (currentFrame != null) {
                    byte rotation = map.getRotation();
                    if (rotation == 1)
                        rotation = 3;
                    else if (rotation == 3)
                        rotation = 1;

                    float rotationX = Map.getRotationX(x, y, map.getWidth(), map.getHeight(), rotation);
                    float rotationY = Map.getRotationY(x, y, map.getWidth(), map.getHeight(), rotation);

                    Color oldColor = batch.getColor();
                    batch.setColor(cursorTint);
                    batch.draw(currentFrame,
                            rotationX / 2 + rotationY / 2,
                            rotationY / 4 - rotationX / 4 + selectedStory * MAP_STORY_HEIGHT + 0.25F, // constant in lack of better solution
                            1,
                            TEXTUREREGION_HEIGHT);
                    batch.setColor(oldColor);
                }
            }
        }
    }

    /**
     * Called for a single map tile (x, y); draws the part of the object preview covering that tile
     * and returns true only when something was drawn.
     */
    public boolean renderObject(float x, float y, SpriteBatchWrapper batch) {
        if (hidden)
            return false;

        // The preview is anchored at the cursor's own position, not at the tile passed in.
        float objectX = this.x;
        float objectY = this.y;

        byte rotation = map.getRotation();
        if (rotation == 1)
            rotation = 3;
        else if (rotation == 3)
            rotation = 1;

        float rotationX = Map.getRotationX(objectX, objectY, map.getWidth(), map.getHeight(), rotation);
        float rotationY = Map.getRotationY(objectX, objectY, map.getWidth(), map.getHeight(), rotation);

        // In area mode the anchor moves to the first area's lowest rotated corner; when either
        // rotated coordinate is 0 or less, nothing is drawn.
        if (displayArea) {
            if (areas.size <= 0)
                return false;
            Area area = areas.first();  //TODO: should iterate through all

            // just checks for first area point
            float rotationX1 = Map.getRotationX(area.x1, area.y1, map.getWidth(), map.getHeight(), rotation);
            float rotationY1 = Map.getRotationY(area.x1, area.y1, map.getWidth(), map.getHeight(), rotation);
            float rotationX2 = Map.getRotationX(area.x2, area.y2, map.getWidth(), map.getHeight(), rotation);
            float rotationY2 = Map.getRotationY(area.x2, area.y2, map.getWidth(), map.getHeight(), rotation);
            // Rotation can swap which corner is smaller, so the pair is sorted before taking the
            // minimum.
            if (rotationX1 > rotationX2) {
                float tmpX = rotationX1;
                rotationX1 = rotationX2;
                rotationX2 = tmpX;
            }
            if (rotationY1 > rotationY2) {
                float tmpY = rotationY1;
                rotationY1 = rotationY2;
                rotationY2 = tmpY;
            }
            if(rotationX1 > 0 && rotationY1 > 0) {
                rotationX = rotationX1;
                rotationY = rotationY1;
            } else
                return false;
        }

        // Anchor (5, 3) and tile (6, 3) select objectTextureRegion[0][1]; tiles outside the grid
        // or on a null cell draw nothing.
        if (displayObject &&
                objectTextureRegion != null &&
                x >= rotationX && x < rotationX + objectTextureRegion[0].length &&
                y >= rotationY && y < rotationY + objectTextureRegion.length &&
                objectTextureRegion[MathUtils.floor(y - rotationY)][MathUtils.floor(x - rotationX)] != null) {
            //TODO: optimize calculation in if statements for performance
            Color oldColor = batch.getColor();
            batch.setColor(objectTint);
            // Drawn height is the region's pixel height over 32, so a 48-pixel region is 1.5 units
            // tall and a 64-pixel one is 2.
            batch.draw(objectTextureRegion[MathUtils.floor(y - rotationY)][MathUtils.floor(x - rotationX)],
                    x / 2 + y / 2,
                    y / 4 - x / 4 + selectedStory * MAP_STORY_HEIGHT + 0.25F, // constant in lack of better solution
                    1,
                    objectTextureRegion[MathUtils.floor(y - rotationY)][MathUtils.floor(x - rotationX)].getRegionHeight() / 32F); //so that spriteSheet with multiple heights doesn't mess up
            batch.setColor(oldColor);

            return true;
        }
        return false;
    }

    /**
     * Draws, for one tile, the floor frame of every area containing it and returns whether any
     * area did; overlapping areas each draw their frame on the same tile.
     */
    public boolean renderArea(int x, int y, SpriteBatchWrapper batch) {
        if (hidden)
            return false;

        boolean showing = false;

        if (displayArea) {
            Color oldColor = batch.getColor();
            batch.setColor(cursorTint);
            // The rotation is read again for each area and gives the same value inside one call.
            for(Area area : areas) {
                byte rotation = map.getRotation();
                if (rotation == 1)
                    rotation = 3;
                else if (rotation == 3)
                    rotation = 1;

                float rotationX1 = Map.getRotationX(area.x1, area.y1, map.getWidth(), map.getHeight(), rotation);
                float rotationY1 = Map.getRotationY(area.x1, area.y1, map.getWidth(), map.getHeight(), rotation);
                float rotationX2 = Map.getRotationX(area.x2, area.y2, map.getWidth(), map.getHeight(), rotation);
                float rotationY2 = Map.getRotationY(area.x2, area.y2, map.getWidth(), map.getHeight(), rotation);
                if (rotationX1 > rotationX2) {
                    float tmpX = rotationX1;
                    rotationX1 = rotationX2;
                    rotationX2 = tmpX;
                }
                if (rotationY1 > rotationY2) {
                    float tmpY = rotationY1;
                    rotationY1 = rotationY2;
                    rotationY2 = tmpY;
                }

                // Bounds are inclusive on both ends after rotation and sorting.
                if (x >= rotationX1 && x <= rotationX2 && y >= rotationY1 && y <= rotationY2) {
                    // The area's animation name is looked up without a presence check, so it must
                    // name a loaded animation with a floor layer.
                    TextureRegion currentAreaFrame = animations
                            .get(area.getAreaAnimation())[ANIMATION_LAYER_FLOOR]
                            .getKeyFrame(stateTime, true);

                    batch.draw(currentAreaFrame,
                            x / 2F + y / 2F,
                            y / 4F - x / 4F + selectedStory * MAP_STORY_HEIGHT + 0.25F, // constant in lack of better solution
                            1,
                            TEXTUREREGION_HEIGHT);

                    // Corners are tested in order max/max, min/min, (minX, maxY), (maxX, minY); a
                    // one-tile area matches the first test and gets arrow 1.
                    if (showArrows) {
                        if (x == MathUtils.floor(rotationX2) && y == MathUtils.floor(rotationY2)) {
                            batch.draw(areaArrows[1],
                                    x / 2F + y / 2F,
                                    y / 4F - x / 4F + selectedStory * MAP_STORY_HEIGHT + 0.25F, // constant in lack of better solution
                                    1,
                                    TEXTUREREGION_HEIGHT);
                        } else if (x == MathUtils.floor(rotationX1) && y == MathUtils.floor(rotationY1)) {
                            batch.draw(areaArrows[0],
                                    x / 2F + y / 2F,
                                    y / 4F - x / 4F + selectedStory * MAP_STORY_HEIGHT + 0.25F, // constant in lack of better solution
                                    1,
                                    TEXTUREREGION_HEIGHT);
                        } else if (y == MathUtils.floor(rotationY2) && x == MathUtils.floor(rotationX1)) {
                            batch.draw(areaArrows[2],
                                    x / 2F + y / 2F,
                                    y / 4F - x / 4F + selectedStory * MAP_STORY_HEIGHT + 0.25F, // constant in lack of better solution
                                    1,
                                    TEXTUREREGION_HEIGHT);
                        } else if (y == MathUtils.floor(rotationY1) && x == MathUtils.floor(rotationX2)) {
                            batch.draw(areaArrows[3],
                                    x / 2F + y / 2F,
                                    y / 4F - x / 4F + selectedStory * MAP_STORY_HEIGHT + 0.25F, // constant in lack of better solution
                                    1,
                                    TEXTUREREGION_HEIGHT);
                        }
                    }

                    showing = true;
                }
            }
            // Restored once after all areas, since the tint is the same for each.
            batch.setColor(oldColor);
        }

        return showing;
    }

    public int getSelectedStoryNumber() {
        return selectedStory;
    }

    /**
     * No bounds are applied; the stored value is returned as is.
     */
    public int setSelectedStoryNumber(int selectedStory) {
        this.selectedStory = selectedStory;
        return this.selectedStory;
    }

    public int decreaseSelectedStory() {
        return setSelectedStoryNumber(this.selectedStory - 1);
    }

    public int increaseSelectedStory() {
        return setSelectedStoryNumber(this.selectedStory + 1);
    }

    public boolean isTransparentWall(int x, int y) {
        //TODO: optimize
        if (wallMode == WALL_MODE_VISIBLE || wallMode == WALL_MODE_SMALL_ON_CURSOR_POSITION) {
            if (Gdx.app.getType() != Application.ApplicationType.Desktop)
                return false;

            return false;
        }
        return true;
    }

    public boolean isTransparentCeiling(int x, int y) {
        //TODO: optimize
        if (displayArea) {
            boolean isTransparentCeiling = false;

            for(Area area : areas) {
                // In area mode the result is true when any area matches the tile.
                if (x >= area.x1 - 1 && x <= area.x2 && y >= area.y1 && y <= area.y2 + 1) {
                    isTransparentCeiling = true;
                }
            }
            return isTransparentCeiling;
        } else if (this.x >= x && this.x <= x + 1 && this.y >= y - 1 && this.y <= y) {
            return true;
        }

        return false;
    }

    /**
     * Replaces any earlier grid; displayObject keeps its value.
     */
    public void setObjectTexture(TextureRegion textureRegion) {
        objectTextureRegion = new TextureRegion[1][1];
        objectTextureRegion[0][0] = textureRegion;
    }

    public void setObjectTexture(TextureRegion[][] textureRegion) {
        objectTextureRegion = textureRegion;
    }

    /**
     * Stays false while no object texture is set, whatever is asked.
     */
    public boolean setDisplayObject(boolean displayObject) {
        if (objectTextureRegion != null && displayObject)
            this.displayObject = true;
        else
            this.displayObject = false;

        return this.displayObject;
    }

    /**
     * Clamping runs before the null check, but the position is stored only when a map is set.
     */
    public void setPosition(int x, int y) {
        if (x < 0)
            x = 0;
        if (x > maxX)
            x = maxX;
        if (y < 0)
            y = 0;
        if (y > maxY)
            y = maxY;

        if (map != null) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Coordinates are clamped to 1..maxX-1 for x and 1..maxY for y, then sorted so the stored area
     * has x <= x2 and y <= y2. With maxX 10, (-3, 12) becomes (1, 9).
     */
    public boolean setArea(int x, int y, int x2, int y2) {
        if (!displayArea)
            return false;

        if (x <= 0)
            x = 1;
        if (x >= maxX)
            x = maxX - 1;
        if (y <= 0)
            y = 1;
        if (y > maxY)
            y = maxY;
        if (x2 <= 0)
            x2 = 1;
        if (x2 >= maxX)
            x2 = maxX - 1;
        if (y2 <= 0)
            y2 = 1;
        if (y2 > maxY)
            y2 = maxY;

        if (x2 < x) {
            int x_tmp = x;
            x = x2;
            x2 = x_tmp;
        }
        if (y2 < y) {
            int y_tmp = y;
            y = y2;
            y2 = y_tmp;
        }

        // Each successful call appends a new area; nothing removes earlier ones except clearAreas.
        areas.add(new Area(x, y, x2, y2));
        return true;
    }

    /**
     * Same clamping and sorting as the four-argument version, but writes the bounds into the given
     * area instead of adding one.
     */
    public boolean setArea(int x, int y, int x2, int y2, Area area) {
        if (!displayArea)
            return false;

        if (x <= 0)
            x = 1;
        if (x >= maxX)
            x = maxX - 1;
        if (y <= 0)
            y = 1;
        if (y > maxY)
            y = maxY;
        if (x2 <= 0)
            x2 = 1;
        if (x2 >= maxX)
            x2 = maxX - 1;
        if (y2 <= 0)
            y2 = 1;
        if (y2 > maxY)
            y2 = maxY;

        if (x2 < x) {
            int x_tmp = x;
            x = x2;
            x2 = x_tmp;
        }
        if (y2 < y) {
            int y_tmp = y;
            y = y2;
            y2 = y_tmp;
        }

        area.set(x, y, x2, y2);
        return true;
    }

    public void addArea(Area area) {
        areas.add(area);
    }

    public void clearAreas() {
        areas.clear();
    }

    /**
     * Needs area mode and at least one area; one failing area makes the whole set invalid.
     */
    public boolean areAreasValid() {
        if (!displayArea)
            return false;

        if (areas.size <= 0)
            return false;

        boolean areasValid = true;
        for(Area area : areas) {
            if(!isAreaValid(area))
                areasValid = false;
        }
        return areasValid;
    }

    /**
     * An area is valid only when every tile in it has a buildable floor sprite on the map's
     * selected story, which may differ from the cursor's selectedStory.
     */
    public boolean isAreaValid(Area area) {
        if (!displayArea)
            return false;

        // The all-zero bounds are rejected before any tiles are scanned.
        if (area.x1 == 0 && area.x2 == 0 && area.y1 == 0 && area.y2 == 0)
            return false;

        for (int x = MathUtils.floor(area.x1); x <= area.x2; x++) {
            for (int y = MathUtils.floor(area.y2); y >= area.y1; y--) {
                FloorSprite floorSprite = map.getFloorSprite(x, y, map.getSelectedStoryNumber());
                if (floorSprite == null)
                    return false;
                if (!floorSprite.isBuildable())
                    return false;
            }
        }
        return true;
    }

    /**
     * Checks that the bounding box of all areas fits dimension1 x dimension2 in either orientation
     * and that the areas cover at least that many tiles together.
     */
    public boolean compareAreaDimensions(int dimension1, int dimension2) {
        if (areas.size <= 0)
            return false;

        // Minimum and maximum start at the first area's x1, y1 and grow over both corners of every
        // area.
        int minX = areas.first().x1;
        int minY = areas.first().y1;
        int maxX = minX, maxY = minY;
        for (Area area : areas) {
            if (area.x1 < minX)
                minX = area.x1;
            if (area.x2 < minX)
                minX = area.x2;
            if (area.y1 < minY)
                minY = area.y1;
            if (area.y2 < minY)
                minY = area.y2;
            if (area.x1 > maxX)
                maxX = area.x1;
            if (area.x2 > maxX)
                maxX = area.x2;
            if (area.y1 > maxY)
                maxY = area.y1;
            if (area.y2 > maxY)
                maxY = area.y2;
        }

        // Areas (1,1,3,2) and (4,1,4,2) span 4x2; for dimensions 2 and 4 the turned fit passes and
        // the sizes 6 + 2 = 8 meet 2 * 4.
        if ((maxX - minX + 1 >= dimension1 && maxY - minY + 1 >= dimension2) ||
                (maxX - minX + 1 >= dimension2 && maxY - minY + 1 >= dimension1))
            return getAreaSize() >= dimension1 * dimension2;
        else
            return false;
    }

    /**
     * Single-area variant: compares only the extent, either orientation, without a tile count.
     */
    public boolean compareAreaDimensions(Area area, int dimension1, int dimension2) {
        if ((area.x2 - area.x1 + 1 >= dimension1 && area.y2 - area.y1 + 1 >= dimension2) ||
                (area.x2 - area.x1 + 1 >= dimension2 && area.y2 - area.y1 + 1 >= dimension1))
            return true;
        else
            return false;
    }

    public int getAreaSize() {
        int size = 0;
        for(Area area : areas){
            size += getAreaSize(area);
        }

        return size;
    }
    /**
     * Inclusive bounds count both edges: (2,3)-(4,5) gives 3 * 3 = 9 tiles.
     */
    public int getAreaSize(Area area) {
        return MathUtils.floor(area.x2 - area.x1 + 1) * MathUtils.floor(area.y2 - area.y1 + 1);
    }

    /**
     * Returns the first area in list order containing the tile, or null when none does.
     */
    public Area getAreaAt(int x, int y) {
        for(Area area : areas){
            if (x >= area.x1 && x <= area.x2 && y >= area.y1 && y <= area.y2) {
                return area;
            }
        }

        return null;
    }

    public boolean isInArea(int x, int y) {
        for (Area area :areas) {
            if (isInArea(area, x, y))
                return true;
        }

        return false;
    }

    public boolean isInArea(Area area, int x, int y) {
        if (x >= area.x1 && x <= area.x2 && y >= area.y1 && y <= area.y2) {
            return true;
        }

        return false;
    }

    public Array<Area> getAreas() {
        return areas;
    }

    public boolean areAreasOverlapping() {
        // The snapshot copy gives an inner iteration separate from the outer loop over areas.
        SnapshotArray<Area> array = new SnapshotArray<>(areas);
        for(Area areaA : areas){
            for(Area areaB : array) {
                if(areaA != areaB) {
                    // A pair counts as overlapping when their inclusive bounds intersect on both
                    // axes. Because every ordered pair is visited, the corners of B are tested
                    // against A too.
                    if (areaA.x1 <= areaB.x2 && areaA.x2 >= areaB.x1 &&
                            areaA.y1 <= areaB.y2 && areaA.y2 >= areaB.y1) {
                        return true;
                    } else if (areaA.x2 >= areaB.x1 && areaA.y1 >= areaB.y1 &&
                            areaA.x2 <= areaB.x2 && areaA.y1 <= areaB.y2) {
                        return true;
                    } else if (areaA.x1 >= areaB.x1 && areaA.y2 >= areaB.y1 &&
                            areaA.x1 <= areaB.x2 && areaA.y2 <= areaB.y2) {
                        return true;
                    } else if (areaA.x2 >= areaB.x1 && areaA.y2 >= areaB.y1 &&
                            areaA.x2 <= areaB.x2 && areaA.y2 <= areaB.y2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each area must share an edge with at least one other area: one side exactly one tile past
     * the other's opposite side, with a corner coordinate inside the other's span on the other
     * axis.
     */
    public boolean areAreasConnected() {
        if(areas.size <= 0)
            return false;

        if(areas.size == 1)
            return true;

        // Identity comparison below skips pairing an area with itself.
        SnapshotArray<Area> array = new SnapshotArray<>(areas);
        for(Area areaA : areas){
            boolean connected = false;
            for(Area areaB : array) {
                if(areaA != areaB) {
                    // A: (1,1,3,2) and B: (1,3,2,4) connect because A.x1 = 1 lies in 1..2 and A.y2
                    // = 2 equals B.y1 - 1.
                    if (connected) {
                        break;
                    } else if (areaA.x1 >= areaB.x1 && areaA.x1 <= areaB.x2 && (areaA.y1 == areaB.y2 + 1 || areaA.y2 == areaB.y1 - 1)) {
                        connected = true;
                        break;
                    } else if (areaA.x2 >= areaB.x1 && areaA.x2 <= areaB.x2 && (areaA.y1 == areaB.y2 + 1 || areaA.y2 == areaB.y1 - 1)) {
                        connected = true;
                        break;
                    } else if (areaA.y1 >= areaB.y1 && areaA.y1 <= areaB.y2 && (areaA.x1 == areaB.x2 + 1 || areaA.x2 == areaB.x1 - 1)) {
                        connected = true;
                        break;
                    } else if (areaA.y2 >= areaB.y1 && areaA.y2 <= areaB.y2 && (areaA.x1 == areaB.x2 + 1 || areaA.x2 == areaB.x1 - 1)) {
                        connected = true;
                        break;
                    } else if (areaB.x1 >= areaA.x1 && areaB.x1 <= areaA.x2 && (areaA.y1 == areaB.y2 + 1 || areaA.y2 == areaB.y1 - 1)) {
                        connected = true;
                        break;
                    } else if (areaB.x2 >= areaA.x1 && areaB.x2 <= areaA.x2 && (areaA.y1 == areaB.y2 + 1 || areaA.y2 == areaB.y1 - 1)) {
                        connected = true;
                        break;
                    } else if (areaB.y1 >= areaA.y1 && areaB.y1 <= areaA.y2 && (areaA.x1 == areaB.x2 + 1 || areaA.x2 == areaB.x1 - 1)) {
                        connected = true;
                        break;
                    } else if (areaB.y2 >= areaA.y1 && areaB.y2 <= areaA.y2 && (areaA.x1 == areaB.x2 + 1 || areaA.x2 == areaB.x1 - 1)) {
                        connected = true;
                        break;
                    }
                }
            }
            // One area with no neighbour makes the whole set fail.
            if(!connected)
                return false;
        }
        return true;
    }

    /**
     * Unknown names fall back to the animation chosen in settings.
     */
    public void setAnimation(String newAnimation) {
        if (animations.containsKey(newAnimation))
            currentAnimation = newAnimation;
        else
            currentAnimation = Settings.tileSelectionAnimation;
    }

    /**
     * Every area gets the same name; unknown names are replaced by "invalid", which renderArea
     * then looks up.
     */
    public void setAreaAnimation(String newAnimation) {
        if (animations.containsKey(newAnimation))
            for(Area area : areas)
                area.setAreaAnimation(newAnimation);
        else
            for(Area area : areas)
                area.setAreaAnimation("invalid");
    }

    public float getSelectionYOffset() {
        // Converts a pixel offset from settings into tile units: 8 pixels give 8 / 32 = 0.25.
        return 1F / 32F * Settings.tileSelectionYOffset;
    }

    public void dispose() {
    }
}
