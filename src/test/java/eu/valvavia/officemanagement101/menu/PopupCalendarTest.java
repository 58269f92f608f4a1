/*
 * Opens the calendar by clicking the HUD label that shows today's short date, then checks its
 * season title, paging between seasons and fast-forwarding. Expected titles come from the same
 * T.get key and from GameDate values computed on the game thread. The fast-forward is confirmed
 * through the calendar's dialog and awaited by polling the main date.
 */
package eu.valvavia.officemanagement101.menu;

import static eu.valvavia.officemanagement101.Popups.click;
import static eu.valvavia.officemanagement101.Popups.label;
import static eu.valvavia.officemanagement101.Popups.on;
import static eu.valvavia.officemanagement101.Popups.shows;
import static eu.valvavia.officemanagement101.Popups.styled;
import static eu.valvavia.officemanagement101.Popups.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.datetime.GameDate;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.MapScreen;

/**
 * The calendar in the running game: opened from the HUD date, it browses the seasons and
 * fast-forwards the game to a later day of the season (and to no earlier one).
 */
public class PopupCalendarTest {

	private static String title(GameDate season) {
		return T.get("POPUP_CALENDAR_TITLE", season.getSeason(), season.getYearNumber());
	}

	@Test
	public void theHudDateOpensTheCalendarWhichBrowsesSeasonsAndFastForwardsToADay() throws Exception {
		final MapScreen map = InGame.start();
		final GameDate today = on(() -> new GameDate(MainDateTime.dateTime));
		// A copy moved on one season gives the title the right arrow should show.
		final GameDate nextSeason = new GameDate(today);
		nextSeason.addSeason();
		click(on(() -> label(map.uiPopupTable.getStage().getRoot(), MainDateTime.dateTime.getShortDate())));
		assertTrue(map.popup instanceof PopupCalendar);
		final PopupCalendar calendar = (PopupCalendar) map.popup;
		assertTrue(on(() -> shows(calendar.mainWindow, title(today))));

		// The arrow buttons are found by their style names.
		click(on(() -> styled(calendar.mainWindow, "newspaper_right_arrow")));
		assertTrue(on(() -> shows(calendar.mainWindow, title(nextSeason))));
		click(on(() -> styled(calendar.mainWindow, "newspaper_left_arrow")));
		assertTrue(on(() -> shows(calendar.mainWindow, title(today))));

		// Two days ahead: day 5 gives target 7; the day button is found by that number as text.
		final int target = today.day + 2;
		assertTrue(InGame.click(calendar.getContentTable(), Integer.toString(target)));
		// The OK of the confirm dialog starts the fast-forward; up to 60 is allowed for the date
		// to reach the target.
		assertTrue(InGame.click(calendar.dialogTable, T.get("DIALOG_BUTTON_OKAY")));
		assertTrue(until(() -> MainDateTime.dateTime.day == target, 60));

		// A day already past offers no fast-forward.
		assertTrue(InGame.click(calendar.getContentTable(), Integer.toString(today.day)));
		assertFalse(on(() -> calendar.dialogTable.hasChildren()));
		assertEquals(target, MainDateTime.dateTime.day);
	}
}
