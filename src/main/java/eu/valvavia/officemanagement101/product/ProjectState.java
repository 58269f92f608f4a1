/*
 * Lists six project states, each translating its own key for display. ProjectTask blocks progress
 * while a project is NOT_STARTED, starts it when a non-manager is assigned, and refuses
 * assignments once it is DELIVERED, FAILED, CANCELLED or DISMISSED.
 */
package eu.valvavia.officemanagement101.product;

import eu.valvavia.officemanagement101.i18n.T;

/**
 * Project state
 */
public enum ProjectState {
	NOT_STARTED {
		@Override
		public String toString() {
			return T.get("PROJECT_STATE_NOT_STARTED");
		}
	},
	IN_PROGRESS {
		@Override
		public String toString() {
			return T.get("PROJECT_STATE_IN_PROGRESS");
		}
	},
	DELIVERED {
		@Override
		public String toString() {
			return T.get("PROJECT_STATE_DELIVERED");
		}
	},
	FAILED {
		@Override
		public String toString() {
			return T.get("PROJECT_STATE_FAILED");
		}
	},
	CANCELLED {
		@Override
		public String toString() {
			return T.get("PROJECT_STATE_CANCELLED");
		}
	},
	DISMISSED {
		@Override
		public String toString() {
			return T.get("PROJECT_STATE_DISMISSED");
		}
	}
}
