/*
 * Models a calendar of four seasons of 28 days each, holding a day (normally 1–28), a season index
 * (0–3) and a year in public fields. The day and season setters and the add/sub methods funnel
 * through setDay and setSeason, which carry overflow from days into seasons and from seasons into
 * years via addYear, so callers may pass out-of-range values such as day 0 or day 40. Formatting
 * methods pick translation keys from the static arrays by season or weekday index and pass them
 * through T.get. Ordering, equality, hashing and Kryo serialization all use the same three fields.
 */
package eu.valvavia.officemanagement101.datetime;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.i18n.T;

/**
 * An in-game date: day, season and year.
 *
 */
public class GameDate implements Comparable<GameDate>, KryoSerializable {

    /** 
     * Number of days in each season.
     */
    public static final byte DAYS_IN_SEASON = 28;
    /**
     * Number of seasons in a year.
     */
    public static final byte SEASONS_IN_YEAR = 4;

    /**
     * First season, rotating the game calendar. Betweeen winter and summer
     */
    public static final byte SEASONS_SPRING = 0;
    /**
     * Second season, rotating the game calendar. Between spring and autumn
     */
    public static final byte SEASONS_SUMMER = 1;
    /**
     * Third season, rotating the game calendar. Between summer and winter
     */
    public static final byte SEASONS_AUTUMN = 2;
    /**
     * Fourth season, rotating the game calendar. Between autumn and spring
     */
    public static final byte SEASONS_WINTER = 3;
    /**
     * List of the season name translation keys.
     */
    public static final String SEASONS[] = { "SEASON_SPRING",
                                             "SEASON_SUMMER",
                                             "SEASON_AUTUMN",
                                             "SEASON_WINTER"};

    /**
     * List of the short season name translation keys.
     */
    public static final String SEASONS_SHORT[] = { "SEASON_SPRING_SHORT",
                                                   "SEASON_SUMMER_SHORT",
                                                   "SEASON_AUTUMN_SHORT",
                                                   "SEASON_WINTER_SHORT"};

    /**
     * List of the seasons' IDs.
     */
    public static final String SEASON_IDS[] = {"spring", "summer", "autumn", "winter"};

    //First day of the week
    public static final byte DAY_OF_WEEK_MONDAY = 0;
    //Second day of the week
    public static final byte DAY_OF_WEEK_TUESDAY = 1;
    //Third day of the week
    public static final byte DAY_OF_WEEK_WEDNESDAY = 2;
    //Fourth day of the week
    public static final byte DAY_OF_WEEK_THURSDAY = 3;
    //Fifth day of the week
    public static final byte DAY_OF_WEEK_FRIDAY = 4;
    //Sixth day of the week
    public static final byte DAY_OF_WEEK_SATURDAY = 5;
    //Last day of the week
    public static final byte DAY_OF_WEEK_SUNDAY = 6;

    /**
     * Translation keys for short weekday names, indexed by getDayOfWeekInt; because a season has
     * 28 days, a multiple of 7, day 1 of every season maps to index 0, Monday.
     */
    public static final String DAYS_OF_WEEK_SHORT[] = {  "DAY_OF_THE_WEEK_MONDAY_SHORT",
                                                         "DAY_OF_THE_WEEK_TUESDAY_SHORT",
                                                         "DAY_OF_THE_WEEK_WEDNESDAY_SHORT",
                                                         "DAY_OF_THE_WEEK_THURSDAY_SHORT",
                                                         "DAY_OF_THE_WEEK_FRIDAY_SHORT",
                                                         "DAY_OF_THE_WEEK_SATURDAY_SHORT",
                                                         "DAY_OF_THE_WEEK_SUNDAY_SHORT"};

    /**
     * Full weekday name keys, indexed the same way as DAYS_OF_WEEK_SHORT.
     */
    public static final String DAYS_OF_WEEK[] = {   "DAY_OF_THE_WEEK_MONDAY",
                                                    "DAY_OF_THE_WEEK_TUESDAY",
                                                    "DAY_OF_THE_WEEK_WEDNESDAY",
                                                    "DAY_OF_THE_WEEK_THURSDAY",
                                                    "DAY_OF_THE_WEEK_FRIDAY",
                                                    "DAY_OF_THE_WEEK_SATURDAY",
                                                    "DAY_OF_THE_WEEK_SUNDAY"};

    //Day of the season (starting at 1)
    public int day;
    //Season of the year (starting at 0)
    public byte season;
    //Year (there's no starting point - 1 is the first year for convention)
    public int year;


    public GameDate(GameDate date)
    {
        // Goes through setDate rather than assigning fields, so the copy passes through the same
        // day normalization as any new date.
        this.setDate(date.day, date.season, date.year);
    }

    public GameDate(int day, byte season, int year)
    {
        this.setDate(day, season, year);
    }

    /**
     * The int overload lets callers pass a season without a cast; setDate narrows it to a byte
     * either way.
     */
    public GameDate(int day, int season, int year)
    {
        this.setDate(day, season, year);
    }

    public GameDate()
    {
        // The default date is day 1 of spring (season 0) in year 1.
        this(1, (byte)0, 1);
    }

    public String getShortDate()
    {
        return T.get("DATE_FORMAT_SHORT", T.get(SEASONS_SHORT[season]), day, year);
    }

    public String getShortDate(boolean showFirstYear)
    {
        // The year is hidden only for the first year and only when the caller asks; from year 2 on
        // it is always shown.
        if (!showFirstYear && year == 1)
        {
            return T.get("DATE_FORMAT_WITHOUT_YEAR_SHORT", T.get(SEASONS_SHORT[season]), day);
        }
        else
        {
            return T.get("DATE_FORMAT_SHORT", T.get(SEASONS_SHORT[season]), day, year);
        }
    }

    public String getDate()
    {
        return T.get("DATE_FORMAT", T.get(SEASONS[season]), day, year);
    }

    public String getDate(boolean showFirstYear)
    {
        if (!showFirstYear && year == 1)
        {
            return T.get("DATE_FORMAT_WITHOUT_YEAR", T.get(SEASONS[season]), day);
        }
        else
        {
            return getDate();
        }
    }

    public String getDay()
    {
        return Integer.toString(day);
    }

    public int getDayNumber()
    {
        return day;
    }

    public String getSeason()
    {
        return T.get(SEASONS[season]);
    }

    public String getSeasonId()
    {
        return SEASON_IDS[season];
    }

    public String getSeasonShort()
    {
        return T.get(SEASONS_SHORT[season]);
    }

    public int getSeasonNumber()
    {
        return season;
    }

    public int getYearNumber()
    {
        return year;
    }

    public String getSeasonWithYear(boolean showFirstYear)
    {
        // Unlike getDate(boolean), the year appears for any year above 1 or when showFirstYear is
        // set, so year 1, or any year below it, shows only the season name when the flag is false;
        // e.g. year 3 gives the season with its year.
        if (year > 1 || showFirstYear)
        {
            return T.get("DATE_FORMAT_SEASON_WITH_YEAR", T.get(SEASONS[season]), year);
        }
        else
        {
            return T.get(SEASONS[season]);
        }
    }

    public void setDate(int day, int season, int year)
    {
        this.day = day;
        this.season = (byte)season;
        this.year = year;
        // addDay(0) routes through setDay, which folds a day outside 1–28 into neighbouring
        // seasons and years; e.g. day 30 of season 3, year 1 becomes day 2 of season 0, year 2.
        this.addDay(0);//Adjust the date if needed
    }

    public void setDate(GameDate date)
    {
        this.setDate(date.day, date.season, date.year);
    }

    public void setDay(int day)
    {
        this.day = day;
        // Each pass moves one season forward and removes 28 days, so day 60 in season 0 ends as
        // day 4 in season 2; setSeason in turn rolls the year when the season passes 3.
        while (this.day > DAYS_IN_SEASON)
        {
            this.addSeason(1);
            this.day -= DAYS_IN_SEASON;
        }
        // Day 0 or below borrows a whole season, so day 0 of season 0, year 2 becomes day 28 of
        // season 3, year 1.
        while (this.day < 1)
        {
            this.subSeason(1);
            this.day += DAYS_IN_SEASON;
        }
    }

    public void addDay()
    {
        this.addDay(1);
    }

    public void addDay(int days)
    {
        this.setDay(day + days);
    }

    public void subDay()
    {
        this.addDay(-1);
    }

    public void subDay(int days)
    {
        this.addDay(-days);
    }

    public void setSeason(int season)
    {
        this.season = (byte)season;
        // Seasons wrap into years the same way: season 5 becomes season 1 of the next year, and
        // season -1 becomes season 3 of the previous year.
        while (this.season >= SEASONS_IN_YEAR)
        {
            this.addYear();
            this.season -= SEASONS_IN_YEAR;
        }
        while (this.season < 0)
        {
            this.subYear();
            this.season += SEASONS_IN_YEAR;
        }
    }

    public void addSeason()
    {
        this.addSeason(1);
    }

    public void addSeason(int seasons)
    {
        this.setSeason(season + seasons);
    }

    public void subSeason()
    {
        this.addSeason(-1);
    }

    public void subSeason(int seasons)
    {
        this.addSeason(-seasons);
    }

    public void setYear(int year)
    {
        // The year is stored as given, with no range check.
        this.year = year;
    }

    public void addYear()
    {
        this.addYear(1);
    }

    public void addYear(int years)
    {
        if (year + years < Integer.MAX_VALUE && year + years > Integer.MIN_VALUE)
        {
            year += years;
        }
        else if (year + years >= Integer.MAX_VALUE)
        {
            year = Integer.MAX_VALUE;
        }
        else
        {
            year = Integer.MIN_VALUE;
        }
    }

    public void subYear()
    {
        this.addYear(-1);
    }

    public void subYear(int years)
    {
        this.addYear(-years);
    }

    public String getDayOfWeek()
    {
        // The weekday is (day - 1) % 7, so days 1, 8, 15 and 22 are Mondays; this relies on day
        // being at least 1, as the day setters keep it.
        return T.get(DAYS_OF_WEEK[(day - 1) % 7]);
    }
    public String getDayOfWeekShort()
    {
        return T.get(DAYS_OF_WEEK_SHORT[(day - 1) % 7]);
    }

    public int getDayOfWeekInt()
    {
        //0 = monday, 1 = tuesday, 2 = wednesday, 3 = thursday, 4 = friday, 5 = saturday, 6 = sunday
        return (day - 1) % 7;
    }

    public boolean isWeekend()
    {
        // Saturday and Sunday are indices 5 and 6, so day 13 gives 12 % 7 = 5 and counts as
        // weekend, while day 15 gives 0.
        final int dayOfWeek = (day - 1) % 7;
        return dayOfWeek == DAY_OF_WEEK_SATURDAY || dayOfWeek == DAY_OF_WEEK_SUNDAY;
    }

    public long getTotalDays()
    {
        // Counts days from day 1 of spring in year 1, which gives 1; each year adds 112 days and
        // each season 28, so day 5 of season 1 in year 2 gives 112 + 28 + 5 = 145.
        return (((year - 1) * SEASONS_IN_YEAR * DAYS_IN_SEASON) + (season * DAYS_IN_SEASON) + day);
    }

    public int getYearDifference(GameDate gameDate)
    {
        // Positive when the given date's year is later than this one's, regardless of season and
        // day.
        return gameDate.year - year;
    }

    public String getId()
    {
        // Joins the raw numbers with hyphens, year first, so day 5 of summer in year 2 gives
        // "2-1-5"; the season appears as its index, not its name.
        return year + "-" + season + "-" + day;
    }

    public String toShortString()
    {
        return T.get("DATE_FORMAT_SHORT", T.get(SEASONS_SHORT[season]), day, year);
    }

    @Override
    public String toString() {
        return T.get("DATE_FORMAT", T.get(SEASONS[season]), day, year);
    }

    /**
     * Orders the later date first: negative when this date is later than the given one, positive
     * when it is earlier.
     */
    @Override
    public int compareTo(GameDate date) {
        // Fields are checked from most to least significant, so season matters only when the years
        // match, and day only when the seasons match too.
        if (date.year < this.year) {
            return -1;
        }
        else if (date.year > this.year) {
            return 1;
        }
        else {
            if (date.season < this.season) {
                return -1;
            }
            else if (date.season > this.season) {
                return 1;
            }
            else {
                if (date.day < this.day) {
                    return -1;
                }
                else if (date.day > this.day) {
                    return 1;
                }
                else {
                    return 0;
                }
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof GameDate)) {
            return false;
        }
        final GameDate date = (GameDate) obj;
        // Matches on all three fields, the same ones hashCode combines, so equal dates share a
        // hash.
        if (date.year == this.year && date.season == this.season && date.day == this.day) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        int hash = 1;
        // Multiplying by 31 between fields keeps their order significant, so day 1 of season 2 and
        // day 2 of season 1 hash differently.
        hash = hash * 31 + year;
        hash = hash * 31 + season;
        hash = hash * 31 + day;
        return hash;
    }

    @Override
    public void write(Kryo kryo, Output output) {
        // This field order is the stored format: read must take day, season and year back in the
        // same order and widths, int, byte, int.
        output.writeInt(day);
        output.writeByte(season);
        output.writeInt(year);
    }

    @Override
    public void read(Kryo kryo, Input input) {
        // Fields are assigned directly, bypassing setDate, so a stored date is restored exactly as
        // written.
        day = input.readInt();
        season = input.readByte();
        year = input.readInt();
    }
}
