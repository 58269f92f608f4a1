/*
 * Lists the states a level can be in, each of which prints as a translated name through T.get.
 */
package eu.valvavia.officemanagement101.campaign;

import eu.valvavia.officemanagement101.i18n.T;

public enum LevelState {
    NOT_STARTED {
        @Override
        public String toString() {
            return T.get("LEVEL_STATE_NOT_STARTED_NAME");
        }
    }, IN_PROGRESS {
        @Override
        public String toString() {
            return T.get("LEVEL_STATE_IN_PROGRESS_NAME");
        }
    }, COMPLETED {
        @Override
        public String toString() {
            return T.get("LEVEL_STATE_COMPLETED_NAME");
        }
    }, FAILED {
        @Override
        public String toString() {
            return T.get("LEVEL_STATE_FAILED_NAME");
        }
    }, CANCELLED {
        @Override
        public String toString() {
            return T.get("LEVEL_STATE_CANCELLED_NAME");
        }
    };
    
    //Return LevelState object based on the enum id string
    public static LevelState getById(String id) {
        // Matching uses name() and ignores case, not the translated toString, so "completed" finds
        // COMPLETED in any language. An unknown or null id returns null.
        for(LevelState l : values()) {
            if(l.name().equalsIgnoreCase(id)) return l;
        }
        return null;
    }
}
