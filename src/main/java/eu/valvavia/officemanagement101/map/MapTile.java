/*
 * Holds one tile's floor sprite id, floor rotation, four wall sprite ids and an optional company
 * id, and saves them to JSON or Kryo. Wall sides follow the constructor order: 0 left, 1 top, 2
 * right, 3 down. The wall array may be null, for example after setWallSprites(null). The per-side
 * accessors, the four-int setter and getWallSprites then create a zeroed four-element array, so
 * every side reads as 0.
 */
package eu.valvavia.officemanagement101.map;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.saving.SaveLoad;

/**
 * Single tile of a story holding floor sprite, its rotation, four wall sprites
 * and owning company.
 */

public class MapTile implements Json.Serializable, KryoSerializable {

	public MapTile() {
		this(0, 0);
	}

	public MapTile(int floorSprite, int floorRotation) {
		this(floorSprite, floorRotation, 0, 0, 0, 0);
	}

	/**
	 * Rotation is reduced modulo 4, so a rotation of 5 is stored as 1.
	 */
	public MapTile(int floorSprite, int floorRotation, int leftWall, int topWall, int rightWall, int downWall) {
		this.floorSprite = floorSprite;
		this.floorRotation = floorRotation % 4;
		wallSprites = new int[4];
		wallSprites[0] = leftWall;
		wallSprites[1] = topWall;
		wallSprites[2] = rightWall;
		wallSprites[3] = downWall;
	}

	/**
	 * Stores the caller's array itself rather than a copy, so later writes through either
	 * reference show up in this tile.
	 */
	public MapTile(int floorSprite, int floorRotation, int[] wallSprites) {
		this.floorSprite = floorSprite;
		this.floorRotation = floorRotation % 4;
		this.wallSprites = wallSprites;
	}

	/**
	 * Builds a fresh four-element wall array, so the copy and the source never share one. Reading
	 * the source through getWallSprite also creates the source's array if it was null.
	 */
	public MapTile(MapTile tile) {
		this.floorSprite = tile.floorSprite;
		this.floorRotation = tile.floorRotation;
		wallSprites = new int[4];
		wallSprites[0] = tile.getWallSprite((byte) 0);
		wallSprites[1] = tile.getWallSprite((byte) 1);
		wallSprites[2] = tile.getWallSprite((byte) 2);
		wallSprites[3] = tile.getWallSprite((byte) 3);

		this.companyId = tile.companyId;
	}

	private int floorSprite;
	private int floorRotation;
	private int[] wallSprites;

	private String companyId;

	public void setCompany(String companyId) {
		this.companyId = companyId;
	}

	public String getCompany() {
		return companyId;
	}

	/**
	 * @param floorSprite
	 *            the floorSprite to set
	 */
	public void setFloorSprite(int floorSprite, int floorRotation) {
		this.floorSprite = floorSprite;
		this.floorRotation = floorRotation;
	}

	/**
	 * @return the floorSprite
	 */
	public int getFloorSprite() {
		return floorSprite;
	}

	/**
	 * @return the floorRotation
	 */
	public int getFloorRotation() {
		return floorRotation;
	}

	/**
	 * wallSprites may be missing, so it is created whenever set/get wall is
	 * called
	 */
	public void setWallSprites(int leftWall, int topWall, int rightWall, int downWall) {

		if (wallSprites == null) {
			wallSprites = new int[4];
		}

		wallSprites[0] = leftWall;
		wallSprites[1] = topWall;
		wallSprites[2] = rightWall;
		wallSprites[3] = downWall;
	}

	public void setWallSprites(int[] wallSprites) {
		this.wallSprites = wallSprites;
	}

	public void setWallSprite(int position, int sprite) {
		setWallSprite((byte) position, sprite);

	}

	/**
	 * There is no range check here: position must be a valid index of the array, which is 0 to 3
	 * for arrays created in this class.
	 */
	public void setWallSprite(byte position, int sprite) {
		if (wallSprites == null) {
			wallSprites = new int[4];
			wallSprites[0] = 0;
			wallSprites[1] = 0;
			wallSprites[2] = 0;
			wallSprites[3] = 0;
		}

		wallSprites[position] = sprite;
	}

	/**
	 * The cast keeps only the low byte, so 256 reads side 0 and 4 returns 0.
	 */
	public int getWallSprite(int position) {
		return getWallSprite((byte) position);
	}

	public int getWallSprite(byte position) {
		if (wallSprites == null) {
			wallSprites = new int[4];
			wallSprites[0] = 0;
			wallSprites[1] = 0;
			wallSprites[2] = 0;
			wallSprites[3] = 0;
		}

		// A side outside 0 to 3 answers 0, the same value an empty side holds.
		if (position < 0 || position > 3) {
			return 0;
		}
		return wallSprites[position];
	}

	/**
	 * Returns the tile's own array, so changing its elements changes the tile.
	 */
	public int[] getWallSprites() {
		if (wallSprites == null) {
			wallSprites = new int[4];
			wallSprites[0] = 0;
			wallSprites[1] = 0;
			wallSprites[2] = 0;
			wallSprites[3] = 0;
		}

		return wallSprites;
	}

	// -------------------------------------------------------------------
	// --------------------------------Saving-----------------------------
	// -------------------------------------------------------------------

	@Override
	public void write(Json json) {
		json.writeValue("floor", floorSprite);
		json.writeValue("floorRotation", floorRotation);
		json.writeValue("walls", wallSprites);
		// Company is left out when null; read then falls back to null for a missing key.
		if (companyId != null) {
			json.writeValue("company", companyId);
		}
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		floorSprite = jsonData.getInt("floor", 0);
		floorRotation = jsonData.getInt("floorRotation", 0) % 4;
		// A missing walls key yields a new zeroed four-element array.
		wallSprites = json.readValue("walls", int[].class, new int[4], jsonData);
		companyId = json.readValue("company", String.class, (String) null, jsonData);
	}

	@Override
	public void write(Kryo kryo, Output output) {
		output.writeInt(floorSprite);
		output.writeInt(floorRotation);
		// The length is written before the values so read can size the array. The order floor,
		// rotation, walls, company must match read.
		output.writeInt(wallSprites.length);
		for (int i : wallSprites) {
			output.writeInt(i);
		}
		output.writeString(companyId);
	}

	@Override
	public void read(Kryo kryo, Input input) {
		floorSprite = input.readInt();
		// For save versions below 846 no rotation int is read, so the next int taken from the
		// stream is the wall array length and rotation becomes 0.
		if (SaveLoad.getVersion() >= 846) {
			floorRotation = input.readInt();
		} else {
			floorRotation = 0;
		}
		int arraySize = input.readInt();
		wallSprites = new int[arraySize];
		for (int i = 0; i < arraySize; i++) {
			wallSprites[i] = input.readInt();
		}
		companyId = input.readString();
	}

}
