/*
 * Keeps the customer pool size of each age group and the growing list of daily trend periods,
 * whose last entry is the current one. Sales code reads group sizes through getAgeGroupSize, and
 * update appends periods derived from the current one.
 */
package eu.valvavia.officemanagement101.product;

import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.datetime.MainDateTime;

/**
 * Trend data
 */
public class Trends implements KryoSerializable {
	
	public long[] ageGroupSizes;
	public Array<TrendPeriod> trendPeriods;
	
	/**
	 * Constructor
	 */
	public Trends() {
		ageGroupSizes = new long[AgeGroup.values().length];
		
		// Fixed pool sizes that add up to 10,000,000 potential customers across these groups.
		ageGroupSizes[AgeGroup.AGEGROUP_KIDS.ordinal()] = 2000000; 
		ageGroupSizes[AgeGroup.AGEGROUP_TEENS.ordinal()] = 2000000;
		ageGroupSizes[AgeGroup.AGEGROUP_YOUNG_ADULTS.ordinal()] = 2500000;
		ageGroupSizes[AgeGroup.AGEGROUP_MIDDLE_AGE.ordinal()] = 2000000;
		ageGroupSizes[AgeGroup.AGEGROUP_SENIORS.ordinal()] = 1500000;
		
		trendPeriods = new Array<TrendPeriod>();
		
		// Categories are loaded here so the first period can seed a popularity for every category
		// id.
		final ProductCategories productCategoryLoader = new ProductCategories();
		productCategoryLoader.init();
		
		// Add initial trend period
		trendPeriods.add(new TrendPeriod(MainDateTime.dateTime, 
				productCategoryLoader));
	}
	
	/**
	 * Update trends
	 * 
	 * @param delta
	 */
	public void update(float delta) {
		
		if (getCurrentTrendPeriod().endDate.compareTo(MainDateTime.dateTime) > 0) {
			// The new period starts the day after the current one ends and, being appended last,
			// becomes the current period.
			trendPeriods.add(new TrendPeriod(
					getCurrentTrendPeriod()));
		}
	}
	
	/**
	 * Return current trend period
	 * @return
	 */
	public TrendPeriod getCurrentTrendPeriod() {
		// Relies on trendPeriods being non-empty, which the constructor ensures by adding an
		// initial period.
		return trendPeriods.get(trendPeriods.size-1);
	}

	/**
	 * Return total potential customer amount in age group
	 * @param ageGroup
	 * @return
	 */
	public long getAgeGroupSize(AgeGroup ageGroup) {
		return ageGroupSizes[ageGroup.ordinal()];
	}

	@Override
	public void read(Kryo kryo, Input input) {
		ageGroupSizes = kryo.readObjectOrNull(input, long[].class);
		trendPeriods = kryo.readObjectOrNull(input, Array.class);
	}

	@Override
	public void write(Kryo kryo, Output output) {
		kryo.writeObjectOrNull(output, ageGroupSizes, long[].class);
		kryo.writeObjectOrNull(output, trendPeriods, Array.class);
	}
}
