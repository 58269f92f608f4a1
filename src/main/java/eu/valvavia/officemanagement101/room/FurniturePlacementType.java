/*
 * Lists the five ways a piece of furniture can be placed. Each constant gives a stable string id,
 * a placement order number and a display name looked up through T. The order numbers are the
 * unique values 1 to 5, but they do not follow declaration order: NORMAL is declared third with
 * order 4, and BETWEEN_TILES is declared last with order 3. Code that needs placement order must
 * therefore call getPlacementOrder rather than use ordinal().
 */
package eu.valvavia.officemanagement101.room;

import eu.valvavia.officemanagement101.i18n.T;

public enum FurniturePlacementType implements FurniturePlacementTypeInterface {
    ON_FLOOR {
        @Override
        public String getId() {
            // Ids are short lowercase strings that differ from the constant names, so lookups by
            // id must use these values, not name().
            return "floor";
        }

        @Override
        public int getPlacementOrder() {
            return 1;
        }

        @Override
        public String toString() {
            return T.get("FURNITURE_PLACEMENT_TYPE_ON_FLOOR_NAME");
        }
    },
    ON_WALL {
        @Override
        public String getId() {
            return "wall";
        }

        @Override
        public int getPlacementOrder() {
            return 2;
        }

        @Override
        public String toString() {
            return T.get("FURNITURE_PLACEMENT_TYPE_ON_WALL_NAME");
        }
    },
    NORMAL {
        @Override
        public String getId() {
            return "normal";
        }

        @Override
        public int getPlacementOrder() {
            // Order 4 places normal items after floor, wall and between-tile items and before
            // table items.
            return 4;
        }


        @Override
        public String toString() {
            return T.get("FURNITURE_PLACEMENT_TYPE_NORMAL_NAME");
        }
    },
    ON_TABLE {
        @Override
        public String getId() {
            return "table";
        }

        @Override
        public int getPlacementOrder() {
            return 5;
        } // Place last


        @Override
        public String toString() {
            return T.get("FURNITURE_PLACEMENT_TYPE_ON_TABLE_NAME");
        }
    },
    BETWEEN_TILES {
        @Override
        public String getId() {
            return "between_tiles";
        }

        @Override
        public int getPlacementOrder() {
            return 3;
        } // Place after floor and wall items

        @Override
        public String toString() {
            return T.get("FURNITURE_PLACEMENT_TYPE_BETWEEN_TILES_NAME");
        }
    }
}
