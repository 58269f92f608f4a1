/*
 * Loads icon categories from a JSON preset and cuts the shared icon sheet into 14×14 tiles stored
 * in one flat array. Each category keeps the tile at its icon index. All state is static: the
 * constructor builds the tiles before the categories, and later loadTexture calls rebuild the
 * tiles and rebind existing categories. Lookups by name return 0 or null for unknown names, and
 * drawables are created on first request and cached.
 */
package eu.valvavia.officemanagement101.icon;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.file.FileManager;

public final class IconCategoryLoader {

	public static JsonValue json;

	private static ObjectMap<String, IconCategory> categories;

	private static Texture iconsTexture;
	private static TextureRegion[] iconsTextureRegion;
	private static ObjectMap<String, TextureRegionDrawable> iconsTextureRegionDrawable;

	private static boolean needsLoading;

	/**
	 * loadTexture must run before the loop below, because each category takes its region from
	 * iconsTextureRegion. It also clears needsLoading, so the flag ends up false after
	 * construction.
	 */
	public IconCategoryLoader() {

		needsLoading = true;

		loadTexture();

		json = new JsonReader()
					.parse(FileManager.getFileHandle("data/presets/icons.json"));
		categories = new ObjectMap<String, IconCategory>();

		for (JsonValue bubbleCategory : json) {
			// Entries default to spritesheet "icons_default" and icon index 0 when those fields
			// are absent.
			categories.put(bubbleCategory.name, new IconCategory(bubbleCategory.name, bubbleCategory.getString("spritesheet", "icons_default"), bubbleCategory.getInt("icon", 0), iconsTextureRegion[bubbleCategory.getInt("icon", 0)]));
		}

	}

	public static void loadTexture() {

		needsLoading = false;

		iconsTextureRegionDrawable = new ObjectMap<String, TextureRegionDrawable>();

		iconsTexture = FileManager.get("data/spritesheets/icons_default.png", Texture.class);

		// A sheet 112 pixels wide and 56 high gives 4 rows of 8 tiles.
		TextureRegion[][] tmp = TextureRegion.split(iconsTexture, 14, 14);

		// The array has one slot more than the tile count, and that last slot stays null. For
		// example, 4×8 tiles give 33 slots, and index 32 is null.
		iconsTextureRegion = new TextureRegion[tmp.length * tmp[0].length + 1];

		for (int i = 0; i < tmp.length; i++) {
			for (int j = 0; j < tmp[i].length; j++) {
				// Tiles are flattened row by row, so in an 8-column sheet the tile at row 1,
				// column 2 lands at index 10.
				iconsTextureRegion[i * tmp[i].length + j] = tmp[i][j];
			}
		}

		// On the first call the categories map is still null. On a reload, each existing category
		// is pointed at its tile in the new sheet.
		if (categories != null) {

			for (String key : categories.keys()) {
				IconCategory category = categories.get(key);
				category.setTextureRegion(iconsTextureRegion[category.getIconNumber()]);
			}

		}

	}

	public static boolean needsLoading() {
		return needsLoading;
	}

	public static void setNeedsLoading() {
		needsLoading = true;
	}

	public static int getIconNumber(String iconCategory) {

		if (categories.containsKey(iconCategory)) {
			return categories.get(iconCategory).iconNumber;
		}
		return 0;

	}

	public static TextureRegion getIcon(String iconCategory) {

		if (categories.containsKey(iconCategory)) {
			return categories.get(iconCategory).getIcon();
		}
		return null;

	}

	public static TextureRegionDrawable getTextureRegionDrawable(String iconCategory) {

		// Blank or whitespace-only names yield null without touching either map.
		if (!iconCategory.trim().isEmpty()) {

			// The drawable cache is replaced on each loadTexture call, so drawables are rebuilt
			// from the current regions.
			if (iconsTextureRegionDrawable.containsKey(iconCategory)) {
				return iconsTextureRegionDrawable.get(iconCategory);
			} else if (categories.containsKey(iconCategory) && categories.get(iconCategory).getIcon() != null) {

				TextureRegionDrawable textureRegionDrawable = new TextureRegionDrawable(categories.get(iconCategory).getIcon());
				iconsTextureRegionDrawable.put(iconCategory, textureRegionDrawable);

				return textureRegionDrawable;

			}

		}

		return null;

	}

	/**
	 * Indices outside the array return null instead of throwing.
	 */
	public static TextureRegion getIcon(int number) {
		if (number >= 0 && number < iconsTextureRegion.length) {
			return iconsTextureRegion[number];
		} else {
			return null;
		}
	}

	public static IconCategory get(String iconCategory) {

		if (categories.containsKey(iconCategory)) {
			return categories.get(iconCategory);
		}

		return null;

	}

}
