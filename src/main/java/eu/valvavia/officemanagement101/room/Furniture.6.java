package eu.valvavia.officemanagement101.room;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.KryoSerializable;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.map.Position;

// Finders that collect walkable positions next to seats and kitchen or sink furniture.
public class Furniture implements KryoSerializable, Json.Serializable, Iterable<FurnitureItem> {
    public Array<FurnitureItem> furniture = new Array<>();
    /**
     * Every finder dereferences map for walkability, room and character checks, so it must be
     * non-null before any of them runs.
     */
    private Map map;


    /**
     * Returns one Position for each sittable tile of every unowned, unbroken item, provided no
     * character stands on that tile. Each Position keeps the item's own direction. The result is
     * an empty array, not null, when nothing qualifies.
     */
    public Array<Position> getFreeSittingLocations() {
        Array<Position> chairLocations = new Array<>();
        // Iterates a SnapshotArray copy of furniture, so adding or removing items while scanning
        // does not disturb the loop. Every finder below does the same.
        for (FurnitureItem furnitureItem : new SnapshotArray<>(furniture)) {
            if (furnitureItem.getWorkChairOwner() == null) {
                // Covers the footprint from the floored anchor up to, but not including, anchor
                // plus size. An item at x=3 with width 2 visits x=3 and x=4.
                for (int y = (int) MathUtils.floor(furnitureItem.y); y < furnitureItem.y + furnitureItem.getHeight(); y++) {
                    for (int x = (int) MathUtils.floor(furnitureItem.x); x < furnitureItem.x + furnitureItem.getWidth(); x++) {
                        if (furnitureItem.isBroken()) {
                            continue;
                        }
                        // canSit is indexed [direction][row][column] relative to the anchor, so
                        // the tile at x=4 of an item anchored at x=3 reads column 1. A direction
                        // outside the table's first dimension throws here.
                        if (furnitureItem.getFurnitureBase().canSit[furnitureItem.direction][MathUtils.round(y) - MathUtils.round(furnitureItem.y)][MathUtils.round(x) - MathUtils.round(furnitureItem.x)] && map.getCharacters().isPositionEmpty(x, y, furnitureItem.storyNum)) {
                            chairLocations.add(new Position(x, y, furnitureItem.storyNum, furnitureItem.direction));
                        }
                    }
                }
            }
        }
        return chairLocations;
    }

    /**
     * Each result is a standing tile plus a facing toward the machine. A vending machine gives at
     * most one tile. A coffee machine gives every walkable tile around it, but only when its
     * placement is ON_TABLE; in any other placement it gives none.
     */
    public Array<Position> getCoffeeLocations() {
        Array<Position> coffeeLocations = new Array<>();
        for (FurnitureItem furnitureItem : new SnapshotArray<>(furniture)) {
            // Vending machines are narrow facing the front
            if (furnitureItem.category.equals("kitchen") && furnitureItem.id.equals("coffee_vending_machine") && !furnitureItem.isBroken()) {
                // A machine facing a divider wall yields no location at all, and its direction
                // branches are never reached.
                if (isFacingDividerWall((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, furnitureItem.direction)) {
                    continue;
                }
                // The stand tile is one step out along the item's direction, and the returned
                // facing is the opposite direction: 0 gives x+1 facing 2, 1 gives y-1 facing 3, 2
                // gives x-1 facing 0, and 3 gives y+1 facing 1. A machine at (5,7) with direction
                // 1 gives (5,6) facing 3. Any other direction value adds nothing.
                if (furnitureItem.direction == 0) {
                    // The front tile must be walkable and in the same room as the machine's own
                    // tile, so no spot on the other side of a room boundary is offered. The
                    // (Company) cast makes the null argument resolve to the isAreaSameRoom
                    // overload that takes a Company.
                    if (map.isTileWalkable(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), (int) MathUtils.floor(furnitureItem.x) + 1, (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        coffeeLocations.add(new Position(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum, 2));
                    }
                } else if (furnitureItem.direction == 1) {
                    if (map.isTileWalkable(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y) - 1, (int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        coffeeLocations.add(new Position(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum, 3));
                    }
                } else if (furnitureItem.direction == 2) {
                    if (map.isTileWalkable(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom((int) MathUtils.floor(furnitureItem.x) - 1, (int) MathUtils.floor(furnitureItem.y), (int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        coffeeLocations.add(new Position(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum, 0));
                    }
                } else if (furnitureItem.direction == 3) {
                    if (map.isTileWalkable(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), (int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y) + 1, furnitureItem.storyNum, (Company) null)) {
                        coffeeLocations.add(new Position(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum, 1));
                    }
                }
            } else if (furnitureItem.category.equals("kitchen") && furnitureItem.id.equals("coffee_machine") && furnitureItem.getPlacement() == FurniturePlacementType.ON_TABLE && !furnitureItem.isBroken()) {
                if (isFacingDividerWall((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, furnitureItem.direction)) {
                    continue;
                }
                // Positions around a table machine are appended as returned. A tile next to two
                // machines is added twice, since Array keeps duplicates.
                coffeeLocations.addAll(getWalkableLocationsAroundFurniture(furnitureItem));
            }
        }
        return coffeeLocations;
    }

    /**
     * Water coolers follow the same single-front-tile rule as vending machines, with the same
     * divider wall skip.
     */
    public Array<Position> getWaterLocations() {
        Array<Position> waterLocations = new Array<>();
        for (FurnitureItem furnitureItem : new SnapshotArray<>(furniture)) {
            // Water coolers are narrow facing the front
            if (furnitureItem.category.equals("kitchen") && furnitureItem.id.equals("water_cooler") && !furnitureItem.isBroken()) {
                if (isFacingDividerWall((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, furnitureItem.direction)) {
                    continue;
                }
                if (furnitureItem.direction == 0) {
                    if (map.isTileWalkable(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), (int) MathUtils.floor(furnitureItem.x) + 1, (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum, 2));
                    }
                } else if (furnitureItem.direction == 1) {
                    if (map.isTileWalkable(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y) - 1, (int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum, 3));
                    }
                } else if (furnitureItem.direction == 2) {
                    if (map.isTileWalkable(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom((int) MathUtils.floor(furnitureItem.x) - 1, (int) MathUtils.floor(furnitureItem.y), (int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum, 0));
                    }
                } else if (furnitureItem.direction == 3) {
                    if (map.isTileWalkable(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), (int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y) + 1, furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum, 1));
                    }
                }
            }
        }
        return waterLocations;
    }

    /**
     * Collects tap water spots from sinks and kitchen counters. Both are matched by id alone in
     * any category, unlike the other finders, which also require the kitchen category.
     */
    public Array<Position> getTapWaterLocations() {
        Array<Position> waterLocations = new Array<>();
        for (FurnitureItem furnitureItem : new SnapshotArray<>(furniture)) {
            // A sink facing a divider wall lands in the empty branch and adds nothing. The loop
            // still reaches the counter check below, which a sink never matches because the ids
            // differ.
            if (furnitureItem.id.equals("sink") && !furnitureItem.isBroken()) {
                // Sink
                if (isFacingDividerWall((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, furnitureItem.direction)) {
                    // no-op
                } else if (furnitureItem.direction == 0) {
                    if (map.isTileWalkable(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), (int) MathUtils.floor(furnitureItem.x) + 1, (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum, 2));
                    }
                } else if (furnitureItem.direction == 1) {
                    if (map.isTileWalkable(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y) - 1, (int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum, 3));
                    }
                } else if (furnitureItem.direction == 2) {
                    if (map.isTileWalkable(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom((int) MathUtils.floor(furnitureItem.x) - 1, (int) MathUtils.floor(furnitureItem.y), (int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum, 0));
                    }
                } else if (furnitureItem.direction == 3) {
                    if (map.isTileWalkable(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), (int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y) + 1, furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum, 1));
                    }
                }

            }
            if (furnitureItem.id.equals("kitchen_counter") && !furnitureItem.isBroken()) {
                // Kitchen counter
                if (furnitureItem.direction == 0) {
                    // For direction 0 the divider check, the stand tile and the room check all use
                    // row y+1, not the anchor row. A counter at (2,4) is checked at (2,5) and
                    // gives (3,5) facing 2.
                    if (!isFacingDividerWall((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y) + 1, furnitureItem.storyNum, furnitureItem.direction) && map.isTileWalkable(furnitureItem.x + 1, furnitureItem.y + 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y) + 1, (int) MathUtils.floor(furnitureItem.x) + 1, (int) MathUtils.floor(furnitureItem.y) + 1, furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x + 1, furnitureItem.y + 1, furnitureItem.storyNum, 2));
                    }
                } else if (furnitureItem.direction == 1) {
                    // For direction 1 they use column x+1 instead. A counter at (2,4) is checked
                    // at (3,4) and gives (3,3) facing 3.
                    if (!isFacingDividerWall((int) MathUtils.floor(furnitureItem.x) + 1, (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, furnitureItem.direction) && map.isTileWalkable(furnitureItem.x + 1, furnitureItem.y - 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom((int) MathUtils.floor(furnitureItem.x) + 1, (int) MathUtils.floor(furnitureItem.y) - 1, (int) MathUtils.floor(furnitureItem.x) + 1, (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x + 1, furnitureItem.y - 1, furnitureItem.storyNum, 3));
                    }
                } else if (furnitureItem.direction == 2) {
                    // Directions 2 and 3 use the anchor tile, the same way the sink does.
                    if (!isFacingDividerWall((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, furnitureItem.direction) && map.isTileWalkable(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom((int) MathUtils.floor(furnitureItem.x) - 1, (int) MathUtils.floor(furnitureItem.y), (int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum, 0));
                    }
                } else if (furnitureItem.direction == 3) {
                    if (!isFacingDividerWall((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, furnitureItem.direction) && map.isTileWalkable(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), (int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y) + 1, furnitureItem.storyNum, (Company) null)) {
                        waterLocations.add(new Position(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum, 1));
                    }
                }
            }
        }
        return waterLocations;
    }

    /**
     * Fridges give at most one tile in front, with the facing pointing back at the fridge.
     */
    public Array<Position> getFoodLocations() {
        Array<Position> foodLocations = new Array<>();
        for (FurnitureItem furnitureItem : new SnapshotArray<>(furniture)) {
            if (furnitureItem.category.equals("kitchen") && furnitureItem.id.equals("fridge") && !furnitureItem.isBroken()) {
                // Narrow facing the front
                if (isFacingDividerWall((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, furnitureItem.direction)) {
                    continue;
                }
                if (furnitureItem.direction == 0) {
                    if (map.isTileWalkable(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), (int) MathUtils.floor(furnitureItem.x) + 1, (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        foodLocations.add(new Position(furnitureItem.x + 1, furnitureItem.y, furnitureItem.storyNum, 2));
                    }
                } else if (furnitureItem.direction == 1) {
                    if (map.isTileWalkable(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y) - 1, (int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        foodLocations.add(new Position(furnitureItem.x, furnitureItem.y - 1, furnitureItem.storyNum, 3));
                    }
                } else if (furnitureItem.direction == 2) {
                    if (map.isTileWalkable(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom((int) MathUtils.floor(furnitureItem.x) - 1, (int) MathUtils.floor(furnitureItem.y), (int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), furnitureItem.storyNum, (Company) null)) {
                        foodLocations.add(new Position(furnitureItem.x - 1, furnitureItem.y, furnitureItem.storyNum, 0));
                    }
                } else if (furnitureItem.direction == 3) {
                    if (map.isTileWalkable(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum) && map.getRooms().isAreaSameRoom((int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y), (int) MathUtils.floor(furnitureItem.x), (int) MathUtils.floor(furnitureItem.y) + 1, furnitureItem.storyNum, (Company) null)) {
                        foodLocations.add(new Position(furnitureItem.x, furnitureItem.y + 1, furnitureItem.storyNum, 1));
                    }
                }
            }
        }
        return foodLocations;
    }

}
