package eu.valvavia.officemanagement101.map;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.saving.SaveLoad;

/**
 * Floor sprite of a map tile.
 */
public class FloorSprite implements Json.Serializable, KryoSerializable {

	/**
	 * Map sprites per season, each for left, right, up, down
	 */
	private MapSprite[][] mapSprites;

	/**
	 * Is this tile walkable
	 */
	private boolean walkable;

	/**
	 * Is this part of the map buildable?
	 */
	private boolean buildable;

	/**
	 * Is this part of the map indoor?
	 */
	private boolean indoor;

	/**
	 * Constructs a new tile with no sprites, not walkable, not buildable and not indoor
	 */
	public FloorSprite() {
		this(new MapSprite[GameDateTime.SEASON_IDS.length][4], false, false, false);
	}

	/**
	 * Constructs tile with defined sprites, walkability and buildability
	 *
	 * @param mapSprites Array of spring, summer, autumn and winter sprites, each containing array of sprites for left, right, up, down
	 * @param walkable Is the tile walkable
	 * @param buildable Is the tile buildable
	 * @param indoor Is this part of the map indoor?
	 */
	public FloorSprite(final MapSprite[][] mapSprites, final boolean walkable, final boolean buildable, final boolean indoor) {
		// The array is stored as given, and getAllMapSprites returns that same array. Changes on
		// either side show in this tile.
		this.mapSprites = mapSprites;
		this.setWalkable(walkable);
		this.setBuildable(buildable);
		this.setIndoor(indoor);
	}

	/**
	 * Get all map sprites
	 *
	 * @return All map sprites
	 */
	public MapSprite[][] getAllMapSprites() {
		return mapSprites;
	}

	/**
	 * Get map sprites for season
	 *
	 * @param season Season ID
	 * @return Map sprites
	 */
	public MapSprite[] getMapSprites(final int season) {
		return mapSprites[season];
	}

	/**
	 * Get sprite for direction in season
	 *
	 * @param season Season ID
	 * @param direction Direction
	 * @return Map sprite
	 */
	public MapSprite getMapSprite(final int season, byte direction) {
		return mapSprites[season][direction];
	}

	/**
	 * Set sprite for direction in season
	 *
	 * @param mapSprite Map sprite
	 * @param season Season ID
	 * @param direction Direction
	 */
	public void setMapSprite(final MapSprite mapSprite, final int season, byte direction) {
		mapSprites[season][direction] = mapSprite;
	}

	/**
	 * Is this tile walkable?
	 *
	 * @return True if walkable
	 */
	public boolean isWalkable() {
		return walkable;
	}

	/**
	 * Set walkable
	 *
	 * @param walkable Walkable
	 */
	public void setWalkable(final boolean walkable) {
		this.walkable = walkable;
	}

	/**
	 * Is this tile buildable?
	 *
	 * @return True if buildable
	 */
	public boolean isBuildable() {
		return buildable;
	}

	/**
	 * Set buildable
	 *
	 * @param buildable Buildable
	 */
	public void setBuildable(final boolean buildable) {
		this.buildable = buildable;
	}

	/**
	 * Is this tile indoor?
	 *
	 * @return True if indoor
	 */
	public boolean isIndoor() {
		return indoor;
	}

	/**
	 * Set indoor
	 *
	 * @param indoor True or false
	 */
	public void setIndoor(final boolean indoor) {
		this.indoor = indoor;
	}

	@Override
	public void write(final Json json) {
		json.writeObjectStart("sprites");
		// Each season's row is written under its id from GameDateTime.SEASON_IDS in index order.
		// read() looks the rows up by the same ids.
		for (int i = 0; i < mapSprites.length; i++) {
			json.writeValue(GameDateTime.SEASON_IDS[i], mapSprites[i]);
		}
		json.writeObjectEnd();
		json.writeValue("walkable", walkable);
		json.writeValue("buildable", buildable);
		json.writeValue("indoor", indoor);
	}

	@Override
	public void read(final Json json, final JsonValue jsonData) {
		// Three shapes are accepted. An object keyed by season id gives each season its own
		// sprites. A flat array gives one set of four for all seasons. Anything else, or a missing
		// key, gives empty sprites.
		final JsonValue spritesJson = jsonData.get("sprites");
		if (spritesJson != null) {
			if (spritesJson.isObject()) {
				MapSprite[] mapSpritesSpring = new MapSprite[4];
				String seasonId = GameDateTime.SEASON_IDS[0];
				// If spring is missing its four slots stay null. Other missing seasons copy spring
				// below.
				if (spritesJson.has(seasonId)) {
					for (int i = 0; i < 4; i++) {
						mapSpritesSpring[i] = json.readValue(MapSprite.class, spritesJson.get(seasonId).get(i));
					}
				}

				MapSprite[] mapSpritesSummer = new MapSprite[4];
				seasonId = GameDateTime.SEASON_IDS[1];
				if (spritesJson.has(seasonId)) {
					for (int i = 0; i < 4; i++) {
						mapSpritesSummer[i] = json.readValue(MapSprite.class, spritesJson.get(seasonId).get(i));
					}
				} else {
					// The clone is a separate array holding the same sprite objects. setMapSprite
					// on one season then leaves the other unchanged.
					mapSpritesSummer = mapSpritesSpring.clone();
				}

				MapSprite[] mapSpritesAutumn = new MapSprite[4];
				seasonId = GameDateTime.SEASON_IDS[2];
				if (spritesJson.has(seasonId)) {
					for (int i = 0; i < 4; i++) {
						mapSpritesAutumn[i] = json.readValue(MapSprite.class, spritesJson.get(seasonId).get(i));
					}
				} else {
					mapSpritesAutumn = mapSpritesSpring.clone();
				}

				MapSprite[] mapSpritesWinter = new MapSprite[4];
				seasonId = GameDateTime.SEASON_IDS[3];
				if (spritesJson.has(seasonId)) {
					for (int i = 0; i < 4; i++) {
						mapSpritesWinter[i] = json.readValue(MapSprite.class, spritesJson.get(seasonId).get(i));
					}
				} else {
					mapSpritesWinter = mapSpritesSpring.clone();
				}

				mapSprites = new MapSprite[][] {mapSpritesSpring, mapSpritesSummer, mapSpritesAutumn, mapSpritesWinter};
			} else if (spritesJson.isArray()) {
				// Every season row below is a separate array, but all of them hold these same four
				// sprite objects.
				final MapSprite mapSprite1 = json.readValue(MapSprite.class, spritesJson.get(0));
				final MapSprite mapSprite2 = json.readValue(MapSprite.class, spritesJson.get(1));
				final MapSprite mapSprite3 = json.readValue(MapSprite.class, spritesJson.get(2));
				final MapSprite mapSprite4 = json.readValue(MapSprite.class, spritesJson.get(3));

				mapSprites = new MapSprite[][] {
					{mapSprite1, mapSprite2, mapSprite3, mapSprite4},
					{mapSprite1, mapSprite2, mapSprite3, mapSprite4},
					{mapSprite1, mapSprite2, mapSprite3, mapSprite4},
					{mapSprite1, mapSprite2, mapSprite3, mapSprite4},
				};
			} else {
				mapSprites = new MapSprite[GameDateTime.SEASON_IDS.length][4];
			}
		} else {
			mapSprites = new MapSprite[GameDateTime.SEASON_IDS.length][4];
		}
		// Missing flags default to false.
		walkable = jsonData.getBoolean("walkable", false);
		buildable = jsonData.getBoolean("buildable", false);
		indoor = jsonData.getBoolean("indoor", false);
	}

	@Override
	public void write(final Kryo kryo, final Output output) {
		// Writes the season count, then the row length of row 0 only. Every row must have that
		// length, and there must be at least one row.
		output.writeInt(mapSprites.length);
		output.writeInt(mapSprites[0].length);
		for (int i = 0; i < mapSprites.length; i++) {
			for (MapSprite mapSprite : mapSprites[i]) {
				kryo.writeObjectOrNull(output, mapSprite, MapSprite.class);
			}
		}

		output.writeBoolean(walkable);
		output.writeBoolean(buildable);
		output.writeBoolean(indoor);
	}

	@Override
	public void read(final Kryo kryo, final Input input) {
		// Saves before version 888 hold one length and one row of sprites. That row is shared by
		// every season.
		if (SaveLoad.getVersion() < 888) {
			// Older saves have no seasons: use the same sprites for every season
			final int length = input.readInt();
			mapSprites = new MapSprite[GameDateTime.SEASON_IDS.length][length];
			for (int i = 0; i < length; i++) {
				final MapSprite mapSprite = kryo.readObject(input, MapSprite.class);
				mapSprites[0][i] = mapSprite;
				mapSprites[1][i] = mapSprite;
				mapSprites[2][i] = mapSprite;
				mapSprites[3][i] = mapSprite;
				// A sprite with spritesheet key 0 and sprite id 0 is replaced for season indexes 2
				// and 3 with ids 33 and 32 from the same sheet.
				if (mapSprite.getSpritesheetKey() == 0 && mapSprite.getSpriteId() == 0) {
					mapSprites[2][i] = new MapSprite(mapSprite.getSpritesheetKey(), 33);
					mapSprites[3][i] = new MapSprite(mapSprite.getSpritesheetKey(), 32);
				}
			}
		} else {
			// This branch does not use the lengths to allocate. It fills the existing array, which
			// must already be at least outerLength by innerLength, as the no-argument constructor
			// provides.
			final int outerLength = input.readInt();
			final int innerLength = input.readInt();
			for (int i = 0; i < outerLength; i++) {
				for (int j = 0; j < innerLength; j++) {
					mapSprites[i][j] = kryo.readObjectOrNull(input, MapSprite.class);
				}
			}
		}

		// The flags must be read in the order write() stored them: walkable, buildable, indoor.
		walkable = input.readBoolean();
		buildable = input.readBoolean();
		indoor = input.readBoolean();
	}

}
