/*
 * Enumerates orderings for project tasks, each pairing display text from T.get with a fresh
 * Comparator. The level ordering hands ties to the completion ordering, which compares project
 * progress and then task progress, both descending. The name ordering compares only the owning
 * projects' text. Unlike the project orderings, none ends in a name tie-break, so distinct tasks
 * can compare equal.
 */
package eu.valvavia.officemanagement101.product.sorting;

import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.product.ProjectTask;
import eu.valvavia.officemanagement101.sorter.SorterInterface;

import java.util.Comparator;

public enum ProjectTaskSorter implements SorterInterface<ProjectTask> {

    PROJECT_TASK_SORTER_NAME {
        @Override
        public String toString() {
            return T.get("PROJECT_TASK_SORTER_NAME_NAME");
        }

        @Override
        public Comparator<ProjectTask> getComparator() {
            return new Comparator<ProjectTask>() {

                @Override
                public int compare(ProjectTask a, ProjectTask b) {
                    // Compares the owning projects' toString text rather than anything of the task
                    // itself, so tasks whose projects give the same text tie.
                    return a.getProject().toString().compareTo(b.getProject().toString());
                }
            };
        }
    },
    PROJECT_TASK_SORTER_LEVEL {
        @Override
        public String toString() {
            return T.get("PROJECT_TASK_SORTER_LEVEL_NAME");
        }

        @Override
        public Comparator<ProjectTask> getComparator() {
            return new Comparator<ProjectTask>() {

                @Override
                public int compare(ProjectTask a, ProjectTask b) {
                    // Higher level first: b above a returns 1, placing a after b.
                    if (b.getLevel() > a.getLevel()) {
                        return 1;
                    }
                    else if (b.getLevel() < a.getLevel()) {
                        return -1;
                    }

                    // Referring to a constant declared later is fine here, because compare only
                    // runs after the enum is fully initialized.
                    return PROJECT_TASK_SORTER_COMPLETION.getComparator().compare(a, b);
                }
            };
        }
    },
    PROJECT_TASK_SORTER_COMPLETION {
        @Override
        public String toString() {
            return T.get("PROJECT_TASK_SORTER_COMPLETION_NAME");
        }

        @Override
        public Comparator<ProjectTask> getComparator() {
            return new Comparator<ProjectTask>() {

                @Override
                public int compare(ProjectTask a, ProjectTask b) {
                    // Tasks of projects with more progress come first. Only when project progress
                    // is equal does the task's own progress decide, again with higher first.
                    if (b.getProject().getProgress() > a.getProject().getProgress()) {
                        return 1;
                    }
                    else if (b.getProject().getProgress() < a.getProject().getProgress()) {
                        return -1;
                    }
                    else {
                        if (b.getProgress() > a.getProgress()) {
                            return 1;
                        }
                        else if (b.getProgress() < a.getProgress()) {
                            return -1;
                        }
                    }

                    // Equal on both progress values yields 0 with no further key, so such tasks
                    // keep whatever relative order the calling sort leaves them in.
                    return 0;
                }
            };
        }
    };

}
