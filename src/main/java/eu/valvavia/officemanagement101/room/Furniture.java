package eu.valvavia.officemanagement101.room;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.util.ObjectMap;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.map.MapRenderer;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.scripting.ScriptIndex;
import com.badlogic.gdx.graphics.Color;
import eu.valvavia.officemanagement101.cache.SpriteBatchWrapper;
import eu.valvavia.officemanagement101.room.sorting.FurnitureDrawOrderComparator;
import eu.valvavia.officemanagement101.map.Area;
import eu.valvavia.officemanagement101.map.Position;
import eu.valvavia.officemanagement101.character.GameCharacter;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import eu.valvavia.officemanagement101.issue.Issue;
import eu.valvavia.officemanagement101.map.FloorSprite;
import eu.valvavia.officemanagement101.room.sorting.FurnitureItemSorter;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import java.io.IOException;
import java.util.Iterator;

/**
 * Iterating over this object walks the live master list. The Kryo and Json hooks below persist the
 * list, but only the Kryo form also carries the per-map base overrides.
 */
public class Furniture implements KryoSerializable, Json.Serializable, Iterable<FurnitureItem>
{
    //Limits for per-frame furniture updates
    public static final int MAX_FURNITURE_ITEMS_UPDATED_PER_FRAME = 10;
    public static final int MAX_FRAME_LENGTH = 10;

    /**
     * Master list of every registered item. Loops over it first copy it into a new SnapshotArray,
     * so adding or removing items inside such a loop changes only the original and not the copy
     * being walked.
     */
    public Array<FurnitureItem> furniture;

    /**
     * Per-map copies of furniture definitions, keyed by category and then by id. getFurnitureBase
     * consults this before FurnitureLoader and overrideFurnitureBase fills it. Only the Kryo write
     * and read carry it across a save.
     */
    private ObjectMap<String, ObjectMap<String, FurnitureBase>> furnitureBaseOverrides;

    //[story][x][y] - cache of furniture positions
    public Array<FurnitureItem>[][][] positions;

    /**
     * [story][x][y] sum of getWorkQualityModifier over the items on each tile.
     * updateWorkQualityModifierCacheAtPosition rewrites it one tile at a time whenever an item
     * enters or leaves that tile.
     */
    private int[][][] workQualityModifierCache;

    //[story][x][y][direction] - cache of window positions
    public int[][][][] windowPosition;

    //[story][x][y][direction] - cache of door positions
    public boolean[][][][] doorPosition;

    //[story][x][y][direction] - cache of betweenTile positions
    public boolean[][][][] betweenTilePosition;

    /**
     * Round-robin queue for the per-frame update. update takes items from the front and appends
     * them again at the back, so a long list is worked through a few items per frame. addFurniture
     * and removeFurniture keep the queue in step with the master list.
     */
    private Array<FurnitureItem> entityUpdateQueue;

    /**
     * Source of map size, story count, rotation, id counter, rooms and characters; every per-tile
     * array is sized from it.
     */
    private Map map;

    /**
     * May be null. The add paths then skip their render-cache rebuild, but update calls
     * generateCache whenever updateCache is set, so it must be assigned before any removal is
     * processed.
     */
    private MapRenderer renderer;

    private Texture bubbleTexture;
    /**
     * The bubble sheet cut into 16 by 17 pixel regions by loadTextures and handed to every item as
     * its icon set. It is null until loadTextures has run.
     */
    private TextureRegion[] bubbleTextureRegion;

    /**
     * update needs it for the weather lighting level and the move-cost map. Item creation also
     * uses it as the fallback source of script keys when there is no company.
     */
    private MapScreen mapScreen;

    /**
     * Dirty flags raised by removeFurniture and by updateCache(FurnitureItem). update reads
     * updateCache to run its deferred refreshes, and reads updatePathfinder to decide whether the
     * move-cost map is regenerated too.
     */
    private boolean updateCache, updatePathfinder;

    /**
     * One flag per story, telling update which render caches to regenerate. The constructor,
     * setupVariables and setupPositionCache all size it from the story count.
     */
    private boolean[] updateStoryCache;

    /**
     * Leaves map, queue and caches null, so setupVariables must supply them before any query. The
     * Kryo and Json read hooks append to the empty list created here.
     */
    public Furniture()
    {
        furniture = new Array<>();
        furnitureBaseOverrides = new ObjectMap<>();
    }

    /**
     * Sets the map and the dirty flags but allocates neither the update queue nor the position
     * arrays. setupVariables or setupPositionCache must still run before items are placed or
     * queried.
     */
    public Furniture(Map map)
    {
        this();
        this.map = map;
        this.updateCache = false;
        this.updatePathfinder = false;
        this.updateStoryCache = new boolean[this.map.getNumberOfStories()];
    }

    /**
     * Finishes setup after construction or loading. It binds the map and screen, rebuilds the
     * update queue from the master list, settles item ids, and then builds every position array.
     * Call loadTextures first if items should receive bubble icons here, because
     * bubbleTextureRegion is still null before that.
     */
    public void setupVariables(Map map, int mapWidth, int mapHeight, MapScreen mapScreen)
    {
        this.map = map;
        this.updateCache = false;
        this.updatePathfinder = false;
        this.updateStoryCache = new boolean[this.map.getNumberOfStories()];
        this.mapScreen = mapScreen;

        // A fresh queue on each call, so repeated setup leaves no stale entries. 5000 is only the
        // starting capacity; the array grows past it.
        this.entityUpdateQueue = new Array<>(5000);

        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(this.furniture))
        {
            // The map sees every loaded id in this first pass, before any new id is requested in
            // the second pass.
            this.map.setHighestFurnitureItemId(furnitureItem.uniqueId);

            this.entityUpdateQueue.add(furnitureItem);

            // Gives each item the shared bubble regions; before loadTextures has run, this passes
            // null.
            furnitureItem.setIcons(bubbleTextureRegion);

        }
        // Separate pass: items whose id is zero or negative get a fresh one, but only after all
        // loaded ids have gone through setHighestFurnitureItemId.
        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(this.furniture))
        {
            if (furnitureItem.uniqueId <= 0)
            {
                furnitureItem.uniqueId = this.map.getNextFurnitureItemId();
            }
        }

        // Runs last because it indexes every item by its position, and it allocates the arrays the
        // query methods read.
        setupPositionCache();
    }

    public void setMapScreen(MapScreen mapScreen)
    {
        this.mapScreen = mapScreen;
    }

    /**
     * Calls load on each item while walking a copy, so an item that adds or removes furniture
     * while loading does not disturb the loop.
     */
    public void load()
    {
        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(this.furniture))
        {
            furnitureItem.load();
        }
    }

    public void setRenderer(MapRenderer renderer)
    {
        this.renderer = renderer;
    }

    /**
     * Cuts the bubble sheet into a grid of 16 by 17 pixel cells and stores them row by row in one
     * flat array. A sheet 64 wide and 34 high gives 2 rows of 4 cells, so the array has 9 slots.
     * The cell in row 1, column 2 lands at 1 * 4 + 2 = 6, and slot 8 stays null.
     */
    public void loadTextures()
    {
        bubbleTexture = FileManager.get("data/spritesheets/speech_bubbles.png", Texture.class);
        TextureRegion[][] tmp = TextureRegion.split(bubbleTexture, 16, 17);
        // One slot beyond the cell count is allocated and left null.
        bubbleTextureRegion = new TextureRegion[tmp.length * tmp[0].length + 1];
        for (int i = 0; i < tmp.length; i++)
        {
            for (int j = 0; j < tmp[i].length; j++)
            {
                // Row-major index: the row number times the row length, plus the column.
                bubbleTextureRegion[i * tmp[i].length + j] = tmp[i][j];
            }
        }
    }

    /**
     * Returns the array itself, which every item shares, not a copy.
     */
    public TextureRegion[] getIconsTextureRegion()
    {
        return bubbleTextureRegion;
    }

    /**
     * Discards and reallocates every per-tile array at the map's current size and story count,
     * then indexes every item again and sorts each cell for the current rotation. All earlier
     * contents are lost, including window, door and divider flags and modifier sums. That is why
     * clear and setupVariables call it after the item list has changed.
     */
    public void setupPositionCache()
    {
        updateStoryCache = new boolean[map.getNumberOfStories()];

        // Cells start null; addToPositionCache creates a cell's Array only when the first item
        // lands on that tile.
        positions = new Array[map.getNumberOfStories()][map.getWidth()][map.getHeight()];

        // Per side of each tile, the window value copied from the window's base. 0 means no
        // window, which is the value isPositionWindow tests against.
        windowPosition = new int[map.getNumberOfStories()][map.getWidth()][map.getHeight()][4];

        // Per side of each tile: whether a door edge lies there.
        doorPosition = new boolean[map.getNumberOfStories()][map.getWidth()][map.getHeight()][4];

        // Per side of each tile: whether a BETWEEN_TILES item lies on that edge.
        // isFacingDividerWall reads these flags.
        betweenTilePosition = new boolean[map.getNumberOfStories()][map.getWidth()][map.getHeight()][4];

        workQualityModifierCache = new int[map.getNumberOfStories()][map.getWidth()][map.getHeight()];

        //reset work quality modifiers to 0
        for (int z = 0; z < map.getNumberOfStories(); z++)
        {
            for (int y = 0; y < map.getNumberOfStories(); y++)
            {
                for (int x = 0; x < map.getNumberOfStories(); x++)
                {
                    workQualityModifierCache[z][x][y] = 0;
                }
            }
        }

        // Walks a copy of the list. Each add also recomputes the work-quality sum of every tile
        // the item covers.
        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(this.furniture))
        {
            addToPositionCache(furnitureItem);
        }

        sortPositionCache();

    }

    //Can be called with (float x, float y, int storyNum, int direction, FurnitureItem furnitureItem) or (float x, float y, int storyNum, int direction, String categoryId, String furnitureId, Company company) or (float x, float y, int storyNum, int direction, FurniturePlacementType furniturePlacementType, String categoryId, String furnitureId, Company company) or (float x, float y, int storyNum, int direction, String furniturePlacementType, String categoryId, String furnitureId, Company company)
    //If there's already furniture at that position, try to combine that furniture
    public FurnitureItem addFurnitureOrCombine(Object... parameters)
    {
        //check which overloaded function to use
        if (parameters.length == 5)
        {
            // Five arguments mean coordinates, story, direction and an existing item. x and y may
            // be Float, Integer or Byte and keep any fraction; story and direction must be Integer
            // or Byte. For example, 3.0f, 4.5f, (byte) 1, 2, item passes the test and becomes x
            // 3.0, y 4.5, story 1, direction 2.
            if ((parameters[0] instanceof Float || parameters[0] instanceof Integer || parameters[0] instanceof Byte) &&
                    (parameters[1] instanceof Float || parameters[1] instanceof Integer || parameters[1] instanceof Byte) &&
                    (parameters[2] instanceof Integer || parameters[2] instanceof Byte) &&
                    (parameters[3] instanceof Integer || parameters[3] instanceof Byte) &&
                    (parameters[4] instanceof FurnitureItem))
            {
                // Any exception from the conversions or from placement, such as a failed cast, is
                // logged with a numbered tag. The method then falls through to return null.
                try
                {
                    float x = 0.0f;
                    if (parameters[0] instanceof Float) x = (float) parameters[0];
                    else if (parameters[0] instanceof Integer) x = (int) parameters[0];
                    else if (parameters[0] instanceof Byte) x = (byte) parameters[0];
                    else return null;

                    float y = 0.0f;
                    if (parameters[1] instanceof Float) y = (float) parameters[1];
                    else if (parameters[1] instanceof Integer) y = (int) parameters[1];
                    else if (parameters[1] instanceof Byte) y = (byte) parameters[1];
                    else return null;

                    int storyNum = 0;
                    if (parameters[2] instanceof Float) storyNum = MathUtils.floor((float) parameters[2]);
                    else if (parameters[2] instanceof Integer) storyNum = (int) parameters[2];
                    else if (parameters[2] instanceof Byte) storyNum = (byte) parameters[2];
                    else return null;

                    int direction = 0;
                    if (parameters[3] instanceof Float) direction = MathUtils.floor((float) parameters[3]);
                    else if (parameters[3] instanceof Integer) direction = (int) parameters[3];
                    else if (parameters[3] instanceof Byte) direction = (byte) parameters[3];
                    else return null;

                    FurnitureItem furnitureItem = (FurnitureItem) parameters[4];

                    // Tries ON_TABLE, NORMAL and then ON_FLOOR placement on the given item, and
                    // then merges it or rejects it.
                    return addFurnitureOrCombineFromFurnitureItem(x, y, storyNum, direction, furnitureItem);
                } catch (Exception e)
                {
                    Log.error("FURNITURE ADDING ERROR #1: " + e.getMessage());
                }
            }
        } else if (parameters.length == 7)
        {
            // Seven arguments mean a new item built from a category string and an id string. The
            // company may be null, in which case addFurniture takes the script keys from the
            // current level instead.
            if ((parameters[0] instanceof Float || parameters[0] instanceof Integer || parameters[0] instanceof Byte) &&
                    (parameters[1] instanceof Float || parameters[1] instanceof Integer || parameters[1] instanceof Byte) &&
                    (parameters[2] instanceof Integer || parameters[2] instanceof Byte) &&
                    (parameters[3] instanceof Integer || parameters[3] instanceof Byte) &&
                    parameters[4] instanceof String &&
                    parameters[5] instanceof String &&
                    (parameters[6] instanceof Company || parameters[6] == null))
            {
                try
                {
                    float x = 0.0f;
                    if (parameters[0] instanceof Float) x = (float) parameters[0];
                    else if (parameters[0] instanceof Integer) x = (int) parameters[0];
                    else if (parameters[0] instanceof Byte) x = (byte) parameters[0];
                    else return null;

                    float y = 0.0f;
                    if (parameters[1] instanceof Float) y = (float) parameters[1];
                    else if (parameters[1] instanceof Integer) y = (int) parameters[1];
                    else if (parameters[1] instanceof Byte) y = (byte) parameters[1];
                    else return null;

                    int storyNum = 0;
                    if (parameters[2] instanceof Float) storyNum = MathUtils.floor((float) parameters[2]);
                    else if (parameters[2] instanceof Integer) storyNum = (int) parameters[2];
                    else if (parameters[2] instanceof Byte) storyNum = (byte) parameters[2];
                    else return null;

                    int direction = 0;
                    if (parameters[3] instanceof Float) direction = MathUtils.floor((float) parameters[3]);
                    else if (parameters[3] instanceof Integer) direction = (int) parameters[3];
                    else if (parameters[3] instanceof Byte) direction = (byte) parameters[3];
                    else return null;

                    Company company = (Company) parameters[6];

                    // Argument 4 is the category and argument 5 is the id.
                    return addFurnitureOrCombineFromBase(x, y, storyNum, direction, (String) parameters[4], (String) parameters[5], company);
                } catch (Exception e)
                {
                    Log.error("FURNITURE ADDING ERROR #2: " + e.getMessage());
                }
            }
        } else if (parameters.length == 8)
        {
            // Eight arguments with a FurniturePlacementType at index 4 fix the placement. Unlike
            // the seven-argument form, the company must be non-null here, because instanceof is
            // false for null. A null company matches neither eight-argument branch, and the call
            // returns null.
            if ((parameters[0] instanceof Float || parameters[0] instanceof Integer || parameters[0] instanceof Byte) &&
                    (parameters[1] instanceof Float || parameters[1] instanceof Integer || parameters[1] instanceof Byte) &&
                    (parameters[2] instanceof Integer || parameters[2] instanceof Byte) &&
                    (parameters[3] instanceof Integer || parameters[3] instanceof Byte) &&
                    parameters[4] instanceof FurniturePlacementType &&
                    parameters[5] instanceof String &&
                    parameters[6] instanceof String &&
                    parameters[7] instanceof Company)
            {
                try
                {
                    float x = 0.0f;
                    if (parameters[0] instanceof Float) x = (float) parameters[0];
                    else if (parameters[0] instanceof Integer) x = (int) parameters[0];
                    else if (parameters[0] instanceof Byte) x = (byte) parameters[0];
                    else return null;

                    float y = 0.0f;
                    if (parameters[1] instanceof Float) y = (float) parameters[1];
                    else if (parameters[1] instanceof Integer) y = (int) parameters[1];
                    else if (parameters[1] instanceof Byte) y = (byte) parameters[1];
                    else return null;

                    int storyNum = 0;
                    if (parameters[2] instanceof Float) storyNum = MathUtils.floor((float) parameters[2]);
                    else if (parameters[2] instanceof Integer) storyNum = (int) parameters[2];
                    else if (parameters[2] instanceof Byte) storyNum = (byte) parameters[2];
                    else return null;

                    int direction = 0;
                    if (parameters[3] instanceof Float) direction = MathUtils.floor((float) parameters[3]);
                    else if (parameters[3] instanceof Integer) direction = (int) parameters[3];
                    else if (parameters[3] instanceof Byte) direction = (byte) parameters[3];
                    else return null;

                    Company company = (Company) parameters[7];

                    return addFurnitureOrCombineFromBaseWithPlacement(x, y, storyNum, direction, (FurniturePlacementType) parameters[4], (String) parameters[5], (String) parameters[6], company);
                } catch (Exception e)
                {
                    Log.error("FURNITURE ADDING ERROR #3: " + e.getMessage());
                }
            }
            // The same eight arguments, but with the placement given by name. An enum argument
            // never reaches this branch, because index 4 is then not a String.
            if ((parameters[0] instanceof Float || parameters[0] instanceof Integer || parameters[0] instanceof Byte) &&
                    (parameters[1] instanceof Float || parameters[1] instanceof Integer || parameters[1] instanceof Byte) &&
                    (parameters[2] instanceof Integer || parameters[2] instanceof Byte) &&
                    (parameters[3] instanceof Integer || parameters[3] instanceof Byte) &&
                    parameters[4] instanceof String &&
                    parameters[5] instanceof String &&
                    parameters[6] instanceof String &&
                    parameters[7] instanceof Company)
            {
                try
                {
                    float x = 0.0f;
                    if (parameters[0] instanceof Float) x = (float) parameters[0];
                    else if (parameters[0] instanceof Integer) x = (int) parameters[0];
                    else if (parameters[0] instanceof Byte) x = (byte) parameters[0];
                    else return null;

                    float y = 0.0f;
                    if (parameters[1] instanceof Float) y = (float) parameters[1];
                    else if (parameters[1] instanceof Integer) y = (int) parameters[1];
                    else if (parameters[1] instanceof Byte) y = (byte) parameters[1];
                    else return null;

                    int storyNum = 0;
                    if (parameters[2] instanceof Float) storyNum = MathUtils.floor((float) parameters[2]);
                    else if (parameters[2] instanceof Integer) storyNum = (int) parameters[2];
                    else if (parameters[2] instanceof Byte) storyNum = (byte) parameters[2];
                    else return null;

                    int direction = 0;
                    if (parameters[3] instanceof Float) direction = MathUtils.floor((float) parameters[3]);
                    else if (parameters[3] instanceof Integer) direction = (int) parameters[3];
                    else if (parameters[3] instanceof Byte) direction = (byte) parameters[3];
                    else return null;

                    // valueOf needs the exact constant name. Any other string throws
                    // IllegalArgumentException, which is logged under #4 and yields null.
                    FurniturePlacementType furniturePlacementType = FurniturePlacementType.valueOf((String) parameters[4]);
                    Company company = (Company) parameters[7];

                    return addFurnitureOrCombineFromBaseWithPlacement(x, y, storyNum, direction, furniturePlacementType, (String) parameters[5], (String) parameters[6], company);
                } catch (Exception e)
                {
                    Log.error("FURNITURE ADDING ERROR #4: " + e.getMessage());
                }
            }
        }

        // Reached for any other argument count, for arguments that fail the type tests, and after
        // a logged exception.
        return null;
    }

    //If there's already furniture at that position, try to combine that furniture
    private FurnitureItem addFurnitureOrCombineFromFurnitureItem(float x, float y, int storyNum, int direction, FurnitureItem furnitureItem)
    {
        // The placement comes from the item's own base: ON_TABLE only when the target tile is a
        // table and the base allows it, otherwise NORMAL, otherwise ON_FLOOR. ON_WALL and
        // BETWEEN_TILES are never chosen on this path.
        boolean placementSet = false;
        //change placement to OnTable if possible
        furnitureItem.x = x;
        furnitureItem.y = y;
        furnitureItem.storyNum = storyNum;
        furnitureItem.direction = direction;
        // The item is not in the position cache yet, so isPositionTable sees only the furniture
        // already on the tile and never the item itself.
        if (isPositionTable(x, y, storyNum) && furnitureItem.getFurnitureBase().placement.contains(FurniturePlacementType.ON_TABLE, false))
        {
            //prefer on table placement on a table position when the furniture allows it
            furnitureItem.setPlacement(FurniturePlacementType.ON_TABLE);
            placementSet = true;
        }
        if (!placementSet)
        {
            //normal placement is the next best option
            if (furnitureItem.getFurnitureBase().placement.contains(FurniturePlacementType.NORMAL, false))
            {
                furnitureItem.setPlacement(FurniturePlacementType.NORMAL);
                placementSet = true;
            }
        }
        if (!placementSet)
        {
            //on floor placement is the last remaining option
            if (furnitureItem.getFurnitureBase().placement.contains(FurniturePlacementType.ON_FLOOR, false))
            {
                furnitureItem.setPlacement(FurniturePlacementType.ON_FLOOR);
                placementSet = true;
            }
        }
        if (!placementSet)
        {
            //no allowed placement, so nothing is added
            return null;
        }

        //add the furniture and mark it as being edited while the position is checked
        addFurniture(furnitureItem);
        // Editing is set right after adding because canCombine, isTableTopEmpty and isAreaEmpty
        // skip editing items. Without it, the item would find itself on its own tiles and be
        // rejected as blocking its own spot.
        furnitureItem.setEditing(true);

        // The footprint runs from x, y to x + width - 1, y + height - 1 for the chosen direction,
        // so a 2 by 1 base at 5, 3 covers 5..6 by 3..3. canCombine only matches an existing item
        // whose footprint is exactly this rectangle.
        if (canCombine(furnitureItem.getFurnitureBase(), x, y, x + furnitureItem.getFurnitureBase().getWidth(direction) - 1, y + furnitureItem.getFurnitureBase().getHeight(direction) - 1, storyNum))
        {
            //can combine, so combine items
            FurnitureItem combinedFurnitureItem = combine(furnitureItem, x, y, x + furnitureItem.getFurnitureBase().getWidth(direction) - 1, y + furnitureItem.getFurnitureBase().getHeight(direction) - 1, storyNum);
            // combine replaces both items with a new one when the pair has a combined form. When
            // it returns null, nothing was removed and the new item stays where it was added.
            if (combinedFurnitureItem != null)
            {
                furnitureItem = combinedFurnitureItem;
            }
        } else
        {
            // On a table tile only the table top at the origin tile x, y must be free; elsewhere
            // every tile of the footprint must be empty.
            if (isPositionTable(x, y, storyNum))
            {
                if (!isTableTopEmpty(x, y, storyNum))
                {
                    // The failed item is taken back out of the list, queue and caches, and its
                    // editing flag is cleared so it can be placed again.
                    // addOrCombineAroundPosition relies on this when it retries the same item at
                    // the next tile. The removal also raises updateCache, so the next update runs
                    // its refreshes even though nothing stayed.
                    removeFurniture(furnitureItem);
                    furnitureItem.setEditing(false);
                    return null;
                }
            } else
            {
                if (!isAreaEmpty(x, y, x + furnitureItem.getFurnitureBase().getWidth(direction) - 1, y + furnitureItem.getFurnitureBase().getHeight(direction) - 1, storyNum))
                {
                    removeFurniture(furnitureItem);
                    furnitureItem.setEditing(false);
                    return null;
                }
            }
        }

        // Clears editing on whichever item is returned. After a merge that is the combined item;
        // the original has already been removed.
        furnitureItem.setEditing(false);
        // Rebuilds this story's render cache at once. addFurniture raises no dirty flag for
        // update, so this call is what refreshes the drawing for an added item.
        if (renderer != null) renderer.generateCache(storyNum);

        return furnitureItem;
    }

    //If there's already furniture at that position, try to combine that furniture
    private FurnitureItem addFurnitureOrCombineFromBase(float x, float y, int storyNum, int direction, String categoryId, String furnitureId, Company company)
    {
        // Resolves through getFurnitureBase, so a per-map override wins over the loaded
        // definition.
        FurnitureBase furnitureBase = getFurnitureBase(categoryId, furnitureId);

        //choose the next best placement (default to on table if possible)
        FurnitureItem furnitureItem = null;
        // Each addFurniture call returns null without creating anything when the base does not
        // list that placement. So at most one item is created, and each fallback runs only after
        // the previous placement was refused.
        if (isPositionTable(x, y, storyNum))
        {
            furnitureItem = addFurniture(x, y, storyNum, direction, FurniturePlacementType.ON_TABLE, furnitureBase, company);
        }
        if (furnitureItem == null)
        {
            //normal placement is the next best option
            furnitureItem = addFurniture(x, y, storyNum, direction, FurniturePlacementType.NORMAL, furnitureBase, company);
        }
        if (furnitureItem == null)
        {
            //on floor placement is the last remaining option
            furnitureItem = addFurniture(x, y, storyNum, direction, FurniturePlacementType.ON_FLOOR, furnitureBase, company);
        }
        if (furnitureItem == null)
        {
            //no placement could be used, so nothing is added
            return null;
        }

        //mark the furniture as being edited while the position is checked
        furnitureItem.setEditing(true);

        // The same merge-or-vacancy test as the item-based path, using the base's footprint for
        // this direction.
        if (canCombine(furnitureBase, x, y, x + furnitureBase.getWidth(direction) - 1, y + furnitureBase.getHeight(direction) - 1, storyNum))
        {
            //can combine, so combine items
            FurnitureItem combinedFurnitureItem = combine(furnitureItem, x, y, x + furnitureBase.getWidth(direction) - 1, y + furnitureBase.getHeight(direction) - 1, storyNum);
            if (combinedFurnitureItem != null)
            {
                furnitureItem = combinedFurnitureItem;
            }
        } else
        {
            if (isPositionTable(x, y, storyNum))
            {
                if (!isTableTopEmpty(x, y, storyNum))
                {
                    // The rejected item was created for this call only, so it is discarded once it
                    // has left the list, queue and caches.
                    removeFurniture(furnitureItem);
                    furnitureItem.setEditing(false);
                    return null;
                }
            } else
            {
                if (!isAreaEmpty(x, y, x + furnitureBase.getWidth(direction) - 1, y + furnitureBase.getHeight(direction) - 1, storyNum))
                {
                    removeFurniture(furnitureItem);
                    furnitureItem.setEditing(false);
                    return null;
                }
            }
        }

        furnitureItem.setEditing(false);
        if (renderer != null) renderer.generateCache(storyNum);

        return furnitureItem;
    }

	/**
	 * Places with exactly the given placement and no fallback. A base that does not allow that
	 * placement yields null before any item is created. The merge test, table-top test and
	 * footprint test then run as in the other two add paths.
	 */
	private FurnitureItem addFurnitureOrCombineFromBaseWithPlacement(float x, float y, int storyNum, int direction, FurniturePlacementType placement, String categoryId, String furnitureId, Company company) {
		FurnitureBase furnitureBase = getFurnitureBase(categoryId, furnitureId);
		FurnitureItem furnitureItem = addFurniture(x, y, storyNum, direction, placement, furnitureBase, company);
		if(furnitureItem == null)
			return null;

		furnitureItem.setEditing(true);
		if (canCombine(furnitureBase, x, y, x+furnitureBase.getWidth(direction)-1, y+furnitureBase.getHeight(direction)-1, storyNum)) {
			FurnitureItem combinedFurnitureItem  =  combine(furnitureItem, x, y, x+furnitureBase.getWidth(direction)-1, y+furnitureBase.getHeight(direction)-1, storyNum);
			if (combinedFurnitureItem != null)
				furnitureItem = combinedFurnitureItem;

		} else if (isPositionTable(x, y, storyNum)){
			if (!isTableTopEmpty(x, y, storyNum)) {
				removeFurniture(furnitureItem);
				furnitureItem.setEditing(false);
				return null;
			}
		} else if (!isAreaEmpty(x, y, x+furnitureBase.getWidth(direction)-1, y+furnitureBase.getHeight(direction)-1, storyNum)) {
			removeFurniture(furnitureItem);
			furnitureItem.setEditing(false);
			return null;
		}
		furnitureItem.setEditing(false);

		if (renderer != null)
			renderer.generateCache(storyNum);

		return furnitureItem;
	}
	/**
	 * Searches outward from x, y for a tile where the existing item can be placed or merged, and
	 * returns true on the first success. The rings grow by one tile per round. The first sweep
	 * only tries tiles in the same room as the start tile; once the ring distance reaches the
	 * larger map side, the sweep restarts at distance 1 with no room limit. The start tile itself
	 * is never tried, and false means both sweeps failed.
	 */
	public boolean addOrCombineAroundPosition(int x, int y, int storyNum, int direction, FurnitureItem furnitureItem) {
		int diff = 1;
		// Room id of the start tile, compared with each candidate tile's room id during the first
		// sweep.
		int roomId = map.getRooms().getRoomIdAtPosition(x, y, storyNum);
		boolean placeOnlyNearSameRoom = true;
		// The distance runs from 1 up to, but not including, the larger of the map's width and
		// height.
		while (diff < Math.max(map.getWidth(), map.getHeight())) {
			//left
			if (!map.isTileOutside(x - diff, y, storyNum)) {
				// Tiles outside the map are skipped first. During the second sweep, the negated
				// flag bypasses the room test.
				if ((roomId == map.getRooms().getRoomIdAtPosition(x - diff, y, storyNum)) || !placeOnlyNearSameRoom) {
					if (addFurnitureOrCombineFromFurnitureItem(x - diff, y, storyNum, direction, furnitureItem) != null) {
						return true;
					}
				}
			}
			//right
			if (!map.isTileOutside(x + diff, y, storyNum)) {
				if ((roomId == map.getRooms().getRoomIdAtPosition(x + diff, y, storyNum)) || !placeOnlyNearSameRoom) {
					if (addFurnitureOrCombineFromFurnitureItem(x + diff, y, storyNum, direction, furnitureItem) != null) {
						return true;
					}
				}
			}
			//up
			if (!map.isTileOutside(x, y - diff, storyNum)) {
				if ((roomId == map.getRooms().getRoomIdAtPosition(x, y - diff, storyNum)) || !placeOnlyNearSameRoom) {
					if (addFurnitureOrCombineFromFurnitureItem(x, y - diff, storyNum, direction, furnitureItem) != null) {
						return true;
					}
				}
			}
			//down
			if (!map.isTileOutside(x, y + diff, storyNum)) {
				if ((roomId == map.getRooms().getRoomIdAtPosition(x, y + diff, storyNum)) || !placeOnlyNearSameRoom) {
					if (addFurnitureOrCombineFromFurnitureItem(x, y + diff, storyNum, direction, furnitureItem) != null) {
						return true;
					}
				}
			}
			// After the four straight neighbours, the edge columns at x - diff and x + diff are
			// walked from y - 1 to y - diff, then from y + 1 to y + diff. Then the edge rows at y
			// - diff and y + diff are walked from x - 1 to x - diff, then from x + 1 to x + diff.
			// For diff 1 around 5, 5 the order is 4,5 6,5 5,4 5,6, then 4,4 6,4, then 4,6 6,6,
			// then 4,4 4,6, then 6,4 6,6, so each corner is tried twice.
			for (int y2 = MathUtils.round(y) - 1; y2 >= MathUtils.round(y) - diff; y2--) {
				if (!map.isTileOutside(x - diff, y2, storyNum)) {
					if ((roomId == map.getRooms().getRoomIdAtPosition(x - diff, y2, storyNum)) || !placeOnlyNearSameRoom) {
						if (addFurnitureOrCombineFromFurnitureItem(x - diff, y2, storyNum, direction, furnitureItem) != null) {
							return true;
						}
					}
				}
				if (!map.isTileOutside(x + diff, y2, storyNum)) {
					if ((roomId == map.getRooms().getRoomIdAtPosition(x + diff, y2, storyNum)) || !placeOnlyNearSameRoom) {
						if (addFurnitureOrCombineFromFurnitureItem(x + diff, y2, storyNum, direction, furnitureItem) != null) {
							return true;
						}
					}
				}
			}
			for (int y2 = MathUtils.round(y) + 1; y2 <= MathUtils.round(y) + diff; y2++) {
				if (!map.isTileOutside(x - diff, y2, storyNum)) {
					if ((roomId == map.getRooms().getRoomIdAtPosition(x - diff, y2, storyNum)) || !placeOnlyNearSameRoom) {
						if (addFurnitureOrCombineFromFurnitureItem(x - diff, y2, storyNum, direction, furnitureItem) != null) {
							return true;
						}
					}
				}
				if (!map.isTileOutside(x + diff, y2, storyNum)) {
					if ((roomId == map.getRooms().getRoomIdAtPosition(x + diff, y2, storyNum)) || !placeOnlyNearSameRoom) {
						if (addFurnitureOrCombineFromFurnitureItem(x + diff, y2, storyNum, direction, furnitureItem) != null) {
							return true;
						}
					}
				}
			}
			for (int x2 = MathUtils.round(x) - 1; x2 >= MathUtils.round(x) - diff; x2--) {
				if (!map.isTileOutside(x2, y - diff, storyNum)) {
					if ((roomId == map.getRooms().getRoomIdAtPosition(x2, y - diff, storyNum)) || !placeOnlyNearSameRoom) {
						if (addFurnitureOrCombineFromFurnitureItem(x2, y - diff, storyNum, direction, furnitureItem) != null) {
							return true;
						}
					}
				}
				if (!map.isTileOutside(x2, y + diff, storyNum)) {
					if ((roomId == map.getRooms().getRoomIdAtPosition(x2, y + diff, storyNum)) || !placeOnlyNearSameRoom) {
						if (addFurnitureOrCombineFromFurnitureItem(x2, y + diff, storyNum, direction, furnitureItem) != null) {
							return true;
						}
					}
				}
			}
			for (int x2 = MathUtils.round(x) + 1; x2 <= MathUtils.round(x) + diff; x2++) {
				if (!map.isTileOutside(x2, y - diff, storyNum)) {
					if ((roomId == map.getRooms().getRoomIdAtPosition(x2, y - diff, storyNum)) || !placeOnlyNearSameRoom) {
						if (addFurnitureOrCombineFromFurnitureItem(x2, y - diff, storyNum, direction, furnitureItem) != null) {
							return true;
						}
					}
				}
				if (!map.isTileOutside(x2, y + diff, storyNum)) {
					if ((roomId == map.getRooms().getRoomIdAtPosition(x2, y + diff, storyNum)) || !placeOnlyNearSameRoom) {
						if (addFurnitureOrCombineFromFurnitureItem(x2, y + diff, storyNum, direction, furnitureItem) != null) {
							return true;
						}
					}
				}
			}
			diff++;
			// nothing fit inside the same room: search again without the room restriction
			if (placeOnlyNearSameRoom && diff >= Math.max(map.getWidth(), map.getHeight())) {
				placeOnlyNearSameRoom = false;
				// Resetting diff to 1 reruns every ring without the room filter, so the tiles
				// tried in the first sweep are tried again.
				diff = 1;
			}
		}

		// Each failed attempt has removed the item again, so on false it is in neither the list
		// nor the caches.
		return false;
	}

	/**
	 * Uses the first placement the base lists.
	 */
	public FurnitureItem addFurniture(float x, float y, int storyNum, int direction, String categoryId, String furnitureId, Company company) {
		FurnitureBase furnitureBase = getFurnitureBase(categoryId, furnitureId);
		return addFurniture(x, y, storyNum, direction, furnitureBase.placement.first(), furnitureBase, company);
	}

	/**
	 * Looks the base up with overrides applied, then creates and registers an item with the given
	 * placement.
	 */
	public FurnitureItem addFurniture(float x, float y, int storyNum, int direction, FurniturePlacementType placement, String categoryId, String furnitureId, Company company) {
		FurnitureBase furnitureBase = getFurnitureBase(categoryId, furnitureId);
		return addFurniture(x, y, storyNum, direction, placement, furnitureBase, company);
	}

	public FurnitureItem addFurniture(float x, float y, int storyNum, int direction, FurnitureBase furnitureBase, Company company) {
		return addFurniture(x, y, storyNum, direction, furnitureBase.placement.first(), furnitureBase, company);
	}

	/**
	 * Creates, scripts and registers a new item without checking whether the spot is free; callers
	 * that care run the vacancy and merge tests themselves. A placement the base does not allow
	 * returns null before an id is taken from the map.
	 */
	public FurnitureItem addFurniture(float x, float y, int storyNum, int direction, FurniturePlacementType placement, FurnitureBase furnitureBase, Company company) {
		if (!furnitureBase.placement.contains(placement, false))
			return null;
		FurnitureItem furnitureItem = new FurnitureItem(map.getNextFurnitureItemId(), x, y, storyNum, direction, placement, furnitureBase, company, map, bubbleTextureRegion);
		if (company != null) {
			// Script keys come from the owning company. With no company they come from the current
			// level of the screen's campaign, and with neither, no script index is set.
			furnitureItem.setScriptIndex(new ScriptIndex("FurnitureItem", company.getScriptIndex().getDirectory(), company.getScriptIndex().getAllScriptKeys()));
		} else if (mapScreen != null) {
			furnitureItem.setScriptIndex(new ScriptIndex("FurnitureItem", mapScreen.campaign.getCurrentLevel().getScriptIndex().getDirectory(), mapScreen.campaign.getCurrentLevel().getScriptIndex().getAllScriptKeys()));
		}
		if (mapScreen != null) {
			furnitureItem.setMapScreen(mapScreen);
		}
		// load runs before the init script and before the item reaches the caches, so the script
		// sees a loaded item that is not yet indexed on any tile.
		furnitureItem.load();
		furnitureItem.executeFunction("init", furnitureItem);
		addFurniture(furnitureItem);
		return furnitureItem;
	}

	/**
	 * Registers an item in the queue, the master list and the position cache. Each step sits in
	 * its own try, so one failure does not stop the later steps: for example, the null queue
	 * before setupVariables, or a footprint reaching past the grid. The exceptions are dropped
	 * without logging.
	 */
	public void addFurniture(FurnitureItem furnitureItem) {
		try {
			// Removing before adding keeps a single queue entry for an item that is added again.
			// This removal compares with equals, while removeFurniture removes from the master
			// list by identity.
			entityUpdateQueue.removeValue(furnitureItem, false);
		} catch (Exception e) {
			// ignore
		}
		try {
			entityUpdateQueue.add(furnitureItem);
		} catch (Exception e) {
			// ignore
		}
		try {
			// The append does not check for an existing entry, so callers must not register an
			// item that is already in the list.
			furniture.add(furnitureItem);
		} catch (Exception e) {
			// ignore
		}
		try {
			// Does nothing while positions is null, because addToPositionCache returns early.
			addToPositionCache(furnitureItem);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Builds and scripts an item exactly like addFurniture but does not register it: the item is
	 * in no list, queue or cache until it is passed to addFurniture(FurnitureItem). It still takes
	 * an id from the map.
	 */
	public FurnitureItem createFurniture(float x, float y, int storyNum, int direction, FurniturePlacementType placement, FurnitureBase furnitureBase, Company company) {
		if (!furnitureBase.placement.contains(placement, false))
			return null;
		FurnitureItem furnitureItem = new FurnitureItem(map.getNextFurnitureItemId(), x, y, storyNum, direction, placement, furnitureBase, company, map, bubbleTextureRegion);
		if (company != null) {
			furnitureItem.setScriptIndex(new ScriptIndex("FurnitureItem", company.getScriptIndex().getDirectory(), company.getScriptIndex().getAllScriptKeys()));
		} else if (mapScreen != null) {
			furnitureItem.setScriptIndex(new ScriptIndex("FurnitureItem", mapScreen.campaign.getCurrentLevel().getScriptIndex().getDirectory(), mapScreen.campaign.getCurrentLevel().getScriptIndex().getAllScriptKeys()));
		}
		if (mapScreen != null) {
			furnitureItem.setMapScreen(mapScreen);
		}
		furnitureItem.load();
		furnitureItem.executeFunction("init", furnitureItem);
		return furnitureItem;
	}

	/**
	 * Takes an item out of every structure and raises the dirty flags that update acts on. The
	 * item's x, y, story and direction must still be the values it was cached under, because
	 * removeFromPositionCache clears the tiles those values describe. Move an item only after
	 * removing it.
	 */
	public void removeFurniture(FurnitureItem furnitureItem) {
		// The owner that holds this item as its work chair is told to drop it before the item goes
		// away.
		if (furnitureItem.getWorkChairOwner() != null) {
			furnitureItem.getWorkChairOwner().unsetWorkChair();
		}
		try {
			entityUpdateQueue.removeValue(furnitureItem, false);
		} catch (Exception e) {
			// ignore
		}
		// Identity removal: only this exact object leaves the list.
		furniture.removeValue(furnitureItem, true);

		removeFromPositionCache(furnitureItem);

		updateCache = true;
		// A story outside the flag array marks no render cache, but updateCache is still set.
		if (updateStoryCache != null) {
			if (furnitureItem.storyNum >= 0 && furnitureItem.storyNum < updateStoryCache.length)
				updateStoryCache[furnitureItem.storyNum] = true;
		}

		// Only items whose updatePathFinderWhenMoved returns true ask for a new move-cost map.
		if (furnitureItem.updatePathFinderWhenMoved()) {
			updatePathfinder = true;
		}
	}

	/**
	 * Marks a changed item for the deferred refreshes in update. Only the work-quality sum of the
	 * item's origin tile, at the floor of x and y, is recomputed here, not every tile of its
	 * footprint. storyNum is used as an index without a range check.
	 */
	public void updateCache(FurnitureItem furnitureItem) {
		updateCache = true;
		updateStoryCache[furnitureItem.storyNum] = true;

		updateWorkQualityModifierCacheAtPosition(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum);
		if (furnitureItem.updatePathFinderWhenMoved()) {
			updatePathfinder = true;
		}
	}

	/**
	 * Does nothing until positions is allocated. Walks a square with sides max(width, height) from
	 * the rounded origin, clipped to the story's grid, so the footprint is covered in either
	 * rotation. A 1x2 item at (4, 7)
	 * clears tiles x 4 to 5, y 7 to 8.
	 */
	public void removeFromPositionCache(FurnitureItem furnitureItem) {
		if (positions == null) return;
		// The lower bounds are the rounded origin. The upper bounds are clipped to the grid, so an
		// item near the edge does not index past it.
		for (int tmpx = MathUtils.round(furnitureItem.x); tmpx < Math.min(positions[furnitureItem.storyNum].length, MathUtils.round(furnitureItem.x) + Math.max(furnitureItem.getWidth(), furnitureItem.getHeight())); tmpx++)
			for (int tmpy = MathUtils.round(furnitureItem.y); tmpy < Math.min(positions[furnitureItem.storyNum][0].length, MathUtils.round(furnitureItem.y) + Math.max(furnitureItem.getWidth(), furnitureItem.getHeight())); tmpy++) {
				// Tiles in the square that never held anything are skipped.
				if (positions[furnitureItem.storyNum][tmpx][tmpy] == null) continue;
				positions[furnitureItem.storyNum][tmpx][tmpy].removeValue(furnitureItem, true);
				// For a window, the side value it set is zeroed. For directions 0 and 2 that is
				// side 0 on its origin column and side 2 on the next column; for directions 1 and
				// 3, side 3 on its origin row and side 1 on the next row. A 2 by 1 window at 4, 7
				// facing 0 clears side 0 of tile 4, 7 and side 2 of tile 5, 7.
				if (furnitureItem.category.equals("windows")) {
					if (furnitureItem.direction == 0 || furnitureItem.direction == 2) {
						if (tmpx == MathUtils.round(furnitureItem.x))
							windowPosition[furnitureItem.storyNum][tmpx][tmpy][0] = 0;
						else if ((tmpx - 1) == MathUtils.round(furnitureItem.x))
							windowPosition[furnitureItem.storyNum][tmpx][tmpy][2] = 0;
					} else if (furnitureItem.direction == 3 || furnitureItem.direction == 1) {
						if (tmpy == MathUtils.round(furnitureItem.y))
							windowPosition[furnitureItem.storyNum][tmpx][tmpy][3] = 0;
						else if ((tmpy - 1) == MathUtils.round(furnitureItem.y))
							windowPosition[furnitureItem.storyNum][tmpx][tmpy][1] = 0;
					}
					// restore the windows that remain on this tile
					for (FurnitureItem tmpFurnitureItem : positions[furnitureItem.storyNum][tmpx][tmpy]) {
						// Another window on the same tile may own a side too, so every window
						// still in the cell writes its base value back. A side claimed by two
						// windows keeps the value of whichever is written last.
						if (tmpFurnitureItem.category.equals("windows")) {
							if (tmpFurnitureItem.direction == 0 || tmpFurnitureItem.direction == 2) {
								if (tmpx == MathUtils.round(tmpFurnitureItem.x))
									windowPosition[tmpFurnitureItem.storyNum][tmpx][tmpy][0] = tmpFurnitureItem.getFurnitureBase().window[0][0][0][0];
								else if ((tmpx - 1) == MathUtils.round(tmpFurnitureItem.x))
									windowPosition[tmpFurnitureItem.storyNum][tmpx][tmpy][2] = tmpFurnitureItem.getFurnitureBase().window[2][0][0][0];
							} else if (tmpFurnitureItem.direction == 3 || tmpFurnitureItem.direction == 1) {
								if (tmpy == MathUtils.round(tmpFurnitureItem.y))
									windowPosition[tmpFurnitureItem.storyNum][tmpx][tmpy][3] = tmpFurnitureItem.getFurnitureBase().window[3][0][0][0];
								else if ((tmpy - 1) == MathUtils.round(tmpFurnitureItem.y))
									windowPosition[tmpFurnitureItem.storyNum][tmpx][tmpy][1] = tmpFurnitureItem.getFurnitureBase().window[1][0][0][0];
							}
						}
					}

				}
				// Doors follow the same side rules as windows, using boolean flags: the removed
				// door's sides are cleared, then every door left on the tile sets its own sides
				// again.
				if (furnitureItem.category.equals("doors")) {
					if (furnitureItem.direction == 0 || furnitureItem.direction == 2) {
						if (tmpx == MathUtils.round(furnitureItem.x))
							doorPosition[furnitureItem.storyNum][tmpx][tmpy][0] = false;
						else if ((tmpx - 1) == MathUtils.round(furnitureItem.x))
							doorPosition[furnitureItem.storyNum][tmpx][tmpy][2] = false;
					} else if (furnitureItem.direction == 3 || furnitureItem.direction == 1) {
						if (tmpy == MathUtils.round(furnitureItem.y))
							doorPosition[furnitureItem.storyNum][tmpx][tmpy][3] = false;
						else if ((tmpy - 1) == MathUtils.round(furnitureItem.y))
							doorPosition[furnitureItem.storyNum][tmpx][tmpy][1] = false;
					}
					for (FurnitureItem tmpFurnitureItem : positions[furnitureItem.storyNum][tmpx][tmpy]) {
						if (tmpFurnitureItem.category.equals("doors")) {
							if (tmpFurnitureItem.direction == 0 || tmpFurnitureItem.direction == 2) {
								if (tmpx == MathUtils.round(tmpFurnitureItem.x))
									doorPosition[tmpFurnitureItem.storyNum][tmpx][tmpy][0] = true;
								else if ((tmpx - 1) == MathUtils.round(tmpFurnitureItem.x))
									doorPosition[tmpFurnitureItem.storyNum][tmpx][tmpy][2] = true;
							} else if (tmpFurnitureItem.direction == 3 || tmpFurnitureItem.direction == 1) {
								if (tmpy == MathUtils.round(tmpFurnitureItem.y))
									doorPosition[tmpFurnitureItem.storyNum][tmpx][tmpy][3] = true;
								else if ((tmpy - 1) == MathUtils.round(tmpFurnitureItem.y))
									doorPosition[tmpFurnitureItem.storyNum][tmpx][tmpy][1] = true;
							}
						}
					}
				}

				// Between-tile pieces are recognised by placement rather than category, and use
				// the same side rules and the same rebuild.
				if (furnitureItem.getPlacement() == FurniturePlacementType.BETWEEN_TILES) {
					if (furnitureItem.direction == 0 || furnitureItem.direction == 2) {
						if (tmpx == MathUtils.round(furnitureItem.x))
							betweenTilePosition[furnitureItem.storyNum][tmpx][tmpy][0] = false;
						else if ((tmpx - 1) == MathUtils.round(furnitureItem.x))
							betweenTilePosition[furnitureItem.storyNum][tmpx][tmpy][2] = false;
					} else if (furnitureItem.direction == 3 || furnitureItem.direction == 1) {
						if (tmpy == MathUtils.round(furnitureItem.y))
							betweenTilePosition[furnitureItem.storyNum][tmpx][tmpy][3] = false;
						else if ((tmpy - 1) == MathUtils.round(furnitureItem.y))
							betweenTilePosition[furnitureItem.storyNum][tmpx][tmpy][1] = false;
					}
					for (FurnitureItem tmpFurnitureItem : positions[furnitureItem.storyNum][tmpx][tmpy]) {
						if (tmpFurnitureItem.getPlacement() == FurniturePlacementType.BETWEEN_TILES) {
							if (tmpFurnitureItem.direction == 0 || tmpFurnitureItem.direction == 2) {
								if (tmpx == MathUtils.round(tmpFurnitureItem.x))
									betweenTilePosition[tmpFurnitureItem.storyNum][tmpx][tmpy][0] = true;
								else if ((tmpx - 1) == MathUtils.round(tmpFurnitureItem.x))
									betweenTilePosition[tmpFurnitureItem.storyNum][tmpx][tmpy][2] = true;
							} else if (tmpFurnitureItem.direction == 3 || tmpFurnitureItem.direction == 1) {
								if (tmpy == MathUtils.round(tmpFurnitureItem.y))
									betweenTilePosition[tmpFurnitureItem.storyNum][tmpx][tmpy][3] = true;
								else if ((tmpy - 1) == MathUtils.round(tmpFurnitureItem.y))
									betweenTilePosition[tmpFurnitureItem.storyNum][tmpx][tmpy][1] = true;
							}
						}
					}
				}
				// Recomputes this tile's modifier sum now that the item has left it.
				updateWorkQualityModifierCacheAtPosition(tmpx, tmpy, furnitureItem.storyNum);
			}
	}

    /**
     * Indexes an item on every tile of its width-by-height footprint, starting from the rounded
     * origin. The footprint must fit inside the story's grid. Tiles are not clipped here, so an
     * index past the edge throws; when called from addFurniture, that exception is dropped after
     * the earlier tiles were filled. Nothing happens while positions is null.
     */
    public void addToPositionCache(FurnitureItem furnitureItem) {
        if(positions == null) {
            return;
        }

        // Loop through the width and height and place it in position on the positions array.
        for (int x = MathUtils.round(furnitureItem.x); x < MathUtils.round(furnitureItem.x) + furnitureItem.getWidth(); x++) {
            for (int y = MathUtils.round(furnitureItem.y); y < MathUtils.round(furnitureItem.y) + furnitureItem.getHeight(); y++) {
                if(positions[furnitureItem.storyNum][x][y] == null) {
                    positions[furnitureItem.storyNum][x][y] = new Array<FurnitureItem>();
                }
                positions[furnitureItem.storyNum][x][y].add(furnitureItem);
                // Sorting on every insert keeps each cell in draw order for the current map
                // rotation, and the render methods walk cells in that order.
                positions[furnitureItem.storyNum][x][y].sort(new FurnitureDrawOrderComparator(map.getRotation()));

                // Record on which side of the tile windows, doors and between-tile items are.
                if (furnitureItem.category.equals("windows")) {
                    // A window facing 0 or 2 marks side 0 of its origin column and side 2 of the
                    // following column, each with a value from its base's window table. A 2 by 1
                    // window at 4, 7 facing 0 writes window[0][0][0][0] to side 0 of tile 4, 7 and
                    // window[2][0][0][0] to side 2 of tile 5, 7. A window facing 1 or 3 marks side
                    // 3 of its origin row and side 1 of the following row.
                    if(furnitureItem.direction == 0 || furnitureItem.direction == 2) {
                        if (x == MathUtils.round(furnitureItem.x)) {
                            windowPosition[furnitureItem.storyNum][x][y][0] = furnitureItem.getFurnitureBase().window[0][0][0][0];
                        } else if (x - 1 == MathUtils.round(furnitureItem.x)) {
                            windowPosition[furnitureItem.storyNum][x][y][2] = furnitureItem.getFurnitureBase().window[2][0][0][0];
                        }
                    } else if (furnitureItem.direction == 3 || furnitureItem.direction == 1) {
                        if (y == MathUtils.round(furnitureItem.y)) {
                            windowPosition[furnitureItem.storyNum][x][y][3] = furnitureItem.getFurnitureBase().window[3][0][0][0];
                        } else if (y - 1 == MathUtils.round(furnitureItem.y)) {
                            windowPosition[furnitureItem.storyNum][x][y][1] = furnitureItem.getFurnitureBase().window[1][0][0][0];
                        }
                    }
                }
                // Doors set true on the same sides a window would mark.
                if (furnitureItem.category.equals("doors")) {
                    if(furnitureItem.direction == 0 || furnitureItem.direction == 2) {
                        if (x == MathUtils.round(furnitureItem.x)) {
                            doorPosition[furnitureItem.storyNum][x][y][0] = true;
                        } else if (x - 1 == MathUtils.round(furnitureItem.x)) {
                            doorPosition[furnitureItem.storyNum][x][y][2] = true;
                        }
                    } else if (furnitureItem.direction == 3 || furnitureItem.direction == 1) {
                        if (y == MathUtils.round(furnitureItem.y)) {
                            doorPosition[furnitureItem.storyNum][x][y][3] = true;
                        } else if (y - 1 == MathUtils.round(furnitureItem.y)) {
                            doorPosition[furnitureItem.storyNum][x][y][1] = true;
                        }
                    }
                }
                // BETWEEN_TILES items mark the same sides, so through isFacingDividerWall the
                // shared edge reads as blocked from both of its tiles.
                if (furnitureItem.getPlacement() == FurniturePlacementType.BETWEEN_TILES) {
                    if(furnitureItem.direction == 0 || furnitureItem.direction == 2) {
                        if (x == MathUtils.round(furnitureItem.x)) {
                            betweenTilePosition[furnitureItem.storyNum][x][y][0] = true;
                        } else if (x - 1 == MathUtils.round(furnitureItem.x)) {
                            betweenTilePosition[furnitureItem.storyNum][x][y][2] = true;
                        }
                    } else if (furnitureItem.direction == 3 || furnitureItem.direction == 1) {
                        if (y == MathUtils.round(furnitureItem.y)) {
                            betweenTilePosition[furnitureItem.storyNum][x][y][3] = true;
                        } else if (y - 1 == MathUtils.round(furnitureItem.y)) {
                            betweenTilePosition[furnitureItem.storyNum][x][y][1] = true;
                        }
                    }
                }

                // The sum is recomputed after the item has joined the cell, so it includes the new
                // item.
                updateWorkQualityModifierCacheAtPosition(x, y, furnitureItem.storyNum);
            }
        }
    }

    /**
     * Recomputes one tile's sum from scratch over every item on it, so calling it again gives the
     * same value. A tile holding a modifier-2 item and a modifier-1 item ends at 3. x and y must
     * be inside the grid: getAllAtLocation returns an empty list outside it, but the write below
     * still indexes the array.
     */
    public void updateWorkQualityModifierCacheAtPosition(int x, int y, int storyNum) {
        Array<FurnitureItem> furnitureItems = getAllAtLocation(x, y, storyNum);
        workQualityModifierCache[storyNum][x][y] = 0;
        for(FurnitureItem furnitureItem: furnitureItems) {
            workQualityModifierCache[storyNum][x][y] += furnitureItem.getWorkQualityModifier();
        }
    }

    /**
     * Reorders every cell with a comparator built for the current rotation; run it after the map
     * rotation changes, because the draw order depends on it. Every story is walked with the first
     * story's width and height, which matches how setupPositionCache allocates the arrays.
     */
    public void sortPositionCache() {
        FurnitureDrawOrderComparator comparator = new FurnitureDrawOrderComparator(map.getRotation());
        for(int story = 0; story < positions.length; story++) {
            for(int x = 0; x < positions[0].length; x++) {
                for(int y = 0; y < positions[0][0].length; y++) {
                    if(positions[story][x][y] != null) {
                        positions[story][x][y].sort(comparator);
                    }
                }
            }
        }
    }

    /**
     * Single-tile version; storyNum, x and y are used as indices without checks.
     */
    public void sortPositionCacheAtPosition(int x, int y, int storyNum) {
        FurnitureDrawOrderComparator comparator = new FurnitureDrawOrderComparator(map.getRotation());
        if(positions[storyNum][x][y] != null) {
            positions[storyNum][x][y].sort(comparator);
        }
    }

    /**
     * A new SnapshotArray holding the same item objects. Changing the returned array leaves the
     * master list alone, but changes made to the items themselves are shared.
     */
    public SnapshotArray<FurnitureItem> getAll() {
        return new SnapshotArray<FurnitureItem>(furniture);
    }

    /**
     * Linear scan of a copy of the list; returns the first item with this id, or null.
     */
    public FurnitureItem getByUniqueId(long id) {
        for(FurnitureItem furnitureItem: new SnapshotArray<FurnitureItem>(furniture)) {
            if(furnitureItem.uniqueId == id) {
                return furnitureItem;
            }
        }
        return null;
    }

    /**
     * Reads the cached sum when the cache exists and the tile is inside the grid. Otherwise it
     * adds up the base workQualityModifier fields of the tile's items instead of each item's
     * getWorkQualityModifier. For a tile outside the grid, getAllAtLocation finds nothing and the
     * result is 0.
     */
    public int getWorkQualityModifier(int x, int y, int storyNum) {
        if(workQualityModifierCache == null || MathUtils.round(x) < 0 || MathUtils.round(x) >= workQualityModifierCache[storyNum].length || MathUtils.round(y) < 0 || MathUtils.round(y) >= workQualityModifierCache[storyNum][0].length) {
            int workQualityModifier = 0;
            Array<FurnitureItem> items = getAllAtLocation(x, y, storyNum);
            for (FurnitureItem furnitureItem : items) {
                workQualityModifier += furnitureItem.getFurnitureBase().workQualityModifier;
            }
            return workQualityModifier;
        }
        return workQualityModifierCache[storyNum][x][y];
    }

    /**
     * Sums tile modifiers over a square of side 2 * radius - 1 centred on x, y, counting only
     * tiles in the same room as the centre. Radius 1 covers only the centre, radius 2 at 5, 5
     * covers 4..6 by 4..6, and a radius of 0 or less gives 0.
     */
    public int getWorkQualityModifierAround(int x, int y, int storyNum, int radius) {
        int workQualityModifier = 0;
        if(radius > 0) {
            // Sum up the modifiers of the surrounding tiles that are in the same room.
            for (int tx = x - radius + 1; tx <= x + radius - 1; tx++) {
                for (int ty = y - radius + 1; ty <= y + radius - 1; ty++) {
                    if (map.getRooms().arePositionsSameRoom(x, y, tx, ty, storyNum)) {
                        workQualityModifier += getWorkQualityModifier(tx, ty, storyNum);
                    }
                }
            }
        }
        return workQualityModifier;
    }

    /**
     * Runs once per frame in three steps. Every item receives the frame delta, a bounded batch
     * from the queue is updated, and the deferred refreshes run if a change was flagged. update
     * itself is called with 0; delta reaches items only through addDelayedDelta.
     */
    public void update(float delta) {
        // Start time for the 10 millisecond budget. The budget also counts the first loop, so a
        // slow first loop leaves room for only one queued update.
        long begin = System.currentTimeMillis();
        for(FurnitureItem furnitureItem: new SnapshotArray<FurnitureItem>(furniture)) {
            // We do the delayed delta here for all furniture, regardless if the object is doing something or not.
            furnitureItem.addDelayedDelta(delta);
            if (furnitureItem.hasUsers("open") || furnitureItem.hasUsers("close")) { // Update always to see when the user is done
                furnitureItem.update(0);
                // These items were just updated, so moving them to the back lets the batch below
                // reach other items first.
                try {
                    entityUpdateQueue.removeValue(furnitureItem, false);
                } catch (Exception e) {
                }
                try {
                    entityUpdateQueue.add(furnitureItem);
                } catch (Exception e) {
                }
            }
        }

        // Up to 10 queued items are updated per frame in round-robin order. With 25 queued items
        // and none being opened or closed, one frame updates items 1 to 10, the next 11 to 20, and
        // the next 21 to 25 and then 1 to 5. With 3 items the i < size test stops after 3, so no
        // item is updated twice.
        for(int i = 0; i < 10; i++) {
            if(i < entityUpdateQueue.size) {
                FurnitureItem furnitureItem = entityUpdateQueue.removeIndex(0);
                furnitureItem.update(0);
                // The item is appended again before the expiry test. When removeFurniture follows,
                // it also takes the item back out of the queue.
                entityUpdateQueue.add(furnitureItem);

                if (furnitureItem.isExpired() || furnitureItem.isDestroyed()) {
                    removeFurniture(furnitureItem);
                }
            }
            // Checked after each item, so at least one queued item is updated per frame whenever
            // the queue is not empty.
            if(System.currentTimeMillis()-begin > 10) {
                break;
            }
        }

        // Deferred work after removals or changes: lighting is rebuilt with the weather's shading
        // level, the move-cost map is regenerated when updatePathfinder is set, rooms re-check
        // their furniture, and each flagged story's render cache is regenerated. This needs both
        // mapScreen and renderer to be set.
        if(updateCache) {
            updateCache = false;
            map.updateLightingCache(mapScreen.weather.getLightingShaderPercentage());
            if(updatePathfinder) {
                mapScreen.generateMoveCostMap();
            }
            map.getRooms().checkFurniture();

            for(int i = 0; i < updateStoryCache.length; i++) {
                if (updateStoryCache[i]) {
                    renderer.generateCache(i);
                }
            }
        }
    }

    /**
     * Draws the on-wall layer of one screen tile and returns the concatenation of the strings the
     * items return. A story index beyond the cache returns an empty string.
     */
    public String renderOnWall(float x, float y, int tileX, int tileY, int storyNum, byte mapRotation, SpriteBatchWrapper batch, byte wallMode, float unitScale) {
        if(positions.length < storyNum+1) return "";

        StringBuilder idContent = new StringBuilder();
        // Screen tile coordinates are turned into stored map coordinates for the current rotation
        // before lookup; the map as drawn has its sides swapped by a quarter turn.
        int rotationTileX = Map.getTileRotationX(tileX, tileY, mapRotation % 2 == 1 ? positions[storyNum][0].length : positions[storyNum].length, mapRotation % 2 == 1 ? positions[storyNum].length : positions[storyNum][0].length, mapRotation);
        // For odd rotations, the width and height passed to the rotation helpers are swapped: on a
        // story 30 wide and 20 high, rotation 1 passes 20 and then 30.
        int rotationTileY = Map.getTileRotationY(tileX, tileY, mapRotation % 2 == 1 ? positions[storyNum][0].length : positions[storyNum].length, mapRotation % 2 == 1 ? positions[storyNum].length : positions[storyNum][0].length, mapRotation);
        // Rotated coordinates outside the grid, or a tile with no cell, draw nothing and return an
        // empty string.
        if(rotationTileX >= 0 && rotationTileX < positions[storyNum].length && rotationTileY >= 0 && rotationTileY < positions[storyNum][0].length && positions[storyNum][rotationTileX][rotationTileY] != null) {
            // Items are drawn in cell order, which addToPositionCache and sortPositionCache keep
            // as draw order. A copy is walked, so changes to the cell during drawing do not affect
            // this loop.
            for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][rotationTileX][rotationTileY])) {
                idContent.append(furnitureItem.renderOnWall(x, y, rotationTileX, rotationTileY, storyNum, mapRotation, batch, wallMode, unitScale));
            }
        }
        return idContent.toString();
    }

    /**
     * Floor layer, with the same coordinate mapping and bounds handling as renderOnWall.
     */
    public String renderFloor(float x, float y, int tileX, int tileY, int storyNum, byte mapRotation, SpriteBatchWrapper batch, byte wallMode, float unitScale) {
        if(positions.length < storyNum+1) return "";

        StringBuilder idContent = new StringBuilder();
        int rotationTileX = Map.getTileRotationX(tileX, tileY, mapRotation % 2 == 1 ? positions[storyNum][0].length : positions[storyNum].length, mapRotation % 2 == 1 ? positions[storyNum].length : positions[storyNum][0].length, mapRotation);
        int rotationTileY = Map.getTileRotationY(tileX, tileY, mapRotation % 2 == 1 ? positions[storyNum][0].length : positions[storyNum].length, mapRotation % 2 == 1 ? positions[storyNum].length : positions[storyNum][0].length, mapRotation);
        if(rotationTileX >= 0 && rotationTileX < positions[storyNum].length && rotationTileY >= 0 && rotationTileY < positions[storyNum][0].length && positions[storyNum][rotationTileX][rotationTileY] != null) {
            for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][rotationTileX][rotationTileY])) {
                idContent.append(furnitureItem.renderFloor(x, y, rotationTileX, rotationTileY, storyNum, mapRotation, batch, wallMode, unitScale));
            }
        }
        return idContent.toString();
    }

    /**
     * Main item layer, with the same coordinate mapping and bounds handling as renderOnWall.
     */
    public String render(float x, float y, int tileX, int tileY, int storyNum, byte mapRotation, SpriteBatchWrapper batch, byte wallMode, float unitScale) {
        if(positions.length < storyNum+1) return "";

        StringBuilder idContent = new StringBuilder();
        int rotationTileX = Map.getTileRotationX(tileX, tileY, mapRotation % 2 == 1 ? positions[storyNum][0].length : positions[storyNum].length, mapRotation % 2 == 1 ? positions[storyNum].length : positions[storyNum][0].length, mapRotation);
        int rotationTileY = Map.getTileRotationY(tileX, tileY, mapRotation % 2 == 1 ? positions[storyNum][0].length : positions[storyNum].length, mapRotation % 2 == 1 ? positions[storyNum].length : positions[storyNum][0].length, mapRotation);
        if(rotationTileX >= 0 && rotationTileX < positions[storyNum].length && rotationTileY >= 0 && rotationTileY < positions[storyNum][0].length && positions[storyNum][rotationTileX][rotationTileY] != null) {
            for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][rotationTileX][rotationTileY])) {
                idContent.append(furnitureItem.render(x, y, rotationTileX, rotationTileY, storyNum, mapRotation, batch, wallMode, unitScale));
            }
        }
        return idContent.toString();
    }

    /**
     * Top layer. It also draws speech bubbles when asked, but only on the story the map has
     * selected.
     */
    public String renderTop(float x, float y, int tileX, int tileY, int storyNum, byte mapRotation, SpriteBatchWrapper batch, byte wallMode, float unitScale, boolean renderBubbles, Color bubbleColor, Color tileColor) {
        if(positions.length < storyNum+1) return "";

        StringBuilder idContent = new StringBuilder();
        int rotationTileX = Map.getTileRotationX(tileX, tileY, mapRotation % 2 == 1 ? positions[storyNum][0].length : positions[storyNum].length, mapRotation % 2 == 1 ? positions[storyNum].length : positions[storyNum][0].length, mapRotation);
        int rotationTileY = Map.getTileRotationY(tileX, tileY, mapRotation % 2 == 1 ? positions[storyNum][0].length : positions[storyNum].length, mapRotation % 2 == 1 ? positions[storyNum].length : positions[storyNum][0].length, mapRotation);
        if(rotationTileX >= 0 && rotationTileX < positions[storyNum].length && rotationTileY >= 0 && rotationTileY < positions[storyNum][0].length && positions[storyNum][rotationTileX][rotationTileY] != null) {
            for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][rotationTileX][rotationTileY])) {
                idContent.append(furnitureItem.renderTop(x, y, rotationTileX, rotationTileY, storyNum, mapRotation, batch, wallMode, unitScale));
                if(renderBubbles && furnitureItem.hasBubble() && map.getSelectedStoryNumber() == storyNum) {
                    batch.setColor(bubbleColor);
                    furnitureItem.renderBubbles(batch);
                    // The batch colour is set back to the tile colour after each bubble, so the
                    // next item's top layer is not tinted.
                    batch.setColor(tileColor);
                }
            }
        }
        return idContent.toString();
    }

    /**
     * True when any item on the tile is raised (z above 0), being edited, animated by its base, or
     * showing a bubble. x and y are used unrounded. Outside the grid, or for a tile with no cell,
     * the answer is false; storyNum is not range-checked.
     */
    public boolean isPositionAnimating(int x, int y, int storyNum) {
        if(x >= 0 && x < positions[storyNum].length && y >= 0 && y < positions[storyNum][0].length) {
            if (positions[storyNum][x][y] != null) {
                for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][x][y])) {
                    if (furnitureItem.z > 0) {
                        return true;
                    }
                    if(furnitureItem.editing) {
                        return true;
                    }
                    if (furnitureItem.getFurnitureBase().animated) {
                        return true;
                    }
                    if (furnitureItem.hasBubble()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Items being edited are ignored, so a tile holding only the item under placement counts as
     * empty. Tiles outside the grid also count as empty.
     */
    public boolean isPositionEmpty(float x, float y, int storyNum) {
        if(MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length && MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length) {
            if (positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    if(!furnitureItem.editing) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * True when a non-editing item on the rounded tile reports isSmoking; false outside the grid.
     */
    public boolean isPositionSmoking(float x, float y, int storyNum) {
        if(MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length && MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length) {
            if (positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    if(!furnitureItem.editing) {
                        if(furnitureItem.isSmoking()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Table masks are indexed [direction][row offset][column offset] from the item's rounded
     * origin. For an item at 4, 7, a query at 5, 8 reads isTable[direction][1][1]. Items being
     * edited are included.
     */
    public boolean isTable(float x, float y, int storyNum) {
        if(MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length && MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length) {
            if (positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    if (furnitureItem.getFurnitureBase().isTable[furnitureItem.direction][MathUtils.round(y)-MathUtils.round(furnitureItem.y)][MathUtils.round(x)-MathUtils.round(furnitureItem.x)]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only non-editing ON_TABLE items block. It does not check that the tile is a table at all,
     * and tiles outside the grid count as empty.
     */
    public boolean isTableTopEmpty(float x, float y, int storyNum) {
        if(MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length && MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length) {
            if (positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    if(!furnitureItem.editing) {
                        if(furnitureItem.getPlacement() == FurniturePlacementType.ON_TABLE) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * The corners are put in order first, so 6, 2 to 4, 3 becomes 4..6 by 2..3. When either corner
     * falls outside the grid, nothing is scanned and the area counts as empty.
     */
    public boolean isTableTopAreaEmpty(float x1, float y1, float x2, float y2, int storyNum) {
        if(x1 > x2) {
            float temp = x1;
            x1 = x2;
            x2 = temp;
        }
        if(y1 > y2) {
            float temp = y1;
            y1 = y2;
            y2 = temp;
        }

        if(MathUtils.round(x1) >= 0 && MathUtils.round(x1) < positions[storyNum].length && MathUtils.round(y1) >= 0 && MathUtils.round(y1) < positions[storyNum][0].length &&
                MathUtils.round(x2) >= 0 && MathUtils.round(x2) < positions[storyNum].length && MathUtils.round(y2) >= 0 && MathUtils.round(y2) < positions[storyNum][0].length) {
            for(int y = MathUtils.round(y1); y <= MathUtils.round(y2); y++) {
                for(int x = MathUtils.round(x1); x <= MathUtils.round(x2); x++) {
                    if (positions[storyNum][x][y] != null) {
                        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][x][y])) {
                            if(!furnitureItem.editing) {
                                if(furnitureItem.getPlacement() == FurniturePlacementType.ON_TABLE) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Looks for a non-editing item on the same story whose footprint is exactly the rounded
     * rectangle and whose base canCombine accepts. The item's float x and y are compared directly
     * with the rounded ints, so an item at a fractional position never matches. A 1 by 1 test at
     * 3, 4 matches only a 1 by 1 item at 3.0, 4.0. A rectangle reaching outside the grid gives
     * false.
     */
    public boolean canCombine(FurnitureBase furnitureBase, float x1, float y1, float x2, float y2, int storyNum) {
        if(x1 > x2) {
            float temp = x1;
            x1 = x2;
            x2 = temp;
        }
        if(y1 > y2) {
            float temp = y1;
            y1 = y2;
            y2 = temp;
        }

        if(MathUtils.round(x1) >= 0 && MathUtils.round(x1) < positions[storyNum].length && MathUtils.round(y1) >= 0 && MathUtils.round(y1) < positions[storyNum][0].length &&
                MathUtils.round(x2) >= 0 && MathUtils.round(x2) < positions[storyNum].length && MathUtils.round(y2) >= 0 && MathUtils.round(y2) < positions[storyNum][0].length) {
            // Scans the master list rather than the tile cells, so the cost grows with the total
            // number of items.
            for(FurnitureItem furnitureItem: new SnapshotArray<FurnitureItem>(furniture)) {
                if(furnitureItem.storyNum != storyNum || furnitureItem.editing) continue;

                if(furnitureItem.x != MathUtils.round(x1) || furnitureItem.y != MathUtils.round(y1) || furnitureItem.x + furnitureItem.getWidth() - 1 != MathUtils.round(x2) || furnitureItem.y + furnitureItem.getHeight() - 1 != MathUtils.round(y2)) continue;

                if (furnitureBase.canCombine(furnitureItem.getFurnitureBase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The same test as canCombine, but it returns the first matching item. It returns null when
     * nothing matches or the rectangle leaves the grid.
     */
    public FurnitureItem getCombinableFurnitureItem(FurnitureBase furnitureBase, float x1, float y1, float x2, float y2, int storyNum) {
        if (x1 > x2) {
            float temp = x1;
            x1 = x2;
            x2 = temp;
        }
        if (y1 > y2) {
            float temp = y1;
            y1 = y2;
            y2 = temp;
        }
        if (!(MathUtils.round(x1) >= 0 && MathUtils.round(x1) < positions[storyNum].length &&
                MathUtils.round(y1) >= 0 && MathUtils.round(y1) < positions[storyNum][0].length &&
                MathUtils.round(x2) >= 0 && MathUtils.round(x2) < positions[storyNum].length &&
                MathUtils.round(y2) >= 0 && MathUtils.round(y2) < positions[storyNum][0].length)) {
            return null;
        }
        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(furniture)) {
            if (furnitureItem.storyNum == storyNum && !furnitureItem.editing &&
                    furnitureItem.x == MathUtils.round(x1) &&
                    furnitureItem.y == MathUtils.round(y1) &&
                    furnitureItem.x + furnitureItem.getWidth() - 1 == MathUtils.round(x2) &&
                    furnitureItem.y + furnitureItem.getHeight() - 1 == MathUtils.round(y2) &&
                    furnitureBase.canCombine(furnitureItem.getFurnitureBase())) {
                return furnitureItem;
            }
        }
        return null;
    }

    /**
     * Concatenates the results for each of the room's areas, so overlapping areas or multi-tile
     * items can list an item more than once.
     */
    public Array<FurnitureItem> getFurnitureWithActiveIssuesInRoom(Room room) {
        Array<FurnitureItem> furnitureItems = new Array<FurnitureItem>(FurnitureItem.class);
        for (Area area : room.getAreas()) {
            furnitureItems.addAll(getFurnitureWithActiveIssuesInArea(area, room.getStoryNum()));
        }
        return furnitureItems;
    }

    public Array<FurnitureItem> getFurnitureWithActiveIssuesInArea(Area area, int storyNum) {
        return getFurnitureWithActiveIssues(area.x1, area.y1, area.x2, area.y2, storyNum);
    }

    /**
     * Collects non-editing items with active issues from each tile of the normalised rectangle. An
     * item is added once for every tile it covers there, so a 2 by 1 desk inside the area appears
     * twice. A rectangle reaching outside the grid returns an empty list.
     */
    public Array<FurnitureItem> getFurnitureWithActiveIssues(float x1, float y1, float x2, float y2, int storyNum) {
        Array<FurnitureItem> furnitureItems = new Array<FurnitureItem>(FurnitureItem.class);
        if (x1 > x2) {
            float temp = x1;
            x1 = x2;
            x2 = temp;
        }
        if (y1 > y2) {
            float temp = y1;
            y1 = y2;
            y2 = temp;
        }
        if (!(MathUtils.round(x1) >= 0 && MathUtils.round(x1) < positions[storyNum].length &&
                MathUtils.round(y1) >= 0 && MathUtils.round(y1) < positions[storyNum][0].length &&
                MathUtils.round(x2) >= 0 && MathUtils.round(x2) < positions[storyNum].length &&
                MathUtils.round(y2) >= 0 && MathUtils.round(y2) < positions[storyNum][0].length)) {
            return furnitureItems;
        }
        for (int j = MathUtils.round(y1); j <= MathUtils.round(y2); j++) {
            for (int i = MathUtils.round(x1); i <= MathUtils.round(x2); i++) {
                if (positions[storyNum][i][j] != null) {
                    for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][i][j])) {
                        if (!furnitureItem.editing && furnitureItem.hasActiveIssues()) {
                            furnitureItems.add(furnitureItem);
                        }
                    }
                }
            }
        }
        return furnitureItems;
    }

    /**
     * Scans a square of side 2 * radius - 1 around the rounded centre, limited to tiles in the
     * centre's room. Tiles outside the grid are skipped one by one rather than ending the search.
     * A radius of 0 or less returns an empty list, and items are listed once per matching tile.
     */
    public Array<FurnitureItem> getFurnitureWithActiveIssuesWithinRadius(float x, float y, int storyNum, int radius) {
        Array<FurnitureItem> furnitureItems = new Array<FurnitureItem>(FurnitureItem.class);
        if (radius > 0) {
            int roomId = map.getRooms().getRoomIdAtPosition(MathUtils.round(x), MathUtils.round(y), storyNum);
            for (int j = MathUtils.round(y) - radius + 1; j <= MathUtils.round(y) + radius - 1; j++) {
                for (int i = MathUtils.round(x) - radius + 1; i <= MathUtils.round(x) + radius - 1; i++) {
                    if (i >= 0 && i < positions[storyNum].length &&
                            j >= 0 && j < positions[storyNum][0].length &&
                            positions[storyNum][i][j] != null &&
                            roomId == map.getRooms().getRoomIdAtPosition(i, j, storyNum)) {
                        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][i][j])) {
                            if (!furnitureItem.editing && furnitureItem.hasActiveIssues()) {
                                furnitureItems.add(furnitureItem);
                            }
                        }
                    }
                }
            }
        }
        return furnitureItems;
    }

    /**
     * For every footprint tile, each walkable neighbour in the same room (for the item's company)
     * becomes a standing spot facing the item, unless a between-tile piece lies on its facing
     * edge. The facings are: x + 1 faces 2, x - 1 faces 0, y + 1 faces 1 and y - 1 faces 3. A 1 by
     * 1 item at 4, 7 can yield 5,7 facing 2, 3,7 facing 0, 4,8 facing 1 and 4,6 facing 3. A spot
     * is listed once per item and tile that produce it.
     */
    public Array<Position> getWalkableLocationsAroundFurniture(Array<FurnitureItem> furnitureItems) {
        // This local list shadows the positions field; inside this method, positions means the
        // result list.
        Array<Position> positions = new Array<Position>(Position.class);
        for (FurnitureItem furnitureItem : furnitureItems) {
            for (int j = MathUtils.floor(furnitureItem.y); j < furnitureItem.y + furnitureItem.getHeight(); j++) {
                for (int i = MathUtils.floor(furnitureItem.x); i < furnitureItem.x + furnitureItem.getWidth(); i++) {
                    if (map.isTileWalkable(i + 1, j, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(i, j, i + 1, j, furnitureItem.storyNum, furnitureItem.getCompany()) && !isFacingDividerWall(MathUtils.floor(i + 1), MathUtils.floor(j), furnitureItem.storyNum, 2)) {
                        positions.add(new Position(i + 1, j, furnitureItem.storyNum, 2));
                    }
                    if (map.isTileWalkable(i - 1, j, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(i - 1, j, i, j, furnitureItem.storyNum, furnitureItem.getCompany()) && !isFacingDividerWall(MathUtils.floor(i - 1), MathUtils.floor(j), furnitureItem.storyNum, 0)) {
                        positions.add(new Position(i - 1, j, furnitureItem.storyNum, 0));
                    }
                    if (map.isTileWalkable(i, j + 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(i, j, i, j + 1, furnitureItem.storyNum, furnitureItem.getCompany()) && !isFacingDividerWall(MathUtils.floor(i), MathUtils.floor(j + 1), furnitureItem.storyNum, 1)) {
                        positions.add(new Position(i, j + 1, furnitureItem.storyNum, 1));
                    }
                    if (map.isTileWalkable(i, j - 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(i, j - 1, i, j, furnitureItem.storyNum, furnitureItem.getCompany()) && !isFacingDividerWall(MathUtils.floor(i), MathUtils.floor(j - 1), furnitureItem.storyNum, 3)) {
                        positions.add(new Position(i, j - 1, furnitureItem.storyNum, 3));
                    }
                }
            }
        }
        return positions;
    }

    /**
     * Single-item form of the method above, with the same neighbour and facing rules.
     */
    public Array<Position> getWalkableLocationsAroundFurniture(FurnitureItem furnitureItem) {
        Array<Position> positions = new Array<Position>(Position.class);
        for (int j = MathUtils.floor(furnitureItem.y); j < furnitureItem.y + furnitureItem.getHeight(); j++) {
            for (int i = MathUtils.floor(furnitureItem.x); i < furnitureItem.x + furnitureItem.getWidth(); i++) {
                if (map.isTileWalkable(i + 1, j, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(i, j, i + 1, j, furnitureItem.storyNum, furnitureItem.getCompany()) && !isFacingDividerWall(MathUtils.floor(i + 1), MathUtils.floor(j), furnitureItem.storyNum, 2)) {
                    positions.add(new Position(i + 1, j, furnitureItem.storyNum, 2));
                }
                if (map.isTileWalkable(i - 1, j, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(i - 1, j, i, j, furnitureItem.storyNum, furnitureItem.getCompany()) && !isFacingDividerWall(MathUtils.floor(i - 1), MathUtils.floor(j), furnitureItem.storyNum, 0)) {
                    positions.add(new Position(i - 1, j, furnitureItem.storyNum, 0));
                }
                if (map.isTileWalkable(i, j + 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(i, j, i, j + 1, furnitureItem.storyNum, furnitureItem.getCompany()) && !isFacingDividerWall(MathUtils.floor(i), MathUtils.floor(j + 1), furnitureItem.storyNum, 1)) {
                    positions.add(new Position(i, j + 1, furnitureItem.storyNum, 1));
                }
                if (map.isTileWalkable(i, j - 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(i, j - 1, i, j, furnitureItem.storyNum, furnitureItem.getCompany()) && !isFacingDividerWall(MathUtils.floor(i), MathUtils.floor(j - 1), furnitureItem.storyNum, 3)) {
                    positions.add(new Position(i, j - 1, furnitureItem.storyNum, 3));
                }
            }
        }
        return positions;
    }

    /**
     * A tile blocks idle walking when any item on it, edited or not, is unwalkable or not
     * idleWalkable. Tiles outside the grid, or with no cell, are walkable.
     */
    public boolean isPositionIdleWalkable(float x, float y, int storyNum) {
        if (MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length &&
                MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length &&
                positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
            for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                if (!furnitureItem.getFurnitureBase().walkable ||
                        !furnitureItem.getFurnitureBase().idleWalkable) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same as above, using only the walkable flag.
     */
    public boolean isPositionWalkable(float x, float y, int storyNum) {
        if (MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length &&
                MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length &&
                positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
            for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                if (!furnitureItem.getFurnitureBase().walkable) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Door side lookup. This int version guards the story index; the float version below rounds
     * the coordinates but does not guard the story.
     */
    public boolean isPositionDoor(int x, int y, int storyNum, int direction) {
        if (positions.length < storyNum + 1) {
            return false;
        }
        if (x >= 0 && x < positions[storyNum].length &&
                y >= 0 && y < positions[storyNum][0].length) {
            return doorPosition[storyNum][x][y][direction];
        }
        return false;
    }

    public boolean isPositionDoor(float x, float y, int storyNum, int direction) {
        int mx = MathUtils.round(x);
        int my = MathUtils.round(y);
        if (mx >= 0 && mx < positions[storyNum].length &&
                my >= 0 && my < positions[storyNum][0].length) {
            return doorPosition[storyNum][mx][my][direction];
        }
        return false;
    }

    /**
     * Finds the door that owns the given side of this tile, using the same side rules as
     * addToPositionCache. A door facing 0 at 4, 7 is returned for tile 4, 7 with direction 0 and
     * for tile 5, 7 with direction 2. Doors facing 1 or 3 answer directions 3 and 1 the same way
     * along y.
     */
    public FurnitureItem getDoorAtLocation(float x, float y, int storyNum, int direction) {
        if (MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length &&
                MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length &&
                positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
            for (FurnitureItem furnitureItem : positions[storyNum][MathUtils.round(x)][MathUtils.round(y)]) {
                if (furnitureItem.category.equals("doors")) {
                    if (direction == 0 && (furnitureItem.direction == 0 || furnitureItem.direction == 2)) {
                        if (MathUtils.round(furnitureItem.x) == MathUtils.round(x)) {
                            return furnitureItem;
                        }
                    } else if (direction == 2 && (furnitureItem.direction == 0 || furnitureItem.direction == 2)) {
                        if (MathUtils.round(furnitureItem.x) == MathUtils.round(x) - 1) {
                            return furnitureItem;
                        }
                    } else if (direction == 3 && (furnitureItem.direction == 3 || furnitureItem.direction == 1)) {
                        if (MathUtils.round(furnitureItem.y) == MathUtils.round(y)) {
                            return furnitureItem;
                        }
                    } else if (direction == 1 && (furnitureItem.direction == 3 || furnitureItem.direction == 1)) {
                        if (MathUtils.round(furnitureItem.y) == MathUtils.round(y) - 1) {
                            return furnitureItem;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when the side holds exactly this window type; passing 0 asks whether the side has no
     * window.
     */
    public boolean isPositionWindow(int x, int y, int storyNum, int direction, int type) {
        if (positions.length < storyNum + 1) {
            return false;
        }
        if (x >= 0 && x < positions[storyNum].length &&
                y >= 0 && y < positions[storyNum][0].length) {
            return windowPosition[storyNum][x][y][direction] == type;
        }
        return false;
    }

    /**
     * Any non-zero value counts as a window.
     */
    public boolean isPositionWindow(int x, int y, int storyNum, int direction) {
        if (positions.length < storyNum + 1) {
            return false;
        }
        if (x >= 0 && x < positions[storyNum].length &&
                y >= 0 && y < positions[storyNum][0].length) {
            return windowPosition[storyNum][x][y][direction] != 0;
        }
        return false;
    }

    /**
     * Rounded-coordinate form, with no story range check.
     */
    public boolean isPositionWindow(float x, float y, int storyNum, int direction) {
        int mx = MathUtils.round(x);
        int my = MathUtils.round(y);
        if (mx >= 0 && mx < positions[storyNum].length &&
                my >= 0 && my < positions[storyNum][0].length) {
            return windowPosition[storyNum][mx][my][direction] != 0;
        }
        return false;
    }

    /**
     * A tile is a workstation for a direction when an item on it faces that direction, is not
     * broken, and sits ON_TABLE. Its base's workstation mask must also be set at this tile's
     * offset from the item's origin.
     */
    public boolean isPositionWorkStation(float x, float y, int storyNum, int direction) {
        if (MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length &&
                MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length &&
                positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
            for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                if (direction == furnitureItem.direction && !furnitureItem.isBroken() && furnitureItem.getPlacement() == FurniturePlacementType.ON_TABLE && furnitureItem.getFurnitureBase().isWorkstation[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests every area even after one fails, unlike areAreasEmptyIgnoreWindowsDoors, which returns
     * at the first failure.
     */
    public boolean areAreasEmptyIgnoreWindows(Array<Area> areas, int storyNum) {
        boolean result = true;
        for (Area area : areas) {
            if (!isAreaEmptyIgnoreWindows(area.x1, area.y1, area.x2, area.y2, storyNum)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Only the start corner is rounded; the loop ends compare with the raw floats, so 2.6 to 5.4
     * scans 3, 4 and 5. Windows and items being edited are ignored, doors are not, and tiles
     * outside the grid count as empty.
     */
    public boolean isAreaEmptyIgnoreWindows(float x1, float y1, float x2, float y2, int storyNum) {
        for (int i = MathUtils.round(x1); i <= x2; i++) {
            for (int j = MathUtils.round(y1); j <= y2; j++) {
                if (i >= 0 && i < positions[storyNum].length &&
                        j >= 0 && j < positions[storyNum][0].length &&
                        positions[storyNum][i][j] != null) {
                    for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(i)][MathUtils.round(j)])) {
                        if (!furnitureItem.category.equals("windows") && !furnitureItem.editing) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public boolean areAreasEmptyIgnoreWindowsDoors(Array<Area> areas, int storyNum) {
        for (Area area : areas) {
            if (!isAreaEmptyIgnoreWindowsDoors(area.x1, area.y1, area.x2, area.y2, storyNum)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same scan as isAreaEmptyIgnoreWindows, ignoring doors as well.
     */
    public boolean isAreaEmptyIgnoreWindowsDoors(float x1, float y1, float x2, float y2, int storyNum) {
        for (int i = MathUtils.round(x1); i <= x2; i++) {
            for (int j = MathUtils.round(y1); j <= y2; j++) {
                if (i >= 0 && i < positions[storyNum].length &&
                        j >= 0 && j < positions[storyNum][0].length &&
                        positions[storyNum][i][j] != null) {
                    for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(i)][MathUtils.round(j)])) {
                        if (!furnitureItem.category.equals("windows") && !furnitureItem.category.equals("doors") && !furnitureItem.editing) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * True when a non-editing item with preventOnWall blocks wall placement facing the given
     * direction. Ordinary items block only when they face that same direction; windows and doors
     * block only at their end tiles. A window facing 0 that spans x 4..5 blocks direction 0 at x 5
     * and direction 2 at x 4.
     */
    public boolean doesAreaPreventOnWall(float x1, float y1, float x2, float y2, int storyNum, int direction) {
        for (int i = MathUtils.round(x1); i <= x2; i++) {
            for (int j = MathUtils.round(y1); j <= y2; j++) {
                if (i >= 0 && i < positions[storyNum].length &&
                        j >= 0 && j < positions[storyNum][0].length &&
                        positions[storyNum][i][j] != null) {
                    for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(i)][MathUtils.round(j)])) {
                        if (!furnitureItem.editing && furnitureItem.getFurnitureBase().preventOnWall) {
                            if (!furnitureItem.category.equals("windows") && !furnitureItem.category.equals("doors")) {
                                if (furnitureItem.direction == direction) {
                                    return true;
                                }
                            } else {
                                if ((furnitureItem.direction == 0 || furnitureItem.direction == 2) && direction == 0 && i == furnitureItem.x + furnitureItem.getWidth() - 1) {
                                    return true;
                                } else if ((furnitureItem.direction == 0 || furnitureItem.direction == 2) && direction == 2 && i == furnitureItem.x) {
                                    return true;
                                } else if ((furnitureItem.direction == 3 || furnitureItem.direction == 1) && direction == 3 && j == furnitureItem.y + furnitureItem.getHeight() - 1) {
                                    return true;
                                } else if ((furnitureItem.direction == 3 || furnitureItem.direction == 1) && direction == 1 && j == furnitureItem.y) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Every item on any in-grid tile of the area, including items being edited, must be allowed by
     * the room type; one disallowed item returns false.
     */
    public boolean doesAreaAllowRoom(float x1, float y1, float x2, float y2, int storyNum, RoomBase roomBase) {
        for(int x = MathUtils.round(x1); x <= x2; x++) {
            for(int y = MathUtils.round(y1); y <= y2; y++) {
                if((x >= 0 && x < positions[storyNum].length) && (y >= 0 && y < positions[storyNum][0].length)) {
                    if(positions[storyNum][x][y] != null) {
                        for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                            if(!roomBase.isFurnitureAllowed(furnitureItem.getFurnitureBase())) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Besides the per-item room test, a non-editing multi-tile item that reaches past the current
     * area must have every footprint tile inside one of the given areas, or the room is refused.
     * Windows and doors are exempt. A 2 by 1 desk at 4, 7, split between an area ending at x 4 and
     * one starting at x 5, is accepted; without the second area it is refused.
     */
    public boolean doAreasAllowRoom(Array<Area> areas, int storyNum, RoomBase roomBase) {
        for(Area area : areas) {
            for(int x = MathUtils.round(area.x1); x <= area.x2; x++) {
                for(int y = MathUtils.round(area.y1); y <= area.y2; y++) {
                    if((x >= 0 && x < positions[storyNum].length) && (y >= 0 && y < positions[storyNum][0].length)) {
                        if(positions[storyNum][x][y] != null) {
                            for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                                if(!roomBase.isFurnitureAllowed(furnitureItem.getFurnitureBase())) {
                                    return false;
                                }
                                if(!furnitureItem.category.equals("windows") && !furnitureItem.category.equals("doors")) {
                                    if (!furnitureItem.editing) {
                                        if(furnitureItem.getWidth() > 1 || furnitureItem.getHeight() > 1) {
                                            if (MathUtils.round(furnitureItem.x) < area.x1 || MathUtils.round(furnitureItem.y) < area.y1
                                                    || MathUtils.round(furnitureItem.x) + furnitureItem.getWidth() - 1 > area.x2 || MathUtils.round(furnitureItem.y) + furnitureItem.getHeight() - 1 > area.y2) {
                                                for (int furniX = MathUtils.round(furnitureItem.x); furniX < furnitureItem.x + furnitureItem.getWidth(); furniX++) {
                                                    for (int furniY = MathUtils.round(furnitureItem.y); furniY < furnitureItem.y + furnitureItem.getHeight(); furniY++) {
                                                        boolean inArea = false;
                                                        for(Area area2 : new SnapshotArray<Area>(areas)) {
                                                            if(furniX >= area2.x1 && furniX <= area2.x2 && furniY >= area2.y1 && furniY <= area2.y2) {
                                                                inArea = true;
                                                            }
                                                        }
                                                        if(!inArea) {
                                                            return false;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * True when a non-editing item with preventOnFloor sits in the area, or when one non-editing
     * BETWEEN_TILES item is found on two different tiles of the area. A between-tiles piece
     * covering 4, 7 and 5, 7 blocks the area 4..5 by 7 but not the single tile 4, 7. The inner
     * rescan makes the cost grow with the square of the area's tile count.
     */
    public boolean doesAreaPreventOnFloor(float x1, float y1, float x2, float y2, int storyNum) {
        for(int x = MathUtils.round(x1); x <= x2; x++) {
            for(int y = MathUtils.round(y1); y <= y2; y++) {
                if((x >= 0 && x < positions[storyNum].length) && (y >= 0 && y < positions[storyNum][0].length)) {
                    if(positions[storyNum][x][y] != null) {
                        for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                            if(!furnitureItem.editing && furnitureItem.getFurnitureBase().preventOnFloor) {
                                return true;
                            }
                            if(!furnitureItem.editing && furnitureItem.getPlacement() == FurniturePlacementType.BETWEEN_TILES) {
                                for(int xx = MathUtils.round(x1); xx <= x2; xx++) {
                                    for(int yy = MathUtils.round(y1); yy <= y2; yy++) {
                                        if((xx >= 0 && xx < positions[storyNum].length) && (yy >= 0 && yy < positions[storyNum][0].length)) {
                                            if(!(xx == x && yy == y) && positions[storyNum][xx][yy] != null) {
                                                for(FurnitureItem furnitureItem2 : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(xx)][MathUtils.round(yy)])) {
                                                    if(furnitureItem2.equals(furnitureItem)) {
                                                        return true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * The same rules as doesAreaPreventOnFloor, using the preventFurniture flag.
     */
    public boolean doesAreaPreventNormalFurniture(float x1, float y1, float x2, float y2, int storyNum) {
        for(int x = MathUtils.round(x1); x <= x2; x++) {
            for(int y = MathUtils.round(y1); y <= y2; y++) {
                if((x >= 0 && x < positions[storyNum].length) && (y >= 0 && y < positions[storyNum][0].length)) {
                    if(positions[storyNum][x][y] != null) {
                        for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                            if(!furnitureItem.editing && furnitureItem.getFurnitureBase().preventFurniture) {
                                return true;
                            }
                            if(!furnitureItem.editing && furnitureItem.getPlacement() == FurniturePlacementType.BETWEEN_TILES) {
                                for(int xx = MathUtils.round(x1); xx <= x2; xx++) {
                                    for(int yy = MathUtils.round(y1); yy <= y2; yy++) {
                                        if((xx >= 0 && xx < positions[storyNum].length) && (yy >= 0 && yy < positions[storyNum][0].length)) {
                                            if(!(xx == x && yy == y) && positions[storyNum][xx][yy] != null) {
                                                for(FurnitureItem furnitureItem2 : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(xx)][MathUtils.round(yy)])) {
                                                    if(furnitureItem2.equals(furnitureItem)) {
                                                        return true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * True when any non-editing item larger than one tile is found on two different tiles of the
     * area, whatever its placement.
     */
    public boolean doesAreaPreventBetweenTilesFurniture(float x1, float y1, float x2, float y2, int storyNum, int direction) {
        for(int x = MathUtils.round(x1); x <= x2; x++) {
            for(int y = MathUtils.round(y1); y <= y2; y++) {
                if((x >= 0 && x < positions[storyNum].length) && (y >= 0 && y < positions[storyNum][0].length)) {
                    if(positions[storyNum][x][y] != null) {
                        for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                            if(!furnitureItem.editing && (furnitureItem.getWidth() > 1 || furnitureItem.getHeight() > 1)) {
                                for(int xx = MathUtils.round(x1); xx <= x2; xx++) {
                                    for(int yy = MathUtils.round(y1); yy <= y2; yy++) {
                                        if((xx >= 0 && xx < positions[storyNum].length) && (yy >= 0 && yy < positions[storyNum][0].length)) {
                                            if(!(xx == x && yy == y) && positions[storyNum][xx][yy] != null) {
                                                for(FurnitureItem furnitureItem2 : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(xx)][MathUtils.round(yy)])) {
                                                    if(furnitureItem2.equals(furnitureItem)) {
                                                        return true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Counterpart of doesAreaPreventOnWall for ON_WALL items, regardless of the preventOnWall
     * flag. It returns false when such an item faces the given direction, or when a window or door
     * has its end tile there on the matching side.
     */
    public boolean isAreaEmptyOnWall(float x1, float y1, float x2, float y2, int storyNum, int direction) {
        for(int x = MathUtils.round(x1); x <= x2; x++) {
            for(int y = MathUtils.round(y1); y <= y2; y++) {
                if((x >= 0 && x < positions[storyNum].length) && (y >= 0 && y < positions[storyNum][0].length)) {
                    if(positions[storyNum][x][y] != null) {
                        for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                            if(!furnitureItem.editing && furnitureItem.getPlacement() == FurniturePlacementType.ON_WALL) {
                                if(!furnitureItem.category.equals("windows") && !furnitureItem.category.equals("doors")) {
                                    if (furnitureItem.direction == direction) {
                                        return false;
                                    }
                                } else {
                                    if(((furnitureItem.direction == 0 || furnitureItem.direction == 2) && (direction == 0 && x == furnitureItem.x + furnitureItem.getWidth() - 1))) {
                                        return false;
                                    }
                                    if(((furnitureItem.direction == 0 || furnitureItem.direction == 2) && (direction == 2 && x == furnitureItem.x))) {
                                        return false;
                                    }
                                    if(((furnitureItem.direction == 3 || furnitureItem.direction == 1) && (direction == 3 && y == furnitureItem.y + furnitureItem.getHeight() - 1))) {
                                        return false;
                                    }
                                    if(((furnitureItem.direction == 3 || furnitureItem.direction == 1) && (direction == 1 && y == furnitureItem.y))) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * The area is empty unless a non-editing ON_FLOOR item is on one of its in-grid tiles.
     */
    public boolean isAreaEmptyOnFloor(float x1, float y1, float x2, float y2, int storyNum) {
        for(int x = MathUtils.round(x1); x <= x2; x++) {
            for(int y = MathUtils.round(y1); y <= y2; y++) {
                if((x >= 0 && x < positions[storyNum].length) && (y >= 0 && y < positions[storyNum][0].length)) {
                    if(positions[storyNum][x][y] != null) {
                        for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                            if(!furnitureItem.editing && furnitureItem.getPlacement() == FurniturePlacementType.ON_FLOOR) {
                                return false;
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * The same test for NORMAL placement.
     */
    public boolean isAreaEmptyNormalFurniture(float x1, float y1, float x2, float y2, int storyNum) {
        for(int x = MathUtils.round(x1); x <= x2; x++) {
            for(int y = MathUtils.round(y1); y <= y2; y++) {
                if((x >= 0 && x < positions[storyNum].length) && (y >= 0 && y < positions[storyNum][0].length)) {
                    if(positions[storyNum][x][y] != null) {
                        for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                            if(!furnitureItem.editing && furnitureItem.getPlacement() == FurniturePlacementType.NORMAL) {
                                return false;
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * The area is empty unless some non-editing item is on one of its in-grid tiles, so an area
     * wholly outside the grid counts as empty.
     */
    public boolean isAreaEmpty(float x1, float y1, float x2, float y2, int storyNum) {
        for(int x = MathUtils.round(x1); x <= x2; x++) {
            for(int y = MathUtils.round(y1); y <= y2; y++) {
                if((x >= 0 && x < positions[storyNum].length) && (y >= 0 && y < positions[storyNum][0].length)) {
                    if(positions[storyNum][x][y] != null) {
                        for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                            if(!furnitureItem.editing) {
                                return false;
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * True when the rounded tile holds at least one item that is not being edited.
     */
    public boolean isPositionFurniture(float x, float y, int storyNum) {
        if((MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length) && (MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length)) {
            if(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    if(!furnitureItem.editing) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The same mask test as isTable, including items being edited. In
     * addFurnitureOrCombineFromBase the new item is already cached when this is asked, so a table
     * item that was just added counts as a table on its own tiles.
     */
    public boolean isPositionTable(float x, float y, int storyNum) {
        if((MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length) && (MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length)) {
            if(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    if(furnitureItem.getFurnitureBase().isTable[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when both corners are inside the grid and every tile of the rectangle has an item
     * whose table mask is set there. The corners are not reordered, so x1 must not exceed x2 and
     * y1 must not exceed y2.
     */
    public boolean isThereTableInArea(float x1, float y1, float x2, float y2, int storyNum) {
        if((MathUtils.round(x1) >= 0 && MathUtils.round(x1) < positions[storyNum].length) && (MathUtils.round(y1) >= 0 && MathUtils.round(y1) < positions[storyNum][0].length)) {
            if((MathUtils.round(x2) >= 0 && MathUtils.round(x2) < positions[storyNum].length) && (MathUtils.round(y2) >= 0 && MathUtils.round(y2) < positions[storyNum][0].length)) {

                for(int x = MathUtils.round(x1); x <= MathUtils.round(x2); x++) {
                    for(int y = MathUtils.round(y1); y <= MathUtils.round(y2); y++) {
                        if(positions[storyNum][x][y] == null) {
                            return false;
                        }
                        if(positions[storyNum][x][y].size <= 0) {
                            return false;
                        }
                        boolean isTable = false;
                        for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][x][y])) {
                            if(furnitureItem.getFurnitureBase().isTable[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)]) {
                                isTable = true;
                            }
                        }
                        if(!isTable) {
                            return false;
                        }
                    }
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Mask test for work-chair tiles; unlike getWorkchairAtLocation, it does not bounds-check the
     * offsets.
     */
    public boolean isPositionWorkchair(float x, float y, int storyNum) {
        if((MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length) && (MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length)) {
            if(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    if(furnitureItem.getFurnitureBase().isWorkchair[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Mask test for seat tiles, with the same indexing as isTable.
     */
    public boolean canSitAtPosition(float x, float y, int storyNum) {
        if((MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length) && (MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length)) {
            if(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    if(furnitureItem.getFurnitureBase().canSit[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Lists chairs that have no owner and no chair_disabled flag and that face a usable
     * workstation in the same room. A chair facing 0 at 4, 7 qualifies when 4, 7 and 5, 7 share a
     * room and 5, 7 holds an ON_TABLE workstation facing 2. The other directions look at y - 1, x
     * - 1 and y + 1.
     */
    public Array<Position> getWorkchairLocations() {
        Array<Position> chairLocations = new Array<>();
        for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(furniture)) {
            if(furnitureItem.getWorkChairOwner() == null && !furnitureItem.getBoolean("chair_disabled", false)) {
                for(int y = MathUtils.floor(furnitureItem.y); y < furnitureItem.y + furnitureItem.getHeight(); y++) {
                    for(int x = MathUtils.floor(furnitureItem.x); x < furnitureItem.x + furnitureItem.getWidth(); x++) {
                        // The loop walks the mask tiles, but the divider, room and workstation
                        // tests and the stored Position all use the item's origin. A chair with
                        // several marked tiles therefore adds the same origin once per marked
                        // tile.
                        if(furnitureItem.getFurnitureBase().isWorkchair[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)]) {
                            if(isFacingDividerWall(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, furnitureItem.direction)) {
                                continue;
                            }
                            if(furnitureItem.direction == 0) {
                                if(map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x) + 1, MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                                    if(isPositionWorkStation(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum, 2)) {
                                        chairLocations.add(new Position(furnitureItem.x, furnitureItem.y, furnitureItem.storyNum, furnitureItem.direction));
                                    }
                                }
                            } else if(furnitureItem.direction == 1) {
                                if(map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y) - 1, MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                                    if(isPositionWorkStation(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum, 3)) {
                                        chairLocations.add(new Position(furnitureItem.x, furnitureItem.y, furnitureItem.storyNum, furnitureItem.direction));
                                    }
                                }
                            } else if(furnitureItem.direction == 2) {
                                if(map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x) - 1, MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                                    if(isPositionWorkStation(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum, 0)) {
                                        chairLocations.add(new Position(furnitureItem.x, furnitureItem.y, furnitureItem.storyNum, furnitureItem.direction));
                                    }
                                }
                            } else if(furnitureItem.direction == 3) {
                                if(map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y) + 1, furnitureItem.storyNum, (Company) null)) {
                                    if(isPositionWorkStation(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum, 1)) {
                                        chairLocations.add(new Position(furnitureItem.x, furnitureItem.y, furnitureItem.storyNum, furnitureItem.direction));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return chairLocations;
    }

    /**
     * A free seat is a canSit tile of an unowned, unbroken item, on a tile that
     * map.getCharacters().isPositionEmpty reports as empty. Each such tile is its own Position,
     * facing the item's direction.
     */
    public Array<Position> getFreeSittingLocations() {
        Array<Position> chairLocations = new Array<>();
        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(furniture)) {
            if (furnitureItem.getWorkChairOwner() == null) {
                for (int y = MathUtils.floor(furnitureItem.y); y < furnitureItem.y + furnitureItem.getHeight(); y++) {
                    for (int x = MathUtils.floor(furnitureItem.x); x < furnitureItem.x + furnitureItem.getWidth(); x++) {
                        if (furnitureItem.isBroken()) {
                            continue;
                        }
                        if (furnitureItem.getFurnitureBase().canSit[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)] && map.getCharacters().isPositionEmpty(x, y, furnitureItem.storyNum)) {
                            chairLocations.add(new Position(x, y, furnitureItem.storyNum, furnitureItem.direction));
                        }
                    }
                }
            }
        }
        return chairLocations;
    }

    /**
     * Coffee comes from two sources. An unbroken coffee_vending_machine gives the single tile in
     * front of it, and an unbroken coffee_machine placed ON_TABLE gives every walkable spot around
     * it. Either is skipped when the facing edge of its origin holds a between-tile piece.
     */
    public Array<Position> getCoffeeLocations() {
        Array<Position> coffeeLocations = new Array<>();
        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(furniture)) {
            // Vending machines are narrow facing the front
            if (furnitureItem.category.equals("kitchen") && furnitureItem.id.equals("coffee_vending_machine") && !furnitureItem.isBroken()) {
                if (isFacingDividerWall(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, furnitureItem.direction)) {
                    continue;
                }
                // The front spot of a machine facing 0 at 4, 7 is 5, 7, where the character faces
                // 2. Facing 1 uses y - 1, facing 2 uses x - 1 and facing 3 uses y + 1, and the
                // spot must always share the machine's room.
                if (furnitureItem.direction == 0) {
                    if (map.isTileWalkable(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x) + 1, MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        coffeeLocations.add(new Position(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum, 2));
                    }
                } else if (furnitureItem.direction == 1) {
                    if (map.isTileWalkable(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y) - 1, MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        coffeeLocations.add(new Position(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum, 3));
                    }
                } else if (furnitureItem.direction == 2) {
                    if (map.isTileWalkable(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x) - 1, MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        coffeeLocations.add(new Position(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum, 0));
                    }
                } else if (furnitureItem.direction == 3) {
                    if (map.isTileWalkable(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y) + 1, furnitureItem.storyNum, (Company) null)) {
                        coffeeLocations.add(new Position(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum, 1));
                    }
                }
            } else if (furnitureItem.category.equals("kitchen") && furnitureItem.id.equals("coffee_machine") && furnitureItem.getPlacement() == FurniturePlacementType.ON_TABLE && !furnitureItem.isBroken()) {
                if (isFacingDividerWall(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, furnitureItem.direction)) {
                    continue;
                }
                coffeeLocations.addAll(getWalkableLocationsAroundFurniture(furnitureItem));
            }
        }
        return coffeeLocations;
    }

    /**
     * The same front-tile rule as the coffee vending machine, applied to unbroken water_cooler
     * items in the kitchen category.
     */
    public Array<Position> getWaterLocations() {
        Array<Position> waterLocations = new Array<>();
        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(furniture)) {
            // Water coolers are narrow facing the front
            if (furnitureItem.category.equals("kitchen") && furnitureItem.id.equals("water_cooler") && !furnitureItem.isBroken()) {
                if (isFacingDividerWall(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, furnitureItem.direction)) {
                    continue;
                }
                if (furnitureItem.direction == 0) {
                    if (map.isTileWalkable(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x) + 1, MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum, 2));
                    }
                } else if (furnitureItem.direction == 1) {
                    if (map.isTileWalkable(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y) - 1, MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum, 3));
                    }
                } else if (furnitureItem.direction == 2) {
                    if (map.isTileWalkable(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x) - 1, MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum, 0));
                    }
                } else if (furnitureItem.direction == 3) {
                    if (map.isTileWalkable(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y) + 1, furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum, 1));
                    }
                }
            }
        }
        return waterLocations;
    }

    /**
     * Tap water comes from sinks of any category and from kitchen counters. A sink uses the
     * front-tile rule and gives nothing when its facing edge holds a between-tile piece.
     */
    public Array<Position> getTapWaterLocations() {
        Array<Position> waterLocations = new Array<>();
        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(furniture)) {
            if (furnitureItem.id.equals("sink") && !furnitureItem.isBroken()) {
                // Sink
                if (isFacingDividerWall(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, furnitureItem.direction)) {
                    // no-op
                } else if (furnitureItem.direction == 0) {
                    if (map.isTileWalkable(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x) + 1, MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum, 2));
                    }
                } else if (furnitureItem.direction == 1) {
                    if (map.isTileWalkable(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y) - 1, MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum, 3));
                    }
                } else if (furnitureItem.direction == 2) {
                    if (map.isTileWalkable(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x) - 1, MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum, 0));
                    }
                } else if (furnitureItem.direction == 3) {
                    if (map.isTileWalkable(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y) + 1, furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum, 1));
                    }
                }

            }
            // A kitchen counter's spot is offset from its origin: facing 0 it is x + 1, y + 1;
            // facing 1 it is x + 1, y - 1; facing 2 it is x - 1, y; facing 3 it is x, y + 1. The
            // divider test is made at the matching counter tile, which for facings 0 and 1 is not
            // the origin.
            if (furnitureItem.id.equals("kitchen_counter") && !furnitureItem.isBroken()) {
                // Kitchen counter
                if (furnitureItem.direction == 0) {
                    if (!isFacingDividerWall(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y) + 1, furnitureItem.storyNum, furnitureItem.direction) && map.isTileWalkable(furnitureItem.x + 1, furnitureItem.y + 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y) + 1, MathUtils.floor(furnitureItem.x) + 1, MathUtils.floor(furnitureItem.y) + 1, furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x + 1, furnitureItem.y + 1, furnitureItem.storyNum, 2));
                    }
                } else if (furnitureItem.direction == 1) {
                    if (!isFacingDividerWall(MathUtils.floor(furnitureItem.x) + 1, MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, furnitureItem.direction) && map.isTileWalkable(furnitureItem.x + 1, furnitureItem.y - 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x) + 1, MathUtils.floor(furnitureItem.y) - 1, MathUtils.floor(furnitureItem.x) + 1, MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x + 1, furnitureItem.y - 1, furnitureItem.storyNum, 3));
                    }
                } else if (furnitureItem.direction == 2) {
                    if (!isFacingDividerWall(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, furnitureItem.direction) && map.isTileWalkable(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x) - 1, MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum, 0));
                    }
                } else if (furnitureItem.direction == 3) {
                    if (!isFacingDividerWall(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, furnitureItem.direction) && map.isTileWalkable(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y) + 1, furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum, 1));
                    }
                }
            }
        }
        return waterLocations;
    }

    /**
     * The front-tile rule applied to unbroken fridges in the kitchen category.
     */
    public Array<Position> getFoodLocations() {
        Array<Position> foodLocations = new Array<>();
        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(furniture)) {
            if (furnitureItem.category.equals("kitchen") && furnitureItem.id.equals("fridge") && !furnitureItem.isBroken()) {
                // Narrow facing the front
                if (isFacingDividerWall(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, furnitureItem.direction)) {
                    continue;
                }
                if (furnitureItem.direction == 0) {
                    if (map.isTileWalkable(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x) + 1, MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        foodLocations.add(new Position(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum, 2));
                    }
                } else if (furnitureItem.direction == 1) {
                    if (map.isTileWalkable(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y) - 1, MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        foodLocations.add(new Position(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum, 3));
                    }
                } else if (furnitureItem.direction == 2) {
                    if (map.isTileWalkable(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x) - 1, MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        foodLocations.add(new Position(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum, 0));
                    }
                } else if (furnitureItem.direction == 3) {
                    if (map.isTileWalkable(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y) + 1, furnitureItem.storyNum, (Company) null)) {
                        foodLocations.add(new Position(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum, 1));
                    }
                }
            }
        }
        return foodLocations;
    }

    //Find free toilets in the game
    public com.badlogic.gdx.utils.Array<Position> getToiletLocations(GameCharacter gameCharacter) {

        // Lists the front tile of each bathroom toilet that is unbroken, has no users registered
        // for toilet, and has no between-tile piece on its facing edge. Its room must also not be
        // reported as occupied by isRoomAtPositionOccupied for this character's id. gameCharacter
        // must not be null.
        com.badlogic.gdx.utils.Array<Position> toilets = new com.badlogic.gdx.utils.Array<>();

        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(furniture)) {
            if (furnitureItem.category.equals("bathroom") && furnitureItem.id.equals("toilet")) {
                if (!furnitureItem.isBroken() && !furnitureItem.hasUsers("toilet")
                        && !map.getRooms().isRoomAtPositionOccupied(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, gameCharacter.getId())) {
                    if (!isFacingDividerWall(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, furnitureItem.direction)) {
                        //putting facing toilet position to array
                        if (furnitureItem.direction == 0) {
                            if (map.isTileWalkable(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum)
                                    && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x) + 1, MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, null)) {
                                toilets.add(new Position(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum, 2));
                            }
                        } else if (furnitureItem.direction == 1) {
                            if (map.isTileWalkable(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum)
                                    && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y) - 1, MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, null)) {
                                toilets.add(new Position(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum, 3));
                            }
                        } else if (furnitureItem.direction == 2) {
                            if (map.isTileWalkable(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum)
                                    && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x) - 1, MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, null)) {
                                toilets.add(new Position(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum, 0));
                            }
                        } else if (furnitureItem.direction == 3) {
                            if (map.isTileWalkable(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum)
                                    && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y) + 1, furnitureItem.storyNum, null)) {
                                toilets.add(new Position(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum, 1));
                            }
                        }
                    }
                }
            }
        }

        return toilets;
    }

    //Getting all garbage in the game
    public com.badlogic.gdx.utils.Array<FurnitureItem> getGarbage() {

        // Collects garbage items that no one is cleaning, on tiles that
        // map.getCharacters().isPositionEmpty reports as empty. Once an item with the
        // prioritizeCleaning flag appears, the list is cleared and only prioritized items are
        // kept. For the order A plain, B prioritized, C plain, D prioritized, the result is B, D.
        com.badlogic.gdx.utils.Array<FurnitureItem> garbage = new com.badlogic.gdx.utils.Array<>(FurnitureItem.class);
        boolean prioritizedCleaningExists = false;

        for (FurnitureItem garbageItem : new SnapshotArray<FurnitureItem>(furniture)) {
            if (garbageItem.getFurnitureBase().isGarbage && !garbageItem.hasUsers("clean") && map.getCharacters().isPositionEmpty(garbageItem.x, garbageItem.y, garbageItem.storyNum)) {
                //if you found that even only one place needs to be cleaned with top priority - leave other places, even if maybe more close to character
                if (garbageItem.getBoolean("prioritizeCleaning", false)) {
                    if (!prioritizedCleaningExists) {
                        prioritizedCleaningExists = true;
                        garbage.clear();
                    }
                    garbage.add(garbageItem);
                } else if (!prioritizedCleaningExists) {
                    garbage.add(garbageItem);
                }
            }
        }

        return garbage;
    }

    /**
     * Origin positions without a facing. The parameter shadows the master-list field, so only the
     * passed items are used.
     */
    public com.badlogic.gdx.utils.Array<Position> getLocationsOfFurniture(com.badlogic.gdx.utils.Array<FurnitureItem> furniture) {

        com.badlogic.gdx.utils.Array<Position> locations = new com.badlogic.gdx.utils.Array<>();
        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(furniture)) {
            locations.add(new Position(furnitureItem.x, furnitureItem.y, furnitureItem.storyNum));
        }

        return locations;

    }

    /**
     * Finds standing spots beside table tiles where a small_paperwork item could go. The tile's
     * top must be empty or hold a 1 by 1 item that paperwork can merge with. Spots must be
     * walkable, in the company's room and not across a between-tile piece; a spot next to several
     * table tiles is listed once per tile.
     */
    public com.badlogic.gdx.utils.Array<Position> getPaperworkPlacementLocations(Company company) {

        FurnitureBase paperwork = getFurnitureBase("objects", "small_paperwork");
        com.badlogic.gdx.utils.Array<Position> locations = new com.badlogic.gdx.utils.Array<>();

        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(furniture)) {
            for (int y = MathUtils.floor(furnitureItem.y); y < furnitureItem.y + furnitureItem.getHeight(); y++) {
                for (int x = MathUtils.floor(furnitureItem.x); x < furnitureItem.x + furnitureItem.getWidth(); x++) {
                    if (furnitureItem.getFurnitureBase().isTable[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)]
                            && (isTableTopEmpty(x, y, furnitureItem.storyNum) || canCombine(paperwork, x, y, x, y, furnitureItem.storyNum))) {

                        if (map.isTileWalkable(x + 1, y, furnitureItem.storyNum) &&
                                map.getRooms().isAreaSameRoom(x, y, x + 1, y, furnitureItem.storyNum, company)
                                && !isFacingDividerWall(MathUtils.floor(x + 1), MathUtils.floor(y), furnitureItem.storyNum, 2)) {
                            locations.add(new Position(x + 1, y, furnitureItem.storyNum, 2));
                        }
                        if (map.isTileWalkable(x - 1, y, furnitureItem.storyNum) &&
                                map.getRooms().isAreaSameRoom(x - 1, y, x, y, furnitureItem.storyNum, company)
                                && !isFacingDividerWall(MathUtils.floor(x - 1), MathUtils.floor(y), furnitureItem.storyNum, 0)) {
                            locations.add(new Position(x - 1, y, furnitureItem.storyNum, 0));
                        }
                        if (map.isTileWalkable(x, y + 1, furnitureItem.storyNum) &&
                                map.getRooms().isAreaSameRoom(x, y, x, y + 1, furnitureItem.storyNum, company)
                                && !isFacingDividerWall(MathUtils.floor(x), MathUtils.floor(y + 1), furnitureItem.storyNum, 1)) {
                            locations.add(new Position(x, y + 1, furnitureItem.storyNum, 1));
                        }
                        if (map.isTileWalkable(x, y - 1, furnitureItem.storyNum) &&
                                map.getRooms().isAreaSameRoom(x, y - 1, x, y, furnitureItem.storyNum, company)
                                && !isFacingDividerWall(MathUtils.floor(x), MathUtils.floor(y - 1), furnitureItem.storyNum, 3)) {
                            locations.add(new Position(x, y - 1, furnitureItem.storyNum, 3));
                        }

                    }
                }
            }
        }

        return locations;
    }

    /**
     * Finds spots beside table tiles near the work chairs of issue resolvers. A character on a
     * project task considers only the holder of the project's main task, when that holder exists
     * and is someone else. Otherwise every character of the company is considered. Only
     * issue_resolver characters other than the asking one, and with a work chair, count, so a
     * holder who is not a resolver leaves the result empty.
     */
    public com.badlogic.gdx.utils.Array<Position> getPaperworkPlacementLocationsNearIssueSolvers(GameCharacter gameCharacter, Company company, int range) {

        FurnitureBase paperwork = getFurnitureBase("objects", "small_paperwork");
        com.badlogic.gdx.utils.Array<Position> locations = new com.badlogic.gdx.utils.Array<>();
        com.badlogic.gdx.utils.Array<GameCharacter> companyIssueResolvers = null;
        if (gameCharacter.projectTask != null){
            gameCharacter.getProject();
            gameCharacter.getProject().getMainTask();
            GameCharacter projectManager;
            if ((projectManager = gameCharacter.getProject().getMainTask().getEmployee())!= null && !projectManager.equals(gameCharacter)) {
                companyIssueResolvers = new com.badlogic.gdx.utils.Array<>();
                companyIssueResolvers.add(projectManager);
            }
        }
        if (companyIssueResolvers == null)
            companyIssueResolvers = map.getCharacters().getByCompany(company);

        for (GameCharacter character : companyIssueResolvers) {
            if (character.equals(gameCharacter) || !character.jobIs("issue_resolver")){
                continue;
            }
            FurnitureItem workSpace = character.getWorkChair();
            if (workSpace == null)
                continue;

            // When the chair stands in a room object, all of that room's furniture is searched;
            // otherwise the fallback below scans a square around the chair.
            Room room =  map.getRooms().getRoomAtPosition(MathUtils.round(workSpace.x), MathUtils.round(workSpace.y), workSpace.storyNum);
            if (room != null) {
                for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(room.getRoomFurniture())) {
                    for (int y = MathUtils.floor(furnitureItem.y); y < furnitureItem.y + furnitureItem.getHeight(); y++) {
                        for (int x = MathUtils.floor(furnitureItem.x); x < furnitureItem.x + furnitureItem.getWidth(); x++) {
                            if (furnitureItem.getFurnitureBase().isTable[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)]
                                    && (isTableTopEmpty(x, y, furnitureItem.storyNum) || canCombine(paperwork, x, y, x, y, furnitureItem.storyNum))) {

                                if (map.isTileWalkable(x + 1, y, furnitureItem.storyNum) &&
                                        map.getRooms().isAreaSameRoom(x, y, x + 1, y, furnitureItem.storyNum, company)
                                        && !isFacingDividerWall(MathUtils.floor(x + 1), MathUtils.floor(y), furnitureItem.storyNum, 2)) {
                                    locations.add(new Position(x + 1, y, furnitureItem.storyNum, 2));
                                }
                                if (map.isTileWalkable(x - 1, y, furnitureItem.storyNum) &&
                                        map.getRooms().isAreaSameRoom(x - 1, y, x, y, furnitureItem.storyNum, company)
                                        && !isFacingDividerWall(MathUtils.floor(x - 1), MathUtils.floor(y), furnitureItem.storyNum, 0)) {
                                    locations.add(new Position(x - 1, y, furnitureItem.storyNum, 0));
                                }
                                if (map.isTileWalkable(x, y + 1, furnitureItem.storyNum) &&
                                        map.getRooms().isAreaSameRoom(x, y, x, y + 1, furnitureItem.storyNum, company)
                                        && !isFacingDividerWall(MathUtils.floor(x), MathUtils.floor(y + 1), furnitureItem.storyNum, 1)) {
                                    locations.add(new Position(x, y + 1, furnitureItem.storyNum, 1));
                                }
                                if (map.isTileWalkable(x, y - 1, furnitureItem.storyNum) &&
                                        map.getRooms().isAreaSameRoom(x, y - 1, x, y, furnitureItem.storyNum, company)
                                        && !isFacingDividerWall(MathUtils.floor(x), MathUtils.floor(y - 1), furnitureItem.storyNum, 3)) {
                                    locations.add(new Position(x, y - 1, furnitureItem.storyNum, 3));
                                }

                            }
                        }
                    }
                }
            }
            else {

                // Without a room object, it searches the tiles in a square of side 2 * range - 1
                // around the chair that share the chair tile's room id. Range 3 around a chair at
                // 10, 4 covers x 8..12 and y 2..6. A multi-tile item found on several of these
                // tiles is checked once per tile.
                int roomId = map.getRooms().getRoomIdAtPosition(MathUtils.round(workSpace.x), MathUtils.round(workSpace.y), workSpace.storyNum);

                for (int y = MathUtils.round(workSpace.y) - range + 1; y <= MathUtils.round(workSpace.y) + range-1; y++) {
                    for (int x = MathUtils.round(workSpace.x) - range + 1; x <= MathUtils.round(workSpace.x) + range-1; x++) {

                        if (x >= 0 && x < positions[workSpace.storyNum].length &&
                                y >= 0 && y < positions[workSpace.storyNum][0].length &&
                                 positions[workSpace.storyNum][x][y] != null && roomId == map.getRooms().getRoomIdAtPosition(x, y, workSpace.storyNum)){
                            for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[workSpace.storyNum][x][y])) {
                                for (int py = MathUtils.floor(furnitureItem.y); py < furnitureItem.y + furnitureItem.getHeight(); py++) {
                                    for (int px = MathUtils.floor(furnitureItem.x); px < furnitureItem.x + furnitureItem.getWidth(); px++) {
                                        if (furnitureItem.getFurnitureBase().isTable[furnitureItem.direction][MathUtils.round(py) - MathUtils.round(furnitureItem.y)][MathUtils.round(px) - MathUtils.round(furnitureItem.x)]
                                                && (isTableTopEmpty(px, py, furnitureItem.storyNum) || canCombine(paperwork, px, py, px, py, furnitureItem.storyNum))) {

                                            if (map.isTileWalkable(px + 1, py, furnitureItem.storyNum) &&
                                                    map.getRooms().isAreaSameRoom(px, py, px + 1, py, furnitureItem.storyNum, company)
                                                    && !isFacingDividerWall(MathUtils.floor(px + 1), MathUtils.floor(py), furnitureItem.storyNum, 2)) {
                                                locations.add(new Position(px + 1, py, furnitureItem.storyNum, 2));
                                            }
                                            if (map.isTileWalkable(px - 1, py, furnitureItem.storyNum) &&
                                                    map.getRooms().isAreaSameRoom(px - 1, py, px, py, furnitureItem.storyNum, company)
                                                    && !isFacingDividerWall(MathUtils.floor(px - 1), MathUtils.floor(py), furnitureItem.storyNum, 0)) {
                                                locations.add(new Position(px - 1, py, furnitureItem.storyNum, 0));
                                            }
                                            if (map.isTileWalkable(px, py + 1, furnitureItem.storyNum) &&
                                                    map.getRooms().isAreaSameRoom(px, py, px, py + 1, furnitureItem.storyNum, company)
                                                    && !isFacingDividerWall(MathUtils.floor(px), MathUtils.floor(py + 1), furnitureItem.storyNum, 1)) {
                                                locations.add(new Position(px, py + 1, furnitureItem.storyNum, 1));
                                            }
                                            if (map.isTileWalkable(px, py - 1, furnitureItem.storyNum) &&
                                                    map.getRooms().isAreaSameRoom(px, py - 1, px, py, furnitureItem.storyNum, company)
                                                    && !isFacingDividerWall(MathUtils.floor(px), MathUtils.floor(py - 1), furnitureItem.storyNum, 3)) {
                                                locations.add(new Position(px, py - 1, furnitureItem.storyNum, 3));
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }

        return locations;
    }

    /**
     * Doors are skipped by default.
     */
    public FurnitureItem getAtLocation(float x, float y, int storyNum) {
        return getAtLocation(x, y, storyNum, true);
    }

    //returns furniture at x,y, preferring items placed on top of a table
    public FurnitureItem getAtLocation(float x, float y, int storyNum, boolean ignoreDoors) {
        // When the cell holds several items, the first ON_TABLE one wins. Otherwise the first item
        // in draw order is returned, skipping doors when asked, and skipping a table whose
        // footprint already carries an ON_TABLE item anywhere. So a 2 by 1 desk with a lamp on its
        // other tile is passed over, even when this tile's top is free.
        if (MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length &&
                MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length &&
                positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {

            //if there's something on top of the table don't need to check other furniture
            if (positions[storyNum][MathUtils.round(x)][MathUtils.round(y)].size > 1) {
                for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    if (furnitureItem.getPlacement() == FurniturePlacementType.ON_TABLE) {
                        return furnitureItem;
                    }
                }
            }

            //Checking all furniture at that location, if furniture is not a table, then that's it, this furniture is at X,Y.
            //If furniture is a table, then checking if there's something on top of it
            for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                if (furnitureItem.category.equals("doors") && ignoreDoors) {
                    continue;
                }
                if (furnitureItem.getFurnitureBase().isTable[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)]) {
                    if (isTableTopAreaEmpty(furnitureItem.x, furnitureItem.y, furnitureItem.x + furnitureItem.getWidth() - 1, furnitureItem.y + furnitureItem.getHeight() - 1, storyNum)) {
                        return furnitureItem;
                    }
                } else
                    return furnitureItem;
            }
        }
        return null;
    }

    /**
     * First item with this id on the rounded tile, in any category.
     */
    public FurnitureItem getAtLocation(float x, float y, int storyNum, String id) {
        if (MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length &&
                MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length &&
                positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {

            for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                if (furnitureItem.id.equals(id)) {
                    return furnitureItem;
                }
            }
        }
        return null;
    }

    /**
     * Also checks storyNum, and returns null for a story outside the cache.
     */
    public FurnitureItem getAtLocation(float x, float y, int storyNum, String category, String id) {
        if (storyNum >= 0 && storyNum < positions.length &&
                MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length &&
                MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length &&
                positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {

            for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                if (furnitureItem.category.equals(category) && furnitureItem.id.equals(id)) {
                    return furnitureItem;
                }
            }
        }
        return null;
    }

    /**
     * The offsets are bounds-checked against the mask's direction-0 dimensions before indexing, so
     * an item whose mask is smaller than the queried offset is passed over.
     */
    public FurnitureItem getWorkchairAtLocation(float x, float y, int storyNum) {
        if (MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length &&
                MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length &&
                positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {

            for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                if (furnitureItem.direction >= 0 && furnitureItem.direction < 4 &&
                        MathUtils.round(y) - MathUtils.round(furnitureItem.y) >= 0 && MathUtils.round(y) - MathUtils.round(furnitureItem.y) < furnitureItem.getFurnitureBase().isWorkchair[0].length &&
                        MathUtils.round(x) - MathUtils.round(furnitureItem.x) >= 0 && MathUtils.round(x) - MathUtils.round(furnitureItem.x) < furnitureItem.getFurnitureBase().isWorkchair[0][0].length &&
                        furnitureItem.getFurnitureBase().isWorkchair[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)]) {
                    return furnitureItem;
                }
            }
        }
        return null;
    }

    /**
     * The same bounds-checked lookup, for canSit tiles.
     */
    public FurnitureItem getSittingPlaceAtLocation(float x, float y, int storyNum) {
        if(MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length
                && MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length) {
            if(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    //If location is sitable
                    if(furnitureItem.direction >= 0 && furnitureItem.direction < 4
                            && MathUtils.round(y) - MathUtils.round(furnitureItem.y) >= 0 && MathUtils.round(y) - MathUtils.round(furnitureItem.y) < furnitureItem.getFurnitureBase().canSit[0].length
                            && MathUtils.round(x) - MathUtils.round(furnitureItem.x) >= 0 && MathUtils.round(x) - MathUtils.round(furnitureItem.x) < furnitureItem.getFurnitureBase().canSit[0][0].length
                            && furnitureItem.getFurnitureBase().canSit[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)]) {
                        return furnitureItem;
                    }
                }
            }
        }
        return null;
    }
    /**
     * A new list holding the tile's items in draw order. It is empty outside the grid or for a
     * tile with no cell.
     */
    public Array<FurnitureItem> getAllAtLocation(float x, float y, int storyNum) {
        Array<FurnitureItem> furnitureItems = new Array<FurnitureItem>();
        if(MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length
                && MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length) {
            if(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    furnitureItems.add(furnitureItem);
                }
            }
        }
        return furnitureItems;
    }
    /**
     * Keeps items whose company is the same object as company (null selects items with no company)
     * and orders them with the priority comparator instead of draw order.
     */
    public Array<FurnitureItem> getAllAtLocation(float x, float y, int storyNum, Company company) {
        Array<FurnitureItem> furnitureItems = new Array<FurnitureItem>();
        if(MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length
                && MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length) {
            if(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    if(furnitureItem.getCompany() == company) {
                        furnitureItems.add(furnitureItem);
                    }
                }
            }
        }
        furnitureItems.sort(FurnitureItemSorter.FURNITURE_ITEM_SORTER_PRIORITY.getComparator());
        return furnitureItems;
    }
    /**
     * Lists the tile's items, but drops any table, meaning an item with at least one set
     * table-mask tile, when an ON_TABLE item sits anywhere on its footprint.
     */
    public Array<FurnitureItem> getAllAtLocationExceptUsedTable(float x, float y, int storyNum) {
        Array<FurnitureItem> furnitureItems = new Array<FurnitureItem>();
        if(MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length
                && MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length) {
            if(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    boolean isTable = false;
                    for(int tmpY = 0; tmpY < furnitureItem.getHeight() ; tmpY++) {
                        for(int tmpX = 0; tmpX < furnitureItem.getWidth() ; tmpX++) {
                            if(furnitureItem.getFurnitureBase().isTable[furnitureItem.direction][tmpY][tmpX]) {
                                isTable = true;
                                break;
                            }
                        }
                    }

                    if(isTable) {
                        //Is any space empty
                        if(isTableTopAreaEmpty(furnitureItem.x, furnitureItem.y, furnitureItem.x + furnitureItem.getWidth() - 1, furnitureItem.y + furnitureItem.getHeight() - 1, storyNum)) {
                            furnitureItems.add(furnitureItem);
                        }
                    } else {
                        furnitureItems.add(furnitureItem);
                    }
                }
            }
        }
        return furnitureItems;
    }
    /**
     * Company-filtered form, sorted by priority like getAllAtLocation with a company.
     */
    public Array<FurnitureItem> getAllAtLocationExceptUsedTable(float x, float y, int storyNum, Company company) {
        Array<FurnitureItem> furnitureItems = new Array<FurnitureItem>();
        if(MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length
                && MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length) {
            if(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    if(furnitureItem.getCompany() == company) {
                        boolean isTable = false;
                        for(int tmpY = 0; tmpY < furnitureItem.getHeight() ; tmpY++) {
                            for(int tmpX = 0; tmpX < furnitureItem.getWidth() ; tmpX++) {
                                if(furnitureItem.getFurnitureBase().isTable[furnitureItem.direction][tmpY][tmpX]) {
                                    isTable = true;
                                    break;
                                }
                            }
                        }

                        if(isTable) {
                            //Is any space empty
                            if(isTableTopAreaEmpty(furnitureItem.x, furnitureItem.y, furnitureItem.x + furnitureItem.getWidth() - 1, furnitureItem.y + furnitureItem.getHeight() - 1, storyNum)) {
                                furnitureItems.add(furnitureItem);
                            }
                        } else {
                            furnitureItems.add(furnitureItem);
                        }
                    }
                }
            }
        }
        furnitureItems.sort(FurnitureItemSorter.FURNITURE_ITEM_SORTER_PRIORITY.getComparator());
        return furnitureItems;
    }

    /**
     * The corners are not reordered, and both must lie in the grid or the list is empty. An item
     * is added once per tile it covers in the area, so a 2 by 1 desk inside it appears twice.
     */
    public Array<FurnitureItem> getAllInArea(float x1, float y1, float x2, float y2, int storyNum) {
        Array<FurnitureItem> furnitureItems = new Array<FurnitureItem>();
        if (MathUtils.round(x1) >= 0 && MathUtils.round(x1) < positions[storyNum].length
                && MathUtils.round(y1) >= 0 && MathUtils.round(y1) < positions[storyNum][0].length
                && MathUtils.round(x2) >= 0 && MathUtils.round(x2) < positions[storyNum].length
                && MathUtils.round(y2) >= 0 && MathUtils.round(y2) < positions[storyNum][0].length) {
            for (int x = MathUtils.round(x1); x <= MathUtils.round(x2); x++) {
                for (int y = MathUtils.round(y1); y <= MathUtils.round(y2); y++) {
                    if (positions[storyNum][x][y] != null) {
                        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][x][y])) {
                            furnitureItems.add(furnitureItem);
                        }
                    }
                }
            }
        }
        return furnitureItems;
    }
    /**
     * The same scan, keeping only items of the given category.
     */
    public Array<FurnitureItem> getAllInAreaOfCategory(float x1, float y1, float x2, float y2, int storyNum, String category) {
        Array<FurnitureItem> furnitureItems = new Array<FurnitureItem>();
        if (MathUtils.round(x1) >= 0 && MathUtils.round(x1) < positions[storyNum].length
                && MathUtils.round(y1) >= 0 && MathUtils.round(y1) < positions[storyNum][0].length
                && MathUtils.round(x2) >= 0 && MathUtils.round(x2) < positions[storyNum].length
                && MathUtils.round(y2) >= 0 && MathUtils.round(y2) < positions[storyNum][0].length) {
            for (int x = MathUtils.round(x1); x <= MathUtils.round(x2); x++) {
                for (int y = MathUtils.round(y1); y <= MathUtils.round(y2); y++) {
                    if (positions[storyNum][x][y] != null) {
                        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][x][y])) {
                            if (furnitureItem.category.equals(category)) {
                                furnitureItems.add(furnitureItem);
                            }
                        }
                    }
                }
            }
        }
        return furnitureItems;
    }
    /**
     * The same scan filtered by id; an id repeated in ids adds a matching item once per repeat.
     */
    public Array<FurnitureItem> getAllInAreaOfIds(float x1, float y1, float x2, float y2, int storyNum, String ids[]) {
        Array<FurnitureItem> furnitureItems = new Array<FurnitureItem>();
        if (MathUtils.round(x1) >= 0 && MathUtils.round(x1) < positions[storyNum].length
                && MathUtils.round(y1) >= 0 && MathUtils.round(y1) < positions[storyNum][0].length
                && MathUtils.round(x2) >= 0 && MathUtils.round(x2) < positions[storyNum].length
                && MathUtils.round(y2) >= 0 && MathUtils.round(y2) < positions[storyNum][0].length) {
            for (int x = MathUtils.round(x1); x <= MathUtils.round(x2); x++) {
                for (int y = MathUtils.round(y1); y <= MathUtils.round(y2); y++) {
                    if (positions[storyNum][x][y] != null) {
                        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][x][y])) {
                            for(String id : ids) {
                                if (furnitureItem.id.equals(id)) {
                                    furnitureItems.add(furnitureItem);
                                }
                            }
                        }
                    }
                }
            }
        }
        return furnitureItems;
    }

    /**
     * Reads the map's floor sprite; with no map or no sprite, the tile is not buildable.
     */
    public boolean isLocationBuildable(int x, int y, int storyNum) {
        if (map == null) {
            return false;
        }
        FloorSprite floorSprite = map.getFloorSprite(x, y, storyNum);
        if (floorSprite == null) {
            return false;
        }
        return floorSprite.isBuildable();
    }

    /**
     * True when a BETWEEN_TILES item lies on that side of the tile, as recorded by
     * addToPositionCache. Coordinates outside the grid give false; storyNum is not checked.
     */
    public boolean isFacingDividerWall(int x, int y, int storyNum, int direction) {
        if (x >= 0 && x < betweenTilePosition[storyNum].length && y >= 0 && y < betweenTilePosition[storyNum][0].length) {
            return betweenTilePosition[storyNum][x][y][direction];
        }
        return false;
    }

    /**
     * Finds the partner with the same footprint and merges the two. Call it only after canCombine
     * has succeeded for the same rectangle: without a partner, furnitureItem2 is null and the
     * merge throws.
     */
    public FurnitureItem combine(FurnitureItem furnitureItem1, float x1, float y1, float x2, float y2, int storyNum) {
        FurnitureItem furnitureItem2 = getCombinableFurnitureItem(furnitureItem1.getFurnitureBase(), x1, y1, x2, y2, storyNum);
        return combine(furnitureItem1, furnitureItem2);
    }

    /**
     * Merges two items when the first base names a combined form for the pair. Both items are
     * removed, and a new item of the combined id is created in the second item's category, at its
     * position, direction and placement, owned by the first item's company. The issues of both are
     * moved to it. When there is no combined form, it returns null and changes nothing.
     */
    public FurnitureItem combine(FurnitureItem furnitureItem1, FurnitureItem furnitureItem2) {
        String furnitureBaseId = furnitureItem1.getFurnitureBase().combined(furnitureItem2.getFurnitureBase());
        if(furnitureBaseId != null) {
            removeFurniture(furnitureItem1);
            removeFurniture(furnitureItem2);
            // Created through addFurniture, so it gets a new id, scripts and an init call like any
            // new item, but no vacancy test; the old items were removed first, so their tiles no
            // longer hold them.
            FurnitureItem combinedFurnitureItem = addFurniture(furnitureItem2.x, furnitureItem2.y, furnitureItem2.storyNum, furnitureItem2.direction, furnitureItem2.getPlacement(), furnitureItem2.category, furnitureBaseId, furnitureItem1.getCompany());
            for(Issue issue : furnitureItem1.getIssues()) {
                furnitureItem1.removeIssue(issue);
                combinedFurnitureItem.addIssue(issue);
            }
            for(Issue issue : furnitureItem2.getIssues()) {
                furnitureItem2.removeIssue(issue);
                combinedFurnitureItem.addIssue(issue);
            }
            return combinedFurnitureItem;
        }
        return null;
    }

    /**
     * Every base of every loaded category, each replaced by this map's override when one exists.
     */
    public Array<FurnitureBase> getAllFurnitureBases() {
        Array<FurnitureBase> furnitureBases = new Array<FurnitureBase>(FurnitureBase.class);
        for (String categoryName : FurnitureLoader.categories.keys()) {
            for (FurnitureBase furnitureBase : FurnitureLoader.furniture.get(categoryName).values()) {
                FurnitureBase finalFurnitureBase = getFurnitureBase(categoryName, furnitureBase.id);
                furnitureBases.add(finalFurnitureBase);
            }
        }
        return furnitureBases;
    }
    public Array<FurnitureBase> getFurnitureBases(String categoryName) {
        Array<FurnitureBase> furnitureBases = new Array<FurnitureBase>(FurnitureBase.class);
        if(FurnitureLoader.furniture.containsKey(categoryName)) {
            for (FurnitureBase furnitureBase : FurnitureLoader.furniture.get(categoryName).values()) {
                FurnitureBase finalFurnitureBase = getFurnitureBase(categoryName, furnitureBase.id);
                furnitureBases.add(finalFurnitureBase);
            }
        }
        return furnitureBases;
    }
    /**
     * An override in furnitureBaseOverrides wins; otherwise the shared definition from
     * FurnitureLoader is returned.
     */
    public FurnitureBase getFurnitureBase(String category, String id) {
        if(this.furnitureBaseOverrides != null) {
            if (this.furnitureBaseOverrides.containsKey(category)) {
                ObjectMap<String, FurnitureBase> furnitureBaseArray = this.furnitureBaseOverrides.get(category);
                if (furnitureBaseArray.containsKey(id)) {
                    FurnitureBase furnitureBase = furnitureBaseArray.get(id);
                    return furnitureBase;
                }
            }
        }
        return FurnitureLoader.get(category, id);
    }

    /**
     * Returns this map's own FurnitureBase for a category and id, creating it on the first request
     * from the loaded definition. Later getFurnitureBase calls for the same category and id return
     * that object, so changes made to it show up wherever this map resolves bases.
     */
    public FurnitureBase overrideFurnitureBase(String category, String id) {
        if(this.furnitureBaseOverrides == null) {
            this.furnitureBaseOverrides = new ObjectMap<String, ObjectMap<String, FurnitureBase>>();
        }

        FurnitureBase newFurnitureBase = null;
        ObjectMap<String, FurnitureBase> furnitureBaseArray = null;
        if(this.furnitureBaseOverrides.containsKey(category)) {
            furnitureBaseArray = this.furnitureBaseOverrides.get(category);
        }
        if(furnitureBaseArray == null) {
            furnitureBaseArray = new ObjectMap<String, FurnitureBase>();
        }

        if(furnitureBaseArray.containsKey(id)) {
            newFurnitureBase = furnitureBaseArray.get(id);
        }

        if(newFurnitureBase == null) {
            FurnitureBase loadedFurnitureBase = FurnitureLoader.get(category, id);
            newFurnitureBase = new FurnitureBase(loadedFurnitureBase);
            furnitureBaseArray.put(id, newFurnitureBase);
        }
        // The inner map is put back on every call, which also registers an inner map created just
        // above.
        this.furnitureBaseOverrides.put(category, furnitureBaseArray);
        return newFurnitureBase;
    }

    public void reloadAllFurnitureBase() {
        if(this.furnitureBaseOverrides != null) {
            for (String category : this.furnitureBaseOverrides.keys()) {
                ObjectMap<String, FurnitureBase> furnitureBaseArray = this.furnitureBaseOverrides.get(category);
                if (furnitureBaseArray != null) {
                    for (FurnitureBase furnitureBase : furnitureBaseArray.values()) {
                        furnitureBase.loadFromFurnitureLoader();
                    }
                }
            }
        }
    }

    /**
     * Empties the master list and reallocates every per-tile array at the map's current size.
     */
    public void clear() {
        furniture.clear();
        setupPositionCache();
    }

    /**
     * Walks the live list, not a copy, so adding or removing furniture inside such a loop changes
     * the list being walked, unlike the copying loops elsewhere in this class.
     */
    @Override
    public Iterator<FurnitureItem> iterator() {
        return furniture.iterator();
    }

    /**
     * Restores the items, then the base overrides. The override section must be read exactly as
     * write lays it out: a category count, then for each category its name, a count and that many
     * nullable bases.
     */
    @Override
    public void read(Kryo kryo, Input input) {
        // For SaveLoad versions below 646, the item list was stored as one Kryo object, which
        // replaces the current list. Later versions store a count followed by the items, which are
        // appended to the current list.
        if(SaveLoad.getVersion() < 646) {
            furniture = kryo.readObjectOrNull(input, Array.class);
        } else {
            int furnitureSize = input.readInt();
            for(int i = 0 ; i < furnitureSize ; i++) {
                FurnitureItem furnitureItem = kryo.readObject(input, FurnitureItem.class);
                furniture.add(furnitureItem);
            }
        }

        // A null list from the older format becomes an empty list.
        if (furniture == null) {
            furniture = new Array<FurnitureItem>();
        }

        // Overrides are replaced, not merged, and each base is keyed by its own id rather than by
        // a stored key.
        this.furnitureBaseOverrides = new ObjectMap<String, ObjectMap<String, FurnitureBase>>();
        int furnitureBaseOverridesCatrgoriesSize = input.readInt();
        for(int i = 0 ; i < furnitureBaseOverridesCatrgoriesSize ; i++) {
            String category = input.readString();
            ObjectMap<String, FurnitureBase> furnitureBaseArray = new ObjectMap<String, FurnitureBase>();
            int furnitureBaseArraySize = input.readInt();
            for(int j = 0 ; j < furnitureBaseArraySize ; j++) {
                FurnitureBase furnitureBase = kryo.readObjectOrNull(input, FurnitureBase.class);
                // Null entries are skipped, so a category can end up with fewer bases than its
                // stored count.
                if(furnitureBase != null) {
                    furnitureBaseArray.put(furnitureBase.id, furnitureBase);
                }
            }
            this.furnitureBaseOverrides.put(category, furnitureBaseArray);
        }
    }

    /**
     * Writes the item count and the items, then the override categories; the order must match
     * read.
     */
    @Override
    public void write(Kryo kryo, Output output) {
        output.writeInt(furniture.size);
        for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(furniture)) {
            kryo.writeObject(output, furnitureItem);
        }

        output.writeInt(this.furnitureBaseOverrides.size);
        for(String category : this.furnitureBaseOverrides.keys()) {
            output.writeString(category);
            ObjectMap<String, FurnitureBase> furnitureBaseArray = this.furnitureBaseOverrides.get(category, new ObjectMap<String, FurnitureBase>());
            // get with a default yields an empty map for a missing key; this null test covers a
            // category whose stored value is null.
            if(furnitureBaseArray == null) {
                output.writeInt(0);
                continue;
            }
            output.writeInt(furnitureBaseArray.size);
            for(FurnitureBase furnitureBase : furnitureBaseArray.values()) {
                kryo.writeObjectOrNull(output, furnitureBase, FurnitureBase.class);
            }
        }
    }

    /**
     * The Json form holds only the items array, under the name items; overrides are not part of
     * it.
     */
    @Override
    public void write(Json json) {
        try {
            json.getWriter().name("items");
            json.writeArrayStart();
            for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(furniture)) {
                json.writeValue(furnitureItem);
            }
            json.writeArrayEnd();
        } catch(IOException ioE) {

        }
    }

    /**
     * Builds a fresh list and registers each item with a non-empty id and category through
     * addFurniture. On an object whose queue and position arrays are still null, only the list
     * append takes effect, and setupVariables later queues and indexes the items.
     */
    @Override
    public void read(Json json, JsonValue value) {
        furniture = new Array<FurnitureItem>();
        JsonValue furnitureJson = value.get("items");
        if(furnitureJson != null) {
            for (JsonValue furnitureItemJson : furnitureJson) {
                FurnitureItem furnitureItem = json.readValue(FurnitureItem.class, furnitureItemJson);
                if(furnitureItem != null && !furnitureItem.id.equals("") && !furnitureItem.category.equals("")) {
                    addFurniture(furnitureItem);
                }
            }
        }
    }

    /**
     * Disposes every item; the list itself is left as it is.
     */
    public void dispose() {
        for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(furniture)) {
            furnitureItem.dispose();
        }
    }
}
