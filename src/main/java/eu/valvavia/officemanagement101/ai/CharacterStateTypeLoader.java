package eu.valvavia.officemanagement101.ai;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.file.FileManager;

/** Loads and returns character states. */
public final class CharacterStateTypeLoader {
    /** Json object instance. */
    public JsonValue json;

    /** States list. */
    private static ObjectMap<String, CharacterStateType> stateTypes;

    /**
     * Constructor, loads the json to the variable.
     */
    public CharacterStateTypeLoader() {
        // Constructing a loader rebuilds the static map that every static getter reads. One
        // instance must exist before those getters are called.
        json = new JsonReader().parse(FileManager.getFileHandle("data/presets/character_states.json"));
        stateTypes = new ObjectMap<>();

        for (JsonValue i : json) {
            String key = i.name();
            String script = i.getString("script", "");
            int minLiking = i.getInt("liking_min", 50);
            int maxLiking = i.getInt("liking_max", 100);
            // Entries with a missing or empty script are skipped and cannot be looked up.
            if (!script.isEmpty()) {
                CharacterStateType type = new CharacterStateType(key, script, minLiking, maxLiking);
                // A repeated key overwrites the earlier entry.
                stateTypes.put(key, type);
            }
        }
    }

    /**
     * Return a character state type or null.
     */
    public static CharacterStateType get(String keyName) {
        if (stateTypes.containsKey(keyName)) {
            return stateTypes.get(keyName);
        }
        return null;
    }

    /**
     * Returns the script name for this character state type.
     * @param keyName - Character state type name.
     * @return  Script name.
     */
    public static String getScriptName(String keyName) {
        if (stateTypes.containsKey(keyName)) {
            return stateTypes.get(keyName).getScriptName();
        }
        return null;
    }

    /**
     * Return all character state types.
     * @return  Array of character state types.
     */
    public static CharacterStateType[] getAll() {
        // The order follows the map's key iteration, not the order in the JSON file.
        CharacterStateType[] types = new CharacterStateType[stateTypes.size];
        int i = 0;
        for (String key : stateTypes.keys()) {
            types[i] = stateTypes.get(key);
            i++;
        }

        return types;
    }

    /**
     * Return amount of character state types.
     */
    public static int length() {
        return stateTypes.size;
    }
}
