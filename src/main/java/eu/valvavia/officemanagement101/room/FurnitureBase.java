/*
 * Holds the definition of one kind of furniture: its price and flags, its footprint per direction,
 * per-tile grids for tables, workchairs, seats and workstations, lighting values, placement rules,
 * combination results and texture regions keyed by string arrays. Texture lookups go through
 * findTextureRegionKey, which matches keys case-insensitively, and fall back to a "default" key.
 * loadTexture renders a 96x96 thumbnail on the main thread, and getThumbnail calls it lazily.
 * write stores identity, economy, flags and the per-tile grids with Kryo. read restores them,
 * adapting older save versions, and then calls loadFromFurnitureLoader to take textures,
 * footprint, lighting and combinations from the definition registered under the same category and
 * id.
 */
package eu.valvavia.officemanagement101.room;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ScreenUtils;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.company.FinanceObject;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.mutlithreading.ThreadManager;
import eu.valvavia.officemanagement101.saving.SaveLoad;

/**
 * getFinanceId and getFinanceName expose this definition to finance code.
 */
public class FurnitureBase implements KryoSerializable, FinanceObject {
    public static final int FURNITURE_WINDOW_TYPE_NONE = 0;
    public static final int FURNITURE_WINDOW_TYPE_SMALL = 1;
    public static final int FURNITURE_WINDOW_TYPE_MIDDLE = 2;
    public static final int FURNITURE_WINDOW_TYPE_BIG = 3;

    public String id;
    public String name;
    public String downcaseName;
    public String description;
    public String category;
    public String spritesheet;
    public int price;
    public int level;
    public int quality;
    public int workQualityModifier;
    public int dimension;
    // direction
    public int[] width;
    // direction
    public int[] height;
    /**
     * Each value is indexed [direction][y][x]. Java arrays hash and compare by identity, so a
     * lookup with an equal but separate String[] misses. That is why the key search scans the keys
     * and compares their parts.
     */
    public ObjectMap<String[], TextureRegion[][][]> textureRegions;
    public TextureRegion thumbnailTextureRegion;
    public Texture thumbnailTexture;
    public boolean walkable;
    public boolean idleWalkable;
    public boolean canBreak;
    public boolean smokeWhenBroken;
    public boolean canBuy;
    public boolean canMove;
    public boolean canTrash;
    public boolean canSell;
    public boolean preventOnWall;
    public boolean preventOnFloor;
    public boolean preventFurniture;
    public boolean animated;
    public Array<FurniturePlacementType> placement;
    /**
     * Like isWorkchair, canSit and isWorkstation, this grid is indexed [direction][y][x], the
     * order that read, write and the Somewhere scans use.
     */
    public boolean[][][] isTable;
    public boolean[][][] isWorkchair;
    public boolean[][][] canSit;
    public boolean[][][] isWorkstation;
    public boolean canBeRotatedByCharacter;
    public float restingValue;
    public boolean isGarbage;
    public int[][][][] window;
    public int lightingAmount;
    public boolean directionalLighting;
    public int lightingRadius;
    // r, g, b
    public int[] lightingColor;
    public int lightingBlockingAmount;
    public int daylightAmount;
    public boolean canToggleLighting;
    public boolean canBuyContinuously;
    public int menuPriority;
    /**
     * Maps a target furniture id to the ids that combining with that target can produce; combined
     * picks one of them at random.
     */
    public ObjectMap<String, String[]> combinable;
    public int lifetime;
    public String tool;
    public boolean menuOpen;

    /**
     * Leaves every field at its Java default. read fills the persisted fields and then pulls the
     * rest from FurnitureLoader.
     */
    public FurnitureBase() {

    }

    /**
     * Stores every argument by reference except lightingColor. canBuyContinuously always starts
     * true, and the thumbnail fields stay null until loadTexture runs.
     */
    public FurnitureBase(String id, String name, String downcase_name, String description, int price,
                         int dimension, int[] width, int[] height, int level, int quality, int workQualityModifier,
                         boolean walkable, boolean idleWalkable, boolean canBreak, boolean smokeWhenBroken,
                         Array<FurniturePlacementType> placement, boolean canBuy, boolean canMove, boolean canTrash,
                         boolean canSell, boolean preventOnWall, boolean preventOnFloor, boolean preventFurniture,
                         boolean isGarbage, int lifetime, boolean animated,
                         boolean[][][] isTable, boolean[][][] isWorkchair, boolean[][][] canSit,
                         boolean[][][] isWorkstation, boolean canBeRotatedByCharacter,
                         int[][][][] window, float restingValue, int lightingAmount, boolean directionalLighting,
                         int lightingRadius, int[] lightingColor, int lightingBlockingAmount, int daylightAmount,
                         boolean canToggleLighting, String tool, int menuPriority,
                         String spritesheet, ObjectMap<String[], TextureRegion[][][]> textureRegions, String category,
                         ObjectMap<String, String[]> combinable) {
        this.id = id;
        this.name = name;
        this.downcaseName = downcase_name;
        this.description = description;
        this.price = price;
        this.dimension = dimension;
        this.level = level;
        this.quality = quality;
        this.workQualityModifier = workQualityModifier;
        this.walkable = walkable;
        this.idleWalkable = idleWalkable;
        this.canBreak = canBreak;
        this.smokeWhenBroken = smokeWhenBroken;
        this.spritesheet = spritesheet;
        this.textureRegions = textureRegions;
        this.category = category;
        this.width = width;
        this.height = height;
        this.placement = placement;
        this.canBuy = canBuy;
        this.canMove = canMove;
        this.canTrash = canTrash;
        this.canSell = canSell;
        this.preventOnWall = preventOnWall;
        this.preventOnFloor = preventOnFloor;
        this.preventFurniture = preventFurniture;
        this.lifetime = lifetime;
        this.animated = animated;
        this.isTable = isTable;
        this.isWorkchair = isWorkchair;
        this.canSit = canSit;
        this.isWorkstation = isWorkstation;
        this.canBeRotatedByCharacter = canBeRotatedByCharacter;
        this.restingValue = restingValue;
        this.isGarbage = isGarbage;
        this.window = window;
        this.lightingAmount = lightingAmount;
        this.directionalLighting = directionalLighting;
        this.lightingRadius = lightingRadius;
        // Copies only the first three channels, so later changes to the caller's array don't reach
        // this object. An array shorter than three throws ArrayIndexOutOfBoundsException.
        this.lightingColor = new int[]{lightingColor[0], lightingColor[1], lightingColor[2]};
        this.lightingBlockingAmount = lightingBlockingAmount;
        this.daylightAmount = daylightAmount;
        this.canToggleLighting = canToggleLighting;
        this.tool = tool;
        this.menuPriority = menuPriority;
        this.combinable = combinable;

        this.canBuyContinuously = true;
    }

    /**
     * Copies shallowly for textures, the thumbnail, footprint arrays, placement and the per-tile
     * grids, so these stay shared with the source. Calling dispose on either object disposes the
     * thumbnail texture both of them reference. Only lightingColor and combinable are rebuilt.
     */
    public FurnitureBase(FurnitureBase furnitureBase) {
        this.id = furnitureBase.id;
        this.category = furnitureBase.category;
        this.name = furnitureBase.name;
        this.downcaseName = furnitureBase.downcaseName;
        this.description = furnitureBase.description;
        this.price = furnitureBase.price;
        this.level = furnitureBase.level;
        this.quality = furnitureBase.quality;
        this.workQualityModifier = furnitureBase.workQualityModifier;
        this.walkable = furnitureBase.walkable;
        this.idleWalkable = furnitureBase.idleWalkable;
        this.canBreak = furnitureBase.canBreak;
        this.smokeWhenBroken = furnitureBase.smokeWhenBroken;
        this.canBuy = furnitureBase.canBuy;
        this.canMove = furnitureBase.canMove;
        this.canTrash = furnitureBase.canTrash;
        this.canSell = furnitureBase.canSell;
        this.textureRegions = furnitureBase.textureRegions;
        this.thumbnailTextureRegion = furnitureBase.thumbnailTextureRegion;
        this.thumbnailTexture = furnitureBase.thumbnailTexture;
        this.spritesheet = furnitureBase.spritesheet;
        this.dimension = furnitureBase.dimension;
        this.width = furnitureBase.width;
        this.height = furnitureBase.height;
        this.preventOnWall = furnitureBase.preventOnWall;
        this.preventOnFloor = furnitureBase.preventOnFloor;
        this.preventFurniture = furnitureBase.preventFurniture;
        this.placement = furnitureBase.placement;
        this.isTable = furnitureBase.isTable;
        this.isWorkchair = furnitureBase.isWorkchair;
        this.canSit = furnitureBase.canSit;
        this.isWorkstation = furnitureBase.isWorkstation;
        this.canBeRotatedByCharacter = furnitureBase.canBeRotatedByCharacter;
        this.restingValue = furnitureBase.restingValue;
        this.isGarbage = furnitureBase.isGarbage;
        this.lifetime = furnitureBase.lifetime;
        this.animated = furnitureBase.animated;
        this.window = furnitureBase.window;
        this.lightingAmount = furnitureBase.lightingAmount;
        this.directionalLighting = furnitureBase.directionalLighting;
        this.lightingRadius = furnitureBase.lightingRadius;
        this.lightingColor = new int[]{furnitureBase.lightingColor[0], furnitureBase.lightingColor[1], furnitureBase.lightingColor[2]};
        this.lightingBlockingAmount = furnitureBase.lightingBlockingAmount;
        this.daylightAmount = furnitureBase.daylightAmount;
        this.canToggleLighting = furnitureBase.canToggleLighting;
        this.tool = furnitureBase.tool;
        this.menuPriority = furnitureBase.menuPriority;
        // Rebuilds the map and clones each result array, so the copy's combination lists can be
        // changed without touching the source. The source's combinable must be non-null, since
        // keys() is called on it.
        this.combinable = new ObjectMap<String, String[]>();
        for (String targetFurnitureId : furnitureBase.combinable.keys()) {
            this.combinable.put(targetFurnitureId, furnitureBase.combinable.get(targetFurnitureId).clone());
        }
        this.canBuyContinuously = furnitureBase.canBuyContinuously;
    }

    /**
     * Unlike the texture getters, direction is not reduced modulo 4 here, so it must be a valid
     * index into width (and into height below).
     */
    public int getWidth(int direction) {
        return this.width[direction];
    }

    public int getHeight(int direction) {
        return this.height[direction];
    }

    /**
     * Used when called with a single String literal. It matches only keys with exactly one
     * element, comparing case-insensitively, so "Default" finds a key {"default"} but not
     * {"default","top"}.
     */
    private String[] findTextureRegionKey(String searchKey) {
        if (this.textureRegions == null || searchKey == null) {
            return null;
        }
        for (String[] key : this.textureRegions.keys()) {
            if (key != null && key.length == 1 && key[0].equalsIgnoreCase(searchKey)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Chosen for String[] arguments and for several literals. It first tries an identity hit,
     * which succeeds when the caller passes back a key array it got from this map, as loadTexture
     * does. Otherwise it accepts a key of the same length where every search part equals some key
     * part, ignoring case and order.
     */
    private String[] findTextureRegionKey(String... searchKey) {
        if (this.textureRegions == null || searchKey == null) {
            return null;
        }
        if (this.textureRegions.containsKey(searchKey)) {
            return searchKey;
        }
        for (String[] key : this.textureRegions.keys()) {
            // Example: {"top","default"} matches a stored {"DEFAULT","Top"}. Key parts are not
            // used up, so a repeated search part such as {"default","default"} counts the same key
            // part twice.
            if (key != null && key.length == searchKey.length) {
                int found = 0;
                for (String searchKeyPart : searchKey) {
                    for (String keyPart : key) {
                        if (searchKeyPart.equalsIgnoreCase(keyPart)) {
                            found++;
                            break;
                        }
                    }
                }

                // Every search part has to be found. A partial overlap such as {"default","below"}
                // against {"default","top"} leaves found at 1 of 2 and the scan moves to the next
                // key.
                if (found == searchKey.length) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Java's % keeps the sign, so direction 5 becomes 1 but -1 stays -1 and fails as an index. The
     * fallback order is the searched key, then a "thumbnail" key, then "default". A null searchKey
     * or a null map skips straight to those fallbacks, which also return null when the map is
     * null.
     */
    public TextureRegion getThumbnail(String[] searchKey, int direction) {
        direction = direction % 4;

        TextureRegion[][][] textureRegion = null;

        String[] foundKey = findTextureRegionKey(searchKey);
        if (foundKey != null) {
            textureRegion = this.textureRegions.get(foundKey);
            // Returns the region of tile [0][0] for the direction, not the whole grid.
            return textureRegion[direction][0][0];
        }

        foundKey = findTextureRegionKey("thumbnail");
        if (foundKey != null) {
            textureRegion = this.textureRegions.get(foundKey);
            return textureRegion[direction][0][0];
        }

        foundKey = findTextureRegionKey("default");
        if (foundKey != null) {
            textureRegion = this.textureRegions.get(foundKey);
            return textureRegion[direction][0][0];
        }

        return null;
    }

    /**
     * Returns null instead of throwing for a null map or key, negative coordinates, or y or x
     * beyond the stored grid of that direction. Only direction is left unchecked after the modulo.
     * A missing key falls back to "default", but not to "thumbnail".
     */
    public TextureRegion getTextureRegion(String[] searchKey, int direction, int y, int x) {
        if (this.textureRegions == null || searchKey == null) {
            return null;
        }
        if (y < 0 || x < 0) {
            return null;
        }

        direction = direction % 4;

        TextureRegion[][][] textureRegion = null;

        String[] foundKey = findTextureRegionKey(searchKey);
        if (foundKey != null) {
            textureRegion = this.textureRegions.get(foundKey);
        } else {
            foundKey = findTextureRegionKey("default");
            if (foundKey != null) {
                textureRegion = this.textureRegions.get(foundKey);
            }
        }

        // Row lengths are checked per row, so grids with rows of different lengths are handled
        // here.
        if (textureRegion != null) {
            if (y >= textureRegion[direction].length) {
                return null;
            }
            if (x >= textureRegion[direction][y].length) {
                return null;
            }
            return textureRegion[direction][y][x];
        }
        return null;
    }

    /**
     * Returns the stored [y][x] grid for the direction itself, not a copy, and uses the same
     * "default" fallback as getTextureRegion.
     */
    public TextureRegion[][] getTextureRegions(String[] searchKey, int direction) {
        if (this.textureRegions == null || searchKey == null) {
            return null;
        }

        direction = direction % 4;

        TextureRegion[][][] textureRegion = null;

        String[] foundKey = findTextureRegionKey(searchKey);
        if (foundKey != null) {
            textureRegion = this.textureRegions.get(foundKey);
        } else {
            foundKey = findTextureRegionKey("default");
            if (foundKey != null) {
                textureRegion = this.textureRegions.get(foundKey);
            }
        }

        if (textureRegion == null) {
            return null;
        }

        return textureRegion[direction];
    }

    public boolean isPlacement(FurniturePlacementType placementType) {
        // Passing false makes Array compare with equals instead of identity.
        return this.placement.contains(placementType, false);
    }

    /**
     * A null, empty or whitespace-only tool string counts as no tool.
     */
    public boolean isTool() {
        if (this.tool == null) {
            return false;
        }
        if (this.tool.trim().equals("")) {
            return false;
        }
        return true;
    }

    /**
     * Renders the footprint's "default below", "default" and "default top" layers for direction 0
     * into an offscreen framebuffer. It then copies the pixels into thumbnailTexture and crops a
     * 32x32 region from it. Off the main thread it returns at once and changes nothing, so
     * getThumbnail keeps returning the previous region, or null.
     */
    public void loadTexture() {
        // this has to be executed from the main thread only:
        if (Thread.currentThread().getId() != ThreadManager.mainThreadId) {
            return;
        }

        // Releases the previous GPU texture so that repeated calls don't keep old textures alive.
        if (this.thumbnailTexture != null) {
            this.thumbnailTexture.dispose();
        }

        // The thumbnail always shows direction 0 on a 96x96 canvas.
        int direction = 0;
        int textureWidth = 96;
        int textureHeight = 96;
        this.thumbnailTexture = new Texture(textureWidth, textureHeight, Pixmap.Format.RGBA8888);

        SpriteBatch sb = new SpriteBatch();
        Matrix4 projectionMatrix = new Matrix4();
        // After the scale flips y, this projection maps y=0 to the top edge and y=96 to the bottom
        // edge, so draw coordinates grow downward.
        projectionMatrix.setToOrtho2D(0, -textureHeight, textureWidth, textureHeight).scale(1, -1, 1);
        sb.setProjectionMatrix(projectionMatrix);

        FrameBuffer fb = new FrameBuffer(Pixmap.Format.RGBA8888, textureWidth, textureHeight, false);
        // Binding the framebuffer sends the batch's output offscreen. The clear to colour 0,0,0,0
        // makes the pixels not drawn transparent.
        fb.begin();
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        sb.begin();

        // Walks each x column in turn and, inside it, y from the far row down to 0. Tiles drawn
        // later overlay earlier ones, and within each tile the below, middle and top layers are
        // drawn in that order.
        for (int x = 0; x < this.getWidth(direction); x++) {
            for (int y = this.getHeight(direction) - 1; y >= 0; y--) {

                // The array returned here goes straight into getTextureRegion. Its identity check
                // hits at once, which saves a second scan over the keys.
                String[] foundKey = this.findTextureRegionKey("default", "below");
                if (foundKey != null) {
                    TextureRegion region = this.getTextureRegion(foundKey, direction, y, x);
                    if (region != null) {
                        // Tile (x,y) lands at screen x=(x+y)*16 and y=(y-x)*8, an isometric
                        // layout. For a 2x1 footprint, tile (0,0) lands at (0,0) and tile (1,0) at
                        // (16,-8). Each tile is drawn 32 wide and 48 tall.
                        sb.draw(region, (x / 2f + y / 2f) * 32f, (y / 4f - x / 4f) * 32f, 32f, 48f);
                    }
                }
                foundKey = this.findTextureRegionKey("default");
                if (foundKey != null) {
                    TextureRegion region = this.getTextureRegion(foundKey, direction, y, x);
                    if (region != null) {
                        sb.draw(region, (x / 2f + y / 2f) * 32f, (y / 4f - x / 4f) * 32f, 32f, 48f);
                    }
                }
                foundKey = this.findTextureRegionKey("default", "top");
                if (foundKey != null) {
                    TextureRegion region = this.getTextureRegion(foundKey, direction, y, x);
                    if (region != null) {
                        sb.draw(region, (x / 2f + y / 2f) * 32f, (y / 4f - x / 4f) * 32f, 32f, 48f);
                    }
                }
            }
        }
        // Centres the crop on the footprint. The multiply happens before the integer divide, so a
        // 2x2 footprint gives 16/2+16/2=16 and a 1x1 footprint gives 0.
        int regionX = (this.getWidth(direction) - 1) * 16 / 2
                + (this.getHeight(direction) - 1) * 16 / 2;
        int regionY = 64;
        // Floor placement keeps regionY at 64. Table items without floor placement crop at 56.
        // Wall items crop at 52, shifted 6 pixels left, but only when their footprint is 1x1.
        if (!this.isPlacement(FurniturePlacementType.ON_FLOOR)) {
            if (this.isPlacement(FurniturePlacementType.ON_TABLE)) {
                regionY = regionY - 8;
            } else if (this.isPlacement(FurniturePlacementType.ON_WALL)) {
                if (this.getWidth(direction) == 1 && this.getHeight(direction) == 1) {
                    regionY = regionY - 12;
                    regionX = regionX - 6;
                }
            }
        }


        sb.end();

        // The pixels are read while the framebuffer is still bound, because the read takes from
        // whichever framebuffer is current. Moving this after fb.end() would read the screen
        // instead.
        Pixmap pm = ScreenUtils.getFrameBufferPixmap(0, 0, textureWidth, textureHeight);

        fb.end();

        // Copying into thumbnailTexture lets the image outlive the framebuffer, which is disposed
        // right after.
        this.thumbnailTexture.draw(pm, 0, 0);

        pm.dispose();
        fb.dispose();
        sb.dispose();
        // The 32x32 crop starts at (regionX, regionY) inside the 96x96 texture.
        this.thumbnailTextureRegion = new TextureRegion(this.thumbnailTexture, regionX, regionY, 32, 32);
    }

    /**
     * Renders lazily on first use. Called off the main thread before any render, it returns null
     * because loadTexture skips its work there.
     */
    public TextureRegion getThumbnail() {
        if (this.thumbnailTextureRegion == null) {
            this.loadTexture();
        }
        return this.thumbnailTextureRegion;
    }

    /**
     * Unlike the getters, this has no "default" fallback. It is true only for a key matching all
     * the search parts, ignoring case and order.
     */
    public boolean hasTexture(String[] searchKey) {
        String[] foundKey = findTextureRegionKey(searchKey);
        if (foundKey != null) {
            return true;
        }
        return false;
    }

    /**
     * Compares only the target's id with the keys, never its category. A null combinable means
     * nothing combines, while a null target throws.
     */
    public boolean canCombine(FurnitureBase targetFurnitureBase) {
        if (this.combinable == null) {
            return false;
        }
        for (String id : this.combinable.keys()) {
            // if target furniture is combinable with this furniture
            if (id.equals(targetFurnitureBase.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * MathUtils.random(int) returns a value from 0 to the bound inclusive, so passing length-1
     * covers every index. A list of three results draws 0, 1 or 2 with equal chance.
     */
    public String combined(FurnitureBase targetFurnitureBase) {
        if (this.combinable == null) {
            return null;
        }
        for (String id : this.combinable.keys()) {
            // if target furniture is combinable with this furniture
            if (id.equals(targetFurnitureBase.id)) {
                return this.combinable.get(id)[MathUtils.random(this.combinable.get(id).length - 1)];
            }
        }
        return null;
    }

    /**
     * Parameters come in (x, y, direction) order, but the grid is indexed [direction][y][x]. Every
     * bound is checked, so an out-of-range tile or a null grid gives false instead of throwing.
     */
    public boolean canSitAt(int x, int y, int direction) {
        if (this.canSit == null) {
            return false;
        }
        if (direction < 0 || direction >= this.canSit.length) {
            return false;
        }
        if (y < 0 || y >= this.canSit[direction].length) {
            return false;
        }
        if (x < 0 || x >= this.canSit[direction][y].length) {
            return false;
        }
        return this.canSit[direction][y][x];
    }

    /**
     * No null or bounds checks here: canSit must be set and direction valid. Each row is scanned
     * using the length of row 0, so the grid is taken to be rectangular.
     */
    public boolean canSitSomewhere(int direction) {
        for (int y = 0; y < this.canSit[direction].length; y++) {
            for (int x = 0; x < this.canSit[direction][0].length; x++) {
                if (this.canSit[direction][y][x]) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean canSitSomewhere() {
        // Checks directions 0, 2, 3 and 1 and stops at the first hit. It needs entries for all
        // four directions or it throws.
        return this.canSitSomewhere(0) || this.canSitSomewhere(2) || this.canSitSomewhere(3) || this.canSitSomewhere(1);
    }

    /**
     * Scans the same way as canSitSomewhere, with the same non-null grid, valid direction and
     * rectangular row requirements.
     */
    public boolean isWorkchairSomewhere(int direction) {
        for (int y = 0; y < this.isWorkchair[direction].length; y++) {
            for (int x = 0; x < this.isWorkchair[direction][0].length; x++) {
                if (this.isWorkchair[direction][y][x]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if any of the four directions has a workchair tile.
     */
    public boolean isWorkchairSomewhere() {
        return this.isWorkchairSomewhere(0) || this.isWorkchairSomewhere(2) || this.isWorkchairSomewhere(3) || this.isWorkchairSomewhere(1);
    }

    /**
     * A null grid throws here. read leaves isWorkstation null for saves before 675 outside the
     * computers category, unless the definition set it earlier.
     */
    public boolean isWorkstationSomewhere(int direction) {
        for (int y = 0; y < this.isWorkstation[direction].length; y++) {
            for (int x = 0; x < this.isWorkstation[direction][0].length; x++) {
                if (this.isWorkstation[direction][y][x]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if any of the four directions has a workstation tile.
     */
    public boolean isWorkstationSomewhere() {
        return this.isWorkstationSomewhere(0) || this.isWorkstationSomewhere(2) || this.isWorkstationSomewhere(3) || this.isWorkstationSomewhere(1);
    }

    /**
     * Scans the same way as the other Somewhere checks.
     */
    public boolean isTableSomewhere(int direction) {
        for (int y = 0; y < this.isTable[direction].length; y++) {
            for (int x = 0; x < this.isTable[direction][0].length; x++) {
                if (this.isTable[direction][y][x]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if any of the four directions has a table tile.
     */
    public boolean isTableSomewhere() {
        return this.isTableSomewhere(0) || this.isTableSomewhere(2) || this.isTableSomewhere(3) || this.isTableSomewhere(1);
    }

    /**
     * Frees only the thumbnail texture. thumbnailTextureRegion stays set, so getThumbnail won't
     * render it again afterwards; call loadTexture to rebuild it.
     */
    public void dispose() {
        if (this.thumbnailTexture != null) {
            this.thumbnailTexture.dispose();
        }
    }

    /**
     * Replaces presentation, footprint, placement, lighting, tool, menu and combination data with
     * the registered definition's values. Price, quality, name, the flags and the per-tile grids
     * stay as they were. When no definition is found, nothing changes. Texture and thumbnail
     * references end up shared with that definition.
     */
    public void loadFromFurnitureLoader() {
        FurnitureBase loadedFurnitureBase = FurnitureLoader.get(this.category, this.id);
        if (loadedFurnitureBase != null) {
            this.textureRegions = loadedFurnitureBase.textureRegions;
            this.thumbnailTextureRegion = loadedFurnitureBase.thumbnailTextureRegion;
            this.thumbnailTexture = loadedFurnitureBase.thumbnailTexture;
            this.spritesheet = loadedFurnitureBase.spritesheet;
            this.dimension = loadedFurnitureBase.dimension;
            this.width = loadedFurnitureBase.width;
            this.height = loadedFurnitureBase.height;
            this.preventOnWall = loadedFurnitureBase.preventOnWall;
            this.preventOnFloor = loadedFurnitureBase.preventOnFloor;
            this.preventFurniture = loadedFurnitureBase.preventFurniture;
            this.placement = loadedFurnitureBase.placement;
            this.animated = loadedFurnitureBase.animated;
            this.window = loadedFurnitureBase.window;
            this.lightingAmount = loadedFurnitureBase.lightingAmount;
            this.directionalLighting = loadedFurnitureBase.directionalLighting;
            this.lightingRadius = loadedFurnitureBase.lightingRadius;
            this.lightingColor = new int[]{loadedFurnitureBase.lightingColor[0], loadedFurnitureBase.lightingColor[1], loadedFurnitureBase.lightingColor[2]};
            this.lightingBlockingAmount = loadedFurnitureBase.lightingBlockingAmount;
            this.daylightAmount = loadedFurnitureBase.daylightAmount;
            this.tool = loadedFurnitureBase.tool;
            this.menuPriority = loadedFurnitureBase.menuPriority;
            // Rebuilds combinable with cloned result arrays, as the copy constructor does. The
            // definition's combinable and lightingColor must be non-null.
            this.combinable = new ObjectMap<String, String[]>();
            for (String targetFurnitureId : loadedFurnitureBase.combinable.keys()) {
                this.combinable.put(targetFurnitureId, loadedFurnitureBase.combinable.get(targetFurnitureId).clone());
            }
            this.canBuyContinuously = loadedFurnitureBase.canBuyContinuously;
        }
    }

    /**
     * The reads must mirror the order in write exactly. Each version check skips a field that
     * older saves lack, and the skipped fields keep their defaults unless a fallback below sets
     * them.
     */
    @Override
    public void read(Kryo kryo, Input input) {
        this.id = input.readString();
        this.category = input.readString();
        this.name = input.readString();
        this.downcaseName = input.readString();
        this.description = input.readString();
        this.price = input.readInt();
        if (SaveLoad.getVersion() >= 722) {
            this.level = input.readInt();
        }
        this.quality = input.readInt();
        if (SaveLoad.getVersion() < 722) {
            // Saves before 722 don't store level, so it is derived from quality: quality 5 gives
            // ceil(2.5)=3 and quality 4 gives 2.
            this.level = MathUtils.ceil(this.quality / 2f);
        }
        this.workQualityModifier = input.readInt();
        this.walkable = input.readBoolean();
        this.idleWalkable = input.readBoolean();
        this.canBreak = input.readBoolean();
        if (SaveLoad.getVersion() >= 704) {
            this.smokeWhenBroken = input.readBoolean();
        }
        this.canBuy = input.readBoolean();
        this.canMove = input.readBoolean();
        this.canTrash = input.readBoolean();
        this.canSell = input.readBoolean();
        if (SaveLoad.getVersion() >= 661) {
            this.isGarbage = input.readBoolean();
        } else {
            // Older saves lack this flag. Only id yellow_puddle in category objects is marked as
            // garbage.
            if (this.id.equals("yellow_puddle") && this.category.equals("objects")) {
                this.isGarbage = true;
            } else {
                this.isGarbage = false;
            }
        }
        this.lifetime = input.readInt();

        if (SaveLoad.getVersion() >= 591) {
            // Each grid is stored as three sizes (directions, rows, columns) followed by that many
            // booleans in direction, y, x order. A 4x2x2 grid takes 16 booleans.
            int arraySize1 = input.readInt();
            int arraySize2 = input.readInt();
            int arraySize3 = input.readInt();
            this.isTable = new boolean[arraySize1][arraySize2][arraySize3];
            for (int direction = 0; direction < this.isTable.length; direction++) {
                for (int y = 0; y < this.isTable[direction].length; y++) {
                    for (int x = 0; x < this.isTable[direction][y].length; x++) {
                        this.isTable[direction][y][x] = input.readBoolean();
                    }
                }
            }
            arraySize1 = input.readInt();
            arraySize2 = input.readInt();
            arraySize3 = input.readInt();
            this.isWorkchair = new boolean[arraySize1][arraySize2][arraySize3];
            for (int direction = 0; direction < this.isWorkchair.length; direction++) {
                for (int y = 0; y < this.isWorkchair[direction].length; y++) {
                    for (int x = 0; x < this.isWorkchair[direction][y].length; x++) {
                        this.isWorkchair[direction][y][x] = input.readBoolean();
                    }
                }
            }
            arraySize1 = input.readInt();
            arraySize2 = input.readInt();
            arraySize3 = input.readInt();
            this.canSit = new boolean[arraySize1][arraySize2][arraySize3];
            for (int direction = 0; direction < this.canSit.length; direction++) {
                for (int y = 0; y < this.canSit[direction].length; y++) {
                    for (int x = 0; x < this.canSit[direction][y].length; x++) {
                        this.canSit[direction][y][x] = input.readBoolean();
                    }
                }
            }
            // Saves before 591 carry none of the three grids and no restingValue, so those fields
            // keep whatever they held before read.
            this.restingValue = input.readFloat();
        }
        if (SaveLoad.getVersion() >= 675) {
            int arraySize1 = input.readInt();
            int arraySize2 = input.readInt();
            int arraySize3 = input.readInt();
            this.isWorkstation = new boolean[arraySize1][arraySize2][arraySize3];
            for (int direction = 0; direction < this.isWorkstation.length; direction++) {
                for (int y = 0; y < this.isWorkstation[direction].length; y++) {
                    for (int x = 0; x < this.isWorkstation[direction][y].length; x++) {
                        this.isWorkstation[direction][y][x] = input.readBoolean();
                    }
                }
            }
        } else {
            // Workstation tiles for saves before 675 are built here, only for the computers
            // category. used_laptop gets a 1x1 grid in each of the four directions and every other
            // computer gets 2x2, all true.
            if (this.category.equals("computers")) {
                if (this.id.equals("used_laptop")) {
                    this.isWorkstation = new boolean[4][1][1];
                } else {
                    this.isWorkstation = new boolean[4][2][2];
                }
                for (int direction = 0; direction < this.isWorkstation.length; direction++) {
                    for (int y = 0; y < this.isWorkstation[direction].length; y++) {
                        for (int x = 0; x < this.isWorkstation[direction][y].length; x++) {
                            this.isWorkstation[direction][y][x] = true;
                        }
                    }
                }
            }
        }
        if (SaveLoad.getVersion() >= 950) {
            this.canBeRotatedByCharacter = input.readBoolean();
        }

        // Called last, after every persisted field is in place, so that id and category are known
        // and the loader's data fills the fields saves don't carry.
        this.loadFromFurnitureLoader();
    }

    @Override
    public void write(Kryo kryo, Output output) {
        output.writeString(this.id);
        output.writeString(this.category);
        output.writeString(this.name);
        output.writeString(this.downcaseName);
        output.writeString(this.description);
        output.writeInt(this.price);
        output.writeInt(this.level);
        output.writeInt(this.quality);
        output.writeInt(this.workQualityModifier);
        output.writeBoolean(this.walkable);
        output.writeBoolean(this.idleWalkable);
        output.writeBoolean(this.canBreak);
        output.writeBoolean(this.smokeWhenBroken);
        output.writeBoolean(this.canBuy);
        output.writeBoolean(this.canMove);
        output.writeBoolean(this.canTrash);
        output.writeBoolean(this.canSell);
        output.writeBoolean(this.isGarbage);
        output.writeInt(this.lifetime);
        output.writeInt(this.isTable.length);
        output.writeInt(this.isTable[0].length);
        output.writeInt(this.isTable[0][0].length);
        for (int direction = 0; direction < this.isTable.length; direction++) {
            for (int y = 0; y < this.isTable[direction].length; y++) {
                for (int x = 0; x < this.isTable[direction][y].length; x++) {
                    output.writeBoolean(this.isTable[direction][y][x]);
                }
            }
        }
        output.writeInt(this.isWorkchair.length);
        output.writeInt(this.isWorkchair[0].length);
        output.writeInt(this.isWorkchair[0][0].length);
        for (int direction = 0; direction < this.isWorkchair.length; direction++) {
            for (int y = 0; y < this.isWorkchair[direction].length; y++) {
                for (int x = 0; x < this.isWorkchair[direction][y].length; x++) {
                    output.writeBoolean(this.isWorkchair[direction][y][x]);
                }
            }
        }
        output.writeInt(this.canSit.length);
        output.writeInt(this.canSit[0].length);
        output.writeInt(this.canSit[0][0].length);
        for (int direction = 0; direction < this.canSit.length; direction++) {
            for (int y = 0; y < this.canSit[direction].length; y++) {
                for (int x = 0; x < this.canSit[direction][y].length; x++) {
                    output.writeBoolean(this.canSit[direction][y][x]);
                }
            }
        }
        output.writeFloat(this.restingValue);
        output.writeInt(this.isWorkstation.length);
        output.writeInt(this.isWorkstation[0].length);
        output.writeInt(this.isWorkstation[0][0].length);
        for (int direction = 0; direction < this.isWorkstation.length; direction++) {
            for (int y = 0; y < this.isWorkstation[direction].length; y++) {
                for (int x = 0; x < this.isWorkstation[direction][y].length; x++) {
                    output.writeBoolean(this.isWorkstation[direction][y][x]);
                }
            }
        }
        output.writeBoolean(this.canBeRotatedByCharacter);
    }

    @Override
    public String getFinanceId() {
        // Joins category and id with a pipe, for example "objects|yellow_puddle", so equal ids in
        // different categories stay apart.
        return this.category + "|" + this.id;
    }

    @Override
    public String getFinanceName() {
        // The stored name is passed as the key to T.get instead of being returned directly.
        return T.get(this.name);
    }
}
