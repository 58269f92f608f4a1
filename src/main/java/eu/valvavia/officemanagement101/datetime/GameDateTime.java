/*
 * Adds a time of day to GameDate as a count of minutes since midnight, kept within 0–1439 by
 * moving whole days into the inherited date through addDay and subDay. The time, hour and minute
 * setters all recompute the minute count and then run the same two wrap loops, so out-of-range
 * input such as hour 25 moves the date forward. Display methods split the count into hours and
 * minutes for 24-hour or 12-hour output chosen by Settings.timeFormat24h, and the shader methods
 * turn the hour into a lighting colour that fades between night and day. Ordering, equality,
 * hashing and Kryo serialization extend the parent's with the minute count.
 */
package eu.valvavia.officemanagement101.datetime;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.settings.Settings;

/**
 * An in-game date with a time of day, stored as minutes since midnight.
 *
 */
public class GameDateTime extends GameDate {

    //Current minute of the day
    private int totalMinutes;

    public GameDateTime(GameDate date)
    {
        setDate(date.day, date.season, date.year);
        // A date alone becomes midnight of that day.
        setTime(0, 0);
    }

    public GameDateTime(GameDate date, int hour, int minute)
    {
        setDate(date.day, date.season, date.year);
        setTime(hour, minute);
    }

    public GameDateTime(GameDateTime time)
    {
        setDate(time.day, time.season, time.year);
        // Copies the raw minute count; because the source already holds a value within 0–1439, no
        // day rollover occurs.
        setTime(time.totalMinutes);
    }

    public GameDateTime(int day, byte season, int year)
    {
        setDate(day, season, year);
        // Dates built from day, season and year alone start at 08:00, unlike the GameDate-based
        // constructor, which uses midnight.
        setTime(8, 0);
    }

    public GameDateTime(int day, byte season, int year, int hour, int minutes)
    {
        this.setDateTime(day, season, year, hour, minutes);
    }

    public GameDateTime(int day, int season, int year, int hour, int minutes)
    {
        this.setDateTime(day, (byte) season, year, hour, minutes);
    }

    public GameDateTime()
    {
        // So the default is 08:00 on day 1 of spring, year 1.
        this(1, (byte)0, 1);
    }

    public void setDateTime(int day, int season, int year, int hour, int minutes)
    {
        setDate(day, season, year);
        setTime(hour, minutes);
    }

    public void setTime(int hour, int minutes)
    {
        //Sets the game clock's time (hours and minutes) by translating them into total minutes
        totalMinutes = (hour * 60) + minutes;
        // Whole days are moved out of the minute count: hour 25, minute 30 gives 1530 minutes, one
        // addDay, and 01:30 on the next day.
        while (totalMinutes >= 1440)
        {
            addDay();
            totalMinutes -= 1440;
        }
        // Negative times borrow days: hour -1 becomes 23:00 on the previous day.
        while (totalMinutes < 0)
        {
            subDay();
            totalMinutes += 1440;
        }
    }

    public void setTime(int totalMinutes)
    {
        this.totalMinutes = totalMinutes;
        while (this.totalMinutes >= 1440) {
            addDay();
            this.totalMinutes -= 1440;
        }
        while (this.totalMinutes < 0) {
            subDay();
            this.totalMinutes += 1440;
        }
    }

    public String getTime()
    {
        return this.getTime(true);
    }

    public String getTime(boolean rounded)
    {
        int minutes;
        if (rounded)
        {
            minutes = getMinutesRounded();
        }
        else
        {
            minutes = getMinutes();
        }
        // In 12-hour mode hour 0 prints as 12 AM, hour 12 as 12 PM, and hours 13–23 drop 12, so
        // 15:05 prints as 3 PM with 5 minutes; getTime() without arguments uses the rounded
        // minutes.
        if (Settings.timeFormat24h)
        {
            return T.get("TIME_FORMAT_STRING_24H", getHour(), minutes);
        }
        else if (getHour() == 0)
        {
            return T.get("TIME_FORMAT_STRING_AM", 12, minutes);
        }
        else if (getHour() == 12)
        {
            return T.get("TIME_FORMAT_STRING_PM", getHour(), minutes);
        }
        else if (getHour() < 12)
        {
            return T.get("TIME_FORMAT_STRING_AM", getHour(), minutes);
        }
        else
        {
            return T.get("TIME_FORMAT_STRING_PM", getHour() - 12, minutes);
        }
    }

    public void setHour(int hour)
    {
        // Keeps the current minute and replaces only the hour; hour 24 or above carries into the
        // next day.
        final int minutes = totalMinutes % 60;
        totalMinutes = (hour * 60) + minutes;
        while (totalMinutes >= 1440)
        {
            addDay();
            totalMinutes -= 1440;
        }
        while (totalMinutes < 0)
        {
            subDay();
            totalMinutes += 1440;
        }
    }

    public int getHour()
    {
        return totalMinutes / 60;
    }

    public int getHourFirstDigit()
    {
        if (Settings.timeFormat24h)
        {
            // Integer division by 600 gives the tens digit of the 24-hour clock, e.g. 14:30 is 870
            // minutes, giving 1.
            return MathUtils.floor(totalMinutes / 600);
        }
        else if (getHour() == 0 || getHour() == 12)
        {
            // In 12-hour mode, midnight and noon give 1 (for "12"), hours 10, 11, 22 and 23 also
            // give 1, and every other hour gives 10 rather than a single digit.
            return 1;
        }
        else
        {
            if (getHour() % 12 < 10)
            {
                return 10;
            }
            else
            {
                return 1;
            }
        }
    }

    public int getHourSecondDigit()
    {
        if (Settings.timeFormat24h)
        {
            // The 24-hour units digit, e.g. 14 gives 4; in 12-hour mode 0 and 12 give 2 for "12",
            // and other hours use hour mod 12, so 13 gives 1 and 22 gives 0.
            return (totalMinutes / 60) % 10;
        }
        else if (getHour() == 0 || getHour() == 12)
        {
            return 2;
        }
        else
        {
            return ((totalMinutes / 60) % 12) % 10;
        }
    }

    public boolean isAm()
    {
        return (getHour() < 12);
    }

    public boolean isPm()
    {
        return (getHour() >= 12);
    }

    public int getAmPm()
    {
        // 0 marks 24-hour mode, where no suffix applies; otherwise 1 means AM and 2 means PM.
        if (Settings.timeFormat24h)
            return 0;
        else
            if (isAm())
            {
                return 1;
            }
            else
            {
                return 2;
            }
    }

    public void setMinutes(int minutes)
    {
        // Keeps the hour and replaces the minute, so setMinutes(75) at 10:20 gives 11:15.
        final int hour = totalMinutes / 60;
        totalMinutes = (hour * 60) + minutes;
        while (totalMinutes >= 1440)
        {
            addDay();
            totalMinutes -= 1440;
        }
        while (totalMinutes < 0)
        {
            subDay();
            totalMinutes += 1440;
        }
    }

    public int getMinutes()
    {
        return totalMinutes % 60;
    }

    public int getMinutesRounded()
    {
        // Integer division truncates before rounding, so minutes snap down to a quarter hour: 14
        // gives 0, 44 gives 30, 59 gives 45.
        return Math.round((totalMinutes % 60) / 15) * 15;
    }

    public int getMinutesRoundedFirstDigit()
    {
        // Splits the rounded minutes into two digits, e.g. 45 gives 4 and 5.
        return MathUtils.floor(getMinutesRounded() / 10);
    }

    public int getMinutesRoundedSecondDigit()
    {
        return (getMinutesRounded() % 10);
    }

    /**
     * Weights day, season plus one and year by their minute spans without subtracting the first
     * day or year, so midnight on day 1 of spring, year 1 gives 1440 + 40320 + 161280 = 203040;
     * its values do not line up with getTotalMinutes.
     */
    public int getTimeInMinutes()
    {
        //1440 minutes in a day
        //40320 minutes in a season (1440 * 28)
        //161280 minutes in a year (40320 * 4)
        return (totalMinutes +
                (1440 * day) +
                (40320 * (season + 1)) +
                (161280 * year));
    }

    public void addMinutes()
    {
        this.addMinutes(1);
    }

    public void addMinutes(int minutes)
    {
        // Adds first and then wraps, so adding 1500 minutes at 23:00 gives 2880, two addDay calls
        // and 00:00 two days later.
        totalMinutes += minutes;
        while (totalMinutes >= 1440)
        {
            addDay();
            totalMinutes -= 1440;
        }
        while (totalMinutes < 0) {
            subDay();
            totalMinutes += 1440;
        }
    }

    public void subMinutes()
    {
        this.addMinutes(-1);
    }

    public void subMinutes(int minutes)
    {
        this.addMinutes(-minutes);
    }

    public int getTotalMinutes()
    {
        // Counts minutes from midnight on day 1 of spring, year 1, which gives 0; 08:30 on day 2
        // gives 510 + 1440 = 1950.
        return totalMinutes + ((day - 1) * 1440) + (season * 40320) + ((year - 1) * 161280);
    }

    public long getMinuteDifference(GameDateTime gameDate)
    {
        // Positive when the given date-time is later than this one.
        return gameDate.getTotalMinutes() - getTotalMinutes();
    }

    /**
     * The colour is scaled by shaderPercentage / 66, clamped to 0–1, so 33 halves it and anything
     * from 66 up leaves it at full strength.
     */
    public Vector3 getShaderColorVector(int shaderPercentage)
    {
        //Set the shaders
        float shaderMultiplier = MathUtils.clamp(shaderPercentage / 66f, 0, 1);
        Vector3 vector = new Vector3(1f, 1f, 1f);
        // Hours 9 to 19 keep full white (1, 1, 1); hours 8 and 20 blend between white and the
        // night grey over the hour, and all other hours use the grey.
        if (getHour() >= 8 && getHour() <= 20)
        {
            //Daytime - fade from grey in the mornings
            //(0.3f, 0.3f, 0.4f) is the midnight colour
            //Returns light colour closer to 1f, when it gets close to being day time.
            if (getHour() == 8)
            {
                // At 08:30 red and green are 30 * 0.7 / 60 + 0.3 = 0.65 and blue is 30 * 0.6 / 60
                // + 0.4 = 0.7; at 08:59 all three are close to 1.
                vector = new Vector3((getMinutes() * 0.7f / 60f) + 0.3f, (getMinutes() * 0.7f / 60f) + 0.3f, (getMinutes() * 0.6f / 60f) + 0.4f);
            }
            //Or fading to midnight in the evenings
            else if (getHour() == 20)
            {
                // Mirrors the morning fade: 20:00 starts at white and 20:59 is close to the grey.
                vector = new Vector3(((60 - getMinutes()) * 0.7f / 60f) + 0.3f, ((60 - getMinutes()) * 0.7f / 60f) + 0.3f, ((60 - getMinutes()) * 0.6f / 60f) + 0.4f);
            }
        }
        else
        {
            //Nighttime - use grey
            vector = new Vector3(0.3f, 0.3f, 0.4f);
        }
        vector.x *= shaderMultiplier;
        vector.y *= shaderMultiplier;
        vector.z *= shaderMultiplier;
        return vector;
    }

    public Color getShaderColor() {
        // The float literal 1f selects the alpha overload, so this returns the colour at
        // percentage 100 with alpha 1.
        return getShaderColor(1f);
    }

    public Color getShaderColor(int shaderPercentage) {
        Vector3 vector = getShaderColorVector(shaderPercentage);
        return new Color(vector.x, vector.y, vector.z, 1f);
    }

    public Color getShaderColor(float alpha) {
        Vector3 vector = getShaderColorVector(100);
        return new Color(vector.x, vector.y, vector.z, alpha);
    }

    public float getShaderIntensity()
    {
        return 1f;
    }

    public int getShaderPercentage()
    {
        if (getHour() >= 8 && getHour() <= 20)
        {
            if (getHour() == 8)
            {
                // Falls from 100 at 08:00 to 2 at 08:59, each minute being worth 5/3 of a point;
                // e.g. 08:30 gives 100 - 50 = 50.
                return 100 - MathUtils.round(getMinutes() * 5f / 3f);
            }
            else if (getHour() == 20)
            {
                // Rises from 0 at 20:00 to 98 at 20:59, the reverse of the morning ramp; hours 9
                // to 19 give 0, and every hour outside 8–20 gives 100.
                return MathUtils.round(getMinutes() * 5f / 3f);
            }
            else
            {
                return 0;
            }
        }
        else
        {
            return 100;
        }
    }

    @Override
    public String getId()
    {
        // Appends the hour and minute without padding, so 08:05 on day 5 of summer, year 2 gives
        // "2-1-5-8-5".
        return super.getId() + "-" + getHour() + "-" + getMinutes();
    }

    @Override
    public String toShortString() {
        return T.get("DATE_TIME_FORMAT_SHORT", T.get(SEASONS_SHORT[season]), day, year, this.getTime(false));
    }

    @Override
    public String toString() {
        return T.get("DATE_TIME_FORMAT", T.get(SEASONS[season]), day, year, this.getTime(false));
    }


    @Override
    public int compareTo(GameDate date) {
        // The date fields decide first; the minute count only breaks ties on the same day, keeping
        // the parent's later-first ordering.
        int comparator = super.compareTo(date);
        if (comparator == 0) {
            GameDateTime dateTime = null;
            if (date instanceof GameDateTime) {
                dateTime = (GameDateTime) date;
            }
            else {
                // A plain GameDate is treated as midnight, so on the same day it counts as earlier
                // than any later time of this object.
                dateTime = new GameDateTime(date);
            }
            if (dateTime.totalMinutes < this.totalMinutes) {
                return -1;
            }
            else if (dateTime.totalMinutes > this.totalMinutes) {
                return 1;
            }
            return 0;
        }
        else {
            return comparator;
        }
    }

    /**
     * Checks whether the given object is a GameDateTime at the same time as
     * this one.
     * 
     * @param obj
     *          The object to compare with.
     * @return
     *          Returns true only if <code>obj</code> is a GameDateTime with
     *          the same year, season, day and minute of the day.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        else if (!(obj instanceof GameDateTime)) {
            return false;
        }
        else {
            GameDateTime date = (GameDateTime) obj;
            // Compares the minute count on top of the date fields; hashCode mixes the same four
            // values.
            if (date.year == this.year && date.season == this.season && date.day == this.day && date.totalMinutes == this.totalMinutes) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        int hash = 1;
        hash = hash * 31 + year;
        hash = hash * 31 + season;
        hash = hash * 31 + day;
        hash = hash * 31 + totalMinutes;
        return hash;
    }

    @Override
    public void write(Kryo kryo, Output output) {
        // Parent fields are written first and the minutes last; read must follow that same order.
        super.write(kryo, output);
        output.writeInt(totalMinutes);
    }

    @Override
    public void read(Kryo kryo, Input input) {
        super.read(kryo, input);
        totalMinutes = input.readInt();
    }
}
