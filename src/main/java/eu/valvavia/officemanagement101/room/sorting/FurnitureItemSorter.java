/*
 * Supplies the sort orders for placed furniture items. Each constant returns a display label from
 * T.get and a new comparator on each getComparator call. Every comparator reads the item's
 * FurnitureBase through getFurnitureBase and compares one of its fields. Only the category order
 * has a tie-break (name), so items with equal priority, level, quality or bonus compare as equal.
 */
package eu.valvavia.officemanagement101.room.sorting;

import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.room.FurnitureItem;
import eu.valvavia.officemanagement101.sorter.SorterInterface;

import java.util.Comparator;

public enum FurnitureItemSorter implements SorterInterface<FurnitureItem> {
    FURNITURE_ITEM_SORTER_NAME {
        public String toString() {
            return T.get("FURNITURE_ITEM_SORTER_NAME_NAME");
        }

        public Comparator<FurnitureItem> getComparator() {
            return new Comparator<FurnitureItem>() {
                public int compare(FurnitureItem f1, FurnitureItem f2) {
                    // Ascending name order using String.compareTo, which is case-sensitive.
                    return f1.getFurnitureBase().name.compareTo(f2.getFurnitureBase().name);
                }
            };
        }
    },
    FURNITURE_ITEM_SORTER_PRIORITY {
        public String toString() {
            return T.get("FURNITURE_ITEM_SORTER_PRIORITY_NAME");
        }

        public Comparator<FurnitureItem> getComparator() {
            return new Comparator<FurnitureItem>() {
                public int compare(FurnitureItem f1, FurnitureItem f2) {
                    // Higher menu priority first: with priorities 5 and 2, the result for f1 at 5
                    // is 2 - 5 = -3, which places it ahead.
                    return f2.getFurnitureBase().menuPriority - f1.getFurnitureBase().menuPriority;
                }
            };
        }
    },
    FURNITURE_ITEM_SORTER_LEVEL {
        public String toString() {
            return T.get("FURNITURE_ITEM_SORTER_LEVEL_NAME");
        }

        public Comparator<FurnitureItem> getComparator() {
            return new Comparator<FurnitureItem>() {
                public int compare(FurnitureItem f1, FurnitureItem f2) {
                    // Higher level first, with no tie-break.
                    return f2.getFurnitureBase().level - f1.getFurnitureBase().level;
                }
            };
        }
    }, 
    FURNITURE_ITEM_SORTER_CATEGORY {
        public String toString() {
            return T.get("FURNITURE_ITEM_SORTER_CATEGORY_NAME");
        }

        public Comparator<FurnitureItem> getComparator() {
            return new Comparator<FurnitureItem>() {
                public int compare(FurnitureItem f1, FurnitureItem f2) {
                    // Same category-then-name order as the furniture type sorter, applied to each
                    // item's base.
                    int c = f1.getFurnitureBase().category.compareTo(f2.getFurnitureBase().category);
                    if (c != 0) return c;
                    return f1.getFurnitureBase().name.compareTo(f2.getFurnitureBase().name);
                }
            };
        }
    },
    FURNITURE_ITEM_SORTER_QUALITY {
        public String toString() {
            return T.get("FURNITURE_ITEM_SORTER_QUALITY_NAME");
        }

        public Comparator<FurnitureItem> getComparator() {
            return new Comparator<FurnitureItem>() {
                public int compare(FurnitureItem f1, FurnitureItem f2) {
                    // Higher quality first, with no tie-break.
                    return f2.getFurnitureBase().quality - f1.getFurnitureBase().quality;
                }
            };
        }
    },
    FURNITURE_ITEM_SORTER_WORK_QUALITY_BONUS {
        public String toString() {
            return T.get("FURNITURE_ITEM_SORTER_WORK_QUALITY_BONUS_NAME");
        }

        public Comparator<FurnitureItem> getComparator() {
            return new Comparator<FurnitureItem>() {
                public int compare(FurnitureItem f1, FurnitureItem f2) {
                    // Higher work quality modifier first; equal modifiers compare as 0.
                    return f2.getFurnitureBase().workQualityModifier - f1.getFurnitureBase().workQualityModifier;
                }
            };
        }
    },
}
