/*
 * The contract for anything a Finance entry can refer to: an id and a display name.
 */
package eu.valvavia.officemanagement101.company;

public interface FinanceObject {
    
    abstract public String getFinanceId();
    abstract public String getFinanceName();
}
