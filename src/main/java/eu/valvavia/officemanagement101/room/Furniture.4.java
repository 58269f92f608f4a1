package eu.valvavia.officemanagement101.room;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.KryoSerializable;
import eu.valvavia.officemanagement101.map.Area;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.map.Position;

public class Furniture implements KryoSerializable, Json.Serializable, Iterable<FurnitureItem> {

    /**
     * positions[story][x][y] lists the items covering that tile and is null where no list exists.
     * windowPosition and doorPosition add a direction index as the last dimension.
     */
    public Array<FurnitureItem> furniture = new Array<FurnitureItem>();
    public Array<FurnitureItem>[][][] positions;
    public int[][][][] windowPosition;
    public boolean[][][][] doorPosition;

    private Map map;

    /**
     * Corners are normalised so either corner order works. Only an item whose footprint matches
     * the rounded rectangle exactly, on the same story and not being edited, is returned. For
     * example, x = 3 with width 2 needs round(x2) == 4. Returns null when any corner lies off the
     * story's grid.
     */
    public FurnitureItem getCombinableFurnitureItem(FurnitureBase furnitureBase, float x1, float y1, float x2, float y2, int storyNum) {
        if (x1 > x2) {
            float temp = x1;
            x1 = x2;
            x2 = temp;
        }
        if (y1 > y2) {
            float temp = y1;
            y1 = y2;
            y2 = temp;
        }
        // The grid height is taken from column 0, which assumes every column has the same height.
        if (!(MathUtils.round(x1) >= 0 && MathUtils.round(x1) < positions[storyNum].length &&
                MathUtils.round(y1) >= 0 && MathUtils.round(y1) < positions[storyNum][0].length &&
                MathUtils.round(x2) >= 0 && MathUtils.round(x2) < positions[storyNum].length &&
                MathUtils.round(y2) >= 0 && MathUtils.round(y2) < positions[storyNum][0].length)) {
            return null;
        }
        // Iterates a copy of the list, so the list may change during the loop.
        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(furniture)) {
            if (furnitureItem.storyNum == storyNum && !furnitureItem.editing &&
                    furnitureItem.x == MathUtils.round(x1) &&
                    furnitureItem.y == MathUtils.round(y1) &&
                    furnitureItem.x + furnitureItem.getWidth() - 1 == MathUtils.round(x2) &&
                    furnitureItem.y + furnitureItem.getHeight() - 1 == MathUtils.round(y2) &&
                    furnitureBase.canCombine(furnitureItem.getFurnitureBase())) {
                return furnitureItem;
            }
        }
        return null;
    }

    /**
     * Concatenates the per-area results, so an item found in more than one area appears more than
     * once.
     */
    public Array<FurnitureItem> getFurnitureWithActiveIssuesInRoom(Room room) {
        Array<FurnitureItem> furnitureItems = new Array<FurnitureItem>(FurnitureItem.class);
        for (Area area : room.getAreas()) {
            furnitureItems.addAll(getFurnitureWithActiveIssuesInArea(area, room.getStoryNum()));
        }
        return furnitureItems;
    }

    public Array<FurnitureItem> getFurnitureWithActiveIssuesInArea(Area area, int storyNum) {
        return getFurnitureWithActiveIssues(area.x1, area.y1, area.x2, area.y2, storyNum);
    }

    public Array<FurnitureItem> getFurnitureWithActiveIssues(float x1, float y1, float x2, float y2, int storyNum) {
        Array<FurnitureItem> furnitureItems = new Array<FurnitureItem>(FurnitureItem.class);
        if (x1 > x2) {
            float temp = x1;
            x1 = x2;
            x2 = temp;
        }
        if (y1 > y2) {
            float temp = y1;
            y1 = y2;
            y2 = temp;
        }
        if (!(MathUtils.round(x1) >= 0 && MathUtils.round(x1) < positions[storyNum].length &&
                MathUtils.round(y1) >= 0 && MathUtils.round(y1) < positions[storyNum][0].length &&
                MathUtils.round(x2) >= 0 && MathUtils.round(x2) < positions[storyNum].length &&
                MathUtils.round(y2) >= 0 && MathUtils.round(y2) < positions[storyNum][0].length)) {
            return furnitureItems;
        }
        // An item covering several tiles in the range is added once per tile it covers.
        for (int j = MathUtils.round(y1); j <= MathUtils.round(y2); j++) {
            for (int i = MathUtils.round(x1); i <= MathUtils.round(x2); i++) {
                if (positions[storyNum][i][j] != null) {
                    for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][i][j])) {
                        if (!furnitureItem.editing && furnitureItem.hasActiveIssues()) {
                            furnitureItems.add(furnitureItem);
                        }
                    }
                }
            }
        }
        return furnitureItems;
    }

    /**
     * Scans a square of side 2 * radius - 1 centred on the rounded point: radius 1 checks only
     * that tile, and radius 3 checks a 5x5 block. Only tiles with the same room id as the centre
     * count. A radius of 0 or below returns an empty list.
     */
    public Array<FurnitureItem> getFurnitureWithActiveIssuesWithinRadius(float x, float y, int storyNum, int radius) {
        Array<FurnitureItem> furnitureItems = new Array<FurnitureItem>(FurnitureItem.class);
        if (radius > 0) {
            int roomId = map.getRooms().getRoomIdAtPosition(MathUtils.round(x), MathUtils.round(y), storyNum);
            for (int j = MathUtils.round(y) - radius + 1; j <= MathUtils.round(y) + radius - 1; j++) {
                for (int i = MathUtils.round(x) - radius + 1; i <= MathUtils.round(x) + radius - 1; i++) {
                    if (i >= 0 && i < positions[storyNum].length &&
                            j >= 0 && j < positions[storyNum][0].length &&
                            positions[storyNum][i][j] != null &&
                            roomId == map.getRooms().getRoomIdAtPosition(i, j, storyNum)) {
                        for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][i][j])) {
                            if (!furnitureItem.editing && furnitureItem.hasActiveIssues()) {
                                furnitureItems.add(furnitureItem);
                            }
                        }
                    }
                }
            }
        }
        return furnitureItems;
    }

    /**
     * Each neighbour of every covered tile is offered with the direction pointing back at the
     * furniture tile, the same convention getDoorAtLocation uses: 2 and 1 look toward lower x and
     * y, 0 and 3 toward higher. A neighbour must be walkable, in the same room for the item's
     * company, and must not face a divider wall. Results for several items are concatenated
     * without removing duplicates.
     */
    public Array<Position> getWalkableLocationsAroundFurniture(Array<FurnitureItem> furnitureItems) {
        Array<Position> positions = new Array<Position>(Position.class);
        for (FurnitureItem furnitureItem : furnitureItems) {
            for (int j = MathUtils.floor(furnitureItem.y); j < furnitureItem.y + furnitureItem.getHeight(); j++) {
                for (int i = MathUtils.floor(furnitureItem.x); i < furnitureItem.x + furnitureItem.getWidth(); i++) {
                    if (map.isTileWalkable(i + 1, j, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(i, j, i + 1, j, furnitureItem.storyNum, furnitureItem.getCompany()) && !isFacingDividerWall(MathUtils.floor(i + 1), MathUtils.floor(j), furnitureItem.storyNum, 2)) {
                        positions.add(new Position(i + 1, j, furnitureItem.storyNum, 2));
                    }
                    if (map.isTileWalkable(i - 1, j, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(i - 1, j, i, j, furnitureItem.storyNum, furnitureItem.getCompany()) && !isFacingDividerWall(MathUtils.floor(i - 1), MathUtils.floor(j), furnitureItem.storyNum, 0)) {
                        positions.add(new Position(i - 1, j, furnitureItem.storyNum, 0));
                    }
                    if (map.isTileWalkable(i, j + 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(i, j, i, j + 1, furnitureItem.storyNum, furnitureItem.getCompany()) && !isFacingDividerWall(MathUtils.floor(i), MathUtils.floor(j + 1), furnitureItem.storyNum, 1)) {
                        positions.add(new Position(i, j + 1, furnitureItem.storyNum, 1));
                    }
                    if (map.isTileWalkable(i, j - 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(i, j - 1, i, j, furnitureItem.storyNum, furnitureItem.getCompany()) && !isFacingDividerWall(MathUtils.floor(i), MathUtils.floor(j - 1), furnitureItem.storyNum, 3)) {
                        positions.add(new Position(i, j - 1, furnitureItem.storyNum, 3));
                    }
                }
            }
        }
        return positions;
    }

    /**
     * Covers the tiles from floor(x) up to x + width, so an item at x = 3 with width 2 checks
     * columns 3 and 4.
     */
    public Array<Position> getWalkableLocationsAroundFurniture(FurnitureItem furnitureItem) {
        Array<Position> positions = new Array<Position>(Position.class);
        for (int j = MathUtils.floor(furnitureItem.y); j < furnitureItem.y + furnitureItem.getHeight(); j++) {
            for (int i = MathUtils.floor(furnitureItem.x); i < furnitureItem.x + furnitureItem.getWidth(); i++) {
                if (map.isTileWalkable(i + 1, j, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(i, j, i + 1, j, furnitureItem.storyNum, furnitureItem.getCompany()) && !isFacingDividerWall(MathUtils.floor(i + 1), MathUtils.floor(j), furnitureItem.storyNum, 2)) {
                    positions.add(new Position(i + 1, j, furnitureItem.storyNum, 2));
                }
                if (map.isTileWalkable(i - 1, j, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(i - 1, j, i, j, furnitureItem.storyNum, furnitureItem.getCompany()) && !isFacingDividerWall(MathUtils.floor(i - 1), MathUtils.floor(j), furnitureItem.storyNum, 0)) {
                    positions.add(new Position(i - 1, j, furnitureItem.storyNum, 0));
                }
                if (map.isTileWalkable(i, j + 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(i, j, i, j + 1, furnitureItem.storyNum, furnitureItem.getCompany()) && !isFacingDividerWall(MathUtils.floor(i), MathUtils.floor(j + 1), furnitureItem.storyNum, 1)) {
                    positions.add(new Position(i, j + 1, furnitureItem.storyNum, 1));
                }
                if (map.isTileWalkable(i, j - 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom(i, j - 1, i, j, furnitureItem.storyNum, furnitureItem.getCompany()) && !isFacingDividerWall(MathUtils.floor(i), MathUtils.floor(j - 1), furnitureItem.storyNum, 3)) {
                    positions.add(new Position(i, j - 1, furnitureItem.storyNum, 3));
                }
            }
        }
        return positions;
    }

    /**
     * A tile off the grid or without furniture counts as walkable. Any item on the tile lacking
     * either the walkable or the idleWalkable flag blocks it.
     */
    public boolean isPositionIdleWalkable(float x, float y, int storyNum) {
        if (MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length &&
                MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length &&
                positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
            for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                if (!furnitureItem.getFurnitureBase().walkable ||
                        !furnitureItem.getFurnitureBase().idleWalkable) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Unlike the idle check, only the walkable flag matters here.
     */
    public boolean isPositionWalkable(float x, float y, int storyNum) {
        if (MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length &&
                MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length &&
                positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
            for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                if (!furnitureItem.getFurnitureBase().walkable) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isPositionDoor(int x, int y, int storyNum, int direction) {
        // A story number past the last story returns false instead of indexing out of range.
        if (positions.length < storyNum + 1) {
            return false;
        }
        if (x >= 0 && x < positions[storyNum].length &&
                y >= 0 && y < positions[storyNum][0].length) {
            return doorPosition[storyNum][x][y][direction];
        }
        return false;
    }

    public boolean isPositionDoor(float x, float y, int storyNum, int direction) {
        int mx = MathUtils.round(x);
        int my = MathUtils.round(y);
        if (mx >= 0 && mx < positions[storyNum].length &&
                my >= 0 && my < positions[storyNum][0].length) {
            return doorPosition[storyNum][mx][my][direction];
        }
        return false;
    }

    /**
     * A door lies on the edge between two tiles. Direction 0 or 1 matches a door whose own column
     * or row is the queried one, while 2 or 3 matches a door one column or row lower. Doors facing
     * 0 or 2 only answer x-axis queries, and doors facing 1 or 3 only answer y-axis queries.
     */
    public FurnitureItem getDoorAtLocation(float x, float y, int storyNum, int direction) {
        if (MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length &&
                MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length &&
                positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
            // This walks the tile's list directly rather than a copy, so the list must not change
            // during the loop.
            for (FurnitureItem furnitureItem : positions[storyNum][MathUtils.round(x)][MathUtils.round(y)]) {
                if (furnitureItem.category.equals("doors")) {
                    if (direction == 0 && (furnitureItem.direction == 0 || furnitureItem.direction == 2)) {
                        if (MathUtils.round(furnitureItem.x) == MathUtils.round(x)) {
                            return furnitureItem;
                        }
                    } else if (direction == 2 && (furnitureItem.direction == 0 || furnitureItem.direction == 2)) {
                        if (MathUtils.round(furnitureItem.x) == MathUtils.round(x) - 1) {
                            return furnitureItem;
                        }
                    } else if (direction == 3 && (furnitureItem.direction == 3 || furnitureItem.direction == 1)) {
                        if (MathUtils.round(furnitureItem.y) == MathUtils.round(y)) {
                            return furnitureItem;
                        }
                    } else if (direction == 1 && (furnitureItem.direction == 3 || furnitureItem.direction == 1)) {
                        if (MathUtils.round(furnitureItem.y) == MathUtils.round(y) - 1) {
                            return furnitureItem;
                        }
                    }
                }
            }
        }
        return null;
    }

    public boolean isPositionWindow(int x, int y, int storyNum, int direction, int type) {
        if (positions.length < storyNum + 1) {
            return false;
        }
        if (x >= 0 && x < positions[storyNum].length &&
                y >= 0 && y < positions[storyNum][0].length) {
            // Matches only the exact stored window type. The overloads below accept any non-zero
            // value, so 0 means no window.
            return windowPosition[storyNum][x][y][direction] == type;
        }
        return false;
    }

    public boolean isPositionWindow(int x, int y, int storyNum, int direction) {
        if (positions.length < storyNum + 1) {
            return false;
        }
        if (x >= 0 && x < positions[storyNum].length &&
                y >= 0 && y < positions[storyNum][0].length) {
            return windowPosition[storyNum][x][y][direction] != 0;
        }
        return false;
    }

    public boolean isPositionWindow(float x, float y, int storyNum, int direction) {
        int mx = MathUtils.round(x);
        int my = MathUtils.round(y);
        if (mx >= 0 && mx < positions[storyNum].length &&
                my >= 0 && my < positions[storyNum][0].length) {
            return windowPosition[storyNum][mx][my][direction] != 0;
        }
        return false;
    }

    public boolean isPositionWorkStation(float x, float y, int storyNum, int direction) {
        if (MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length &&
                MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length &&
                positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
            for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                // isWorkstation is indexed by direction, then the row offset (y) before the column
                // offset (x) inside the item. For an item at (4,6) queried at (5,6) this reads
                // isWorkstation[direction][0][1]. Only unbroken items placed ON_TABLE and facing
                // the queried direction count.
                if (direction == furnitureItem.direction && !furnitureItem.isBroken() && furnitureItem.getPlacement() == FurniturePlacementType.ON_TABLE && furnitureItem.getFurnitureBase().isWorkstation[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)]) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean areAreasEmptyIgnoreWindows(Array<Area> areas, int storyNum) {
        // Checks every area even after one fails. The result is the same as stopping at the first
        // failure.
        boolean result = true;
        for (Area area : areas) {
            if (!isAreaEmptyIgnoreWindows(area.x1, area.y1, area.x2, area.y2, storyNum)) {
                result = false;
            }
        }
        return result;
    }

    public boolean isAreaEmptyIgnoreWindows(float x1, float y1, float x2, float y2, int storyNum) {
        // The start is rounded but the end compares against the raw float, so x1 = 2.6 and x2 =
        // 4.6 scan columns 3 to 4. With x1 > x2 the loop never runs and the area counts as empty.
        // Tiles off the grid are skipped and treated as empty.
        for (int i = MathUtils.round(x1); i <= x2; i++) {
            for (int j = MathUtils.round(y1); j <= y2; j++) {
                if (i >= 0 && i < positions[storyNum].length &&
                        j >= 0 && j < positions[storyNum][0].length &&
                        positions[storyNum][i][j] != null) {
                    // Items being edited do not occupy the area.
                    for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(i)][MathUtils.round(j)])) {
                        if (!furnitureItem.category.equals("windows") && !furnitureItem.editing) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns at the first area that holds anything other than a window, a door or an item being
     * edited.
     */
    public boolean areAreasEmptyIgnoreWindowsDoors(Array<Area> areas, int storyNum) {
        for (Area area : areas) {
            if (!isAreaEmptyIgnoreWindowsDoors(area.x1, area.y1, area.x2, area.y2, storyNum)) {
                return false;
            }
        }
        return true;
    }

    public boolean isAreaEmptyIgnoreWindowsDoors(float x1, float y1, float x2, float y2, int storyNum) {
        for (int i = MathUtils.round(x1); i <= x2; i++) {
            for (int j = MathUtils.round(y1); j <= y2; j++) {
                if (i >= 0 && i < positions[storyNum].length &&
                        j >= 0 && j < positions[storyNum][0].length &&
                        positions[storyNum][i][j] != null) {
                    for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(i)][MathUtils.round(j)])) {
                        if (!furnitureItem.category.equals("windows") && !furnitureItem.category.equals("doors") && !furnitureItem.editing) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Uses the same scan bounds as isAreaEmptyIgnoreWindows: the rounded start, the raw float end,
     * and off-grid tiles skipped.
     */
    public boolean doesAreaPreventOnWall(float x1, float y1, float x2, float y2, int storyNum, int direction) {
        for (int i = MathUtils.round(x1); i <= x2; i++) {
            for (int j = MathUtils.round(y1); j <= y2; j++) {
                if (i >= 0 && i < positions[storyNum].length &&
                        j >= 0 && j < positions[storyNum][0].length &&
                        positions[storyNum][i][j] != null) {
                    for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(i)][MathUtils.round(j)])) {
                        if (!furnitureItem.editing && furnitureItem.getFurnitureBase().preventOnWall) {
                            if (!furnitureItem.category.equals("windows") && !furnitureItem.category.equals("doors")) {
                                if (furnitureItem.direction == direction) {
                                    return true;
                                }
                            } else {
                                // Windows and doors block only at their edge tile: direction 0 at
                                // their last column, 2 at their first column, 3 at their last row
                                // and 1 at their first row. Other blocking items block when they
                                // face the same direction.
                                if ((furnitureItem.direction == 0 || furnitureItem.direction == 2) && direction == 0 && i == furnitureItem.x + furnitureItem.getWidth() - 1) {
                                    return true;
                                } else if ((furnitureItem.direction == 0 || furnitureItem.direction == 2) && direction == 2 && i == furnitureItem.x) {
                                    return true;
                                } else if ((furnitureItem.direction == 3 || furnitureItem.direction == 1) && direction == 3 && j == furnitureItem.y + furnitureItem.getHeight() - 1) {
                                    return true;
                                } else if ((furnitureItem.direction == 3 || furnitureItem.direction == 1) && direction == 1 && j == furnitureItem.y) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

}
