package eu.valvavia.officemanagement101.room;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.KryoSerializable;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.map.Position;

/**
 * Keeps every placed item twice: once in the flat list and once in positions, under each tile the
 * item covers. Lookups by tile read positions, and scans of all items read the list.
 */
public class Furniture implements KryoSerializable, Json.Serializable, Iterable<FurnitureItem> {

    public com.badlogic.gdx.utils.Array<FurnitureItem> furniture = new com.badlogic.gdx.utils.Array<>();
    /**
     * Indexed [storyNum][x][y]. A cell is null when no item covers that tile. Bounds checks take
     * the x limit from positions[story].length and the y limit from positions[story][0].length.
     */
    public com.badlogic.gdx.utils.Array<FurnitureItem>[][][] positions;
    private Map map;

    //Find free toilets in the game
    public com.badlogic.gdx.utils.Array<Position> getToiletLocations(GameCharacter gameCharacter) {

        com.badlogic.gdx.utils.Array<Position> toilets = new com.badlogic.gdx.utils.Array<>();

        // Loops over a SnapshotArray copy, so changes to furniture made while this runs do not
        // affect the loop.
        for (FurnitureItem furnitureItem : new SnapshotArray<>(furniture)) {
            if (furnitureItem.category.equals("bathroom") && furnitureItem.id.equals("toilet")) {
                if (!furnitureItem.isBroken() && !furnitureItem.hasUsers("toilet")
                        && !map.getRooms().isRoomAtPositionOccupied(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, gameCharacter.getId())) {
                    // The standing spot is the tile in front of the toilet, and its facing is the
                    // opposite of the toilet's direction. Direction 0 gives (x+1, y) facing 2, 1
                    // gives (x, y-1) facing 3, 2 gives (x-1, y) facing 0, and 3 gives (x, y+1)
                    // facing 1. Any other direction adds nothing.
                    if (!isFacingDividerWall(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, furnitureItem.direction)) {
                        //putting facing toilet position to array
                        if (furnitureItem.direction == 0) {
                            if (map.isTileWalkable(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum)
                                    && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x) + 1, MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, null)) {
                                toilets.add(new Position(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum, 2));
                            }
                        } else if (furnitureItem.direction == 1) {
                            if (map.isTileWalkable(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum)
                                    && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y) - 1, MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, null)) {
                                toilets.add(new Position(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum, 3));
                            }
                        } else if (furnitureItem.direction == 2) {
                            if (map.isTileWalkable(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum)
                                    && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x) - 1, MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, null)) {
                                toilets.add(new Position(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum, 0));
                            }
                        } else if (furnitureItem.direction == 3) {
                            if (map.isTileWalkable(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum)
                                    && map.getRooms().isAreaSameRoom(MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y), MathUtils.floor(furnitureItem.x), MathUtils.floor(furnitureItem.y) + 1, furnitureItem.storyNum, null)) {
                                toilets.add(new Position(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum, 1));
                            }
                        }
                    }
                }
            }
        }

        // Empty when no toilet passes every check. A toilet with an unknown direction or a blocked
        // front tile is left out.
        return toilets;
    }

    //Getting all garbage in the game
    public com.badlogic.gdx.utils.Array<FurnitureItem> getGarbage() {

        // Built with the element class, so the libGDX array keeps a FurnitureItem[] as its backing
        // store.
        com.badlogic.gdx.utils.Array<FurnitureItem> garbage = new com.badlogic.gdx.utils.Array<>(FurnitureItem.class);
        boolean prioritizedCleaningExists = false;

        for (FurnitureItem garbageItem : new SnapshotArray<>(furniture)) {
            // Skips garbage that someone is already cleaning and garbage with a character standing
            // on it.
            if (garbageItem.getFurnitureBase().isGarbage && !garbageItem.hasUsers("clean") && map.getCharacters().isPositionEmpty(garbageItem.x, garbageItem.y, garbageItem.storyNum)) {
                //if you found that even only one place needs to be cleaned with top priority - leave other places, even if maybe more close to character
                if (garbageItem.getBoolean("prioritizeCleaning", false)) {
                    // The first prioritized item clears the normal items gathered so far. After
                    // that, normal items are skipped, so the result holds either only prioritized
                    // items or only normal ones.
                    if (!prioritizedCleaningExists) {
                        prioritizedCleaningExists = true;
                        garbage.clear();
                    }
                    garbage.add(garbageItem);
                } else if (!prioritizedCleaningExists) {
                    garbage.add(garbageItem);
                }
            }
        }

        return garbage;
    }

    /**
     * The parameter shadows the field, so this lists positions for the given items, not for all
     * furniture. These positions carry no facing.
     */
    public com.badlogic.gdx.utils.Array<Position> getLocationsOfFurniture(com.badlogic.gdx.utils.Array<FurnitureItem> furniture) {

        com.badlogic.gdx.utils.Array<Position> locations = new com.badlogic.gdx.utils.Array<>();
        for (FurnitureItem furnitureItem : new SnapshotArray<>(furniture)) {
            locations.add(new Position(furnitureItem.x, furnitureItem.y, furnitureItem.storyNum));
        }

        return locations;

    }

    public com.badlogic.gdx.utils.Array<Position> getPaperworkPlacementLocations(Company company) {

        FurnitureBase paperwork = getFurnitureBase("objects", "small_paperwork");
        com.badlogic.gdx.utils.Array<Position> locations = new com.badlogic.gdx.utils.Array<>();

        for (FurnitureItem furnitureItem : new SnapshotArray<>(furniture)) {
            // Walks every tile the item covers. isTable is indexed [direction][row][col], using
            // offsets from the item's rounded origin. For example, a 2x1 table at (4,7) visits
            // (4,7) and (5,7) with column offsets 0 and 1.
            for (int y = MathUtils.floor(furnitureItem.y); y < furnitureItem.y + furnitureItem.getHeight(); y++) {
                for (int x = MathUtils.floor(furnitureItem.x); x < furnitureItem.x + furnitureItem.getWidth(); x++) {
                    // A tile qualifies if it is a table tile and its top is either empty or holds
                    // something small paperwork can combine with.
                    if (furnitureItem.getFurnitureBase().isTable[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)]
                            && (isTableTopEmpty(x, y, furnitureItem.storyNum) || canCombine(paperwork, x, y, x, y, furnitureItem.storyNum))) {

                        // Each of the four neighbours can become a standing spot facing the table
                        // tile. East faces 2, west faces 0, north faces 1 and south faces 3. One
                        // table tile can therefore yield up to four positions.
                        if (map.isTileWalkable(x + 1, y, furnitureItem.storyNum) &&
                                map.getRooms().isAreaSameRoom(x, y, x + 1, y, furnitureItem.storyNum, company)
                                && !isFacingDividerWall(MathUtils.floor(x + 1), MathUtils.floor(y), furnitureItem.storyNum, 2)) {
                            locations.add(new Position(x + 1, y, furnitureItem.storyNum, 2));
                        }
                        if (map.isTileWalkable(x - 1, y, furnitureItem.storyNum) &&
                                map.getRooms().isAreaSameRoom(x - 1, y, x, y, furnitureItem.storyNum, company)
                                && !isFacingDividerWall(MathUtils.floor(x - 1), MathUtils.floor(y), furnitureItem.storyNum, 0)) {
                            locations.add(new Position(x - 1, y, furnitureItem.storyNum, 0));
                        }
                        if (map.isTileWalkable(x, y + 1, furnitureItem.storyNum) &&
                                map.getRooms().isAreaSameRoom(x, y, x, y + 1, furnitureItem.storyNum, company)
                                && !isFacingDividerWall(MathUtils.floor(x), MathUtils.floor(y + 1), furnitureItem.storyNum, 1)) {
                            locations.add(new Position(x, y + 1, furnitureItem.storyNum, 1));
                        }
                        if (map.isTileWalkable(x, y - 1, furnitureItem.storyNum) &&
                                map.getRooms().isAreaSameRoom(x, y - 1, x, y, furnitureItem.storyNum, company)
                                && !isFacingDividerWall(MathUtils.floor(x), MathUtils.floor(y - 1), furnitureItem.storyNum, 3)) {
                            locations.add(new Position(x, y - 1, furnitureItem.storyNum, 3));
                        }

                    }
                }
            }
        }

        return locations;
    }

    public com.badlogic.gdx.utils.Array<Position> getPaperworkPlacementLocationsNearIssueSolvers(GameCharacter gameCharacter, Company company, int range) {

        FurnitureBase paperwork = getFurnitureBase("objects", "small_paperwork");
        com.badlogic.gdx.utils.Array<Position> locations = new com.badlogic.gdx.utils.Array<>();
        com.badlogic.gdx.utils.Array<GameCharacter> companyIssueResolvers = null;
        // When the character has a project task and the main task's employee is someone else, only
        // that employee is checked. Otherwise every character of the company is checked.
        if (gameCharacter.projectTask != null){
            gameCharacter.getProject();
            gameCharacter.getProject().getMainTask();
            GameCharacter projectManager;
            // No fallback to the company list happens here. If that employee is not an
            // issue_resolver, line 152 skips them and the result is empty.
            if ((projectManager = gameCharacter.getProject().getMainTask().getEmployee())!= null && !projectManager.equals(gameCharacter)) {
                companyIssueResolvers = new com.badlogic.gdx.utils.Array<>();
                companyIssueResolvers.add(projectManager);
            }
        }
        if (companyIssueResolvers == null)
            companyIssueResolvers = map.getCharacters().getByCompany(company);

        for (GameCharacter character : companyIssueResolvers) {
            if (character.equals(gameCharacter) || !character.jobIs("issue_resolver")){
                continue;
            }
            FurnitureItem workSpace = character.getWorkChair();
            // Issue resolvers with no work chair add nothing.
            if (workSpace == null)
                continue;

            // When the chair is inside a room, all of that room's furniture is scanned. Otherwise
            // a square around the chair is scanned instead.
            Room room =  map.getRooms().getRoomAtPosition(MathUtils.round(workSpace.x), MathUtils.round(workSpace.y), workSpace.storyNum);
            if (room != null) {
                for (FurnitureItem furnitureItem : new SnapshotArray<>(room.getRoomFurniture())) {
                    for (int y = MathUtils.floor(furnitureItem.y); y < furnitureItem.y + furnitureItem.getHeight(); y++) {
                        for (int x = MathUtils.floor(furnitureItem.x); x < furnitureItem.x + furnitureItem.getWidth(); x++) {
                            if (furnitureItem.getFurnitureBase().isTable[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)]
                                    && (isTableTopEmpty(x, y, furnitureItem.storyNum) || canCombine(paperwork, x, y, x, y, furnitureItem.storyNum))) {

                                if (map.isTileWalkable(x + 1, y, furnitureItem.storyNum) &&
                                        map.getRooms().isAreaSameRoom(x, y, x + 1, y, furnitureItem.storyNum, company)
                                        && !isFacingDividerWall(MathUtils.floor(x + 1), MathUtils.floor(y), furnitureItem.storyNum, 2)) {
                                    locations.add(new Position(x + 1, y, furnitureItem.storyNum, 2));
                                }
                                if (map.isTileWalkable(x - 1, y, furnitureItem.storyNum) &&
                                        map.getRooms().isAreaSameRoom(x - 1, y, x, y, furnitureItem.storyNum, company)
                                        && !isFacingDividerWall(MathUtils.floor(x - 1), MathUtils.floor(y), furnitureItem.storyNum, 0)) {
                                    locations.add(new Position(x - 1, y, furnitureItem.storyNum, 0));
                                }
                                if (map.isTileWalkable(x, y + 1, furnitureItem.storyNum) &&
                                        map.getRooms().isAreaSameRoom(x, y, x, y + 1, furnitureItem.storyNum, company)
                                        && !isFacingDividerWall(MathUtils.floor(x), MathUtils.floor(y + 1), furnitureItem.storyNum, 1)) {
                                    locations.add(new Position(x, y + 1, furnitureItem.storyNum, 1));
                                }
                                if (map.isTileWalkable(x, y - 1, furnitureItem.storyNum) &&
                                        map.getRooms().isAreaSameRoom(x, y - 1, x, y, furnitureItem.storyNum, company)
                                        && !isFacingDividerWall(MathUtils.floor(x), MathUtils.floor(y - 1), furnitureItem.storyNum, 3)) {
                                    locations.add(new Position(x, y - 1, furnitureItem.storyNum, 3));
                                }

                            }
                        }
                    }
                }
            }
            else {

                int roomId = map.getRooms().getRoomIdAtPosition(MathUtils.round(workSpace.x), MathUtils.round(workSpace.y), workSpace.storyNum);

                // The window reaches range-1 tiles to each side. For example, range 3 around
                // (10,10) covers x and y from 8 to 12, a 5x5 square. A range of 1 covers only the
                // chair tile, and a range of 0 or less covers nothing.
                for (int y = MathUtils.round(workSpace.y) - range + 1; y <= MathUtils.round(workSpace.y) + range-1; y++) {
                    for (int x = MathUtils.round(workSpace.x) - range + 1; x <= MathUtils.round(workSpace.x) + range-1; x++) {

                        // A tile is used only if it is on the map, has furniture, and has the same
                        // room id as the chair tile.
                        if (x >= 0 && x < positions[workSpace.storyNum].length &&
                                y >= 0 && y < positions[workSpace.storyNum][0].length &&
                                 positions[workSpace.storyNum][x][y] != null && roomId == map.getRooms().getRoomIdAtPosition(x, y, workSpace.storyNum)){
                            // An item covering several tiles sits in several cells, and its whole
                            // footprint is checked from each of them. The result can therefore
                            // hold the same position more than once. Two resolvers in the same
                            // room also add the same positions twice.
                            for (FurnitureItem furnitureItem : new SnapshotArray<>(positions[workSpace.storyNum][x][y])) {
                                for (int py = MathUtils.floor(furnitureItem.y); py < furnitureItem.y + furnitureItem.getHeight(); py++) {
                                    for (int px = MathUtils.floor(furnitureItem.x); px < furnitureItem.x + furnitureItem.getWidth(); px++) {
                                        if (furnitureItem.getFurnitureBase().isTable[furnitureItem.direction][MathUtils.round(py) - MathUtils.round(furnitureItem.y)][MathUtils.round(px) - MathUtils.round(furnitureItem.x)]
                                                && (isTableTopEmpty(px, py, furnitureItem.storyNum) || canCombine(paperwork, px, py, px, py, furnitureItem.storyNum))) {

                                            if (map.isTileWalkable(px + 1, py, furnitureItem.storyNum) &&
                                                    map.getRooms().isAreaSameRoom(px, py, px + 1, py, furnitureItem.storyNum, company)
                                                    && !isFacingDividerWall(MathUtils.floor(px + 1), MathUtils.floor(py), furnitureItem.storyNum, 2)) {
                                                locations.add(new Position(px + 1, py, furnitureItem.storyNum, 2));
                                            }
                                            if (map.isTileWalkable(px - 1, py, furnitureItem.storyNum) &&
                                                    map.getRooms().isAreaSameRoom(px - 1, py, px, py, furnitureItem.storyNum, company)
                                                    && !isFacingDividerWall(MathUtils.floor(px - 1), MathUtils.floor(py), furnitureItem.storyNum, 0)) {
                                                locations.add(new Position(px - 1, py, furnitureItem.storyNum, 0));
                                            }
                                            if (map.isTileWalkable(px, py + 1, furnitureItem.storyNum) &&
                                                    map.getRooms().isAreaSameRoom(px, py, px, py + 1, furnitureItem.storyNum, company)
                                                    && !isFacingDividerWall(MathUtils.floor(px), MathUtils.floor(py + 1), furnitureItem.storyNum, 1)) {
                                                locations.add(new Position(px, py + 1, furnitureItem.storyNum, 1));
                                            }
                                            if (map.isTileWalkable(px, py - 1, furnitureItem.storyNum) &&
                                                    map.getRooms().isAreaSameRoom(px, py - 1, px, py, furnitureItem.storyNum, company)
                                                    && !isFacingDividerWall(MathUtils.floor(px), MathUtils.floor(py - 1), furnitureItem.storyNum, 3)) {
                                                locations.add(new Position(px, py - 1, furnitureItem.storyNum, 3));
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

        return locations;
    }

    /**
     * Doors are ignored by default.
     */
    public FurnitureItem getAtLocation(float x, float y, int storyNum) {
        return getAtLocation(x, y, storyNum, true);
    }

    //returns furniture at x,y, preferring items placed on top of a table
    public FurnitureItem getAtLocation(float x, float y, int storyNum, boolean ignoreDoors) {
        // storyNum is not bounds-checked here, so an out-of-range story throws instead of
        // returning null.
        if (MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length &&
                MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length &&
                positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {

            //if there's something on top of the table don't need to check other furniture
            if (positions[storyNum][MathUtils.round(x)][MathUtils.round(y)].size > 1) {
                for (FurnitureItem furnitureItem : new SnapshotArray<>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                    if (furnitureItem.getPlacement() == FurniturePlacementType.ON_TABLE) {
                        return furnitureItem;
                    }
                }
            }

            //Checking all furniture at that location, if furniture is not a table, then that's it, this furniture is at X,Y.
            //If furniture is a table, then checking if there's something on top of it
            for (FurnitureItem furnitureItem : new SnapshotArray<>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                if (furnitureItem.category.equals("doors") && ignoreDoors) {
                    continue;
                }
                // Assumes (x, y) lies inside this item's footprint, which holds as long as
                // positions matches the items' tiles.
                if (furnitureItem.getFurnitureBase().isTable[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)]) {
                    // The corners are inclusive. For example, a 2x1 table at (4,7) checks (4,7) to
                    // (5,7). A table with something on it is passed over, and if nothing else
                    // qualifies, null is returned.
                    if (isTableTopAreaEmpty(furnitureItem.x, furnitureItem.y, furnitureItem.x + furnitureItem.getWidth() - 1, furnitureItem.y + furnitureItem.getHeight() - 1, storyNum)) {
                        return furnitureItem;
                    }
                } else
                    return furnitureItem;
            }
        }
        return null;
    }

    /**
     * Returns the first item on the tile with this id, in any category. storyNum is not
     * bounds-checked.
     */
    public FurnitureItem getAtLocation(float x, float y, int storyNum, String id) {
        if (MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length &&
                MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length &&
                positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {

            for (FurnitureItem furnitureItem : new SnapshotArray<>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                if (furnitureItem.id.equals(id)) {
                    return furnitureItem;
                }
            }
        }
        return null;
    }

    public FurnitureItem getAtLocation(float x, float y, int storyNum, String category, String id) {
        // This is the only lookup that also checks storyNum, so an invalid story returns null here
        // rather than throwing.
        if (storyNum >= 0 && storyNum < positions.length &&
                MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length &&
                MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length &&
                positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {

            for (FurnitureItem furnitureItem : new SnapshotArray<>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                if (furnitureItem.category.equals(category) && furnitureItem.id.equals(id)) {
                    return furnitureItem;
                }
            }
        }
        return null;
    }

    public FurnitureItem getWorkchairAtLocation(float x, float y, int storyNum) {
        if (MathUtils.round(x) >= 0 && MathUtils.round(x) < positions[storyNum].length &&
                MathUtils.round(y) >= 0 && MathUtils.round(y) < positions[storyNum][0].length &&
                positions[storyNum][MathUtils.round(x)][MathUtils.round(y)] != null) {

            for (FurnitureItem furnitureItem : new SnapshotArray<>(positions[storyNum][MathUtils.round(x)][MathUtils.round(y)])) {
                // Checks the direction and the tile offsets against the isWorkchair sizes before
                // indexing. The sizes come from direction 0 and are used for every direction. The
                // first item whose tile is marked as a work chair is returned.
                if (furnitureItem.direction >= 0 && furnitureItem.direction < 4 &&
                        MathUtils.round(y) - MathUtils.round(furnitureItem.y) >= 0 && MathUtils.round(y) - MathUtils.round(furnitureItem.y) < furnitureItem.getFurnitureBase().isWorkchair[0].length &&
                        MathUtils.round(x) - MathUtils.round(furnitureItem.x) >= 0 && MathUtils.round(x) - MathUtils.round(furnitureItem.x) < furnitureItem.getFurnitureBase().isWorkchair[0][0].length &&
                        furnitureItem.getFurnitureBase().isWorkchair[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)]) {
                    return furnitureItem;
                }
            }
        }
        return null;
    }

}
