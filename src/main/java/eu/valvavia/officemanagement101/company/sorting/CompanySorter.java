/*
 * Sort options for company lists, each giving a label through T.get and a Comparator. Name order
 * uses String.compareTo on names. Relationship order ranks companies by the player company's
 * relationship to them and falls back to name order on ties.
 */
package eu.valvavia.officemanagement101.company.sorting;

import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.sorter.SorterInterface;

import java.util.Comparator;

public enum CompanySorter implements SorterInterface<Company>{

	COMPANY_SORTER_NAME {
		@Override
		public String toString() {
			return T.get("COMPANY_SORTER_NAME_NAME");
		};
		
		@Override
		public Comparator<Company> getComparator() {
			 return new Comparator<Company>() {
				@Override
				public int compare(Company a, Company b) {
					return a.name.compareTo(b.name);
				}
			};
		}
	},
	COMPANY_SORTER_RELATIONSHIP {
		@Override
		public String toString() {
			return T.get("COMPANY_SORTER_RELATIONSHIP_NAME");
		};
		
		@Override
		public Comparator<Company> getComparator() {
			 return new Comparator<Company>() {
				@Override
				public int compare(Company a, Company b) {
					// Without a mapScreen on a, the relationship step is skipped and name order
					// alone decides; otherwise a higher relationship returns -1 and sorts first.
					if(a.mapScreen != null) {
						Company playerCompany = a.mapScreen.getPlayerCompany();
						if(playerCompany.getRelationship(a) < playerCompany.getRelationship(b)) {
							return 1;
						} else if (playerCompany.getRelationship(a) > playerCompany.getRelationship(b)) {
							return -1;
						}
					}
					return COMPANY_SORTER_NAME.getComparator().compare(a, b);
				}
			};
		}
	};

}
