/*
 * Keeps the rooms of a tiled, multi-story map and a per-tile index that answers which room covers
 * a position. Rooms live in an ordered list, and a room's id is its index in that list;
 * cache[story][y][x] stores that id, or ROOM_ID_HALLWAY for indoor tiles outside any room, or
 * ROOM_ID_NO_ROOM. A parallel grid counts the office-work rooms covering each tile and feeds
 * work-quality lookups. Adding a room patches the grids, while removing one rebuilds them because
 * later ids shift down. After read() the map must be supplied through setupVariables before
 * positions are queried, since the grids are sized from it.
 */
package eu.valvavia.officemanagement101.room;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.cache.SpriteBatchWrapper;
import eu.valvavia.officemanagement101.character.GraphicalObject;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.map.Area;
import eu.valvavia.officemanagement101.map.Map;

import java.util.Iterator;
import java.util.Objects;

public class Rooms implements KryoSerializable{
	
	public static final int ROOM_ID_NO_ROOM = -2;
	public static final int ROOM_ID_HALLWAY = -1;
	
	public static final int ROOM_ICON_NO_FURNITURE = 0;
	public static final int ROOM_ICON_NO_PATH = 1;
	
	public static final int ROOM_LOBBY_XWALL = 6;
	public static final int ROOM_LOBBY_YWALL = 7;
	
	/**
	 * Ordered room list; a room's index here is the id written into cache, so removing or
	 * reordering rooms invalidates every cached id after it.
	 */
	private Array<Room> rooms = null;
	
	public Texture texture;
	/**
	 * Two looping icon animations built from the first two rows of the room icon sheet; the array
	 * is handed to every Room it creates.
	 */
	protected Animation<TextureRegion>[] animations;
	/**
	 * Playback time per animation, advanced in update() and wrapped to each animation's duration.
	 */
	private float[] stateTime;
	
	private Map map;
	
	/**
	 * Indexed as [story][y][x]; holds a room index, ROOM_ID_HALLWAY or ROOM_ID_NO_ROOM.
	 */
	private int[][][] cache;
	/**
	 * Same layout as cache; each tile counts how many office-work room areas cover it, so
	 * overlapping areas can raise a tile above 1.
	 */
	private int[][][] workQualityModifierCache;

	/**
	 * No-argument form leaves rooms and map null; read() then fills rooms, and setupVariables(map)
	 * must follow before any query that touches the grids.
	 */
	public Rooms() {
		texture = FileManager.get("data/spritesheets/room_icons.png", Texture.class);
		// Cuts the sheet into 16x16 cells; row j becomes animation j, using the first two cells of
		// that row as frames.
		TextureRegion[][] tmp = TextureRegion.split(texture, 16, 16);
		
		animations = new Animation[2];
		stateTime = new float[animations.length];
		
		for(int j = 0; j < 2; j++){
			TextureRegion[] frames = new TextureRegion[2];
			for(int i = 0; i < 2; i++){
				frames[i] = tmp[j][i];
			}
			
			animations[j] = new Animation(0.5F, frames);
			// With 0.5 seconds per frame, animation 0 starts at 0 and animation 1 at 0.5, so the
			// two icons blink half a cycle apart.
			stateTime[j] = j * animations[j].getFrameDuration();
		}
		
		this.map = null;
	}
	
	public Rooms(Map map) {
		this.rooms = new Array<Room>();
		
		texture = FileManager.get("data/spritesheets/room_icons.png", Texture.class);
		TextureRegion[][] tmp = TextureRegion.split(texture, 16, 16);
		
		animations = new Animation[2];
		stateTime = new float[animations.length];
		
		for(int j = 0; j < 2; j++){
			TextureRegion[] frames = new TextureRegion[2];
			for(int i = 0; i < 2; i++){
				frames[i] = tmp[j][i];
			}
			
			animations[j] = new Animation(0.5F, frames);
			stateTime[j] = j * animations[j].getFrameDuration();
		}
		
		this.map = map;
		generateCache();
	}
	
	public void setupVariables (Map map) {
		this.map = map;
		generateCache();
	}
	
	/**
	 * Full rebuild: reset every tile, stamp each room in list order, then mark remaining indoor
	 * tiles as hallway.
	 */
	public void generateCache () {
		cache = new int[map.getNumberOfStories()][map.getHeight()][map.getWidth()];
		workQualityModifierCache = new int[map.getNumberOfStories()][map.getHeight()][map.getWidth()];
		
		for(int z = 0; z < map.getNumberOfStories(); z++)
			for(int y = 0; y < map.getHeight(); y++)
				for(int x = 0; x < map.getWidth(); x++) {
					cache[z][y][x] = ROOM_ID_NO_ROOM;
					workQualityModifierCache[z][y][x] = 0;
				}
		
		// Iterates over a copy, so a room added or removed during stamping does not disturb this
		// loop.
		for(Room room : new SnapshotArray<Room>(rooms)) {
			generateCache(room);
		}
		
		// Hallway marking runs last so it only fills tiles no room claimed; map.isTileOutside
		// decides which of them stay ROOM_ID_NO_ROOM.
		for(int z = 0; z < map.getNumberOfStories(); z++)
			for(int y = 0; y < map.getHeight(); y++)
				for(int x = 0; x < map.getWidth(); x++)
					if(cache[z][y][x] == ROOM_ID_NO_ROOM && !map.isTileOutside(x, y, z))
						cache[z][y][x] = ROOM_ID_HALLWAY;
	}
	
	/**
	 * Stamps one room into both grids without clearing old values, so it suits a newly appended
	 * room; it does not mark hallway tiles. If the grids are missing they are created all
	 * ROOM_ID_NO_ROOM first.
	 */
	public void generateCache (Room room) {
		if(cache == null || workQualityModifierCache == null) {
			cache = new int[map.getStories().size][map.getHeight()][map.getWidth()];
			workQualityModifierCache = new int[map.getNumberOfStories()][map.getHeight()][map.getWidth()];
			
			for(int z = 0; z < map.getNumberOfStories(); z++)
				for(int y = 0; y < map.getHeight(); y++)
					for(int x = 0; x < map.getWidth(); x++) {
						cache[z][y][x] = ROOM_ID_NO_ROOM;
						workQualityModifierCache[z][y][x] = 0;
					}
		}
		
		// Identity lookup; the room must already be in the list, which addRoom ensures by adding
		// before calling this.
		int roomId = rooms.indexOf(room, true);
		
		for(Area area : room.getAreas()) {
			for(int y=area.y1; y <= area.y2; y++)
				for(int x=area.x1; x <= area.x2; x++) {
					cache[room.getStoryNum()][y][x] = roomId;
					// Each covering area adds 1, e.g. two overlapping office-work areas give a
					// tile the value 2.
					if(room.parameters.canDoOfficeWork) {
						workQualityModifierCache[room.getStoryNum()][y][x]++;
					}						
				}
		}
	}
	
	/**
	 * Reads the precomputed count when x and y fall inside the story's grid; otherwise it derives
	 * 0 or 1 from the room found at the position.
	 */
	public int getWorkQualityModifier(int x, int y, int storyNum) {
		if(workQualityModifierCache != null && MathUtils.round(x) < workQualityModifierCache[storyNum][0].length && MathUtils.round(x) >= 0 &&
				MathUtils.round(y) < workQualityModifierCache[storyNum].length && MathUtils.round(y) >= 0) {
			return workQualityModifierCache[storyNum][y][x];
		}
		
		int workQualityModifier = 0;
		
		Room room = getRoomAtPosition(x, y, storyNum);
		if(room != null && room.parameters.canDoOfficeWork) {
			workQualityModifier++;
		}
		return workQualityModifier;
	}
	
	/**
	 * Sums modifiers over a square of side 2*radius-1 centred on (x, y), counting only tiles in
	 * the same room as the centre, then caps at 5. Example: radius 2 inside one office-work room
	 * gives 9 tiles of 1, so 9 is capped to 5; radius 1 checks just the centre; radius 0 or below
	 * gives 0.
	 */
	public int getWorkQualityModifierAround(int x, int y, int storyNum, int radius) {
		int workQualityModifier = 0;
		
		if(radius > 0) {
			for(int tx = x-radius+1; tx <= x+radius-1; tx++)
				for(int ty = y-radius+1; ty <= y+radius-1; ty++)	
					if(arePositionsSameRoom(x, y, tx, ty, storyNum))
						workQualityModifier += getWorkQualityModifier(tx, ty, storyNum);
		}
		
		if(workQualityModifier > 5) {
			workQualityModifier = 5;
		}
		
		return workQualityModifier;
	}
	
	/**
	 * Out-of-range story or coordinates yield ROOM_ID_NO_ROOM instead of an index error; a missing
	 * grid is built on first use.
	 */
	public int getRoomIdAtPosition(int x, int y, int storyNum) {
		if(cache == null)
			generateCache();
		
		if(storyNum < 0 || storyNum >= cache.length || y < 0 || y >= cache[0].length || x < 0 || x >= cache[0][0].length)
			return ROOM_ID_NO_ROOM;
		
		return cache[storyNum][y][x];
	}
	
	public Room get(int roomId) {
		return rooms.get(roomId);
	}
	
	/**
	 * The areas are copied into a new Array, so later changes to the caller's array do not alter
	 * the room. The new room's id is the last index.
	 */
	public Room addRoom(Array<Area> areas, int storyNum, RoomBase roomBase, Company company) {
		Array<Area> clodedAreas = new Array<Area>(areas);
		Room room = new Room(clodedAreas, storyNum, roomBase, animations, company, map);
		rooms.add(room);
		generateCache(room);
		return room;
	}
	
	public Room addRoom(int x1, int y1, int x2, int y2, int storyNum, RoomBase roomBase, Company company) {
		Array<Area> areas = new Array<Area>(Area.class);
		areas.add(new Area(x1, y1, x2, y2));
		Room room = new Room(areas, storyNum, roomBase, animations, company, map);
		rooms.add(room);
		generateCache(room);
		return room;
	}
	
	/**
	 * Rooms flagged as editing are treated as absent here and in the other position lookups that
	 * check editing.
	 */
	public boolean isPositionRoom(int x, int y, int storyNum) {
		if(storyNum >= 0 && storyNum < cache.length && 
		   y >= 0 && y < cache[storyNum].length &&
		   x >= 0 && x < cache[storyNum][y].length) {
			
			int roomId = cache[storyNum][y][x];
			if(roomId >= 0 && !rooms.get(roomId).editing)
				return true;
		}
		return false;
	}
	
	/**
	 * Unlike isPositionRoom, this ignores the editing flag and asks the room whether it is
	 * occupied.
	 */
	public boolean isRoomAtPositionOccupied(int x, int y, int storyNum) {
		if(storyNum >= 0 && storyNum < cache.length && 
		   y >= 0 && y < cache[storyNum].length &&
		   x >= 0 && x < cache[storyNum][y].length) {
			
			int roomId = cache[storyNum][y][x];
			if(roomId >= 0 && rooms.get(roomId).isOccupied())
				return true;
		}
		return false;
	}
	
	public boolean isRoomAtPositionOccupied(int x, int y, int storyNum, long characterId) {
		if(storyNum >= 0 && storyNum < cache.length && 
		   y >= 0 && y < cache[storyNum].length &&
		   x >= 0 && x < cache[storyNum][y].length) {
			
			int roomId = cache[storyNum][y][x];
			if(roomId >= 0 && rooms.get(roomId).isOccupied(characterId))
				return true;
		}
		return false;
	}
	
	/**
	 * True as soon as any tile of any given area lies in a non-editing room; tiles off the grid
	 * are skipped.
	 */
	public boolean isAreaRoom(Array<Area> areas, int storyNum) {
		for(Area area : areas) {
			if(isAreaRoom(area.x1, area.y1, area.x2, area.y2, storyNum))
				return true;
		}
		return false;
	}
	
	public boolean isAreaRoom(int x1, int y1, int x2, int y2, int storyNum) {
		if(cache == null)
			generateCache();
		
		if(storyNum >= 0 && storyNum < cache.length) {
			for(int y = y1; y <= y2; y++)
				for(int x = x1; x <= x2; x++)
					if(y >= 0 && y < cache[storyNum].length &&
					   x >= 0 && x < cache[storyNum][y].length) {
						
						int roomId = cache[storyNum][y][x];
						if(roomId >= 0 && !rooms.get(roomId).editing)
							return true;
					}
		}
		return false;
	}
	
	public Room getRoomAtPosition(int x, int y, int storyNum) {
		if(storyNum >= 0 && storyNum < cache.length && 
		   y >= 0 && y < cache[storyNum].length &&
		   x >= 0 && x < cache[storyNum][y].length) {
			
			int roomId = cache[storyNum][y][x];
			if(roomId >= 0 && !rooms.get(roomId).editing)
				return rooms.get(roomId);
		}
		return null;
	}
	
	public Room getRoomAtPosition(int x, int y, int storyNum, Company company) {
		if(storyNum >= 0 && storyNum < cache.length && 
		   y >= 0 && y < cache[storyNum].length &&
		   x >= 0 && x < cache[storyNum][y].length) {
			
			int roomId = cache[storyNum][y][x];
			if(roomId >= 0) {
				Room room = rooms.get(roomId);
				if(!room.editing && room.company == company)
					return rooms.get(roomId);
			}
		}
		return null;
	}
	
	/**
	 * Rounds float coordinates to the nearest tile before the integer check.
	 */
	public boolean isAreaSameRoom(float x1, float y1, float x2, float y2, int storyNum) {
		return isAreaSameRoom(MathUtils.round(x1), MathUtils.round(y1), MathUtils.round(x2), MathUtils.round(y2), storyNum);
	}
	
	/**
	 * Corners are swapped into ascending order, then every tile of the rectangle must hold the
	 * same id as the lower corner. Coordinates of 0 or less, or past the grid, give false, and
	 * hallway or no-room ids also count as a match, so an all-hallway rectangle returns true.
	 */
	public boolean isAreaSameRoom(int x1, int y1, int x2, int y2, int storyNum) {
		if (storyNum < 0) {
			return false;
		}
		
		if(x1 > x2) {
			int tmpX = x1;
			x1 = x2;
			x2 = tmpX;
		}
		if(y1 > y2) {
			int tmpY = y1;
			y1 = y2;
			y2 = tmpY;
		}
		
		if((y1 > 0) && (x1 > 0) && (x1 < cache[storyNum][0].length) && (y1 < cache[storyNum].length)) {
			int roomId = cache[storyNum][y1][x1];
			for(int x = x1; x <= x2; x++)
				for(int y = y1; y <= y2; y++)
					if(y > 0 && x > 0 && x < cache[storyNum][0].length && y < cache[storyNum].length) {

						if(cache[storyNum][y][x] != roomId)
							return false;
					}
					else
						return false;
		}
		else
			return false;
		
		return true;
	}
	
	/**
	 * Rounds float coordinates to the nearest tile before the integer check with a company.
	 */
	public boolean isAreaSameRoom(float x1, float y1, float x2, float y2, int storyNum, Company company) {
		return isAreaSameRoom(MathUtils.round(x1), MathUtils.round(y1), MathUtils.round(x2), MathUtils.round(y2), storyNum, company);
	}
	
	public boolean isAreaSameRoom(int x1, int y1, int x2, int y2, int storyNum, Company company) {
		if (storyNum < 0) {
			return false;
		}
		
		if(x1 > x2) {
			int tmpX = x1;
			x1 = x2;
			x2 = tmpX;
		}
		if(y1 > y2) {
			int tmpY = y1;
			y1 = y2;
			y2 = tmpY;
		}
		
		if((y1 > 0) && (x1 > 0) && (x1 < cache[storyNum][0].length) && (y1 < cache[storyNum].length)) {
			int roomId = cache[storyNum][y1][x1];
			for(int x = x1; x <= x2; x++)
				for(int y = y1; y <= y2; y++)
					if(y > 0 && x > 0 && x < cache[storyNum][0].length && y < cache[storyNum].length) {
						if(cache[storyNum][y][x] != roomId)
							return false;
					}
					else
						return false;
		}
		else
			return false;
		
		return true;
	}
	
	/**
	 * Two hallway tiles match each other, but a ROOM_ID_NO_ROOM tile, including any position off
	 * the grid, never matches anything.
	 */
	public boolean arePositionsSameRoom(int x1, int y1, int x2, int y2, int storyNum) {
		int roomId = getRoomIdAtPosition(x1, y1, storyNum);
		if(roomId >= 0 || roomId == ROOM_ID_HALLWAY)
			return roomId == getRoomIdAtPosition(x2, y2, storyNum);
		return false;
	}
	
	/**
	 * Calls getOfficeExitPath on each room and discards the return values.
	 */
	public void checkExits () {
		for(Room room : rooms) {
			room.getOfficeExitPath();
		}
	}
	
	/**
	 * Calls getHasFurniture on each room and discards the return values.
	 */
	public void checkFurniture () {
		Iterator<Room> iter = rooms.iterator();
		while (iter.hasNext()) {
			Room room = iter.next();
			room.getHasFurniture();
		}
	}
	
	/**
	 * Returns the first match in list order; Objects.equals lets a null type match rooms whose id
	 * is null.
	 */
	public Room getUnOccupiedRoom (String type) {
		Iterator<Room> iter = rooms.iterator();
		while (iter.hasNext()) {
			Room room = iter.next();
			if(Objects.equals(room.parameters.id, type) && !room.isOccupied() && room.hasExitPath)
				return room;
		}
		return null;
	}
	
	/**
	 * Removes wall-mounted, trashable, non-converted furniture owned like the room (both company
	 * ids null, or equal) from inside its areas and from adjoining hallway wall tiles, then drops
	 * the room and rebuilds the grids. The furniture pass has to come first because the hallway
	 * tests read the grid while this room is still stamped.
	 */
	public Array<FurnitureItem> removeRoom(Room room) {
		Array<FurnitureItem> removedFurniture = new Array<FurnitureItem>(FurnitureItem.class);
		//removing trashable wall furniture inside the room's areas that belongs to the room's company
		for(Area area : room.getAreas()) {
			for(int y = area.y1; y <= area.y2; y++)
				for(int x = area.x1; x <= area.x2; x++) {
					Array<FurnitureItem> furnitureItems = map.getFurniture().getAllAtLocation(x, y, room.getStoryNum());
					for (FurnitureItem furnitureItem : furnitureItems) {
						if (furnitureItem.getPlacement() == FurniturePlacementType.ON_WALL && !furnitureItem.converted && furnitureItem.canTrash) {
							if (furnitureItem.getCompanyId() == null && room.getCompanyId() == null) {
								map.getFurniture().removeFurniture(furnitureItem);
								removedFurniture.add(furnitureItem);
							}
							else if (furnitureItem.getCompanyId() != null && furnitureItem.getCompanyId().equals(room.getCompanyId())) {
								map.getFurniture().removeFurniture(furnitureItem);
								removedFurniture.add(furnitureItem);
							}
						}
					}
				}
		}
		
		for(Area area : room.getAreas()) {
			// The left and right walls span y1-1 to y2+1 so the corner tiles are included; the top
			// and bottom loops below run only x1 to x2, so corners are not visited twice.
			for(int y = area.y1 - 1; y <= area.y2 +1; y++) {
				//Left wall
				//TODO wall thickness
				if(map.getRooms().getRoomIdAtPosition(area.x1 - 1, y, room.getStoryNum()) == ROOM_ID_HALLWAY) {
					Array<FurnitureItem> furnitureItems = map.getFurniture().getAllAtLocation(area.x1 - 1, y, room.getStoryNum());
					for(FurnitureItem furnitureItem : furnitureItems) {
						if (furnitureItem != null && furnitureItem.getPlacement() == FurniturePlacementType.ON_WALL && !furnitureItem.converted && furnitureItem.canTrash) {
							if (furnitureItem.getCompanyId() == null && room.getCompanyId() == null) {
								map.getFurniture().removeFurniture(furnitureItem);
								removedFurniture.add(furnitureItem);
							}
							else if (furnitureItem.getCompanyId() != null && furnitureItem.getCompanyId().equals(room.getCompanyId())) {
								map.getFurniture().removeFurniture(furnitureItem);
								removedFurniture.add(furnitureItem);
							}
						}
					}
				}
				//Right wall
				//TODO wall thickness
				if(map.getRooms().getRoomIdAtPosition(area.x2 + 1, y, room.getStoryNum()) == ROOM_ID_HALLWAY) {
					Array<FurnitureItem> furnitureItems = map.getFurniture().getAllAtLocation(area.x2 + 1, y, room.getStoryNum());
					for(FurnitureItem furnitureItem : furnitureItems) {
						if(furnitureItem.getPlacement() == FurniturePlacementType.ON_WALL && !furnitureItem.converted && furnitureItem.canTrash) {
							if (furnitureItem.getCompanyId() == null && room.getCompanyId() == null) {
								map.getFurniture().removeFurniture(furnitureItem);
								removedFurniture.add(furnitureItem);
							}
							else if (furnitureItem.getCompanyId() != null && furnitureItem.getCompanyId().equals(room.getCompanyId())) {
								map.getFurniture().removeFurniture(furnitureItem);
								removedFurniture.add(furnitureItem);
							}
						}
					}
				}
			}
			
			for(int x = area.x1; x <= area.x2; x++) {
				//Top wall
				//TODO wall thickness
				if(map.getRooms().getRoomIdAtPosition(x, area.y1 - 1, room.getStoryNum()) == ROOM_ID_HALLWAY) {
					Array<FurnitureItem> furnitureItems = map.getFurniture().getAllAtLocation(x, area.y1 - 1, room.getStoryNum());
					for(FurnitureItem furnitureItem : furnitureItems) {
						if(furnitureItem.getPlacement() == FurniturePlacementType.ON_WALL && !furnitureItem.converted && furnitureItem.canTrash) {
							if (furnitureItem.getCompanyId() == null && room.getCompanyId() == null) {
								map.getFurniture().removeFurniture(furnitureItem);
								removedFurniture.add(furnitureItem);
							}
							else if (furnitureItem.getCompanyId() != null && furnitureItem.getCompanyId().equals(room.getCompanyId())) {
								map.getFurniture().removeFurniture(furnitureItem);
								removedFurniture.add(furnitureItem);
							}
						}
					}
				}
				//Bottom wall
				if(map.getRooms().getRoomIdAtPosition(x, area.y2 + 1, room.getStoryNum()) == ROOM_ID_HALLWAY) {
					Array<FurnitureItem> furnitureItems = map.getFurniture().getAllAtLocation(x, area.y2 + 1, room.getStoryNum());
					for(FurnitureItem furnitureItem : furnitureItems) {
						if(furnitureItem.getPlacement() == FurniturePlacementType.ON_WALL && !furnitureItem.converted && furnitureItem.canTrash) {
							if (furnitureItem.getCompanyId() == null && room.getCompanyId() == null) {
								map.getFurniture().removeFurniture(furnitureItem);
								removedFurniture.add(furnitureItem);
							}
							else if (furnitureItem.getCompanyId() != null && furnitureItem.getCompanyId().equals(room.getCompanyId())) {
								map.getFurniture().removeFurniture(furnitureItem);
								removedFurniture.add(furnitureItem);
							}
						}
					}
				}
			}
		}
		
		// Removal shifts the index of every later room, so the whole grid is rebuilt rather than
		// patched.
		rooms.removeValue(room, true);
		generateCache();
		
		return removedFurniture;
	}
	
	/**
	 * The icon clocks advance by the frame time from Gdx.graphics, not by delta, and wrap at the
	 * animation length (2 frames of 0.5 s gives 1.0 s). Rooms receive delta.
	 */
	public void update(float delta) {
		for(int i = 0; i < stateTime.length; i++) {
			stateTime[i] += Gdx.graphics.getDeltaTime();
			stateTime[i] = stateTime[i] % animations[i].getAnimationDuration();
		}
		
		// getAll returns a copy, so a room update that adds or removes rooms does not break this
		// loop.
		for(Room room : getAll()) {
			room.update(delta);
		}
	}
	
	public void render(SpriteBatchWrapper batch) {
		Iterator<Room> iter = rooms.iterator();
		while (iter.hasNext()) {
			Room room = iter.next();
			room.render(batch, stateTime);
		}
	}
	
	/**
	 * The character's position is floored to its tile and its story rounded; it is registered only
	 * when a non-editing room covers that tile.
	 */
	public Room setCharacterInRoom(GraphicalObject character) {
		Room room = getRoomAtPosition(MathUtils.floor(character.x), MathUtils.floor(character.y), MathUtils.round(character.storyNum));
		if(room != null)
			room.addCharacter(character.getId());
		
		return room;
	}
	
	/**
	 * Rooms whose type id has no entry in the loader keep their current parameters.
	 */
	public void reloadAllRooms (RoomsLoader roomsLoader) {
		for (Room room : new SnapshotArray<Room>(rooms)) {
			RoomBase roomBase = roomsLoader.get(room.parameters.id);
			if(roomBase != null) {
				room.parameters = roomBase;
				room.setupVariables(animations, map);
			}
		}
	}
	
	/**
	 * Returns a new SnapshotArray holding the same rooms; changes to it do not change the list.
	 */
	public SnapshotArray<Room> getAll(){
		return new SnapshotArray<Room>(rooms);
	}
	
	public void dispose(){
	}

	@SuppressWarnings("unchecked")
	@Override
	public void read(Kryo kryo, Input input) {
		// A null list in the stream becomes an empty one, so rooms is never null after reading;
		// the map and grids still have to be supplied via setupVariables.
		Array<Room> rooms = kryo.readObjectOrNull(input, Array.class);
		if(rooms != null) {
			this.rooms = rooms;
		}
		else {
			this.rooms = new Array<Room>();
		}
	}

	@Override
	public void write(Kryo kryo, Output output) {
		kryo.writeObject(output, rooms);
	}
}
