/*
 * Each constant gives a translated display name and a comparator on newspaper dates. The two
 * comparators call GameDate.compareTo with their arguments swapped, so each sorts in the reverse
 * order of the other.
 */
package eu.valvavia.officemanagement101.newspaper;

import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.sorter.SorterInterface;

import java.util.Comparator;

public enum NewspaperSorter implements SorterInterface<Newspaper> {
    NEWSPAPER_SORTER_DATE_DESC {
        @Override
        public String toString() {
            return T.get("NEWSPAPER_SORTER_DATE_DESC_NAME");
        }

        @Override
        public Comparator<Newspaper> getComparator() {
            // Each call makes a new stateless anonymous comparator.
            return new Comparator<Newspaper>() {
                @Override
                public int compare(final Newspaper a, final Newspaper b) {
                    return a.getDate().compareTo(b.getDate());
                }

            };
        }

    }, NEWSPAPER_SORTER_DATE_ASC {
        @Override
        public String toString() {
            return T.get("NEWSPAPER_SORTER_DATE_ASC_NAME");
        }
        @Override
        public Comparator<Newspaper> getComparator() {
            return new Comparator<Newspaper>() {
                @Override
                public int compare(final Newspaper a, final Newspaper b) {
                    return b.getDate().compareTo(a.getDate());
                }

            };
        }
    }
}
