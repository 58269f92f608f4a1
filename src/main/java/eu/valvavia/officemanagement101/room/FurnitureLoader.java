/*
 * Builds the game's furniture catalogue from the JSON preset file and keeps it in static maps
 * keyed by category id and item id. init parses the file, caches the fallback "other" sprite sheet
 * and its shadow sheet, then loadCategories walks every category and hands each item to
 * addFurniture. addFurniture loads any new sheet on demand, turns the item's tile numbers and
 * per-tile flags into arrays indexed by facing and grid cell, and stores a FurnitureBase. All
 * state is static and shared, so init must run before get, getAllFurnitureBases, the export
 * methods or dispose. The export methods read the finished catalogue and write a CSV file and a
 * wiki table.
 */
package eu.valvavia.officemanagement101.room;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.OrderedMap;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.room.sorting.FurnitureBaseSorter;

import java.util.Iterator;

/**
 * All members are static; creating an instance only records it and reruns init, which rebuilds
 * every map from scratch.
 */
public final class FurnitureLoader {
    /**
     * Set by the constructor, so each new FurnitureLoader replaces it; getInstance creates one
     * only while it is null.
     */
    private static FurnitureLoader         instance;

    //furniture[category][id] = FurnitureBase
    public static ObjectMap<String, ObjectMap<String, FurnitureBase>> furniture;
    /**
     * Category id (the top-level JSON key) to display name, kept in file order so
     * getAllFurnitureBases lists categories in that order.
     */
    public static OrderedMap<String, String> categories;

    /**
     * Root of the parsed preset file; addFurniture reads items back from it by category and item
     * name, so it must stay set while items are added.
     */
    private static JsonValue               json;
    /**
     * Sprite sheet name to texture, filled lazily by addFurniture the first time an item names a
     * sheet; presence of a key in this map is what decides whether a sheet still has to be loaded.
     */
    private static ObjectMap<String, Texture> textures;
    /**
     * Shadow sheet per sprite sheet name; a sheet without a shadow file simply has no entry here,
     * and its items' shadow cells then stay null.
     */
    private static ObjectMap<String, Texture> shadowTextures;
    /**
     * Each sheet cut into a grid of 32 by 48 pixel tiles, indexed [row][column], so [0].length is
     * the number of tile columns used to turn a tile number into a position.
     */
    private static ObjectMap<String, TextureRegion[][]> textureRegions;
    /**
     * Same grid for the shadow sheets with the same indexing, so one row and column pick both a
     * tile and its matching shadow.
     */
    private static ObjectMap<String, TextureRegion[][]> shadowTextureRegions;
    /**
     * Current ordering handed to callers; reset to the category sorter on each init and changed
     * only through setSorter.
     */
    private static FurnitureBaseSorter     furnitureBaseSorter;

    /**
     * Calling init here means constructing a loader reparses the file and discards any furniture
     * already loaded.
     */
    public FurnitureLoader() {
        instance = this;
        init();
    }

    /**
     * Order matters: the JSON and the "other" sheet must be ready before loadCategories, because
     * addFurniture reads items from json and falls back to "other" when an item names no sheet.
     */
    public static void init() {
        furnitureBaseSorter = FurnitureBaseSorter.FURNITURE_ITEM_SORTER_CATEGORY;
        json = new JsonReader().parse(FileManager.getFileHandle("data/presets/furniture.json"));

        textures = new ObjectMap<>();
        // "other" is loaded up front because it is the default sheet for every item without a
        // "spritesheet" field.
        textures.put("other", FileManager.get("data/furniture/other.png", Texture.class));

        textureRegions = new ObjectMap<>();
        // With the "other" key already present, addFurniture never loads or splits this sheet
        // again.
        textureRegions.put("other", TextureRegion.split(textures.get("other"), 32, 48));

        shadowTextures = new ObjectMap<>();
        // The "other" shadow sheet is loaded without the existence check addFurniture applies to
        // other sheets, so its file is expected to be present.
        shadowTextures.put("other", FileManager.get("data/furniture/shadows/other.png", Texture.class));
        shadowTextureRegions = new ObjectMap<>();
        shadowTextureRegions.put("other", TextureRegion.split(shadowTextures.get("other"), 32, 48));

        // Runs last, once every map it and addFurniture depend on has been created.
        loadCategories();
    }

    /**
     * Lazy access: the constructor assigns instance itself, so the result of new is not needed
     * here.
     */
    public static FurnitureLoader getInstance() {
        if (instance == null) {
            new FurnitureLoader();
        }
        return instance;
    }

    /**
     * Both maps are replaced rather than cleared, so any reference taken to the old maps keeps the
     * previous catalogue.
     */
    public static void loadCategories() {
        categories = new OrderedMap<>();
        furniture = new ObjectMap<>();

        // Each top-level child of the preset file is one category, visited in file order.
        JsonValue.JsonIterator iter = json.iterator();
        while (iter.hasNext()) {
            JsonValue jsonValue = iter.next();
            // A category without a "name" field shows its JSON key instead, e.g. key "chairs" with
            // no name gives display name "chairs".
            String name = jsonValue.getString("name", jsonValue.name);
            categories.put(jsonValue.name, name);
            furniture.put(jsonValue.name, new ObjectMap<>());

            // The category and its empty item map are registered first because addFurniture does
            // nothing for a category that is not yet in categories.
            loadCategoryFurniture(jsonValue.name);
        }
    }

    /**
     * Expects the category to exist in json with an "items" object; each child's key becomes the
     * item id passed on to addFurniture.
     */
    public static void loadCategoryFurniture(String categoryName) {
        JsonValue categoryFurnitureJson = json.get(categoryName).get("items");
        Iterator furnitureIterator = categoryFurnitureJson.iterator();
        while (furnitureIterator.hasNext()) {
            JsonValue furnitureJson = (JsonValue) furnitureIterator.next();
            addFurniture(categoryName, furnitureJson.name());
        }
    }

    /**
     * Builds one FurnitureBase from the item's JSON and stores it under its category. Missing
     * optional fields take defaults, so an item mainly needs "dimensions" and "textures". An item
     * id already present in the category is replaced by the new one.
     */
    public static void addFurniture(String categoryName, String furnitureName) {
        // An unknown category is ignored silently, with nothing logged and nothing stored.
        if (categories.containsKey(categoryName)) {
            JsonValue furnitureJson = json.get(categoryName).get("items").get(furnitureName);
            // dimensions is read as a two-number array; the larger value sizes every square grid
            // below, e.g. [2, 3] gives dimension 3 and 3 by 3 grids per facing.
            JsonValue dimensionJson = furnitureJson.get("dimensions");
            // Map only as squares where both dimensions are the same
            int dimension = Math.max(dimensionJson.getInt(0), dimensionJson.getInt(1));

            // The sheet name is also the file name: "desk" would be read from
            // data/furniture/desk.png and its shadows from data/furniture/shadows/desk.png.
            String spritesheet = furnitureJson.getString("spritesheet", "other");

            // Each sheet is loaded and split once; later items that share it reuse the cached
            // texture and regions.
            if (!textures.containsKey(spritesheet)) {
                textures.put(spritesheet, FileManager.get("data/furniture/" + spritesheet + ".png", Texture.class));
                textureRegions.put(spritesheet, TextureRegion.split(textures.get(spritesheet), 32, 48));

                // Shadows are optional per sheet, so the shadow file is checked before loading;
                // without it the shadow grids of this sheet's items stay all null.
                if (FileManager.getFileHandle("data/furniture/shadows/" + spritesheet + ".png").exists()) {
                    shadowTextures.put(spritesheet, FileManager.get("data/furniture/shadows/" + spritesheet + ".png", Texture.class));
                    shadowTextureRegions.put(spritesheet, TextureRegion.split(shadowTextures.get(spritesheet), 32, 48));
                }
            }

            // Passed to FurnitureBase only if a texture variant named "default" replaces them;
            // otherwise every facing reports a 1 by 1 footprint.
            int[] defaultWidth = new int[] { 1, 1, 1, 1 };
            int[] defaultHeight = new int[] { 1, 1, 1, 1 };

            // "textures" holds named variants; each variant lists up to four facings, and each
            // facing is a tile number, or an array of columns where each column is a tile number
            // or an array of tile numbers.
            JsonValue texturesJson = furnitureJson.get("textures");
            // This local map hides the static textureRegions field, which is why the sheet grids
            // below are reached as FurnitureLoader.textureRegions.
            ObjectMap<String[], TextureRegion[][][]> textureRegions = new ObjectMap<>();
            // Each variant gets its own fresh texture and shadow grids, so variants never share
            // cells.
            Iterator textureIterator = texturesJson.iterator();
            while (textureIterator.hasNext()) {
                JsonValue textureJson = (JsonValue) textureIterator.next();

                // direction | vertical | horizontal
                TextureRegion[][][] textureRegion = new TextureRegion[4][dimension][dimension];
                // Room for four facings of dimension by dimension cells; cells that receive no
                // tile stay null.
                TextureRegion[][][] shadowTextureRegion = new TextureRegion[4][dimension][dimension];
                // Per-facing footprint for this variant: width is the number of columns, height
                // the length of the last column array seen, both 1 when the facing is a single
                // tile.
                int[] width = new int[] { 1, 1, 1, 1 };
                int[] height = new int[] { 1, 1, 1, 1 };

                // facingIndex counts entries in order, so the first entry is facing 0, the second
                // facing 1, and so on.
                JsonValue.JsonIterator iter = textureJson.iterator();
                int facingIndex = 0;
                while (iter.hasNext()) {
                    JsonValue tileJson = iter.next();
                    // In an array facing the outer index is x and the inner index is y, and each
                    // region lands at [facing][y][x].
                    if (tileJson.isArray()) {
                        // Width is the count of columns, including ones that end up holding no
                        // tile.
                        width[facingIndex] = tileJson.size;
                        for (int x = 0; x < tileJson.size; x++) {
                            JsonValue rowJson = tileJson.get(x);
                            if (rowJson.isArray()) {
                                // for every column
                                height[facingIndex] = rowJson.size;
                                for (int y = 0; y < rowJson.size; y++) {
                                    JsonValue cellJson = rowJson.get(y);
                                    // Tile numbers are 1-based; 0 or any negative value leaves the
                                    // cell empty.
                                    if (cellJson.asInt() > 0) {
                                        // Tile number n maps row-major onto the sheet: index n-1,
                                        // column (n-1) mod columns, row (n-1) div columns. With an
                                        // 8-column sheet, n = 10 gives index 9, column 1, row 1.
                                        int sheetX = (cellJson.asInt() - 1) % FurnitureLoader.textureRegions.get(spritesheet)[0].length;
                                        int sheetY = MathUtils.floor((cellJson.asInt() - 1) / FurnitureLoader.textureRegions.get(spritesheet)[0].length);
                                        // direction | vertical | horizontal
                                        textureRegion[facingIndex][y][x] = FurnitureLoader.textureRegions.get(spritesheet)[sheetY][sheetX];

                                        if (shadowTextureRegions.containsKey(spritesheet)) {
                                            shadowTextureRegion[facingIndex][y][x] = shadowTextureRegions.get(spritesheet)[sheetY][sheetX];
                                        }
                                    }
                                }
                            } else if (rowJson.asInt() > 0) {
                                // A plain number inside a facing array is a single tile for column
                                // x in row 0, decoded the same way as above.
                                int sheetX = (rowJson.asInt() - 1) % FurnitureLoader.textureRegions.get(spritesheet)[0].length;
                                int sheetY = MathUtils.floor((rowJson.asInt() - 1) / FurnitureLoader.textureRegions.get(spritesheet)[0].length);
                                // direction | vertical | horizontal
                                textureRegion[facingIndex][0][x] = FurnitureLoader.textureRegions.get(spritesheet)[sheetY][sheetX];

                                if (shadowTextureRegions.containsKey(spritesheet)) {
                                    shadowTextureRegion[facingIndex][0][x] = shadowTextureRegions.get(spritesheet)[sheetY][sheetX];
                                }
                            }
                        }
                    } else if (tileJson.asInt() > 0) {
                        // A facing given as just a tile number fills only cell [0][0] of that
                        // facing.
                        int sheetX = (tileJson.asInt() - 1) % FurnitureLoader.textureRegions.get(spritesheet)[0].length;
                        int sheetY = MathUtils.floor((tileJson.asInt() - 1) / FurnitureLoader.textureRegions.get(spritesheet)[0].length);
                        // direction | vertical | horizontal
                        textureRegion[facingIndex][0][0] = FurnitureLoader.textureRegions.get(spritesheet)[sheetY][sheetX];

                        if (shadowTextureRegions.containsKey(spritesheet)) {
                            shadowTextureRegion[facingIndex][0][0] = shadowTextureRegions.get(spritesheet)[sheetY][sheetX];
                        }
                    }
                    // Advanced even for entries that are neither arrays nor positive numbers, so a
                    // 0 leaves a facing empty and keeps the following facings in place.
                    facingIndex++;
                }

                // Keys are the variant name split on underscores, e.g. "default" becomes
                // {"default"} and its shadow entry {"default", "shadow"}; the shadow grid is
                // stored even when it holds only nulls.
                textureRegions.put(textureJson.name().split("_"), textureRegion);
                textureRegions.put((textureJson.name() + "_shadow").split("_"), shadowTextureRegion);

                // Only the footprint of the "default" variant reaches FurnitureBase; other
                // variants' sizes are dropped.
                if (textureJson.name().equals("default")) {
                    defaultWidth = width;
                    defaultHeight = height;
                }
            }

            // "placement" may be one string or an array of strings; each string goes through
            // FurnitureItem.placementFromString.
            Array<FurniturePlacementType> furniturePlacement = new Array<FurniturePlacementType>(FurniturePlacementType.class);
            // A missing field, or one that is neither array nor string, adds nothing here and
            // falls through to the NORMAL default.
            if (furnitureJson.has("placement")) {
                JsonValue placementsJson = furnitureJson.get("placement");
                if (placementsJson.isArray()) {
                    Iterator placementIterator = placementsJson.iterator();
                    while (placementIterator.hasNext()) {
                        JsonValue placementJson = (JsonValue) placementIterator.next();
                        if (placementJson.isString()) {
                            String placementString = placementJson.asString();
                            furniturePlacement.add(FurnitureItem.placementFromString(placementString));
                        }
                    }
                } else if (placementsJson.isString()) {
                    String placementString = placementsJson.asString();
                    furniturePlacement.add(FurnitureItem.placementFromString(placementString));
                }
            }
            // An item with no usable placement gets NORMAL, so the list is never empty.
            if (furniturePlacement.size <= 0) {
                furniturePlacement.add(FurniturePlacementType.NORMAL);
            }

            JsonValue lightingColorJson = furnitureJson.get("lighting_color");
            int[] lightingColor = new int[] { 255, 255, 255 };
            // Only an array of exactly three entries replaces the white default; anything else,
            // such as four entries, keeps 255, 255, 255.
            if (lightingColorJson != null && lightingColorJson.isArray() && lightingColorJson.size == 3) {
                lightingColor = new int[] { lightingColorJson.getInt(0), lightingColorJson.getInt(1), lightingColorJson.getInt(2) };
            }

            // Each combinable entry maps a key to one or more item ids
            ObjectMap<String, String[]> combinable = new ObjectMap<>();
            // Each child's key maps to its values; a single value is wrapped in a one-element
            // array, e.g. "left": "sofa_end" becomes left -> {"sofa_end"}.
            JsonValue combinableJson = furnitureJson.get("combinable");
            if (combinableJson != null) {
                Iterator combinableIterator = combinableJson.iterator();
                while (combinableIterator.hasNext()) {
                    JsonValue combinableItemJson = (JsonValue) combinableIterator.next();
                    // An array value keeps every entry in its original order.
                    if (combinableItemJson.isArray()) {
                        String[] values = new String[combinableItemJson.size];
                        for (int i = 0; i < combinableItemJson.size; i++) {
                            values[i] = combinableItemJson.getString(i);
                        }
                        combinable.put(combinableItemJson.name(), values);
                    } else {
                        combinable.put(combinableItemJson.name(), new String[] { combinableItemJson.asString() });
                    }
                }
            }

            /*
             * direction | vertical | horizontal
             */
            boolean[][][] isTable = new boolean[4][dimension][dimension];
            boolean[][][] isWorkchair = new boolean[4][dimension][dimension];
            boolean[][][] canSit = new boolean[4][dimension][dimension];
            boolean[][][] isWorkstation = new boolean[4][dimension][dimension];
            // Java creates boolean arrays filled with false, so every cell of all four flag grids
            // starts false before the JSON is applied.
            for (int direction = 0; direction < isTable.length; direction++) {
                for (int y = 0; y < isTable[direction].length; y++) {
                    for (int x = 0; x < isTable[direction][y].length; x++) {
                        isTable[direction][y][x] = false;
                        isWorkchair[direction][y][x] = false;
                        canSit[direction][y][x] = false;
                    }
                }
            }

            // Table
            if (furnitureJson.has("table")) {
                // Each flag accepts three shapes: one boolean for every facing and cell, an array
                // of per-facing entries where a boolean fills that facing, or per-facing arrays of
                // columns where a boolean fills column x and an array sets cells one y at a time.
                JsonValue entryJson = furnitureJson.get("table");
                // A bare true marks every cell of all four facings, e.g. "table": true makes the
                // whole footprint a table in any rotation.
                if (entryJson.isBoolean()) {
                    for (int direction = 0; direction < isTable.length; direction++) {
                        for (int y = 0; y < isTable[direction].length; y++) {
                            for (int x = 0; x < isTable[direction][y].length; x++) {
                                isTable[direction][y][x] = entryJson.asBoolean();
                            }
                        }
                    }
                } else if (entryJson.isArray()) {
                    // direction | vertical | horizontal
                    int direction = 0;
                    Iterator directionIterator = entryJson.iterator();
                    while (directionIterator.hasNext()) {
                        JsonValue directionEntryJson = (JsonValue) directionIterator.next();
                        // Per-facing entries are matched by position, so the first entry is facing
                        // 0 just as in the textures.
                        if (directionEntryJson.isBoolean()) {
                            for (int y = 0; y < isTable[direction].length; y++) {
                                for (int x = 0; x < isTable[direction][y].length; x++) {
                                    isTable[direction][y][x] = directionEntryJson.asBoolean();
                                }
                            }
                        } else if (directionEntryJson.isArray()) {
                            // Entries of a facing array are indexed by x, matching the
                            // [facing][y][x] layout of the texture grids.
                            int x = 0;
                            Iterator verticalIterator = directionEntryJson.iterator();
                            while (verticalIterator.hasNext()) {
                                JsonValue verticalEntryJson = (JsonValue) verticalIterator.next();
                                if (verticalEntryJson.isBoolean()) {
                                    // A boolean in place of a column array sets every y at that x;
                                    // the grid is square, so the row length used as the bound
                                    // equals dimension.
                                    for (int y = 0; y < isTable[direction][x].length; y++) {
                                        isTable[direction][y][x] = verticalEntryJson.asBoolean();
                                    }
                                } else if (verticalEntryJson.isArray()) {
                                    int y = 0;
                                    Iterator horizontalIterator = verticalEntryJson.iterator();
                                    while (horizontalIterator.hasNext()) {
                                        JsonValue horizontalEntryJson = (JsonValue) horizontalIterator.next();
                                        if (horizontalEntryJson.isBoolean()) {
                                            isTable[direction][y][x] = horizontalEntryJson.asBoolean();
                                        }
                                        // y advances past non-boolean entries too, so a null or
                                        // number leaves that cell false without shifting the later
                                        // ones.
                                        y++;
                                    }
                                }
                                // x advances for every entry, including ones of an unexpected
                                // type, keeping later columns aligned.
                                x++;
                            }
                        }
                        direction++;
                    }
                }
            }

            // Workchair
            if (furnitureJson.has("workchair")) {
                // Same three shapes as "table", applied to the workchair grid.
                JsonValue entryJson = furnitureJson.get("workchair");
                if (entryJson.isBoolean()) {
                    for (int direction = 0; direction < isWorkchair.length; direction++) {
                        for (int y = 0; y < isWorkchair[direction].length; y++) {
                            for (int x = 0; x < isWorkchair[direction][y].length; x++) {
                                isWorkchair[direction][y][x] = entryJson.asBoolean();
                            }
                        }
                    }
                } else if (entryJson.isArray()) {
                    // direction | vertical | horizontal
                    int direction = 0;
                    Iterator directionIterator = entryJson.iterator();
                    while (directionIterator.hasNext()) {
                        JsonValue directionEntryJson = (JsonValue) directionIterator.next();
                        if (directionEntryJson.isBoolean()) {
                            for (int y = 0; y < isWorkchair[direction].length; y++) {
                                for (int x = 0; x < isWorkchair[direction][y].length; x++) {
                                    isWorkchair[direction][y][x] = directionEntryJson.asBoolean();
                                }
                            }
                        } else if (directionEntryJson.isArray()) {
                            int x = 0;
                            Iterator verticalIterator = directionEntryJson.iterator();
                            while (verticalIterator.hasNext()) {
                                JsonValue verticalEntryJson = (JsonValue) verticalIterator.next();
                                if (verticalEntryJson.isBoolean()) {
                                    for (int y = 0; y < isWorkchair[direction][x].length; y++) {
                                        isWorkchair[direction][y][x] = verticalEntryJson.asBoolean();
                                    }
                                } else if (verticalEntryJson.isArray()) {
                                    int y = 0;
                                    Iterator horizontalIterator = verticalEntryJson.iterator();
                                    while (horizontalIterator.hasNext()) {
                                        JsonValue horizontalEntryJson = (JsonValue) horizontalIterator.next();
                                        if (horizontalEntryJson.isBoolean()) {
                                            isWorkchair[direction][y][x] = horizontalEntryJson.asBoolean();
                                        }
                                        y++;
                                    }
                                }
                                x++;
                            }
                        }
                        direction++;
                    }
                }
            }

            // Can Sit
            if (furnitureJson.has("can_sit")) {
                // Same three shapes as "table", applied to the sit grid.
                JsonValue entryJson = furnitureJson.get("can_sit");
                if (entryJson.isBoolean()) {
                    for (int direction = 0; direction < canSit.length; direction++) {
                        for (int y = 0; y < canSit[direction].length; y++) {
                            for (int x = 0; x < canSit[direction][y].length; x++) {
                                canSit[direction][y][x] = entryJson.asBoolean();
                            }
                        }
                    }
                } else if (entryJson.isArray()) {
                    // direction | vertical | horizontal
                    int direction = 0;
                    Iterator directionIterator = entryJson.iterator();
                    while (directionIterator.hasNext()) {
                        JsonValue directionEntryJson = (JsonValue) directionIterator.next();
                        if (directionEntryJson.isBoolean()) {
                            for (int y = 0; y < canSit[direction].length; y++) {
                                for (int x = 0; x < canSit[direction][y].length; x++) {
                                    canSit[direction][y][x] = directionEntryJson.asBoolean();
                                }
                            }
                        } else if (directionEntryJson.isArray()) {
                            int x = 0;
                            Iterator verticalIterator = directionEntryJson.iterator();
                            while (verticalIterator.hasNext()) {
                                JsonValue verticalEntryJson = (JsonValue) verticalIterator.next();
                                if (verticalEntryJson.isBoolean()) {
                                    for (int y = 0; y < canSit[direction][x].length; y++) {
                                        canSit[direction][y][x] = verticalEntryJson.asBoolean();
                                    }
                                } else if (verticalEntryJson.isArray()) {
                                    int y = 0;
                                    Iterator horizontalIterator = verticalEntryJson.iterator();
                                    while (horizontalIterator.hasNext()) {
                                        JsonValue horizontalEntryJson = (JsonValue) horizontalIterator.next();
                                        if (horizontalEntryJson.isBoolean()) {
                                            canSit[direction][y][x] = horizontalEntryJson.asBoolean();
                                        }
                                        y++;
                                    }
                                }
                                x++;
                            }
                        }
                        direction++;
                    }
                }
            }

            // Workstation
            if (furnitureJson.has("workstation")) {
                // Same three shapes as "table", applied to the workstation grid.
                JsonValue entryJson = furnitureJson.get("workstation");
                if (entryJson.isBoolean()) {
                    for (int direction = 0; direction < isWorkstation.length; direction++) {
                        for (int y = 0; y < isWorkstation[direction].length; y++) {
                            for (int x = 0; x < isWorkstation[direction][y].length; x++) {
                                isWorkstation[direction][y][x] = entryJson.asBoolean();
                            }
                        }
                    }
                } else if (entryJson.isArray()) {
                    // direction | vertical | horizontal
                    int direction = 0;
                    Iterator directionIterator = entryJson.iterator();
                    while (directionIterator.hasNext()) {
                        JsonValue directionEntryJson = (JsonValue) directionIterator.next();
                        if (directionEntryJson.isBoolean()) {
                            for (int y = 0; y < isWorkstation[direction].length; y++) {
                                for (int x = 0; x < isWorkstation[direction][y].length; x++) {
                                    isWorkstation[direction][y][x] = directionEntryJson.asBoolean();
                                }
                            }
                        } else if (directionEntryJson.isArray()) {
                            int x = 0;
                            Iterator verticalIterator = directionEntryJson.iterator();
                            while (verticalIterator.hasNext()) {
                                JsonValue verticalEntryJson = (JsonValue) verticalIterator.next();
                                if (verticalEntryJson.isBoolean()) {
                                    for (int y = 0; y < isWorkstation[direction][x].length; y++) {
                                        isWorkstation[direction][y][x] = verticalEntryJson.asBoolean();
                                    }
                                } else if (verticalEntryJson.isArray()) {
                                    int y = 0;
                                    Iterator horizontalIterator = verticalEntryJson.iterator();
                                    while (horizontalIterator.hasNext()) {
                                        JsonValue horizontalEntryJson = (JsonValue) horizontalIterator.next();
                                        if (horizontalEntryJson.isBoolean()) {
                                            isWorkstation[direction][y][x] = horizontalEntryJson.asBoolean();
                                        }
                                        y++;
                                    }
                                }
                                x++;
                            }
                        }
                        direction++;
                    }
                }
            }

            // direction | vertical | horizontal | wall dir
            int[][][][] window = new int[4][dimension][dimension][6];
            // Window size as a number: 0 none, 1 small, 2 middle, 3 big.
            int windowType = 0;
            // Matching ignores case, so "Big" gives 3; a missing field or any other string stays
            // 0.
            String windowTypeString = furnitureJson.getString("window", "none");
            if (windowTypeString.equalsIgnoreCase("small")) {
                windowType = 1;
            } else if (windowTypeString.equalsIgnoreCase("middle")) {
                windowType = 2;
            } else if (windowTypeString.equalsIgnoreCase("big")) {
                windowType = 3;
            }
            // Every facing, cell and each of the six wall-direction slots gets the same window
            // value; the grid shape exists but is not filled per cell from the JSON.
            for (int dir = 0; dir < 4; dir++) {
                for (int y = 0; y < dimension; y++) {
                    for (int x = 0; x < dimension; x++) {
                        for (int walldir = 0; walldir < 6; walldir++) {
                            window[dir][y][x][walldir] = windowType;
                        }
                    }
                }
            }


            // Missing fields take the defaults shown here; idle_walkable falls back to the
            // walkable value, so an item that sets only walkable true is also walkable when idle.
            // Display name and downcase name fall back to the item id.
            FurnitureBase furnitureItem = new FurnitureBase(
                    furnitureName,
                    furnitureJson.getString("name", furnitureName),
                    furnitureJson.getString("downcase_name", furnitureName),
                    furnitureJson.getString("description", ""),
                    furnitureJson.getInt("price", 10),
                    dimension,
                    defaultWidth,
                    defaultHeight,
                    furnitureJson.getInt("level", 1),
                    furnitureJson.getInt("quality", 1),
                    furnitureJson.getInt("work_quality_modifier", 0),
                    furnitureJson.getBoolean("walkable", false),
                    furnitureJson.getBoolean("idle_walkable", furnitureJson.getBoolean("walkable", false)),
                    furnitureJson.getBoolean("can_break", false),
                    furnitureJson.getBoolean("smoke_when_broken", false),
                    furniturePlacement,
                    furnitureJson.getBoolean("can_buy", false),
                    furnitureJson.getBoolean("can_move", false),
                    furnitureJson.getBoolean("can_trash", false),
                    furnitureJson.getBoolean("can_sell", false),
                    furnitureJson.getBoolean("prevent_on_wall", false),
                    furnitureJson.getBoolean("prevent_on_floor", false),
                    furnitureJson.getBoolean("prevent_furniture", false),
                    furnitureJson.getBoolean("garbage", false),
                    furnitureJson.getInt("lifetime", 0),
                    furnitureJson.getBoolean("animated", false),
                    isTable,
                    isWorkchair,
                    canSit,
                    isWorkstation,
                    furnitureJson.getBoolean("can_be_rotated_by_character", false),
                    window,
                    furnitureJson.getFloat("resting_value", 0),
                    furnitureJson.getInt("lighting", 0),
                    furnitureJson.getBoolean("directional_lighting", false),
                    furnitureJson.getInt("lighting_radius", 5),
                    lightingColor,
                    furnitureJson.getInt("block_lighting", 0),
                    furnitureJson.getInt("daylight", 0),
                    furnitureJson.getBoolean("toggle_lighting", false),
                    furnitureJson.getString("tool", null),
                    furnitureJson.getInt("menu_priority", 0),
                    spritesheet,
                    textureRegions,
                    categoryName,
                    combinable
            );

            // The category map is normally created by loadCategories; the new map is used only if
            // none is stored, and putting it back keeps furniture pointing at the map that holds
            // the item.
            ObjectMap<String, FurnitureBase> furnitureArray = furniture.get(categoryName, new ObjectMap<>());
            furnitureArray.put(furnitureItem.id, furnitureItem);
            furniture.put(categoryName, furnitureArray);

            // Runs after the item is stored, once its texture grids and sheet name are in place.
            furnitureItem.loadTexture();
        }
    }

    /**
     * Returns null when either the category or the id is unknown, rather than throwing for missing
     * keys.
     */
    public static FurnitureBase get(String category, String id) {
        if (!furniture.containsKey(category)) {
            return null;
        }

        ObjectMap<String, FurnitureBase> furnitureBases = furniture.get(category);

        // An id is unique only within its category; the same id under two categories gives two
        // different items.
        if (!furnitureBases.containsKey(id)) {
            return null;
        }

        return furnitureBases.get(id);
    }

    public static FurnitureBaseSorter getSorter() {
        return furnitureBaseSorter;
    }

    public static void setSorter(FurnitureBaseSorter furnitureBaseSorter) {
        FurnitureLoader.furnitureBaseSorter = furnitureBaseSorter;
    }

    /**
     * Collects every stored item: categories in file order, items within a category in the map's
     * iteration order.
     */
    public static Array<FurnitureBase> getAllFurnitureBases() {
        Array<FurnitureBase> furnitureBases = new Array<>(FurnitureBase.class);

        // Iterating categories rather than furniture keys keeps the file order of categories.
        for (String categoryId : categories.keys()) {
            for (FurnitureBase loadedFurnitureBase : furniture.get(categoryId).values()) {
                // The lookup by id returns the same object as loadedFurnitureBase, so the result
                // holds the stored instances.
                furnitureBases.add(FurnitureLoader.get(categoryId, loadedFurnitureBase.id));
            }
        }

        return furnitureBases;
    }

    /**
     * Writes furniture.csv, resolved from the working directory, one row per item sorted by level;
     * any exception is logged with its stack trace and the method returns normally.
     */
    public static void exportCSV() {
        // List by level
        try {
            FileHandle fh = new FileHandle("furniture.csv");
            // Writing an empty string without append truncates any previous file, so each later
            // append starts from an empty file.
            fh.writeString("", false);
            fh.writeString("\"Name\", ", true);
            fh.writeString("\"Price\", ", true);
            fh.writeString("\"Level\", ", true);
            fh.writeString("\"Quality\", ", true);
            fh.writeString("\"Work Quality Modifier\", ", true);
            fh.writeString("\"Can break\", ", true);
            fh.writeString("\"Can buy\", ", true);
            fh.writeString("\n", true);

            Array<FurnitureBase> furnitureBases = getAllFurnitureBases();
            // Sorted by level for this export only; the stored sorter is not changed.
            furnitureBases.sort(FurnitureBaseSorter.FURNITURE_ITEM_SORTER_LEVEL.getComparator());

            for (FurnitureBase furnitureBase : furnitureBases) {
                // Only the name is quoted; numbers and booleans are written raw, and every field,
                // the last one included, is followed by a comma.
                fh.writeString("\"" + furnitureBase.name + "\", ", true);
                fh.writeString(furnitureBase.price + ", ", true);
                fh.writeString(furnitureBase.level + ", ", true);
                fh.writeString(furnitureBase.quality + ", ", true);
                fh.writeString(furnitureBase.workQualityModifier + ", ", true);
                fh.writeString(furnitureBase.canBreak + ", ", true);
                fh.writeString(furnitureBase.canBuy + ", ", true);
                fh.writeString("\n", true);
            }
        } catch (Exception e) {
            // A failure part way through leaves a partly written file behind.
            Log.error("Saving csv failed!");
            Log.debug(e.getMessage());
            for (StackTraceElement element : e.getStackTrace()) {
                Log.debug(element.toString());
            }
        }
    }

    /**
     * Writes furniture_wiki.txt as MediaWiki markup: a heading and a sortable table per category,
     * one row per item, with failures logged as in exportCSV.
     */
    public static void exportWikiTable() {
        try {
            // Empty means no table is open yet; afterwards it holds the category id of the table
            // being written.
            String previousCategory = "";
            FileHandle fh = new FileHandle("furniture_wiki.txt");
            fh.writeString("", false);

            Array<FurnitureBase> furnitureBases = getAllFurnitureBases();
            // Sorted with the category comparator; a new table starts whenever an item's category
            // differs from the previous item's.
            furnitureBases.sort(FurnitureBaseSorter.FURNITURE_ITEM_SORTER_CATEGORY.getComparator());

            for (FurnitureBase furnitureBase : furnitureBases) {
                // Compared ignoring case, so two category ids differing only in case share one
                // table.
                if (!previousCategory.equalsIgnoreCase(furnitureBase.category)) {
                    // The previous table is closed only if one has been opened.
                    if (!previousCategory.equalsIgnoreCase("")) {
                        // Close previous table
                        fh.writeString("|}", true);
                        fh.writeString("\n", true);
                    }
                    // The heading uses the category's display name from categories, passed through
                    // T.get.
                    String categoryName = T.get(FurnitureLoader.categories.get(furnitureBase.category));
                    fh.writeString("\n", true);
                    fh.writeString("=== " + categoryName + " ===", true);
                    fh.writeString("\n", true);

                    // New table
                    fh.writeString("{| class=\"wikitable sortable\"", true);
                    fh.writeString("\n", true);
                    fh.writeString("!Image", true);
                    fh.writeString("!!Name", true);
                    fh.writeString("!!Price", true);
                    fh.writeString("!!Level", true);
                    fh.writeString("!!Quality", true);
                    fh.writeString("!!Can break", true);
                    fh.writeString("!!Work Quality", true);
                    fh.writeString("!!Can be bought", true);
                    fh.writeString("!!Description", true);
                    fh.writeString("\n", true);

                    previousCategory = furnitureBase.category;
                }
                // "|-" starts a new row; its cells follow on one line separated by "||".
                fh.writeString("|-\n", true);

                // The image file name is built from the downcase name with spaces turned into
                // underscores, e.g. "office chair" gives File:Furniture_office_chair.png.
                fh.writeString("|[[File:Furniture_" + furnitureBase.downcaseName.replace(" ", "_") + ".png]]", true);
                fh.writeString("||" + furnitureBase.name, true);
                fh.writeString("||" + furnitureBase.price, true);
                fh.writeString("||" + furnitureBase.level, true);
                fh.writeString("||" + furnitureBase.quality, true);
                fh.writeString("||" + (furnitureBase.canBreak ? "Yes" : "No"), true);
                fh.writeString("||" + furnitureBase.workQualityModifier, true);
                fh.writeString("||" + (furnitureBase.canBuy ? "Yes" : "No"), true);
                // The description goes through T.get like the heading, while the name is written
                // as stored.
                fh.writeString("||" + T.get(furnitureBase.description), true);
                fh.writeString("\n", true);
            }

            // The last table is closed only if any item was written, so an empty catalogue
            // produces an empty file.
            if (furnitureBases.size > 0) {
                // Close latest table
                fh.writeString("|}", true);
                fh.writeString("\n", true);
            }
        } catch (Exception e) {
            Log.error("Saving wiki failed!");
            Log.debug(e.getMessage());
            for (StackTraceElement element : e.getStackTrace()) {
                Log.debug(element.toString());
            }
        }
    }

    /**
     * Disposes every stored FurnitureBase and empties the sheet texture cache; the item and
     * category maps keep their entries.
     */
    public static void dispose() {
        for (String category : FurnitureLoader.furniture.keys()) {
            for (FurnitureBase furnitureBase : FurnitureLoader.furniture.get(category).values()) {
                furnitureBase.dispose();
            }
        }
        // After this, addFurniture would fetch a sheet's texture again from FileManager, since
        // presence in this map decides loading.
        textures.clear();
    }
}
