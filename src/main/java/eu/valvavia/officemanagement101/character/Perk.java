/*
 * Describes one character trait. It holds translation keys for its name, description, noun and
 * adjective; stat and state modifiers; wage and experience modifiers; the perks and jobs it
 * excludes; job bonuses; and an optional target character. The text getters pass the stored keys
 * through T.get. The copy constructor gives each copy its own modifier maps and deny lists but
 * shares the target reference. Equality and hashing use the id together with the target, so the
 * same perk aimed at two characters counts as two different perks.
 */
package eu.valvavia.officemanagement101.character;

import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.i18n.T;

public class Perk implements Comparable<Perk> {
    public String id;
    private String name;
    private String description;
    private String noun;
    private String adjective;
    private ObjectMap<String, Float> statModifiers;
    private ObjectMap<String, Float> stateLikings;
    public int wageModifier;
    public float xpGainModifier;
    private Array<String> deniedPerks;
    public int minStateTypeLikingModifier;
    public int maxStateTypeLikingModifier;
    public boolean stateTypeLikingModifiersEnabled;
    public float paperworkMultiplier;
    public ObjectMap<String, Byte> jobBonus;
    private Array<String> deniedJobs;
    public boolean isLevelupChoice;
    public boolean isBossChoice;
    public boolean isSpecial;
    public boolean hasTarget;
    private GameCharacter target;
    private int targetRadius;
    private long targetId;
    private String targetName;
    private int rating;

    public Perk() {

    }

    /**
     * Starts every modifier neutral: numeric modifiers at 0, paperworkMultiplier at 1, empty maps
     * and lists, no target and targetId -1.
     */
    public Perk(String id, String name, String description, String noun, String adjective) {
        this.id = id;

        this.name = name;
        this.description = description;

        this.noun = noun;
        this.adjective = adjective;

        this.statModifiers = new ObjectMap<String, Float>();
        this.stateLikings = new ObjectMap<String, Float>();
        this.wageModifier = 0;
        this.xpGainModifier = 0.0f;
        this.deniedPerks = new Array<String>(String.class);
        this.minStateTypeLikingModifier = 0;
        this.maxStateTypeLikingModifier = 0;
        this.stateTypeLikingModifiersEnabled = false;
        this.paperworkMultiplier = 1;
        this.jobBonus = new ObjectMap<String, Byte>();
        this.deniedJobs = new Array<String>(String.class);
        this.isLevelupChoice = false;
        this.isBossChoice = false;
        this.isSpecial = false;
        this.hasTarget = false;
        this.targetRadius = 0;
        this.target = null;
        this.targetId = -1;
        this.targetName = null;
        this.rating = 0;
    }

    /**
     * Modifier maps and deny lists get new containers, so changes to the copy do not reach the
     * original. The target character is the same object in both.
     */
    public Perk(Perk perk) {
        this.id = perk.id;

        this.name = perk.name;
        this.description = perk.description;

        this.noun = perk.noun;
        this.adjective = perk.adjective;

        this.statModifiers = new ObjectMap<String, Float>();

        for (String key : perk.statModifiers.keys()) {
            this.statModifiers.put(key, perk.statModifiers.get(key));
        }

        this.stateLikings = new ObjectMap<String, Float>();

        for (String key : perk.stateLikings.keys()) {
            this.stateLikings.put(key, perk.stateLikings.get(key));
        }

        this.wageModifier = perk.wageModifier;
        this.xpGainModifier = perk.xpGainModifier;
        this.deniedPerks = new Array<String>(perk.deniedPerks);
        this.minStateTypeLikingModifier = perk.minStateTypeLikingModifier;
        this.maxStateTypeLikingModifier = perk.maxStateTypeLikingModifier;
        this.stateTypeLikingModifiersEnabled = perk.stateTypeLikingModifiersEnabled;
        this.paperworkMultiplier = perk.paperworkMultiplier;
        this.jobBonus = new ObjectMap<String, Byte>();

        for (String key : perk.jobBonus.keys())
        {
            this.jobBonus.put(key, perk.jobBonus.get(key));
        }

        this.deniedJobs = new Array<String>(perk.deniedJobs);
        this.isLevelupChoice = perk.isLevelupChoice;
        this.isBossChoice = perk.isBossChoice;
        this.isSpecial = perk.isSpecial;
        this.hasTarget = perk.hasTarget;
        this.targetRadius = perk.getTargetRadius();
        this.target = perk.target;
        this.targetId = perk.targetId;
        this.targetName = perk.targetName;
        this.rating = perk.getRating();
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return T.get(this.description);
    }

    /**
     * True only when the noun key is non-empty. The noun must have been set by the main
     * constructor or the copy constructor.
     */
    public boolean hasNoun() {
        return !this.noun.equals("");
    }

    public String getNoun() {
        return T.get(this.noun);
    }

    public boolean hasAdjective() {
        return !this.adjective.equals("");
    }

    public String getAdjective() {
        return T.get(this.adjective);
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getRating() {
        return this.rating;
    }

    public void addStatModifier(String key, float value) {
        this.statModifiers.put(key, value);
    }

    /**
     * A missing key reads as 0, meaning no modifier.
     */
    public float getStatModifier(String key) {
        if (this.statModifiers.containsKey(key)) {
            return this.statModifiers.get(key);
        } else {
            return 0.0f;
        }
    }

    public ObjectMap<String, Float> getStatModifiers() {
        return this.statModifiers;
    }

    public void addStateLiking(String key, float value) {
        this.stateLikings.put(key, value);
    }

    /**
     * Unlike stat modifiers, the fallback value comes from the caller.
     */
    public float getStateLiking(String key, float defaultValue) {
        if (this.stateLikings.containsKey(key)) {
            return this.stateLikings.get(key);
        } else {
            return defaultValue;
        }
    }

    public ObjectMap<String, Float> getStateLikings() {
        return this.stateLikings;
    }

    /**
     * Duplicates are skipped. Passing false to contains compares with equals rather than by
     * identity.
     */
    public void addDeniedPerk(String perkId) {
        if (!this.deniedPerks.contains(perkId, false)) {
            this.deniedPerks.add(perkId);
        }
    }

    /**
     * Checks only this perk's deny list, so a conflict listed on one side only is found only when
     * called on that side.
     */
    public boolean isConflicting(Perk perk) {
        return this.deniedPerks.contains(perk.id, false);
    }

    public Array<String> getDeniedPerks() {
        return this.deniedPerks;
    }

    /**
     * The first bonus given for a job is kept; later calls for the same job are ignored.
     */
    public void addJobBonus(String job, byte level)
    {
        if (!this.jobBonus.containsKey(job))
        {
            this.jobBonus.put(job, level);
        }
    }

    /**
     * A job without a bonus reads as 0.
     */
    public byte getJobBonus(String job)
    {
        if (this.jobBonus.containsKey(job))
        {
            return this.jobBonus.get(job);
        }
        else
        {
            return 0;
        }
    }

    public byte getJobBonus(Job job)
    {
        return getJobBonus(job.getId());
    }

    public ObjectMap<String, Byte> getJobBonuses()
    {
        return this.jobBonus;
    }

    public void addDeniedJob(String job)
    {
        if (!this.deniedJobs.contains(job, false))
        {
            this.deniedJobs.add(job);
        }
    }

    public boolean isConflictingWithJob(String job)
    {
        return this.deniedJobs.contains(job, false);
    }

    public boolean isConflictingWithJob(Job job)
    {
        return isConflictingWithJob(job.getId());
    }

    public Array<String> getDeniedJobs()
    {
        return this.deniedJobs;
    }

    /**
     * Records a target only for perks with hasTarget set; for any other perk the call clears the
     * target, id and name, whatever is passed. The stored name lets toString fall back on it when
     * target is null.
     */
    public void setTarget(GameCharacter target) {
        if (this.hasTarget) {
            this.target = target;
            this.targetId = target.id;
            this.targetName = target.name;
        } else {
            this.target = null;
            this.targetId = -1;
            this.targetName = null;
        }
    }

    public GameCharacter getTarget() {
        return this.target;
    }

    /**
     * Sets only the id, leaving target and targetName as they are.
     */
    public void setTargetId(long id) {
        this.targetId = id;
    }

    public long getTargetId() {
        return this.targetId;
    }

    public int getTargetRadius() {
        return this.targetRadius;
    }

    public void setTargetRadius(int targetRadius) {
        this.targetRadius = targetRadius;
    }

    @Override
    public String toString() {
        // Fills the name with the target's name, falling back first to the stored targetName and
        // then to the translated unknown-target text.
        if (this.hasTarget) {
            if (this.target != null) {
                return T.get(this.name, this.target.name);
            } else if (this.targetName != null) {
                return T.get(this.name, this.targetName);
            } else {
                return T.get(this.name, T.get("CHARACTER_PERK_TARGET_UNKNOWN"));
            }
        } else {
            return T.get(this.name);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Perk)) {
            return false;
        } else {
            Perk perk = (Perk)o;

            if (this.target != null && perk.getTarget() != null
                    && !this.target.equals(perk.getTarget()))
            {
                return false;
            } else if (this.target != perk.getTarget())
            {
                return false;
            }

            // Equal perks share id and targetId, the only fields hashCode reads, so equal perks
            // get the same hash.
            return this.targetId == perk.targetId && this.id.equals(perk.id);
        }
    }

    @Override
    public int hashCode() {
        int hash = 1;
        int charId = 0;

        if (this.targetId >= 0) {
            // Negative ids, including -1 for no target, contribute 0. Larger ids are brought into
            // int range by the remainder: Integer.MAX_VALUE + 5 gives 5.
            charId = (int)(this.targetId % Integer.MAX_VALUE);
        }

        hash = hash * 31 + charId;
        hash = hash * 31 + this.id.hashCode();

        return hash;
    }

    @Override
    public int compareTo(Perk o) {
        // A null argument sorts after this perk. Otherwise perks are ordered by their untranslated
        // name key.
        if (o == null) {
            return -1;
        } else {
            return this.name.compareTo(o.name);
        }
    }
}
