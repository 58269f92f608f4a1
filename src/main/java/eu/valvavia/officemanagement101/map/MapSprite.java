package eu.valvavia.officemanagement101.map;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

/**
 * Integer pair holding id of spritesheet and index of sprite on this spritesheet.
 */

public class MapSprite implements Json.Serializable, KryoSerializable {

	/**
	 * Any int is accepted for both values; nothing here checks them against a spritesheet.
	 */
	private int spritesheetKey;
	private int spriteId;

	/**
	 * Leaves both values 0; the JSON and Kryo readers fill them in through read.
	 */
	public MapSprite() {}

	/**
	 * Sprite is integer pair of spritesheet id and sprite index on that
	 * spritesheet.
	 * 
	 * @param spritesheetKey
	 *            key of spritesheet in the Map file
	 * @param spriteId
	 *            index of sprite on the spriteshhet
	 */
	public MapSprite(int spritesheetKey, int spriteId) {
		setSpritesheetKey(spritesheetKey);
		setSpriteId(spriteId);
	}

	public int getSpritesheetKey() {
		return spritesheetKey;
	}

	public void setSpritesheetKey(int spritesheetKey) {
		this.spritesheetKey = spritesheetKey;
	}

	public int getSpriteId() {
		return spriteId;
	}

	public void setSpriteId(int spriteId) {
		this.spriteId = spriteId;
	}

	@Override
	public String toString() {
		return "Sheet: " + spritesheetKey + " Sprite: " + spriteId;
	}

	// -- Saving

	@Override
	public void write(Json json) {
		// Keys must match those in read; a missing key reads back as 0 instead of failing.
		json.writeValue("spritesheet", spritesheetKey);
		json.writeValue("sprite_id", spriteId);
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		spritesheetKey = jsonData.getInt("spritesheet", 0);
		spriteId = jsonData.getInt("sprite_id", 0);
	}

	@Override
	public void write(Kryo kryo, Output output) {
		// Kryo stores no field names, so read must take the two ints back in this same order.
		output.writeInt(spritesheetKey);
		output.writeInt(spriteId);
	}

	@Override
	public void read(Kryo kryo, Input input) {
		spritesheetKey = input.readInt();
		spriteId = input.readInt();
	}

}
