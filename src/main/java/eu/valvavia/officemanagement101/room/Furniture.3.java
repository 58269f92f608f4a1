package eu.valvavia.officemanagement101.room;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.KryoSerializable;

import eu.valvavia.officemanagement101.cache.SpriteBatchWrapper;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.map.MapRenderer;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.room.sorting.FurnitureDrawOrderComparator;

/**
 * Holds every placed furniture item and a per-story tile index of them. It also keeps the
 * wall-side flags for windows, doors and between-tile items, and a cached work quality sum per
 * tile.
 */
public class Furniture implements KryoSerializable, Json.Serializable, Iterable<FurnitureItem> {
    public Array<FurnitureItem> furniture = new Array<FurnitureItem>();
    /**
     * Indexed [story][x][y]. A tile's list is created only when an item is first indexed there, so
     * null means nothing was ever added. Lists are kept in draw order for the current map
     * rotation.
     */
    public Array<FurnitureItem>[][][] positions;
    private int[][][] workQualityModifierCache;

    /**
     * The last index is a tile side from 0 to 3. Items facing direction 0 or 2 set sides 0 and 2,
     * and items facing 1 or 3 set sides 3 and 1.
     */
    public int[][][][] windowPosition;
    public boolean[][][][] doorPosition;
    public boolean[][][][] betweenTilePosition;
    private Array<FurnitureItem> entityUpdateQueue;
    private Map map;
    private MapRenderer renderer;
    private MapScreen mapScreen;
    private boolean updateCache, updatePathfinder;
    private boolean[] updateStoryCache;

    public void addToPositionCache(FurnitureItem furnitureItem) {
        // Does nothing until the tile index exists, so items added before then are not indexed
        // here.
        if(positions == null) {
            return;
        }

        // Loop through the width and height and place it in position on the positions array.
        for (int x = MathUtils.round(furnitureItem.x); x < MathUtils.round(furnitureItem.x) + furnitureItem.getWidth(); x++) {
            for (int y = MathUtils.round(furnitureItem.y); y < MathUtils.round(furnitureItem.y) + furnitureItem.getHeight(); y++) {
                if(positions[furnitureItem.storyNum][x][y] == null) {
                    positions[furnitureItem.storyNum][x][y] = new Array<FurnitureItem>();
                }
                positions[furnitureItem.storyNum][x][y].add(furnitureItem);
                // Re-sorted after every add so renderers can walk the list front to back. The
                // order depends on the map rotation, so the whole index must be re-sorted when the
                // rotation changes.
                positions[furnitureItem.storyNum][x][y].sort(new FurnitureDrawOrderComparator(map.getRotation()));

                // Record on which side of the tile windows, doors and between-tile items are.
                if (furnitureItem.category.equals("windows")) {
                    // Only the first two columns get a flag. A window at x 5 with width 2 marks
                    // side 0 on tile 5 and side 2 on tile 6, and any further columns get nothing.
                    if(furnitureItem.direction == 0 || furnitureItem.direction == 2) {
                        if (x == MathUtils.round(furnitureItem.x)) {
                            // The stored value comes from the base's window table for this side,
                            // not a plain true.
                            windowPosition[furnitureItem.storyNum][x][y][0] = furnitureItem.getFurnitureBase().window[0][0][0][0];
                        } else if (x - 1 == MathUtils.round(furnitureItem.x)) {
                            windowPosition[furnitureItem.storyNum][x][y][2] = furnitureItem.getFurnitureBase().window[2][0][0][0];
                        }
                    } else if (furnitureItem.direction == 3 || furnitureItem.direction == 1) {
                        if (y == MathUtils.round(furnitureItem.y)) {
                            windowPosition[furnitureItem.storyNum][x][y][3] = furnitureItem.getFurnitureBase().window[3][0][0][0];
                        } else if (y - 1 == MathUtils.round(furnitureItem.y)) {
                            windowPosition[furnitureItem.storyNum][x][y][1] = furnitureItem.getFurnitureBase().window[1][0][0][0];
                        }
                    }
                }
                if (furnitureItem.category.equals("doors")) {
                    if(furnitureItem.direction == 0 || furnitureItem.direction == 2) {
                        if (x == MathUtils.round(furnitureItem.x)) {
                            doorPosition[furnitureItem.storyNum][x][y][0] = true;
                        } else if (x - 1 == MathUtils.round(furnitureItem.x)) {
                            doorPosition[furnitureItem.storyNum][x][y][2] = true;
                        }
                    } else if (furnitureItem.direction == 3 || furnitureItem.direction == 1) {
                        if (y == MathUtils.round(furnitureItem.y)) {
                            doorPosition[furnitureItem.storyNum][x][y][3] = true;
                        } else if (y - 1 == MathUtils.round(furnitureItem.y)) {
                            doorPosition[furnitureItem.storyNum][x][y][1] = true;
                        }
                    }
                }
                if (furnitureItem.getPlacement() == FurniturePlacementType.BETWEEN_TILES) {
                    if(furnitureItem.direction == 0 || furnitureItem.direction == 2) {
                        if (x == MathUtils.round(furnitureItem.x)) {
                            betweenTilePosition[furnitureItem.storyNum][x][y][0] = true;
                        } else if (x - 1 == MathUtils.round(furnitureItem.x)) {
                            betweenTilePosition[furnitureItem.storyNum][x][y][2] = true;
                        }
                    } else if (furnitureItem.direction == 3 || furnitureItem.direction == 1) {
                        if (y == MathUtils.round(furnitureItem.y)) {
                            betweenTilePosition[furnitureItem.storyNum][x][y][3] = true;
                        } else if (y - 1 == MathUtils.round(furnitureItem.y)) {
                            betweenTilePosition[furnitureItem.storyNum][x][y][1] = true;
                        }
                    }
                }

                // Refreshed per tile so the cache includes the item just added.
                updateWorkQualityModifierCacheAtPosition(x, y, furnitureItem.storyNum);
            }
        }
    }

    /**
     * Resets to 0 before summing, so calling it again on the same tile never counts an item twice.
     */
    public void updateWorkQualityModifierCacheAtPosition(int x, int y, int storyNum) {
        Array<FurnitureItem> furnitureItems = getAllAtLocation(x, y, storyNum);
        workQualityModifierCache[storyNum][x][y] = 0;
        for(FurnitureItem furnitureItem: furnitureItems) {
            workQualityModifierCache[storyNum][x][y] += furnitureItem.getWorkQualityModifier();
        }
    }

    /**
     * Call after a rotation change. All stories are assumed to share the size of story 0.
     */
    public void sortPositionCache() {
        FurnitureDrawOrderComparator comparator = new FurnitureDrawOrderComparator(map.getRotation());
        for(int story = 0; story < positions.length; story++) {
            for(int x = 0; x < positions[0].length; x++) {
                for(int y = 0; y < positions[0][0].length; y++) {
                    if(positions[story][x][y] != null) {
                        positions[story][x][y].sort(comparator);
                    }
                }
            }
        }
    }

    public void sortPositionCacheAtPosition(int x, int y, int storyNum) {
        FurnitureDrawOrderComparator comparator = new FurnitureDrawOrderComparator(map.getRotation());
        if(positions[storyNum][x][y] != null) {
            positions[storyNum][x][y].sort(comparator);
        }
    }

    /**
     * Returns a new array holding the same items, so adding or removing on it leaves this list
     * unchanged.
     */
    public SnapshotArray<FurnitureItem> getAll() {
        return new SnapshotArray<FurnitureItem>(furniture);
    }

    /**
     * Linear search. Returns null when no item has this id.
     */
    public FurnitureItem getByUniqueId(long id) {
        for(FurnitureItem furnitureItem: new SnapshotArray<FurnitureItem>(furniture)) {
            if(furnitureItem.uniqueId == id) {
                return furnitureItem;
            }
        }
        return null;
    }

    public int getWorkQualityModifier(int x, int y, int storyNum) {
        // Falls back to summing the items directly when there is no cache or the tile lies outside
        // it. The fallback reads the base's modifier rather than the item's. storyNum must be a
        // valid story in either case.
        if(workQualityModifierCache == null || MathUtils.round(x) < 0 || MathUtils.round(x) >= workQualityModifierCache[storyNum].length || MathUtils.round(y) < 0 || MathUtils.round(y) >= workQualityModifierCache[storyNum][0].length) {
            int workQualityModifier = 0;
            Array<FurnitureItem> items = getAllAtLocation(x, y, storyNum);
            for (FurnitureItem furnitureItem : items) {
                workQualityModifier += furnitureItem.getFurnitureBase().workQualityModifier;
            }
            return workQualityModifier;
        }
        return workQualityModifierCache[storyNum][x][y];
    }

    /**
     * Sums a square of side 2 * radius - 1 centred on (x, y). Radius 1 gives the tile itself,
     * radius 2 a 3x3 block, and radius 0 or less gives 0. Only tiles in the same room as (x, y)
     * count.
     */
    public int getWorkQualityModifierAround(int x, int y, int storyNum, int radius) {
        int workQualityModifier = 0;
        if(radius > 0) {
            // Sum up the modifiers of the surrounding tiles that are in the same room.
            for (int tx = x - radius + 1; tx <= x + radius - 1; tx++) {
                for (int ty = y - radius + 1; ty <= y + radius - 1; ty++) {
                    if (map.getRooms().arePositionsSameRoom(x, y, tx, ty, storyNum)) {
                        workQualityModifier += getWorkQualityModifier(tx, ty, storyNum);
                    }
                }
            }
        }
        return workQualityModifier;
    }

    /**
     * Every item receives the delayed delta each frame. Items in use for opening or closing are
     * updated every frame, and the rest take turns from the queue within a time budget.
     */
    public void update(float delta) {
        long begin = System.currentTimeMillis();
        // Iterates a snapshot so the furniture list can change while items update.
        for(FurnitureItem furnitureItem: new SnapshotArray<FurnitureItem>(furniture)) {
            // We do the delayed delta here for all furniture, regardless if the object is doing something or not.
            furnitureItem.addDelayedDelta(delta);
            if (furnitureItem.hasUsers("open") || furnitureItem.hasUsers("close")) { // Update always to see when the user is done
                furnitureItem.update(0);
                try {
                    // Removing before adding moves the item to the back of the queue without ever
                    // holding it twice.
                    entityUpdateQueue.removeValue(furnitureItem, false);
                } catch (Exception e) {
                }
                try {
                    entityUpdateQueue.add(furnitureItem);
                } catch (Exception e) {
                }
            }
        }

        // At most 10 queued items per frame. Each one goes back to the end, so over successive
        // frames every item gets a turn. With fewer than 10 queued, each is updated once.
        for(int i = 0; i < 10; i++) {
            if(i < entityUpdateQueue.size) {
                FurnitureItem furnitureItem = entityUpdateQueue.removeIndex(0);
                furnitureItem.update(0);
                entityUpdateQueue.add(furnitureItem);

                if (furnitureItem.isExpired() || furnitureItem.isDestroyed()) {
                    removeFurniture(furnitureItem);
                }
            }
            // The 10 ms budget counts from the start of this method, so it includes the loop
            // above.
            if(System.currentTimeMillis()-begin > 10) {
                break;
            }
        }

        // Cache rebuilds are deferred to here so several furniture changes cost one rebuild.
        // Lighting comes first, then the move cost map (only when flagged), then the room check,
        // then each flagged story's render cache.
        if(updateCache) {
            updateCache = false;
            map.updateLightingCache(mapScreen.weather.getLightingShaderPercentage());
            if(updatePathfinder) {
                mapScreen.generateMoveCostMap();
            }
            map.getRooms().checkFurniture();

            for(int i = 0; i < updateStoryCache.length; i++) {
                if (updateStoryCache[i]) {
                    renderer.generateCache(i);
                }
            }
        }
    }

    /**
     * Returns the concatenated ids from each item's render call. The result is empty when the
     * story is beyond the index or the rotated tile falls outside the map.
     */
    public String renderOnWall(float x, float y, int tileX, int tileY, int storyNum, byte mapRotation, SpriteBatchWrapper batch, byte wallMode, float unitScale) {
        if(positions.length < storyNum+1) return "";

        StringBuilder idContent = new StringBuilder();
        // Screen tile coordinates are turned into stored map coordinates for the current rotation
        // before lookup.
        int rotationTileX = Map.getTileRotationX(tileX, tileY, positions[storyNum].length, positions[storyNum][0].length, mapRotation);
        int rotationTileY = Map.getTileRotationY(tileX, tileY, positions[storyNum].length, positions[storyNum][0].length, mapRotation);
        if(rotationTileX >= 0 && rotationTileX < positions[storyNum].length && rotationTileY >= 0 && rotationTileY < positions[storyNum][0].length && positions[storyNum][rotationTileX][rotationTileY] != null) {
            // Walks a snapshot of the tile's list in draw order.
            for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][rotationTileX][rotationTileY])) {
                idContent.append(furnitureItem.renderOnWall(x, y, rotationTileX, rotationTileY, storyNum, mapRotation, batch, wallMode, unitScale));
            }
        }
        return idContent.toString();
    }

    public String renderFloor(float x, float y, int tileX, int tileY, int storyNum, byte mapRotation, SpriteBatchWrapper batch, byte wallMode, float unitScale) {
        if(positions.length < storyNum+1) return "";

        StringBuilder idContent = new StringBuilder();
        int rotationTileX = Map.getTileRotationX(tileX, tileY, positions[storyNum].length, positions[storyNum][0].length, mapRotation);
        int rotationTileY = Map.getTileRotationY(tileX, tileY, positions[storyNum].length, positions[storyNum][0].length, mapRotation);
        if(rotationTileX >= 0 && rotationTileX < positions[storyNum].length && rotationTileY >= 0 && rotationTileY < positions[storyNum][0].length && positions[storyNum][rotationTileX][rotationTileY] != null) {
            for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][rotationTileX][rotationTileY])) {
                idContent.append(furnitureItem.renderFloor(x, y, rotationTileX, rotationTileY, storyNum, mapRotation, batch, wallMode, unitScale));
            }
        }
        return idContent.toString();
    }

    public String render(float x, float y, int tileX, int tileY, int storyNum, byte mapRotation, SpriteBatchWrapper batch, byte wallMode, float unitScale) {
        if(positions.length < storyNum+1) return "";

        StringBuilder idContent = new StringBuilder();
        int rotationTileX = Map.getTileRotationX(tileX, tileY, positions[storyNum].length, positions[storyNum][0].length, mapRotation);
        int rotationTileY = Map.getTileRotationY(tileX, tileY, positions[storyNum].length, positions[storyNum][0].length, mapRotation);
        if(rotationTileX >= 0 && rotationTileX < positions[storyNum].length && rotationTileY >= 0 && rotationTileY < positions[storyNum][0].length && positions[storyNum][rotationTileX][rotationTileY] != null) {
            for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][rotationTileX][rotationTileY])) {
                idContent.append(furnitureItem.render(x, y, rotationTileX, rotationTileY, storyNum, mapRotation, batch, wallMode, unitScale));
            }
        }
        return idContent.toString();
    }

    public String renderTop(float x, float y, int tileX, int tileY, int storyNum, byte mapRotation, SpriteBatchWrapper batch, byte wallMode, float unitScale, boolean renderBubbles, Color bubbleColor, Color tileColor) {
        if(positions.length < storyNum+1) return "";

        StringBuilder idContent = new StringBuilder();
        int rotationTileX = Map.getTileRotationX(tileX, tileY, positions[storyNum].length, positions[storyNum][0].length, mapRotation);
        int rotationTileY = Map.getTileRotationY(tileX, tileY, positions[storyNum].length, positions[storyNum][0].length, mapRotation);
        if(rotationTileX >= 0 && rotationTileX < positions[storyNum].length && rotationTileY >= 0 && rotationTileY < positions[storyNum][0].length && positions[storyNum][rotationTileX][rotationTileY] != null) {
            for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][rotationTileX][rotationTileY])) {
                idContent.append(furnitureItem.renderTop(x, y, rotationTileX, rotationTileY, storyNum, mapRotation, batch, wallMode, unitScale));
                // Bubbles appear only on the selected story. The batch colour is set back to the
                // tile colour afterwards so later drawing is unaffected.
                if(renderBubbles && furnitureItem.hasBubble() && map.getSelectedStoryNumber() == storyNum) {
                    batch.setColor(bubbleColor);
                    furnitureItem.renderBubbles(batch);
                    batch.setColor(tileColor);
                }
            }
        }
        return idContent.toString();
    }

    /**
     * A tile counts as animating if any item there is raised, being edited, animated by its base,
     * or showing a bubble. Tiles outside the map report false.
     */
    public boolean isPositionAnimating(int x, int y, int storyNum) {
        if(x >= 0 && x < positions[storyNum].length && y >= 0 && y < positions[storyNum][0].length) {
            if (positions[storyNum][x][y] != null) {
                for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][x][y])) {
                    if (furnitureItem.z > 0) {
                        return true;
                    }
                    if(furnitureItem.editing) {
                        return true;
                    }
                    if (furnitureItem.getFurnitureBase().animated) {
                        return true;
                    }
                    if (furnitureItem.hasBubble()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Items being edited do not occupy a tile. Tiles outside the map count as empty.
     */
    public boolean isPositionEmpty(float x, float y, int storyNum) {
        if(MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length && MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length) {
            if (positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    if(!furnitureItem.editing) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean isPositionSmoking(float x, float y, int storyNum) {
        if(MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length && MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length) {
            if (positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    if(!furnitureItem.editing) {
                        if(furnitureItem.isSmoking()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean isTable(float x, float y, int storyNum) {
        if(MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length && MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length) {
            if (positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    // The table mask is indexed [direction][row][column] relative to the item's
                    // origin. An item at (4, 7) queried at (5, 8) reads [direction][1][1].
                    if (furnitureItem.getFurnitureBase().isTable[furnitureItem.direction][MathUtils.round(y)-MathUtils.round(furnitureItem.y)][MathUtils.round(x)-MathUtils.round(furnitureItem.x)]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isTableTopEmpty(float x, float y, int storyNum) {
        if(MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length && MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length) {
            if (positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    if(!furnitureItem.editing) {
                        if(furnitureItem.getPlacement() == FurniturePlacementType.ON_TABLE) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Corners may come in any order and are swapped into an inclusive rectangle. If either corner
     * is outside the map, the area is reported empty.
     */
    public boolean isTableTopAreaEmpty(float x1, float y1, float x2, float y2, int storyNum) {
        if(x1 > x2) {
            float temp = x1;
            x1 = x2;
            x2 = temp;
        }
        if(y1 > y2) {
            float temp = y1;
            y1 = y2;
            y2 = temp;
        }

        if(MathUtils.round(x1) >= 0 && MathUtils.round(x1) < positions[storyNum].length && MathUtils.round(y1) >= 0 && MathUtils.round(y1) < positions[storyNum][0].length &&
                MathUtils.round(x2) >= 0 && MathUtils.round(x2) < positions[storyNum].length && MathUtils.round(y2) >= 0 && MathUtils.round(y2) < positions[storyNum][0].length) {
            for(int y = MathUtils.round(y1); y <= MathUtils.round(y2); y++) {
                for(int x = MathUtils.round(x1); x <= MathUtils.round(x2); x++) {
                    if (positions[storyNum][x][y] != null) {
                        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][x][y])) {
                            if(!furnitureItem.editing) {
                                if(furnitureItem.getPlacement() == FurniturePlacementType.ON_TABLE) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * True only if a non-edited item on this story exactly fills the given rectangle and its base
     * can combine with the given one. Out-of-range corners give false.
     */
    public boolean canCombine(FurnitureBase furnitureBase, float x1, float y1, float x2, float y2, int storyNum) {
        if(x1 > x2) {
            float temp = x1;
            x1 = x2;
            x2 = temp;
        }
        if(y1 > y2) {
            float temp = y1;
            y1 = y2;
            y2 = temp;
        }

        if(MathUtils.round(x1) >= 0 && MathUtils.round(x1) < positions[storyNum].length && MathUtils.round(y1) >= 0 && MathUtils.round(y1) < positions[storyNum][0].length &&
                MathUtils.round(x2) >= 0 && MathUtils.round(x2) < positions[storyNum].length && MathUtils.round(y2) >= 0 && MathUtils.round(y2) < positions[storyNum][0].length) {
            for(FurnitureItem furnitureItem: new SnapshotArray<FurnitureItem>(furniture)) {
                if(furnitureItem.storyNum != storyNum || furnitureItem.editing) continue;

                // The float position is compared to rounded ints, so only items placed on whole
                // tiles can match.
                if(furnitureItem.x != MathUtils.round(x1) || furnitureItem.y != MathUtils.round(y1) || furnitureItem.x + furnitureItem.getWidth() - 1 != MathUtils.round(x2) || furnitureItem.y + furnitureItem.getHeight() - 1 != MathUtils.round(y2)) continue;

                if (furnitureBase.canCombine(furnitureItem.getFurnitureBase())) {
                    return true;
                }
            }
        }
        return false;
    }

}
