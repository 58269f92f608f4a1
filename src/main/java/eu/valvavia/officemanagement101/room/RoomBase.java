/*
 * Describes a room type: its id, name key, price, minimum dimensions, wall and floor sprite
 * indices, furniture rules and build and office-work flags. It serves as a FinanceObject through
 * its id and its localized name. loadTexture draws the walls and floor into an offscreen 64x64
 * buffer, copies the result into a texture and keeps its 32x32 corner as the UI thumbnail. dispose
 * frees that texture. Furniture permission works by category: a category that is missing from
 * allowedFurniture is forbidden.
 */
package eu.valvavia.officemanagement101.room;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ScreenUtils;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.company.FinanceObject;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.mutlithreading.ThreadManager;

public class RoomBase implements FinanceObject {

    /**
     * Unique id of room.
     */
    public String id;

    /**
     * Nice name of room.
     */
    public String name;

    /**
     * Room description.
     */
    public String description;

    /**
     * Room price.
     */
    public int price;

    /**
     * Room minimal dimension.
     */
    public int minDimension;

    /**
     * Room second minimal dimension.
     */
    public int minDimension2;

    /**
     * Room sprite for walls facing X-axis.
     */
    public int xwall;

    /**
     * Room sprite for walls facing Y-axis.
     */
    public int ywall;

    /**
     * Room sprite for floor.
     */
    public int floor;

    /**
     * Maps a furniture category to the ids allowed in it; a null or empty list allows the whole
     * category.
     */
    public ObjectMap<String, Array<String>> allowedFurniture;
    public Array<String[]> includedFurniture;

    // Can be built at all?
    public boolean canBuild;

    // Can be used for office work?
    public boolean canDoOfficeWork;

    /**
     * Whether this item has open menu.
     */
    public boolean menuOpen;


    /**
     * Room texture region for UI.
     */
    private TextureRegion thumbnailTextureRegion;


    /**
     * Owned by this object; it is disposed whenever loadTexture replaces it, and again in dispose.
     */
    private Texture thumbnailTexture;

    public RoomBase(String id) {
        // The furniture maps become empty, so a type built this way allows no furniture at all.
        this(id, "", "", 0, 0, 0, 0, 0, 0, false, false, null, null);
    }

    public RoomBase(String id, String name, String description, int price, int minDimension, int minDimension2, int xwall, int ywall, int floor, boolean canBuild, boolean canDoOfficeWork, ObjectMap<String, Array<String>> allowedFurniture, Array<String[]> includedFurniture) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.price = price;
        this.minDimension = minDimension;
        this.minDimension2 = minDimension2;
        this.xwall = xwall;
        this.ywall = ywall;
        this.floor = floor;

        this.canBuild = canBuild;
        this.canDoOfficeWork = canDoOfficeWork;

        menuOpen = false;

        // Null arguments are replaced with empty collections, so the containsKey and get lookups
        // below never see null.
        if (allowedFurniture != null) {
            this.allowedFurniture = allowedFurniture;
        } else {
            this.allowedFurniture = new ObjectMap<String, Array<String>>();
        }

        if (includedFurniture != null) {
            this.includedFurniture = includedFurniture;
        } else {
            this.includedFurniture = new Array<String[]>();
        }
    }

    public void loadTexture(Map map) {

        // Headless runs have no graphics context; the thumbnail keeps its earlier value, which is
        // null if none was made.
        if (Gdx.app.getType() == Application.ApplicationType.HeadlessDesktop) {
            return;
        }

        // GL objects can only be created on the main thread; calls from other threads leave the
        // earlier thumbnail in place.
        if (Thread.currentThread().getId() != ThreadManager.mainThreadId) {
            return;
        }

        // The previous texture is released before it is replaced, which allows loadTexture to be
        // called again.
        if (thumbnailTexture != null) {
            thumbnailTexture.dispose();
        }

        int textureWidth = 64;
        int textureHeight = 64;

        thumbnailTexture = new Texture(textureWidth, textureHeight, Pixmap.Format.RGBA8888);
        SpriteBatch sb = new SpriteBatch();

        Matrix4 projectionMatrix = new Matrix4();

        // Flip
        projectionMatrix.setToOrtho2D(0, -textureHeight, textureWidth, textureHeight).scale(1, -1, 1);
        sb.setProjectionMatrix(projectionMatrix);

        FrameBuffer fb = new FrameBuffer(Pixmap.Format.RGBA8888, textureWidth, textureHeight, false);
        // Drawing between fb.begin and fb.end goes into the frame buffer, which is first cleared
        // to transparent.
        fb.begin();

        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        sb.begin();

        // Render xwall
        TextureRegion xWallTextureRegion = map.getWallSpriteTextureRegion(xwall, (byte) 0, true);
        if (xWallTextureRegion != null) {
            sb.draw(xWallTextureRegion, 0, 24, xWallTextureRegion.getRegionWidth(), xWallTextureRegion.getRegionHeight());
        }

        // Render ywall
        if (map.getWallSpriteTextureRegion(ywall, (byte) 1, true) != null) {
            // The region is copied, so shifting its regionX does not change the region the map
            // shares. Only the right half is drawn: for a 64-pixel-wide region, the source start
            // moves by 32 and the draw lands at x 32 with width 32.
            TextureRegion yWallTextureRegion = new TextureRegion(map.getWallSpriteTextureRegion(ywall, (byte) 1, true));
            if (yWallTextureRegion != null) {
                int width = yWallTextureRegion.getRegionWidth() / 2;
                yWallTextureRegion.setRegionX(width + yWallTextureRegion.getRegionX());
                sb.draw(yWallTextureRegion, width, 24, width, yWallTextureRegion.getRegionHeight());
            }
        }

        // Render floor
        TextureRegion floorTextureRegion = map.getFloorSpriteTextureRegion(floor, 0, (byte) 0);
        if (floorTextureRegion != null) {
            sb.draw(floorTextureRegion, 0, 16, floorTextureRegion.getRegionWidth(), floorTextureRegion.getRegionHeight());
        }

        sb.end();

        // Pixels are read while the frame buffer is still bound, before fb.end.
        Pixmap pm = ScreenUtils.getFrameBufferPixmap(0, 0, textureWidth, textureHeight);

        fb.end();

        // The pixels are copied into the long-lived texture, after which the temporary pixmap,
        // frame buffer and batch are freed.
        thumbnailTexture.draw(pm, 0, 0);
        pm.dispose();
        fb.dispose();
        sb.dispose();

        // Keeps the 32x32 corner at offset 0,0 of the 64x64 texture.
        thumbnailTextureRegion = new TextureRegion(thumbnailTexture, 0, 0, 32, 32);
    }


    public TextureRegion getThumbnail() {
        return thumbnailTextureRegion;
    }

    /**
     * The furniture's category must be a key in allowedFurniture. A null or empty list then allows
     * any item in that category; otherwise the item's id must be in the list. For example,
     * {"seating": ["chair"]} allows a chair but no other seating item.
     */
    public boolean isFurnitureAllowed(FurnitureBase furnitureBase) {
        if (allowedFurniture.containsKey(furnitureBase.category)) {
            Array<String> furnitureOfCategory = allowedFurniture.get(furnitureBase.category);
            if (furnitureOfCategory == null) {
                return true;
            }
            if (furnitureOfCategory.size <= 0) {
                return true;
            } else if (furnitureOfCategory.contains(furnitureBase.id, false)) {
                return true;
            }
        }

        return false;

    }

    public boolean isFurnitureCategoryAllowed(String categoryId) {
        // Only the presence of the key matters, even when the category's list restricts which ids
        // are allowed.
        if (allowedFurniture.containsKey(categoryId)) {
            return true;
        }

        return false;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return T.get(name);
    }

    @Override
    public String getFinanceId() {
        return id;
    }

    @Override
    public String getFinanceName() {
        return T.get(name);
    }

    public void dispose() {
        // Requires a texture created by loadTexture, since it is dereferenced here; afterwards
        // getThumbnail returns null.
        thumbnailTexture.dispose();
        thumbnailTexture = null;
        thumbnailTextureRegion = null;
    }
}
