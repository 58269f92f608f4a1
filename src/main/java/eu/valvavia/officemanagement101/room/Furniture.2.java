package eu.valvavia.officemanagement101.room;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.esotericsoftware.kryo.KryoSerializable;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.map.MapRenderer;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.scripting.ScriptIndex;

/**
 * Holds every furniture item of a map, together with per-tile lookups built from the items: which
 * items cover a tile and which tile edges carry a window, door or between-tiles item.
 */
public class Furniture implements KryoSerializable, Json.Serializable, Iterable<FurnitureItem> {
	/**
	 * Holds actual furniture
	 */
	public Array<FurnitureItem> furniture = new Array<>();
	/**
	 * storyNum,x,y
	 */
	public Array<FurnitureItem>[][][] positions;
	/**
	 * storyNum,x,y,direction
	 */
	public int[][][][] windowPosition;
	/**
	 * storyNum,x,y,direction
	 */
	public boolean[][][][] doorPosition;
	/**
	 * storyNum,x,y,direction
	 */
	public boolean[][][][] betweenTilePosition;
	/**
	 * Holds furniture that can be updated
	 */
	private Array<FurnitureItem> entityUpdateQueue;
	private Map map;
	private MapRenderer renderer;
	private TextureRegion[] bubbleTextureRegion;
	private MapScreen mapScreen;
	/**
	 * Furniture was added, removed or changed.
	 */
	private boolean updateCache;
	/**
	 * Furniture was added or removed that could affect PathFinder.
	 */
	private boolean updatePathfinder;
	private boolean[] updateStoryCache;


	/**
	 * Adds the item first and only then checks the spot, so the combine, table and emptiness
	 * checks run with the new item already in the position cache. On failure the item is removed
	 * again and null is returned. Editing is switched off on every exit path.
	 */
	private FurnitureItem addFurnitureOrCombineFromBaseWithPlacement(float x, float y, int storyNum, int direction, FurniturePlacementType placement, String categoryId, String furnitureId, Company company) {
		FurnitureBase furnitureBase = getFurnitureBase(categoryId, furnitureId);
		FurnitureItem furnitureItem = addFurniture(x, y, storyNum, direction, placement, furnitureBase, company);
		if(furnitureItem == null)
			return null;

		furnitureItem.setEditing(true);
		// The last covered tile is inclusive: a base 2 wide placed at x = 3 covers columns 3 to 4,
		// so the right edge passed is 3 + 2 - 1 = 4.
		if (canCombine(furnitureBase, x, y, x+furnitureBase.getWidth(direction)-1, y+furnitureBase.getHeight(direction)-1, storyNum)) {
			FurnitureItem combinedFurnitureItem  =  combine(furnitureItem, x, y, x+furnitureBase.getWidth(direction)-1, y+furnitureBase.getHeight(direction)-1, storyNum);
			if (combinedFurnitureItem != null)
				furnitureItem = combinedFurnitureItem;

		} else if (isPositionTable(x, y, storyNum)){
			if (!isTableTopEmpty(x, y, storyNum)) {
				removeFurniture(furnitureItem);
				furnitureItem.setEditing(false);
				return null;
			}
		} else if (!isPositionEmpty(x, y, storyNum)) {
			removeFurniture(furnitureItem);
			furnitureItem.setEditing(false);
			return null;
		}
		furnitureItem.setEditing(false);

		// The render cache is rebuilt only for a successful placement, and only when a renderer is
		// attached.
		if (renderer != null)
			renderer.generateCache(storyNum);

		return furnitureItem;
	}
	/**
	 * Tries spots in rings of growing distance around (x, y); the tile (x, y) itself is never
	 * tried. Each ring tries the four straight neighbours first, then the side columns and rows,
	 * working outward from the centre line. The first pass accepts only tiles in the same room as
	 * (x, y). Returns false only after both passes find nothing.
	 */
	public boolean addOrCombineAroundPosition(int x, int y, int storyNum, int direction, FurnitureItem furnitureItem) {
		int diff = 1;
		int roomId = map.getRooms().getRoomIdAtPosition(x, y, storyNum);
		boolean placeOnlyNearSameRoom = true;
		// Distance is bounded by the larger map side, so every tile of the story can be reached
		// from any start.
		while (diff < Math.max(map.getWidth(), map.getHeight())) {
			//left
			if (!map.isTileOutside(x - diff, y, storyNum)) {
				if ((roomId == map.getRooms().getRoomIdAtPosition(x - diff, y, storyNum)) || !placeOnlyNearSameRoom) {
					if (addFurnitureOrCombineFromFurnitureItem(x - diff, y, storyNum, direction, furnitureItem) != null) {
						return true;
					}
				}
			}
			//right
			if (!map.isTileOutside(x + diff, y, storyNum)) {
				if ((roomId == map.getRooms().getRoomIdAtPosition(x + diff, y, storyNum)) || !placeOnlyNearSameRoom) {
					if (addFurnitureOrCombineFromFurnitureItem(x + diff, y, storyNum, direction, furnitureItem) != null) {
						return true;
					}
				}
			}
			//up
			if (!map.isTileOutside(x, y - diff, storyNum)) {
				if ((roomId == map.getRooms().getRoomIdAtPosition(x, y - diff, storyNum)) || !placeOnlyNearSameRoom) {
					if (addFurnitureOrCombineFromFurnitureItem(x, y - diff, storyNum, direction, furnitureItem) != null) {
						return true;
					}
				}
			}
			//down
			if (!map.isTileOutside(x, y + diff, storyNum)) {
				if ((roomId == map.getRooms().getRoomIdAtPosition(x, y + diff, storyNum)) || !placeOnlyNearSameRoom) {
					if (addFurnitureOrCombineFromFurnitureItem(x, y + diff, storyNum, direction, furnitureItem) != null) {
						return true;
					}
				}
			}
			// At distance 2 from (5, 5) this visits (3, 4), (7, 4), (3, 3) and (7, 3) in that
			// order.
			for (int y2 = MathUtils.round(y) - 1; y2 >= MathUtils.round(y) - diff; y2--) {
				if (!map.isTileOutside(x - diff, y2, storyNum)) {
					if ((roomId == map.getRooms().getRoomIdAtPosition(x - diff, y2, storyNum)) || !placeOnlyNearSameRoom) {
						if (addFurnitureOrCombineFromFurnitureItem(x - diff, y2, storyNum, direction, furnitureItem) != null) {
							return true;
						}
					}
				}
				if (!map.isTileOutside(x + diff, y2, storyNum)) {
					if ((roomId == map.getRooms().getRoomIdAtPosition(x + diff, y2, storyNum)) || !placeOnlyNearSameRoom) {
						if (addFurnitureOrCombineFromFurnitureItem(x + diff, y2, storyNum, direction, furnitureItem) != null) {
							return true;
						}
					}
				}
			}
			for (int y2 = MathUtils.round(y) + 1; y2 <= MathUtils.round(y) + diff; y2++) {
				if (!map.isTileOutside(x - diff, y2, storyNum)) {
					if ((roomId == map.getRooms().getRoomIdAtPosition(x - diff, y2, storyNum)) || !placeOnlyNearSameRoom) {
						if (addFurnitureOrCombineFromFurnitureItem(x - diff, y2, storyNum, direction, furnitureItem) != null) {
							return true;
						}
					}
				}
				if (!map.isTileOutside(x + diff, y2, storyNum)) {
					if ((roomId == map.getRooms().getRoomIdAtPosition(x + diff, y2, storyNum)) || !placeOnlyNearSameRoom) {
						if (addFurnitureOrCombineFromFurnitureItem(x + diff, y2, storyNum, direction, furnitureItem) != null) {
							return true;
						}
					}
				}
			}
			for (int x2 = MathUtils.round(x) - 1; x2 >= MathUtils.round(x) - diff; x2--) {
				if (!map.isTileOutside(x2, y - diff, storyNum)) {
					if ((roomId == map.getRooms().getRoomIdAtPosition(x2, y - diff, storyNum)) || !placeOnlyNearSameRoom) {
						if (addFurnitureOrCombineFromFurnitureItem(x2, y - diff, storyNum, direction, furnitureItem) != null) {
							return true;
						}
					}
				}
				if (!map.isTileOutside(x2, y + diff, storyNum)) {
					if ((roomId == map.getRooms().getRoomIdAtPosition(x2, y + diff, storyNum)) || !placeOnlyNearSameRoom) {
						if (addFurnitureOrCombineFromFurnitureItem(x2, y + diff, storyNum, direction, furnitureItem) != null) {
							return true;
						}
					}
				}
			}
			for (int x2 = MathUtils.round(x) + 1; x2 <= MathUtils.round(x) + diff; x2++) {
				if (!map.isTileOutside(x2, y - diff, storyNum)) {
					if ((roomId == map.getRooms().getRoomIdAtPosition(x2, y - diff, storyNum)) || !placeOnlyNearSameRoom) {
						if (addFurnitureOrCombineFromFurnitureItem(x2, y - diff, storyNum, direction, furnitureItem) != null) {
							return true;
						}
					}
				}
				if (!map.isTileOutside(x2, y + diff, storyNum)) {
					if ((roomId == map.getRooms().getRoomIdAtPosition(x2, y + diff, storyNum)) || !placeOnlyNearSameRoom) {
						if (addFurnitureOrCombineFromFurnitureItem(x2, y + diff, storyNum, direction, furnitureItem) != null) {
							return true;
						}
					}
				}
			}
			diff++;
			// nothing fit inside the same room: search again without the room restriction
			if (placeOnlyNearSameRoom && diff >= Math.max(map.getWidth(), map.getHeight())) {
				placeOnlyNearSameRoom = false;
				diff = 1;
			}
		}

		return false;
	}

	/**
	 * These overloads default to the first placement the base allows.
	 */
	public FurnitureItem addFurniture(float x, float y, int storyNum, int direction, String categoryId, String furnitureId, Company company) {
		FurnitureBase furnitureBase = getFurnitureBase(categoryId, furnitureId);
		return addFurniture(x, y, storyNum, direction, furnitureBase.placement.first(), furnitureBase, company);
	}

	public FurnitureItem addFurniture(float x, float y, int storyNum, int direction, FurniturePlacementType placement, String categoryId, String furnitureId, Company company) {
		FurnitureBase furnitureBase = getFurnitureBase(categoryId, furnitureId);
		return addFurniture(x, y, storyNum, direction, placement, furnitureBase, company);
	}

	public FurnitureItem addFurniture(float x, float y, int storyNum, int direction, FurnitureBase furnitureBase, Company company) {
		return addFurniture(x, y, storyNum, direction, furnitureBase.placement.first(), furnitureBase, company);
	}

	/**
	 * Returns null when the base does not allow this placement. Scripts come from the company when
	 * there is one, otherwise from the current level. With neither, no script index is set. The
	 * init script runs before the item is registered in the lists and position cache.
	 */
	public FurnitureItem addFurniture(float x, float y, int storyNum, int direction, FurniturePlacementType placement, FurnitureBase furnitureBase, Company company) {
		if (!furnitureBase.placement.contains(placement, false))
			return null;
		FurnitureItem furnitureItem = new FurnitureItem(map.getNextFurnitureItemId(), x, y, storyNum, direction, placement, furnitureBase, company, map, bubbleTextureRegion);
		if (company != null) {
			furnitureItem.setScriptIndex(new ScriptIndex("FurnitureItem", company.getScriptIndex().getDirectory(), company.getScriptIndex().getAllScriptKeys()));
		} else if (mapScreen != null) {
			furnitureItem.setScriptIndex(new ScriptIndex("FurnitureItem", mapScreen.campaign.getCurrentLevel().getScriptIndex().getDirectory(), mapScreen.campaign.getCurrentLevel().getScriptIndex().getAllScriptKeys()));
		}
		if (mapScreen != null) {
			furnitureItem.setMapScreen(mapScreen);
		}
		furnitureItem.load();
		furnitureItem.executeFunction("init", furnitureItem);
		addFurniture(furnitureItem);
		return furnitureItem;
	}

	/**
	 * Each step has its own try so that one failing step does not skip the rest. Removing from the
	 * update queue first keeps a re-added item there only once. The furniture list itself is not
	 * deduplicated.
	 */
	public void addFurniture(FurnitureItem furnitureItem) {
		try {
			entityUpdateQueue.removeValue(furnitureItem, false);
		} catch (Exception e) {
			// ignore
		}
		try {
			entityUpdateQueue.add(furnitureItem);
		} catch (Exception e) {
			// ignore
		}
		try {
			furniture.add(furnitureItem);
		} catch (Exception e) {
			// ignore
		}
		try {
			addToPositionCache(furnitureItem);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Same set-up as addFurniture, but the item is not registered. Call
	 * addFurniture(FurnitureItem) to place it.
	 */
	public FurnitureItem createFurniture(float x, float y, int storyNum, int direction, FurniturePlacementType placement, FurnitureBase furnitureBase, Company company) {
		if (!furnitureBase.placement.contains(placement, false))
			return null;
		FurnitureItem furnitureItem = new FurnitureItem(map.getNextFurnitureItemId(), x, y, storyNum, direction, placement, furnitureBase, company, map, bubbleTextureRegion);
		if (company != null) {
			furnitureItem.setScriptIndex(new ScriptIndex("FurnitureItem", company.getScriptIndex().getDirectory(), company.getScriptIndex().getAllScriptKeys()));
		} else if (mapScreen != null) {
			furnitureItem.setScriptIndex(new ScriptIndex("FurnitureItem", mapScreen.campaign.getCurrentLevel().getScriptIndex().getDirectory(), mapScreen.campaign.getCurrentLevel().getScriptIndex().getAllScriptKeys()));
		}
		if (mapScreen != null) {
			furnitureItem.setMapScreen(mapScreen);
		}
		furnitureItem.load();
		furnitureItem.executeFunction("init", furnitureItem);
		return furnitureItem;
	}

	/**
	 * Releases the owner's work chair before the item disappears. The update queue is searched
	 * with equals, the furniture list by identity.
	 */
	public void removeFurniture(FurnitureItem furnitureItem) {
		if (furnitureItem.getWorkChairOwner() != null) {
			furnitureItem.getWorkChairOwner().unsetWorkChair();
		}
		try {
			entityUpdateQueue.removeValue(furnitureItem, false);
		} catch (Exception e) {
			// ignore
		}
		furniture.removeValue(furnitureItem, true);

		removeFromPositionCache(furnitureItem);

		updateCache = true;
		// The story flag is only set for a story index inside the array. The global flag is set
		// regardless.
		if (updateStoryCache != null) {
			if (furnitureItem.storyNum >= 0 && furnitureItem.storyNum < updateStoryCache.length)
				updateStoryCache[furnitureItem.storyNum] = true;
		}

		if (furnitureItem.updatePathFinderWhenMoved()) {
			updatePathfinder = true;
		}
	}

	/**
	 * Unlike removeFurniture, this needs updateStoryCache to exist and storyNum to be in range.
	 * Only the item's origin tile gets its work quality recalculated.
	 */
	public void updateCache(FurnitureItem furnitureItem) {
		updateCache = true;
		updateStoryCache[furnitureItem.storyNum] = true;

		updateWorkQualityModifierCacheAtPosition(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum);
		if (furnitureItem.updatePathFinderWhenMoved()) {
			updatePathfinder = true;
		}
	}

	/**
	 * Does nothing until positions is allocated. Walks a square with sides max(width, height) from
	 * the rounded origin, so the footprint is covered in either rotation. A 1x2 item at (4, 7)
	 * clears tiles x 4 to 5, y 7 to 8.
	 */
	public void removeFromPositionCache(FurnitureItem furnitureItem) {
		if (positions == null) return;
		for (int tmpx = MathUtils.round(furnitureItem.x); tmpx < MathUtils.round(furnitureItem.x) + Math.max(furnitureItem.getWidth(), furnitureItem.getHeight()); tmpx++)
			for (int tmpy = MathUtils.round(furnitureItem.y); tmpy < MathUtils.round(furnitureItem.y) + Math.max(furnitureItem.getWidth(), furnitureItem.getHeight()); tmpy++) {
				// Tiles that never held an item have no list and are skipped.
				if (positions[furnitureItem.storyNum][tmpx][tmpy] == null) continue;
				positions[furnitureItem.storyNum][tmpx][tmpy].removeValue(furnitureItem, true);
				if (furnitureItem.category.equals("windows")) {
					if (furnitureItem.direction == 0 || furnitureItem.direction == 2) {
						// Direction 0 or 2 puts the item on the edge between the origin column and
						// the next one: slot 0 of the origin tile and slot 2 of the tile to its
						// right. Direction 1 or 3 does the same vertically with slots 3 and 1.
						if (tmpx == MathUtils.round(furnitureItem.x))
							windowPosition[furnitureItem.storyNum][tmpx][tmpy][0] = 0;
						else if ((tmpx - 1) == MathUtils.round(furnitureItem.x))
							windowPosition[furnitureItem.storyNum][tmpx][tmpy][2] = 0;
					} else if (furnitureItem.direction == 3 || furnitureItem.direction == 1) {
						if (tmpy == MathUtils.round(furnitureItem.y))
							windowPosition[furnitureItem.storyNum][tmpx][tmpy][3] = 0;
						else if ((tmpy - 1) == MathUtils.round(furnitureItem.y))
							windowPosition[furnitureItem.storyNum][tmpx][tmpy][1] = 0;
					}
					// restore the windows that remain on this tile
					for (FurnitureItem tmpFurnitureItem : positions[furnitureItem.storyNum][tmpx][tmpy]) {
						if (tmpFurnitureItem.category.equals("windows")) {
							if (tmpFurnitureItem.direction == 0 || tmpFurnitureItem.direction == 2) {
								if (tmpx == MathUtils.round(tmpFurnitureItem.x))
									windowPosition[tmpFurnitureItem.storyNum][tmpx][tmpy][0] = tmpFurnitureItem.getFurnitureBase().window[0][0][0][0];
								else if ((tmpx - 1) == MathUtils.round(tmpFurnitureItem.x))
									windowPosition[tmpFurnitureItem.storyNum][tmpx][tmpy][2] = tmpFurnitureItem.getFurnitureBase().window[2][0][0][0];
							} else if (tmpFurnitureItem.direction == 3 || tmpFurnitureItem.direction == 1) {
								if (tmpy == MathUtils.round(tmpFurnitureItem.y))
									windowPosition[tmpFurnitureItem.storyNum][tmpx][tmpy][3] = tmpFurnitureItem.getFurnitureBase().window[3][0][0][0];
								else if ((tmpy - 1) == MathUtils.round(tmpFurnitureItem.y))
									windowPosition[tmpFurnitureItem.storyNum][tmpx][tmpy][1] = tmpFurnitureItem.getFurnitureBase().window[1][0][0][0];
							}
						}
					}

				}
				if (furnitureItem.category.equals("doors")) {
					if (furnitureItem.direction == 0 || furnitureItem.direction == 2) {
						if (tmpx == MathUtils.round(furnitureItem.x))
							doorPosition[furnitureItem.storyNum][tmpx][tmpy][0] = false;
						else if ((tmpx - 1) == MathUtils.round(furnitureItem.x))
							doorPosition[furnitureItem.storyNum][tmpx][tmpy][2] = false;
					} else if (furnitureItem.direction == 3 || furnitureItem.direction == 1) {
						if (tmpy == MathUtils.round(furnitureItem.y))
							doorPosition[furnitureItem.storyNum][tmpx][tmpy][3] = false;
						else if ((tmpy - 1) == MathUtils.round(furnitureItem.y))
							doorPosition[furnitureItem.storyNum][tmpx][tmpy][1] = false;
					}
					// Same restore step for doors sharing an edge slot.
					for (FurnitureItem tmpFurnitureItem : positions[furnitureItem.storyNum][tmpx][tmpy]) {
						if (tmpFurnitureItem.category.equals("doors")) {
							if (tmpFurnitureItem.direction == 0 || tmpFurnitureItem.direction == 2) {
								if (tmpx == MathUtils.round(tmpFurnitureItem.x))
									doorPosition[tmpFurnitureItem.storyNum][tmpx][tmpy][0] = true;
								else if ((tmpx - 1) == MathUtils.round(tmpFurnitureItem.x))
									doorPosition[tmpFurnitureItem.storyNum][tmpx][tmpy][2] = true;
							} else if (tmpFurnitureItem.direction == 3 || tmpFurnitureItem.direction == 1) {
								if (tmpy == MathUtils.round(tmpFurnitureItem.y))
									doorPosition[tmpFurnitureItem.storyNum][tmpx][tmpy][3] = true;
								else if ((tmpy - 1) == MathUtils.round(tmpFurnitureItem.y))
									doorPosition[tmpFurnitureItem.storyNum][tmpx][tmpy][1] = true;
							}
						}
					}
				}

				if (furnitureItem.getPlacement() == FurniturePlacementType.BETWEEN_TILES) {
					if (furnitureItem.direction == 0 || furnitureItem.direction == 2) {
						if (tmpx == MathUtils.round(furnitureItem.x))
							betweenTilePosition[furnitureItem.storyNum][tmpx][tmpy][0] = false;
						else if ((tmpx - 1) == MathUtils.round(furnitureItem.x))
							betweenTilePosition[furnitureItem.storyNum][tmpx][tmpy][2] = false;
					} else if (furnitureItem.direction == 3 || furnitureItem.direction == 1) {
						if (tmpy == MathUtils.round(furnitureItem.y))
							betweenTilePosition[furnitureItem.storyNum][tmpx][tmpy][3] = false;
						else if ((tmpy - 1) == MathUtils.round(furnitureItem.y))
							betweenTilePosition[furnitureItem.storyNum][tmpx][tmpy][1] = false;
					}
					// Same restore step for remaining between-tiles items.
					for (FurnitureItem tmpFurnitureItem : positions[furnitureItem.storyNum][tmpx][tmpy]) {
						if (tmpFurnitureItem.getPlacement() == FurniturePlacementType.BETWEEN_TILES) {
							if (tmpFurnitureItem.direction == 0 || tmpFurnitureItem.direction == 2) {
								if (tmpx == MathUtils.round(tmpFurnitureItem.x))
									betweenTilePosition[tmpFurnitureItem.storyNum][tmpx][tmpy][0] = true;
								else if ((tmpx - 1) == MathUtils.round(tmpFurnitureItem.x))
									betweenTilePosition[tmpFurnitureItem.storyNum][tmpx][tmpy][2] = true;
							} else if (tmpFurnitureItem.direction == 3 || tmpFurnitureItem.direction == 1) {
								if (tmpy == MathUtils.round(tmpFurnitureItem.y))
									betweenTilePosition[tmpFurnitureItem.storyNum][tmpx][tmpy][3] = true;
								else if ((tmpy - 1) == MathUtils.round(tmpFurnitureItem.y))
									betweenTilePosition[tmpFurnitureItem.storyNum][tmpx][tmpy][1] = true;
							}
						}
					}
				}
				// Work quality is recalculated for every tile in the walked square, including
				// tiles the item did not cover.
				updateWorkQualityModifierCacheAtPosition(tmpx, tmpy, furnitureItem.storyNum);
			}
	}

}
