package eu.valvavia.officemanagement101.character;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.log.Log;

import java.util.Iterator;

/**
 * Loads every perk from data/presets/perks.json and keeps them in static fields. The static
 * getters read state that only this constructor sets, so a PerksLoader must be constructed before
 * any of them is called. Constructing it again replaces all loaded perks.
 */
public final class PerksLoader {
    public JsonValue json;
    private static ObjectMap<String, Perk> perks;
    /**
     * Ids that getRandom() draws from. Special perks are left out, so random selection can never
     * return one.
     */
    private static Array<String> nonSpecialPerks;

    private static PerksLoader instance;

    /**
     * Perk loader and manager. Parse the JSON data into objects.
     */
    public PerksLoader() {
        instance = this;

        json = new JsonReader().parse(FileManager.getFileHandle("data/presets/perks.json"));

        perks = new ObjectMap<>();
        nonSpecialPerks = new Array<>(String.class);

        Perk perk;
        JsonValue tempData;
        for (Iterator<JsonValue> iterator = json.iterator(); iterator.hasNext(); ) {
            JsonValue entry = iterator.next();

            perk = new Perk(
                    entry.name,
                    entry.getString("name", entry.name),
                    entry.getString("description", ""),
                    entry.getString("noun", ""),

                    entry.getString("adjective", ""));
            perk.setRating(entry.getInt("rating", 0));
            perk.wageModifier = entry.getInt("wage", 0);
            perk.xpGainModifier = entry.getFloat("xp_gain", 0);
            perk.paperworkMultiplier = entry.getFloat("paperwork_multiplier", 1.0f);
            // Either bound alone switches the liking modifiers on. A bound that is absent keeps
            // whatever value Perk starts with.
            if(entry.hasChild("state_liking_modifier_min")) {
                perk.minStateTypeLikingModifier = entry.getInt("state_liking_modifier_min", -5);
                perk.stateTypeLikingModifiersEnabled = true;
            }
            if(entry.hasChild("state_liking_modifier_max")) {
                perk.maxStateTypeLikingModifier = entry.getInt("state_liking_modifier_max", 5);
                perk.stateTypeLikingModifiersEnabled = true;
            }

            if (entry.hasChild("stats")) {
                tempData = entry.get("stats");
                for (Iterator<JsonValue> statIterator = tempData.iterator(); statIterator.hasNext(); ) {
                    JsonValue statEntry = statIterator.next();

                    perk.addStatModifier(statEntry.name, statEntry.asFloat());
                }
            }

            if (entry.hasChild("state_liking")) {
                tempData = entry.get("state_liking");
                for (Iterator<JsonValue> stateLikingIterator = tempData.iterator(); stateLikingIterator.hasNext(); ) {
                    JsonValue stateLikingEntry = stateLikingIterator.next();

                    perk.addStateLiking(stateLikingEntry.name, stateLikingEntry.asFloat());
                }
            }

            if (entry.hasChild("deny_perks")) {
                for (String deniedPerkId : entry.get("deny_perks").asStringArray()) {
                    perk.addDeniedPerk(deniedPerkId);
                }
            }

            if (entry.hasChild("job_bonus")) {
                tempData = entry.get("job_bonus");
                for (Iterator<JsonValue> statIterator = tempData.iterator(); statIterator.hasNext(); ) {
                    JsonValue bonusEntry = statIterator.next();

                    // Job bonus values are read as bytes.
                    perk.addJobBonus(bonusEntry.name(), bonusEntry.asByte());
                }
            }

            if (entry.hasChild("deny_jobs")) {
                for (String denyJobId : entry.get("deny_jobs").asStringArray()) {
                    perk.addDeniedJob(denyJobId);
                }
            }

            perk.isLevelupChoice = entry.getBoolean("is_levelup_choice", false);
            perk.isBossChoice = entry.getBoolean("is_boss_choice", false);
            perk.isSpecial = entry.getBoolean("is_special", false);

            perk.hasTarget = entry.getBoolean("has_target", false);
            // Must come after has_target is read: targeted perks default to radius 5 and
            // untargeted ones to 0.
            perk.setTargetRadius(entry.getInt("target_radius", perk.hasTarget ? 5 : 0));

            perks.put(entry.name, perk);
            // Special perks can still be looked up by id, but they never enter the random pool.
            if (!perk.isSpecial) {
                nonSpecialPerks.add(entry.name);
            }
        }
    }

    /**
     * Get an instance of Perk that belongs to a given ID
     *
     * @param name ID of Perk
     * @return {@code Perk} or {@code null} if there isn't a Perk with such ID
     */
    public static Perk get(String name) {
        // Unknown ids give null.
        if (perks.containsKey(name)) {
            return perks.get(name);
        }
        return null;
    }

    /**
     * Return a random Perk
     *
     * @param previousPerks the array of perks the chosen perk has to not conflict with
     * @param job           a job id to check for conflicts
     * @param minRating     the min value for the rating of the choosen perk
     * @param maxRating     the max value for the rating of the choosen perk
     * @return {@code Perk}
     */
    public static Perk getRandom(Array<Perk> previousPerks, String job, int minRating, int maxRating) {
        Perk perk = null;
        boolean perkAllowed;
        int tries = 0;

        do {
            perkAllowed = true;
            perk = getRandom();

            // Check rating range
            if (perk.getRating() < minRating || perk.getRating() > maxRating) {
                perkAllowed = false;
                perk = null;
            }

            // Given perk shouldn't be the same as previous, and shouldn't conflict with it
            if (perk != null) {
                for (Perk previousPerk : previousPerks) {
                    if (previousPerk == perk || previousPerk.isConflicting(perk)) {
                        perkAllowed = false;
                        perk = null;
                        break;
                    }
                }
            }

            if (perk != null && perk.isConflictingWithJob(job)) {
                perkAllowed = false;
                perk = null;
            }

            // The "boss" job only accepts perks marked as boss choices.
            if(perk!= null && job.equals("boss") && !perk.isBossChoice){
                perkAllowed = false;
                perk = null;
            }

            tries++;
        } while (!perkAllowed && tries <= perks.size * 10);

        return perk;
    }

    /**
     * Return a random Perk
     *
     * @param previousPerks the array of perks the chosen perk has to not conflict with
     * @return {@code Perk}
     */
    public static Perk getRandom(Array<Perk> previousPerks) {
        Perk perk = null;
        boolean perkAllowed;
        int tries = 0;

        do {
            perkAllowed = true;
            perk = getRandom();

            // Given perk shouldn't be the same as previous, and shouldn't conflict with it
            for (Perk previousPerk : previousPerks) {
                // Compares by reference. Loaded perks are single shared instances.
                if (previousPerk == perk || previousPerk.isConflicting(perk)) {
                    perkAllowed = false;
                    perk = null;
                    break;
                }
            }

            tries++;
        } while (!perkAllowed && tries <= perks.size * 5);

        return perk;
    }

    /**
     * Return a random Perk
     *
     * @return Perk
     */
    public static Perk getRandom() {
        // MathUtils.random(int) includes its upper bound, so size - 1 is the highest valid index.
        int randomNr = MathUtils.random(nonSpecialPerks.size - 1);
        return perks.get(nonSpecialPerks.get(randomNr));
    }

    /**
     * Get All loaded perks
     */
    public static Perk[] getAll() {
        // The order follows the map's iteration order, not the file's order.
        Perk[] perkArray = new Perk[perks.size];
        int i = 0;
        for (Perk perk : perks.values()) {
            perkArray[i] = perk;
            i++;
        }

        return perkArray;
    }

    /**
     * Return a array of perks except those which (possibly) conflicts with the given perks
     *
     * @param previousPerks Array of Perk to check for conflicts
     * @return Array of {@code Perk}
     */
    public static Array<Perk> getAllExcept(Array<Perk> previousPerks){
        // Unlike getRandom, this also returns special perks, and it compares with equals instead
        // of by reference.
        Array<Perk> perkArray = new Array<>(Perk.class);
        for (Perk perk : perks.values()) {
            boolean perkAllowed = true;

            // Given perk shouldn't be the same as previous, and shouldn't conflict with it
            for (Perk previousPerk : previousPerks) {
                if (previousPerk.equals(perk) || previousPerk.isConflicting(perk)) {
                    perkAllowed = false;
                    break;
                }
            }

            if(perkAllowed){
                perkArray.add(perk);
            }
        }

        return perkArray;
    }

    /**
     * Check if a perk conflicts with given array of perks
     *
     * @param perk          Perk object to check for conflicts in
     * @param previousPerks Array of Perk objects
     * @return true if conflict exists
     */
    public static boolean isConflicting(Perk perk, Array<Perk> previousPerks) {
        for (Perk previousPerk : previousPerks) {
            if (previousPerk.equals(perk) || previousPerk.isConflicting(perk)){
                return true;
            }
        }
        return false;
    }

    /**
     * Calculates the combined paperwork multiplier of the provided perks.
     *
     * @param perks Array of Perk
     * @return multiplier
     */
    public static float calculatePaperworkMultiplier(Array<Perk> perks) {
        // Multiplies the perks' multipliers together. For example, 1.5 and 0.8 give 1.2. An empty
        // array gives 1.
        float paperworkModifier = 1;
        for (Perk perk : perks)
            paperworkModifier *= perk.paperworkMultiplier;

        return paperworkModifier;
    }

    public static PerksLoader getInstance() {
        return instance;
    }

    /**
     * Writes all perks as a sortable MediaWiki table to perk_wiki.txt, a path relative to the
     * working directory. Any failure is logged, not thrown.
     */
    public static void exportWikiTable() {
        try {

            FileHandle fh = new FileHandle("perk_wiki.txt");
            // Writing with append false empties the file before the appends that follow.
            fh.writeString("", false);

            Array<Perk> perks = new Array<>(getAll());
            // Sorts by Perk's natural ordering.
            perks.sort();

            fh.writeString("\n", true);
            fh.writeString("{| class=\"wikitable sortable\"", true);
            fh.writeString("\n", true);
            fh.writeString("!Name", true);
            fh.writeString("!!Wage Modifier", true);
            fh.writeString("!!XP bonus per 1 XP", true);
            fh.writeString("!!Paperwork Multiplier", true);
            fh.writeString("!!Choice when leveling up", true);
            fh.writeString("!!Choice for boss creation", true);
            fh.writeString("!!Stat modifiers", true);
            fh.writeString("!!State liking", true);
            fh.writeString("!!Provided job levels", true);
            fh.writeString("!!Conflicts with", true);
            fh.writeString("!!Description", true);
            fh.writeString("\n", true);

            for (Perk perk : perks) {
                fh.writeString("|-\n", true);
                fh.writeString("||<div id=\"" + perk.getId() + "\">" + T.get(perk.getName(), "???") + "</div>", true);
                fh.writeString("||" + perk.wageModifier, true);
                fh.writeString("||" + perk.xpGainModifier, true);
                fh.writeString("||" + perk.paperworkMultiplier, true);
                fh.writeString("||" + (perk.isLevelupChoice ? "Yes" : "No"), true);
                fh.writeString("||" + (perk.isBossChoice ? "Yes" : "No"), true);

                fh.writeString("||", true);
                for (String key : perk.getStatModifiers().keys()) {
                    // Stat modifiers of zero are left out of the table.
                    if (perk.getStatModifier(key) != 0)
                        fh.writeString(key + ": " + perk.getStatModifier(key) + "<br/>", true);
                }

                fh.writeString("||", true);
                for (String key : perk.getStateLikings().keys()) {
                    // A default of -1 marks a missing liking. Likings equal to -1 are therefore
                    // not listed.
                    if (perk.getStateLiking(key, -1) != -1)
                        fh.writeString(key + ": " + perk.getStateLiking(key, 0) + "<br/>", true);
                }

                fh.writeString("||", true);
                for (String key : perk.getJobBonuses().keys()) {
                    if (perk.getJobBonus(key) > 0)
                        fh.writeString(key + ": " + perk.getJobBonus(key) + "<br/>", true);
                }

                // Conflicts with
                fh.writeString("||", true);
                String comma = "";
                for (String key : perk.getDeniedPerks()) {
                    // Denied perk ids that don't match a loaded perk are skipped.
                    if (get(key) != null) {
                        fh.writeString(comma + "[[#" + get(key).getId() + "|" + T.get(get(key).getName(), "???") + "]]", true);
                        comma = ",<br/>";
                    }
                }
                for (String key : perk.getDeniedJobs()) {
                    if (JobsLoader.get(key) != null) {
                        fh.writeString(comma + JobsLoader.get(key).getName(), true);
                    }
                    comma = ",<br/>";
                }

                fh.writeString("||" + T.get(perk.getDescription()), true);
                fh.writeString("\n", true);
            }

            if (perks.size > 0) {
                fh.writeString("|}", true);
                fh.writeString("\n", true);
            }

        } catch (Exception e) {
            Log.error("Saving wiki failed!");
            Log.debug(e.getMessage());
            for (StackTraceElement element : e.getStackTrace()) {
                Log.debug(element.toString());
            }
        }

    }
}
