/*
 * Offers one sort option for product categories. Its text comes from T.get with a key, and each
 * getComparator call builds a new ProductCategoryNameComparator.
 */
package eu.valvavia.officemanagement101.product.sorting;

import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.product.ProductCategory;
import eu.valvavia.officemanagement101.sorter.SorterInterface;

import java.util.Comparator;

public enum ProductCategorySorter implements SorterInterface<ProductCategory> {

    PROJECT_SORTER_NAME {
        @Override
        public String toString() {
            return T.get("PROJECT_CATEGORY_SORTER_NAME_NAME");
        }

        @Override
        public Comparator<ProductCategory> getComparator() {
            return new ProductCategoryNameComparator();
        }
    };

}
