/*
 * Offers the sort orders for furniture types as enum constants. Each constant gives a display
 * label from T.get and a comparator. Ties cascade: the level, price, quality and work quality
 * bonus orders fall back to the category order, which falls back to name order. Two types
 * therefore compare equal only when every field on that chain matches. Each getComparator call
 * builds a new anonymous comparator, including the ones made inside a comparison to break a tie.
 */
package eu.valvavia.officemanagement101.room.sorting;

import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.room.FurnitureBase;
import eu.valvavia.officemanagement101.sorter.SorterInterface;

import java.util.Comparator;

public enum FurnitureBaseSorter implements SorterInterface<FurnitureBase> {
    FURNITURE_ITEM_SORTER_CATEGORY {
        public String toString() {
            return T.get("FURNITURE_BASE_SORTER_CATEGORY_NAME");
        }

        public Comparator<FurnitureBase> getComparator() {
            return new Comparator<FurnitureBase>() {
                public int compare(FurnitureBase f1, FurnitureBase f2) {
                    // Categories are compared in ascending order; equal categories fall through to
                    // name order.
                    int c = f1.category.compareTo(f2.category);
                    if (c != 0) return c;
                    return FURNITURE_ITEM_SORTER_NAME.getComparator().compare(f1, f2);
                }
            };
        }
    },
    FURNITURE_ITEM_SORTER_NAME {
        public String toString() {
            return T.get("FURNITURE_BASE_SORTER_NAME_NAME");
        }

        public Comparator<FurnitureBase> getComparator() {
            return new Comparator<FurnitureBase>() {
                public int compare(FurnitureBase f1, FurnitureBase f2) {
                    return f1.name.compareTo(f2.name);
                }
            };
        }
    },
    FURNITURE_ITEM_SORTER_LEVEL {
        public String toString() {
            return T.get("FURNITURE_BASE_SORTER_LEVEL_NAME");
        }

        public Comparator<FurnitureBase> getComparator() {
            return new Comparator<FurnitureBase>() {
                public int compare(FurnitureBase f1, FurnitureBase f2) {
                    // Higher level first: with levels 3 and 1, f2.level - f1.level for f1 at level
                    // 3 is 1 - 3 = -2, which places it ahead. Equal levels go to category order.
                    if (f2.level - f1.level == 0) return FURNITURE_ITEM_SORTER_CATEGORY.getComparator().compare(f1, f2);
                    return f2.level - f1.level;
                }
            };
        }
    },
    FURNITURE_ITEM_SORTER_PRICE {
        public String toString() {
            return T.get("FURNITURE_BASE_SORTER_PRICE_NAME");
        }

        public Comparator<FurnitureBase> getComparator() {
            return new Comparator<FurnitureBase>() {
                public int compare(FurnitureBase f1, FurnitureBase f2) {
                    // Unlike the other numeric orders, this one is ascending, so the cheaper type
                    // comes first; equal prices go to category order.
                    if (f1.price - f2.price == 0) return FURNITURE_ITEM_SORTER_CATEGORY.getComparator().compare(f1, f2);
                    return f1.price - f2.price;
                }
            };
        }
    },
    FURNITURE_ITEM_SORTER_QUALITY {
        public String toString() {
            return T.get("FURNITURE_BASE_SORTER_QUALITY_NAME");
        }

        public Comparator<FurnitureBase> getComparator() {
            return new Comparator<FurnitureBase>() {
                public int compare(FurnitureBase f1, FurnitureBase f2) {
                    // Higher quality first, with ties broken by category and then by name.
                    if (f2.quality - f1.quality == 0) return FURNITURE_ITEM_SORTER_CATEGORY.getComparator().compare(f1, f2);
                    return f2.quality - f1.quality;
                }
            };
        }
    },
    FURNITURE_ITEM_SORTER_WORK_QUALITY_BONUS {
        public String toString() {
            return T.get("FURNITURE_BASE_SORTER_WORK_QUALITY_BONUS_NAME");
        }

        public Comparator<FurnitureBase> getComparator() {
            return new Comparator<FurnitureBase>() {
                public int compare(FurnitureBase f1, FurnitureBase f2) {
                    // Higher work quality modifier first, by the same subtraction as the level
                    // order.
                    if (f2.workQualityModifier - f1.workQualityModifier == 0) return FURNITURE_ITEM_SORTER_CATEGORY.getComparator().compare(f1, f2);
                    return f2.workQualityModifier - f1.workQualityModifier;
                }
            };
        }
    };
}
