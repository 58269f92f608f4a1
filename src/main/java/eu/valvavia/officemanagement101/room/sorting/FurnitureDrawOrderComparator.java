/*
 * Orders placed furniture items for drawing, using the map rotation to decide where small wall
 * pieces fall relative to other furniture.
 */
package eu.valvavia.officemanagement101.room.sorting;

import eu.valvavia.officemanagement101.room.FurnitureItem;

import java.util.Comparator;

public class FurnitureDrawOrderComparator implements Comparator<FurnitureItem> {
    public int mapRotation;

    public FurnitureDrawOrderComparator(int mapRotation) {
        this.mapRotation = mapRotation;
    }

    public void setRotation(int mapRotation) {
        this.mapRotation = mapRotation;
    }

    /**
     * Ranks rotated directions 1, 0, 2, 3 in drawing order; any other value, such as a negative
     * remainder, ranks 0.
     */
    public int directionPriority(int dir) {
        if (dir == 1) return 1;
        else if (dir == 0) return 2;
        else if (dir == 2) return 3;
        else if (dir == 3) return 4;
        else return 0;
    }

    /**
     * A 1x1 wall item compared with anything that is not a 1x1 wall item goes after it when its
     * rotated facing ranks 3 or more, and before it otherwise. Two 1x1 wall items, or an item1
     * that is not a small wall item against an item2 that is not a 1x1 wall item, use the items'
     * own compareTo. In that case rotated facing breaks ties. The last branch mirrors the first,
     * using item2's facing.
     */
    public int compare(FurnitureItem item1, FurnitureItem item2) {
        /* 1x1 wall furniture is drawn before or after other furniture depending on
           the direction it faces in the current map rotation. */
        if (item1.placementIs("wall")
            && (!item2.placementIs("wall")
            || item2.getWidth() > 1
            || item2.getHeight() > 1)
            && item1.getWidth() == 1 && item1.getHeight() == 1) {
            // For example, direction 3 at rotation 2 gives 5 % 4 = 1, which ranks 1, so the wall
            // item is drawn first.
            if (directionPriority((item1.direction + mapRotation) % 4) >= 3) return 1;
            else return -1;
        } else if ((item1.placementIs("wall")
            && item1.getWidth() <= 1 && item1.getHeight() <= 1)
            || !item2.placementIs("wall")
            || item2.getWidth() != 1
            || item2.getHeight() != 1) {
            if (item1.compareTo(item2) != 0)
                return item1.compareTo(item2);
            else {
                if (directionPriority((item1.direction + mapRotation) % 4) > directionPriority((item2.direction + mapRotation) % 4)) return 1;
                else if (directionPriority((item1.direction + mapRotation) % 4) < directionPriority((item2.direction + mapRotation) % 4)) return -1;
                else return 0;
            }
        } else {
            if (directionPriority((item2.direction + mapRotation) % 4) >= 3) return -1;
            else return 1;
        }
    }
}
