package eu.valvavia.officemanagement101.room;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.KryoSerializable;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.map.Area;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.map.Position;

/**
 * Holds all placed furniture plus a per-story cell index used to answer placement, room and
 * seating questions. Grid queries take float coordinates and round them to cells.
 */
public class Furniture implements KryoSerializable, Json.Serializable, Iterable<FurnitureItem> {

    /**
     * Every placed item; getWorkchairLocations walks this list rather than the grid.
     */
    public Array<FurnitureItem> furniture = new Array<>();

    /**
     * Indexed [story][x][y]. Each cell lists the items covering it and is null where none is
     * recorded. The methods here only read it.
     */
    public Array<FurnitureItem>[][][] positions;

    /**
     * Used for the same-room test around chairs.
     */
    private Map map;
    /**
     * Returns false as soon as any item in the area, including one flagged as editing, is of a
     * kind the given room does not accept.
     */
    public boolean doesAreaAllowRoom(float x1, float y1, float x2, float y2, int storyNum, RoomBase roomBase) {
        // The lower bound is rounded but the upper bound is compared as a float, so both ends are
        // inclusive. For example, x1=1.4 and x2=3.4 visit columns 1, 2 and 3. Cells off the grid
        // are skipped rather than treated as blocked, and the other area checks loop the same way.
        for(int x = MathUtils.round(x1); x <= x2; x++) {
            for(int y = MathUtils.round(y1); y <= y2; y++) {
                // The width is read from column 0, so each story's grid is taken as rectangular.
                if((x >= 0 && x < positions[storyNum].length) && (y >= 0 && y < positions[storyNum][0].length)) {
                    if(positions[storyNum][x][y] != null) {
                        // Iterates a copy of the cell's list rather than the list itself.
                        for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                            if(!roomBase.isFurnitureAllowed(furnitureItem.getFurnitureBase())) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Applies the same room test as doesAreaAllowRoom to every area, then checks that multi-tile
     * furniture is not cut off by the outline the areas form.
     */
    public boolean doAreasAllowRoom(Array<Area> areas, int storyNum, RoomBase roomBase) {
        for(Area area : areas) {
            for(int x = MathUtils.round(area.x1); x <= area.x2; x++) {
                for(int y = MathUtils.round(area.y1); y <= area.y2; y++) {
                    if((x >= 0 && x < positions[storyNum].length) && (y >= 0 && y < positions[storyNum][0].length)) {
                        if(positions[storyNum][x][y] != null) {
                            for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                                if(!roomBase.isFurnitureAllowed(furnitureItem.getFurnitureBase())) {
                                    return false;
                                }
                                if(!furnitureItem.category.equals("windows") && !furnitureItem.category.equals("doors")) {
                                    if (!furnitureItem.editing) {
                                        if(furnitureItem.getWidth() > 1 || furnitureItem.getHeight() > 1) {
                                            // Multi-tile furniture, other than windows and doors,
                                            // that reaches past this area is accepted only if
                                            // every tile it covers lies inside some area of the
                                            // list. This lets one item span several areas of the
                                            // same room. For example, a 2x1 item at (5,3) with
                                            // area.x2=5 needs another area that contains (6,3).
                                            if (MathUtils.round(furnitureItem.x) < area.x1 || MathUtils.round(furnitureItem.y) < area.y1
                                                    || MathUtils.round(furnitureItem.x) + furnitureItem.getWidth() - 1 > area.x2 || MathUtils.round(furnitureItem.y) + furnitureItem.getHeight() - 1 > area.y2) {
                                                for (int furniX = MathUtils.round(furnitureItem.x); furniX < furnitureItem.x + furnitureItem.getWidth(); furniX++) {
                                                    for (int furniY = MathUtils.round(furnitureItem.y); furniY < furnitureItem.y + furnitureItem.getHeight(); furniY++) {
                                                        boolean inArea = false;
                                                        for(Area area2 : new SnapshotArray<Area>(areas)) {
                                                            if(furniX >= area2.x1 && furniX <= area2.x2 && furniY >= area2.y1 && furniY <= area2.y2) {
                                                                inArea = true;
                                                            }
                                                        }
                                                        if(!inArea) {
                                                            return false;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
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
     * True if a non-editing item in the area has preventOnFloor set, or a non-editing
     * BETWEEN_TILES item covers two different cells of the area.
     */
    public boolean doesAreaPreventOnFloor(float x1, float y1, float x2, float y2, int storyNum) {
        for(int x = MathUtils.round(x1); x <= x2; x++) {
            for(int y = MathUtils.round(y1); y <= y2; y++) {
                if((x >= 0 && x < positions[storyNum].length) && (y >= 0 && y < positions[storyNum][0].length)) {
                    if(positions[storyNum][x][y] != null) {
                        for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                            if(!furnitureItem.editing && furnitureItem.getFurnitureBase().preventOnFloor) {
                                return true;
                            }
                            // A BETWEEN_TILES item blocks only when it is found again in a second
                            // cell of the same area, meaning it lies across the area's inside. An
                            // item touching the area in a single cell does not block.
                            if(!furnitureItem.editing && furnitureItem.getPlacement() == FurniturePlacementType.BETWEEN_TILES) {
                                for(int xx = MathUtils.round(x1); xx <= x2; xx++) {
                                    for(int yy = MathUtils.round(y1); yy <= y2; yy++) {
                                        if((xx >= 0 && xx < positions[storyNum].length) && (yy >= 0 && yy < positions[storyNum][0].length)) {
                                            if(!(xx == x && yy == y) && positions[storyNum][xx][yy] != null) {
                                                // This inner walk uses its own copy, separate from
                                                // the outer loop's.
                                                for(FurnitureItem furnitureItem2 : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(xx)][MathUtils.round(yy)])) {
                                                    if(furnitureItem2.equals(furnitureItem)) {
                                                        return true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * True if a non-editing item in the area has preventFurniture set, or a non-editing
     * BETWEEN_TILES item covers two different cells of the area.
     */
    public boolean doesAreaPreventNormalFurniture(float x1, float y1, float x2, float y2, int storyNum) {
        for(int x = MathUtils.round(x1); x <= x2; x++) {
            for(int y = MathUtils.round(y1); y <= y2; y++) {
                if((x >= 0 && x < positions[storyNum].length) && (y >= 0 && y < positions[storyNum][0].length)) {
                    if(positions[storyNum][x][y] != null) {
                        for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                            if(!furnitureItem.editing && furnitureItem.getFurnitureBase().preventFurniture) {
                                return true;
                            }
                            // As in doesAreaPreventOnFloor, the item must appear in a second cell
                            // inside the area to block.
                            if(!furnitureItem.editing && furnitureItem.getPlacement() == FurniturePlacementType.BETWEEN_TILES) {
                                for(int xx = MathUtils.round(x1); xx <= x2; xx++) {
                                    for(int yy = MathUtils.round(y1); yy <= y2; yy++) {
                                        if((xx >= 0 && xx < positions[storyNum].length) && (yy >= 0 && yy < positions[storyNum][0].length)) {
                                            if(!(xx == x && yy == y) && positions[storyNum][xx][yy] != null) {
                                                for(FurnitureItem furnitureItem2 : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(xx)][MathUtils.round(yy)])) {
                                                    if(furnitureItem2.equals(furnitureItem)) {
                                                        return true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * True when any non-editing multi-tile item covers at least two cells inside the area.
     */
    public boolean doesAreaPreventBetweenTilesFurniture(float x1, float y1, float x2, float y2, int storyNum, int direction) {
        for(int x = MathUtils.round(x1); x <= x2; x++) {
            for(int y = MathUtils.round(y1); y <= y2; y++) {
                if((x >= 0 && x < positions[storyNum].length) && (y >= 0 && y < positions[storyNum][0].length)) {
                    if(positions[storyNum][x][y] != null) {
                        for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                            if(!furnitureItem.editing && (furnitureItem.getWidth() > 1 || furnitureItem.getHeight() > 1)) {
                                for(int xx = MathUtils.round(x1); xx <= x2; xx++) {
                                    for(int yy = MathUtils.round(y1); yy <= y2; yy++) {
                                        if((xx >= 0 && xx < positions[storyNum].length) && (yy >= 0 && yy < positions[storyNum][0].length)) {
                                            if(!(xx == x && yy == y) && positions[storyNum][xx][yy] != null) {
                                                for(FurnitureItem furnitureItem2 : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(xx)][MathUtils.round(yy)])) {
                                                    if(furnitureItem2.equals(furnitureItem)) {
                                                        return true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    public boolean isAreaEmptyOnWall(float x1, float y1, float x2, float y2, int storyNum, int direction) {
        for(int x = MathUtils.round(x1); x <= x2; x++) {
            for(int y = MathUtils.round(y1); y <= y2; y++) {
                if((x >= 0 && x < positions[storyNum].length) && (y >= 0 && y < positions[storyNum][0].length)) {
                    if(positions[storyNum][x][y] != null) {
                        for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                            if(!furnitureItem.editing && furnitureItem.getPlacement() == FurniturePlacementType.ON_WALL) {
                                if(!furnitureItem.category.equals("windows") && !furnitureItem.category.equals("doors")) {
                                    if (furnitureItem.direction == direction) {
                                        return true;
                                    }
                                } else {
                                    if(((furnitureItem.direction == 0 || furnitureItem.direction == 2) && (direction == 0 && x == furnitureItem.x + furnitureItem.getWidth() - 1))) {
                                        return true;
                                    }
                                    if(((furnitureItem.direction == 0 || furnitureItem.direction == 2) && (direction == 2 && x == furnitureItem.x))) {
                                        return true;
                                    }
                                    if(((furnitureItem.direction == 3 || furnitureItem.direction == 1) && (direction == 3 && y == furnitureItem.y + furnitureItem.getHeight() - 1))) {
                                        return true;
                                    }
                                    if(((furnitureItem.direction == 3 || furnitureItem.direction == 1) && (direction == 1 && y == furnitureItem.y))) {
                                        return true;
                                    }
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
     * Only ON_FLOOR items make the area non-empty. Items flagged as editing are ignored.
     */
    public boolean isAreaEmptyOnFloor(float x1, float y1, float x2, float y2, int storyNum) {
        for(int x = MathUtils.round(x1); x <= x2; x++) {
            for(int y = MathUtils.round(y1); y <= y2; y++) {
                if((x >= 0 && x < positions[storyNum].length) && (y >= 0 && y < positions[storyNum][0].length)) {
                    if(positions[storyNum][x][y] != null) {
                        for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                            if(!furnitureItem.editing && furnitureItem.getPlacement() == FurniturePlacementType.ON_FLOOR) {
                                return false;
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Only NORMAL items make the area non-empty. Items flagged as editing are ignored.
     */
    public boolean isAreaEmptyNormalFurniture(float x1, float y1, float x2, float y2, int storyNum) {
        for(int x = MathUtils.round(x1); x <= x2; x++) {
            for(int y = MathUtils.round(y1); y <= y2; y++) {
                if((x >= 0 && x < positions[storyNum].length) && (y >= 0 && y < positions[storyNum][0].length)) {
                    if(positions[storyNum][x][y] != null) {
                        for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                            if(!furnitureItem.editing && furnitureItem.getPlacement() == FurniturePlacementType.NORMAL) {
                                return false;
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Any item not flagged as editing makes the area non-empty, whatever its placement.
     */
    public boolean isAreaEmpty(float x1, float y1, float x2, float y2, int storyNum) {
        for(int x = MathUtils.round(x1); x <= x2; x++) {
            for(int y = MathUtils.round(y1); y <= y2; y++) {
                if((x >= 0 && x < positions[storyNum].length) && (y >= 0 && y < positions[storyNum][0].length)) {
                    if(positions[storyNum][x][y] != null) {
                        for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                            if(!furnitureItem.editing) {
                                return false;
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Rounds the point to a cell. Off-grid points, and cells holding only items flagged as
     * editing, give false.
     */
    public boolean isPositionFurniture(float x, float y, int storyNum) {
        if((MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length) && (MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length)) {
            if(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    if(!furnitureItem.editing) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isPositionTable(float x, float y, int storyNum) {
        if((MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length) && (MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length)) {
            if(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    // The shape mask is indexed [direction][row][column], with row and column
                    // taken relative to the item's rounded origin. An item at (4,7) queried at
                    // (5,7) reads isTable[dir][0][1]. Items flagged as editing count here too.
                    if(furnitureItem.getFurnitureBase().isTable[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isThereTableInArea(float x1, float y1, float x2, float y2, int storyNum) {
        // Both corners must be on the grid, unlike the other area checks, which skip off-grid
        // cells. Both ends are rounded here, so x1=1.4 and x2=2.6 cover columns 1 to 3. If a
        // rounded upper bound falls below the lower one, the loops do not run and the result is
        // true.
        if((MathUtils.round(x1) >= 0 && MathUtils.round(x1) < positions[storyNum].length) && (MathUtils.round(y1) >= 0 && MathUtils.round(y1) < positions[storyNum][0].length)) {
            if((MathUtils.round(x2) >= 0 && MathUtils.round(x2) < positions[storyNum].length) && (MathUtils.round(y2) >= 0 && MathUtils.round(y2) < positions[storyNum][0].length)) {

                for(int x = MathUtils.round(x1); x <= MathUtils.round(x2); x++) {
                    for(int y = MathUtils.round(y1); y <= MathUtils.round(y2); y++) {
                        // Every cell must hold a table tile. A cell with no list or an empty list
                        // fails the whole area.
                        if(positions[storyNum][x][y] == null) {
                            return false;
                        }
                        if(positions[storyNum][x][y].size <= 0) {
                            return false;
                        }
                        boolean isTable = false;
                        for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][x][y])) {
                            if(furnitureItem.getFurnitureBase().isTable[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)]) {
                                isTable = true;
                            }
                        }
                        if(!isTable) {
                            return false;
                        }
                    }
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Same mask lookup as isPositionTable, against isWorkchair.
     */
    public boolean isPositionWorkchair(float x, float y, int storyNum) {
        if((MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length) && (MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length)) {
            if(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    if(furnitureItem.getFurnitureBase().isWorkchair[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Same mask lookup as isPositionTable, against canSit.
     */
    public boolean canSitAtPosition(float x, float y, int storyNum) {
        if((MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length) && (MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length)) {
            if(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {
                for(FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    if(furnitureItem.getFurnitureBase().canSit[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Collects chairs that have no work-chair owner and are not flagged chair_disabled, where a
     * workchair tile faces a matching workstation. One entry is added for each marked tile that
     * passes, always at the item's origin and direction rather than at the tile.
     */
    public Array<Position> getWorkchairLocations() {
        Array<Position> chairLocations = new Array<>();
        for(FurnitureItem furnitureItem : new SnapshotArray<>(furniture)) {
            if(furnitureItem.getWorkChairOwner() == null && !furnitureItem.getBoolean("chair_disabled", false)) {
                // These loops floor the origin, while the mask offset below rounds it.
                for(int y = MathUtils.floor(furnitureItem.y); y < furnitureItem.y + furnitureItem.getHeight(); y++) {
                    for(int x = MathUtils.floor(furnitureItem.x); x < furnitureItem.x + furnitureItem.getWidth(); x++) {
                        if(furnitureItem.getFurnitureBase().isWorkchair[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)]) {
                            // The divider wall is tested from the item's floored origin, not the
                            // current tile. The continue skips only this tile.
                            if(isFacingDividerWall(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, furnitureItem.direction)) {
                                continue;
                            }
                            // Direction 0 looks at x+1, 1 at y-1, 2 at x-1 and 3 at y+1. The cell
                            // there must share a room with the chair and be a workstation facing
                            // the opposite way (0 with 2, 1 with 3).
                            if(furnitureItem.direction == 0) {
                                if(map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x) + 1, MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                                    if(isPositionWorkStation(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum, 2)) {
                                        chairLocations.add(new Position(furnitureItem.x, furnitureItem.y, furnitureItem.storyNum, furnitureItem.direction));
                                    }
                                }
                            } else if(furnitureItem.direction == 1) {
                                if(map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y) - 1, MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                                    if(isPositionWorkStation(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum, 3)) {
                                        chairLocations.add(new Position(furnitureItem.x, furnitureItem.y, furnitureItem.storyNum, furnitureItem.direction));
                                    }
                                }
                            } else if(furnitureItem.direction == 2) {
                                if(map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x) - 1, MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                                    if(isPositionWorkStation(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum, 0)) {
                                        chairLocations.add(new Position(furnitureItem.x, furnitureItem.y, furnitureItem.storyNum, furnitureItem.direction));
                                    }
                                }
                            } else if(furnitureItem.direction == 3) {
                                if(map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y) + 1, furnitureItem.storyNum, (Company) null)) {
                                    if(isPositionWorkStation(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum, 1)) {
                                        chairLocations.add(new Position(furnitureItem.x, furnitureItem.y, furnitureItem.storyNum, furnitureItem.direction));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return chairLocations;
    }

}
