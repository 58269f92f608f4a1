/*
 * Sort orders for GameCharacter lists, each with a localized label from T and a Comparator. Level
 * and job orders read the character's main occupation. Level, job, wage and project fall back on
 * other constants' comparators for ties, ending at the name order. The project order puts
 * characters with a project task ahead of those without, then sorts by project name.
 */
package eu.valvavia.officemanagement101.character.sorting;

import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.sorter.SorterInterface;

import java.util.Comparator;

public enum CharacterSorter implements SorterInterface<GameCharacter> {
    CHARACTER_SORTER_NAME {
        @Override
        public String toString() {
            return T.get("CHARACTER_SORTER_NAME_NAME");
        }

        @Override
        public Comparator<GameCharacter> getComparator() {
            return new Comparator<GameCharacter>() {
                @Override
                public int compare(GameCharacter a, GameCharacter b) {
                    // Keys on the text after the last space, or the whole name when it has none,
                    // and breaks ties with the full name. For "Ann Lee" vs "Bob Adams", Bob comes
                    // first.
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
            return T.get("CHARACTER_SORTER_LEVEL_NAME");
        }

        @Override
        public Comparator<GameCharacter> getComparator() {
            return new Comparator<GameCharacter>() {
                @Override
                public int compare(GameCharacter a, GameCharacter b) {
                    // Descending by main occupation level: a lower level in a returns 1, pushing a
                    // after b. Equal levels go to job id, then name.
                    if (a.getMainOccupation().level < b.getMainOccupation().level)
                        return 1;
                    if (a.getMainOccupation().level > b.getMainOccupation().level)
                        return -1;

                    int weight = a.getMainOccupation().job.getId().compareTo(b.getMainOccupation().job.getId());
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
            return T.get("CHARACTER_SORTER_JOB_NAME");
        }

        @Override
        public Comparator<GameCharacter> getComparator() {
            return new Comparator<GameCharacter>() {
                @Override
                public int compare(GameCharacter a, GameCharacter b) {
                    int weight = a.getMainOccupation().job.getId().compareTo(b.getMainOccupation().job.getId());
                    if (weight != 0)
                        return weight;

                    // Uses the same level comparator, so once job ids match it orders by level
                    // descending, then by name.
                    return CHARACTER_SORTER_LEVEL.getComparator().compare(a, b);
                }
            };
        }
    },

    CHARACTER_SORTER_WAGE {
        @Override
        public String toString() {
            return T.get("CHARACTER_SORTER_WAGE_NAME");
        }

        @Override
        public Comparator<GameCharacter> getComparator() {
            return new Comparator<GameCharacter>() {
                @Override
                public int compare(GameCharacter a, GameCharacter b) {
                    // Higher wage sorts first; equal wages fall back to the name order.
                    if (a.getWage() < b.getWage())
                        return 1;
                    if (a.getWage() > b.getWage())
                        return -1;

                    return CHARACTER_SORTER_NAME.getComparator().compare(a, b);
                }
            };
        }
    },

    CHARACTER_SORTER_PROJECT {
        @Override
        public String toString() {
            return T.get("CHARACTER_SORTER_PROJECT_NAME");
        }

        @Override
        public Comparator<GameCharacter> getComparator() {
            return new Comparator<GameCharacter>() {
                @Override
                public int compare(GameCharacter a, GameCharacter b) {
                    // Whether projectTask is set decides the group, but the names compared come
                    // from getProject(). With both set, project names order them, then the job
                    // chain. When only a has a task, -1 places it first.
                    if(a.projectTask != null){
                        if(b.projectTask != null){
                            int weight = a.getProject().name.compareTo(b.getProject().name);
                            if (weight != 0)
                                return weight;
                            return CHARACTER_SORTER_JOB.getComparator().compare(a, b);
                        }
                        return -1;
                    }
                    if(b.projectTask != null)
                        return 1;
                    // Neither has a project task, so only the job chain orders them.
                    return CHARACTER_SORTER_JOB.getComparator().compare(a, b);
                }
            };
        }
    }
}
