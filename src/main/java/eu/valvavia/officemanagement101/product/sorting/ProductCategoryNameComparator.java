/*
 * Orders product categories by name using String.compareTo, which is case-sensitive and compares
 * character codes, so "Zeta" precedes "alpha".
 */
package eu.valvavia.officemanagement101.product.sorting;

import eu.valvavia.officemanagement101.product.ProductCategory;

import java.util.Comparator;

public class ProductCategoryNameComparator implements Comparator<ProductCategory> {

    @Override
    public int compare(ProductCategory a, ProductCategory b) {
        return a.name.compareTo(b.name);
    }
}
