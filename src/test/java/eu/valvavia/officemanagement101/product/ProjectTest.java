package eu.valvavia.officemanagement101.product;

import static eu.valvavia.officemanagement101.Popups.on;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.character.JobsLoader;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.map.MapScreen;

/**
 * Rules of a project: how a contract's payment splits into advance and penalties, what starting
 * one does, and when one can be submitted or has passed its deadline.
 */
public class ProjectTest {

	@Test
	public void contractRules() throws Exception {
		final MapScreen map = InGame.start();
		final Company company = map.getPlayerCompany();
		on(() -> {
			ProductCategory category = company.productCategoryLoader.categories.first();
			Project project = company.projects.addContract("Rule contract", category);
			project.setClientCompany(company.getLevel().getNonPlayerCompanies().first());
			project.addTask(JobsLoader.get("project_manager"), (byte) 2);
			project.addTask(JobsLoader.get("engineer"), (byte) 2);
			project.setDeadlineDays(10);
			// The advance (10 to 20%) comes off the payment; without a minimum quality there is
			// no quality penalty.
			long total = project.calculatePayment() + project.getAdvance();
			assertTrue(project.getAdvance() >= total / 10 && project.getAdvance() <= total / 5);
			assertEquals(0, project.getQualityPenalty());
			assertTrue(project.getLatePenalty() > 0);

			// With two tasks the manager's task goes at the start; the advance is paid and booked.
			assertFalse("not completed", project.submitProject());
			long money = company.getMoney();
			project.startProject();
			assertTrue(project.isState(ProjectState.IN_PROGRESS));
			assertNull(project.getProjectManagerTask());
			assertEquals(money + project.getAdvance(), company.getMoney());
			assertFalse(project.hasDeadlinePassed());
			GameDateTime deadline = new GameDateTime(MainDateTime.dateTime);
			deadline.subDay(1);
			project.setDeadline(deadline);
			assertTrue(project.hasDeadlinePassed());

			project.getMainTask().setProgress(100);
			assertTrue(project.submitProject());
			assertTrue(project.isState(ProjectState.DELIVERED));
			assertFalse("only once", project.submitProject());
			return null;
		});
	}
}
