/*
 * Enumerates the orderings a project list can be sorted by. Each constant pairs a display text
 * from T.get with a Comparator built anew on every getComparator call. Every ordering except plain
 * name order settles ties by delegating to PROJECT_SORTER_NAME's comparator, so two projects
 * compare equal only when their names do. Numeric keys are compared with < and > rather than by
 * subtraction, so no difference can overflow. Delegating to another constant inside compare works
 * because compare only runs after all enum constants are initialized.
 */
package eu.valvavia.officemanagement101.product.sorting;

import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.product.Project;
import eu.valvavia.officemanagement101.product.ProjectState;
import eu.valvavia.officemanagement101.sorter.SorterInterface;

import java.util.Comparator;

public enum ProjectSorter implements SorterInterface<Project> {

    PROJECT_SORTER_NAME {
        @Override
        public String toString() {
            return T.get("PROJECT_SORTER_NAME_NAME");
        }

        @Override
        public Comparator<Project> getComparator() {
            return new Comparator<Project>() {

                @Override
                public int compare(Project a, Project b) {
                    // Case-sensitive String order that compares character codes, so an uppercase
                    // initial precedes any lowercase one. A null name on either side throws
                    // NullPointerException.
                    return a.name.compareTo(b.name);
                }
            };
        }
    },
    PROJECT_SORTER_CATEGORY {
        @Override
        public String toString() {
            return T.get("PROJECT_SORTER_CATEGORY_NAME");
        }

        @Override
        public Comparator<Project> getComparator() {
            return new Comparator<Project>() {

                @Override
                public int compare(Project a, Project b) {
                    // Category names decide first. With categories Design and Web, every Design
                    // project comes ahead whatever the project names, and only projects whose
                    // category names match reach the name tie-break.
                    int weight = a.category.name.compareTo(b.category.name);
                    if (weight != 0) {
                        return weight;
                    }
                    return PROJECT_SORTER_NAME.getComparator().compare(a, b);
                }
            };
        }
    },
    PROJECT_SORTER_PROGRESS {
        @Override
        public String toString() {
            return T.get("PROJECT_SORTER_PROGRESS_NAME");
        }

        @Override
        public Comparator<Project> getComparator() {
            return new Comparator<Project>() {

                @Override
                public int compare(Project a, Project b) {
                    // Higher progress sorts first. With a at 30 and b at 80, a < b returns 1,
                    // placing a after b. Equal progress falls through to name order.
                    if (a.getProgress() < b.getProgress()) {
                        return 1;
                    }
                    else if (a.getProgress() > b.getProgress()) {
                        return -1;
                    }

                    return PROJECT_SORTER_NAME.getComparator().compare(a, b);
                }
            };
        }
    },
    PROJECT_SORTER_PAYMENT {
        @Override
        public String toString() {
            return T.get("PROJECT_SORTER_PAYMENT_NAME");
        }

        @Override
        public Comparator<Project> getComparator() {
            return new Comparator<Project>() {

                @Override
                public int compare(Project a, Project b) {
                    // Same descending pattern as progress: the larger payment comes first, and
                    // equal payments fall back to name order.
                    if (a.getPayment() < b.getPayment()) {
                        return 1;
                    }
                    else if (a.getPayment() > b.getPayment()) {
                        return -1;
                    }

                    return PROJECT_SORTER_NAME.getComparator().compare(a, b);
                }
            };
        }
    },
    PROJECT_SORTER_LEVEL {
        @Override
        public String toString() {
            return T.get("PROJECT_SORTER_LEVEL_NAME");
        }

        @Override
        public Comparator<Project> getComparator() {
            return new Comparator<Project>() {

                @Override
                public int compare(Project a, Project b) {
                    // Descending by the level of each project's main task, so getMainTask must
                    // return non-null for both projects or this throws NullPointerException.
                    if (a.getMainTask().getLevel() < b.getMainTask().getLevel()) {
                        return 1;
                    }
                    else if (a.getMainTask().getLevel() > b.getMainTask().getLevel()) {
                        return -1;
                    }

                    return PROJECT_SORTER_NAME.getComparator().compare(a, b);
                }
            };
        }
    },
    PROJECT_SORTER_QUALITY {
        @Override
        public String toString() {
            return T.get("PROJECT_SORTER_QUALITY_NAME");
        }

        @Override
        public Comparator<Project> getComparator() {
            return new Comparator<Project>() {

                @Override
                public int compare(Project a, Project b) {
                    // Projects with progress at or below zero sink below any project with positive
                    // progress, whatever their quality. For example, a at progress 0 with quality
                    // 90 against b at progress 10 with quality 20 returns 1, so a goes after b.
                    if (a.getProgress() <= 0 && b.getProgress() > 0) {
                        return 1;
                    }
                    else if (b.getProgress() <= 0 && a.getProgress() > 0) {
                        return -1;
                    }
                    else if (a.getProjectQuality() < b.getProjectQuality()) {
                        return 1;
                    }
                    else if (a.getProjectQuality() > b.getProjectQuality()) {
                        return -1;
                    }

                    return PROJECT_SORTER_NAME.getComparator().compare(a, b);
                }
            };
        }
    },
    PROJECT_SORTER_DEADLINE {
        @Override
        public String toString() {
            return T.get("PROJECT_SORTER_DEADLINE_NAME");
        }

        @Override
        public Comparator<Project> getComparator() {
            return new Comparator<Project>() {

                @Override
                public int compare(Project a, Project b) {
                    // Projects lacking a deadline go after every project that has one.
                    if (!a.hasDeadline() && b.hasDeadline()) {
                        return 1;
                    }
                    else if (!b.hasDeadline() && a.hasDeadline()) {
                        return -1;
                    }
                    else if (a.hasDeadline() && b.hasDeadline()) {
                        // The earlier deadline sorts first (see GameDate.compareTo). Equal
                        // deadlines, or neither project having one, fall through to deadline days.
                        int weight = b.getDeadline().compareTo(a.getDeadline());
                        if (weight != 0) {
                            return weight;
                        }
                    }
                    // Reached when neither project has a deadline or both deadlines compare equal.
                    // Fewer deadline days sorts first, so 3 comes ahead of 5; any remaining tie
                    // goes to name order.
                    if (a.getDeadlineDays() > b.getDeadlineDays()) {
                        return 1;
                    }
                    else if (a.getDeadlineDays() < b.getDeadlineDays()) {
                        return -1;
                    }

                    return PROJECT_SORTER_NAME.getComparator().compare(a, b);
                }
            };
        }
    },
    PROJECT_SORTER_EXPIRATION {
        @Override
        public String toString() {
            return T.get("PROJECT_SORTER_EXPIRATION_NAME");
        }

        @Override
        public Comparator<Project> getComparator() {
            return new Comparator<Project>() {

                @Override
                public int compare(Project a, Project b) {
                    // Projects in the NOT_STARTED state come before all others. If a is started
                    // and b is not yet started, this returns 1, putting a after b.
                    if (!a.isState(ProjectState.NOT_STARTED) && b.isState(ProjectState.NOT_STARTED)) {
                        return 1;
                    }
                    else if (!b.isState(ProjectState.NOT_STARTED) && a.isState(ProjectState.NOT_STARTED)) {
                        return -1;
                    }
                    else if (b.isState(ProjectState.NOT_STARTED) || a.isState(ProjectState.NOT_STARTED)) {
                        // Among unstarted projects, one without an expiration time goes after one
                        // that has it.
                        if (a.getExpirationDateTime() == null && b.getExpirationDateTime() != null) {
                            return 1;
                        }
                        else if (b.getExpirationDateTime() == null && a.getExpirationDateTime() != null) {
                            return -1;
                        }
                        else if (a.getExpirationDateTime() != null && b.getExpirationDateTime() != null) {
                            // The arguments are swapped, so this inverts the natural compareTo
                            // order of the expiration values. Equal values fall through to name
                            // order.
                            int weight = b.getExpirationDateTime().compareTo(a.getExpirationDateTime());
                            if (weight != 0) {
                                return weight;
                            }
                        }
                    }

                    return PROJECT_SORTER_NAME.getComparator().compare(a, b);
                }
            };
        }
    };

}
