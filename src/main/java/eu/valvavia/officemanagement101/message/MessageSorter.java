/*
 * Selectable message orderings; each constant gives a display name from T.get and a Comparator.
 * DATE_DESC and DATE_ASC compare GameDateTime values and break ties by realDate. NEW, TYPE, FROM
 * and SUBJECT fall back to DATE_DESC when their own key is equal.
 */
package eu.valvavia.officemanagement101.message;

import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.sorter.SorterInterface;

import java.util.Comparator;

public enum MessageSorter implements SorterInterface<Message> {

	MESSAGE_SORTER_DATE_DESC {

		@Override
		public String toString() {
			return T.get("MESSAGE_SORTER_DATE_DESC_NAME");
		}

		@Override
		public Comparator<Message> getComparator() {
			// Builds a new comparator on every call; Messages.update sorts its queue with this one
			// each time it runs.
			return new Comparator<Message>() {

				@Override
				public int compare(Message a, Message b) {
					// Equal game times put the later realDate first; otherwise the order is that
					// of GameDateTime.compareTo.
					if(a.getTime().equals(b.getTime()))
						return b.getRealDate().compareTo(a.getRealDate());
					else
						return a.getTime().compareTo(b.getTime());
				}

			};
		}

	},

	MESSAGE_SORTER_DATE_ASC {

		@Override
		public String toString() {
			return T.get("MESSAGE_SORTER_DATE_ASC_NAME");
		}

		@Override
		public Comparator<Message> getComparator() {
			return new Comparator<Message>() {

				@Override
				public int compare(Message a, Message b) {
					// Both comparisons are reversed from DATE_DESC: on a tie the earlier realDate
					// comes first, and the GameDateTime order is inverted.
					if(a.getTime().equals(b.getTime()))
						return a.getRealDate().compareTo(b.getRealDate());
					else
						return b.getTime().compareTo(a.getTime());
				}

			};
		}

	},

	MESSAGE_SORTER_NEW {

		@Override
		public String toString() {
			return T.get("MESSAGE_SORTER_NEW_NAME");
		}

		@Override
		public Comparator<Message> getComparator() {
			return new Comparator<Message>() {

				@Override
				public int compare(Message a, Message b) {
					// Messages with matching isNew flags are ordered by DATE_DESC, and a new
					// message always comes before a read one.
					if(a.isNew() == b.isNew())
						return MESSAGE_SORTER_DATE_DESC.getComparator().compare(a, b);
					else {
						// new messages go on top
						if(a.isNew())
							return -1;
						else
							return 1;
					}
				}

			};
		}

	},

	MESSAGE_SORTER_TYPE {

		@Override
		public String toString() {
			return T.get("MESSAGE_SORTER_TYPE_NAME");
		}

		@Override
		public Comparator<Message> getComparator() {
			return new Comparator<Message>() {

				@Override
				public int compare(Message a, Message b) {
					// String.compareTo is case-sensitive and compares character codes, so "Zeta"
					// sorts before "alpha". Equal types fall back to DATE_DESC.
					if(a.getTypeId().equals(b.getTypeId()))
						return MESSAGE_SORTER_DATE_DESC.getComparator().compare(a, b);
					else
						return a.getTypeId().compareTo(b.getTypeId());
				}

			};
		}

	},

	MESSAGE_SORTER_FROM {

		@Override
		public String toString() {
			return T.get("MESSAGE_SORTER_FROM_NAME");
		}

		@Override
		public Comparator<Message> getComparator() {
			return new Comparator<Message>() {

				@Override
				public int compare(Message a, Message b) {
					// Same key-then-DATE_DESC pattern as TYPE, using the sender string.
					if(a.getFrom().equals(b.getFrom()))
						return MESSAGE_SORTER_DATE_DESC.getComparator().compare(a, b);
					else
						return a.getFrom().compareTo(b.getFrom());
				}

			};
		}

	},

	MESSAGE_SORTER_SUBJECT {

		@Override
		public String toString() {
			return T.get("MESSAGE_SORTER_SUBJECT_NAME");
		}

		@Override
		public Comparator<Message> getComparator() {
			return new Comparator<Message>() {

				@Override
				public int compare(Message a, Message b) {
					// Same key-then-DATE_DESC pattern, using the subject string.
					if(a.getSubject().equals(b.getSubject()))
						return MESSAGE_SORTER_DATE_DESC.getComparator().compare(a, b);
					else
						return a.getSubject().compareTo(b.getSubject());
				}

			};
		}

	},

}
