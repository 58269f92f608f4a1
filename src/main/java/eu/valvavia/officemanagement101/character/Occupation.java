/*
 * Tracks a character's level and experience in one job, with the threshold for each level held in
 * a shared table. Experience comes in through addExperience, scaled by the character's perks.
 * canLevelUp compares it to the threshold for the current level, and addLevel spends that
 * threshold and raises the level. Serialization stores only the job's id and looks it up through
 * JobsLoader on read, so jobs must be loaded before saved data is read.
 */
package eu.valvavia.officemanagement101.character;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.i18n.T;

public class Occupation implements KryoSerializable
{
    /**
     * Entry level - 1 is the experience needed to leave that level. The trailing 0 belongs to
     * level 10, the cap that MAX_LEVEL takes from the array length.
     */
    public static final int[] EXPERIENCE_NEXT_LEVEL = {25, 50, 100, 250, 500, 1000, 2500, 5000, 10000, 0};
    public static final int MAX_LEVEL = Occupation.EXPERIENCE_NEXT_LEVEL.length;
    
    public Job job;
    public byte level;
    public int experience;
    
    public Occupation()
    {
        
    }
    
    public Occupation(Job job, byte level)
    {
        this.job = job;
        this.level = level;
        this.experience = 0;
    }
    
    public Occupation(Occupation occupation)
    {
        this.job = occupation.job;
        this.level = occupation.level;
        this.experience = occupation.experience;
    }
    
    @Override
    public String toString()
    {
        return T.get("CHARACTER_OCCUPATION_STRING", this.level, this.job.toString());
    }
    
    public String shortString()
    {
        return T.get("CHARACTER_OCCUPATION_SHORT_STRING", this.level, this.job.toString());
    }
    
    public int getLevel()
    {
        return this.level;
    }
    
    /**
     * Spends the threshold and keeps the remainder. Example: at level 1 with 30 experience, 25 is
     * subtracted, leaving 5, and the level becomes 2. Returns the level whether or not it rose.
     */
    public int addLevel()
    {
        if (canLevelUp())
        {
            this.experience -= EXPERIENCE_NEXT_LEVEL[this.level - 1];
            
            if (this.experience < 0)
            {
                this.experience = 0;
            }
            
            this.level++;
        }
        
        return this.level;
    }
    
    /**
     * Levels start at 1, since every lookup reads entry level - 1. Returns false at MAX_LEVEL or
     * while experience is below the current threshold.
     */
    public boolean canLevelUp()
    {
        if (this.level >= MAX_LEVEL || this.experience < EXPERIENCE_NEXT_LEVEL[this.level - 1])
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Each perk scales the running value, so bonuses compound and each step truncates: 10 with two
     * perks of 0.5 gives 15, then 22. At the final level the threshold is 0, so experience is
     * reset to 0 and the unscaled value is returned.
     */
    public int addExperience(int value, GameCharacter character)
    {
        if (EXPERIENCE_NEXT_LEVEL[this.level - 1] > 0)
        {
            for (Perk perk : character.getPerks())
            {
                value = (int)(value + value * perk.xpGainModifier);
            }
            
            this.experience += value;
        }
        else
        {
            this.experience = 0;
        }
        
        return value;
    }
    
    public int getExperience()
    {
        return this.experience;
    }
    
    @Override
    public void write(Kryo kryo, Output output)
    {
        output.writeString(this.job.id);
        output.writeByte(this.level);
        output.writeInt(this.experience);
    }
    
    @Override
    public void read(Kryo kryo, Input input)
    {
        String jobId = input.readString();
        // An id with no loaded job leaves job null.
        this.job = JobsLoader.get(jobId);
        this.level = input.readByte();
        this.experience = input.readInt();
    }
}
