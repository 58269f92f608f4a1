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

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.product.Project;
import eu.valvavia.officemanagement101.product.ProjectOverviewDialog;
import eu.valvavia.officemanagement101.product.ProjectState;
import eu.valvavia.officemanagement101.product.ProjectTask;
import eu.valvavia.officemanagement101.ui.AnimatedImageButton;

/**
 * Contracts in the running game: a hired project manager brings one in at the day change, the
 * projects popup assigns staff to it, staff work on it, and it is submitted, cancelled or
 * dismissed through the popup.
 */
public class ProductPopupTest {
	private MapScreen map;
	private Company company;

	/** A new game with a project manager on the staff, run on to the next day's contract. */
	private Project contract() throws Exception {
		map = InGame.start();
		company = map.getPlayerCompany();
		final int before = company.projects.getProjects().size;
		GameHarness.run(() -> {
			GameCharacter boss = company.getBoss();
			map.gameMap.getCharacters().addCharacterFromCV((int) boss.x, (int) boss.y, boss.storyNum,
					company.getLevel().getCvCharacters().generateRandomWithJob((byte) 1, "project_manager"), company);
			map.skipDay();
		});
		assertTrue(until(() -> company.projects.getProjects().size > before, 60));
		Project project = company.projects.getProjects().peek();
		// Someone able to do the main task joins the staff.
		GameHarness.run(() -> {
			GameCharacter boss = company.getBoss();
			ProjectTask task = project.getMainTask();
			map.gameMap.getCharacters().addCharacterFromCV((int) boss.x, (int) boss.y, boss.storyNum,
					company.getLevel().getCvCharacters().generateRandomWithJob(task.getLevel(), task.getJob().getId()), company);
		});
		for (int i = 0; i < 10 && map.uiPopupTable.hasChildren(); i++) {
			InGame.click(map.uiPopupTable, null);
		}
		// The popup's own filter keeps earlier tests' projects out of the list.
		GameHarness.run(() -> {
			company.uiVariables.projectFilterString = project.name;
			map.openProductPopup(project);
		});
		GameHarness.frames(5);
		assertTrue(on(() -> shows(map.popup.contentTable, project.name)));
		return project;
	}

	/** Assigns the main task through the task's edit button and the staff dialog. */
	private void assign(Project project) throws Exception {
		click(on(() -> icon(list(), "edit")));
		Actor select = on(() -> icon(map.popup.dialogTable, "done"));
		click(select);
	}

	/** The popup's project list (below its toggles, filter and sort buttons). */
	private Actor list() {
		return first(map.popup.contentTable, ScrollPane.class);
	}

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
	public void contractIsTakenWorkedOnAndSubmitted() throws Exception {
		Project project = contract();
		assertTrue(project.isContract() && project.hasClientCompany());
		long money = company.getMoney();
		assign(project);
		ProjectTask task = project.getMainTask();
		assertTrue(project.isState(ProjectState.IN_PROGRESS));
		assertTrue(task.isAssigned());
		assertEquals(money + project.getAdvance(), company.getMoney());

		GameHarness.run(() -> map.setTimeState((byte) 2));
		assertTrue("staff work on the task", until(() -> task.getProgress() > 0, 120));
		// Paused again, so no wage day comes between the money read and the submit; the terms are
		// met, so no penalty is taken (CompanyTest has those).
		GameHarness.run(() -> {
			map.setTimeState((byte) 1);
			task.setProgress(100);
			project.setMinimumQuality(0f);
			if (project.hasDeadline()) {
				project.getDeadline().addDay(30);
			}
		});
		// The submit button shows once the popup sees the contract completed.
		assertTrue(until(() -> first(list(), AnimatedImageButton.class) != null, 10));
		GameCharacter worker = task.getEmployee();
		long experience = company.getExperience();
		long beforeSubmit = company.getMoney();
		click(on(() -> first(list(), AnimatedImageButton.class)));
		assertTrue(ProjectOverviewDialog.isOpen());
		assertTrue(project.isState(ProjectState.DELIVERED));
		assertFalse(task.isAssigned());
		assertEquals(beforeSubmit + project.getPayment() + project.getBonusPayment(), company.getMoney());
		assertEquals(experience + task.getLevel(), company.getExperience());
		// The overview lists the employees' experience; its OK button shows after a few seconds.
		assertTrue(until(() -> shows(map.popup.dialogTable, worker.name), 10));
		for (int i = 0; i < 30 && ProjectOverviewDialog.isOpen(); i++) {
			Thread.sleep(300);
			InGame.click(map.popup.dialogTable, "OK");
		}
		assertFalse(ProjectOverviewDialog.isOpen());
	}

	@Test
	public void contractIsDismissedAndCancelled() throws Exception {
		Project waiting = contract();
		click(on(() -> icon(list(), "delete")));
		confirm(waiting, ProjectState.DISMISSED);

		Project running = contract();
		assign(running);
		long money = company.getMoney();
		click(on(() -> icon(list(), "fail_project")));
		confirm(running, ProjectState.CANCELLED);
		assertFalse(running.getMainTask().isAssigned());
		assertEquals(money - running.getAdvance(), company.getMoney());
	}

	/** Answers the confirmation dialog once it shows, until the project reaches the state. */
	private void confirm(Project project, ProjectState state) throws Exception {
		for (int i = 0; i < 20 && !project.isState(state); i++) {
			InGame.click(map.popup.dialogTable, null);
		}
		assertTrue(project.isState(state));
	}
}
