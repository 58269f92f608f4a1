/*
 * Keeps a list of CVCharacter entries, gives each one a unique id from a shared static counter,
 * counts the ones flagged new, and drops ones whose deadline has passed. The add and generate
 * overloads all build CVs through generate(name, gender, ...) and store them through
 * add(CVCharacter). That method bumps the new count, flags a deadline rescan and stamps
 * latestUpdateDateTime. Every removal goes through remove(CVCharacter), so the same bookkeeping
 * stays in step. Random jobs come from jobRandomPool, which is refilled when it runs dry. update
 * expires CVs on each call, and write and read must keep the same field order for saves.
 */
package eu.valvavia.officemanagement101.character;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.character.sorting.CVCharacterSorter;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.random.RandomPool;
import eu.valvavia.officemanagement101.saving.SaveLoad;

public class CVCharacters implements KryoSerializable {

    /**
     * The only field holding the CVs; most readers iterate a SnapshotArray copy so the array can
     * change while they loop.
     */
    private Array<CVCharacter> cvs;
    private CVCharacterSorter currentSorter;

    /**
     * Static, so the counter is shared by every instance; the constructor resets it to 1 and read
     * only ever raises it.
     */
    private static long nextId;
    /**
     * Cached deadline that update checks before deciding on a full rescan; null forces a rescan.
     */
    private GameDateTime nextDeadlineDateTime;
    /**
     * When false, update does nothing; add and read set it, and each rescan recomputes it.
     */
    private boolean hasDeadlines;
    /**
     * Running count of CVs whose isNew() is true, kept in step by add, remove and read;
     * calculateNewCount rebuilds it from scratch.
     */
    private int newCvCount;
    /**
     * Copy of the game clock at the last add or remove; null until the first one.
     */
    private GameDateTime latestUpdateDateTime;

    /**
     * Queue of job ids that generate(seed, maxLevel) hands out; populateJobRandomPool refills it
     * when it is empty.
     */
    private RandomPool<String> jobRandomPool;


    public CVCharacters() {
        cvs = new Array<>(CVCharacter.class);
        nextId = 1L;
        currentSorter = CVCharacterSorter.CHARACTER_SORTER_NAME;
        jobRandomPool = new RandomPool<>(String.class);

        nextDeadlineDateTime = null;
        latestUpdateDateTime = null;
        hasDeadlines = false;
        newCvCount = 0;
    }


    /* ### Add for the player #### */

    public CVCharacter addRandom() {
        CVCharacter character = generateRandom();
        add(character);
        return character;
    }

    public CVCharacter addRandom(byte maxLevel) {
        CVCharacter character = generateRandom(maxLevel);
        add(character);
        return character;
    }

    public CVCharacter addRandomWithJob(byte level, String job) {
        CVCharacter character = generateRandomWithJob(level, job);
        add(character);
        return character;
    }

    /**
     * A zero seed means no reseeding; any other seed makes the generated CV repeatable. The level
     * is capped at 2.
     */
    public CVCharacter add(long seed) {
        CVCharacter character = generate(seed, (byte) 2);
        add(character);
        return character;
    }

    public CVCharacter add(String name, byte gender) {
        // The duplicate check is case-insensitive: adding "Ann" when "ann" exists returns null and
        // stores nothing.
        for (CVCharacter character : cvs) {
            if (character.name.equalsIgnoreCase(name)) {
                return null;
            }
        }

        CVCharacter character = generate(name, gender);
        add(character);
        return character;
    }

    public CVCharacter addWithJobAndLevel(String name, byte gender, byte level, String job) {
        for (CVCharacter character : cvs) {
            if (character.name.equalsIgnoreCase(name)) {
                return null;
            }
        }

        CVCharacter character = generate(name, gender, level, job);
        add(character);
        return character;
    }

    public CVCharacter addWithJob(String name, byte gender, String job) {
        for (CVCharacter character : cvs) {
            if (character.name.equalsIgnoreCase(name)) {
                return null;
            }
        }

        CVCharacter character = generate(name, gender, job);
        add(character);
        return character;
    }

    public CVCharacter addWithLevel(String name, byte gender, byte level) {
        for (CVCharacter character : cvs) {
            if (character.name.equalsIgnoreCase(name)) {
                return null;
            }
        }

        CVCharacter character = generate(name, gender, level);
        add(character);
        return character;
    }

    /**
     * Takes the character without the name check that the name-based overloads do.
     */
    public void add(CVCharacter character) {
        cvs.add(character);
        if (character.isNew()) {
            newCvCount++;
        }

        // Clearing the cached deadline and setting the flag make the next update rescan every CV,
        // so the new one's deadline is picked up.
        hasDeadlines = true;
        nextDeadlineDateTime = null;

        // Takes a copy of the clock, so later clock changes don't move this stamp.
        latestUpdateDateTime = new GameDateTime(MainDateTime.dateTime);
    }


    /* ### Generate for the player #### */

    public CVCharacter generateRandom() {
        return generateRandom((byte) 2);
    }

    public CVCharacter generateRandom(byte maxLevel) {
        return generate(0L, maxLevel);
    }

    public CVCharacter generateRandomWithJob(byte level, String job) {
        return generateWithJob(0L, level, job);
    }

    public CVCharacter generate(long seed, byte maxLevel) {
        // Reseeding MathUtils.random changes the shared generator, so later random calls elsewhere
        // also follow from this seed.
        if (seed != 0) {
            MathUtils.random.setSeed(seed);
        }

        // Randomizes the gender as well
        byte gender = (byte) MathUtils.random(0, 1);
        String name = NameGenerator.generateRandomName(gender);
        // The inner random picks the upper bound, so lower levels come up more often
        byte level = (byte) MathUtils.random(1, MathUtils.random(1, maxLevel));
        // Refills when the pool reports no next entry.
        if (!jobRandomPool.hasNext()) {
            populateJobRandomPool();
        }
        if (jobRandomPool.hasNext()) {
            return generate(name, gender, level, jobRandomPool.getNext());
        } else {
            return generate(name, gender, level);
        }
    }

    public CVCharacter generateWithJob(long seed, byte level, String job) {
        if (seed != 0) {
            MathUtils.random.setSeed(seed);
        }

        // Randomizes the gender as well
        byte gender = (byte) MathUtils.random(0, 1);
        String name = NameGenerator.generateRandomName(gender);
        return generate(name, gender, level, job);
    }


    /* #### Generate for the player #### */

    public CVCharacter generate(String name, byte gender) {
        // Every CV built here uses character number 0. nextId++ hands out the current id and then
        // advances it, so an id is used up even if the CV is never added.
        int charNumber = 0;
        CVCharacter character = new CVCharacter(name, gender, charNumber, nextId++);
        return character;
    }

    public CVCharacter generate(String name, byte gender, String job) {
        int charNumber = 0;
        CVCharacter character = new CVCharacter(name, gender, charNumber, nextId++, job);
        return character;
    }

    public CVCharacter generate(String name, byte gender, byte level) {
        int charNumber = 0;
        CVCharacter character = new CVCharacter(name, gender, charNumber, nextId++, level);
        return character;
    }

    public CVCharacter generate(String name, byte gender, byte level, String job) {
        int charNumber = 0;
        CVCharacter character = new CVCharacter(name, gender, charNumber, nextId++, level, job);
        return character;
    }


    public void remove(CVCharacter cvCharacter) {
        // Removes by identity, not by equals.
        cvs.removeValue(cvCharacter, true);
        latestUpdateDateTime = new GameDateTime(MainDateTime.dateTime);
        // The guard keeps the count at zero or above.
        if (cvCharacter.isNew() && newCvCount > 0) {
            newCvCount--;
        }
    }

    public CVCharacter removeByName(String name) {
        // Needs an exact, case-sensitive match; the first hit is removed and returned, and null
        // comes back if there is none.
        for (CVCharacter cvCharacter : new SnapshotArray<CVCharacter>(cvs)) {
            if (cvCharacter.name.equals(name)) {
                remove(cvCharacter);
                return cvCharacter;
            }
        }
        return null;
    }

    public CVCharacter getByTwitchId(String name) {
        for (CVCharacter cvCharacter : new SnapshotArray<CVCharacter>(cvs)) {
            if (cvCharacter.twitchId != null) {
                if (cvCharacter.twitchId.equals(name)) {
                    return cvCharacter;
                }
            }
        }
        return null;
    }

    public CVCharacter removeByTwitchId(String name) {
        for (CVCharacter cvCharacter : new SnapshotArray<CVCharacter>(cvs)) {
            if (cvCharacter.twitchId != null) {
                if (cvCharacter.twitchId.equals(name)) {
                    // Sets the removed flag before dropping the CV, so the returned object carries
                    // it.
                    cvCharacter.setRemoved(true);
                    remove(cvCharacter);
                    return cvCharacter;
                }
            }
        }
        return null;
    }

    public CVCharacter removeRandom() {
        if (cvs.size > 0) {
            CVCharacter cvCharacter = cvs.get(cvs.size - 1);
            remove(cvCharacter);
            return cvCharacter;
        }
        return null;
    }

    public void populateJobRandomPool() {
        jobRandomPool.clear();
        // Each non-special job id goes in twice before the shuffle, so each job appears twice in
        // the pool.
        for (Job job : JobsLoader.nonSpecialJobs()) {
            jobRandomPool.addToPool(job.getId());
            jobRandomPool.addToPool(job.getId());
        }
        jobRandomPool.randomizeOrder();
    }

    public void clearJobRandomPool() {
        jobRandomPool.clear();
    }

    public void addToJobRandomPool(String job) {
        jobRandomPool.addToPool(job);
    }

    public void randomizeJobRandomPoolOrder() {
        jobRandomPool.randomizeOrder();
    }


    public Array<CVCharacter> getByJobId(String jobId) {
        Job job = JobsLoader.get(jobId);
        // An unknown id gives an empty array rather than null.
        if (job == null) {
            return new Array<>();
        }

        return getByJob(job);
    }

    public Array<CVCharacter> getByJob(Job job) {
        Array<CVCharacter> jobCharacters = new Array<>(CVCharacter.class);
        for (CVCharacter character : new SnapshotArray<CVCharacter>(cvs)) {
            // Compares by reference, so job must be the same instance the CV's occupation holds.
            if (character.occupation.job == job) {
                jobCharacters.add(character);
            }
        }

        return jobCharacters;
    }


    public void setSorter(CVCharacterSorter sorter) {
        currentSorter = sorter;
    }

    public CVCharacterSorter getSorter() {
        return currentSorter;
    }

    public void sort() {
        // Sorts cvs in place with the current sorter's comparator; nothing re-sorts when a CV is
        // added.
        cvs.sort(currentSorter.getComparator());
    }


    public int size() {
        return cvs.size;
    }

    public SnapshotArray<CVCharacter> getAll() {
        // Returns a new list container; the CV objects in it are the same ones cvs holds.
        return new SnapshotArray<>(cvs);
    }

    public CVCharacter getById(long id) {
        for (CVCharacter cv : new SnapshotArray<CVCharacter>(cvs)) {
            if (cv.getId() == id) {
                return cv;
            }
        }
        return null;
    }

    public CVCharacter getByName(String name) {
        for (CVCharacter cv : new SnapshotArray<CVCharacter>(cvs)) {
            if (cv.name.equalsIgnoreCase(name)) {
                return cv;
            }
        }
        return null;
    }

    public int getNewCount() {
        return newCvCount;
    }

    public void subNewCount() {
        if (newCvCount > 0) {
            newCvCount--;
        }
    }

    public int calculateNewCount() {
        // Rebuilds the counter from the flags, for when isNew values have changed without an add
        // or remove.
        newCvCount = 0;
        for (CVCharacter cvCharacter : cvs) {
            if (cvCharacter.isNew()) {
                newCvCount++;
            }
        }
        return newCvCount;
    }

    public static long getNextId() {
        return nextId;
    }

    public static void setNextId(long nextId) {
        CVCharacters.nextId = nextId;
    }


    public GameDateTime getLatestUpdateDateTime() {
        return latestUpdateDateTime;
    }


    public void update(float delta) {
        // Skips all work until add, read or a previous rescan sets hasDeadlines.
        if (hasDeadlines) {
            if (nextDeadlineDateTime != null) {
                // If IS bigger than WAS
                if (MainDateTime.dateTime.compareTo(nextDeadlineDateTime) > 0) {
                    return;
                }
            }

            // During the rescan the flag stays false unless some CV still has a pending deadline.
            // CVs past their deadline are removed, and the loop walks a copy so remove can change
            // cvs mid-loop.
            hasDeadlines = false;
            for (CVCharacter cv : new SnapshotArray<CVCharacter>(cvs)) {
                if (cv.hasDeadlinePassed()) {
                    if (nextDeadlineDateTime != null) {
                        if (nextDeadlineDateTime.compareTo(cv.deadline) >= 0) {
                            nextDeadlineDateTime = null;
                        }
                    }
                    remove(cv);
                } else if (cv.hasDeadline()) {
                    if (nextDeadlineDateTime == null) {
                        // Copies the deadline, so the cached value is a separate object from the
                        // CV's own.
                        nextDeadlineDateTime = new GameDateTime(cv.deadline);
                    } else {
                        if (nextDeadlineDateTime.compareTo(cv.deadline) < 0) {
                            nextDeadlineDateTime = new GameDateTime(cv.deadline);
                        }
                    }
                    hasDeadlines = true;
                }
            }
        }
    }

    public CVCharacter[] toArray() {
        return cvs.toArray(CVCharacter.class);
    }



    /**
     * Calls dispose on every CV but leaves them in the list.
     */
    public void dispose() {
        for (CVCharacter cvCharacter : cvs) {
            cvCharacter.dispose();
        }
    }


    @Override
    public void write(Kryo kryo, Output output) {
        // The field order here must match read: nextId, CV count, the CVs, the sorter ordinal,
        // then the job pool.
        output.writeLong(nextId);

        // Counts first because read needs the number before the objects; CVs from Twitch are left
        // out of the save.
        int cvsCount = 0;
        for (CVCharacter cv : new SnapshotArray<CVCharacter>(cvs)) {
            if (!cv.isFromTwitch()) {
                cvsCount++;
            }
        }
        output.writeInt(cvsCount);

        for (CVCharacter cv : new SnapshotArray<CVCharacter>(cvs)) {
            if (!cv.isFromTwitch()) {
                kryo.writeObject(output, cv);
            }
        }

        // Saves the sorter as its enum ordinal, so reordering the CVCharacterSorter constants
        // changes what old saves load as.
        output.writeInt(currentSorter.ordinal());

        kryo.writeObject(output, jobRandomPool);
    }


    @Override
    public void read(Kryo kryo, Input input) {
        long nextId = input.readLong();
        // Only raises the counter, never lowers it, so ids already handed out in this session are
        // not reused.
        if (nextId > CVCharacters.nextId) {
            CVCharacters.nextId = nextId;
        }

        // newCvCount is rebuilt from the loaded flags rather than stored in the save.
        newCvCount = 0;
        cvs = new Array<>(CVCharacter.class);
        int arraySize = input.readInt();
        for (int i = 0; i < arraySize; i++) {
            CVCharacter cv = kryo.readObject(input, CVCharacter.class);
            cvs.add(cv);
            if (cv.isNew()) {
                newCvCount++;
            }
        }

        // Repairs duplicate ids: the first CV with an id keeps it, and later ones go into
        // errorCharacters. Example: ids 4, 7, 4 with nextId 9 give the third CV id 9 and leave
        // nextId at 10.
        Array<Long> ids = new Array<>(Long.class);
        Array<CVCharacter> errorCharacters = new Array<>(CVCharacter.class);
        for (CVCharacter character : cvs) {
            if (ids.contains(character.getId(), false)) {
                errorCharacters.add(character);
            } else {
                ids.add(character.getId());
            }
        }
        for (CVCharacter character : errorCharacters) {
            if (ids.contains(character.getId(), false)) {
                Log.debug("Character id " + character.getId() + " already exists!");
                while (ids.contains(character.getId(), false)) {
                    character.setId(CVCharacters.nextId++);
                }
                Log.debug("New id: " + character.getId());
            }
        }

        // Forces a deadline check on the next update
        hasDeadlines = true;

        // For all the previous loads, where save didn't have a sorter
        if (SaveLoad.getVersion() >= 535) {
            // An out-of-range ordinal falls back to the name sorter instead of throwing.
            int sorterOrdinal = input.readInt();
            if (sorterOrdinal < CVCharacterSorter.values().length) {
                setSorter(CVCharacterSorter.values()[sorterOrdinal]);
            } else {
                setSorter(CVCharacterSorter.CHARACTER_SORTER_NAME);
            }
        } else {
            setSorter(CVCharacterSorter.CHARACTER_SORTER_NAME);
        }

        // For all the previous loads, where save didn't have a random pool
        if (SaveLoad.getVersion() >= 938) {
            // For older saves jobRandomPool keeps the value it had before read; generate refills
            // it when it is empty.
            jobRandomPool = kryo.readObject(input, RandomPool.class);
        }
    }



}
