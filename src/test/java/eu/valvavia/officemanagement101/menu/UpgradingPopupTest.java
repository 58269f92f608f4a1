package eu.valvavia.officemanagement101.menu;

import static eu.valvavia.officemanagement101.Popups.click;
import static eu.valvavia.officemanagement101.Popups.icon;
import static eu.valvavia.officemanagement101.Popups.image;
import static eu.valvavia.officemanagement101.Popups.on;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.room.FurnitureBase;
import eu.valvavia.officemanagement101.room.RoomBase;
import eu.valvavia.officemanagement101.upgrade.Upgrade;
import eu.valvavia.officemanagement101.upgrade.UpgradeLoader;

/**
 * Upgrades in the running game: the furniture popup's unlock button opens the upgrades, one is
 * unlocked with experience and makes its room buildable or its furniture level buyable, and one whose
 * prerequisite is missing stays locked.
 */
public class UpgradingPopupTest {

	@Test
	public void anUpgradeIsUnlockedWithExperienceAndOneWithoutItsPrerequisiteIsNot() throws Exception {
		final MapScreen map = InGame.start();
		final Company player = map.getPlayerCompany();
		final UpgradeLoader upgrades = map.campaign.getCurrentLevel().getUpgrades();
		final Upgrade lab = upgrades.getUpgrade("rooms", "lab");
		final RoomBase labRoom = map.gameMap.getRoomsLoader().get("lab");
		assertFalse(on(() -> player.getBuildableRooms().contains(labRoom, true)));
		on(() -> {
			player.setExperience(lab.getExperienceCost() + 50);
			return null;
		});
		click(on(() -> icon(map.uiPopupTable.getStage().getRoot(), "furniture")));
		click(on(() -> icon(map.popup.contentTable, "unlock")));
		assertTrue(map.popup instanceof UpgradingPopup);

		click(on(() -> image(map.popup.contentTable, lab.getIconTexture())));
		assertTrue(InGame.click(map.popup.dialogTable, T.get("POPUP_UPGRADE_UNLOCK_BUTTON")));
		assertTrue(player.hasUpgrade(lab));
		assertTrue(on(() -> player.getBuildableRooms().contains(labRoom, true)));
		assertEquals(50, player.getExperience());

		// Enough experience, but the conference room needs the lab and the best furniture needs the
		// good furniture.
		Upgrade best = upgrades.getUpgrade("furniture", "furniture4");
		on(() -> {
			player.setExperience(1000);
			return null;
		});
		assertFalse(on(() -> player.addUpgrade(best)));
		assertTrue(on(() -> player.addUpgrade("rooms", "conference")));
		assertEquals(1000 - upgrades.getUpgrade("rooms", "conference").getExperienceCost(), player.getExperience());

		// The better furniture unlocks the level 2 furniture, locked until then.
		final FurnitureBase clock = map.gameMap.getFurniture().getFurnitureBase("objects", "wall_clock");
		assertEquals(2, clock.level);
		assertEquals(1, player.getMaxFurnitureLevel());
		assertTrue(on(() -> player.addUpgrade("furniture", "furniture1") && player.addUpgrade("furniture", "furniture2")));
		assertEquals(2, player.getMaxFurnitureLevel());
	}
}
