package eu.valvavia.officemanagement101.product;

import com.badlogic.gdx.math.MathUtils;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.datetime.GameDateTime;

/**
 * Sales period
 */
public class SalesPeriod implements KryoSerializable {
	
	public GameDateTime startDate;
	public GameDateTime endDate;
	
	/**
	 * All three arrays are indexed by AgeGroup ordinal and have one slot per age group.
	 */
	private long[] reach;
	private byte[] popularity;
	private long[] amountSold;
	
	/**
	 * Method for Kryo Initialization
	 */
	public SalesPeriod() {
	}
	
	/**
	 * Constructor
	 */
	public SalesPeriod(GameDateTime date, Project project, Trends trends) {
		// A period covers a single day, from 00:00 to 23:59.
		startDate = new GameDateTime(date);
		startDate.setTime(0);
		
		endDate = new GameDateTime(date);
		endDate.setTime(23, 59);
		
		// Init arrays
		reach = new long[AgeGroup.values().length];
		for (AgeGroup group : AgeGroup.values()) {
			reach[group.ordinal()] = 0;
		}

		popularity = new byte[AgeGroup.values().length];
		for (AgeGroup group : AgeGroup.values()) {
			popularity[group.ordinal()] = 0;
		}
		
		amountSold = new long[AgeGroup.values().length];
		for (AgeGroup group : AgeGroup.values()) {
			amountSold[group.ordinal()] = 0;
		}
	}

	/**
	 * Constructor from another sales period
	 * @param previous
	 */
	public SalesPeriod(SalesPeriod previous, Project project, Trends trends) {
		startDate = new GameDateTime(previous.endDate);
		// The next period starts on the day after the previous one ends.
		startDate.addDay();
		startDate.setTime(0);
		
		endDate = new GameDateTime(startDate);
		endDate.setTime(23, 59);
		
		reach = new long[AgeGroup.values().length];
		for (AgeGroup group : AgeGroup.values()) {
			// Reach carries over from the previous day; popularity and sales start again from
			// zero.
			reach[group.ordinal()] = previous.getReach(group);
		}

		popularity = new byte[AgeGroup.values().length];
		for (AgeGroup group : AgeGroup.values()) {
			popularity[group.ordinal()] = 0;
			previous.getPopularity(group);
		}
		
		amountSold = new long[AgeGroup.values().length];
		for (AgeGroup group : AgeGroup.values()) {
			amountSold[group.ordinal()] = 0;
		}
	}
	
	/**
	 * Adds reach within age group
	 * @param ageGroup
	 * @param trends
	 * @param popularity
	 * @return
	 */
	public long addReach(AgeGroup ageGroup, Trends trends, float popularity) {
		// Example with group size 2,000,000 and popularity 50: while reach is at most 20,000 (1%),
		// 2,000,000 / round(1000/50) = 100,000 are added. Between 1% and half, reach / 2 is added.
		// Above half, the still unaware part / 2 is added.
		long ageGroupMultiplied = trends.getAgeGroupSize(ageGroup);
		long addAmount = 0;
		
		// If nobody is aware of the product
		if (getReach(ageGroup) <= ageGroupMultiplied / 100) {
			
			// And groups size is over 100 people
			if (ageGroupMultiplied > 100) {
				// Calculate small number of first customers from age group based on popularity
				addAmount = ageGroupMultiplied / MathUtils.round(1000f / popularity);
			}
			
			// And ageGroup size is from 10 to 100 people
			else if (ageGroupMultiplied > 10){
				// Calculate small number of first customers from age group based on popularity
				addAmount = ageGroupMultiplied / MathUtils.round(100f / popularity);
			}
			
			// And ageGroup size < 10
			else{
				// All in one go
				addAmount = ageGroupMultiplied;
			}
		}
		
		// If reach smaller that half of age group
		else if (getReach(ageGroup) < ageGroupMultiplied / 2) {
			// Add amount acording to current popularity
			addAmount = getReach(ageGroup) / MathUtils.round(100f / popularity);
		}
		
		// If reach bigger that half of the group
		else {
			
			// If not all are aware of it
			if (reach[ageGroup.ordinal()] < ageGroupMultiplied) {
				// Add amount acording to current popularity
				addAmount = (ageGroupMultiplied - getReach(ageGroup)) / MathUtils.round(100f / popularity);
			}
		}

		// Add or remove a bit randomness (5%)
		long deviation = addAmount / 20;
		// Deviation is capped at Integer.MAX_VALUE.
		if (deviation >= Integer.MAX_VALUE) {
			deviation = Integer.MAX_VALUE;
		}
		// Shifts the amount by up to ±5%, e.g. 100,000 gives between 95,000 and 105,000.
		addAmount += MathUtils.random(-deviation, deviation);
		
		// Add reach
		reach[ageGroup.ordinal()] += addAmount;
		
		// Check if it's not above age group max
		if (reach[ageGroup.ordinal()] > ageGroupMultiplied) {
			reach[ageGroup.ordinal()] = ageGroupMultiplied;
		}

		return getReach(ageGroup);
	}
	
	/**
	 * Return reach within specified age group
	 * @param ageGroup
	 * @return
	 */
	public long getReach(AgeGroup ageGroup) {
		return reach[ageGroup.ordinal()];
	}

	/**
	 * Return popularity by specified age group
	 * @param ageGroup
	 * @return
	 */
	public byte getPopularity(AgeGroup ageGroup) {
		return popularity[ageGroup.ordinal()];
	}

	/**
	 * Return amount sold within specified period
	 * @param ageGroup
	 * @return
	 */
	public long getAmountSold(AgeGroup ageGroup) {
		return amountSold[ageGroup.ordinal()];
	}
	
	/**
	 * Return total amount sold
	 * @return
	 */
	public long getTotalAmountSold() {
		long totalAmount = 0;
		
		for (AgeGroup ageGroup : AgeGroup.values()) {
			totalAmount += amountSold[ageGroup.ordinal()];
		}
		
		return totalAmount;
	}
	
	/**
	 * Add sales for hour
	 * @param project
	 * @param company
	 */
	public long[] addHourlySales(Project project, Company company) {
		long[] soldInHour = new long[AgeGroup.values().length];
		
		// Count popularity and reach of every age group to get amount sold in an hour
		for (AgeGroup ageGroup : AgeGroup.values()) {
			// Example: popularity 50 and reach 2,000,000 give 100,000,000 / 240,000 (100 * 60 *
			// 40), so 416 sales an hour.
			long yearlySales = getPopularity(ageGroup) * getReach(ageGroup);
			long hourlySales = MathUtils.floor(yearlySales / (100L * 60 * 40));
		
			// Generate some randomness (5%)
			float deviation = MathUtils.round(hourlySales / 20f);
			
			if (deviation >= Integer.MAX_VALUE) {
				deviation = Integer.MAX_VALUE;
			}
			else if (hourlySales > 0 && deviation < 1) {
				deviation = 1f;
			}
			
			hourlySales += MathUtils.random(-deviation, deviation);
			
			// Check for negative values
			if (hourlySales < 0) {
				hourlySales = 0;
			}
			
			// Add to result table and to project stats
			soldInHour[ageGroup.ordinal()] = hourlySales;
			amountSold[ageGroup.ordinal()] += hourlySales;
		}
		
		return soldInHour;
	}
	
	/**
	 * Return sales period as date range
	 * @return
	 */
	public String toString() {
		return (startDate.getDate() + " - " + endDate.getDate());
	}

	@Override
	public void write(Kryo kryo, Output output) {
		// Each array is written with its length first, then both dates; read() must keep this
		// order.
		output.writeInt(reach.length);
		for (int i = 0; i < reach.length; i++){
			output.writeLong(reach[i]);
		}

		output.writeInt(popularity.length);
		for (int i = 0; i < popularity.length; i++){
			output.writeByte(popularity[i]);
		}

		output.writeInt(amountSold.length);
		for (int i = 0; i < amountSold.length; i++){
			output.writeLong(amountSold[i]);
		}

		kryo.writeObject(output, startDate);
		kryo.writeObject(output, endDate);
	}

	@Override
	public void read(Kryo kryo, Input input) {
		reach = new long[input.readInt()];
		for (int i = 0; i < reach.length; i++){
			reach[i] = input.readLong();
		}

		popularity = new byte[input.readInt()];
		for (int i = 0; i < popularity.length; i++){
			popularity[i] = input.readByte();
		}

		amountSold = new long[input.readInt()];
		for (int i = 0; i < amountSold.length; i++){
			amountSold[i] = input.readLong();
		}

		startDate = kryo.readObject(input, GameDateTime.class);
		endDate = kryo.readObject(input, GameDateTime.class);
	}
}
