package eu.valvavia.officemanagement101.map;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

/**
 * Sprites for the left and right walls.
 */
public class WallSprite implements Json.Serializable, KryoSerializable {
    /**
     * The map sprites for the full height wall parts.
     */
    private MapSprite[] fullMapSprites;
    /**
     * Two slots, indexed the same way as fullMapSprites.
     */
    private MapSprite[] smallMapSprites;

    public WallSprite() {
        // Both arrays start with two empty slots, because getMapSprites and setMapSprites always
        // touch indexes 0 and 1.
        this(new MapSprite[2], new MapSprite[2]);
    }

    public WallSprite(MapSprite[] fullMapSprites, MapSprite[] smallMapSprites) {
        this.fullMapSprites = fullMapSprites;
        this.smallMapSprites = smallMapSprites;
    }

    /**
     * get map sprites in the order needed for mapsprite group
     */
    public MapSprite[] getMapSprites() {
        // Group order is full[1], full[0], small[1], small[0], so group position 0 is
        // fullMapSprites[1]. setMapSprite and setMapSprites invert this mapping, so all three must
        // change together.
        MapSprite[] mapSprites = {fullMapSprites[1], fullMapSprites[0], smallMapSprites[1], smallMapSprites[0]};
        return mapSprites;
    }

    /**
     * set map sprites from position
     */
    public void setMapSprite(MapSprite mapSprite, byte position) {
        // Positions outside 0..3 are silently ignored. Example: position 3 goes to
        // smallMapSprites[1 - 1], which is smallMapSprites[0].
        if(position >= 0 && position <= 1) {
            fullMapSprites[1 - position] = mapSprite;
        } else if(position >= 2 && position <= 3) {
            smallMapSprites[1 - (position - 2)] = mapSprite;
        }
    }

    /**
     * set map sprites in the order from mapsprite group
     */
    public void setMapSprites(MapSprite[] mapSprite) {
        // Inverse of getMapSprites. The array must hold at least four entries in group order.
        fullMapSprites[0] = mapSprite[1];
        fullMapSprites[1] = mapSprite[0];
        smallMapSprites[0] = mapSprite[3];
        smallMapSprites[1] = mapSprite[2];
    }

    public MapSprite[] getFullMapSprites() {
        return fullMapSprites;
    }

    public MapSprite[] getSmallMapSprites() {
        return smallMapSprites;
    }

    /**
     * Position is the raw array index here, not the group order used by setMapSprite.
     */
    public MapSprite getFullMapSprite(byte position) {
        return fullMapSprites[position];
    }

    public MapSprite getSmallMapSprite(byte position) {
        return smallMapSprites[position];
    }

    public void setFullMapSprite(MapSprite mapSprite, byte position) {
        fullMapSprites[position] = mapSprite;
    }

    public void setSmallMapSprite(MapSprite mapSprite, byte position) {
        smallMapSprites[position] = mapSprite;
    }

    /**
     * Writes this wall sprite to a Json.
     *
     * @param json The json to write to.
     */
    public void write(Json json) {
        json.writeValue("full_sprites", fullMapSprites);
        json.writeValue("small_sprites", smallMapSprites);
    }

    /**
     * Reads the wall sprite from a Json.
     *
     * @param json     The json to read from.
     * @param jsonData The json data to read.
     */
    public void read(Json json, JsonValue jsonData) {

        JsonValue spritesJson = jsonData.get("full_sprites");

        if(spritesJson != null) {
            MapSprite mapSprite1 = json.readValue(MapSprite.class, spritesJson.get(0));
            MapSprite mapSprite2 = json.readValue(MapSprite.class, spritesJson.get(1));
            fullMapSprites = new MapSprite[]{mapSprite1, mapSprite2};
        } else {
            fullMapSprites = new MapSprite[2];
        }

        spritesJson = jsonData.get("small_sprites");

        if(spritesJson != null) {
            MapSprite mapSprite1 = json.readValue(MapSprite.class, spritesJson.get(0));
            MapSprite mapSprite2 = json.readValue(MapSprite.class, spritesJson.get(1));
            smallMapSprites = new MapSprite[]{mapSprite1, mapSprite2};
        } else {
            // With no small sprites stored, the full sprites are reused. The clone gives a
            // separate array holding the same MapSprite objects, so replacing a slot in one array
            // leaves the other array unchanged.
            smallMapSprites = fullMapSprites.clone();
        }
    }

    /**
     * Writes this wall sprite to output using Kryo.
     */
    public void write(Kryo kryo, Output output) {
        // Each array is written with its length first, and read restores the arrays in this same
        // order.
        output.writeInt(fullMapSprites.length);
        for (MapSprite sprite : fullMapSprites) {
            kryo.writeObjectOrNull(output, sprite, MapSprite.class);
        }

        output.writeInt(smallMapSprites.length);
        for (MapSprite sprite : smallMapSprites) {
            kryo.writeObjectOrNull(output, sprite, MapSprite.class);
        }
    }

    /**
     * Reads the wall sprite from input using Kryo.
     */
    public void read(Kryo kryo, Input input) {
        // Array lengths come from the stream, so they are whatever write stored rather than a
        // fixed two.
        int arraySize = input.readInt();
        this.fullMapSprites = new MapSprite[arraySize];
        for (int i = 0; i < arraySize; i++) {
            this.fullMapSprites[i] = kryo.readObjectOrNull(input, MapSprite.class);
        }

        arraySize = input.readInt();
        this.smallMapSprites = new MapSprite[arraySize];
        for (int i = 0; i < arraySize; i++) {
            this.smallMapSprites[i] = kryo.readObjectOrNull(input, MapSprite.class);
        }
    }
}
