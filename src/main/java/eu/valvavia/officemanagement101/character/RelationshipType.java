/*
 * Four relationship kinds, each overriding getProbability with its own weight. The weights 60, 20,
 * 5 and 15 add up to 100.
 */
package eu.valvavia.officemanagement101.character;

public enum RelationshipType implements RelationshipTypeInterface {
    NEUTRAL {
        @Override
        public float getProbability() {
            return 60f;
        }
    },

    LIKE {
        @Override
        public float getProbability() {
            return 20f;
        }
    },

    LOVE {
        @Override
        public float getProbability() {
            return 5f;
        }
    },

    HATE {
        @Override
        public float getProbability() {
            return 15f;
        }
    };

    /**
     * Matches the id without regard to case, so "love" gives LOVE. Any unmatched or null id falls
     * back to NEUTRAL.
     */
    public static RelationshipType get(String id) {
        for (RelationshipType type : values()) {
            if (type.name().equalsIgnoreCase(id))
                return type;
        }
        return NEUTRAL;
    }

    @Override
    public float getProbability() {
        return 0;
    }
}
