/*
 * Loads product categories from a JSON preset file, gives each one an icon cut from a sprite
 * sheet, and keeps them in a list that the chosen sorter can reorder. The constructor must run
 * first because it builds the icon table that LoadCategory indexes into; init then loads six fixed
 * category ids. Random product names come from each category's name list in the same JSON file
 * plus a fixed list of suffixes. Saving writes only category ids, so on reading every other
 * category field comes from the preset file, not the save.
 */
package eu.valvavia.officemanagement101.product;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.product.sorting.ProductCategorySorter;

/** Holds the loaded product categories */
public class ProductCategories implements KryoSerializable {
	/**
	 * Kept in load order until sort is called.
	 */
	public Array<ProductCategory> categories;
	private ProductCategorySorter currentSorter;

	private Texture iconsTexture;
	private TextureRegion[] iconsTextureRegion;
	private Array<String> nameSuffixes;

	/**
	 * Each call appends another six categories, so a second call would add duplicates, and get
	 * would return the first copy.
	 */
	public void init() {
		LoadCategory("phone");
		LoadCategory("tv");
		LoadCategory("microwave");
		LoadCategory("headphones");
		LoadCategory("speakers");
		LoadCategory("walkie_talkie");
	}

	/**
	 * Parses the whole preset file on every call. A missing "icon" key uses index 0 for both the
	 * stored icon id and the region lookup.
	 */
	public void LoadCategory(String id) {
		JsonValue json = new JsonReader().parse(FileManager.getFileHandle("data/presets/product_categories.json"));
		JsonValue categoryJson = json.get(id);
		ProductCategory category = new ProductCategory(id, //
				categoryJson.getString("name"), //
				categoryJson.getString("description"), //
				categoryJson.getInt("base_price"), //
				categoryJson.getInt("popularity"), //
				categoryJson.getInt("icon", 0), //
				iconsTextureRegion[categoryJson.getInt("icon", 0)]);
		categories.add(category);
	}

	/** Splits the icon sheet into 32x32 regions and sets up the name suffixes */
	public ProductCategories() {
		categories = new Array<ProductCategory>();
		currentSorter = ProductCategorySorter.PROJECT_SORTER_NAME;
		iconsTexture = FileManager.get("data/products/products.png", Texture.class);
		// Example: a 128x64 sheet gives 2 rows of 4 regions. That makes the table 2*4+1 = 9 slots,
		// so the last slot stays null, and row 1, column 2 lands at index 1*4+2 = 6.
		TextureRegion[][] tmp = TextureRegion.split(iconsTexture, 32, 32);
		iconsTextureRegion = new TextureRegion[tmp.length * tmp[0].length + 1];
		for (int i = 0; i < tmp.length; i++) {
			for (int j = 0; j < tmp[i].length; j++) {
				iconsTextureRegion[i * tmp[i].length + j] = tmp[i][j];
			}
		}
		nameSuffixes = new Array<String>(String.class);
		nameSuffixes.add("Ultra");
		nameSuffixes.add("Extra");
		nameSuffixes.add("Advanced");
		nameSuffixes.add("Upgrade");
		nameSuffixes.add("Premium");
		nameSuffixes.add("Standard");
		nameSuffixes.add("Pro");
		nameSuffixes.add("Lite");
		nameSuffixes.add("Next");
		nameSuffixes.add("Smart");
		nameSuffixes.add("Slim");
		nameSuffixes.add("Gen");
		nameSuffixes.add("One");
		nameSuffixes.add("X");
		nameSuffixes.add("Special");
	}

	/**
	 * Reads the category's "names" array from the preset file each time. MathUtils.random includes
	 * both ends, so every name can be picked; an empty array returns "".
	 */
	public String getRandomName(ProductCategory productCategory) {
		JsonValue json = new JsonReader().parse(FileManager.getFileHandle("data/presets/product_categories.json"));
		JsonValue categoryJson = json.get(productCategory.id);
		JsonValue namesJson = categoryJson.get("names");
		String[] names = namesJson.asStringArray();
		if (names.length > 0)
			return names[MathUtils.random(0, names.length - 1)];
		return "";
	}

	/**
	 * Picks one of the 15 suffixes from the constructor with equal chance.
	 */
	public String getRandomNameSuffix() {
		if (nameSuffixes != null && nameSuffixes.size > 0)
			return nameSuffixes.get(MathUtils.random(0, nameSuffixes.size - 1));
		return "";
	}

	/**
	 * Linear search that ignores case and returns the first match, or null when no id matches.
	 */
	public ProductCategory get(String id) {
		for (ProductCategory category : categories) {
			if (category.id.equalsIgnoreCase(id)) {
				return category;
			}
		}
		return null;
	}

	public void update(float delta) {
	}

	/**
	 * Sorts in place; setSorter alone does not reorder the list.
	 */
	public void sort() {
		categories.sort(currentSorter.getComparator());
	}

	public void setSorter(ProductCategorySorter sorter) {
		currentSorter = sorter;
	}

	public ProductCategorySorter getSorter() {
		return currentSorter;
	}

	public void dispose() {
	}

	@Override
	public void write(Kryo kryo, Output output) {
		// Only the count and the ids are written; read must consume them in this order.
		output.writeInt(categories.size);
		for (ProductCategory category : categories) {
			output.writeString(category.id);
		}

	}

	@Override
	public void read(Kryo kryo, Input input) {
		// Each id is reloaded from the preset file and appended after any categories already in
		// the list.
		int count = input.readInt();
		for (int i = 0; i < count; i++) {
			LoadCategory(input.readString());
		}
	}
}
