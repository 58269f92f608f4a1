package eu.valvavia.officemanagement101.menu;

import static eu.valvavia.officemanagement101.Popups.click;
import static eu.valvavia.officemanagement101.Popups.icon;
import static eu.valvavia.officemanagement101.Popups.on;
import static eu.valvavia.officemanagement101.Popups.shows;
import static eu.valvavia.officemanagement101.Popups.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.utils.Array;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.company.Debt;
import eu.valvavia.officemanagement101.company.FinanceCategory;
import eu.valvavia.officemanagement101.company.FinancePeriod;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.MapScreen;

/**
 * The analytics popup in the running game: the weekly finance report with its graph and date
 * pickers, wages left unpaid becoming debts that are paid from the debts tab, and relations with
 * another company bought with experience.
 */
public class AnalyticsPopupTest {
	private MapScreen map;

	private static Actor first(Actor actor, Class<?> type) {
		if (type.isInstance(actor)) {
			return actor;
		}
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren()) {
				Actor found = first(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void weekEndsWithReportGraphDatePickersAndWageDebtsThatArePaid() throws Exception {
		map = InGame.start();
		final Company company = map.getPlayerCompany();
		final FinancePeriod week = company.getCurrentFinancePeriod();
		// A company with no money cannot pay the week's wages.
		GameHarness.run(() -> company.money = 0);
		while (on(() -> company.getCurrentFinancePeriod() == week)) {
			final GameDateTime next = on(() -> map.skipDay());
			assertTrue(until(() -> MainDateTime.dateTime.compareTo(next) <= 0, 60));
		}
		System.err.println("DBG popup " + map.popup + " ui " + map.uiPopupTable.hasChildren() + " periods " + company.financePeriods.size);
		Runtime.getRuntime().exec(new String[] {"import", "-window", "root", "/tmp/h10/a1.png"}).waitFor();
		// The report of the closed week opens by itself.
		assertTrue(until(() -> map.popup instanceof AnalyticsPopup, 10));
		assertTrue(on(() -> shows(map.popup.contentTable, week.startDate.getDate())));
		Array<Debt> debts = company.getDebts(FinanceCategory.WAGES);
		assertTrue(debts.size > 0);

		// The begin date picker chooses the new week, which brings up the graph of both weeks.
		final String total = T.get("POPUP_ANALYTICS_DATASET_TOTAL_NAME");
		assertFalse(on(() -> shows(map.popup.contentTable, total)));
		click(on(() -> icon(map.popup.contentTable, "calendar")));
		assertTrue(InGame.click(map.quickmenu.contentTable, company.getCurrentFinancePeriod().startDate.getDate()));
		assertTrue(on(() -> shows(map.popup.contentTable, company.getCurrentFinancePeriod().startDate.getDate())));
		assertTrue(on(() -> shows(map.popup.contentTable, total)));

		// The debts tab pays the unpaid wages once there is money again.
		GameHarness.run(() -> {
			company.addMoney(100000);
			map.popup.changeTab("debts");
		});
		long owed = on(() -> (long) company.getDebtCategoryTotal(FinanceCategory.WAGES).getMinus());
		click(on(() -> first(map.popup.contentTable, ScrollPane.class)));
		click(on(() -> icon(first(map.popup.contentTable, ScrollPane.class), "done")));
		assertEquals(0, debts.size);
		assertEquals(100000 - owed, company.getMoney());
	}

	@Test
	public void experienceImprovesRelationsWithAnotherCompany() throws Exception {
		map = InGame.start();
		final Company company = map.getPlayerCompany();
		final Company client = on(() -> company.getLevel().getNonPlayerCompanies().first());
		GameHarness.run(() -> {
			company.setRelationship(client, 30);
			company.setExperience(25);
			map.openAnalyticsPopup(client);
		});
		assertTrue(until(() -> icon(map.popup.contentTable, "gift").isVisible(), 10));
		Runtime.getRuntime().exec(new String[] {"import", "-window", "root", "/tmp/h10/a2.png"}).waitFor();
		click(on(() -> icon(map.popup.contentTable, "gift")));
		assertEquals(40f, company.getRelationship(client), 0.01f);
		assertEquals(15, company.getExperience());
	}
}
