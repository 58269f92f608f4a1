/*
 * Loads an image file as a texture, cuts it into tiles of tileWidth by tileHeight and keeps them
 * in a flat array looked up by index. Both constructors resolve the file and call load right away.
 * The JSON and Kryo read methods only restore the name, handle and tile size, so load must be
 * called afterwards before getSprite returns anything. Saving writes the full path for absolute
 * file handles and the bare file name otherwise, and dispose frees the texture.
 */
package eu.valvavia.officemanagement101.map;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.saving.SaveLoad;

/**
 * Spritesheet contains Map object. Each sprite is held as texture region.
 * 
 * 
 */
public class Spritesheet implements Json.Serializable, KryoSerializable {
	private String fileName;
	private FileHandle fileHandle;

	private Texture texture;
	private TextureRegion[] textureRegions;

	private int tileWidth, tileHeight;

	@SuppressWarnings("unused")
	private Map map;

	public Spritesheet() {}

	public Spritesheet(String fileName, int tileWidth, int tileHeight, Map map) {
		fileHandle = FileManager.getFileHandle(fileName);
		// Only the name part of the resolved handle is kept, without its directory.
		this.fileName = fileHandle.name();
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;

		load();
	}

	public Spritesheet(FileHandle fileHandle, int tileWidth, int tileHeight, Map map) {
		this.map = map;
		this.fileHandle = fileHandle;
		this.fileName = fileHandle.name();
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		load();
	}

	/**
	 * Attaches the map after deserialization, since neither read method sets it.
	 */
	public void setupVariables(Map map) {
		this.map = map;
	}

	public void load() {
		// A missing file leaves texture and regions null, so getSprite returns null and dispose
		// does nothing.
		if (fileHandle == null || (!fileHandle.exists())) {
			return;
		}

		texture = new Texture(fileHandle);

		// split returns rows of columns, and the loop below flattens them row by row. For example,
		// a 128 by 48 image with 32 by 24 tiles gives 2 rows of 4, indices 0 to 7, and index 5 is
		// row 1, column 1.
		TextureRegion[][] textureRegions =
			TextureRegion.split(texture, tileWidth, tileHeight);
		this.textureRegions =
			new TextureRegion[textureRegions.length
				* textureRegions[0].length];
		int i = 0; // keeps track of the array ID number
		for (int x = 0; x < textureRegions.length; x++) {
			for (int y = 0; y < textureRegions[x].length; y++) {
				this.textureRegions[i] = textureRegions[x][y];
				i++;
			}
		}
	}

	/**
	 * @return the fileHandle
	 */
	public FileHandle getFileHandle() {
		return fileHandle;
	}

	/**
	 * @param fileHandle
	 *            the fileHandle to set
	 */
	public void setFileHandle(FileHandle fileHandle) {
		this.fileHandle = fileHandle;
	}

	/**
	 * @return File name
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param index
	 * @return TextureRegion from spritesheet. Null if index out of bounds (0-#
	 *         of sprites)
	 */
	public TextureRegion getSprite(int index) {
		// Null covers both a sheet that was never loaded and any index outside 0 to length minus
		// 1.
		if (textureRegions == null) {
			return null;
		}

		if (index < 0) {
			return null;
		}

		if (index > textureRegions.length - 1) {
			return null;
		}
		return textureRegions[index];
	}

	public TextureRegion[] getSprites() {
		return textureRegions;
	}

	@Override
	public String toString() {
		return this.fileName;
	}

	public int getTileWidth() {
		return this.tileWidth;
	}

	public int getTileHeight() {
		return this.tileHeight;
	}

	public void dispose() {
		if (texture != null) {
			texture.dispose();
		}
	}

	// -------------------------------------------------------------------
	// --------------------------------Saving-----------------------------
	// -------------------------------------------------------------------

	@Override
	public void write(Json json) {
		if (fileHandle == null) {
			json.writeValue("filename", fileName);
		} else {
			// Absolute files keep their full path. Other types store only the name, which read
			// passes back to FileManager.getFileHandle.
			if (fileHandle.type() == Files.FileType.Absolute) {
				json.writeValue("filename", fileHandle.path());
			} else {
				json.writeValue("filename", fileName);
			}
		}

		// old type of spritesheets
		if (tileHeight == 24) {
			// Only heights 24 and 48 get a type. Any other height writes none, and read then
			// defaults to floor, which gives a height of 24.
			json.writeValue("type", "floor");
		} else if (tileHeight == 48) {
			json.writeValue("type", "wall");
		}
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		String path = jsonData.getString("filename", null);

		if (path == null) {
			Log.debug("Spritesheet filename missing");
			// A missing filename aborts loading with a GdxRuntimeException instead of leaving a
			// sheet without a file.
			throw new GdxRuntimeException("Spritesheet filename missing");
		}

		this.fileName = path;
		this.fileHandle = FileManager.getFileHandle(fileName);
		// Tile width is not stored in JSON, so every sheet loaded from JSON gets 32.
		this.tileWidth = 32; // all spritesheets should have 32px width tiles

		// old type of spritesheets
		String type = jsonData.getString("type", "floor");
		// Any type other than floor, such as wall, gives height 48.
		if (type.equals("floor")) {
			this.tileHeight = 24;
		} else {
			this.tileHeight = 48;
		}

	}

	// -------------------------------------------------------------------
	// --------------------------------Kryo-------------------------------
	// -------------------------------------------------------------------

	@Override
	public void read(Kryo kryo, Input input) {
		String path = input.readString();

		this.fileName = path;
		// The read order string, width, height must match write.
		this.fileHandle = FileManager.getFileHandle(fileName);
		this.tileWidth = input.readInt();
		this.tileHeight = input.readInt();

		// old type of spritesheets
		if (SaveLoad.getVersion() <= 843 && tileHeight == 16) {
			// For save versions up to 843, a stored height of 16 is read as 24. Other heights and
			// newer versions keep the stored value.
			this.tileHeight = 24;
		}
	}

	@Override
	public void write(Kryo kryo, Output output) {
		// Uses the same path rule as the JSON write; a null handle falls back to fileName.
		output.writeString(fileHandle != null && fileHandle.type() == Files.FileType.Absolute
			? fileHandle.path() : fileName);
		output.writeInt(tileWidth);
		output.writeInt(tileHeight);

	}
}
