/*
 * Records one period's income and expense rows, grouped by category, together with a running
 * company balance. add merges an entry into an existing row of its category when id, category and
 * related object type all match, or appends it otherwise, and moves the balance either way. The
 * id-and-name overloads first build the category's default finance object. getCategoryTotal and
 * getTotal build fresh summary rows by summing the stored rows and never store them. write and
 * read must keep the same field order: start date, end date, balance, category count, then
 * category and row list pairs.
 */
package eu.valvavia.officemanagement101.company;

import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.saving.SaveLoad;

public class FinancePeriod implements KryoSerializable{

	/**
	 * Stays null after the no-argument constructor until read assigns it, so add, get and the
	 * totals need the full constructor or read to have run first.
	 */
	private ObjectMap<FinanceCategory, Array<Finance>> finances;
	private long companyTotalMoney;
	public GameDateTime startDate;
	public GameDateTime endDate;
	
	/**
	 * Lets Kryo create the object before it calls read.
	 */
	public FinancePeriod() {
		
	}
	
	public FinancePeriod(GameDateTime startDate, GameDateTime endDate, long companyTotalFinances) {
		
		this.startDate = startDate;
		this.endDate = endDate;
		this.companyTotalMoney = companyTotalFinances;
		finances = new ObjectMap<>();
	}
	
	/**
	 * Records a single unit, amount 1.
	 */
	public void add(FinanceCategory category, FinanceObject financeObject, float plus, float minus) {
		add(category, financeObject, plus, minus, 1);
	}
	
	public void add(FinanceCategory category, FinanceObject financeObject, float plus, float minus, int amount) {
		
		if(!finances.containsKey(category)) {
			finances.put(category, new Array<Finance>());
		}
		
		Array<Finance> array = finances.get(category);
		Finance finance = new Finance(category, financeObject, plus, minus, amount);
		// The balance moves on every add, even when the entry merges into an existing row. The
		// float difference is truncated to long before it is added, so a balance of 100 plus 2.5
		// becomes 102.
		companyTotalMoney += (long) (plus - minus);
		boolean exists = false;
		
		// A row matches only if id, category and related object type all agree; the first match
		// takes in amount, plus and minus through its add methods, and the loop stops.
		for(Finance tmpFinance : array) {
			if(tmpFinance.getId().equals(finance.getId())) {
				if(tmpFinance.getCategory() == finance.getCategory()) {
					if(tmpFinance.getRelatedObjectType() == finance.getRelatedObjectType()) {
						tmpFinance.addAmount(amount);
						tmpFinance.addPlus(plus);
						tmpFinance.addMinus(minus);
						exists = true;
						break;
					}
				}
			}
		}
		
		// With no match, the Finance built above becomes a row of its own.
		if(!exists) {
			array.add(finance);
		}
		
	}
	
	public void add(FinanceCategory category, String id, String name, float plus, float minus) {
		add(category, id, name, plus, minus, 1);
	}
	
	public void add(FinanceCategory category, String id, String name, float plus, float minus, int amount) {
		add(category, category.getDefaultFinanceObject(id, name), plus, minus, amount);
	}
	
	/**
	 * A missing category first gets an empty list stored, so the caller always receives the live
	 * list held in the map, and changes to it change this period.
	 */
	public Array<Finance> get(FinanceCategory category) {
		
		if(!finances.containsKey(category)) {
			finances.put(category, new Array<Finance>());
		}
		
		return finances.get(category);
	}
	
	public Finance getCategoryTotal(String category) {
		return getCategoryTotal(FinanceCategory.get(category));
	}
	
	/**
	 * Sums amount, minus and plus of every row into a new row that starts at zero and is labeled
	 * with the category name and total title; an unknown or empty category yields all zeros and is
	 * left with an empty list in the map.
	 */
	public Finance getCategoryTotal(FinanceCategory category) {
		
		if(!finances.containsKey(category)) {
			finances.put(category, new Array<Finance>());
		}
		
		Array<Finance> array = finances.get(category);
		Finance finance = new Finance(category, new DefaultFinanceObject(category.name(), category.getTotalTitle()), 0, 0, 0);

		for(Finance tmpFinance : array) {
			finance.addAmount(tmpFinance.getAmount());
			finance.addMinus(tmpFinance.getMinus());
			finance.addPlus(tmpFinance.getPlus());
		}
		
		return finance;
	}
	
	/**
	 * Adds each category's total into one row labeled with OTHER's total title; the per-category
	 * calls add no keys, since each key already exists.
	 */
	public Finance getTotal() {
		
		Finance finance = new Finance(FinanceCategory.OTHER, 
				new DefaultFinanceObject(FinanceCategory.OTHER.name(), FinanceCategory.OTHER.getTotalTitle()), 0, 0, 0);
		
		for(FinanceCategory tmpCategory : finances.keys()) {
			Finance tmpFinance = getCategoryTotal(tmpCategory);
			finance.addAmount(tmpFinance.getAmount());
			finance.addMinus(tmpFinance.getMinus());
			finance.addPlus(tmpFinance.getPlus());
		}
		
		return finance;
	}
	
	public ObjectMap<FinanceCategory, Array<Finance>> getAll() {
		return finances;
	}
	
	public void setCompanyTotalMoney(long companyTotalMoney) {
		this.companyTotalMoney = companyTotalMoney;
	}
	
	public long getCompanyTotalMoney() {
		return companyTotalMoney;
	}
	
	@Override
	public String toString() {
		// A period that starts and ends on the same date shows that date once, otherwise "start -
		// end".
		if(startDate.getDate().equals(endDate.getDate())) {
			return startDate.getDate();
		} else {
			return startDate.getDate() + " - " + endDate.getDate();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void write(Kryo kryo, Output output) {
		kryo.writeObjectOrNull(output, startDate, GameDateTime.class);
		kryo.writeObjectOrNull(output, endDate, GameDateTime.class);
		output.writeLong(companyTotalMoney);
		
		output.writeInt(finances.size);
		for(FinanceCategory financeCategory : finances.keys()) {
			kryo.writeObjectOrNull(output, financeCategory, FinanceCategory.class);
			kryo.writeObjectOrNull(output, finances.get(financeCategory), Array.class);
			
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void read(Kryo kryo, Input input) {
		startDate = kryo.readObjectOrNull(input, GameDateTime.class);
		endDate = kryo.readObjectOrNull(input, GameDateTime.class);
		// Saves older than version 788 hold no balance, so it keeps its default of 0.
		if(SaveLoad.getVersion() >= 788) {
			companyTotalMoney = input.readLong();
		}
		// The map is rebuilt from scratch, replacing whatever the object held before.
		finances = new ObjectMap<>();
		
		int financesSize = input.readInt();
		for(int i = 0; i < financesSize; i++) {
			FinanceCategory financeCategory = kryo.readObjectOrNull(input, FinanceCategory.class);
			Array<Finance> financeArray = kryo.readObjectOrNull(input, Array.class);
			finances.put(financeCategory, financeArray);
		}
	}
	
	
}
