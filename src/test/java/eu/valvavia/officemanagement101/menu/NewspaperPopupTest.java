/*
 * Drives newspaper popups in a started game, with every game call made on the game thread and
 * popups awaited by polling with until and on. Settings.pauseGameOnNewspaper is a static flag: the
 * first test sets it, then turns it off through the popup's pause icon and checks that a later
 * edition opens without pausing. Time state 1 is what the pause produces, and state 0 before it
 * must stay 0 once the flag is off.
 */
package eu.valvavia.officemanagement101.menu;

import static eu.valvavia.officemanagement101.Popups.click;
import static eu.valvavia.officemanagement101.Popups.icon;
import static eu.valvavia.officemanagement101.Popups.on;
import static eu.valvavia.officemanagement101.Popups.shows;
import static eu.valvavia.officemanagement101.Popups.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.newspaper.Newspaper;
import eu.valvavia.officemanagement101.settings.Settings;

/**
 * Newspapers in the running game: the campaign's first edition arrives with the next day and opens
 * by itself, its pages are turned, and its pause toggle decides whether a new edition pauses. The
 * campaign's edition comes first, before other days pass.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewspaperPopupTest {

	@Test
	public void theCampaignsFirstEditionArrivesNextDayItsPagesAreReadAndItsToggleStopsThePause() throws Exception {
		final MapScreen map = InGame.start();
		GameHarness.run(() -> {
			Settings.pauseGameOnNewspaper = true;
			// Time state 0 before the skip, so the change to 1 asserted below can only come from
			// the popup's pause.
			map.setTimeState((byte) 0);
			map.skipDay();
		});
		assertTrue(until(() -> map.popup instanceof NewspaperPopup, 60));
		// The campaign's first edition; once it has been opened it no longer counts as new.
		final Newspaper edition = map.campaign.getCurrentLevel().getAllNewspapers().first();
		assertEquals(1, map.timeState);
		assertFalse(edition.isNew());
		assertTrue(on(() -> shows(map.popup.contentTable, "district")));

		// The first page shows "district" and the second "partners"; paging back must restore the
		// first.
		assertTrue(InGame.click(map.popup.contentTable, T.get("POPUP_NEWSPAPER_NEXT_PAGE_BUTTON")));
		assertTrue(on(() -> shows(map.popup.contentTable, "partners") && !shows(map.popup.contentTable, "district")));
		assertTrue(InGame.click(map.popup.contentTable, T.get("POPUP_NEWSPAPER_PREVIOUS_PAGE_BUTTON")));
		assertTrue(on(() -> shows(map.popup.contentTable, "district")));

		// The pause icon writes the global setting, so the extra edition below must open while
		// time state stays 0.
		click(on(() -> icon(map.popup.contentTable, "pause")));
		assertFalse(Settings.pauseGameOnNewspaper);
		GameHarness.run(() -> {
			map.popup.close();
			map.setTimeState((byte) 0);
			// Added with a null date, the edition is expected to open at once; its text holds
			// "Late".
			map.campaign.getCurrentLevel().addNewspaper(null, "Extra", "Late news", new Object[0]);
		});
		assertTrue(until(() -> map.popup instanceof NewspaperPopup && shows(map.popup.contentTable, "Late"), 10));
		assertEquals(0, map.timeState);
	}

	@Test
	public void theNextEditionDatedTomorrowOpensOnlyWhenThatDayComes() throws Exception {
		final MapScreen map = InGame.start();
		// Closes any open popup first, so only this edition could open during the 90 frames.
		final Newspaper edition = on(() -> {
			if (map.popup != null) {
				map.popup.close();
			}
			GameDateTime tomorrow = new GameDateTime(MainDateTime.dateTime);
			tomorrow.addDay();
			return map.campaign.getCurrentLevel().addNewspaper(tomorrow, "Tomorrow", "Future news", new Object[0]);
		});
		// Within the same day the future edition stays new and opens no popup.
		GameHarness.frames(90);
		assertTrue(edition.isNew());
		assertFalse(map.popup instanceof NewspaperPopup);
		GameHarness.run(() -> map.skipDay());
		// Another edition of that day may open first; closed, it makes way for this one.
		assertTrue(until(() -> {
			// Closes popups that show while this edition is still new, i.e. another edition of the
			// day; the check passes once this one has been opened and its popup shows.
			if (map.popup instanceof NewspaperPopup && edition.isNew()) {
				map.popup.close();
			}
			return !edition.isNew() && map.popup instanceof NewspaperPopup;
		}, 60));
	}
}
