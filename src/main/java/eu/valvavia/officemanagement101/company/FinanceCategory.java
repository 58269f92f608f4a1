/*
 * A fixed set of finance categories, each supplying its own translated labels through T, an amount
 * formatter and a display color. The labels are looked up by translation key on every call, so
 * they follow the active language. get maps a saved or typed name back to a constant by its enum
 * name and falls back to OTHER. Finance saves categories by ordinal, so the declaration order of
 * these constants is part of the saved data.
 */
package eu.valvavia.officemanagement101.company;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;

import eu.valvavia.officemanagement101.i18n.T;

public enum FinanceCategory implements FinanceCategoryBase {
    
    /**
     * Wage entries. This is the only constant whose amount string receives the raw float instead
     * of a floored value.
     */
    WAGES() {

        // toString returns the translated plural name, so it cannot be used to look the constant
        // up again. get relies on name() for that.
        @Override
        public String toString() {
            return T.get("FINANCE_CATEGORY_WAGE_NAME");
        }
        
        @Override
        public String getSingularName() {
            return T.get("FINANCE_CATEGORY_WAGE_SINGULAR_NAME");
        }
        
        @Override
        public String getIncomeTitle() {
            return T.get("FINANCE_CATEGORY_WAGE_INCOME_TITLE");
        }

        @Override
        public String getCostTitle() {
            return T.get("FINANCE_CATEGORY_WAGE_COST_TITLE");
        }

        @Override
        public String getAmountTitle() {
            return T.get("FINANCE_CATEGORY_WAGE_AMOUNT_TITLE");
        }

        @Override
        public String getAmountPrefix() {
            // Finance.getAmountString joins the prefix, the amount string and the suffix in that
            // order.
            return T.get("FINANCE_CATEGORY_WAGE_AMOUNT_PREFIX");
        }

        @Override
        public String getAmountSuffix() {
            return T.get("FINANCE_CATEGORY_WAGE_AMOUNT_SUFFIX");
        }

        @Override
        public String getAmountString(float amount) {
            // The amount reaches the translation unrounded, so 2.5 stays 2.5 here, while the other
            // categories would pass 2.
            return T.get("FINANCE_CATEGORY_WAGE_AMOUNT", amount);
        }

        @Override
        public String getBalanceTitle() {
            return T.get("FINANCE_CATEGORY_WAGE_BALANCE_TITLE");
        }

        @Override
        public String getTotalTitle() {
            return T.get("FINANCE_CATEGORY_WAGE_TOTAL_TITLE");
        }

        @Override
        public Color getColor() {
            // libGDX reads the int as RGBA8888, one byte each for red, green, blue and alpha.
            // Every category color ends in FF, so all of them are opaque. Each call returns a new
            // Color, so a caller can change it without affecting other lookups.
            return new Color(0x00AA00FF);
        }
    },
    
    /**
     * Product entries. Their amounts are floored to whole numbers before formatting.
     */
    PRODUCTS() {

        @Override
        public String toString() {
            return T.get("FINANCE_CATEGORY_PRODUCTS_NAME");
        }
        
        @Override
        public String getSingularName() {
            return T.get("FINANCE_CATEGORY_PRODUCTS_SINGULAR_NAME");
        }
        
        @Override
        public String getIncomeTitle() {
            return T.get("FINANCE_CATEGORY_PRODUCTS_INCOME_TITLE");
        }

        @Override
        public String getCostTitle() {
            return T.get("FINANCE_CATEGORY_PRODUCTS_COST_TITLE");
        }

        @Override
        public String getAmountTitle() {
            return T.get("FINANCE_CATEGORY_PRODUCTS_AMOUNT_TITLE");
        }

        @Override
        public String getAmountPrefix() {
            return T.get("FINANCE_CATEGORY_PRODUCTS_AMOUNT_PREFIX");
        }

        @Override
        public String getAmountSuffix() {
            return T.get("FINANCE_CATEGORY_PRODUCTS_AMOUNT_SUFFIX");
        }

        @Override
        public String getAmountString(float amount) {
            // MathUtils.floor rounds toward negative infinity, so 3.9 gives 3 and -0.5 gives -1.
            return T.get("FINANCE_CATEGORY_PRODUCTS_AMOUNT", MathUtils.floor(amount));
        }

        @Override
        public String getBalanceTitle() {
            return T.get("FINANCE_CATEGORY_PRODUCTS_BALANCE_TITLE");
        }

        @Override
        public String getTotalTitle() {
            return T.get("FINANCE_CATEGORY_PRODUCTS_TOTAL_TITLE");
        }

        @Override
        public Color getColor() {
            return new Color(0x800000FF);
        }
    },
    
    /**
     * Subcontract entries. Their translation keys use the CONTRACTS prefix rather than the
     * constant's name.
     */
    SUBCONTRACTS() {

        @Override
        public String toString() {
            return T.get("FINANCE_CATEGORY_CONTRACTS_NAME");
        }
        
        @Override
        public String getSingularName() {
            return T.get("FINANCE_CATEGORY_CONTRACTS_SINGULAR_NAME");
        }
        
        @Override
        public String getIncomeTitle() {
            return T.get("FINANCE_CATEGORY_CONTRACTS_INCOME_TITLE");
        }

        @Override
        public String getCostTitle() {
            return T.get("FINANCE_CATEGORY_CONTRACTS_COST_TITLE");
        }

        @Override
        public String getAmountTitle() {
            return T.get("FINANCE_CATEGORY_CONTRACTS_AMOUNT_TITLE");
        }

        @Override
        public String getAmountPrefix() {
            return T.get("FINANCE_CATEGORY_CONTRACTS_AMOUNT_PREFIX");
        }

        @Override
        public String getAmountSuffix() {
            return T.get("FINANCE_CATEGORY_CONTRACTS_AMOUNT_SUFFIX");
        }

        @Override
        public String getAmountString(float amount) {
            // Floored just as PRODUCTS is, so a fractional count never reaches the translation.
            return T.get("FINANCE_CATEGORY_CONTRACTS_AMOUNT", MathUtils.floor(amount));
        }

        @Override
        public String getBalanceTitle() {
            return T.get("FINANCE_CATEGORY_CONTRACTS_BALANCE_TITLE");
        }

        @Override
        public String getTotalTitle() {
            return T.get("FINANCE_CATEGORY_CONTRACTS_TOTAL_TITLE");
        }

        @Override
        public Color getColor() {
            return new Color(0xFF0000FF);
        }
    },
    
    /**
     * Room entries, formatted like the other floored categories.
     */
    ROOMS() {

        @Override
        public String toString() {
            return T.get("FINANCE_CATEGORY_ROOMS_NAME");
        }
        
        @Override
        public String getSingularName() {
            return T.get("FINANCE_CATEGORY_ROOMS_SINGULAR_NAME");
        }
        
        @Override
        public String getIncomeTitle() {
            return T.get("FINANCE_CATEGORY_ROOMS_INCOME_TITLE");
        }

        @Override
        public String getCostTitle() {
            return T.get("FINANCE_CATEGORY_ROOMS_COST_TITLE");
        }

        @Override
        public String getAmountTitle() {
            return T.get("FINANCE_CATEGORY_ROOMS_AMOUNT_TITLE");
        }

        @Override
        public String getAmountPrefix() {
            return T.get("FINANCE_CATEGORY_ROOMS_AMOUNT_PREFIX");
        }

        @Override
        public String getAmountSuffix() {
            return T.get("FINANCE_CATEGORY_ROOMS_AMOUNT_SUFFIX");
        }

        @Override
        public String getAmountString(float amount) {
            return T.get("FINANCE_CATEGORY_ROOMS_AMOUNT", MathUtils.floor(amount));
        }

        @Override
        public String getBalanceTitle() {
            return T.get("FINANCE_CATEGORY_ROOMS_BALANCE_TITLE");
        }

        @Override
        public String getTotalTitle() {
            return T.get("FINANCE_CATEGORY_ROOMS_TOTAL_TITLE");
        }

        @Override
        public Color getColor() {
            return new Color(0x00AAAAFF);
        }
    },
    
    /**
     * Furniture entries, formatted like the other floored categories.
     */
    FURNITURE() {

        @Override
        public String toString() {
            return T.get("FINANCE_CATEGORY_FURNITURE_NAME");
        }
        
        @Override
        public String getSingularName() {
            return T.get("FINANCE_CATEGORY_FURNITURE_SINGULAR_NAME");
        }
        
        @Override
        public String getIncomeTitle() {
            return T.get("FINANCE_CATEGORY_FURNITURE_INCOME_TITLE");
        }

        @Override
        public String getCostTitle() {
            return T.get("FINANCE_CATEGORY_FURNITURE_COST_TITLE");
        }

        @Override
        public String getAmountTitle() {
            return T.get("FINANCE_CATEGORY_FURNITURE_AMOUNT_TITLE");
        }

        @Override
        public String getAmountPrefix() {
            return T.get("FINANCE_CATEGORY_FURNITURE_AMOUNT_PREFIX");
        }

        @Override
        public String getAmountSuffix() {
            return T.get("FINANCE_CATEGORY_FURNITURE_AMOUNT_SUFFIX");
        }

        @Override
        public String getAmountString(float amount) {
            return T.get("FINANCE_CATEGORY_FURNITURE_AMOUNT", MathUtils.floor(amount));
        }

        @Override
        public String getBalanceTitle() {
            return T.get("FINANCE_CATEGORY_FURNITURE_BALANCE_TITLE");
        }

        @Override
        public String getTotalTitle() {
            return T.get("FINANCE_CATEGORY_FURNITURE_TOTAL_TITLE");
        }

        @Override
        public Color getColor() {
            return new Color(0xFF8000FF);
        }
    },
    
    /**
     * The catch-all category. Both get and Finance.read fall back to it when their input is
     * unknown.
     */
    OTHER() {

        @Override
        public String toString() {
            return T.get("FINANCE_CATEGORY_OTHER_NAME");
        }
        
        @Override
        public String getSingularName() {
            return T.get("FINANCE_CATEGORY_OTHER_SINGULAR_NAME");
        }
        
        @Override
        public String getIncomeTitle() {
            return T.get("FINANCE_CATEGORY_OTHER_INCOME_TITLE");
        }

        @Override
        public String getCostTitle() {
            return T.get("FINANCE_CATEGORY_OTHER_COST_TITLE");
        }

        @Override
        public String getAmountTitle() {
            return T.get("FINANCE_CATEGORY_OTHER_AMOUNT_TITLE");
        }

        @Override
        public String getAmountPrefix() {
            return T.get("FINANCE_CATEGORY_OTHER_AMOUNT_PREFIX");
        }

        @Override
        public String getAmountSuffix() {
            return T.get("FINANCE_CATEGORY_OTHER_AMOUNT_SUFFIX");
        }

        @Override
        public String getAmountString(float amount) {
            return T.get("FINANCE_CATEGORY_OTHER_AMOUNT", MathUtils.floor(amount));
        }

        @Override
        public String getBalanceTitle() {
            return T.get("FINANCE_CATEGORY_OTHER_BALANCE_TITLE");
        }

        @Override
        public String getTotalTitle() {
            return T.get("FINANCE_CATEGORY_OTHER_TOTAL_TITLE");
        }
        
        @Override
        public Color getColor() {
            return new Color(0xFF80FFFF);
        }
    },
    
    /**
     * Issue entries. This constant is declared last, so its ordinal is the highest one
     * Finance.read accepts.
     */
    ISSUES() {

        @Override
        public String toString() {
            return T.get("FINANCE_CATEGORY_ISSUES_NAME");
        }
        
        @Override
        public String getSingularName() {
            return T.get("FINANCE_CATEGORY_ISSUES_SINGULAR_NAME");
        }
        
        @Override
        public String getIncomeTitle() {
            return T.get("FINANCE_CATEGORY_ISSUES_INCOME_TITLE");
        }

        @Override
        public String getCostTitle() {
            return T.get("FINANCE_CATEGORY_ISSUES_COST_TITLE");
        }

        @Override
        public String getAmountTitle() {
            return T.get("FINANCE_CATEGORY_ISSUES_AMOUNT_TITLE");
        }

        @Override
        public String getAmountPrefix() {
            return T.get("FINANCE_CATEGORY_ISSUES_AMOUNT_PREFIX");
        }

        @Override
        public String getAmountSuffix() {
            return T.get("FINANCE_CATEGORY_ISSUES_AMOUNT_SUFFIX");
        }

        @Override
        public String getAmountString(float amount) {
            return T.get("FINANCE_CATEGORY_ISSUES_AMOUNT", MathUtils.floor(amount));
        }

        @Override
        public String getBalanceTitle() {
            return T.get("FINANCE_CATEGORY_ISSUES_BALANCE_TITLE");
        }

        @Override
        public String getTotalTitle() {
            return T.get("FINANCE_CATEGORY_ISSUES_TOTAL_TITLE");
        }

        @Override
        public Color getColor() {
            // Lowercase hex digits give the same value as uppercase ones.
            return new Color(0x4080ffff);
        }
    };

    /**
     * Shared by every constant, this returns a new DefaultFinanceObject whatever the category, and
     * the name is kept as a translation key for later lookup.
     */
    @Override
    public FinanceObject getDefaultFinanceObject(String id, String name) {
        return new DefaultFinanceObject(id, name);
    }
    
    /**
     * Matches name() without regard to case, not the translated toString, so "rooms" returns ROOMS
     * while a localized label or "Rent" returns OTHER.
     */
    public static FinanceCategory get(String id) {
        for (FinanceCategory c : FinanceCategory.values()) {
            if (c.name().equalsIgnoreCase(id)) {
                return c;
            }
        }
        
        // Unknown ids end here, and so does null, because equalsIgnoreCase(null) returns false.
        return FinanceCategory.OTHER;
    }
}
