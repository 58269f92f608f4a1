/*
 * Holds a tile-based, multi-story map: its stories of tiles, the keyed registries of spritesheets,
 * floor sprites and wall sprites, the special locations, and the rooms, furniture and characters
 * that are built with the map as their owner. update advances rooms, furniture and characters each
 * frame and, at a fixed interval, rebuilds a per-tile RGB lighting grid on a worker thread, then
 * hands the finished grid to the render thread through Gdx.app.postRunnable. Walkability and wall
 * queries combine floor sprites, room ids, wall sprites, furniture and elevator locations, and
 * they back the path graph and the A* path finders. The map is saved and loaded both as JSON and
 * as a Kryo stream whose write and read orders must match exactly. Rotation is only a view
 * transform applied to coordinates; stored tiles never move.
 */
package eu.valvavia.officemanagement101.map;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ai.pfa.DefaultGraphPath;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.badlogic.gdx.utils.SerializationException;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.Version;
import eu.valvavia.officemanagement101.character.Characters;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.pathfinding.CachingIndexedAStarPathFinder;
import eu.valvavia.officemanagement101.pathfinding.FlatTiledGraph;
import eu.valvavia.officemanagement101.pathfinding.FlatTiledNode;
import eu.valvavia.officemanagement101.pathfinding.TiledManhattanDistance;
import eu.valvavia.officemanagement101.room.Furniture;
import eu.valvavia.officemanagement101.room.FurnitureBase;
import eu.valvavia.officemanagement101.room.FurnitureItem;
import eu.valvavia.officemanagement101.room.Room;
import eu.valvavia.officemanagement101.room.Rooms;
import eu.valvavia.officemanagement101.room.RoomsLoader;
import eu.valvavia.officemanagement101.saving.SaveLoad;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements both serialization interfaces: the libGDX Json pair feeds loadFromJsonFile and
 * saveToJsonFile, and the Kryo pair writes and reads a binary stream in a fixed field order with
 * checks on the save version.
 */
public class Map implements Json.Serializable, KryoSerializable {

    public static final boolean BACKGROUND_PATHFINDER_ENABLED = false;

    // Map constants
    public static final int MAP_MAX_X = 1000;
    public static final int MAP_MAX_Y = 1000;
    public static final int MAP_MAX_Z = 100;
    public static final float MAP_TILE_SIZE = 32f;
    public static final float MAP_STORY_HEIGHT = 36f;

    // Rotation enums
    public static final byte ROTATION_0_DEGREES = 0;
    /**
     * Quarter turns clockwise, kept in the range 0 to 3 by setRotation's modulo. The same values
     * also serve as the direction index passed to FloorSprite.getMapSprite, as the Kryo fix-up for
     * older saves shows.
     */
    public static final byte ROTATION_90_DEGREES = 1;
    public static final byte ROTATION_180_DEGREES = 2;
    public static final byte ROTATION_270_DEGREES = 3;

    /**
     * Sides of a tile (0 to 3) plus moves to the story below or above (4 and 5). Values 0 and 1
     * double as indexes into a wall sprite's two-entry left and top arrays, and 0 to 3 are also
     * the directions accepted by shiftMap.
     */
    public static final byte WALL_WEST = 0;
    public static final byte WALL_NORTH = 1;
    public static final byte WALL_EAST = 2;
    public static final byte WALL_SOUTH = 3;
    public static final byte WALL_STORY_DOWN = 4;
    public static final byte WALL_STORY_UP = 5;

    /**
     * Keys of specialLocations. Elevator locations gate story changes in the directional
     * isTileWalkable; any other integer can also be used as a type.
     */
    public static final int SPECIAL_LOCATION_MAP_ENTRANCE = 0;
    public static final int SPECIAL_LOCATION_BUILDING_ENTRANCE = 1;
    public static final int SPECIAL_LOCATION_ELEVATOR = 2;
    public static final int SPECIAL_LOCATION_BOSS_POSITION = 4;

    /**
     * Compared against the delta accumulated in update; once reached, the daylight value is
     * checked again and the timer restarts.
     */
    public static final float LIGHTING_UPDATE_INTERVAL = 1.5f;

    // Map data

    private Array<MapStory> stories;
    private ObjectMap<Integer, FloorSprite> floorSprites;
    /**
     * Dense array indexed by floor sprite key, sized as one past a key taken from floorSprites;
     * null means it has to be rebuilt, and setFloorSprites and addFloorSprite reset it to null.
     */
    private FloorSprite[] floorSpriteCache;
    private ObjectMap<Integer, WallSprite> wallSprites;
    private ObjectMap<Integer, Spritesheet> spritesheets;
    /**
     * Dense array indexed by spritesheet key, built lazily in getSpritesheet so lookups become
     * array accesses; setting it to null forces a rebuild on the next lookup after sheets change.
     */
    private Spritesheet[] spriteSheetCache;
    private int width;
    private int height;
    // Floor sprite which is drawn to the whole map as background
    private int backgroundFloorSprite;
    private int groundStory;
    /**
     * Current view rotation, one of the ROTATION constants; changed only through setRotation,
     * which also re-sorts the furniture position cache.
     */
    private byte rotation = ROTATION_0_DEGREES;
    /**
     * Index into stories; setSelectedStoryNumber clamps it to a valid index.
     */
    private int selectedStory = 0;
    /**
     * Special location type mapped to its positions. The lookup methods create an empty list for
     * an unknown type, so this map gains keys just from queries.
     */
    private ObjectMap<Integer, Array<Position>> specialLocations;

    // Furniture, buildings, etc.
    private Rooms rooms;
    private RoomsLoader roomsLoader;
    private Furniture furniture;
    private Characters characters;

    // Game
    private FlatTiledGraph pathGraph;
    /**
     * Both finders are created over the same path graph, but generatePathGraph rebinds only
     * pathFinder, and only pathFinder's cached keys are written to the Kryo stream.
     */
    public CachingIndexedAStarPathFinder pathFinder;
    public CachingIndexedAStarPathFinder backupPathFinder;
    public TiledManhattanDistance<FlatTiledNode> heuristic;
    private Thread pathCachingThread;
    /**
     * Path keys are strings of six comma-separated integers; the Kryo write splits each one and
     * writes the six numbers.
     */
    private Array<String> pathKeysToCache;
    /**
     * Laid out as [story][y][x][channel] with channels red, green and blue, and values usually
     * between 0 and 1; null until the first generation.
     */
    private float[][][][] lightingCache;
    /**
     * This timer and lastDaylightPercentage are written by update on the main thread and also by
     * generateLightingCache, which can run on a worker thread.
     */
    private float lightingUpdateTimer;
    private int lastDaylightPercentage;
    /**
     * When false, the lighting getters return full brightness 1, getLightBlockingAmount returns 0
     * and setLightingCache ignores new grids.
     */
    public boolean lightingSystemEnabled;

    /**
     * The id that getNextFurnitureItemId hands out next; it starts at 1 for a new map and is
     * restored from the Kryo stream for newer saves.
     */
    private long nextFurnitureItemId;

    /**
     * Builds an empty map with zero width and height and no stories; the JSON and Kryo loaders
     * start from it and then fill the fields from the data. The path graph and finders are created
     * here over that empty map.
     */
    public Map() {
        this.setStories(new Array<MapStory>(MapStory.class));
        this.setSpritesheets(new ObjectMap<Integer, Spritesheet>());
        this.setFloorSprites(new ObjectMap<Integer, FloorSprite>());
        this.setWallSprites(new ObjectMap<Integer, WallSprite>());
        furniture = new Furniture(this);
        furniture.loadTextures();
        rooms = new Rooms(this);
        roomsLoader = new RoomsLoader();
        rooms.reloadAllRooms(roomsLoader);
        specialLocations = new ObjectMap<Integer, Array<Position>>();
        characters = new Characters(this);
        backgroundFloorSprite = 1;
        groundStory = 0;
        pathGraph = new FlatTiledGraph(this);
        heuristic = new TiledManhattanDistance<FlatTiledNode>();
        pathFinder = new CachingIndexedAStarPathFinder(getPathGraph(), true);
        backupPathFinder = new CachingIndexedAStarPathFinder(getPathGraph(), true);
        pathKeysToCache = new Array<String>(String.class);
        lightingUpdateTimer = 0f;
        lastDaylightPercentage = 0;
        lightingSystemEnabled = true;
    }

    /**
     * Builds a new editable map. Since this() already created furniture, rooms, characters and the
     * path finders while width and height were still 0, most of them are created again below,
     * after the size and the first story exist.
     */
    public Map(int width, int height) {
        this();

        // The size must be set before the first story, the furniture position cache and the path
        // graph are created, because each of them is built from the map.
        this.width = width;
        this.height = height;

        // A new map starts its furniture ids at 1, so the first call to getNextFurnitureItemId
        // returns 1.
        nextFurnitureItemId = 1;

        furniture = new Furniture(this);
        furniture.loadTextures();

        specialLocations = new ObjectMap<Integer, Array<Position>>();

        // When creating an empty map, use default static sprites
        addSpritesheet(FileManager.getFileHandle("data/editor/default_floors.png"), 32, 24);
        // The map has no sheets at this point, so the floor sheet added above got key 0 and the
        // wall sheet gets key 1. Their tile sizes 32x24 and 32x48 are the ones
        // getFloorSpritesheets and getWallSpritesheets filter on.
        addSpritesheet(FileManager.getFileHandle("data/editor/default_walls.png"), 32, 48);
        // Floor and wall sprites refer to sheets by key, so they are loaded after the two default
        // sheets; their keys come from the JSON member names.
        loadSpritesFromJsonFile(FileManager.getFileHandle("data/editor/default_tiles.json"));

        // Create first story
        addStory(new MapStory(this.width, this.height, 1, 0));
        // The position cache is rebuilt after the first story is added; addStory has already done
        // this once, and doing it again keeps the cache matched to the final story list.
        furniture.setupPositionCache();

        characters = new Characters(this);

        backgroundFloorSprite = 1;
        groundStory = 0;
        rooms = new Rooms(this);
        roomsLoader = new RoomsLoader();
        // Room textures are loaded only after the sheets exist, and before reloadAllRooms uses the
        // loader.
        roomsLoader.loadTextures(this);
        rooms.reloadAllRooms(roomsLoader);
        // The graph and both finders are created again so that they are built after the first
        // story exists rather than over the empty map that this() saw.
        pathGraph = new FlatTiledGraph(this);
        pathFinder = new CachingIndexedAStarPathFinder(getPathGraph(), true);
        backupPathFinder = new CachingIndexedAStarPathFinder(getPathGraph(), true);
        pathKeysToCache = new Array<String>(String.class);
        lightingUpdateTimer = 0f;
        lastDaylightPercentage = 0;
        lightingSystemEnabled = true;

        // Characters and furniture are loaded last, after stories, rooms and path finding are
        // ready.
        characters.load();
        furniture.load();
    }

    /**
     * Advances rooms, furniture and characters in that order, then handles lighting.
     * lightingShaderPercentage must stay unchanged because the worker thread below captures it.
     */
    public void update(float delta, int lightingShaderPercentage) {
        rooms.update(delta);
        furniture.update(delta);
        characters.update(delta);

        if (lightingSystemEnabled) {
            lightingUpdateTimer += delta;
            if (lightingUpdateTimer >= LIGHTING_UPDATE_INTERVAL) {
                // Integer daylight value. For example, shader percentage 30 and
                // lightingShaderPercentage 50 give (100 - 30) * 50 / 100 = 35. When it differs
                // from the last recorded value, the timer is reset here before a worker thread
                // builds a new grid.
                if (lastDaylightPercentage != (100 - MainDateTime.dateTime.getShaderPercentage()) * lightingShaderPercentage / 100) {
                    lightingUpdateTimer = 0f;
                    // The worker calls generateLightingCache, which records the new daylight value
                    // in lastDaylightPercentage, so the next interval compares against it. A null
                    // grid means the furniture list could not be copied, and the old grid stays in
                    // place.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final float[][][][] lightingCache = generateLightingCache(lightingShaderPercentage);
                            if (lightingCache == null) {
                                return;
                            }
                            // This part needs to be run in the main thread, because it affects the UI thread
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    // setLightingCache replaces the grid on the render thread, so
                                    // drawing code never sees a half-finished array; a grid
                                    // produced after lighting is disabled is discarded there.
                                    setLightingCache(lightingCache);
                                }
                            });
                        }
                    }).start();
                } else {
                    // With the daylight unchanged, only the timer restarts, so the comparison runs
                    // once per LIGHTING_UPDATE_INTERVAL and not every frame.
                    lightingUpdateTimer = 0f;
                }
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    // Rotation

    public static int getTileRotationX(int x, int y, int width, int height, byte rotation) {
        // Maps a tile of a width x height grid to its position under the given rotation; a quarter
        // turn gives a height x width grid. For example, width 10, height 8, tile (2,3) at 90
        // degrees gives (8 - 3 - 1, 2) = (4, 2). Rotation values other than 0 to 3 return the tile
        // unchanged.
        if (rotation == ROTATION_0_DEGREES) return x;
        if (rotation == ROTATION_90_DEGREES) return height - y - 1;
        if (rotation == ROTATION_180_DEGREES) return width - x - 1;
        if (rotation == ROTATION_270_DEGREES) return y;
        return x;
    }

    public static int getTileRotationY(int x, int y, int width, int height, byte rotation) {
        if (rotation == ROTATION_0_DEGREES) return y;
        if (rotation == ROTATION_90_DEGREES) return x;
        if (rotation == ROTATION_180_DEGREES) return height - y - 1;
        if (rotation == ROTATION_270_DEGREES) return width - x - 1;
        return y;
    }

    // The instance versions take a tile of the map as drawn (its sides swapped by a quarter turn)
    // and give the stored tile.
    public int getTileRotationX(int x, int y) {
        // The sides are swapped for quarter turns. For a map 10 wide and 8 high at rotation 1, the
        // static method receives width 8 and height 10, so input (4,2) gives X = 10 - 2 - 1 = 7.
        return getTileRotationX(x, y, rotation % 2 == 1 ? height : width, rotation % 2 == 1 ? width : height, rotation);
    }

    public int getTileRotationY(int x, int y) {
        return getTileRotationY(x, y, rotation % 2 == 1 ? height : width, rotation % 2 == 1 ? width : height, rotation);
    }

    /**
     * Same formulas as the tile versions, kept in floats for fractional positions. For width 10,
     * height 8 at 90 degrees, (1.5, 2.25) gives X = 8 - 2.25 - 1 = 4.75 and Y = 1.5.
     */
    public static float getRotationX(float x, float y, int width, int height, byte rotation) {
        if (rotation == ROTATION_0_DEGREES) return x;
        if (rotation == ROTATION_90_DEGREES) return height - y - 1;
        if (rotation == ROTATION_180_DEGREES) return width - x - 1;
        if (rotation == ROTATION_270_DEGREES) return y;
        return x;
    }

    public static float getRotationY(float x, float y, int width, int height, byte rotation) {
        if (rotation == ROTATION_0_DEGREES) return y;
        if (rotation == ROTATION_90_DEGREES) return x;
        if (rotation == ROTATION_180_DEGREES) return height - y - 1;
        if (rotation == ROTATION_270_DEGREES) return width - x - 1;
        return y;
    }

    public float getRotationX(float x, float y) {
        // Passes the sides swapped when the rotation is odd, as the tile version does.
        return getRotationX(x, y, rotation % 2 == 1 ? height : width, rotation % 2 == 1 ? width : height, rotation);
    }

    public float getRotationY(float x, float y) {
        return getRotationY(x, y, rotation % 2 == 1 ? height : width, rotation % 2 == 1 ? width : height, rotation);
    }

    public Vector2 getTileVector(int x, int y) {
        // Packs the two instance tile conversions into a new vector, which is allocated on each
        // call.
        return new Vector2(getTileRotationX(x, y), getTileRotationY(x, y));
    }

    public byte getRotation() {
        return rotation;
    }

    /**
     * Stores the rotation modulo 4 and re-sorts the furniture position cache, then returns the
     * stored value. For example, passing 5 stores 1.
     */
    public byte setRotation(byte rotation) {
        this.rotation = (byte) (rotation % 4);
        furniture.sortPositionCache();
        return this.rotation;
    }

    public byte rotateClockwise() {
        return setRotation((byte) (getRotation() + 1));
    }

    public byte rotateCounterClockwise() {
        // Adding 3 is the same as subtracting 1 modulo 4 while keeping the byte non-negative. For
        // example, rotation 0 becomes 3 and 2 becomes 1.
        return setRotation((byte) (getRotation() + 3));
    }

    // Stories

    public MapStory getSelectedStory() {
        // Uses the stored index without checking it; setSelectedStoryNumber keeps it inside the
        // story list.
        return stories.get(selectedStory);
    }

    public MapStory getStory(int storyNum) {
        return stories.get(storyNum);
    }

    public int getSelectedStoryNumber() {
        return selectedStory;
    }

    public int setSelectedStoryNumber(int selectedStory) {
        // Clamps to an existing story. With 3 stories, 5 becomes 2 and -1 becomes 0, so the
        // increase and decrease helpers stop at the ends.
        this.selectedStory = MathUtils.clamp(selectedStory, 0, stories.size - 1);
        return this.selectedStory;
    }

    public int decreaseSelectedStory() {
        return setSelectedStoryNumber(selectedStory - 1);
    }

    public int increaseSelectedStory() {
        return setSelectedStoryNumber(selectedStory + 1);
    }

    public Array<MapStory> getStories() {
        return stories;
    }

    public int getNumberOfStories() {
        // The stories list is replaced during Kryo reading, so a missing list counts as zero
        // stories here.
        if (stories == null) {
            return 0;
        }
        return stories.size;
    }

    private void setStories(Array<MapStory> stories) {
        this.stories = stories;
    }

    public MapStory addStory() {
        // A blank story gets the current map size.
        MapStory mapStory = new MapStory(width, height);
        return addStory(mapStory);
    }

    public MapStory addStory(MapStory mapStory) {
        stories.add(mapStory);

        // The furniture position cache is rebuilt each time the story list grows, so indexing by
        // story number keeps working.
        furniture.setupPositionCache();
        return mapStory;
    }

    /**
     * Empties every tile of one story: wall sprites erased, floor set to sheet 0 and sprite 0,
     * special locations removed and any furniture there deleted. Stories keep their place and
     * numbering.
     */
    public void clearStory(int storyNum) {
        MapStory story = getStory(storyNum);

        Furniture furniture = getFurniture();

        for (int y = 0; y < this.getHeight(); y++) {
            for (int x = 0; x < this.getWidth(); x++) {

                story.eraseWallSprite(x, y);
                story.setFloorSprite(x, y, 0, 0);

                // getSpecialLocation returns the first matching type, so one entry is removed for
                // each tile on this pass.
                int type = getSpecialLocation(x, y, storyNum);
                if (type != -1) {
                    removeSpecialLocation(x, y, storyNum, type);
                    type = getSpecialLocation(x, y, storyNum);
                }

                // Removes each item that getAllAtLocation reports at this tile.
                for (FurnitureItem furnitureItem : furniture.getAllAtLocation(x, y, storyNum)) {
                    furniture.removeFurniture(furnitureItem);
                }

            }
        }
    }

    // Tiles and walls

    public MapTile getMapTile(int x, int y, int storyNum) {
        return this.getStory(storyNum).getMapTile(x, y);
    }

    /**
     * Outside means either there is no floor sprite for the tile's key or the sprite is not marked
     * indoor, so tiles whose floor cannot be resolved count as outside.
     */
    public boolean isTileOutside(int x, int y, int storyNum) {
        FloorSprite floorSprite = this.getFloorSprite(x, y, storyNum);
        if (floorSprite == null) {
            return true;
        }
        if (floorSprite.isIndoor() == false) {
            return true;
        }
        return false;
    }

    /**
     * Stricter than isTileWalkable: besides bounds and the normal walkability, furniture must also
     * allow idle walking at the position.
     */
    public boolean isTileIdleWalkable(int x, int y, int storyNum) {
        if (x < 0 || x >= this.getWidth()) {
            return false;
        }
        if (y < 0 || y >= this.getHeight()) {
            return false;
        }
        if (furniture.isPositionIdleWalkable(x, y, storyNum) == false) {
            return false;
        }
        return isTileWalkable(x, y, storyNum);
    }

    /**
     * Rounds both coordinates to the nearest tile. For example, (2.6, 3.4) checks tile (3, 3).
     */
    public boolean isTileWalkable(float x, float y, int storyNum) {
        return isTileWalkable(MathUtils.round(x), MathUtils.round(y), storyNum);
    }

    /**
     * Order matters: bounds first, then furniture, then floors. A room's floor sprite decides the
     * tile when it is walkable, and a room whose floor sprite key is unknown makes the tile
     * blocked. Otherwise the tile's own floor sprite decides, and an unknown key means blocked.
     */
    public boolean isTileWalkable(int x, int y, int storyNum) {
        if (x < 0 || x >= this.getWidth()) {
            return false;
        }
        if (y < 0 || y >= this.getHeight()) {
            return false;
        }

        if (furniture.isPositionWalkable(x, y, storyNum) == false) {
            return false;
        }

        FloorSprite floorSprite;
        int roomId = getRooms().getRoomIdAtPosition(x, y, storyNum);
        Room room = null;
        if (roomId >= 0) {
            room = getRooms().get(roomId);
            floorSprite = getFloorSprite(room.getFloorSprite());
            if (floorSprite == null) {
                return false;
            }
            if (floorSprite.isWalkable()) {
                return true;
            }
        }

        floorSprite = this.getFloorSprite(x, y, storyNum);

        if (floorSprite == null) {
            return false;
        }
        if (floorSprite.isWalkable()) {
            return true;
        }
        return false;
    }

    /**
     * Asks whether a character on (x, y) can pass in the given direction. The tile must first be
     * walkable itself; a story move needs an elevator at the same x and y on the story below or
     * above.
     */
    public boolean isTileWalkable(int x, int y, int storyNum, byte position) {
        if (x < 0 || x >= this.getWidth()) {
            return false;
        }
        if (y < 0 || y >= this.getHeight()) {
            return false;
        }
        if (isTileWalkable(x, y, storyNum) == false) {
            return false;
        }

        if (position == WALL_STORY_DOWN) {
            if (isSpecialLocation(x, y, storyNum - 1, SPECIAL_LOCATION_ELEVATOR) == false) {
                return false;
            }
            return true;
        }

        if (position == WALL_STORY_UP) {
            if (isSpecialLocation(x, y, storyNum + 1, SPECIAL_LOCATION_ELEVATOR) == false) {
                return false;
            }
            return true;
        }

        int roomId = getRooms().getRoomIdAtPosition(x, y, storyNum);

        // For each side, a door registered on the opposite side lets the move through before
        // anything else. Otherwise crossing into a different room id blocks the move, and a
        // non-zero wall sprite on that side blocks it too. For example, moving west from (5,3)
        // with no door is blocked when (4,3) has another room id.
        if (position == WALL_WEST) {
            if (furniture.isPositionDoor(x, y, storyNum, WALL_EAST)) {
                return true;
            }
            if (roomId != getRooms().getRoomIdAtPosition(x - 1, y, storyNum)) {
                return false;
            }
            if (this.getMapTile(x, y, storyNum).getWallSprite(position) == 0) {
                return true;
            }
        } else if (position == WALL_EAST) {
            if (furniture.isPositionDoor(x, y, storyNum, WALL_WEST)) {
                return true;
            }
            if (roomId != getRooms().getRoomIdAtPosition(x + 1, y, storyNum)) {
                return false;
            }
            if (this.getMapTile(x, y, storyNum).getWallSprite(position) == 0) {
                return true;
            }
        } else if (position == WALL_SOUTH) {
            if (furniture.isPositionDoor(x, y, storyNum, WALL_NORTH)) {
                return true;
            }
            if (roomId != getRooms().getRoomIdAtPosition(x, y - 1, storyNum)) {
                return false;
            }
            if (this.getMapTile(x, y, storyNum).getWallSprite(position) == 0) {
                return true;
            }
        } else if (position == WALL_NORTH) {
            if (furniture.isPositionDoor(x, y, storyNum, WALL_SOUTH)) {
                return true;
            }
            if (roomId != getRooms().getRoomIdAtPosition(x, y + 1, storyNum)) {
                return false;
            }
            if (this.getMapTile(x, y, storyNum).getWallSprite(position) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * A side is a wall when the neighbor across it lies in a different room or the tile has a wall
     * sprite on that side. Story moves and tiles outside the map never count as walls, and doors
     * are not considered here.
     */
    public boolean isTileWall(int x, int y, int storyNum, byte position) {
        if (x < 0 || x >= this.getWidth()) {
            return false;
        }
        if (y < 0 || y >= this.getHeight()) {
            return false;
        }

        if (position == WALL_STORY_DOWN) {
            return false;
        }

        if (position == WALL_STORY_UP) {
            return false;
        }

        int roomId = getRooms().getRoomIdAtPosition(x, y, storyNum);

        if (position == WALL_WEST) {
            if (roomId != getRooms().getRoomIdAtPosition(x - 1, y, storyNum)) {
                return true;
            }
            if (getMapTile(x, y, storyNum).getWallSprite(position) != 0) {
                return true;
            }
        } else if (position == WALL_EAST) {
            if (roomId != getRooms().getRoomIdAtPosition(x + 1, y, storyNum)) {
                return true;
            }
            if (getMapTile(x, y, storyNum).getWallSprite(position) != 0) {
                return true;
            }
        } else if (position == WALL_SOUTH) {
            if (roomId != getRooms().getRoomIdAtPosition(x, y - 1, storyNum)) {
                return true;
            }
            if (getMapTile(x, y, storyNum).getWallSprite(position) != 0) {
                return true;
            }
        } else if (position == WALL_NORTH) {
            if (roomId != getRooms().getRoomIdAtPosition(x, y + 1, storyNum)) {
                return true;
            }
            if (getMapTile(x, y, storyNum).getWallSprite(position) != 0) {
                return true;
            }
        }

        return false;
    }

    public int getBackgroundFloorSprite() {
        return backgroundFloorSprite;
    }

    public void setBackgroundFloorSprite(int backgroundFloorSprite) {
        this.backgroundFloorSprite = backgroundFloorSprite;
    }

    /**
     * Reads the tile's floor sprite key from the story and resolves it through the key map; the
     * result is null when that key is not registered.
     */
    public FloorSprite getFloorSprite(int x, int y, int storyNum) {
        int tileNum = this.getStory(storyNum).getFloorSprite(x, y);
        return getFloorSprite(tileNum);
    }

    /**
     * Rebuilds floorSpriteCache when it was cleared and sprites exist, then returns the entry from
     * the floorSprites map, which is null for a key that is not present.
     */
    public FloorSprite getFloorSprite(int tileNum) {
        if (floorSpriteCache == null && floorSprites.size > 0) {
            floorSpriteCache = new FloorSprite[floorSprites.keys().toArray().get(floorSprites.size - 1) + 1];
            for (int i = 0; i < floorSpriteCache.length; i++) {
                if (floorSprites.containsKey(i)) {
                    floorSpriteCache[i] = floorSprites.get(i);
                }
            }
        }
        return floorSprites.get(tileNum);
    }

    public int getGroundStory() {
        return groundStory;
    }

    public void setGroundStory(int groundStory) {
        this.groundStory = groundStory;
    }

    // Spritesheets

    public ObjectMap<Integer, Spritesheet> getSpritesheets() {
        return spritesheets;
    }

    /**
     * Replacing the whole map clears spriteSheetCache, so the next getSpritesheet rebuilds its
     * array from the new keys.
     */
    private void setSpritesheets(ObjectMap<Integer, Spritesheet> spritesheets) {
        // TODO: Make sure the spritesheet keys remain!
        this.spritesheets = spritesheets;
        spriteSheetCache = null;
    }

    /**
     * New keys continue after the biggest existing key, starting at 0 on an empty map. For
     * example, with keys {0, 2} the new sheet gets 3. Keys do not shift when sheets are missing,
     * which keeps the sprite references to sheet keys valid.
     */
    public int addSpritesheet(FileHandle fileHandle, int tileWidth, int tileHeight) {
        Spritesheet spritesheet = new Spritesheet(fileHandle, tileWidth, tileHeight, this);
        // Get biggest key from list not size
        int biggestKey = -1;
        for (int key : spritesheets.keys()) {
            if (key > biggestKey) {
                biggestKey = key;
            }
        }
        spritesheets.put(biggestKey + 1, spritesheet);
        spriteSheetCache = null;
        return biggestKey + 1;
    }

    /**
     * Builds a dense array the first time and after any change: for keys {0, 3} it has length 4,
     * with slots 1 and 2 left null. Negative keys and keys past the end give null instead of an
     * exception.
     */
    public Spritesheet getSpritesheet(int key) {
        if (spriteSheetCache == null) {
            int biggestKey = -1;
            for (int sheetKey : spritesheets.keys()) {
                if (sheetKey > biggestKey) {
                    biggestKey = sheetKey;
                }
            }
            spriteSheetCache = new Spritesheet[biggestKey + 1];
            for (int i = 0; i < spriteSheetCache.length; i++) {
                if (spritesheets.containsKey(i)) {
                    spriteSheetCache[i] = spritesheets.get(i);
                }
            }
        }
        if (key < 0 || key >= spriteSheetCache.length) {
            return null;
        }
        return spriteSheetCache[key];
    }

    /**
     * Searches by identity rather than equals, so only the very same Spritesheet instance matches;
     * returns null when it is not registered.
     */
    public Integer getSpritesheetKey(Spritesheet spritesheet) {
        return spritesheets.findKey(spritesheet, true);
    }

    /**
     * Floor sheets are told apart from wall sheets only by tile size: 32x24 for floors and 32x48
     * for walls. A sheet with any other size appears in neither list.
     */
    public ObjectMap<Integer, Spritesheet> getFloorSpritesheets() {
        ObjectMap<Integer, Spritesheet> floorSpritesheets = new ObjectMap<Integer, Spritesheet>();

        for (int key : spritesheets.keys()) {
            Spritesheet spritesheet = spritesheets.get(key);
            if (spritesheet.getTileWidth() == 32 && spritesheet.getTileHeight() == 24) {
                floorSpritesheets.put(key, spritesheet);
            }
        }

        return floorSpritesheets;
    }

    public Spritesheet[] getFloorSpritesheetsArray() {
        ObjectMap<Integer, Spritesheet> floorSpritesheets = getFloorSpritesheets();

        // The array follows the map's value iteration order, so a position in it is not the
        // sheet's key; use getSpritesheetKey to map back.
        Spritesheet[] spritesheetArray = new Spritesheet[floorSpritesheets.size];

        int i = 0;
        for (Spritesheet spritesheet : floorSpritesheets.values()) {
            spritesheetArray[i] = spritesheet;
            i++;
        }

        return spritesheetArray;
    }

    public ObjectMap<Integer, Spritesheet> getWallSpritesheets() {
        ObjectMap<Integer, Spritesheet> wallSpritesheets = new ObjectMap<Integer, Spritesheet>();

        for (int key : spritesheets.keys()) {
            Spritesheet spritesheet = spritesheets.get(key);
            if (spritesheet.getTileWidth() == 32 && spritesheet.getTileHeight() == 48) {
                wallSpritesheets.put(key, spritesheet);
            }
        }

        return wallSpritesheets;
    }

    public Spritesheet[] getWallSpritesheetsArray() {
        ObjectMap<Integer, Spritesheet> wallSpritesheets = getWallSpritesheets();

        Spritesheet[] spritesheetArray = new Spritesheet[wallSpritesheets.size];

        int i = 0;
        for (Spritesheet spritesheet : wallSpritesheets.values()) {
            spritesheetArray[i] = spritesheet;
            i++;
        }

        return spritesheetArray;
    }

    // Sprites

    public ObjectMap<Integer, FloorSprite> getFloorSprites() {
        return floorSprites;
    }

    public void setFloorSprites(ObjectMap<Integer, FloorSprite> floorSprites) {
        this.floorSprites = floorSprites;
        floorSpriteCache = null;
    }

    /**
     * Builds four season rows (spring, summer, autumn, winter) with four sprites each; the second
     * index is the direction later passed to getMapSprite. Each sprite is a pair of sheet key and
     * sprite id.
     */
    public int addFloorSprite(int spritesheetKeySpring1, int spriteIdSpring1,
                              int spritesheetKeySpring2, int spriteIdSpring2,
                              int spritesheetKeySpring3, int spriteIdSpring3,
                              int spritesheetKeySpring4, int spriteIdSpring4,
                              int spritesheetKeySummer1, int spriteIdSummer1,
                              int spritesheetKeySummer2, int spriteIdSummer2,
                              int spritesheetKeySummer3, int spriteIdSummer3,
                              int spritesheetKeySummer4, int spriteIdSummer4,
                              int spritesheetKeyAutumn1, int spriteIdAutumn1,
                              int spritesheetKeyAutumn2, int spriteIdAutumn2,
                              int spritesheetKeyAutumn3, int spriteIdAutumn3,
                              int spritesheetKeyAutumn4, int spriteIdAutumn4,
                              int spritesheetKeyWinter1, int spriteIdWinter1,
                              int spritesheetKeyWinter2, int spriteIdWinter2,
                              int spritesheetKeyWinter3, int spriteIdWinter3,
                              int spritesheetKeyWinter4, int spriteIdWinter4,
                              boolean walkable, boolean buildable, boolean indoor) {

        MapSprite[][] floorSprite = new MapSprite[][] {
                {
                        new MapSprite(spritesheetKeySpring1, spriteIdSpring1),
                        new MapSprite(spritesheetKeySpring2, spriteIdSpring2),
                        new MapSprite(spritesheetKeySpring3, spriteIdSpring3),
                        new MapSprite(spritesheetKeySpring4, spriteIdSpring4),
                },
                {
                        new MapSprite(spritesheetKeySummer1, spriteIdSummer1),
                        new MapSprite(spritesheetKeySummer2, spriteIdSummer2),
                        new MapSprite(spritesheetKeySummer3, spriteIdSummer3),
                        new MapSprite(spritesheetKeySummer4, spriteIdSummer4),
                },
                {
                        new MapSprite(spritesheetKeyAutumn1, spriteIdAutumn1),
                        new MapSprite(spritesheetKeyAutumn2, spriteIdAutumn2),
                        new MapSprite(spritesheetKeyAutumn3, spriteIdAutumn3),
                        new MapSprite(spritesheetKeyAutumn4, spriteIdAutumn4),
                },
                {
                        new MapSprite(spritesheetKeyWinter1, spriteIdWinter1),
                        new MapSprite(spritesheetKeyWinter2, spriteIdWinter2),
                        new MapSprite(spritesheetKeyWinter3, spriteIdWinter3),
                        new MapSprite(spritesheetKeyWinter4, spriteIdWinter4),
                },
        };

        return addFloorSprite(floorSprite, walkable, buildable, indoor);
    }

    public int addFloorSprite(MapSprite[][] floorMapSprites, boolean walkable, boolean buildable, boolean indoor) {
        return addFloorSprite(new FloorSprite(floorMapSprites, walkable, buildable, indoor));
    }

    /**
     * New floor sprite keys are always above 1000, so they never clash with keys at or below 1000.
     * For example, with keys {1, 5} the new key is 1001; with {1001, 1003} it is 1004.
     */
    public int addFloorSprite(FloorSprite floorSprite) {
        // Get biggest key from list not size
        int biggestKey = 1000;
        for (int key : floorSprites.keys()) {
            if (key > biggestKey) {
                biggestKey = key;
            }
        }
        floorSprites.put(biggestKey + 1, floorSprite);
        floorSpriteCache = null;
        return biggestKey + 1;
    }

    // Return the texture region of a sprite.
    public TextureRegion getFloorSpriteTextureRegion(int key, int season, byte direction) {
        FloorSprite floorSprite = getFloorSprite(key);
        if (floorSprite == null) {
            return null;
        }
        // Chooses the sprite by season row and direction; a sheet key with no registered sheet
        // gives null rather than an exception.
        MapSprite mapSprite = floorSprite.getMapSprite(season, direction);
        Spritesheet spritesheet = getSpritesheet(mapSprite.getSpritesheetKey());
        if (spritesheet == null) {
            return null;
        }
        return spritesheet.getSprite(mapSprite.getSpriteId());
    }

    public TextureRegion[] getFloorSpriteTextureRegions(int season) {
        // One region per registered floor sprite, each in direction 0 for the given season, in key
        // iteration order; entries can be null when a sheet is missing.
        TextureRegion[] textureRegions = new TextureRegion[floorSprites.size];
        int i = 0;
        for (int key : floorSprites.keys()) {
            textureRegions[i] = getFloorSpriteTextureRegion(key, season, WALL_WEST);
            i++;
        }

        return textureRegions;
    }

    public ObjectMap<Integer, WallSprite> getWallSprites() {
        return wallSprites;
    }

    /**
     * Wall sprites have no lookup cache, so replacing the map needs no reset here.
     */
    public void setWallSprites(ObjectMap<Integer, WallSprite> wallSprites) {
        this.wallSprites = wallSprites;
    }

    public int addWallSprite(int leftSpritesheetKey, int leftSpriteId,
                             int topSpritesheetKey, int topSpriteId,
                             int smallLeftSpritesheetKey, int smallLeftSpriteId,
                             int smallTopSpritesheetKey, int smallTopSpriteId) {

        MapSprite leftWallSprite = new MapSprite(leftSpritesheetKey, leftSpriteId);
        MapSprite topWallSprite = new MapSprite(topSpritesheetKey, topSpriteId);
        MapSprite smallLeftWallSprite = new MapSprite(smallLeftSpritesheetKey, smallLeftSpriteId);
        MapSprite smallTopWallSprite = new MapSprite(smallTopSpritesheetKey, smallTopSpriteId);
        return addWallSprite(leftWallSprite, topWallSprite, smallLeftWallSprite, smallTopWallSprite);
    }

    /**
     * Each array holds the left sprite at index 0 and the top sprite at index 1, matching
     * WALL_WEST and WALL_NORTH as indexes in getWallSpriteTextureRegion.
     */
    public int addWallSprite(MapSprite leftWallSprite, MapSprite topWallSprite, MapSprite leftSmallWallSprite, MapSprite topSmallWallSprite) {
        MapSprite[] fullSprites = new MapSprite[] {leftWallSprite, topWallSprite};
        MapSprite[] smallSprites = new MapSprite[] {leftSmallWallSprite, topSmallWallSprite};
        return addWallSprite(fullSprites, smallSprites);
    }

    public int addWallSprite(MapSprite[] fullSprites, MapSprite[] smallSprites) {
        WallSprite wallSprite = new WallSprite(fullSprites, smallSprites);
        return addWallSprite(wallSprite);
    }

    /**
     * Uses the same key scheme as floor sprites: always above 1000, one past the biggest existing
     * key.
     */
    public int addWallSprite(WallSprite tiles) {
        // Get biggest key from list not size
        int biggestKey = 1000;
        for (int key : wallSprites.keys()) {
            if (key > biggestKey) {
                biggestKey = key;
            }
        }
        wallSprites.put(biggestKey + 1, tiles);
        return biggestKey + 1;
    }

    // Return the texture region of a sprite.
    public TextureRegion getWallSpriteTextureRegion(int key, byte position) {
        return getWallSpriteTextureRegion(key, position, true);
    }

    /**
     * Picks the full-height or the small variant, then indexes that two-entry array by position,
     * so only WALL_WEST (left) and WALL_NORTH (top) are valid positions. An unknown key or a
     * missing sheet gives null.
     */
    public TextureRegion getWallSpriteTextureRegion(int key, byte position, boolean full) {
        if (wallSprites == null) {
            return null;
        }
        if (wallSprites.containsKey(key) == false) {
            return null;
        }
        MapSprite[] tiles = null;
        if (full) {
            tiles = wallSprites.get(key).getFullMapSprites();
        } else {
            tiles = wallSprites.get(key).getSmallMapSprites();
        }

        Spritesheet spritesheet = getSpritesheet(tiles[position].getSpritesheetKey());
        if (spritesheet == null) {
            return null;
        }
        return spritesheet.getSprite(tiles[position].getSpriteId());

    }

    public TextureRegion[] getWallSpriteTextureRegions() {
        // One region per wall sprite, each the full left sprite (index 0), in key iteration order.
        TextureRegion[] textureRegions = new TextureRegion[wallSprites.size];
        int i = 0;
        for (int key : wallSprites.keys()) {
            textureRegions[i] = getWallSpriteTextureRegion(key, WALL_WEST);
            i++;
        }

        return textureRegions;
    }

    // Special locations

    public Array<Position> getSpecialLocations(int type) {
        // Creates and stores an empty list for an unknown type, so callers always get a list, and
        // adding to the returned list changes the map's data directly.
        if (specialLocations.containsKey(type) == false) {
            specialLocations.put(type, new Array<Position>(Position.class));
        }

        return specialLocations.get(type);
    }

    // Return the type of special location at given coordinates
    public int getSpecialLocation(int x, int y, int storyNum) {
        // Types are checked in the map's key iteration order; when a tile holds several types, the
        // first match wins, and -1 means none.
        for (int type : specialLocations.keys()) {
            if (isSpecialLocation(x, y, storyNum, type)) {
                return type;
            }
        }

        return -1;
    }

    /**
     * Replaces the whole list for that type with the given array; that array is then used directly
     * as the stored list.
     */
    public void setSpecialLocations(int type, Array<Position> exitLocations) {
        specialLocations.put(type, exitLocations);
    }

    public void addSpecialLocation(int x, int y, int storyNum, int type) {
        // Duplicates are not checked, so the same tile can be added twice under one type.
        addSpecialLocation(new Position(x, y, storyNum), type);
    }

    public void addSpecialLocation(Position position, int type) {
        if (specialLocations.containsKey(type) == false) {
            specialLocations.put(type, new Array<Position>(Position.class));
        }

        specialLocations.get(type).add(position);
    }

    /**
     * Removes only the first entry matching x, y and story, then returns at once, so the loop
     * never continues over a changed list. Returns false when nothing matched.
     */
    public boolean removeSpecialLocation(int x, int y, int storyNum, int type) {
        if (specialLocations.containsKey(type) == false) {
            specialLocations.put(type, new Array<Position>(Position.class));
        }

        for (Position position : specialLocations.get(type)) {
            if (position.x == x && position.y == y && position.storyNum == storyNum) {
                specialLocations.get(type).removeValue(position, true);
                return true;
            }
        }

        return false;
    }

    /**
     * Like the other lookups, an unknown type gets an empty list as a side effect, then the
     * positions are searched one by one.
     */
    public boolean isSpecialLocation(int x, int y, int storyNum, int type) {
        if (specialLocations.containsKey(type) == false) {
            specialLocations.put(type, new Array<Position>(Position.class));
        }

        for (Position position : specialLocations.get(type)) {
            if (position.x == x && position.y == y && position.storyNum == storyNum) {
                return true;
            }
        }

        return false;
    }

    public boolean isSpecialLocation(int x, int y, int storyNum) {
        // True when any registered type has an entry at this tile.
        for (int type : specialLocations.keys()) {
            if (isSpecialLocation(x, y, storyNum, type)) {
                return true;
            }
        }

        return false;
    }

    public Furniture getFurniture() {
        return furniture;
    }

    public void setFurniture(Furniture furniture) {
        this.furniture = furniture;
    }

    public Characters getCharacters() {
        return characters;
    }

    public void setCharacters(Characters characters) {
        this.characters = characters;
    }

    public void dayHasChanged(GameDateTime previousDateTime, GameDateTime newDateTime) {
        // Forwards the change of day to the characters only.
        characters.dayHasChanged(previousDateTime, newDateTime);
    }

    public RoomsLoader getRoomsLoader() {
        return roomsLoader;
    }

    public Rooms getRooms() {
        return rooms;
    }

    /**
     * Rebuilds the path graph, points pathFinder at it and checks room exits again. Each character
     * that currently has a path then looks for a path again to the same target and end direction,
     * so no one keeps walking a path built on the old graph.
     */
    public void generatePathGraph() {
        pathGraph.generate();
        pathFinder.setGraph(getPathGraph());

        rooms.checkExits();

        for (GameCharacter character : characters.getAll()) {
            if (character.path != null) {
                character.setPath(character.findPathTo(character.pathTarget.x, character.pathTarget.y, character.pathTarget.storyNum), character.pathEndDirection);
            }
        }
    }

    public FlatTiledGraph getPathGraph() {
        return pathGraph;
    }

    /**
     * Runs A* from the start node to the goal node with the Manhattan heuristic, filling a new
     * path object on each call; an empty path means no route was found.
     */
    public DefaultGraphPath<FlatTiledNode> getPath(int x1, int y1, int z1, int x2, int y2, int z2) {
        DefaultGraphPath<FlatTiledNode> path = new DefaultGraphPath<FlatTiledNode>();
        pathFinder.searchNodePath(getPathGraph().getNode(x1, y1, z1), getPathGraph().getNode(x2, y2, z2), heuristic, path);
        return path;
    }

    /**
     * Moves the whole map one tile in a WALL direction: stories shift their own tiles, then
     * furniture and special locations move by the same delta. For example, WALL_EAST gives deltaX
     * = 1.
     */
    public void shiftMap(int direction) {
        for (MapStory story : new SnapshotArray<MapStory>(stories)) {
            story.shift(direction);
        }

        int deltaX = 0;
        int deltaY = 0;
        if (direction == Map.WALL_EAST) {
            deltaX++;
        }
        if (direction == Map.WALL_WEST) {
            deltaX--;
        }
        if (direction == Map.WALL_NORTH) {
            deltaY++;
        }
        if (direction == Map.WALL_SOUTH) {
            deltaY--;
        }

        // Iterates over a snapshot because removeFurniture changes the live list during the loop.
        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(furniture.furniture)) {
            // An item whose shifted origin would leave the map is deleted; for example, a shift
            // east removes an item at x = width - 1. The position cache is rebuilt afterwards
            // because items changed position.
            if (furnitureItem.x + deltaX < 0 || furnitureItem.y + deltaY < 0 || furnitureItem.x + deltaX >= getWidth() || furnitureItem.y + deltaY >= getHeight()) {
                furniture.removeFurniture(furnitureItem);
            } else {
                furnitureItem.x += deltaX;
                furnitureItem.y += deltaY;
            }
        }
        furniture.setupPositionCache();

        for (int key : specialLocations.keys()) {
            // Special locations follow the same rule as furniture: moved by the delta, or dropped
            // when they would leave the map.
            for (Position position : new SnapshotArray<Position>(specialLocations.get(key))) {
                if (position.x + deltaX < 0 || position.y + deltaY < 0 || position.x + deltaX >= getWidth() || position.y + deltaY >= getHeight()) {
                    specialLocations.get(key).removeValue(position, true);
                } else {
                    position.x += deltaX;
                    position.y += deltaY;
                }
            }
        }
    }

    /**
     * Resizes every story, then drops furniture and special locations that no longer fit. The new
     * size is passed in explicitly, and width and height change only at the end.
     */
    public void resize(int newWidth, int newHeight) {
        for (MapStory story : new SnapshotArray<MapStory>(stories)) {
            story.resize(newWidth, newHeight);
        }

        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(furniture.furniture)) {
            // An item is removed once x + width, or y + height, exceeds the new size. For example,
            // newWidth 10 removes an item at x = 9 with width 2.
            if (furnitureItem.x + furnitureItem.getWidth() > newWidth ||
                    furnitureItem.y + furnitureItem.getHeight() > newHeight) {

                furniture.removeFurniture(furnitureItem);
            }
        }
        furniture.setupPositionCache();

        for (int key : specialLocations.keys()) {
            for (Position position : new SnapshotArray<Position>(specialLocations.get(key))) {
                // Only the upper limits are checked because a resize keeps the origin in place.
                // For example, with newWidth 10 a location at x = 10 is removed and one at x = 9
                // stays.
                if (position.x >= newWidth || position.y >= newHeight) {
                    specialLocations.get(key).removeValue(position, true);
                }
            }
        }

        // The size fields change last, after all removals have been done against the new limits.
        this.width = newWidth;
        this.height = newHeight;
    }

    // Lighting
    public float getLightBlockingAmount(int x, int y, int storyNum, float angle) {
        // Returns a fraction from 0 to 1 for how much light this tile absorbs, or 0 when lighting
        // is off.
        if (lightingSystemEnabled == false) {
            return 0f;
        }

        Array<FurnitureItem> furnitureItems = furniture.getAllAtLocation(x, y, storyNum);
        int amount = 0;
        // The blocking amounts of all items on the tile are added up. For example, 30 and 50 give
        // 80, which becomes 0.8 at the end.
        for (FurnitureItem furnitureItem : furnitureItems) {
            if (furnitureItem.getFurnitureBase().lightingBlockingAmount > 0) {
                amount += furnitureItem.getFurnitureBase().lightingBlockingAmount;
            }
        }
        // Angles are in degrees counterclockwise from the positive x axis. A ray heading roughly
        // east meets the tile's east wall, north meets north, and so on; a wall on that side
        // blocks fully (100). At the boundaries 45, 135, 225 and 315, two sides are checked.
        if ((angle >= 315f || angle <= 45f) && isTileWall(x, y, storyNum, WALL_EAST)) {
            amount = 100;
        }
        if (angle >= 45f && angle <= 135f && isTileWall(x, y, storyNum, WALL_NORTH)) {
            amount = 100;
        }
        if (angle >= 135f && angle <= 225f && isTileWall(x, y, storyNum, WALL_WEST)) {
            amount = 100;
        }
        if (angle >= 225f && angle <= 315f && isTileWall(x, y, storyNum, WALL_SOUTH)) {
            amount = 100;
        }

        // Clamps the sum, so several heavy items can never block more than 100. For example, 70 +
        // 60 = 130 becomes 100, which gives 1.0.
        amount = MathUtils.clamp(amount, 0, 100);
        return (float) amount / 100f;
    }

    // Tiles on the line between two points (Bresenham)
    private static Array<Vector2> getLine(float x1, float y1, float x2, float y2) {
        return getLine(MathUtils.round(x1), MathUtils.round(y1), MathUtils.round(x2), MathUtils.round(y2));
    }
    /**
     * Bresenham line that includes both end points. For example, (0,0) to (3,1) gives (0,0),
     * (1,0), (2,1), (3,1); with equal end points it returns the single point.
     */
    private static Array<Vector2> getLine(int x1, int y1, int x2, int y2) {
        Array<Vector2> ret = new Array<Vector2>(Vector2.class);
        int sx = 0; int sy = 0;
        int dx = Math.abs(x2 - x1);
        sx = (x1 < x2) ? 1 : -1;
        int dy = -1 * Math.abs(y2 - y1);
        sy = (y1 < y2) ? 1 : -1;
        int err = dx + dy; int e2;
        while (true) {
            ret.add(new Vector2(x1, y1));
            if (x1 == x2 && y1 == y2) {
                return ret;
            }
            e2 = 2 * err;
            if (e2 >= dy) {
                err += dy; x1 += sx;
            }
            if (e2 <= dx) {
                err += dx; y1 += sy;
            }
        }
    }

    /**
     * Walks one ray from its source tile and raises one color channel of the grid along it.
     * lightStrength is on a 0 to 100 scale and is converted to 0 to 1 first. The ray stops at an
     * unknown floor, at a room boundary, outside the map, at zero light or at a full block.
     */
    private void rayTraceLighting(Array<Vector2> line, int storyNum, int radius, float lightStrength, float[][][][] lightingCache, int colorComponent) {
        if (lightStrength <= 0f) {
            return;
        }

        lightStrength = lightStrength / 100f;

        if (line.size <= 0) {
            return;
        }

        // The ray belongs to the room of its starting tile, so light never passes into another
        // room id.
        int roomId = getRooms().getRoomIdAtPosition(MathUtils.floor(line.first().x), MathUtils.floor(line.first().y), storyNum);

        for (Vector2 p : line) {
            FloorSprite floorSprite = this.getFloorSprite(MathUtils.floor(p.x), MathUtils.floor(p.y), storyNum);
            if (floorSprite == null) {
                break;
            }
            if (roomId != getRooms().getRoomIdAtPosition(MathUtils.floor(p.x), MathUtils.floor(p.y), storyNum)) {
                break;
            }
            float d = line.first().dst(p);

            // For the source tile itself the direction would be zero length, so the whole ray's
            // direction is used to pick which wall blocks.
            Vector2 relativeLine = new Vector2(p.x - line.first().x, p.y - line.first().y);
            if (relativeLine.x == 0f && relativeLine.y == 0f) {
                relativeLine = new Vector2(line.peek().x - line.first().x, line.peek().y - line.first().y);
            }

            // Linear falloff with distance. For example, radius 5, distance 2 and strength 0.8
            // give (5 - 2) / 5 * 0.8 = 0.48; beyond the radius the value is cut to 0.
            float lightAmount = ((radius - d) / radius) * lightStrength;
            if (lightAmount < 0f) {
                lightAmount = 0f;
            }
            if (p.x < 0f || p.x >= this.getWidth() || p.y < 0f || p.y >= this.getHeight()) {
                break;
            }
            // Keeps the brightest value that reaches the tile, so overlapping rays and lights
            // never darken one another.
            if (lightingCache[storyNum][MathUtils.floor(p.y)][MathUtils.floor(p.x)][colorComponent] < lightAmount) {
                lightingCache[storyNum][MathUtils.floor(p.y)][MathUtils.floor(p.x)][colorComponent] = lightAmount;
            }
            if (lightAmount <= 0f) {
                break;
            }
            float blockingAmount = getLightBlockingAmount(MathUtils.floor(p.x), MathUtils.floor(p.y), storyNum, relativeLine.angle());
            if (blockingAmount >= 1f) {
                break;
            }
            // Partial blocking weakens the rest of the ray: strength 0.8 through a tile blocking
            // 0.3 continues at 0.5.
            lightStrength -= blockingAmount;
            if (lightStrength <= 0f) {
                break;
            }
        }
    }

    // Builds the lighting cache at once if there is none yet, otherwise regenerates it in a background thread
    public void updateLightingCache(final int lightingShaderPercentage) {
        if (lightingSystemEnabled == false) {
            return;
        }

        // When the grid is null it is built on the calling thread, so the lighting getters can
        // index it right after this returns; it stays null only if generation returned null.
        if (lightingCache == null) {
            float[][][][] lightingCache = generateLightingCache(lightingShaderPercentage);
            if (lightingCache == null) {
                return;
            }
            this.lightingCache = lightingCache;
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final float[][][][] lightingCache = generateLightingCache(lightingShaderPercentage);
                    if (lightingCache == null) {
                        return;
                    }
                    // This part needs to be run in the main thread, because it affects the UI thread
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            setLightingCache(lightingCache);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Ignores null grids and does nothing when lighting is off, so a failed or late worker result
     * never clears the current grid.
     */
    public void setLightingCache(float[][][][] lightingCache) {
        if (lightingSystemEnabled == false) {
            return;
        }

        if (lightingCache != null) {
            this.lightingCache = lightingCache;
        }
    }

    /**
     * Builds a complete new grid and returns it without installing it; callers install it through
     * setLightingCache or by direct assignment. It also resets the update timer and stores the
     * daylight value it used, which update compares against.
     */
    public float[][][][] generateLightingCache(final int lightingShaderPercentage) {
        lightingUpdateTimer = 0f;
        lastDaylightPercentage = (100 - MainDateTime.dateTime.getShaderPercentage()) * lightingShaderPercentage / 100;
        Vector3 shaderColorVector = MainDateTime.dateTime.getShaderColorVector(lightingShaderPercentage);
        SnapshotArray<FurnitureItem> furnitureSnapshotArray = null;
        try {
            // Copying the furniture list can fail when this runs on a worker thread while the list
            // changes; null then tells every caller to keep the previous grid.
            furnitureSnapshotArray = new SnapshotArray<FurnitureItem>(furniture.furniture);
        } catch (Exception ex) {
            return null;
        }

        // The grid is sized from the current story count and map size, so it must be rebuilt after
        // a resize or a new story before those tiles are read.
        float[][][][] lightingCache = new float[getNumberOfStories()][getHeight()][getWidth()][3];

        for (int z = 0; z < getNumberOfStories(); z++) {
            for (int y = 0; y < getHeight(); y++) {
                for (int x = 0; x < getWidth(); x++) {
                    FloorSprite floorSprite = this.getFloorSprite(x, y, z);
                    // Base level: indoor tiles start dim at 0.2 in each channel, while outdoor
                    // tiles, and tiles whose floor is unknown, take the current sky color from the
                    // date and time.
                    if (floorSprite != null && floorSprite.isIndoor()) {
                        for (int i = 0; i < 3; i++) {
                            lightingCache[z][y][x][i] = 0.2f;
                        }
                    } else {
                        lightingCache[z][y][x][0] = shaderColorVector.x;
                        lightingCache[z][y][x][1] = shaderColorVector.y;
                        lightingCache[z][y][x][2] = shaderColorVector.z;
                    }
                }
            }
        }

        for (FurnitureItem furnitureItem : furnitureSnapshotArray) {
            FurnitureBase furnitureBase = furnitureItem.getFurnitureBase();
            float lightAmount = 0f;
            // Only lights that are switched on and not broken shine; the light is cast from each
            // tile the item covers, toward every point of a circle with the item's radius.
            if (furnitureBase.lightingAmount > 0 && furnitureItem.lightingOn && furnitureItem.isBroken() == false) {
                lightAmount = furnitureBase.lightingAmount;
            }
            if (lightAmount > 0f) {
                for (int y = MathUtils.floor(furnitureItem.y); y < furnitureItem.y + furnitureItem.getHeight(); y++) {
                    for (int x = MathUtils.floor(furnitureItem.x); x < furnitureItem.x + furnitureItem.getWidth(); x++) {
                        Vector2[] circle = CircleCache.getCircle(furnitureBase.lightingRadius);

                        for (Vector2 p : circle) {
                            // One ray per channel, scaled by the item's color. For example,
                            // lightingAmount 80 with a red component of 255 gives 80, which
                            // rayTraceLighting turns into 0.8 at the source.
                            rayTraceLighting(getLine(x, y, furnitureItem.x + p.x, furnitureItem.y + p.y), furnitureItem.storyNum, furnitureBase.lightingRadius, lightAmount * ((float) furnitureBase.lightingColor[0] / 255f), lightingCache, 0);
                            rayTraceLighting(getLine(x, y, furnitureItem.x + p.x, furnitureItem.y + p.y), furnitureItem.storyNum, furnitureBase.lightingRadius, lightAmount * ((float) furnitureBase.lightingColor[1] / 255f), lightingCache, 1);
                            rayTraceLighting(getLine(x, y, furnitureItem.x + p.x, furnitureItem.y + p.y), furnitureItem.storyNum, furnitureBase.lightingRadius, lightAmount * ((float) furnitureBase.lightingColor[2] / 255f), lightingCache, 2);
                        }
                    }
                }
            }
        }

        // First daylight pass: an item with a daylight amount that touches at least one outside
        // tile takes the brightest value per channel over its whole footprint.
        for (FurnitureItem furnitureItem : furnitureSnapshotArray) {
            FurnitureBase furnitureBase = furnitureItem.getFurnitureBase();
            if (furnitureBase.daylightAmount > 0) {
                boolean outside = false;
                for (int y = MathUtils.floor(furnitureItem.y); y < furnitureItem.y + furnitureItem.getHeight(); y++) {
                    for (int x = MathUtils.floor(furnitureItem.x); x < furnitureItem.x + furnitureItem.getWidth(); x++) {
                        if (isTileOutside(x, y, furnitureItem.storyNum)) {
                            outside = true;
                        }
                    }
                }
                if (outside) {
                    float lightAmountRed = 0f;
                    float lightAmountGreen = 0f;
                    float lightAmountBlue = 0f;
                    for (int y = MathUtils.floor(furnitureItem.y); y < furnitureItem.y + furnitureItem.getHeight(); y++) {
                        for (int x = MathUtils.floor(furnitureItem.x); x < furnitureItem.x + furnitureItem.getWidth(); x++) {
                            if (lightAmountRed < lightingCache[furnitureItem.storyNum][y][x][0]) {
                                lightAmountRed = lightingCache[furnitureItem.storyNum][y][x][0];
                            }
                            if (lightAmountGreen < lightingCache[furnitureItem.storyNum][y][x][1]) {
                                lightAmountGreen = lightingCache[furnitureItem.storyNum][y][x][1];
                            }
                            if (lightAmountBlue < lightingCache[furnitureItem.storyNum][y][x][2]) {
                                lightAmountBlue = lightingCache[furnitureItem.storyNum][y][x][2];
                            }
                        }
                    }

                    // The footprint is raised to 80% of that peak. For example, a peak red of 0.9
                    // lifts every covered tile to at least 0.72; tiles already brighter are left
                    // alone.
                    lightAmountRed = lightAmountRed * 0.8f;
                    if (lightAmountRed > 0f) {
                        for (int y = MathUtils.floor(furnitureItem.y); y < furnitureItem.y + furnitureItem.getHeight(); y++) {
                            for (int x = MathUtils.floor(furnitureItem.x); x < furnitureItem.x + furnitureItem.getWidth(); x++) {
                                if (lightingCache[furnitureItem.storyNum][y][x][0] < lightAmountRed) {
                                    lightingCache[furnitureItem.storyNum][y][x][0] = lightAmountRed;
                                }
                            }
                        }
                    }

                    lightAmountGreen = lightAmountGreen * 0.8f;
                    if (lightAmountGreen > 0f) {
                        for (int y = MathUtils.floor(furnitureItem.y); y < furnitureItem.y + furnitureItem.getHeight(); y++) {
                            for (int x = MathUtils.floor(furnitureItem.x); x < furnitureItem.x + furnitureItem.getWidth(); x++) {
                                if (lightingCache[furnitureItem.storyNum][y][x][1] < lightAmountGreen) {
                                    lightingCache[furnitureItem.storyNum][y][x][1] = lightAmountGreen;
                                }
                            }
                        }
                    }

                    lightAmountBlue = lightAmountBlue * 0.8f;
                    if (lightAmountBlue > 0f) {
                        for (int y = MathUtils.floor(furnitureItem.y); y < furnitureItem.y + furnitureItem.getHeight(); y++) {
                            for (int x = MathUtils.floor(furnitureItem.x); x < furnitureItem.x + furnitureItem.getWidth(); x++) {
                                if (lightingCache[furnitureItem.storyNum][y][x][2] < lightAmountBlue) {
                                    lightingCache[furnitureItem.storyNum][y][x][2] = lightAmountBlue;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Second daylight pass, run after the first so the footprint values are already raised:
        // from each indoor tile the item covers, daylight is cast into the room as rays.
        for (FurnitureItem furnitureItem : furnitureSnapshotArray) {
            FurnitureBase furnitureBase = furnitureItem.getFurnitureBase();
            if (furnitureBase.daylightAmount > 0) {
                boolean outside = false;
                for (int y = MathUtils.floor(furnitureItem.y); y < furnitureItem.y + furnitureItem.getHeight(); y++) {
                    for (int x = MathUtils.floor(furnitureItem.x); x < furnitureItem.x + furnitureItem.getWidth(); x++) {
                        if (isTileOutside(x, y, furnitureItem.storyNum)) {
                            outside = true;
                        }
                    }
                }
                if (outside == false) {
                    continue;
                }
                for (int y = MathUtils.floor(furnitureItem.y); y < furnitureItem.y + furnitureItem.getHeight(); y++) {
                    for (int x = MathUtils.floor(furnitureItem.x); x < furnitureItem.x + furnitureItem.getWidth(); x++) {
                        FloorSprite floorSprite = this.getFloorSprite(x, y, furnitureItem.storyNum);
                        if (floorSprite == null) {
                            continue;
                        }
                        if (floorSprite.isIndoor() == false) {
                            continue;
                        }
                        // Strength scales with the current daylight. For example, daylightAmount
                        // 60 with lastDaylightPercentage 35 gives 21, which rayTraceLighting
                        // divides down to 0.21.
                        float lightAmount = (float) (furnitureBase.daylightAmount * lastDaylightPercentage) / 100f;
                        Vector2[] circle = CircleCache.getCircle(furnitureBase.lightingRadius);

                        for (Vector2 p : circle) {
                            rayTraceLighting(getLine(x, y, furnitureItem.x + p.x, furnitureItem.y + p.y), furnitureItem.storyNum, furnitureBase.lightingRadius, lightAmount * ((float) furnitureBase.lightingColor[0] / 255f), lightingCache, 0);
                            rayTraceLighting(getLine(x, y, furnitureItem.x + p.x, furnitureItem.y + p.y), furnitureItem.storyNum, furnitureBase.lightingRadius, lightAmount * ((float) furnitureBase.lightingColor[1] / 255f), lightingCache, 1);
                            rayTraceLighting(getLine(x, y, furnitureItem.x + p.x, furnitureItem.y + p.y), furnitureItem.storyNum, furnitureBase.lightingRadius, lightAmount * ((float) furnitureBase.lightingColor[2] / 255f), lightingCache, 2);
                        }
                    }
                }
            }
        }

        return lightingCache;
    }

    /**
     * Returns the brightest of the three channels, for uses that need one brightness value.
     * Disabled lighting and coordinates outside the map give 1; a missing grid is built first.
     */
    public float getMapTileLighting(int x, int y, int storyNum, int lightingShaderPercentage) {
        if (lightingSystemEnabled == false) {
            return 1f;
        }

        if (lightingCache == null) {
            updateLightingCache(lightingShaderPercentage);
        }

        if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight()) {
            return 1f;
        }
        if (storyNum < 0 || storyNum >= getNumberOfStories()) {
            return 1f;
        }

        return Math.max(Math.max(lightingCache[storyNum][y][x][0], lightingCache[storyNum][y][x][1]), lightingCache[storyNum][y][x][2]);
    }

    /**
     * Same guards as getMapTileLighting, but returns the red channel alone; the green and blue
     * versions below differ only in the channel index.
     */
    public float getMapTileLightingRed(int x, int y, int storyNum, int lightingShaderPercentage) {
        if (lightingSystemEnabled == false) {
            return 1f;
        }

        if (lightingCache == null) {
            updateLightingCache(lightingShaderPercentage);
        }

        if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight()) {
            return 1f;
        }
        if (storyNum < 0 || storyNum >= getNumberOfStories()) {
            return 1f;
        }

        return lightingCache[storyNum][y][x][0];
    }

    public float getMapTileLightingGreen(int x, int y, int storyNum, int lightingShaderPercentage) {
        if (lightingSystemEnabled == false) {
            return 1f;
        }

        if (lightingCache == null) {
            updateLightingCache(lightingShaderPercentage);
        }

        if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight()) {
            return 1f;
        }
        if (storyNum < 0 || storyNum >= getNumberOfStories()) {
            return 1f;
        }

        return lightingCache[storyNum][y][x][1];
    }

    public float getMapTileLightingBlue(int x, int y, int storyNum, int lightingShaderPercentage) {
        if (lightingSystemEnabled == false) {
            return 1f;
        }

        if (lightingCache == null) {
            updateLightingCache(lightingShaderPercentage);
        }

        if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight()) {
            return 1f;
        }
        if (storyNum < 0 || storyNum >= getNumberOfStories()) {
            return 1f;
        }

        return lightingCache[storyNum][y][x][2];
    }

    /**
     * Repairs sheets whose file handle is missing or points to a file that no longer exists. Each
     * one is looked up next to the given map file and then as an absolute path; a sheet found in
     * neither place is left unloaded. Room textures are reloaded at the end.
     */
    public void loadSpritesheets(FileHandle fileHandle) {
        ObjectMap<Integer, Spritesheet> spritesheets = getSpritesheets();
        for (int key : spritesheets.keys()) {
            Spritesheet spritesheet = spritesheets.get(key);
            boolean handleExists = true;
            if (spritesheet.getFileHandle() == null) {
                handleExists = false;
            } else if (spritesheet.getFileHandle().exists() == false) {
                handleExists = false;
            }
            if (handleExists == false) {
                // fileHandle must be the map's own file, because its sibling is where
                // saveToJsonFile copies relative sheets.
                FileHandle spriteSheetFileHandle = fileHandle.sibling(spritesheet.getFileName());
                if (spriteSheetFileHandle == null) {
                    continue;
                }
                if (spriteSheetFileHandle.exists() == false) {
                    spriteSheetFileHandle = Gdx.files.absolute(spritesheet.getFileName());
                    if (spriteSheetFileHandle.exists() == false) continue;
                }

                spritesheet.setFileHandle(spriteSheetFileHandle);
                spritesheet.load();
            }
        }

        roomsLoader.loadTextures(this);
    }

    /**
     * Returns the current value and then advances it, so with nextFurnitureItemId at 5 this
     * returns 5 and leaves 6.
     */
    public long getNextFurnitureItemId() {
        nextFurnitureItemId += 1;
        return nextFurnitureItemId - 1;
    }

    /**
     * Only moves the counter forward: with next at 5, id 9 sets it to 10, while id 3 changes
     * nothing. This keeps later ids above any id already in use.
     */
    public void setHighestFurnitureItemId(long id) {
        if (id >= nextFurnitureItemId) {
            nextFurnitureItemId = id + 1;
        }
    }

    // File

    public static Map loadFromJsonFile(FileHandle mapJsonFileHandle) {
        // Json.fromJson creates the map through the no-argument constructor and then calls
        // read(Json, JsonValue); spritesheets are repaired against the map file afterwards. A
        // SerializationException is logged and gives null.
        Json json = new Json();
        try {
            Map map = json.fromJson(Map.class, mapJsonFileHandle);
            map.loadSpritesheets(mapJsonFileHandle);
            return map;
        } catch (SerializationException e) {
            if (mapJsonFileHandle.exists() == false) {
                Log.error("Can't read map file " + mapJsonFileHandle.path());
            } else {
                Log.error("Can't read map file " + mapJsonFileHandle.path());
            }
            Log.debug(e.getMessage());
            for (StackTraceElement element : e.getStackTrace()) {
                Log.debug(element.toString());
            }
        }
        return null;
    }

    /**
     * Copies every sheet with a relative handle next to the JSON file when it is not already
     * there, then writes the map through write(Json), replacing the file's contents.
     */
    public void saveToJsonFile(FileHandle mapJsonFileHandle) {
        Json json = new Json();
        json.setOutputType(JsonWriter.OutputType.json);

        // Make sure map spritesheets are relative to the same directory as the json file
        for (int key : spritesheets.keys()) {
            Spritesheet spritesheet = spritesheets.get(key);
            // Sheets without a handle, or with an absolute one, are written as they are.
            if (spritesheet.getFileHandle() == null || spritesheet.getFileHandle().type() == Files.FileType.Absolute) {
                // No need to copy if the file handle is absolute
                continue;
            }

            // Set relative file name to same directory where map json file is located
            FileHandle targetFileHandle = mapJsonFileHandle.sibling(spritesheet.getFileHandle().name());
            if (spritesheet.getFileHandle().equals(targetFileHandle) == false) {
                // Copy the new sprite sheet file to the same directory where map json file is
                spritesheet.getFileHandle().copyTo(targetFileHandle);
                // Make spritesheet to use the relative path when saved
                spritesheet.setFileHandle(null);
            }
        }

        mapJsonFileHandle.writeString(json.prettyPrint(this), false);

        return;
    }

    /**
     * Reads a JSON object with optional "floors" and "walls" members, each child named by its
     * integer key. Entries are put straight into the maps, so an existing key is replaced; a parse
     * error is logged and the sprites read so far are kept.
     */
    public void loadSpritesFromJsonFile(FileHandle spritesJsonFileHandle) {
        Json json = new Json();

        try {
            JsonValue tilesJson = new JsonReader().parse(spritesJsonFileHandle);
            if (tilesJson == null) {
                return;
            }

            JsonValue floorSpritesJson = tilesJson.get("floors");
            if (floorSpritesJson != null) {
                for (JsonValue floorSpriteJson : floorSpritesJson) {
                    FloorSprite floorSprite = json.readValue(FloorSprite.class, floorSpriteJson);
                    floorSprites.put(Integer.parseInt(floorSpriteJson.name()), floorSprite);
                }
            }

            JsonValue wallSpritesJson = tilesJson.get("walls");
            if (wallSpritesJson != null) {
                for (JsonValue wallSpriteJson : wallSpritesJson) {
                    WallSprite wallSprite = json.readValue(WallSprite.class, wallSpriteJson);
                    wallSprites.put(Integer.parseInt(wallSpriteJson.name()), wallSprite);
                }
            }
        } catch (SerializationException e) {
            Log.error("Can't read file " + spritesJsonFileHandle.path());
            Log.debug(e.getMessage());
            for (StackTraceElement element : e.getStackTrace()) {
                Log.debug(element.toString());
            }
        }

    }

    /**
     * Disposes every sheet, clears the sheet map and sets it to null, then disposes rooms, the
     * rooms loader, characters and furniture. The map cannot be used after this.
     */
    public void dispose() {
        if (spritesheets != null) {
            for (int key : spritesheets.keys()) {
                spritesheets.get(key).dispose();
            }
        }
        spritesheets.clear();
        spritesheets = null;
        rooms.dispose();
        roomsLoader.dispose();
        characters.dispose();
        furniture.dispose();
    }

    /**
     * Writes a header (game name, versions, time) and the size, then sheets, sprites, stories,
     * furniture and special locations. Nested objects are opened by naming members on the writer
     * directly, which can throw IOException. read(Json) expects this same structure and checks
     * "game_name" first.
     */
    @Override
    public void write(Json json) {
        json.writeValue("game_name", Version.name);
        json.writeValue("game_version", Version.version);
        json.writeValue("game_version_code", Version.versionCode);
        // The minimum version code is the current version code.
        json.writeValue("min_game_version_code", Version.versionCode);
        json.writeValue("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        json.writeValue("width", width);
        json.writeValue("height", height);

        try {
            json.getWriter().name("spritesheets");
            json.writeObjectStart();
            for (int key : spritesheets.keys()) {
                // Map keys become member names as strings; read parses them back with
                // Integer.parseInt.
                json.writeValue(Integer.toString(key), spritesheets.get(key));
            }
            json.writeObjectEnd();
        } catch (IOException e) {
            // TODO: Handle this
        }

        try {
            json.getWriter().name("sprites");
            json.writeObjectStart();

            json.getWriter().name("floors");
            json.writeObjectStart();
            for (int key : floorSprites.keys()) {
                json.writeValue(Integer.toString(key), floorSprites.get(key));
            }
            json.writeObjectEnd();

            json.getWriter().name("walls");
            json.writeObjectStart();
            for (int key : wallSprites.keys()) {
                json.writeValue(Integer.toString(key), wallSprites.get(key));
            }
            json.writeObjectEnd();

            json.writeObjectEnd();
        } catch (IOException e) {
            // TODO: Handle this
        }

        try {
            json.getWriter().name("stories");
            json.writeArrayStart();
            // Stories are written from a snapshot copy, as a JSON array in index order, so story
            // numbers survive a save and load.
            for (MapStory story : new SnapshotArray<MapStory>(stories)) {
                json.writeValue(story);
            }
            json.writeArrayEnd();
        } catch (IOException e) {
            // TODO: Handle this
        }

        json.writeValue("furniture", furniture);

        try {
            json.getWriter().name("locations");
            json.writeObjectStart();
            for (int key : specialLocations.keys()) {
                json.getWriter().name(Integer.toString(key));
                json.writeArrayStart();
                for (Position position : specialLocations.get(key)) {
                    json.writeValue(position);
                }
                json.writeArrayEnd();
            }
            json.writeObjectEnd();
        } catch (IOException e) {
            // TODO: Handle this
        }
    }

    /**
     * Fills a map created by the no-argument constructor. A different game name throws at once.
     * Sheets are loaded as they are read, sprites come from "sprites" or the older "tiles" member,
     * and the furniture, rooms and characters are wired up at the end.
     */
    @Override
    public void read(Json json, JsonValue jsonData) {
        String gameName = json.readValue("game_name", String.class, "", jsonData);
        if (gameName.equals(Version.name) == false) {
            throw new GdxRuntimeException("Unknown json file");
        }

        // A file without a size gets a 20 by 20 map.
        width = jsonData.getInt("width", 20);
        height = jsonData.getInt("height", 20);

        JsonValue spritesheetsJson = jsonData.get("spritesheets");
        if (spritesheetsJson != null) {
            for (JsonValue spritesheetJson : spritesheetsJson) {
                Spritesheet spritesheet = json.readValue(Spritesheet.class, spritesheetJson);
                if (spritesheet != null) {
                    spritesheet.setupVariables(this);
                    spritesheet.load();
                    // The member name is the sheet key, so sprite references to that key keep
                    // working.
                    spritesheets.put(Integer.parseInt(spritesheetJson.name()), spritesheet);
                }
            }
        }

        // TODO: Remove "tiles" condition when all maps have been converted
        JsonValue tilesJson = null;
        if (jsonData.has("sprites")) {
            tilesJson = jsonData.get("sprites");
        } else {
            tilesJson = jsonData.get("tiles");
        }
        if (tilesJson != null) {
            JsonValue floorSpritesJson = tilesJson.get("floors");
            if (floorSpritesJson != null) {
                for (JsonValue floorSpriteJson : floorSpritesJson) {
                    FloorSprite floorSprite = json.readValue(FloorSprite.class, floorSpriteJson);
                    floorSprites.put(Integer.parseInt(floorSpriteJson.name()), floorSprite);
                }
            }

            JsonValue wallSpritesJson = tilesJson.get("walls");
            if (wallSpritesJson != null) {
                for (JsonValue wallSpriteJson : wallSpritesJson) {
                    WallSprite wallSprite = json.readValue(WallSprite.class, wallSpriteJson);
                    wallSprites.put(Integer.parseInt(wallSpriteJson.name()), wallSprite);
                }
            }
        }

        JsonValue storiesJson = jsonData.get("stories");
        if (storiesJson != null) {
            for (JsonValue storyJson : storiesJson) {
                MapStory mapStory = json.readValue(MapStory.class, storyJson);
                // Stories go through addStory, which rebuilds the position cache of the
                // constructor's furniture before it is replaced just below.
                addStory(mapStory);
            }
        }

        // A file with no furniture gets an empty set; either way, textures and variables are set
        // up for the map's size.
        furniture = json.readValue("furniture", Furniture.class, (Furniture) null, jsonData);
        if (furniture == null) {
            furniture = new Furniture(this);
        }
        furniture.loadTextures();
        furniture.setupVariables(this, width, height, null);

        JsonValue specialLocationTypesJson = jsonData.get("locations");
        if (specialLocationTypesJson != null) {
            for (JsonValue specialLocationsJson : specialLocationTypesJson) {
                if (specialLocationsJson != null) {
                    for (JsonValue specialLocationJson : specialLocationsJson) {
                        Position position = json.readValue(Position.class, specialLocationJson);
                        // The member name of each group is the special location type.
                        addSpecialLocation(position, Integer.parseInt(specialLocationsJson.name()));
                    }
                }
            }
        }

        // Runs after stories and furniture exist, because the room cache and character setup work
        // on both.
        rooms.generateCache();
        characters.setupVariables(this);
        characters.load();
        furniture.load();
    }

    /**
     * Must read the fields in exactly the order write(Kryo, Output) puts them, since the stream
     * carries no names. SaveLoad.getVersion() tells which optional parts the stream contains.
     */
    @Override
    public void read(Kryo kryo, Input input) {
        width = input.readInt();
        height = input.readInt();

        // Stories
        stories = new Array<MapStory>(MapStory.class);
        int storiesSize = input.readInt();
        for (int i = 0; i < storiesSize; i++) {
            MapStory mapStory = kryo.readObjectOrNull(input, MapStory.class);
            stories.add(mapStory);
        }

        // Floor sprites
        floorSprites = new ObjectMap<Integer, FloorSprite>();
        int floorSpritesSize = input.readInt();
        for (int i = 0; i < floorSpritesSize; i++) {
            int key = input.readInt();
            FloorSprite floorSprite = kryo.readObjectOrNull(input, FloorSprite.class);
            // Saves at version 533 or older get a fix-up for floor sprite key 6 only.
            if (SaveLoad.getVersion() <= 533) {
                // Older saves: floor sprite 6 gets the first sprite id where its sprite id is missing
                if (key == 6 && floorSprite.getMapSprite(0, Map.ROTATION_180_DEGREES).getSpriteId() == 0) {
                    floorSprite.getMapSprite(0, Map.ROTATION_180_DEGREES).setSpriteId(floorSprite.getMapSprite(0, Map.ROTATION_0_DEGREES).getSpriteId());
                }
            }
            floorSprites.put(key, floorSprite);
        }

        // Wall sprites
        wallSprites = new ObjectMap<Integer, WallSprite>();
        int wallSpritesSize = input.readInt();
        for (int i = 0; i < wallSpritesSize; i++) {
            int key = input.readInt();
            WallSprite wallSprite = kryo.readObjectOrNull(input, WallSprite.class);
            wallSprites.put(key, wallSprite);
        }

        // Spritesheets
        spritesheets = new ObjectMap<Integer, Spritesheet>();
        int spritesheetsSize = input.readInt();
        for (int i = 0; i < spritesheetsSize; i++) {
            int key = input.readInt();
            Spritesheet spritesheet = kryo.readObjectOrNull(input, Spritesheet.class);
            // Each sheet is wired to this map and loaded right away; a null entry in the stream
            // would fail at this point.
            spritesheet.setupVariables(this);
            spritesheet.load();
            spritesheets.put(key, spritesheet);
        }

        // Special locations
        specialLocations = new ObjectMap<Integer, Array<Position>>();
        int specialLocationsSize = input.readInt();
        for (int i = 0; i < specialLocationsSize; i++) {
            int key = input.readInt();
            int positionsSize = input.readInt();
            Array<Position> positions = new Array<Position>(Position.class);
            for (int j = 0; j < positionsSize; j++) {
                Position position = kryo.readObjectOrNull(input, Position.class);
                positions.add(position);
            }
            specialLocations.put(key, positions);
        }

        backgroundFloorSprite = input.readInt();
        groundStory = input.readInt();
        rotation = input.readByte();
        selectedStory = input.readInt();

        // Saves newer than version 702 carry the furniture id counter; older ones restart it at 1.
        if (SaveLoad.getVersion() > 702) {
            nextFurnitureItemId = input.readLong();
        } else {
            nextFurnitureItemId = 1;
        }

        // roomsLoader is not part of the stream. Rooms are reloaded with the loader this instance
        // already holds, its textures drawn from the sheets read above, and the cache is regenerated.
        rooms = kryo.readObjectOrNull(input, Rooms.class);
        furniture = kryo.readObjectOrNull(input, Furniture.class);
        if (furniture == null) {
            furniture = new Furniture(this);
        }
        furniture.loadTextures();
        furniture.setupVariables(this, width, height, null);
        rooms.setupVariables(this);
        roomsLoader.loadTextures(this);
        rooms.reloadAllRooms(roomsLoader);
        rooms.generateCache();
        // Characters come from the stream as well; they are set up and loaded only after the path
        // key block below has been consumed.
        characters = kryo.readObjectOrNull(input, Characters.class);
        if (SaveLoad.getVersion() >= 768) {
            // Stored path keys are read past and not used
            int nrOfPathKeys = input.readInt();
            for (int i = 0; i < nrOfPathKeys; i++) {
                input.readInt();
                input.readInt();
                input.readInt();
                input.readInt();
                input.readInt();
                input.readInt();
            }
        }
        characters.setupVariables(this);
        characters.load();
        furniture.load();
    }

    /**
     * The order here is the stream format read(Kryo, Input) expects. Each map is written as a
     * count followed by key and value pairs.
     */
    @Override
    public void write(Kryo kryo, Output output) {
        output.writeInt(width);
        output.writeInt(height);

        // Stories
        output.writeInt(stories.size);
        for (MapStory story : new SnapshotArray<MapStory>(stories)) {
            kryo.writeObjectOrNull(output, story, MapStory.class);
        }

        // Floor sprites
        output.writeInt(floorSprites.size);
        for (int key : floorSprites.keys()) {
            output.writeInt(key);
            kryo.writeObjectOrNull(output, floorSprites.get(key), FloorSprite.class);
        }

        // Wall sprites
        output.writeInt(wallSprites.size);
        for (int key : wallSprites.keys()) {
            output.writeInt(key);
            kryo.writeObjectOrNull(output, wallSprites.get(key), WallSprite.class);
        }

        // Spritesheets
        output.writeInt(spritesheets.size);
        for (int key : spritesheets.keys()) {
            output.writeInt(key);
            kryo.writeObjectOrNull(output, spritesheets.get(key), Spritesheet.class);
        }

        // Special locations
        output.writeInt(specialLocations.size);
        for (int key : specialLocations.keys()) {
            output.writeInt(key);
            output.writeInt(specialLocations.get(key).size);
            for (Position position : specialLocations.get(key)) {
                kryo.writeObjectOrNull(output, position, Position.class);
            }
        }

        output.writeInt(backgroundFloorSprite);
        output.writeInt(groundStory);
        output.writeByte(rotation);
        output.writeInt(selectedStory);
        // The furniture id counter is always written; read takes it only for saves newer than
        // version 702.
        output.writeLong(nextFurnitureItemId);

        kryo.writeObjectOrNull(output, rooms, Rooms.class);
        kryo.writeObjectOrNull(output, furniture, Furniture.class);
        kryo.writeObjectOrNull(output, characters, Characters.class);

        // Combines the pending keys with the keys cached in pathFinder. Each key must hold six
        // comma-separated integers: "1,2,0,5,6,0" is written as 1, 2, 0, 5, 6, 0.
        Array<String> pathKeys = new Array<String>(pathKeysToCache);
        pathKeys.addAll(pathFinder.getCachedPathKeys());
        output.writeInt(pathKeys.size);
        for (String key : pathKeys) {
            String[] coords = key.split(",");
            output.writeInt(Integer.parseInt(coords[0]));
            output.writeInt(Integer.parseInt(coords[1]));
            output.writeInt(Integer.parseInt(coords[2]));
            output.writeInt(Integer.parseInt(coords[3]));
            output.writeInt(Integer.parseInt(coords[4]));
            output.writeInt(Integer.parseInt(coords[5]));
        }
    }
}
