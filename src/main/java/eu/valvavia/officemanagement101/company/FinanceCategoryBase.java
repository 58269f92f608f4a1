/*
 * The contract each finance category fulfils: translated labels for lists and summaries, an amount
 * formatter, a display color and a factory for a fallback FinanceObject.
 */
package eu.valvavia.officemanagement101.company;

import com.badlogic.gdx.graphics.Color;

public interface FinanceCategoryBase {
    
    @Override
    abstract public String toString();
    abstract public String getSingularName();
    abstract public String getIncomeTitle();
    abstract public String getCostTitle();
    abstract public String getAmountTitle();
    abstract public String getAmountPrefix();
    abstract public String getAmountSuffix();
    /**
     * Takes a float, and Finance passes in its int count widened to a float.
     */
    abstract public String getAmountString(float amount);
    abstract public String getBalanceTitle();
    abstract public String getTotalTitle();
    
    abstract public Color getColor();
    
    /**
     * FinanceCategory implements this once for all of its constants.
     */
    public FinanceObject getDefaultFinanceObject(String id, String name);
}
