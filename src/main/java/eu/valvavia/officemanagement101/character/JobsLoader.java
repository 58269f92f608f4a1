/*
 * Builds a static table of Job definitions from data/presets/jobs.json and serves lookups, random
 * picks and array copies from it. The constructor parses the file, turns each top-level JSON entry
 * into a Job keyed by that entry's own name, attaches its job_bonus values and stores it in the
 * shared map. Every static accessor reads that map, so the constructor must run before any of
 * them. Constructing again replaces both the map and the stored instance.
 */
package eu.valvavia.officemanagement101.character;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.file.FileManager;

public final class JobsLoader
{
    private static ObjectMap<String, Job> jobs;
    private static JobsLoader instance;
    
    public JobsLoader()
    {
        instance = this;
        
        JsonReader jsonReader = new JsonReader();
        JsonValue root = jsonReader.parse(FileManager.getFileHandle("data/presets/jobs.json"));
        
        JobsLoader.jobs = new ObjectMap<String, Job>();
        
        // Keys missing from an entry fall back to the defaults below, so an entry with only a name
        // gets base_wage 15, level_wage 1, min_perks 1 and max_perks 10.
        for (JsonValue job : root)
        {
            String name = job.getString("name", "");
            String taskName = job.getString("taskName", "");
            
            int baseWage = job.getInt("base_wage", 15);
            int levelWage = job.getInt("level_wage", 1);
            
            int baseProjectTaskPayment = job.getInt("base_project_task_payment", 2000);
            int levelProjectTaskPayment = job.getInt("level_project_task_payment", 500);
            
            int minPerks = job.getInt("min_perks", 1);
            int maxPerks = job.getInt("max_perks", 10);
            
            boolean special = job.getBoolean("special", false);
            
            Job currentJob = new Job(job.name, name, taskName, baseWage, levelWage, baseProjectTaskPayment, levelProjectTaskPayment, minPerks, maxPerks, special);
            
            if (job.hasChild("job_bonus"))
            {
                // Each child of job_bonus becomes one bonus: the key is the child's name and the
                // value is read as a byte.
                for (JsonValue jobJson : job.get("job_bonus"))
                {
                    currentJob.addJobBonus(jobJson.name(), jobJson.asByte());
                }
            }
            
            // If a later entry has the same key, it replaces the earlier one in the map.
            JobsLoader.jobs.put(job.name, currentJob);
        }
    }
    
    public static String getName(String keyName)
    {
        if (JobsLoader.jobs.containsKey(keyName))
        {
            return JobsLoader.jobs.get(keyName).getName();
        }
        else
        {
            // An unknown key yields an empty string rather than failing.
            return "";
        }
    }
    
    public static Job get(String keyName)
    {
        if (JobsLoader.jobs.containsKey(keyName))
        {
            return JobsLoader.jobs.get(keyName);
        }
        else
        {
            // Callers must handle null for an unknown key.
            return null;
        }
    }
    
    /**
     * Draws a job uniformly at random and draws again while the job is special. At least one
     * non-special job must be loaded, or the loop never ends.
     */
    public static Job getRandom()
    {
        Job[] jobs = toArray();
        Job job = null;
        
        while (job == null)
        {
            job = jobs[MathUtils.random(jobs.length - 1)];
            
            if (job.special)
            {
                job = null;
            }
        }
        
        return job;
    }
    
    /**
     * Copies the map's values into a new array sized to the map, in the map's iteration order.
     */
    public static Job[] toArray()
    {
        Job[] array = new Job[JobsLoader.jobs.size];
        int i = 0;
        
        for (Job job : JobsLoader.jobs.values())
        {
            array[i] = job;
            i++;
        }
        
        return array;
    }
    
    /**
     * Collects the non-special jobs into a typed Array first, because their count is unknown until
     * the pass ends. It then copies them into an array of exactly that size.
     */
    public static Job[] nonSpecialJobs()
    {
        Array<Job> arrayList = new Array<Job>(Job.class);
        Job[] array;
        int i = 0;
        
        for (Job job : JobsLoader.jobs.values())
            if (!job.special)
                arrayList.add(job);
        
        array = new Job[arrayList.size];
        
        for (Job job : arrayList)
        {
            array[i] = job;
            i++;
        }
        
        return array;
    }
    
    public static int length()
    {
        return JobsLoader.jobs.size;
    }
    
    public static JobsLoader getInstance()
    {
        return JobsLoader.instance;
    }
}
