/*
 * Holds one job type's wage and task-payment figures, perk bounds and a flag, plus a table of
 * bonus levels keyed by job id. Its display text is the translated name.
 */
package eu.valvavia.officemanagement101.character;

import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.i18n.T;

public class Job {

    public final static int JOB_MIN_LEVEL = 1;
    public final static int JOB_MAX_LEVEL = 10;

    public String id;

    public String name;
    public String taskName;
    public int baseWage;
    public int levelWage;
    public int baseProjectTaskPayment;
    public int levelProjectTaskPayment;

    public int minPerks;
    public int maxPerks;

    public boolean special;

    /**
     * Keys are job ids, as getJobBonus(Job) looks them up by getId.
     */
    public ObjectMap<String, Byte> jobBonus;

    public Job(String id, String name, String taskName, int baseWage, int levelWage, int baseProjectTaskPayment, int levelProjectTaskPayment, int minPerks, int maxPerks, boolean special) {
        this.id = id;
        this.name = name;
        this.taskName = taskName;
        this.baseWage = baseWage;
        this.levelWage = levelWage;
        this.baseProjectTaskPayment = baseProjectTaskPayment;
        this.levelProjectTaskPayment = levelProjectTaskPayment;
        this.minPerks = minPerks;
        this.maxPerks = maxPerks;
        this.special = special;
        jobBonus = new ObjectMap<String, Byte>();
    }

    public String getName() {
        return name;
    }

    public String getTaskName() {
        return taskName;
    }
    
    public String getId() {
        return id;
    }

    /**
     * An empty id never matches; a null id throws NullPointerException from isEmpty.
     */
    public boolean isId(String id) {
        if (id.isEmpty()) {
            return false;
        }
        return this.id.equals(id);
    }

    @Override
    public String toString() {
        return T.get(getName());
    }
    
    /**
     * The first level stored for a job wins; later calls for the same job are ignored.
     */
    public void addJobBonus(String job, byte level) {
        if (!jobBonus.containsKey(job)) {
            jobBonus.put(job, level);
        }
    }

    /**
     * A job with no entry gives a bonus of 0.
     */
    public byte getJobBonus(String job) {
        if (jobBonus.containsKey(job)) {
            return jobBonus.get(job);
        }
        return 0;
    }

    public byte getJobBonus(Job job) {
        return getJobBonus(job.getId());
    }

}
