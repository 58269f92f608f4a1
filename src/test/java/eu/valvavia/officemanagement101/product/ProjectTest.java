package eu.valvavia.officemanagement101.product;

import static eu.valvavia.officemanagement101.Popups.on;
import static eu.valvavia.officemanagement101.Popups.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.character.JobsLoader;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.issue.Issue;
import eu.valvavia.officemanagement101.issue.IssueManager;
import eu.valvavia.officemanagement101.map.MapScreen;

/**
 * Rules of a project: how a contract's payment splits into advance and penalties, what starting
 * one does, when one can be submitted or has passed its deadline, how work moves a task on and
 * what a delivered contract brings.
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

	@Test
	public void workMovesTheTaskOnAsEstimatedWithTheEmployeesQuality() throws Exception {
		final Company company = InGame.start().getPlayerCompany();
		final GameCharacter engineer = company.getEmployeesByJob("engineer").first();
		assertTrue(until(() -> engineer.hasWorkChair(), 30));
		on(() -> {
			Project project = company.projects.addContract("Work contract", company.productCategoryLoader.categories.first());
			ProjectTask task = project.addTask(JobsLoader.get("engineer"), (byte) 1);
			assertTrue(task.setEmployee(engineer));
			engineer.setStat("work_quality", 70);
			engineer.getMainOccupation().level = 2; // a level above the task's
			float hours = task.calculateRemainingTaskHours();
			// An unresolved issue obstructs the task; once resolved, the same hour moves it on.
			Issue issue = IssueManager.newIssue();
			task.addIssue(issue);
			engineer.addWorkProgress(3f);
			assertEquals(hours, task.calculateRemainingTaskHours(), 0.01f);
			issue.setState("resolved");
			engineer.addWorkProgress(3f); // an hour of game time
			assertEquals(hours - 1, task.calculateRemainingTaskHours(), 0.01f);
			assertEquals(75, task.getQuality(), 0.01f);
			return null;
		});
	}

	@Test
	public void deliveredContractPaysItsBonusAndGiftAndImprovesRelations() throws Exception {
		final Company company = InGame.start().getPlayerCompany();
		on(() -> {
			Project project = company.projects.addContract("Delivered contract", company.productCategoryLoader.categories.first());
			Company client = company.getLevel().getNonPlayerCompanies().first();
			project.setClientCompany(client);
			project.addTask(JobsLoader.get("engineer"), (byte) 1);
			project.setMinimumQuality(60f);
			project.setDeadlineDays(10);
			project.calculatePayment();
			project.startProject();
			project.setInt("bonus_probability", 100);
			project.setInt("gift_probability", 100);
			project.getMainTask().setProgress(100);
			project.getMainTask().addTotalQuality(8000); // quality 80
			long money = company.getMoney();
			float relationship = company.getRelationship(client);
			assertTrue(project.submitProject());
			assertEquals(project.getPayment() / 5, project.getBonusPayment());
			assertTrue(project.getBoolean("gift_received"));
			assertEquals(T.get("PROJECT_CLIENT_COMMENT_GOOD"), project.getClientComment());
			assertEquals(relationship + 8, company.getRelationship(client), 0.01f);
			// No penalty: the payment and its bonus come whole.
			assertEquals(money + project.getPayment() + project.getBonusPayment(), company.getMoney());
			return null;
		});
	}
}
