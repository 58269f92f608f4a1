package eu.valvavia.officemanagement101.ai;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.file.FileManager;

/** Loads and returns furniture item AI states. */
public final class FurnitureItemStateTypeLoader {
    /** Json object instance. */
    public JsonValue json;

    /** States list. */
    private static ObjectMap<String, FurnitureItemStateType> stateTypes;

    /**
     * Constructor, loads the json to the variable.
     */
    public FurnitureItemStateTypeLoader() {
        // Constructing a loader rebuilds the static map used by every static getter, so one
        // instance must exist first.
        json = new JsonReader().parse(FileManager.getFileHandle("data/presets/furniture_states.json"));
        stateTypes = new ObjectMap<>();

        for (JsonValue i : json) {
            String key = i.name();
            String script = i.getString("script", "");
            // Entries with a missing or empty script are skipped and cannot be looked up.
            if (!script.isEmpty()) {
                FurnitureItemStateType type = new FurnitureItemStateType(key, script);
                // A repeated key overwrites the earlier entry.
                stateTypes.put(key, type);
            }
        }
    }

    /**
     * Return a furniture item AI state type.
     */
    public static FurnitureItemStateType get(String keyName) {
        // get returns null when no loader has been constructed yet, instead of touching the map.
        if (stateTypes == null) {
            return null;
        }
        if (stateTypes.containsKey(keyName)) {
            return stateTypes.get(keyName);
        }
        return null;
    }

    /**
     * Returns the script name for this furniture item AI state type.
     * @param keyName - Furniture item AI state type name.
     * @return  Script name.
     */
    public static String getScriptName(String keyName) {
        if (stateTypes.containsKey(keyName)) {
            return stateTypes.get(keyName).getScriptName();
        }
        return null;
    }

    /**
     * Return all furniture item AI state types.
     * @return  Array of furniture item AI state types.
     */
    public static FurnitureItemStateType[] getAll() {
        // The order follows the map's key iteration, not the order in the JSON file.
        FurnitureItemStateType[] types = new FurnitureItemStateType[stateTypes.size];
        int i = 0;
        for (String key : stateTypes.keys()) {
            types[i] = stateTypes.get(key);
            i++;
        }

        return types;
    }

    /**
     * Return amount of furniture item AI state types.
     */
    public static int length() {
        return stateTypes.size;
    }
}
