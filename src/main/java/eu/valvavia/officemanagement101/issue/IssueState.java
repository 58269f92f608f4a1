/*
 * Lifecycle states of an issue, each with a fixed numeric id, a translated label and a successor.
 * The chain runs from NOT_INITIALIZED through UNRESOLVED, PROCESSING and RESOLVED to ARCHIVED.
 * ARCHIVED and OTHER return themselves, so further nextState calls stay put. Lookups by name or id
 * fall back to OTHER instead of returning null.
 */
package eu.valvavia.officemanagement101.issue;

import eu.valvavia.officemanagement101.i18n.T;

public enum IssueState implements IssueStateInterface {

	/**
	 * These ids are what an issue writes when saved and what getById maps back, so changing one
	 * changes how existing saves read.
	 */
	NOT_INITIALIZED									{ @Override public int getId() { return 0; }

																									@Override public String toString() { return T.get("Not initialized"); }

																									@Override public IssueState nextState() {
																										return UNRESOLVED;
																									}
	},
	UNRESOLVED											{ @Override public int getId() { return 1; }

																									@Override public String toString() { return T.get("Unresolved"); }

																									@Override public IssueState nextState() {
																										return PROCESSING;
																									}
	},
	PROCESSING											{ @Override public int getId() { return 2; }

																									@Override public String toString() { return T.get("Processing"); }

																									@Override public IssueState nextState() {
																										return RESOLVED;
																									}
	},
	RESOLVED												{ @Override public int getId() { return 3; }

																									@Override public String toString() { return T.get("Resolved"); }

																									@Override public IssueState nextState() {
																										return ARCHIVED;
																									}
	},
	ARCHIVED												{ @Override public int getId() { return 4; }

																									@Override public String toString() { return T.get("Archived"); }

																									@Override public IssueState nextState() {
																										return ARCHIVED;
																									}
	},
	/**
	 * OTHER has id 100, outside the 0 to 4 sequence, and is the fallback for every failed lookup.
	 */
	OTHER														{ @Override public int getId() { return 100; }

																									@Override public String toString() { return T.get("Other"); }

																									@Override public IssueState nextState() {
																										return OTHER;
																									}
	};

	/**
	 * Get a state by string
	 * @param state - the state as string
	 * @return - found state, Other if state cannot be found
	 */
	public static IssueState get(String state) {

		for (IssueState s : IssueState.values()) {
			// The match ignores case, so "resolved" gives RESOLVED. A null or unknown name matches
			// nothing and falls through to OTHER.
			if (s.name().equalsIgnoreCase(state)) {
				return s;
			}
		}

		return IssueState.OTHER;

	}

	/**
	 * Get a state by id
	 * @param id - id to check for
	 * @return - found state, OTHER if not found
	 */
	public static IssueState getById(int id) {

		for (IssueState s : IssueState.values()) {
			if (s.getId() == id) {
				return s;
			}
		}

		// An id with no matching state, such as 7, gives OTHER.
		return IssueState.OTHER;

	}

	/**
	 * Get the default state of an issue
	 * @return default state
	 */
	public static IssueState getDefault() {
		// New issues start at UNRESOLVED and skip NOT_INITIALIZED.
		return IssueState.UNRESOLVED;
	}

}
