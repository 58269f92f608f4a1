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

/**
 * Holds every placed furniture item plus per-story, per-tile caches of positions, windows, doors,
 * between-tile flags and work quality modifiers. The caches are only valid after
 * setupPositionCache has run.
 */
public class Furniture implements KryoSerializable, Json.Serializable, Iterable<FurnitureItem>
{
    //Limits for per-frame furniture updates
    public static final int MAX_FURNITURE_ITEMS_UPDATED_PER_FRAME = 10;
    public static final int MAX_FRAME_LENGTH = 10;

    public Array<FurnitureItem> furniture;

    private ObjectMap<String, ObjectMap<String, FurnitureBase>> furnitureBaseOverrides;

    //[story][x][y] - cache of furniture positions
    public Array<FurnitureItem>[][][] positions;

    /**
     * Indexed [story][x][y], like positions.
     */
    private int[][][] workQualityModifierCache;

    //[story][x][y][direction] - cache of window positions
    public int[][][][] windowPosition;

    //[story][x][y][direction] - cache of door positions
    public boolean[][][][] doorPosition;

    //[story][x][y][direction] - cache of betweenTile positions
    public boolean[][][][] betweenTilePosition;

    /**
     * Built in setupVariables with every loaded item, so the constructors leave it unset.
     */
    private Array<FurnitureItem> entityUpdateQueue;

    private Map map;

    private MapRenderer renderer;

    private Texture bubbleTexture;
    private TextureRegion[] bubbleTextureRegion;

    private MapScreen mapScreen;

    private boolean updateCache, updatePathfinder;

    private boolean[] updateStoryCache;

    /**
     * Leaves map, caches and queue unset. setupVariables must run before anything that reads them.
     */
    public Furniture()
    {
        furniture = new Array<>();
        furnitureBaseOverrides = new ObjectMap<>();
    }

    /**
     * Sizes updateStoryCache from the map's story count but builds no position caches;
     * setupPositionCache does that.
     */
    public Furniture(Map map)
    {
        this();
        this.map = map;
        this.updateCache = false;
        this.updatePathfinder = false;
        this.updateStoryCache = new boolean[this.map.getNumberOfStories()];
    }

    public void setupVariables(Map map, int mapWidth, int mapHeight, MapScreen mapScreen)
    {
        this.map = map;
        this.updateCache = false;
        this.updatePathfinder = false;
        this.updateStoryCache = new boolean[this.map.getNumberOfStories()];
        this.mapScreen = mapScreen;

        this.entityUpdateQueue = new Array<>(5000);

        // Iterates over a copy so changes to furniture made inside the loop do not disturb the
        // iteration.
        for (FurnitureItem furnitureItem : new SnapshotArray<>(this.furniture))
        {
            this.map.setHighestFurnitureItemId(furnitureItem.uniqueId);

            this.entityUpdateQueue.add(furnitureItem);

            // Items get whatever loadTextures stored; if it has not run yet, they receive a null
            // array.
            furnitureItem.setIcons(bubbleTextureRegion);

        }
        // Runs only after the first loop has recorded the highest existing id, so ids handed out
        // here cannot collide with ids already loaded.
        for (FurnitureItem furnitureItem : new SnapshotArray<>(this.furniture))
        {
            if (furnitureItem.uniqueId <= 0)
            {
                furnitureItem.uniqueId = this.map.getNextFurnitureItemId();
            }
        }

        // Built last, after every item has a unique id.
        setupPositionCache();
    }

    public void setMapScreen(MapScreen mapScreen)
    {
        this.mapScreen = mapScreen;
    }

    public void load()
    {
        for (FurnitureItem furnitureItem : new SnapshotArray<>(this.furniture))
        {
            furnitureItem.load();
        }
    }

    public void setRenderer(MapRenderer renderer)
    {
        this.renderer = renderer;
    }

    public void loadTextures()
    {
        bubbleTexture = FileManager.get("data/spritesheets/speech_bubbles.png", Texture.class);
        // Cuts the sheet into 16x17 pixel cells, returned as rows of columns.
        TextureRegion[][] tmp = TextureRegion.split(bubbleTexture, 16, 17);
        // One slot more than the number of cells; the last slot stays null.
        bubbleTextureRegion = new TextureRegion[tmp.length * tmp[0].length + 1];
        for (int i = 0; i < tmp.length; i++)
        {
            for (int j = 0; j < tmp[i].length; j++)
            {
                // Row-major flattening. With 4 rows of 8 cells, row 1 column 2 lands at 1*8+2 =
                // 10, and the array has 33 slots.
                bubbleTextureRegion[i * tmp[i].length + j] = tmp[i][j];
            }
        }
    }

    public TextureRegion[] getIconsTextureRegion()
    {
        return bubbleTextureRegion;
    }

    /**
     * Replaces every cache with new arrays sized stories x width x height, with 4 direction slots
     * where needed, then refills them from the item list.
     */
    public void setupPositionCache()
    {
        updateStoryCache = new boolean[map.getNumberOfStories()];

        positions = new Array[map.getNumberOfStories()][map.getWidth()][map.getHeight()];

        windowPosition = new int[map.getNumberOfStories()][map.getWidth()][map.getHeight()][4];

        doorPosition = new boolean[map.getNumberOfStories()][map.getWidth()][map.getHeight()][4];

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

        // Every item must be added before sorting, because the sort runs once over the finished
        // cache.
        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(this.furniture))
        {
            addToPositionCache(furnitureItem);
        }

        // Runs once after all additions rather than once per item.
        sortPositionCache();

    }

    //Can be called with (float x, float y, int storyNum, int direction, FurnitureItem furnitureItem) or (float x, float y, int storyNum, int direction, String categoryId, String furnitureId, Company company) or (float x, float y, int storyNum, int direction, FurniturePlacementType furniturePlacementType, String categoryId, String furnitureId, Company company) or (float x, float y, int storyNum, int direction, String furniturePlacementType, String categoryId, String furnitureId, Company company)
    //If there's already furniture at that position, try to combine that furniture
    public FurnitureItem addFurnitureOrCombine(Object... parameters)
    {
        //check which overloaded function to use
        if (parameters.length == 5)
        {
            // Five arguments means x, y, story, direction, item. x and y may be Float, Integer or
            // Byte. Story and direction must be Integer or Byte: a Float there fails this check,
            // and the call returns null without logging.
            if ((parameters[0] instanceof Float || parameters[0] instanceof Integer || parameters[0] instanceof Byte) &&
                    (parameters[1] instanceof Float || parameters[1] instanceof Integer || parameters[1] instanceof Byte) &&
                    (parameters[2] instanceof Integer || parameters[2] instanceof Byte) &&
                    (parameters[3] instanceof Integer || parameters[3] instanceof Byte) &&
                    (parameters[4] instanceof FurnitureItem))
            {
                // Any exception thrown below is logged and the method falls through to return
                // null.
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

                    return addFurnitureOrCombineFromFurnitureItem(x, y, storyNum, direction, furnitureItem);
                } catch (Exception e)
                {
                    Log.error("FURNITURE ADDING ERROR #1: " + e.getMessage());
                }
            }
        } else if (parameters.length == 7)
        {
            // Seven arguments means x, y, story, direction, category id, furniture id, company.
            // Only this form accepts a null company.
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

                    return addFurnitureOrCombineFromBase(x, y, storyNum, direction, (String) parameters[4], (String) parameters[5], company);
                } catch (Exception e)
                {
                    Log.error("FURNITURE ADDING ERROR #2: " + e.getMessage());
                }
            }
        } else if (parameters.length == 8)
        {
            // Eight arguments with a FurniturePlacementType in slot 4. Both eight-argument checks
            // are tried in turn, and at most one can match because slot 4 is either the enum or a
            // String.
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
            // Eight arguments with the placement given as the enum constant's name.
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

                    // An unknown name makes valueOf throw IllegalArgumentException. The catch
                    // below logs it, and the call returns null.
                    FurniturePlacementType furniturePlacementType = FurniturePlacementType.valueOf((String) parameters[4]);
                    Company company = (Company) parameters[7];

                    return addFurnitureOrCombineFromBaseWithPlacement(x, y, storyNum, direction, furniturePlacementType, (String) parameters[5], (String) parameters[6], company);
                } catch (Exception e)
                {
                    Log.error("FURNITURE ADDING ERROR #4: " + e.getMessage());
                }
            }
        }

        // Reached for any other argument count, a type mix that matches no form, or a caught
        // exception.
        return null;
    }

    //If there's already furniture at that position, try to combine that furniture
    private FurnitureItem addFurnitureOrCombineFromFurnitureItem(float x, float y, int storyNum, int direction, FurnitureItem furnitureItem)
    {
        boolean placementSet = false;
        //change placement to OnTable if possible
        furnitureItem.x = x;
        furnitureItem.y = y;
        furnitureItem.storyNum = storyNum;
        furnitureItem.direction = direction;
        // Placement preference is on table, then normal, then on floor. On table is only chosen
        // when x, y is a table position.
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
        // The item was not added, so there is nothing to undo.
        if (!placementSet)
        {
            //no allowed placement, so nothing is added
            return null;
        }

        //add the furniture and mark it as being edited while the position is checked
        addFurniture(furnitureItem);
        furnitureItem.setEditing(true);

        // The footprint bounds are inclusive. Width 2 at x = 3 covers tiles 3 and 4, so the right
        // edge is x + 2 - 1 = 4.
        if (canCombine(furnitureItem.getFurnitureBase(), x, y, x + furnitureItem.getFurnitureBase().getWidth(direction) - 1, y + furnitureItem.getFurnitureBase().getHeight(direction) - 1, storyNum))
        {
            //can combine, so combine items
            FurnitureItem combinedFurnitureItem = combine(furnitureItem, x, y, x + furnitureItem.getFurnitureBase().getWidth(direction) - 1, y + furnitureItem.getFurnitureBase().getHeight(direction) - 1, storyNum);
            if (combinedFurnitureItem != null)
            {
                // The combined item is returned instead. If combine returns null, the item just
                // added is kept as it is.
                furnitureItem = combinedFurnitureItem;
            }
        } else
        {
            // On a table tile only the table top must be free; elsewhere the whole position must
            // be empty. Only the origin tile x, y is checked here.
            if (isPositionTable(x, y, storyNum))
            {
                if (!isTableTopEmpty(x, y, storyNum))
                {
                    removeFurniture(furnitureItem);
                    furnitureItem.setEditing(false);
                    return null;
                }
            } else
            {
                if (!isPositionEmpty(x, y, storyNum))
                {
                    removeFurniture(furnitureItem);
                    furnitureItem.setEditing(false);
                    return null;
                }
            }
        }

        furnitureItem.setEditing(false);
        // The render cache for the story is regenerated only when a renderer has been set.
        if (renderer != null) renderer.generateCache(storyNum);

        return furnitureItem;
    }

    //If there's already furniture at that position, try to combine that furniture
    private FurnitureItem addFurnitureOrCombineFromBase(float x, float y, int storyNum, int direction, String categoryId, String furnitureId, Company company)
    {
        // Looked up by category and furniture id. All three addFurniture attempts below share this
        // base.
        FurnitureBase furnitureBase = getFurnitureBase(categoryId, furnitureId);

        //choose the next best placement (default to on table if possible)
        FurnitureItem furnitureItem = null;
        // On table is tried only on table positions. A null result from addFurniture moves on to
        // the next placement.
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
        // Every placement attempt returned null, so no item exists and there is nothing to remove.
        if (furnitureItem == null)
        {
            //no placement could be used, so nothing is added
            return null;
        }

        //mark the furniture as being edited while the position is checked
        furnitureItem.setEditing(true);

        // Same inclusive footprint as in the item form, computed from the base and the direction
        // argument.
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
            // Same rule as the item form: a failed check removes the new item again and returns
            // null.
            if (isPositionTable(x, y, storyNum))
            {
                if (!isTableTopEmpty(x, y, storyNum))
                {
                    removeFurniture(furnitureItem);
                    furnitureItem.setEditing(false);
                    return null;
                }
            } else
            {
                if (!isPositionEmpty(x, y, storyNum))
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
}
