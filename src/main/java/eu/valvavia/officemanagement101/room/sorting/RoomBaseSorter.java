/*
 * Gives the two orders for room types that RoomsLoader uses: by name, and by price with name as
 * the tie-break.
 */
package eu.valvavia.officemanagement101.room.sorting;

import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.room.RoomBase;
import eu.valvavia.officemanagement101.sorter.SorterInterface;

import java.util.Comparator;

public enum RoomBaseSorter implements SorterInterface<RoomBase> {
    ROOM_BASE_SORTER_NAME {
        public String toString() {
            return T.get("ROOM_BASE_SORTER_NAME_NAME");
        }

        public Comparator<RoomBase> getComparator() {
            return new Comparator<RoomBase>() {
                public int compare(RoomBase r1, RoomBase r2) {
                    // Ascending name order using String.compareTo, which is case-sensitive.
                    return r1.name.compareTo(r2.name);
                }
            };
        }
    },
    ROOM_BASE_SORTER_PRICE {
        public String toString() {
            return T.get("ROOM_BASE_SORTER_PRICE_NAME");
        }

        public Comparator<RoomBase> getComparator() {
            return new Comparator<RoomBase>() {
                public int compare(RoomBase r1, RoomBase r2) {
                    // Dearer rooms first: with prices 500 and 300, the 500 room returns -1, which
                    // places it ahead; equal prices fall back to name order.
                    if (r1.price < r2.price) return 1;
                    if (r1.price > r2.price) return -1;
                    return ROOM_BASE_SORTER_NAME.getComparator().compare(r1, r2);
                }
            };
        }
    };
}
