/*
 * Contract for a sort option: a display label and its comparator.
 */
package eu.valvavia.officemanagement101.sorter;

import java.util.Comparator;

public interface SorterInterface<T> {
	
	@Override
	public String toString();
	
	public Comparator<T> getComparator();
	
}
