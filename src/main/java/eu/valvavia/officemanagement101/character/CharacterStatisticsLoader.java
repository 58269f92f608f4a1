package eu.valvavia.officemanagement101.character;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.log.Log;

/**
 * Building an instance fills the static tables. The static getters need one instance first, and
 * building another replaces the tables.
 */
public final class CharacterStatisticsLoader {

    /** Map, containing stats. */
    private static ObjectMap<String, CharacterStatistic> statistics;
    private static Array<CharacterStatistic> cv_stats;
    private static Array<CharacterStatistic> char_stats;

    public JsonValue json;

    // ---------------------------------------------------------------

    /**
     * Constructor.
     */
    public CharacterStatisticsLoader() {
        json = new JsonReader().parse(FileManager.getFileHandle("data/presets/character_statistics.json"));

        statistics = new ObjectMap<String, CharacterStatistic>();
        cv_stats = new Array<CharacterStatistic>();
        char_stats = new Array<CharacterStatistic>();
        // Ids follow the entry order in the file, starting at 0, so reordering the file changes
        // every id.
        int id = 0;
        for (JsonValue jsonArrayEntry : json) {
            boolean show_in_cv = jsonArrayEntry.getBoolean("show_in_cv", false);
            boolean show_for_char = jsonArrayEntry.getBoolean("show_for_char", false);
            String name = jsonArrayEntry.getString("name", "");
            // The description defaults to the name key, the cap to 100 and the initial value to
            // the cap.
            String description = jsonArrayEntry.getString("description", name);
            int defaultCap = jsonArrayEntry.getInt("default_cap", 100);
            int initialValue = jsonArrayEntry.getInt("initial_value", defaultCap);

            // The key is the JSON member name of the entry.
            CharacterStatistic entry = new CharacterStatistic(jsonArrayEntry.name, id, show_in_cv, show_for_char, name, description, initialValue, defaultCap);
            statistics.put(jsonArrayEntry.name, entry);
            if (show_in_cv) {
                cv_stats.add(entry);
            }
            if (show_for_char) {
                char_stats.add(entry);
            }

            id++;
        }
    }

    /**
     * Get ID of a character stat.
     *
     * @param keyName Character stat key name.
     * @return ID.
     */
    public static int getId(String keyName) {
        // Unknown keys give 0, which is also the first entry's id.
        if (statistics.containsKey(keyName)) {
            return statistics.get(keyName).id;
        } else {
            Log.debug("Unknown stat "+keyName);
            return 0;
        }
    }

    /**
     * Get display name of a character stat.
     *
     * @param keyName Character stat key name.
     * @return Display name.
     */
    public static String getName(String keyName) {
        if (statistics.containsKey(keyName)) {
            return statistics.get(keyName).getName();
        } else {
            Log.debug("Unknown stat "+keyName);
            return "";
        }
    }

    /**
     * Get stat by ID.
     *
     * @param id ID.
     * @return Stat.
     */
    public static CharacterStatistic getById(int id) {
        // Linear scan. Returns null when no stat has this id.
        for (CharacterStatistic stat : statistics.values()) {
            if (stat.id == id) {
                return stat;
            }
        }
        return null;
    }

    /**
     * Get CharacterStatistic by key name
     * @param keyName  key name.
     * @return CharacterStatistic.
     */
    public static CharacterStatistic getByName(String keyName) {

        if (statistics.containsKey(keyName)) {
            return statistics.get(keyName);
        } else {
            Log.debug("Unknown stat "+keyName);
            return null;
        }
    }

    /**
     * Get CV stats.
     *
     * @return Array with stats to display in CV.
     */
    public static CharacterStatistic[] getCvStats() {
        // A new array in file order, holding only entries with show_in_cv.
        return cv_stats.toArray(CharacterStatistic.class);
    }

    /**
     * Get character stats.
     *
     * @return Array with needed stats.
     */
    public static CharacterStatistic[] getCharStats() {
        return char_stats.toArray(CharacterStatistic.class);
    }

    /**
     * Get number of stats.
     *
     * @return number of character stats.
     */
    public static int length() {
        return statistics.size;
    }

    /**
     * Get the max value.
     *
     * @return the max value.
     */
    public static int maxValue() {
        // Fixed at 100, whatever default_cap each stat has.
        return 100;
    }
}
