/*
 * Stores a point as float x and y on a numbered story, plus a direction that defaults to -1, and
 * saves it to JSON and Kryo. Equality and hash code use x, y and story only, so two positions that
 * differ just in direction are equal.
 */
package eu.valvavia.officemanagement101.map;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class Position implements KryoSerializable, Json.Serializable {
	public float x;
	public float y;
	public int storyNum;
	public int direction;

	public Position() {}

	public Position(float x, float y, int storyNum) {
		this(x, y, storyNum, -1);
	}

	public Position(float x, float y, int storyNum, int direction) {
		this.x = x;
		this.y = y;
		this.storyNum = storyNum;
		this.direction = direction;
	}

	/**
	 * Floors toward negative infinity, so 2.7 gives tile 2 and -0.5 gives -1.
	 */
	public int getX() {
		return MathUtils.floor(x);
	}

	public int getY() {
		return MathUtils.floor(y);
	}

	@Override
	public String toString() {
		return "Position: [" + x + "," + y + "," + storyNum + "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Position) {
			Position obj2 = (Position) obj;
			return obj2.x == this.x && obj2.y == this.y && obj2.storyNum == this.storyNum;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		int hash = 1;
		// Mixes the float bit patterns and the story with multiplier 31, covering the same three
		// fields that equals compares.
		hash = hash * 31 + Float.floatToIntBits(this.x);
		hash = hash * 31 + Float.floatToIntBits(this.y);
		hash = hash * 31 + storyNum;
		return hash;
	}

	@Override
	public void write(Json json) {
		json.writeValue("x", x);
		json.writeValue("y", y);
		// The JSON key is story, and read uses the same key.
		json.writeValue("story", storyNum);
		json.writeValue("direction", direction);
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		x = json.readValue("x", Float.class, Float.valueOf(0), jsonData);
		y = json.readValue("y", Float.class, Float.valueOf(0), jsonData);
		storyNum = json.readValue("story", Integer.class, Integer.valueOf(0), jsonData);
		// A missing direction falls back to -1, the same default as the three-argument
		// constructor.
		direction = json.readValue("direction", Integer.class, Integer.valueOf(-1), jsonData);
	}

	@Override
	public void read(Kryo kryo, Input input) {
		// The read order x, y, story, direction must match write.
		x = input.readFloat();
		y = input.readFloat();
		storyNum = input.readInt();
		direction = input.readInt();
	}

	@Override
	public void write(Kryo kryo, Output output) {
		output.writeFloat(x);
		output.writeFloat(y);
		output.writeInt(storyNum);
		output.writeInt(direction);
	}
}
