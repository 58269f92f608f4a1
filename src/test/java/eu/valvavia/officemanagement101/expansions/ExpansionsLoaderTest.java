/*
 * Tests that campaigns from three sources reach the new game list, and that an expansion can be
 * switched off in its settings menu. The content is written once before all tests: an expansion
 * folder, a zipped mod and a loose campaign folder. It is deleted after the tests. Each test
 * starts the program, loads both loaders and enables the mod and the expansion on the game thread,
 * then walks the menus through the Menus helpers. Every campaign file carries the running game's
 * version through GAME.
 */
package eu.valvavia.officemanagement101.expansions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.ini4j.Wini;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.Menus;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.Version;
import eu.valvavia.officemanagement101.campaign.Campaign;
import eu.valvavia.officemanagement101.campaign.CampaignLoader;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.ui.RadioListTable;

/**
 * An expansion in expansions/ beside the game, and campaigns from it, from a zipped mod and from
 * campaigns/ beside the game.
 */
public class ExpansionsLoaderTest {
	/**
	 * A JSON fragment, spliced into each campaign file, that declares Version.version as the
	 * campaign's game_version.
	 */
	private static final String GAME = "\"game_version\": \"" + Version.version + "\"";

	@BeforeClass
	public static void writeContent() throws Exception {
		Menus.write("expansions/testexpansion/index.json", "{\"name\": \"Test expansion\", \"description\": \"Of the tests\"}");
		Menus.write("expansions/testexpansion/campaigns/index.json", "{\"testexpansioncampaign\": {}}");
		Menus.write("expansions/testexpansion/campaigns/testexpansioncampaign/testexpansioncampaign.campaign.json",
				"{" + GAME + ", \"name\": \"Campaign of the expansion\"}");
		// Menus.zip takes the archive path and then pairs of entry name and content: here three
		// entries, which mirror the expansion's folder layout.
		Menus.zip("mods/testcampaignmod.zip", "index.json", "{\"name\": \"Campaign test mod\"}",
				"campaigns/index.json", "{\"testmodcampaign\": {}}",
				"campaigns/testmodcampaign/testmodcampaign.campaign.json", "{" + GAME + ", \"name\": \"Campaign of the mod\"}");
		// Unlike the expansion and the mod, this campaign has no index.json listing it.
		Menus.write("campaigns/testcampaign/testcampaign.campaign.json", "{" + GAME + ", \"name\": \"Campaign beside the game\"}");
	}

	@AfterClass
	public static void deleteContent() {
		// Removes the three top-level items written above.
		Menus.delete("expansions/testexpansion", "mods/testcampaignmod.zip", "campaigns/testcampaign");
	}

	private static OfficeManagement101 start() throws Exception {
		OfficeManagement101 program = GameHarness.start();
		// Both loaders run before the enable calls, and all four steps share one game-thread call.
		GameHarness.run(() -> {
			ExpansionsLoader.load();
			ModsLoader.load();
			ModsLoader.enableMod("testcampaignmod");
			ExpansionsLoader.enableExpansion("testexpansion");
		});
		Menus.title(program);
		return program;
	}

	@Test
	public void campaignsOfExpansionsModsAndTheCampaignsFolderAreInTheNewGameList() throws Exception {
		start();
		Menus.click(T.get("MENU_MAIN_NEW_GAME"));
		Menus.label("Campaign of the expansion");
		// A campaign from an expansion or a mod is followed by a label built from that source's
		// name.
		Menus.label(T.get("MENU_NEW_GAME_EXPANSION_STRING", "Test expansion"));
		Menus.label("Campaign of the mod");
		Menus.label(T.get("MENU_NEW_GAME_MOD_STRING", "Campaign test mod"));
		Menus.label("Campaign beside the game");
	}

	@Test
	public void expansionIsListedAndSwitchedOff() throws Exception {
		start();
		Menus.click(T.get("MENU_MAIN_SETTINGS"));
		Menus.click(T.get("MENU_SETTINGS_EXPANSIONS"));
		// The expansion's index.json gives no version, yet the label is expected to show 1.0.0.
		Menus.label(T.get("MENU_EXPANSIONS_SETTINGS_EXPANSION_STRING", "Test expansion", "1.0.0"));
		// The row is found by its actor name, expansionRadioListTable_<id>. It starts at selection
		// 1 after enableExpansion, and selection 0 is the switched-off choice the test confirms.
		@SuppressWarnings("unchecked")
		final RadioListTable<Integer> row = GameHarness.call(
				() -> (RadioListTable<Integer>) Menus.stage().getRoot().findActor("expansionRadioListTable_testexpansion"));
		assertEquals(1, (int) row.getSelected());
		GameHarness.run(() -> row.setSelected(0));
		Menus.confirm(T.get("MENU_EXPANSIONS_SETTINGS_TITLE"));
		Menus.label(T.get("MAIN_MENU_DIALOG_SETTINGS_SAVED"));

		// Switching off is checked in three places: the loader, the expansion_<id> section of the
		// settings file, and the absence of any loaded campaign that names an expansion.
		assertFalse(ExpansionsLoader.isExpansionEnabled("testexpansion"));
		assertEquals("false", new Wini(new File(Settings.FILENAME)).get("expansion_testexpansion", "enabled"));
		for (Campaign campaign : GameHarness.call(CampaignLoader::getAll)) {
			assertNull(campaign.getExpansionId());
		}
	}
}
