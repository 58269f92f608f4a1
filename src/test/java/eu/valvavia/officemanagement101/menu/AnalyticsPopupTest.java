package eu.valvavia.officemanagement101.menu;

import static eu.valvavia.officemanagement101.Popups.click;
import static eu.valvavia.officemanagement101.Popups.icon;
import static eu.valvavia.officemanagement101.Popups.label;
import static eu.valvavia.officemanagement101.Popups.on;
import static eu.valvavia.officemanagement101.Popups.shows;
import static eu.valvavia.officemanagement101.Popups.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.utils.Array;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.company.Debt;
import eu.valvavia.officemanagement101.company.FinanceCategory;
import eu.valvavia.officemanagement101.company.FinancePeriod;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.graph.GraphData;
import eu.valvavia.officemanagement101.graph.Graphs;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.MapScreen;

/**
 * The analytics popup in the running game: the weekly finance report with its graph,
 * wages left unpaid becoming debts listed in the debts tab, and relations with
 * another company bought with experience.
 */
public class AnalyticsPopupTest {
	private MapScreen map;

	@Test
	public void weekEndsWithReportGraphAndWageDebts() throws Exception {
		map = InGame.start();
		final Company company = map.getPlayerCompany();
		final FinancePeriod week = company.getCurrentFinancePeriod();
		// A company with no money cannot pay the week's wages.
		GameHarness.run(() -> company.money = 0);
		while (on(() -> company.getCurrentFinancePeriod() == week)) {
			// Popups the days bring (newspapers) are read; an open one would hold the report back.
			final GameDateTime next = on(() -> {
				if (map.popup != null) {
					map.popup.close();
				}
				return map.skipDay();
			});
			GameHarness.frames(2);
			assertTrue(until(() -> MainDateTime.dateTime.compareTo(next) <= 0, 60));
		}
		// The report of the closed week opens by itself.
		assertTrue(until(() -> map.popup instanceof AnalyticsPopup, 10));
		assertTrue(on(() -> shows(map.popup.contentTable, week.startDate.getDate())));
		Array<Debt> debts = company.getDebts(FinanceCategory.WAGES);
		assertTrue(debts.size > 0);

		// Two weeks now: the report shows their graph.
		assertTrue(on(() -> shows(map.popup.contentTable, T.get("POPUP_ANALYTICS_DATASET_TOTAL_NAME"))));
		// A graph of more weeks than it is pixels wide is drawn too.
		assertNotNull(on(() -> {
			GraphData data = new GraphData();
			Vector2[] weeks = new Vector2[300];
			for (int i = 0; i < weeks.length; i++) {
				weeks[i] = new Vector2(i, i);
			}
			data.addDataset("weeks", weeks, Color.BLUE);
			return Graphs.generateGraphImage(data, 200, 100, 7, 5, 10, 10);
		}));

		// The debts tab lists the unpaid wages.
		// The calendar buttons pick the range from the periods' dates: a later begin moves the end
		// a week on, an earlier end moves the begin a week back.
		final FinancePeriod current = company.getCurrentFinancePeriod();
		click(on(() -> calendars().get(0)));
		InGame.click(map.quickmenu.contentTable, current.startDate.getDate());
		assertTrue(on(() -> shows(map.popup.contentTable, current.startDate.getDate() + " - ")
				&& shows(map.popup.contentTable, current.endDate.getDate())));
		click(on(() -> calendars().get(1)));
		InGame.click(map.quickmenu.contentTable, week.endDate.getDate());
		assertTrue(on(() -> shows(map.popup.contentTable, week.startDate.getDate() + " - ")
				&& shows(map.popup.contentTable, week.endDate.getDate())));

		GameHarness.run(() -> map.popup.changeTab("debts"));
		GameHarness.frames(2);
		assertTrue(on(() -> shows(map.popup.contentTable, company.getDebtCategoryTotal(FinanceCategory.WAGES).getTotalString())));

		// Paying a debt from its opened card takes its sum and removes it.
		final Debt debt = debts.first();
		final int count = debts.size;
		GameHarness.run(() -> company.money = 100000);
		click(on(() -> label(map.popup.contentTable, FinanceCategory.WAGES.toString() + ":")));
		click(on(() -> icon(label(map.popup.contentTable, debt.getName()).getParent(), "done")));
		assertEquals(100000 - (long) debt.getMinus(), company.getMoney());
		assertEquals(count - 1, company.getDebts(FinanceCategory.WAGES).size);
	}

	/** The finance tab's two calendar buttons, begin first. */
	private Array<Actor> calendars() {
		Array<Actor> found = new Array<>();
		collect(map.popup.contentTable, found);
		return found;
	}

	private static void collect(Actor actor, Array<Actor> found) {
		if (actor instanceof ImageButton && icon(actor, "calendar") == actor) {
			found.add(actor);
		} else if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren()) {
				collect(child, found);
			}
		}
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
		click(on(() -> icon(map.popup.contentTable, "gift")));
		assertEquals(40f, company.getRelationship(client), 0.01f);
		assertEquals(15, company.getExperience());
	}
}
