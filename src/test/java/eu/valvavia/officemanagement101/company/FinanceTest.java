package eu.valvavia.officemanagement101.company;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;

/**
 * Rules of a finance period: entries of the same object merge into one row, the balance moves
 * with every entry, and category and period totals sum the rows.
 */
public class FinanceTest {

	@Test
	public void entriesMergeAndTotalsSum() {
		new MainDateTime(new GameDateTime(1, 0, 1, 8, 0));
		FinancePeriod period = new FinancePeriod(new GameDateTime(1, 0, 1, 0, 0), new GameDateTime(7, 0, 1, 23, 59), 1000);
		DefaultFinanceObject wage = new DefaultFinanceObject("ann", "Ann");
		period.add(FinanceCategory.WAGES, wage, 0f, 100f);
		period.add(FinanceCategory.WAGES, wage, 0f, 50f, 2);
		period.add(FinanceCategory.SUBCONTRACTS, new DefaultFinanceObject("p1", "P1"), 500f, 0f);

		assertEquals(1, period.get(FinanceCategory.WAGES).size);
		Finance wages = period.getCategoryTotal(FinanceCategory.WAGES);
		assertEquals(150f, wages.getMinus(), 0f);
		assertEquals(3, wages.getAmount());
		assertEquals(350f, period.getTotal().getTotal(), 0f);
		assertEquals(1350, period.getCompanyTotalMoney());
	}
}
