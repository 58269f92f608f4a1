package eu.valvavia.officemanagement101.map;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.log.Log;

/**
 * One story of map
 * 
 */
public class MapStory implements Json.Serializable, KryoSerializable {

	/**
	 * Indexed [y][x]: tiles.length is the height and each row's length is the width.
	 */
	private MapTile[][] tiles;
	private int width;
	private int height;

	public MapStory() {}

	public MapStory(int width, int height) {
		this(width, height, 0, 0);
	}

	/**
	 * MapStory is contains whole floor (whole Y axis) and walls, which belongs
	 * to this story.
	 * 
	 * @param width
	 *            Width of story (X axis)
	 * @param height
	 *            Height of story (Y axis)
	 * @param defaultFloorSprite
	 *            value of sprite
	 * @param defaultFloorRotation
	 *            rotation of default sprite
	 */
	public MapStory(int width, int height, int defaultFloorSprite, int defaultFloorRotation) {
		this.width = width;
		this.height = height;
		// Every cell gets its own MapTile, so editing one tile never changes another.
		tiles = new MapTile[height][width];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				tiles[y][x] = new MapTile(defaultFloorSprite, defaultFloorRotation);
			}
		}
	}

	/**
	 * Out-of-range coordinates give null here. The setters below return false and the getters
	 * return 0 or a zero wall array.
	 */
	public MapTile getMapTile(int x, int y) {
		if (y < 0 || y >= tiles.length) {
			return null;
		}
		if (x < 0 || x >= tiles[y].length) {
			return null;
		}

		return tiles[y][x];
	}

	/**
	 * Add floor sprite to [x,y] position
	 * 
	 * @param vector
	 * @param sprite
	 * @param floorRotation
	 *            in degree 0-3
	 * @return true if sprite was added false if [x,y] is out of array
	 */
	public boolean setFloorSprite(Vector2 vector, int sprite, int floorRotation) {
		// MathUtils.floor rounds toward negative infinity, so -0.5 becomes -1 and is rejected
		// instead of landing in column 0.
		return setFloorSprite(MathUtils.floor(vector.x), MathUtils.floor(vector.y), sprite, floorRotation);
	}

	/**
	 * Add floor sprite to [x,y] position
	 * 
	 * @param x
	 * @param y
	 * @param sprite
	 * @param floorRotation
	 *            in degree 0-3
	 * @return true if sprite was added false if [x,y] is out of array
	 */
	public boolean setFloorSprite(int x, int y, int sprite, int floorRotation) {
		if (y < 0 || y >= tiles.length) {
			return false;
		}
		if (x < 0 || x >= tiles[y].length) {
			return false;
		}
		tiles[y][x].setFloorSprite(sprite, floorRotation);
		return true;
	}

	/**
	 * @param x
	 * @param y
	 * @return SpriteId of floor on [x,y] position
	 */
	public int getFloorSprite(int x, int y) {
		if (y >= tiles.length || y < 0) {
			return 0;
		}
		if (x >= tiles[y].length || x < 0) {
			return 0;
		}

		return tiles[y][x].getFloorSprite();
	}

	/**
	 * @param vector
	 * @return SpriteId of floor on [x,y] position
	 */
	public int getFloorSprite(Vector2 vector) {
		return getFloorSprite(MathUtils.floor(vector.x), MathUtils.floor(vector.y));
	}

	/**
	 * @param x
	 * @param y
	 * @return rotation of floor sprite on [x,y] position in degree 0-3
	 */
	public int getFloorRotation(int x, int y) {
		if (y >= tiles.length || y < 0) {
			return 0;
		}
		if (x >= tiles[y].length || x < 0) {
			return 0;
		}

		return tiles[y][x].getFloorRotation();
	}

	/**
	 * @param vector
	 * @return rotation of floor sprite on [x,y] position in degree 0-3
	 */
	public int getFloorRotation(Vector2 vector) {
		return getFloorRotation(MathUtils.floor(vector.x), MathUtils.floor(vector.y));
	}

	/**
	 * @return 2D array of all tiles (floor+walls) in this story
	 */
	public MapTile[][] getTiles() {
		return tiles;
	}

	/**
	 * Add wall sprite to [x,y] position all four sides of walls
	 * 
	 * @param vector
	 * @param sprites
	 * @return true if sprite was added false if [x,y] is out of array
	 */
	public boolean setWallSprite(Vector2 vector, int[] sprites) {
		return setWallSprite(MathUtils.floor(vector.x), MathUtils.floor(vector.y), sprites);
	}

	/**
	 * Add wall sprite to [x,y] position all four sides of walls
	 * 
	 * @param x
	 * @param y
	 * @param sprites
	 * @return true if sprite was added false if [x,y] is out of array
	 */
	public boolean setWallSprite(int x, int y, int[] sprites) {
		if (y < 0 || y >= tiles.length) {
			return false;
		}
		if (x < 0 || x >= tiles[y].length) {
			return false;
		}
		tiles[y][x].setWallSprites(sprites);
		return true;
	}

	/**
	 * Add wall sprite to [x,y] position and it's side
	 * 
	 * @param vector
	 * @param position
	 *            side of tile 0-3
	 * @param sprite
	 * @return true if sprite was added false if [x,y] is out of array
	 */
	public boolean setWallSprite(Vector2 vector, byte position, int sprite) {
		return setWallSprite(MathUtils.floor(vector.x), MathUtils.floor(vector.y), position, sprite);
	}

	/**
	 * Add wall sprite to [x,y] position and it's side
	 * 
	 * @param x
	 * @param y
	 * @param position
	 *            side of tile 0-3
	 * @param sprite
	 * @return true if sprite was added false if [x,y] is out of array
	 */
	public boolean setWallSprite(int x, int y, byte position, int sprite) {
		if (y < 0 || y >= tiles.length) {
			return false;
		}
		if (x < 0 || x >= tiles[y].length) {
			return false;
		}
		// A wall edge is stored on both tiles that share it: side p here pairs with side (p + 2) %
		// 4 on the neighbour. For example, side 0 at (5,3) also sets side 2 at (4,3), but only if
		// that side is still 0, so the neighbour's own wall is kept. If the neighbour is outside
		// the story, nothing is set and false is returned.
		if (position == 0) {
			if (x - 1 < 0) {
				return false;
			}
			if (tiles[y][x - 1].getWallSprite(((position + 2) % 4)) == 0) {
				tiles[y][x - 1].setWallSprite((position + 2) % 4, sprite);
			}

		} else if (position == 1) {
			if (y + 1 >= tiles.length) {
				return false;
			}
			if (tiles[y + 1][x].getWallSprite(((position + 2) % 4)) == 0) {
				tiles[y + 1][x].setWallSprite((position + 2) % 4, sprite);
			}

		} else if (position == 2) {
			if (x + 1 >= tiles[y].length) {
				return false;
			}
			if (tiles[y][x + 1].getWallSprite(((position + 2) % 4)) == 0) {
				tiles[y][x + 1].setWallSprite((position + 2) % 4, sprite);
			}

		} else if (position == 3) {
			if (y - 1 < 0) {
				return false;
			}
			if (tiles[y - 1][x].getWallSprite(((position + 2) % 4)) == 0) {
				tiles[y - 1][x].setWallSprite((position + 2) % 4, sprite);
			}

		}

		// A position outside 0-3 skips every branch above and throws here on the array write.
		tiles[y][x].setWallSprite(position, sprite);
		return true;
	}

	/**
	 * @param x
	 * @param y
	 * @return array with all four wall sprites given [x,y] position
	 */
	public int[] getWallSprite(int x, int y) {
		if (y >= tiles.length || y < 0) {
			return new int[] { 0, 0, 0, 0 };
		}
		if (x >= tiles[y].length || x < 0) {
			return new int[] { 0, 0, 0, 0 };
		}

		// In range this returns the tile's own array, so writes to it change the tile. Out of
		// range, a fresh zero array is returned on each call.
		return tiles[y][x].getWallSprites();
	}

	/**
	 * @param vector
	 * @return array with all four wall sprites given [x,y] position
	 */
	public int[] getWallSprite(Vector2 vector) {
		return getWallSprite(MathUtils.floor(vector.x), MathUtils.floor(vector.y));
	}

	public boolean eraseWallSprite(int x, int y) {
		if (y < 0 || y >= tiles.length) {
			return false;
		}
		if (x < 0 || x >= tiles[y].length) {
			return false;
		}

		// Only the left and top edges are cleared, together with their mirrored sides on the left
		// neighbour and on the tile at y + 1. The right and bottom sides of this tile stay as they
		// are.
		if (x - 1 >= 0) {
			tiles[y][x - 1].setWallSprite((byte) 2, 0);
		}

		if (y + 1 < tiles.length) {
			tiles[y + 1][x].setWallSprite((byte) 3, 0);
		}
		tiles[y][x].setWallSprite((byte) 0, 0);
		tiles[y][x].setWallSprite((byte) 1, 0);

		return true;
	}

	public boolean eraseWallSprite(Vector2 vector) {
		return eraseWallSprite(MathUtils.floor(vector.x), MathUtils.floor(vector.y));
	}

	/**
	 * Shift the story one tile in certain direction and deletes sprites outside
	 * of bounds.
	 * 
	 * @param direction
	 *            0-3
	 */
	public void shift(int direction) {
		int deltaX = 0;
		int deltaY = 0;
		// Work on a full copy so the reads from this.tiles below are not affected by tiles already
		// moved.
		MapTile[][] tiles = new MapTile[this.getHeight()][this.getWidth()];
		for (int y = 0; y < getHeight(); y++) {
			for (int x = 0; x < getWidth(); x++) {
				tiles[y][x] = new MapTile(this.tiles[y][x]);
			}
		}
		// Directions follow the wall sides: 0 moves toward x - 1, 1 toward y + 1, 2 toward x + 1,
		// 3 toward y - 1.
		if (direction == 2) {
			deltaX++;
		}
		if (direction == 0) {
			deltaX--;
		}
		if (direction == 1) {
			deltaY++;
		}
		if (direction == 3) {
			deltaY--;
		}

		// Tiles that would land outside the story are dropped. Cells that receive no moved tile
		// keep their copied old content.
		for (int y = 0; y < getHeight(); y++) {
			for (int x = 0; x < getWidth(); x++) {
				if ((x + deltaX < 0) || (y + deltaY < 0) || (x + deltaX >= getWidth()) || (y + deltaY >= getHeight())) {
					continue;
				}

				tiles[y + deltaY][x + deltaX] = new MapTile(this.tiles[y][x]);

			}
		}
		this.tiles = tiles;
	}

	/**
	 * Grows by copying the nearest edge tile outward and shrinks by cropping. For example, going
	 * from 20x20 to 22x21, columns 20-21 copy column 19, row 20 copies row 19, and (21,20) copies
	 * (19,19). The old story must be at least 1x1, because the edge lookups use getHeight() - 1
	 * and getWidth() - 1.
	 */
	public void resize(int newWidth, int newHeight) {
		MapTile[][] tiles = new MapTile[newHeight][newWidth];
		Log.debug("width: " + getWidth() + " height: " + getHeight());
		for (int y = 0; y < newHeight; y++) {
			for (int x = 0; x < newWidth; x++) {
				if (y < getHeight() && x < getWidth()) {
					tiles[y][x] = new MapTile(this.tiles[y][x]);
				} else if (x < getWidth()) {
					tiles[y][x] = new MapTile(this.tiles[getHeight() - 1][x]);
				} else if (y < getHeight()) {
					tiles[y][x] = new MapTile(this.tiles[y][getWidth() - 1]);
				} else {
					tiles[y][x] = new MapTile(this.tiles[getHeight() - 1][getWidth() - 1]);
				}
			}
		}
		// width and height change only after the loop, because getWidth() and getHeight() inside
		// the loop must still return the old size.
		this.tiles = tiles;
		this.width = newWidth;
		this.height = newHeight;
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}

	// -------------------------------------------------------------------
	// --------------------------------Saving-----------------------------
	// -------------------------------------------------------------------

	@Override
	public void write(Json json) {
		json.writeValue("width", width);
		json.writeValue("height", height);

		// Both keys carry the same MapTile grid. read prefers "tiles", so "floors" is used only
		// when "tiles" is absent.
		json.writeValue("floors", tiles);
		json.writeValue("tiles", tiles);
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		// A save without dimensions is read as 20x20.
		width = jsonData.getInt("width", 20);
		height = jsonData.getInt("height", 20);
		// Pre-fill with blank tiles so the "floors" and "walls" branches below have tiles to write
		// into.
		tiles = new MapTile[height][width];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				tiles[y][x] = new MapTile();
			}
		}
		if (jsonData.has("tiles")) {
			tiles = json.readValue("tiles", MapTile[][].class, tiles, jsonData);
		} else {
			// These saves store floors and walls as separate integer grids. Floors get rotation 0,
			// and each cell takes its wall array directly.
			if (jsonData.has("floors")) {
				int[][] floors = json.readValue("floors", int[][].class, new int[height][width], jsonData);

				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						tiles[y][x].setFloorSprite(floors[y][x], 0);
					}
				}
			}

			if (jsonData.has("walls")) {
				int[][][] walls = json.readValue("walls", int[][][].class, new int[height][width][4], jsonData);

				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						tiles[y][x].setWallSprites(walls[y][x]);
					}
				}
			}
		}

	}

	// -------------------------------------------------------------------
	// --------------------------------Kryo-------------------------------
	// -------------------------------------------------------------------

	@Override
	public void write(Kryo kryo, Output output) {
		// The size comes first so read can allocate the grid before the tiles arrive. Tiles follow
		// row by row, and read must take them in the same order.
		output.writeInt(width);
		output.writeInt(height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				kryo.writeObjectOrNull(output, tiles[y][x], MapTile.class);
			}
		}
	}

	@Override
	public void read(Kryo kryo, Input input) {
		width = input.readInt();
		height = input.readInt();

		tiles = new MapTile[height][width];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				tiles[y][x] = kryo.readObjectOrNull(input, MapTile.class);
			}
		}
	}
}
