/*
 * Holds one age group's taste: three preference weights for engineering, design and quality, plus
 * a popularity byte from 0 to 100 for each product category id. A trend is rolled fresh, built
 * from given weights, or derived from an older trend by small random drift.
 */
package eu.valvavia.officemanagement101.product;

import com.badlogic.gdx.math.MathUtils;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.ObjectMap;

/**
 * Single trend data
 */
public class Trend implements KryoSerializable {

	public static final int TREND_ENGINEERING = 0;
	public static final int TREND_DESIGN = 1;
	public static final int TREND_QUALITY = 2;

	public byte[] preferences;
	public ObjectMap<String, Byte> categoryPopularity;

	/**
	 * Method for Kryo Initialization
	 */
	public Trend() {
	}

	/**
	 * Trend constructor
	 */
	public Trend(ProductCategories productCategoryLoader) {
		// Generate preferences;
		preferences = new byte[3];

		// Choose preference
		for (int i = 0; i < 100; i++) {
			// Each of 100 draws adds one point to a random slot, so the three weights sum to 100
			// and each fits a byte.
			int preferedCategory = MathUtils.random(0, 2);
			preferences[preferedCategory]++;
		}

		initCategories(productCategoryLoader);
	}

	/**
	 * Trend constructor
	 */
	public Trend(byte engineering, byte design, byte quality, 
			ProductCategories productCategoryLoader) {
		// Generate preferences;
		preferences = new byte[3];

		// Weights are stored as given, with no check that they sum to 100.
		preferences[TREND_ENGINEERING] = engineering;
		preferences[TREND_DESIGN] = design;
		preferences[TREND_QUALITY] = quality;
		
		initCategories(productCategoryLoader);
	}
	
	/**
	 * Init category popularity
	 * @param productCategoryLoader 
	 */
	private void initCategories(ProductCategories productCategoryLoader) {
		categoryPopularity = new ObjectMap<String, Byte>();
		
		for (ProductCategory category : productCategoryLoader.categories){
			// Both bounds are rolled first, lower from 0 to 50 and upper from 50 to 100, so the
			// value stays in 0 to 100; for bounds 20 and 70 it lands in 20 to 70.
			categoryPopularity.put(
					category.id, 
					(byte)MathUtils.random(
							MathUtils.random(0, 50), 
							MathUtils.random(50, 100))); 
		}
	}

	/**
	 * Trend constructor. Uses one trend to generate another one
	 * @param old
	 */
	public Trend(Trend old) {
		// Generate preferences;
		preferences = new byte[3];

		// Get old preferences
		preferences[TREND_ENGINEERING] = old.preferences[TREND_ENGINEERING];
		preferences[TREND_DESIGN] = old.preferences[TREND_DESIGN];
		preferences[TREND_QUALITY] = old.preferences[TREND_QUALITY];

		// Change preferences
		for (int i = 0; i < 5; i++) {
			// Up to five times, a point moves from a random non-zero slot to a random slot, maybe
			// the same one; an empty pick is skipped, so the sum is kept and no weight goes
			// negative.
			int preferedCategory = MathUtils.random(0, 2);
			if (preferences[preferedCategory] > 0) {
				preferences[preferedCategory]--;

				preferedCategory = MathUtils.random(0, 2);
				preferences[preferedCategory]++;
			}
		}

		categoryPopularity = new ObjectMap<String, Byte>();
		for (String categoryId : old.categoryPopularity.keys()) {
			// Each category drifts by at most 5 within 0 to 100; an old value of 98 gives a new
			// one from 93 to 100.
			int b = MathUtils.random(
					MathUtils.clamp(old.categoryPopularity.get(categoryId) -5, 0, 100), 
					MathUtils.clamp(old.categoryPopularity.get(categoryId) +5, 0, 100));
			categoryPopularity.put(categoryId, (byte) b);
		}
	}

	/**
	 * Return engineering popularity for age group of this trend
	 * 
	 * @return
	 */
	public byte getEngineering() {
		return preferences[TREND_ENGINEERING];
	}

	/**
	 * Return design popularity for age group of this trend
	 * 
	 * @return
	 */
	public byte getDesign() {
		return preferences[TREND_DESIGN];
	}

	/**
	 * Return quality popularity for age group of this trend
	 * 
	 * @return
	 */
	public byte getQuality() {
		return preferences[TREND_QUALITY];
	}
	
	/**
	 * Return popularity of category
	 */
	public byte getCategoryPopularity(String categoryId) {
		// The categoryId must be a key of the map, since a missing key yields null and unboxing it
		// to byte throws NullPointerException.
		return categoryPopularity.get(categoryId);
	}

	@Override
	public void write(Kryo kryo, Output output) {
		output.writeInt(preferences.length);
		for (int i = 0; i < preferences.length; i++){
			output.writeByte(preferences[i]);
		}

		output.writeInt(categoryPopularity.size);
		for (String key : categoryPopularity.keys()){
			output.writeString(key);
			output.writeByte(categoryPopularity.get(key));
		}
	}

	@Override
	public void read(Kryo kryo, Input input) {
		// Reads in the order write emits: weight count and bytes, then entry count and key-byte
		// pairs.
		int prefSize = input.readInt();

		preferences = new byte[prefSize];
		for (int i = 0; i < prefSize; i++){
			preferences[i] = input.readByte();
		}
		
		int popSize = input.readInt();
		categoryPopularity = new ObjectMap<String, Byte>();
		for (int i = 0; i < popSize; i++){
			String key = input.readString();
			Byte value = input.readByte();
			categoryPopularity.put(key, value);
		}
	}
}
