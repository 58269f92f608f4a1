/*
 * Builds the upgrade catalogue on construction. The constructor parses data/presets/upgrades.json
 * and slices the upgrades spritesheet into 32x32 icon cells. load then turns each top-level JSON
 * entry into an UpgradeCategory plus an ordered map of that category's upgrades keyed by id.
 * Lookups go by category name first, then by upgrade id. Calling load again rebuilds both maps
 * from the already parsed JSON and the same icon cells.
 */
package eu.valvavia.officemanagement101.upgrade;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.OrderedMap;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.file.FileManager;

/**
 * Manage upgrades
 */
public class UpgradeLoader {

    /**
     * Category name to that category's upgrades in JSON order; category order itself is kept by
     * categories.
     */
    private ObjectMap<String, OrderedMap<String, Upgrade>> upgrades;
    private OrderedMap<String, UpgradeCategory> categories;
    private JsonValue json;

    private Texture texture;
    private TextureRegion[] textureRegion;

    public UpgradeLoader() {
        json = (new JsonReader()).parse(FileManager.getFileHandle("data/presets/upgrades.json"));

        texture = FileManager.get("data/spritesheets/upgrades.png", Texture.class);
        // split keeps only whole cells, e.g. a 128x64 sheet gives 2 rows of 4, flattened row by
        // row so row 1, column 2 lands at index 1*4+2 = 6.
        TextureRegion[][] tmpTextureRegion = TextureRegion.split(texture, 32, 32);
        textureRegion = new TextureRegion[tmpTextureRegion.length * tmpTextureRegion[0].length];
        for (int y = 0; y < tmpTextureRegion.length; y++) {
            for (int x = 0; x < tmpTextureRegion[0].length; x++) {
                textureRegion[y*tmpTextureRegion[y].length+x] = tmpTextureRegion[y][x];
            }
        }

        load();
    }

    public void load() {
        // New maps on each call, so load replaces the previous contents rather than merging into
        // them.
        this.categories = new OrderedMap<>();
        this.upgrades = new ObjectMap<>();
        // Each child of the JSON root is a category keyed by its name; a missing name falls back
        // to that key and a missing enabled flag falls back to true.
        for(JsonValue cat: json) {
            // categories
            this.categories.put(
                    cat.name,
                    new UpgradeCategory(
                            cat.name,
                            cat.getString("name", cat.name),
                            cat.getBoolean("enabled", true)
                    )
            );
            // upgrades
            OrderedMap<String, Upgrade> _upgrades = new OrderedMap<>();
            // A category without an upgrades entry still gets an empty map, so getUpgrade returns
            // null and getUpgrades returns an empty array for it.
            if (cat.has("upgrades")) {
                for (JsonValue upg : cat.get("upgrades")) {

                    Array<String> prerequisites = new Array<>(String.class);
                    // Prerequisites may be a JSON array or a single string; any other type, or no
                    // entry, leaves the list empty, which meetsPrerequisites treats as satisfied.
                    if (upg.has("prerequisites")) {
                        JsonValue prerequisitesJson = upg.get("prerequisites");
                        if (prerequisitesJson.isArray()) {
                            for (String prerequisite: prerequisitesJson.asStringArray()) {
                                prerequisites.add(prerequisite);
                            }
                        } else if (prerequisitesJson.isString()) {
                            prerequisites.add(prerequisitesJson.asString());
                        }
                    }

                    // A repeated id within a category overwrites the earlier upgrade. The
                    // description falls back to the id, both icons to cell 0 and the cost to 0. An
                    // icon index outside the cell array throws.
                    _upgrades.put(
                        upg.name,
                        new Upgrade(
                            upg.name,
                            cat.name,
                            upg.getString("name", upg.name),
                            upg.getString("description", upg.name),
                            textureRegion[upg.getInt("icon", 0)],
                            textureRegion[upg.getInt("icon_disabled", 0)],
                            upg.getInt("experience_cost", 0),
                            prerequisites
                        )
                    );
                }
            }
            // A repeated category key replaces the earlier upgrade map here, just as it replaces
            // the earlier entry in categories.
            this.upgrades.put(cat.name, _upgrades);
        }
    }

    /**
     * Returns null when either the category or the upgrade id is unknown.
     */
    public Upgrade getUpgrade(String category, String upgrade) {
        if(upgrades.containsKey(category)) {
            OrderedMap<String, Upgrade> list = upgrades.get(category);

            if(list.containsKey(upgrade)) {
                return list.get(upgrade);
            }
        }
        return null;
    }

    /**
     * Copies into a new typed array in the category's JSON order, so callers can change the result
     * freely.
     */
    public Array<Upgrade> getUpgrades(String category) {
        Array<Upgrade> output = new Array<>(Upgrade.class);

        if (upgrades.containsKey(category)) {
            OrderedMap<String, Upgrade> list = upgrades.get(category);

            for (Upgrade upgrade : list.values()) {
                output.add(upgrade);
            }
        }

        return output;
    }

    /**
     * Returns the live map, not a copy.
     */
    public OrderedMap<String, UpgradeCategory> getCategories() {
        return categories;
    }

    /**
     * Calls dispose on every upgrade in every category.
     */
    public void dispose() {
        for (OrderedMap<String, Upgrade> _upgrades: upgrades.values()) {
            for (Upgrade upgrade: _upgrades.values()) {
                upgrade.dispose();
            }
        }
    }
}
