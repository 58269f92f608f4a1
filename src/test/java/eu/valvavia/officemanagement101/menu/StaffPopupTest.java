/*
 * Starts a new game before each test and drives the staff popup, the quickmenu and their dialogs
 * as a user would, then checks the company, characters and map state they change. All game state
 * is read and written on the game thread through on, while tap sends real pointer events at an
 * actor's centre after waiting for animations and scrolling. Helpers walk the actor tree depth
 * first to find buttons by icon drawable, fields by type and index, and rows by a character's
 * name. Map state 0 is the idle state, 1 the placing of a hired character and 2 the moving of one,
 * as the assertions show.
 */
package eu.valvavia.officemanagement101.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.Array;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.Popups;
import eu.valvavia.officemanagement101.campaign.Level;
import eu.valvavia.officemanagement101.character.CVCharacter;
import eu.valvavia.officemanagement101.character.CVCharacters;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.character.Job;
import eu.valvavia.officemanagement101.character.Perk;
import eu.valvavia.officemanagement101.character.sorting.CharacterSorter;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.skin.UiSkin;

/**
 * Staff in a running game (program.newGame and the MapScreen it builds): hiring from the CVs,
 * headhunting, the staff list and the boss's personalization, driven through the popups' buttons
 * and the characters' menus (campaign scripts).
 */
public class StaffPopupTest {
	/**
	 * Set anew by start before each test.
	 */
	private MapScreen map;
	private Level level;
	private Company player;

	@Before
	public void start() throws Exception {
		map = InGame.start();
		level = map.campaign.getCurrentLevel();
		player = map.getPlayerCompany();
		// Closes any popup the new game opened and returns to map state 0, then lets two frames
		// pass so the tree is laid out before it is searched.
		on(() -> {
			if (map.popup != null) {
				map.popup.close();
			}
			map.setMapState(0);
			return null;
		});
		GameHarness.frames(2);
	}

	@Test
	public void hireFromTheCvsPlacesTheEmployeeAndRemoveDropsACv() throws Exception {
		final CVCharacters cvs = level.getCvCharacters();
		// A level-1 tester to hire and a random CV to remove; the popup is opened on the tester's
		// card.
		final CVCharacter cv = on(() -> cvs.addRandomWithJob((byte) 1, "tester"));
		final CVCharacter unwanted = on(() -> cvs.addRandom());
		on(() -> {
			map.openStaffPopup(cv);
			return null;
		});
		GameHarness.frames(2);
		tap(icon(card(unwanted), "delete"));
		assertTrue(InGame.click(map.popup.dialogTable, T.get("Remove")));
		// contains with true compares by identity, so only this CV object counts.
		assertFalse(cvs.getAll().contains(unwanted, true));

		tap(icon(card(cv), "done"));
		assertTrue(InGame.click(map.popup.dialogTable, T.get("Hire")));
		// Hiring closes the popup and enters state 1 until a tile is chosen.
		assertEquals(1, map.mapState);
		assertNull(map.popup);
		final int[] tile = freeTile();
		// Places the hire by cursor position and finds it as the employee that was not there
		// before and stands on that tile, coordinates rounded.
		GameCharacter hired = on(() -> {
			Array<GameCharacter> before = player.getEmployees();
			map.tileCursorPosition(tile[0], tile[1]);
			map.placeHiredCharacter();
			for (GameCharacter each : player.getEmployees()) {
				if (!before.contains(each, true) && Math.round(each.x) == tile[0] && Math.round(each.y) == tile[1]) {
					return each;
				}
			}
			return null;
		});
		assertNotNull(hired);
		assertEquals(0, map.mapState);
		assertTrue(hired.jobIs("tester"));
		assertEquals(cv.getWage(), hired.getWage());
		assertFalse(cvs.getAll().contains(cv, true));
	}

	@Test
	public void hireNeedsMoneyLeftAfterDebtForADaysWage() throws Exception {
		final CVCharacter cv = on(() -> level.getCvCharacters().addRandomWithJob((byte) 1, "designer"));
		final long money = on(() -> player.getMoney());
		on(() -> {
			// Leaves money one below a day's wage plus the debt's minus: with money 1000, wage 50
			// and minus 200 it adds 50 - 1 + 200 - 1000 = -751, leaving 249 against the 250
			// needed, so no hire button shows.
			player.addMoney((int) (cv.getWage() - 1 + player.getDebtTotal().getMinus() - money));
			map.openStaffPopup(cv);
			return null;
		});
		assertNull(icon(card(cv), "done"));
		on(() -> {
			// Restores the original money and reopens the popup, after which the hire button must
			// show.
			player.addMoney((int) (money - player.getMoney()));
			map.openStaffPopup(cv);
			return null;
		});
		assertNotNull(icon(card(cv), "done"));
	}

	@Test
	public void headhuntSpendsExperienceAndACvOfTheJobFollows() throws Exception {
		final GameCharacter recruiter = employ("recruiter", (byte) 2);
		on(() -> {
			// Ten experience points; the headhunt below leaves 6, so this request costs 4.
			player.setExperience(10);
			map.openQuickmenu(recruiter, 200, 200);
			return null;
		});
		assertTrue(InGame.click(map.quickmenu.contentTable, T.get("Headhunt")));
		final Job designer = on(() -> {
			// The first SelectBox picks the job, here its last entry, the second the minimum
			// level.
			SelectBox<Job> job = find(map.uiPopupTable, SelectBox.class, 0);
			job.setSelected(job.getItems().get(job.getItems().size - 1));
			SelectBox<Integer> minLevel = find(map.uiPopupTable, SelectBox.class, 1);
			minLevel.setSelected(2);
			return job.getSelected();
		});
		assertTrue(InGame.click(map.uiPopupTable, T.get("DIALOG_BUTTON_OKAY")));
		assertEquals(6, player.getExperience());

		CVCharacter cv = on(() -> {
			Array<CVCharacter> before = level.getCvCharacters().getAll();
			// Runs the level's day change directly with the current date as both arguments; the
			// headhunted CV is the flagged one that was not in the list before.
			level.dayHasChanged(new GameDateTime(MainDateTime.dateTime), new GameDateTime(MainDateTime.dateTime));
			for (CVCharacter each : level.getCvCharacters().getAll()) {
				if (each.isHeadhunted() && !before.contains(each, true)) {
					return each;
				}
			}
			return null;
		});
		assertNotNull(cv);
		assertEquals(designer, cv.occupation.job);
		assertEquals(2, cv.occupation.getLevel());
		// Delivering the CV resets the recruiter's stored target level.
		assertEquals(0, recruiter.getInt("headhunt_target_level", 0));
	}

	@Test
	public void headhuntWithTooLittleExperienceChargesNothing() throws Exception {
		final GameCharacter recruiter = employ("recruiter", (byte) 1);
		on(() -> {
			// With no experience, OK charges nothing, keeps the dialog open and stores no target
			// level; cancel then closes it.
			player.setExperience(0);
			new HeadhuntDialog(map.uiPopupTable, recruiter, map).show();
			return null;
		});
		assertTrue(InGame.click(map.uiPopupTable, T.get("DIALOG_BUTTON_OKAY")));
		assertEquals(0, player.getExperience());
		assertTrue(map.uiPopupTable.hasChildren());
		assertEquals(0, recruiter.getInt("headhunt_target_level", 0));
		assertTrue(InGame.click(map.uiPopupTable, T.get("DIALOG_BUTTON_CANCEL")));
	}

	@Test
	public void staffListFiltersSortsMovesAndFires() throws Exception {
		final GameCharacter worker = employ("engineer", (byte) 1);
		openStaffList(worker);
		// Cleared first; typing into the first TextField then sets the filter through the field
		// itself.
		player.uiVariables.employeeFilterString = "";
		on(() -> {
			find(map.popup.contentTable, TextField.class, 0).setText(worker.name);
			return null;
		});
		GameHarness.frames(2);
		// Names from employ are unique, so any employee whose name does not contain the worker's
		// must have no label.
		for (GameCharacter other : player.getEmployees()) {
			if (!other.name.contains(worker.name)) {
				assertNull(other.name, Popups.label(map.popup.contentTable, other.name));
			}
		}
		assertNotNull(Popups.label(map.popup.contentTable, worker.name));

		tap(icon(map.popup.contentTable, "sort"));
		// The sort quickmenu offers a button per sorter; choosing wage sets the characters'
		// sorter.
		assertTrue(InGame.click(map.quickmenu.contentTable, T.get("POPUP_QUICKMENU_BUTTON_SORT", CharacterSorter.CHARACTER_SORTER_WAGE.toString())));
		assertEquals(CharacterSorter.CHARACTER_SORTER_WAGE, map.gameMap.getCharacters().getSorter());

		tap(icon(row(worker), "menu"));
		assertTrue(InGame.click(map.quickmenu.contentTable, T.get("Move")));
		// Move enters state 2; placing the worker returns to 0 with the worker on the chosen tile.
		assertEquals(2, map.mapState);
		final int[] tile = freeTile();
		assertTrue(on(() -> {
			map.tileCursorPosition(tile[0], tile[1]);
			map.placeMovedCharacter();
			return map.mapState == 0 && Math.round(worker.x) == tile[0] && Math.round(worker.y) == tile[1];
		}));

		openStaffList(worker);
		// The quit icon asks for confirmation; Fire ends the employment.
		tap(icon(row(worker), "employee_quit"));
		assertTrue(InGame.click(map.popup.dialogTable, T.get("Fire")));
		assertFalse(worker.isEmployed());
	}

	@Test
	public void wageDialogPreviewsLoyaltyAndSetsTheWage() throws Exception {
		final GameCharacter worker = employ("designer", (byte) 1);
		openStaffList(worker);
		tap(icon(row(worker), "edit"));
		// The loyalty label is found by its "/cap" suffix, the cap floored to match the shown
		// text.
		final String loyalty = "/" + MathUtils.floor(worker.getStatCap("loyalty"));
		String before = on(() -> loyaltyPreview(loyalty));
		on(() -> {
			// A wage of 0 must change the previewed loyalty before anything is confirmed; 777 is
			// then confirmed and kept.
			find(map.popup.dialogTable, TextField.class, 0).setText("0");
			return null;
		});
		assertNotEquals(before, on(() -> loyaltyPreview(loyalty)));
		on(() -> {
			find(map.popup.dialogTable, TextField.class, 0).setText("777");
			return null;
		});
		assertTrue(InGame.click(map.popup.dialogTable, T.get("DIALOG_BUTTON_OKAY")));
		assertEquals(777, worker.getWage());
	}

	@Test
	public void levelUpAddsALevelAndTheChosenPerk() throws Exception {
		final GameCharacter worker = employ("tester", (byte) 1);
		// Enough experience for the levelup icon to show on the row.
		on(() -> worker.getMainOccupation().addExperience(1000, worker));
		openStaffList(worker);
		tap(icon(row(worker), "levelup"));
		Perk perk = on(() -> {
			SelectBox<Perk> perks = find(map.popup.dialogTable, SelectBox.class, 0);
			// The last offered perk is chosen; confirming raises the level from 1 to 2 and adds
			// that perk.
			perks.setSelectedIndex(perks.getItems().size - 1);
			return perks.getSelected();
		});
		assertTrue(InGame.click(map.popup.dialogTable, T.get("DIALOG_BUTTON_OKAY")));
		assertEquals(2, worker.getMainOccupation().getLevel());
		assertTrue(worker.getPerks().contains(perk, true));
	}

	@Test
	public void personalizationChangesTheBossAndTheCompany() throws Exception {
		final GameCharacter boss = on(() -> player.getEmployeesByJob("boss").first());
		on(() -> {
			map.openQuickmenu(boss, 200, 200);
			return null;
		});
		assertTrue(InGame.click(map.quickmenu.contentTable, T.get("Personalize")));
		assertTrue(map.popup instanceof PersonalizationPopup);
		final boolean male = boss.isMale();
		final int logo = player.logoId;
		// Typed key by key so the fields' own listeners update the boss's and the company's names.
		type(find(map.popup.contentTable, TextField.class, 0), "Pat Boss");
		type(find(map.popup.contentTable, TextField.class, 1), "Pat Works");
		// The character creation buttons with indexes 1 and 2 together must change the logo and
		// the boss's sex.
		tap(on(() -> Popups.image(map.popup.contentTable, UiSkin.atlas.findRegion("character_creation_button", 1))));
		tap(on(() -> Popups.image(map.popup.contentTable, UiSkin.atlas.findRegion("character_creation_button", 2))));
		assertEquals("Pat Boss", boss.name);
		assertEquals("Pat Works", player.name);
		assertNotEquals(logo, player.logoId);
		assertNotEquals(male, boss.isMale());

		Perk old = boss.getPerks().first();
		tap(on(() -> {
			// The perk's edit button, or where the outro words lie over it (placeholder font too
			// big for the columns), a word of the perk: they open the same dialog.
			ImageButton edit = Popups.styled(map.popup.contentTable, "newspaper_edit_button");
			// Candidates are the edit button, tried first, then every actor in the content in tree
			// order; one is taken when it carries the edit button's last listener and a hit test
			// at its centre lands inside it, so a tap there reaches that listener.
			Array<Actor> perk = all(map.popup.contentTable, Actor.class);
			perk.insert(0, edit);
			for (Actor each : perk) {
				Vector2 centre = each.localToStageCoordinates(new Vector2(each.getWidth() / 2, each.getHeight() / 2));
				Actor hit = each.getStage().hit(centre.x, centre.y, true);
				if (each.getListeners().contains(edit.getListeners().peek(), true) && hit != null && hit.isDescendantOf(each)) {
					return each;
				}
			}
			return null;
		}));
		Perk chosen = on(() -> {
			SelectBox<Perk> perks = find(map.popup.dialogTable, SelectBox.class, 0);
			// Picks an index other than the current one, 1 when it is 0 and else 0, so OK must
			// swap the old perk for the chosen one.
			perks.setSelectedIndex(perks.getSelectedIndex() == 0 ? 1 : 0);
			return perks.getSelected();
		});
		assertTrue(InGame.click(map.popup.dialogTable, T.get("OK")));
		assertTrue(boss.getPerks().contains(chosen, true));
		assertFalse(boss.getPerks().contains(old, true));
	}

	// ---------------------------------------------------------------------------------- helpers

	/** A new employee of the player company with the job and level, on a free tile. */
	private GameCharacter employ(final String job, final byte jobLevel) throws Exception {
		final int[] tile = freeTile();
		return on(() -> {
			// Placed on the map's selected story; the name is made unique with the character id so
			// filters and labels match only this one.
			GameCharacter character = map.gameMap.getCharacters().addCharacterFromCV(tile[0], tile[1], map.gameMap.getSelectedStoryNumber(),
					level.getCvCharacters().generateRandomWithJob(jobLevel, job), player);
			character.name = "Staff" + character.getId() + " " + job;
			return character;
		});
	}

	/** The staff tab opened on the character, with only its row listed. */
	private void openStaffList(final GameCharacter character) throws Exception {
		on(() -> {
			// Filter and tab are set before opening so the popup is built on the staff tab with
			// only this row.
			player.uiVariables.employeeFilterString = character.name;
			player.uiVariables.staffPopupSelectedTab = "staff";
			map.openStaffPopup(character);
			return null;
		});
		GameHarness.frames(2);
	}

	private int[] freeTile() throws Exception {
		return on(() -> {
			// Scans from the map's centre towards its far x and y edges, x outer, and takes the
			// first allowed tile with no character on the selected story; null when there is none.
			for (int x = map.gameMap.getWidth() / 2; x < map.gameMap.getWidth(); x++) {
				for (int y = map.gameMap.getHeight() / 2; y < map.gameMap.getHeight(); y++) {
					if (map.isAllowedTileCursorPosition(x, y)
							&& map.gameMap.getCharacters().getAllAtPosition(x, y, map.gameMap.getSelectedStoryNumber()).size == 0) {
						return new int[] {x, y};
					}
				}
			}
			return null;
		});
	}

	/** The shown loyalty, "value/cap". */
	private String loyaltyPreview(String cap) {
		return Popups.label(map.popup.dialogTable, cap).getText().toString();
	}

	/** The staff list's row of the character. */
	private Actor row(final GameCharacter character) throws Exception {
		return on(() -> {
			// Climbs from the name label to the nearest Stack ancestor, which holds the row's
			// buttons.
			Actor row = Popups.label(map.popup.contentTable, character.name);
			while (!(row instanceof Stack)) {
				row = row.getParent();
			}
			return row;
		});
	}

	private Actor card(final CVCharacter cv) throws Exception {
		// CV cards are named "characterStack" plus the CV id.
		return on(() -> map.popup.contentTable.findActor("characterStack" + cv.getId()));
	}

	private static ImageButton icon(final Actor root, final String icon) throws Exception {
		return on(() -> {
			for (ImageButton button : all(root, ImageButton.class)) {
				// Compares drawables by identity, so it relies on the loader returning the same
				// drawable the popup used; the first match in tree order wins, null when none.
				if (button.getStyle().imageUp == IconCategoryLoader.getTextureRegionDrawable(icon)) {
					return button;
				}
			}
			return null;
		});
	}

	private static <A> A find(Actor root, Class<A> type, int index) {
		// The index counts in the order of all: a parent before its children, children in their
		// order.
		return all(root, type).get(index);
	}

	private static <A> Array<A> all(Actor actor, Class<A> type) {
		Array<A> found = new Array<>();
		if (type.isInstance(actor)) {
			found.add(type.cast(actor));
		}
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren()) {
				found.addAll(all(child, type));
			}
		}
		return found;
	}

	/** Clears the field and types the text into it, a key at a time. */
	private static void type(final TextField field, final String text) throws Exception {
		on(() -> {
			field.setText("");
			field.getStage().setKeyboardFocus(field);
			for (char key : text.toCharArray()) {
				// keyTyped goes through the stage to the focused field, as a real keystroke would.
				field.getStage().keyTyped(key);
			}
			return null;
		});
	}

	/**
	 * Scrolls the actor into view, moves the pointer over it as a user does before clicking (the
	 * real cursor too: menus open where it is), then clicks there.
	 */
	private static void tap(final Actor actor) throws Exception {
		assertNotNull(actor);
		// Waits until the popup has slid into place.
		for (int i = 0; i < 100 && on(() -> {
			for (Actor each = actor; each != null; each = each.getParent()) {
				if (each.hasActions()) {
					return true;
				}
			}
			return false;
		}); i++) {
			GameHarness.frames(1);
		}
		on(() -> {
			// Every enclosing ScrollPane, innermost first, scrolls the actor into view;
			// updateVisualScroll jumps there instead of animating.
			for (Actor parent = actor.getParent(); parent != null; parent = parent.getParent()) {
				if (parent instanceof ScrollPane) {
					ScrollPane pane = (ScrollPane) parent;
					pane.validate();
					Vector2 corner = actor.localToAscendantCoordinates(pane.getWidget(), new Vector2());
					pane.scrollTo(corner.x, corner.y, actor.getWidth(), actor.getHeight());
					pane.updateVisualScroll();
				}
			}
			return null;
		});
		// A scroll pane moves its widget to the scrolled place when it is drawn.
		GameHarness.frames(1);
		final Vector2 point = on(() -> {
			// The actor's centre in stage coordinates, converted to screen coordinates, whose y
			// axis runs down.
			Vector2 screen = actor.getStage().stageToScreenCoordinates(
					actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
			Gdx.input.setCursorPosition((int) screen.x, (int) screen.y);
			// Moves the real cursor and reports the move; two frames then pass before the press.
			Gdx.input.getInputProcessor().mouseMoved((int) screen.x, (int) screen.y);
			return screen;
		});
		GameHarness.frames(2);
		on(() -> {
			// Pointer 0 and button 0, the left button, go down and up at the same point as one
			// click; ten frames then let its result settle.
			Gdx.input.getInputProcessor().touchDown((int) point.x, (int) point.y, 0, 0);
			return Gdx.input.getInputProcessor().touchUp((int) point.x, (int) point.y, 0, 0);
		});
		GameHarness.frames(10);
	}

	private static <T> T on(Callable<T> code) throws Exception {
		// Runs the code on the game thread through GameHarness and returns its result.
		return GameHarness.call(code);
	}
}
