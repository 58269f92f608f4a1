/*
 * Builds the catalogue of room types from the rooms preset JSON and serves it to the rest of the
 * game. The constructor reads a fixed list of top-level ids through LoadRoom, and each call turns
 * one JSON object into a RoomBase appended to rooms. The constructor then picks name sorting and
 * fills the cached buildable subset. Callers can then look rooms up by id, load or dispose their
 * textures, and reorder rooms with the chosen sorter; sort changes only the order of rooms, not
 * the order of the cached buildable list.
 */
package eu.valvavia.officemanagement101.room;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.room.sorting.RoomBaseSorter;

import java.util.Iterator;

public class RoomsLoader {
    /**
     * Rooms stay in the order of the LoadRoom calls until sort() is called.
     */
    public Array<RoomBase> rooms = new Array<>(RoomBase.class);
    /**
     * Built on the first getBuildableRooms call and never rebuilt, so rooms loaded after that call
     * are not in it.
     */
    private Array<RoomBase> buildableRooms; // Subset of all loaded rooms that the player can build

    /**
     * Field initializers run before the constructor body, so the parsed file is ready when the
     * constructor's LoadRoom calls read it.
     */
    public JsonValue json = new JsonReader().parse(FileManager.getFileHandle("data/presets/rooms.json"));

    private RoomBaseSorter currentSorter;

    public RoomsLoader() {
        // The order of these calls sets the initial order of rooms, and each id is read as a
        // top-level key of the JSON file.
        LoadRoom("all");
        LoadRoom("hallway");
        LoadRoom("office");
        LoadRoom("lab");
        LoadRoom("kitchen");
        LoadRoom("conference");
        LoadRoom("bathroom");

        // sort() dereferences currentSorter, so a sorter has to be set before sort is first
        // called.
        setSorter(RoomBaseSorter.ROOM_BASE_SORTER_NAME);

        // Called for its side effect of filling the buildable cache from the rooms just loaded;
        // the returned list is not needed here.
        getBuildableRooms();
    }

    /**
     * Each allowed_furniture entry becomes a map key. A bare string gives a category with an empty
     * id list. An object contributes only its first child, whose name is the category and whose
     * string or string array gives the ids. For example, ["desk", {"chair": ["c1", "c2"]}] maps
     * desk to an empty list and chair to c1, c2. A repeated category replaces the earlier entry.
     */
    public void LoadRoom(String id) {
        JsonValue roomJson = json.get(id);

        ObjectMap<String, Array<String>> allowedFurniture = new ObjectMap<>();
        if (roomJson.has("allowed_furniture")) {
            JsonValue furnitureJson = roomJson.get("allowed_furniture");
            if (furnitureJson.isArray()) {
                Iterator iterator = furnitureJson.iterator();
                while (iterator.hasNext()) {
                    JsonValue furnitureCategory = (JsonValue) iterator.next();
                    if (furnitureCategory.isString()) {
                        allowedFurniture.put(furnitureCategory.asString(), new Array<String>(String.class));
                    } else if (furnitureCategory.isObject() && furnitureCategory.size > 0) {
                        Array<String> furnitureIds = new Array<>();
                        JsonValue furnitureCategoryObject = furnitureCategory.get(0);
                        if (furnitureCategoryObject.isArray()) {
                            for (String furnitureId : furnitureCategoryObject.asStringArray()) {
                                furnitureIds.add(furnitureId);
                            }
                        } else if (furnitureCategoryObject.isString()) {
                            furnitureIds.add(furnitureCategoryObject.asString());
                        }
                        allowedFurniture.put(furnitureCategoryObject.name, furnitureIds);
                    }
                }
            }
        }
        // included_furniture is flattened into category and id pairs, so {"plant": ["p1", "p2"]}
        // yields [plant, p1] and [plant, p2]; bare strings and empty objects are skipped.
        Array<String[]> includedFurniture = new Array<>();
        if (roomJson.has("included_furniture")) {
            JsonValue furnitureJson = roomJson.get("included_furniture");
            if (furnitureJson.isArray()) {
                Iterator iterator = furnitureJson.iterator();
                while (iterator.hasNext()) {
                    JsonValue furnitureCategory = (JsonValue) iterator.next();
                    if (furnitureCategory.isObject() && furnitureCategory.size > 0) {
                        JsonValue furnitureCategoryObject = furnitureCategory.get(0);
                        if (furnitureCategoryObject.isArray()) {
                            for (String furnitureId : furnitureCategoryObject.asStringArray()) {
                                includedFurniture.add(new String[] {furnitureCategoryObject.name, furnitureId});
                            }
                        } else if (furnitureCategoryObject.isString()) {
                            includedFurniture.add(new String[] {furnitureCategoryObject.name, furnitureCategoryObject.asString()});

                        }
                    }
                }
            }
        }

        // These scalar fields are read without defaults, so a room object missing any of them
        // makes the getter throw before anything is added to rooms.
        RoomBase room = new RoomBase(id, roomJson.getString("name"), roomJson.getString("description"),
                                     roomJson.getInt("price"), roomJson.getInt("min_dimension"),
                                     roomJson.getInt("min_dimension2"), roomJson.getInt("xwall"),
                                     roomJson.getInt("ywall"), roomJson.getInt("floor"),
                                     roomJson.getBoolean("can_build"), roomJson.getBoolean("can_do_office_work"),
                                     allowedFurniture, includedFurniture);
        this.rooms.add(room);
    }

    public void loadTextures(Map map) {
        if (rooms != null)
            for (RoomBase room : new SnapshotArray<RoomBase>(rooms)) {
                if (room != null) room.loadTexture(map);
            }
    }

    /**
     * Linear search returning the first room whose id equals the argument, or null when none does,
     * which includes a null id.
     */
    public RoomBase get(String id) {
        for (RoomBase room : rooms) {
            if (room.id.equals(id)) return room;
        }
        return null;
    }

    /**
     * Get a subset of all rooms that the player can build
     * @return      A list of only the buildable rooms
     */
    public Array<RoomBase> getBuildableRooms() {
        if (buildableRooms == null) {
            buildableRooms = new Array<>();
            // Keeps rooms whose canBuild is set, in the order rooms has at the time of the first
            // call.
            for (RoomBase room : new SnapshotArray<RoomBase>(rooms)) {
                if (room.canBuild) buildableRooms.add(room);
            }
        }
        return buildableRooms;
    }

    /**
     * Sorts all rooms in the rooms array with the current sorter
     */
    public void sort() {
        // Sorts rooms in place; the buildable list is a separate array and keeps its own order.
        rooms.sort(currentSorter.getComparator());
    }

    public void setSorter(RoomBaseSorter sorter) {
        this.currentSorter = sorter;
    }

    public RoomBaseSorter getSorter() {
        return currentSorter;
    }

    public void dispose() {
        if (rooms != null)
            for (RoomBase roomBase : rooms) {
                // Disposes each non-null room but leaves it in the array.
                if (roomBase != null) roomBase.dispose();
            }
    }
}
