/*
 * Sort orders for CV entries, each giving a localized label through T and a Comparator over
 * CVCharacter. The comparators chain into each other to break ties. Level and wage end at the name
 * order, with level first passing through job id. The job order falls back to the level order.
 * Each call to getComparator builds a new anonymous comparator.
 */
package eu.valvavia.officemanagement101.character.sorting;

import eu.valvavia.officemanagement101.character.CVCharacter;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.sorter.SorterInterface;

import java.util.Comparator;

public enum CVCharacterSorter implements SorterInterface<CVCharacter> {
    CHARACTER_SORTER_NAME {
        @Override
        public String toString() {
            return T.get("CV_CHARACTER_SORTER_NAME_NAME");
        }

        @Override
        public Comparator<CVCharacter> getComparator() {
            return new Comparator<CVCharacter>() {
                @Override
                public int compare(CVCharacter a, CVCharacter b) {
                    // Compares the text after the last space first; with no space, lastIndexOf
                    // gives -1, so the whole name is used. For "Ann Lee" and "Bob Adams", "Adams"
                    // sorts before "Lee", so Bob Adams comes first. Equal surnames fall back to
                    // the full name.
                    int weight = a.name.substring(a.name.lastIndexOf(" ")+1).compareTo(b.name.substring(b.name.lastIndexOf(" ")+1));
                    if (weight != 0)
                        return weight;
                    return a.name.compareTo(b.name);
                }
            };
        }
    },

    CHARACTER_SORTER_LEVEL {
        @Override
        public String toString() {
            return T.get("CV_CHARACTER_SORTER_LEVEL_NAME");
        }

        @Override
        public Comparator<CVCharacter> getComparator() {
            return new Comparator<CVCharacter>() {
                @Override
                public int compare(CVCharacter a, CVCharacter b) {
                    // Returns 1 when a has the lower level, so higher levels sort first.
                    if (a.occupation.level < b.occupation.level)
                        return 1;
                    if (a.occupation.level > b.occupation.level)
                        return -1;

                    int weight = a.occupation.job.getId().compareTo(b.occupation.job.getId());
                    if (weight != 0)
                        return weight;

                    return CHARACTER_SORTER_NAME.getComparator().compare(a, b);
                }
            };
        }
    },

    CHARACTER_SORTER_JOB {
        @Override
        public String toString() {
            return T.get("CV_CHARACTER_SORTER_JOB_NAME");
        }

        @Override
        public Comparator<CVCharacter> getComparator() {
            return new Comparator<CVCharacter>() {
                @Override
                public int compare(CVCharacter a, CVCharacter b) {
                    int weight = a.occupation.job.getId().compareTo(b.occupation.job.getId());
                    if (weight != 0)
                        return weight;

                    // The level comparator compares job id again, which is already equal here. In
                    // effect, ties go by level descending, then by name.
                    return CHARACTER_SORTER_LEVEL.getComparator().compare(a, b);
                }
            };
        }
    },

    CHARACTER_SORTER_WAGE {
        @Override
        public String toString() {
            return T.get("CV_CHARACTER_SORTER_WAGE_NAME");
        }

        @Override
        public Comparator<CVCharacter> getComparator() {
            return new Comparator<CVCharacter>() {
                @Override
                public int compare(CVCharacter a, CVCharacter b) {
                    // Inverted like the level order: higher wages come first, and ties go by name.
                    if (a.getWage() < b.getWage())
                        return 1;
                    if (a.getWage() > b.getWage())
                        return -1;

                    return CHARACTER_SORTER_NAME.getComparator().compare(a, b);
                }
            };
        }
    }
}
