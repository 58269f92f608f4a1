/*
 * Stores the trends of one in-game day, one Trend per AgeGroup in an array indexed by ordinal,
 * spanning 00:00 to 23:59 of that day. A period is either generated from scratch for a date or
 * built from the previous period, starting the day after its end and drifting each age group's
 * trend from the matching old one.
 */
package eu.valvavia.officemanagement101.product;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.datetime.GameDateTime;

/**
 * Single trend period
 */
public class TrendPeriod implements KryoSerializable {
	
	private Trend[] trends;

	public GameDateTime startDate;
	public GameDateTime endDate;

	/**
	 * Method for Kryo Initialization
	 */
	public TrendPeriod() {
	}

	/**
	 * Constructor
	 * 
	 * @param date
	 * @param productCategoryLoader
	 */
	public TrendPeriod(GameDateTime date, 
			ProductCategories productCategoryLoader) {
		startDate = new GameDateTime(date);
		startDate.setTime(0);
		
		endDate = new GameDateTime(date);
		endDate.setTime(23, 59);
		
		// Init trends
		trends = new Trend[AgeGroup.values().length];
		
		for (AgeGroup ageGroup : AgeGroup.values()) {
			// Every age group gets its own independently random trend.
			trends[ageGroup.ordinal()] = new Trend(productCategoryLoader);
		}
	}

	/**
	 * Constructor
	 * 
	 * @param previous
	 */
	public TrendPeriod(TrendPeriod previous) {
		startDate = new GameDateTime(previous.endDate);
		// The start moves one day past the previous end before its time is reset to 0, so
		// consecutive periods cover consecutive days.
		startDate.addDay();
		startDate.setTime(0);
		
		endDate = new GameDateTime(startDate);
		endDate.setTime(23, 59);
		
		// Init trends
		trends = new Trend[AgeGroup.values().length];
		
		for (AgeGroup ageGroup : AgeGroup.values()) {
			trends[ageGroup.ordinal()] = new Trend(previous.getTrend(ageGroup));
		}
	}

	/**
	 * Return Trend for age group
	 * 
	 * @param ageGroup
	 * @return
	 */
	public Trend getTrend(AgeGroup ageGroup) {
		return trends[ageGroup.ordinal()];
	}

	/**
	 * Return trend period as date range
	 * 
	 * @return
	 */
	public String toString() {
		return (startDate.getDate() + " - " + endDate.getDate());
	}

	@Override
	public void read(Kryo kryo, Input input) {
		// Fields are read in the same order write stores them, and any of them may come back null.
		startDate = kryo.readObjectOrNull(input, GameDateTime.class);
		endDate = kryo.readObjectOrNull(input, GameDateTime.class);
		trends = kryo.readObjectOrNull(input, Trend[].class);
	}

	@Override
	public void write(Kryo kryo, Output output) {
		kryo.writeObjectOrNull(output, startDate, GameDateTime.class);
		kryo.writeObjectOrNull(output, endDate, GameDateTime.class);
		kryo.writeObjectOrNull(output, trends, Trend[].class);
	}
}
