package eu.valvavia.officemanagement101.room;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.ObjectMap;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.issue.Issue;
import eu.valvavia.officemanagement101.map.FloorSprite;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.room.sorting.FurnitureItemSorter;
import eu.valvavia.officemanagement101.saving.SaveLoad;

import java.io.IOException;
import java.util.Iterator;

/**
 * Holds every furniture item of the map, a per-tile lookup in positions, and per-save copies of
 * furniture bases that take precedence over FurnitureLoader. It is saved both through Kryo and
 * through Json.
 */
public class Furniture implements KryoSerializable, Json.Serializable, Iterable<FurnitureItem> {
    public Array<FurnitureItem> furniture = new Array<FurnitureItem>();
    private ObjectMap<String, ObjectMap<String, FurnitureBase>> furnitureBaseOverrides = new ObjectMap<String, ObjectMap<String, FurnitureBase>>();
    /**
     * Indexed [storyNum][x][y]. A cell may be null when nothing is there. Bounds checks take the y
     * size from column 0, so all columns are expected to be equally long. storyNum itself is never
     * range-checked.
     */
    public Array<FurnitureItem> positions[][][];

    public boolean betweenTilePosition[][][][];
    private Map map;

    public FurnitureItem getSittingPlaceAtLocation(float x, float y, int storyNum) {
        if(MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length
                && MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length) {
            if(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                // Coordinates are rounded to the nearest tile, and a tile outside the grid gives
                // null. The first item in the cell wins when its canSit mask, indexed
                // [direction][dy][dx] from the item's rounded origin, is true there. For example,
                // an item at (5,3) queried at (6,4) checks canSit[direction][1][1]. The bounds use
                // canSit[0]'s sizes for every direction, and directions outside 0..3 never match.
                for(FurnitureItem furnitureItem : new SnapshotArray<>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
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
    public Array<FurnitureItem> getAllAtLocation(float x, float y, int storyNum) {
        Array<FurnitureItem> furnitureItems = new Array<FurnitureItem>();
        if(MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length
                && MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length) {
            if(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for(FurnitureItem furnitureItem : new SnapshotArray<>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    furnitureItems.add(furnitureItem);
                }
            }
        }
        return furnitureItems;
    }
    public Array<FurnitureItem> getAllAtLocation(float x, float y, int storyNum, Company company) {
        Array<FurnitureItem> furnitureItems = new Array<FurnitureItem>();
        if(MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length
                && MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length) {
            if(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for(FurnitureItem furnitureItem : new SnapshotArray<>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    if(furnitureItem.getCompany() == company) {
                        furnitureItems.add(furnitureItem);
                    }
                }
            }
        }
        // Only the company overloads sort their result by priority. The other lookups return items
        // in cell order.
        furnitureItems.sort(FurnitureItemSorter.FURNITURE_ITEM_SORTER_PRIORITY.getComparator());
        return furnitureItems;
    }
    public Array<FurnitureItem> getAllAtLocationExceptUsedTable(float x, float y, int storyNum) {
        Array<FurnitureItem> furnitureItems = new Array<FurnitureItem>();
        if(MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length
                && MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length) {
            if(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for(FurnitureItem furnitureItem : new SnapshotArray<>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    boolean isTable = false;
                    for(int tmpY = 0; tmpY < furnitureItem.getHeight() ; tmpY++) {
                        for(int tmpX = 0; tmpX < furnitureItem.getWidth() ; tmpX++) {
                            // isTable is indexed [direction][y][x] over the item's width and
                            // height. One true tile marks the whole item as a table.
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
    public Array<FurnitureItem> getAllAtLocationExceptUsedTable(float x, float y, int storyNum, Company company) {
        Array<FurnitureItem> furnitureItems = new Array<FurnitureItem>();
        if(MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length
                && MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length) {
            if(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for(FurnitureItem furnitureItem : new SnapshotArray<>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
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

    public Array<FurnitureItem> getAllInArea(float x1, float y1, float x2, float y2, int storyNum) {
        Array<FurnitureItem> furnitureItems = new Array<FurnitureItem>();
        // All four rounded corners must lie inside the grid, or the result is empty rather than
        // clipped. Ranges are inclusive, and x1 > x2 or y1 > y2 yields nothing. An item listed in
        // several cells of the area is added once per cell.
        if (MathUtils.round(x1) >= 0 && MathUtils.round(x1) < positions[storyNum].length
                && MathUtils.round(y1) >= 0 && MathUtils.round(y1) < positions[storyNum][0].length
                && MathUtils.round(x2) >= 0 && MathUtils.round(x2) < positions[storyNum].length
                && MathUtils.round(y2) >= 0 && MathUtils.round(y2) < positions[storyNum][0].length) {
            for (int x = MathUtils.round(x1); x <= MathUtils.round(x2); x++) {
                for (int y = MathUtils.round(y1); y <= MathUtils.round(y2); y++) {
                    if (positions[storyNum][x][y] != null) {
                        for (FurnitureItem furnitureItem : new SnapshotArray<>(positions[storyNum][x][y])) {
                            furnitureItems.add(furnitureItem);
                        }
                    }
                }
            }
        }
        return furnitureItems;
    }
    public Array<FurnitureItem> getAllInAreaOfCategory(float x1, float y1, float x2, float y2, int storyNum, String category) {
        Array<FurnitureItem> furnitureItems = new Array<FurnitureItem>();
        if (MathUtils.round(x1) >= 0 && MathUtils.round(x1) < positions[storyNum].length
                && MathUtils.round(y1) >= 0 && MathUtils.round(y1) < positions[storyNum][0].length
                && MathUtils.round(x2) >= 0 && MathUtils.round(x2) < positions[storyNum].length
                && MathUtils.round(y2) >= 0 && MathUtils.round(y2) < positions[storyNum][0].length) {
            for (int x = MathUtils.round(x1); x <= MathUtils.round(x2); x++) {
                for (int y = MathUtils.round(y1); y <= MathUtils.round(y2); y++) {
                    if (positions[storyNum][x][y] != null) {
                        for (FurnitureItem furnitureItem : new SnapshotArray<>(positions[storyNum][x][y])) {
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
    public Array<FurnitureItem> getAllInAreaOfIds(float x1, float y1, float x2, float y2, int storyNum, String ids[]) {
        Array<FurnitureItem> furnitureItems = new Array<FurnitureItem>();
        if (MathUtils.round(x1) >= 0 && MathUtils.round(x1) < positions[storyNum].length
                && MathUtils.round(y1) >= 0 && MathUtils.round(y1) < positions[storyNum][0].length
                && MathUtils.round(x2) >= 0 && MathUtils.round(x2) < positions[storyNum].length
                && MathUtils.round(y2) >= 0 && MathUtils.round(y2) < positions[storyNum][0].length) {
            for (int x = MathUtils.round(x1); x <= MathUtils.round(x2); x++) {
                for (int y = MathUtils.round(y1); y <= MathUtils.round(y2); y++) {
                    if (positions[storyNum][x][y] != null) {
                        for (FurnitureItem furnitureItem : new SnapshotArray<>(positions[storyNum][x][y])) {
                            // An id given twice in ids adds the same item twice.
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

    public boolean isLocationBuildable(int x, int y, int storyNum) {
        // Without a map or a floor sprite, no tile is buildable.
        if (map == null) {
            return false;
        }
        FloorSprite floorSprite = map.getFloorSprite(x, y, storyNum);
        if (floorSprite == null) {
            return false;
        }
        return floorSprite.isBuildable();
    }

    public boolean isFacingDividerWall(int x, int y, int storyNum, int direction) {
        // A tile outside the grid has no divider wall. The direction is used as given.
        if (x >= 0 && x < betweenTilePosition[storyNum].length && y >= 0 && y < betweenTilePosition[storyNum][0].length) {
            return betweenTilePosition[storyNum][x][y][direction];
        }
        return false;
    }

    public FurnitureItem combine(FurnitureItem furnitureItem1, float x1, float y1, float x2, float y2, int storyNum) {
        FurnitureItem furnitureItem2 = getCombinableFurnitureItem(furnitureItem1.getFurnitureBase(), x1, y1, x2, y2, storyNum);
        return combine(furnitureItem1, furnitureItem2);
    }

    public FurnitureItem combine(FurnitureItem furnitureItem1, FurnitureItem furnitureItem2) {
        // combined gives the id of the resulting base, or null when the two cannot merge. In that
        // case nothing is removed and null is returned.
        String furnitureBaseId = furnitureItem1.getFurnitureBase().combined(furnitureItem2.getFurnitureBase());
        if(furnitureBaseId != null) {
            removeFurniture(furnitureItem1);
            removeFurniture(furnitureItem2);
            // The merged item takes item2's position, story, direction, placement and category,
            // but item1's company.
            FurnitureItem combinedFurnitureItem = addFurniture(furnitureItem2.x, furnitureItem2.y, furnitureItem2.storyNum, furnitureItem2.direction, furnitureItem2.getPlacement(), furnitureItem2.category, furnitureBaseId, furnitureItem1.getCompany());
            // Issues of both source items move to the merged item, so none are lost with the
            // removed items.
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
    public FurnitureBase getFurnitureBase(String category, String id) {
        // A per-save override replaces the FurnitureLoader entry with the same category and id.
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
     * On first use, the loader's base is copied and stored. Later calls return that same copy, so
     * edits to it persist and are saved with the furniture.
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
        // Put back every time so that a newly created category map is kept.
        this.furnitureBaseOverrides.put(category, furnitureBaseArray);
        return newFurnitureBase;
    }

    public void reloadAllFurnitureBase() {
        if(this.furnitureBaseOverrides != null) {
            for (String category : this.furnitureBaseOverrides.keys()) {
                ObjectMap<String, FurnitureBase> furnitureBaseArray = this.furnitureBaseOverrides.get(category);
                if (furnitureBaseArray != null) {
                    for (FurnitureBase furnitureBase : furnitureBaseArray.values()) {
                        // Refreshes each override from FurnitureLoader in place, keeping the same
                        // instances that items may reference.
                        furnitureBase.loadFromFurnitureLoader();
                    }
                }
            }
        }
    }

    public void clear() {
        furniture.clear();
        // The position cache is rebuilt to match the emptied list. Base overrides are kept.
        setupPositionCache();
    }

    @Override
    public Iterator<FurnitureItem> iterator() {
        return furniture.iterator();
    }

    @Override
    public void read(Kryo kryo, Input input) {
        // Saves older than version 646 hold the whole list as one nullable object. Newer ones hold
        // a count followed by each item. Items read here are appended directly and do not pass
        // through addFurniture.
        if(SaveLoad.getVersion() < 646) {
            furniture = kryo.readObjectOrNull(input, Array.class);
        } else {
            int furnitureSize = input.readInt();
            for(int i = 0 ; i < furnitureSize ; i++) {
                FurnitureItem furnitureItem = kryo.readObject(input, FurnitureItem.class);
                furniture.add(furnitureItem);
            }
        }

        // An old save may store a null list.
        if (furniture == null) {
            furniture = new Array<FurnitureItem>();
        }

        // Overrides are replaced, not merged. Entries are keyed by the base's own id, and null
        // entries are skipped.
        this.furnitureBaseOverrides = new ObjectMap<String, ObjectMap<String, FurnitureBase>>();
        int furnitureBaseOverridesCatrgoriesSize = input.readInt();
        for(int i = 0 ; i < furnitureBaseOverridesCatrgoriesSize ; i++) {
            String category = input.readString();
            ObjectMap<String, FurnitureBase> furnitureBaseArray = new ObjectMap<String, FurnitureBase>();
            int furnitureBaseArraySize = input.readInt();
            for(int j = 0 ; j < furnitureBaseArraySize ; j++) {
                FurnitureBase furnitureBase = kryo.readObjectOrNull(input, FurnitureBase.class);
                if(furnitureBase != null) {
                    furnitureBaseArray.put(furnitureBase.id, furnitureBase);
                }
            }
            this.furnitureBaseOverrides.put(category, furnitureBaseArray);
        }
    }

    @Override
    public void write(Kryo kryo, Output output) {
        // The order must match the Kryo read: item count and items, then the category count, and
        // per category its name, entry count and nullable entries.
        output.writeInt(furniture.size);
        for(FurnitureItem furnitureItem : new SnapshotArray<>(furniture)) {
            kryo.writeObject(output, furnitureItem);
        }

        output.writeInt(this.furnitureBaseOverrides.size);
        for(String category : this.furnitureBaseOverrides.keys()) {
            output.writeString(category);
            // A category mapped to null is written with zero entries, so read still finds the
            // expected count.
            ObjectMap<String, FurnitureBase> furnitureBaseArray = this.furnitureBaseOverrides.get(category, new ObjectMap<String, FurnitureBase>());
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

    @Override
    public void write(Json json) {
        try {
            // Only items go to Json; base overrides are not written. An IOException from the
            // writer is ignored, which leaves the array unwritten.
            json.getWriter().name("items");
            json.writeArrayStart();
            for(FurnitureItem furnitureItem : new SnapshotArray<>(furniture)) {
                json.writeValue(furnitureItem);
            }
            json.writeArrayEnd();
        } catch(IOException ioE) {

        }
    }

    @Override
    public void read(Json json, JsonValue value) {
        // A missing "items" key gives an empty list.
        furniture = new Array<FurnitureItem>();
        JsonValue furnitureJson = value.get("items");
        if(furnitureJson != null) {
            for (JsonValue furnitureItemJson : furnitureJson) {
                FurnitureItem furnitureItem = json.readValue(FurnitureItem.class, furnitureItemJson);
                // Entries with an empty id or category are dropped. The rest go through
                // addFurniture rather than being appended directly.
                if(furnitureItem != null && !furnitureItem.id.equals("") && !furnitureItem.category.equals("")) {
                    addFurniture(furnitureItem);
                }
            }
        }
    }

    /**
     * Items are disposed but stay in the list.
     */
    public void dispose() {
        for(FurnitureItem furnitureItem : new SnapshotArray<>(furniture)) {
            furnitureItem.dispose();
        }
    }
}
