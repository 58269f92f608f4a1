/*
 * Models a built room as one or more tile areas on a single story, tied to a RoomBase type and
 * optionally to a company. Furniture, door and exit-path queries each walk the areas and ask the
 * shared Map about their tiles. The room also tracks the ids of characters inside and treats a
 * bathroom with a toilet as occupied while any of them are present. Kryo write stores the
 * permission flags, the cached furniture and exit flags, the type id, the areas, the story and the
 * company id. read restores only those, so setupVariables must supply the animations and the map
 * before any map query runs.
 */
package eu.valvavia.officemanagement101.room;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ai.pfa.DefaultGraphPath;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.cache.SpriteBatchWrapper;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.Area;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.map.Position;
import eu.valvavia.officemanagement101.pathfinding.FlatTiledNode;

/**
 * A room defined by a given parameters.
 *
 */
public class Room implements KryoSerializable {
    /**
     * Length of the effect, used both as the time cap and as the denominator of the effect's
     * progress in update.
     */
    public static final float EFFECT_TIME = 10; // In seconds
    public RoomBase parameters;


    /**
     * Animations of map.
     */
    protected Animation<TextureRegion>[] animations;

    /**
     * Current frame of each animation.
     */
    protected TextureRegion[] currentFrame;

    /**
     * Whether this room already has any furniture inside.
     */
    public boolean hasFurniture;

    /**
     * Whether we are currently editing this room.
     */
    public boolean editing;

    /**
     * Whether this room has path to the main exit.
     */
    public boolean hasExitPath;

    /**
     * Ids of the characters currently in the room; addCharacter keeps each id at most once.
     */
    private Array<Long> characters;

    public Company company;
    /**
     * Kept apart from the company reference because only this id comes back from read; the company
     * object itself is not restored.
     */
    private String companyId;
    /**
     * Not serialized; stays null after read until setupVariables sets it, and every door,
     * furniture and path query needs it.
     */
    private Map map;

    // Room specifications
    public boolean canEdit;
    public boolean canTrash;
    public boolean canAddFurniture;
    public boolean canEditFurniture;


    /**
     * Tiled map areas. All rooms may have more than one area.
     */
    private Array<Area> areas;

    /**
     * Number of a story where this room is located. Starting from 0.
     */
    private int storyNum;

    /**
     * Room size in tiles.
     */
    private int size;

    /**
     * The effect moves in a straight line from origin to target over EFFECT_TIME seconds; effectX
     * and effectY hold the current point and effectTimer the elapsed time.
     */
    private float effectOriginX;
    private float effectOriginY;
    private float effectTargetX;
    private float effectTargetY;
    private float effectX;
    private float effectY;
    private float effectTimer;
    private boolean effectEnabled;

    // Ignore
    public Room() {
        // Used before read fills the serialized fields; map, animations and size are left unset
        // here.
        areas = new Array<Area>(Area.class);
        characters = new Array<Long>(Long.class);
        parameters = null;
        animations = null;
        editing = false;
        hasExitPath = false;
        currentFrame = null;
        effectEnabled = false;
    }

    // Create room from possible list
    public Room(Array<Area> areas, int level, RoomBase roomBase, Animation<TextureRegion>[] animations, Company company, Map map) {

        // The passed array is stored, not copied, so later changes to it by the caller change this
        // room.
        this.areas = areas;
        this.size = 0;

        // size is the sum of width times height over all areas; for example, areas of 3x4 and 2x2
        // give 16.
        for (Area area : new SnapshotArray<Area>(this.areas)) {
            this.size += area.getWidth() * area.getHeight();
        }

        characters = new Array<Long>(Long.class);
        storyNum = level;
        parameters = roomBase;

        // Room specific
        canEdit = true;
        canTrash = true;
        canAddFurniture = true;
        canEditFurniture = true;

        this.animations = animations;
        this.company = company;
        if (company != null) {
            this.companyId = company.id;
        } else {
            // An empty string stands for no company, the same value write stores in that case.
            this.companyId = "";
        }

        // The map must be assigned before the two calls below, since both query it.
        this.map = map;

        editing = false;

        // Both calls run only for their side effects of setting hasExitPath and hasFurniture;
        // their return values are discarded.
        getOfficeExitPath();
        getHasFurniture();

        // Set current frame
        currentFrame = new TextureRegion[this.animations.length];
        for (int i = 0; i < this.animations.length; i++) {
            currentFrame[i] = this.animations[i].getKeyFrame(0);
        }

        // Effect parameters
        effectEnabled = false;

    }

    /**
     * Restores the non-serialized state after read. hasFurniture is recomputed here, but
     * hasExitPath keeps the value stored by read.
     */
    public void setupVariables(Animation<TextureRegion>[] animations, Map map) {
        this.animations = animations;
        this.map = map;

        getHasFurniture();

        // Set current frame
        currentFrame = new TextureRegion[this.animations.length];
        for (int i = 0; i < this.animations.length; i++) {
            currentFrame[i] = this.animations[i].getKeyFrame(0);
        }
    }

    public void activateEffect() {

    }

    public boolean isEffectEnabled() {
        return effectEnabled;
    }

    public float getEffectX() {
        return effectX;
    }

    public float getEffectY() {
        return effectY;
    }


    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void update(float delta) {
        if (effectEnabled) {

            // The stop check runs before the timer advances, so the position is still moved once
            // on the frame that disables the effect. Reaching the target requires both coordinates
            // to be at or past it; otherwise the timer ends the effect.
            if ((effectX >= effectTargetX && effectY >= effectTargetY) || effectTimer > EFFECT_TIME) {
                effectEnabled = false;
            }

            effectTimer += Gdx.app.getGraphics().getDeltaTime();

            // Progress as a percentage; for example, effectTimer 5 with EFFECT_TIME 10 gives 50,
            // placing the effect halfway between origin and target.
            float timePercentage = 100 * effectTimer / EFFECT_TIME;

            effectX = effectOriginX + ((effectTargetX - effectOriginX) * timePercentage / 100);
            effectY = effectOriginY + ((effectTargetY - effectOriginY) * timePercentage / 100);
        }
    }


    public Array<Area> getAreas() {
        return areas;
    }


    public int getStoryNum() {
        return storyNum;
    }

    public int getFloorSprite() {
        return parameters.floor;
    }

    /**
     * Returns only the X-facing wall sprite; ywall is not used here.
     */
    public int getWallSprite() {
        return parameters.xwall;
    }

    public int getSize() {
        return size;
    }


    /**
     * Returns the tiles just outside the doors on the room's area edges. The direction codes
     * passed to isPositionDoor are 1 for top, 3 for bottom, 2 for left and 0 for right. For
     * example, a top-edge door at x 5 on an area whose y1 is 3 yields the entrance tile (5, 2).
     * The first pass keeps only tiles that lie in no room.
     */
    public Array<Position> getEntranceLocations() {

        Array<Position> doorLocations = new Array<Position>();

        // Get all possible locations
        for (Area area : new SnapshotArray<Area>(areas)) {

            // Search through top and bottom lines
            for (int x = area.x1; x <= area.x2; x++) {
                // Top
                if (map.getFurniture().isPositionDoor(x, area.y1, storyNum, 1)) {
                    // A null result means the neighbouring tile belongs to no room, so it counts
                    // as open space.
                    Room room = map.getRooms().getRoomAtPosition(x, area.y1 - 1, storyNum);
                    if (room == null) {
                        doorLocations.add(new Position(x, area.y1 - 1, storyNum));
                    }
                }

                // Bottom
                if (map.getFurniture().isPositionDoor(x, area.y2, storyNum, 3)) {
                    Room room = map.getRooms().getRoomAtPosition(x, area.y2 + 1, storyNum);
                    if (room == null) {
                        doorLocations.add(new Position(x, area.y2 + 1, storyNum));
                    }
                }
            }

            for (int y = area.y1; y <= area.y2; y++) {

                // Left
                if (map.getFurniture().isPositionDoor(area.x1, y, storyNum, 2)) {
                    Room room = map.getRooms().getRoomAtPosition(area.x1 - 1, y, storyNum);
                    if (room == null) {
                        doorLocations.add(new Position(area.x1 - 1, y, storyNum));
                    }
                }

                // Right
                if (map.getFurniture().isPositionDoor(area.x2, y, storyNum, 0)) {
                    Room room = map.getRooms().getRoomAtPosition(area.x2 + 1, y, storyNum);
                    if (room == null) {
                        doorLocations.add(new Position(area.x2 + 1, y, storyNum));
                    }
                }
            }


        }

        // Fall back to doors leading into unoccupied rooms
        if (doorLocations.size <= 0) {

            // Get all possible locations
            for (Area area : new SnapshotArray<Area>(areas)) {

                // Search through top and bottom lines
                for (int x = area.x1; x <= area.x2; x++) {
                    // Top
                    if (map.getFurniture().isPositionDoor(x, area.y1, storyNum, 1)) {
                        Room room = map.getRooms().getRoomAtPosition(x, area.y1 - 1, storyNum);
                        if (room == null) {
                            doorLocations.add(new Position(x, area.y1 - 1, storyNum));
                        } else {
                            // isOccupied returns false for every room except a bathroom that has a
                            // toilet and characters inside, so doors into most neighbouring rooms
                            // qualify in this pass.
                            if (!room.isOccupied()) {
                                doorLocations.add(new Position(x, area.y1 - 1, storyNum));
                            }
                        }
                    }

                    // Bottom
                    if (map.getFurniture().isPositionDoor(x, area.y2, storyNum, 3)) {
                        Room room = map.getRooms().getRoomAtPosition(x, area.y2 + 1, storyNum);
                        if (room == null) {
                            doorLocations.add(new Position(x, area.y2 + 1, storyNum));
                        } else {
                            if (!room.isOccupied()) {
                                doorLocations.add(new Position(x, area.y2 + 1, storyNum));
                            }
                        }
                    }
                }

                for (int y = area.y1; y <= area.y2; y++) {

                    // Left
                    if (map.getFurniture().isPositionDoor(area.x1, y, storyNum, 2)) {
                        Room room = map.getRooms().getRoomAtPosition(area.x1 - 1, y, storyNum);
                        if (room == null) {
                            doorLocations.add(new Position(area.x1 - 1, y, storyNum));
                        } else {
                            if (!room.isOccupied()) {
                                doorLocations.add(new Position(area.x1 - 1, y, storyNum));
                            }
                        }
                    }

                    // Right
                    if (map.getFurniture().isPositionDoor(area.x2, y, storyNum, 0)) {
                        Room room = map.getRooms().getRoomAtPosition(area.x2 + 1, y, storyNum);
                        if (room == null) {
                            doorLocations.add(new Position(area.x2 + 1, y, storyNum));
                        } else {
                            if (!room.isOccupied()) {
                                doorLocations.add(new Position(area.x2 + 1, y, storyNum));
                            }
                        }
                    }
                }


            }
        }

        // The result is empty when the room has no doors, or when every door leads into an
        // occupied room.
        return doorLocations;
    }

    /**
     * Get locations of all doors.
     */
    public Array<Position> getDoorLocations() {

        // Unlike getEntranceLocations, this records the door tile on the room's own edge and does
        // not look at the neighbouring tile.
        Array<Position> doorLocations = new Array<Position>();

        // Get all possible locations
        for (Area area : new SnapshotArray<Area>(areas)) {

            // Search through top and bottom lines
            for (int x = area.x1; x <= area.x2; x++) {
                // Top
                if (map.getFurniture().isPositionDoor(x, area.y1, storyNum, 1)) {
                    doorLocations.add(new Position(x, area.y1, storyNum));
                }

                // Bottom
                if (map.getFurniture().isPositionDoor(x, area.y2, storyNum, 3)) {
                    doorLocations.add(new Position(x, area.y2, storyNum));
                }
            }

            for (int y = area.y1; y <= area.y2; y++) {

                // Left
                if (map.getFurniture().isPositionDoor(area.x1, y, storyNum, 2)) {
                    doorLocations.add(new Position(area.x1, y, storyNum));
                }

                // Right
                if (map.getFurniture().isPositionDoor(area.x2, y, storyNum, 0)) {
                    doorLocations.add(new Position(area.x2, y, storyNum));
                }
            }
        }

        return doorLocations;
    }

    /**
     * Returns the first non-empty path from any door to any map entrance location, or null, and
     * sets hasExitPath to match. This can cost one path search per door and exit pair, and it runs
     * in the constructor and on every write.
     */
    public DefaultGraphPath<FlatTiledNode> getOfficeExitPath() {
        // Get exit path
        // Check for all doors
        for (Position doorPosition : getDoorLocations()) {
            // Check for all exits
            for (Position exitPosition : map.getSpecialLocations(Map.SPECIAL_LOCATION_MAP_ENTRANCE)) {
                // Get path
                DefaultGraphPath<FlatTiledNode> path = map.getPath(MathUtils.floor(doorPosition.x), MathUtils.floor(doorPosition.y), doorPosition.storyNum, MathUtils.floor(exitPosition.x), MathUtils.floor(exitPosition.y), exitPosition.storyNum);
                // A null path and an empty path both count as no path; the search moves on to the
                // next exit, then the next door.
                if (path != null) {
                    if (path.getCount() > 0) {
                        hasExitPath = true;
                        return path;
                    }
                }
            }
        }
        hasExitPath = false;
        return null;
    }

    /**
     * Recomputes and caches hasFurniture, returning at the first area that holds anything. Windows
     * and doors do not count as furniture.
     */
    public boolean getHasFurniture() {

        hasFurniture = false;

        for (Area area : new SnapshotArray<Area>(areas)) {
            if (!map.getFurniture().isAreaEmptyIgnoreWindowsDoors(area.x1, area.y1, area.x2, area.y2, storyNum)) {
                hasFurniture = true;
                return true;
            }
        }

        return hasFurniture;
    }


    public Array<FurnitureItem> getRoomFurniture() {

        Array<FurnitureItem> roomFurniture = new Array<FurnitureItem>(FurnitureItem.class);

        // Results from each area are appended in the order of the areas.
        for (Area area : new SnapshotArray<Area>(areas)) {
            roomFurniture.addAll(map.getFurniture().getAllInArea(area.x1, area.y1, area.x2, area.y2, storyNum));
        }

        return roomFurniture;
    }

    public Array<FurnitureItem> getRoomFurnitureOfCategory(String category) {

        Array<FurnitureItem> roomFurniture = new Array<FurnitureItem>(FurnitureItem.class);

        for (Area area : new SnapshotArray<Area>(areas)) {
            roomFurniture.addAll(map.getFurniture().getAllInAreaOfCategory(area.x1, area.y1, area.x2, area.y2, storyNum, category));
        }

        return roomFurniture;
    }

    public Array<FurnitureItem> getRoomFurnitureOfIds(String[] ids) {

        Array<FurnitureItem> roomFurniture = new Array<FurnitureItem>(FurnitureItem.class);

        for (Area area : new SnapshotArray<Area>(areas)) {
            roomFurniture.addAll(map.getFurniture().getAllInAreaOfIds(area.x1, area.y1, area.x2, area.y2, storyNum, ids));
        }

        return roomFurniture;
    }

    public void addCharacter(long id) {
        // contains with identity set to false compares by equals, so boxed ids match by value and
        // a duplicate id is ignored.
        if (!characters.contains(id, false)) {
            characters.add(id);
        }
    }

    public void removeCharacter(long id) {
        // Removes the first matching id; an unknown id leaves the list unchanged.
        characters.removeValue(id, false);
    }

    /**
     * Only a room whose type id is "bathroom", in any letter case, can be occupied. It must also
     * hold a "toilet" item in the "bathroom" category, and then it is occupied when at least one
     * character is inside. Each call queries the map again.
     */
    public boolean isOccupied() {

        if (!parameters.id.equalsIgnoreCase("bathroom")) {
            return false;
        }

        if (!getHasFurniture()) {
            return false;
        }

        Array<FurnitureItem> furniture = getRoomFurnitureOfCategory("bathroom");

        for (FurnitureItem furnitureItem : furniture) {
            if (furnitureItem.id.equalsIgnoreCase("toilet")) {
                return characters.size > 0;
            }
        }

        return false;
    }

    /**
     * Like isOccupied(), but a lone character with ignoreId does not count. For example,
     * characters [7] with ignoreId 7 gives false, while [7, 9] gives true.
     */
    public boolean isOccupied(long ignoreId) {

        if (!parameters.id.equalsIgnoreCase("bathroom")) {
            return false;
        }

        if (!getHasFurniture()) {
            return false;
        }

        // If at least two character are here...
        Array<FurnitureItem> furniture = getRoomFurnitureOfCategory("bathroom");

        for (FurnitureItem furnitureItem : furniture) {
            if (furnitureItem.id.equalsIgnoreCase("toilet")) {
                if (characters.size > 1) {
                    return true;
                } else if (characters.size > 0) {
                    // first() returns a Long that is unboxed for comparison with the long
                    // argument.
                    return characters.first() != ignoreId;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    public int getNumberOfCharacters() {
        return characters.size;
    }

    public void setEditing(boolean isEditing) {
        this.editing = isEditing;
    }

    /**
     * Clears all four permission flags; write stores them, so the room stays static after saving
     * and loading.
     */
    public void makeStatic() {
        // Room specifications
        canEdit = false;
        canEditFurniture = false;
        canAddFurniture = false;
        canTrash = false;
    }


    public void render(SpriteBatchWrapper batch, float[] stateTime) {}

    @Override
    public String toString() {
        return T.get(parameters.name);
    }


    /**
     * Fields must be read in exactly the order write stores them: four permission flags,
     * hasFurniture, hasExitPath, the type id, the area count, the areas, the story and the company
     * id.
     */
    @Override
    public void read(Kryo kryo, Input input) {

        // Read room specifications
        canEdit = input.readBoolean();
        canTrash = input.readBoolean();
        canAddFurniture = input.readBoolean();
        canEditFurniture = input.readBoolean();

        hasFurniture = input.readBoolean();
        hasExitPath = input.readBoolean();


        // Only the type id is restored; every other RoomBase field gets the defaults of the
        // id-only constructor.
        parameters = new RoomBase(input.readString());

        editing = false;

        areas = new Array<Area>(Area.class);

        size = 0;

        int areasSize = input.readInt();

        for (int i = 0; i < areasSize; i++) {
            Area area = kryo.readObjectOrNull(input, Area.class);
            areas.add(area);

            // size is not stored; it is rebuilt from the areas the same way the full constructor
            // computes it.
            size += area.getWidth() * area.getHeight();
        }

        storyNum = input.readInt();

        // The company reference is not restored; only its id is.
        companyId = input.readString();
    }


    @Override
    public void write(Kryo kryo, Output output) {


        // Write room specifications
        output.writeBoolean(canEdit);
        output.writeBoolean(canTrash);
        output.writeBoolean(canAddFurniture);
        output.writeBoolean(canEditFurniture);

        // hasFurniture and hasExitPath are recomputed against the map before they are stored, so
        // writing needs the map to be set.
        output.writeBoolean(getHasFurniture());
        getOfficeExitPath();
        output.writeBoolean(hasExitPath);

        output.writeString(parameters.id);

        output.writeInt(areas.size);

        for (Area area : new SnapshotArray<Area>(areas)) {
            kryo.writeObjectOrNull(output, area, Area.class);
        }

        output.writeInt(storyNum);

        // The stored id comes from the company reference, not from the companyId field; with no
        // company, an empty string is written.
        if (company != null) {
            output.writeString(company.id);
        } else {
            output.writeString("");
        }
    }
}
