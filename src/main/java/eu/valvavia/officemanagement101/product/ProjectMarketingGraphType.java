/*
 * Lists the four values a project marketing graph can plot, each translating its own label;
 * POTENTIAL_CUSTOMERS uses the shorter key "Potential".
 */
package eu.valvavia.officemanagement101.product;

import eu.valvavia.officemanagement101.i18n.T;

/**
 * Value shown in a project marketing graph
 */
public enum ProjectMarketingGraphType {
	POPULARITY {
		@Override
		public String toString() {
			return T.get("Popularity");
		}
	},
	REACH {
		@Override
		public String toString() {
			return T.get("Reach");
		}
	},
	POTENTIAL_CUSTOMERS {
		@Override
		public String toString() {
			return T.get("Potential");
		}
	},
	SALES {
		@Override
		public String toString() {
			return T.get("Sales");
		}
	}
}
