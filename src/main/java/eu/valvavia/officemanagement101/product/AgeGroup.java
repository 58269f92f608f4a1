/*
 * Defines five age groups, each returning a translated label from toString and a fixed opaque
 * color from getColor. getColor builds a new Color on every call, so a caller that changes the
 * returned color changes only its own copy.
 */
package eu.valvavia.officemanagement101.product;

import com.badlogic.gdx.graphics.Color;

import eu.valvavia.officemanagement101.i18n.T;

/**
 * Age groups Enum
 */
public enum AgeGroup implements AgeGroupInterface {
	AGEGROUP_KIDS {
		@Override
		public String toString() {
			return T.get("Kids");
		}

		@Override
		public Color getColor() {
			// Alpha is 1 for every group; the groups differ only in their RGB channels.
			return new Color(.9f, .9f, .25f, 1f);
		}
	},
	AGEGROUP_TEENS {
		@Override
		public String toString() {
			return T.get("Teens");
		}

		@Override
		public Color getColor() {
			return new Color(.9f, .25f, .25f, 1f);
		}
	},
	AGEGROUP_YOUNG_ADULTS {
		@Override
		public String toString() {
			return T.get("Young adults");
		}

		@Override
		public Color getColor() {
			return new Color(.25f, .25f, .9f, 1f);
		}
	},
	AGEGROUP_MIDDLE_AGE {
		@Override
		public String toString() {
			return T.get("Middle agers");
		}

		@Override
		public Color getColor() {
			return new Color(.25f, .9f, .25f, 1f);
		}
	},
	AGEGROUP_SENIORS {
		@Override
		public String toString() {
			return T.get("Seniors");
		}

		@Override
		public Color getColor() {
			// All three channels are equal here, giving a dark gray, while the other groups each
			// have one or two channels raised to .9.
			return new Color(.25f, .25f, .25f, 1f);
		}
	},
}
