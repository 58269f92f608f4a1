/*
 * Checks company money rules in the one running game that the tests share. Each test takes the
 * player company from InGame.start and runs its whole body on the render thread through on.
 * Contracts come from the helper below. The tests change the shared game in place (money, debts,
 * companies, the global date), and only the date shift is undone.
 */
package eu.valvavia.officemanagement101.company;

import static eu.valvavia.officemanagement101.Popups.on;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.character.JobsLoader;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.product.Project;

/**
 * Rules of a company's money: what a submitted, cancelled or failed contract pays or takes, the
 * debt totals and their closest deadline, combined finance periods, and bounds on money and
 * relationships.
 */
public class CompanyTest {

	/**
	 * The name carries the current project count, so repeated contracts differ, for example "Rule
	 * test 3" when three projects exist; it uses the first product category and one engineer task.
	 */
	private static Project contract(Company company) {
		Project project = company.projects.addContract("Rule test " + company.projects.getProjects().size,
				company.productCategoryLoader.categories.first());
		project.addTask(JobsLoader.get("engineer"), (byte) 2);
		return project;
	}

	@Test
	public void contractsPayAndPenaltiesAndAdvancesAreTaken() throws Exception {
		final Company company = InGame.start().getPlayerCompany();
		on(() -> {
			Project late = contract(company);
			late.setPayment(5000);
			late.setBonusPayment(300);
			late.latePenalty = 1000;
			late.qualityPenalty = 700;
			// One day before the current game time, so the submission counts as late.
			GameDateTime deadline = new GameDateTime(MainDateTime.dateTime);
			deadline.subDay(1);
			late.setDeadline(deadline);
			// A minimum of 100 with progress but no quality makes the quality penalty apply as
			// well. The expected money is money + 5000 + 300 - 1000 - 700 = money + 3600.
			late.setMinimumQuality(100f);
			late.getMainTask().setProgress(50); // worked on without any quality
			long money = company.getMoney();
			Finance before = company.getCurrentFinancePeriod().getCategoryTotal(FinanceCategory.SUBCONTRACTS);
			long experience = company.getExperience();
			company.projectSubmitted(late);
			// Money and the finance report agree: payment and bonus in, both penalties out.
			assertEquals(money + 5000 + 300 - 1000 - 700, company.getMoney());
			Finance after = company.getCurrentFinancePeriod().getCategoryTotal(FinanceCategory.SUBCONTRACTS);
			// The SUBCONTRACTS total must move by the same 3600 that the money moved.
			assertEquals(company.getMoney() - money, after.getTotal() - before.getTotal(), 0f);
			assertEquals(experience + 2, company.getExperience());

			Project cancelled = contract(company);
			// Cancelling and then failing must together take 800, twice this advance.
			cancelled.advance = 400;
			money = company.getMoney();
			company.projectCancelled(cancelled);
			company.projectFailed(cancelled);
			assertEquals(money - 800, company.getMoney());

			// A contract without a deadline pays on submission too.
			Project open = contract(company);
			// Only a payment is set (no deadline or penalties), so exactly 1000 is expected.
			open.setPayment(1000);
			money = company.getMoney();
			company.projectSubmitted(open);
			assertEquals(money + 1000, company.getMoney());
			return null;
		});
	}

	@Test
	public void companiesAddedOnceAllLogosAreUsedStillGetOne() throws Exception {
		final Company company = InGame.start().getPlayerCompany();
		on(() -> {
			// Each of 70 added companies must get a logo; they are added to the level the tests
			// share.
			for (int i = 0; i < 70; i++) {
				assertNotNull(company.getLevel().addCompany("logo test " + i, "Logo test " + i).getLogo());
			}
			return null;
		});
	}

	@Test
	public void debtsSumWithClosestDeadlineAndPeriodsCombine() throws Exception {
		final Company company = InGame.start().getPlayerCompany();
		on(() -> {
			GameDateTime near = new GameDateTime(MainDateTime.dateTime);
			near.addDay(3);
			GameDateTime far = new GameDateTime(MainDateTime.dateTime);
			far.addDay(10);
			// Counted relative to the debts already held, because the shared game may hold some.
			int before = company.getDebts(FinanceCategory.ISSUES).size;
			company.addDebt(FinanceCategory.ISSUES, new DefaultFinanceObject("a", "A"), 0f, 40f, 1, far);
			// The later-added debt has the nearer deadline, so the total's deadline comes from the
			// nearest date and not from the order of adding. The sum is 40 + 60 = 100.
			company.addDebt(FinanceCategory.ISSUES, new DefaultFinanceObject("b", "B"), 0f, 60f, 1, near);
			Debt total = company.getDebtCategoryTotal(FinanceCategory.ISSUES);
			assertEquals(before + 2, company.getDebts(FinanceCategory.ISSUES).size);
			assertEquals(100f, total.getMinus(), 0f);
			assertEquals(near.getDate(), total.getDeadline().getDate());

			// Two weeks' entries for the same object combine into one row.
			FinancePeriod first = company.getCurrentFinancePeriod();
			first.add(FinanceCategory.OTHER, new DefaultFinanceObject("x", "X"), 10f, 0f);
			// Moves the global game date a week so that startNewFinancePeriod opens a second
			// period; the line after the combined check moves it back.
			MainDateTime.dateTime.addDay(7);
			FinancePeriod second = company.startNewFinancePeriod();
			second.add(FinanceCategory.OTHER, new DefaultFinanceObject("x", "X"), 5f, 0f);
			FinancePeriod combined = company.getCombinedFinancePeriod(first.startDate, second.endDate);
			// The same object "x" in both periods gives 10 + 5 = 15 in the combined period.
			assertEquals(15f, combined.getCategoryTotal(FinanceCategory.OTHER).getPlus(), 0f);
			MainDateTime.dateTime.subDay(7);

			// Money never goes below zero and relationships stay within 0..100.
			company.money = 50;
			assertFalse(company.subMoney(51));
			assertEquals(50, company.getMoney());
			Company other = company.getLevel().getNonPlayerCompanies().first();
			// 130 is clamped to the upper bound of 100.
			company.setRelationship(other, 130);
			assertEquals(100f, company.getRelationship(other), 0f);
			return null;
		});
	}
}
