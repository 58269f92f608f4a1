/*
 * Offers two goal orderings, each with a display name from T and a comparator. Completion order
 * puts unfinished goals first and breaks ties with description order, which compares description
 * text.
 */
package eu.valvavia.officemanagement101.campaign.sorting;

import eu.valvavia.officemanagement101.campaign.Goal;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.sorter.SorterInterface;

import java.util.Comparator;

public enum GoalSorter implements SorterInterface<Goal>{

    GOAL_SORTER_COMPLETION {
        @Override
        public String toString() {
            return T.get("GOAL_SORTER_COMPLETION_NAME");
        }

        @Override
        public Comparator<Goal> getComparator() {
            return new Comparator<Goal>() {
                @Override
                public int compare(Goal a, Goal b) {
                    // A shared completion state falls back to description order, so two open goals
                    // "Order toner" and "Book room" put "Book room" first.
                    if (a.getIsCompleted() == b.getIsCompleted()) {
                        return GoalSorter.GOAL_SORTER_DESCRIPTION.getComparator().compare(a, b);
                    } else if (a.getIsCompleted() && !b.getIsCompleted()) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            };
        }
    },

    GOAL_SORTER_DESCRIPTION {
        @Override
        public String toString() {
            return T.get("GOAL_SORTER_DESCRIPTION_NAME");
        }

        @Override
        public Comparator<Goal> getComparator() {
            return new Comparator<Goal>() {
                @Override
                public int compare(Goal a, Goal b) {
                    // String.compareTo is case-sensitive, so uppercase letters sort before
                    // lowercase.
                    return a.getDescription().compareTo(b.getDescription());
                }
            };
        }
    }
}
