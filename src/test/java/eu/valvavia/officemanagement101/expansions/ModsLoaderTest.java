/*
 * Tests the mods settings menu against three mods written beside the game. The first is a folder
 * mod with version 2.0.0 and a text file. The second is a zipped mod that asks for an asset
 * reload. The third needs a game version code one above the running game's. The test enables the
 * first two through their rows, confirms, and waits until the program has replaced its screen with
 * a new MenuScreen. It then checks the loader and the settings file, and checks that once T is
 * rebuilt the mods' texts replace the game's own for the keys they define. Finally it switches the
 * zip mod off again through the same confirm-and-reload path.
 */
package eu.valvavia.officemanagement101.expansions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.ini4j.Wini;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.Screen;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.Menus;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.Version;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.screen.MenuScreen;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.ui.RadioListTable;

/**
 * Mods in mods/ beside the game: a folder, a zip that needs an asset reload, and one that needs a
 * newer game.
 */
public class ModsLoaderTest {
	@BeforeClass
	public static void writeMods() throws Exception {
		Menus.write("mods/testfoldermod/index.json", "{\"name\": \"Folder test mod\", \"version\": \"2.0.0\"}");
		Menus.write("mods/testfoldermod/i18n/testfoldermod.properties", "MENU_MAIN_SETTINGS=Settings of the folder mod\n");
		// The zip mod's index.json gives no version, and its label later expects 1.0.0.
		Menus.zip("mods/testzipmod.zip", "index.json", "{\"name\": \"Zip test mod\", \"requires_asset_reload\": true}",
				"i18n/testzipmod.properties", "MENU_SETTINGS_MODS=Mods of the zip mod\n");
		// One above the running game's versionCode, so this mod's requirement is not met.
		Menus.write("mods/testnewermod/index.json",
				"{\"name\": \"Newer test mod\", \"min_game_version_code\": " + (Version.versionCode + 1) + "}");
	}

	@AfterClass
	public static void deleteMods() {
		Menus.delete("mods/testfoldermod", "mods/testzipmod.zip", "mods/testnewermod");
	}

	@SuppressWarnings("unchecked")
	private static RadioListTable<Integer> row(String id) {
		// Rows are found by the actor name modRadioListTable_<id>; selection 1 enables a mod and
		// selection 0 disables it.
		return (RadioListTable<Integer>) Menus.stage().getRoot().findActor("modRadioListTable_" + id);
	}

	/** Confirms the mods menu and waits until the program has gone back to a new title screen. */
	private static void confirmAndReload(final OfficeManagement101 program) throws Exception {
		// The current screen is captured first. The loop then polls on the game thread every 100
		// ms, for at most 20 seconds, until a different screen object is shown. The assertion
		// fails if time ran out or the new screen is not a MenuScreen.
		final Screen before = GameHarness.call(() -> program.screen);
		Menus.confirm(T.get("MENU_MODS_SETTINGS_TITLE"));
		long end = System.currentTimeMillis() + 20000;
		while (GameHarness.call(() -> program.screen == before) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(GameHarness.call(() -> program.screen != before && program.screen instanceof MenuScreen));
	}

	@Test
	public void modsAreListedSwitchedAndTheirTextsTakePrecedence() throws Exception {
		final OfficeManagement101 program = GameHarness.start();
		GameHarness.run(ModsLoader::load);
		Menus.title(program);
		Menus.click(T.get("MENU_MAIN_SETTINGS"));
		Menus.click(T.get("MENU_SETTINGS_MODS"));
		Menus.label(T.get("MENU_MODS_SETTINGS_MODS_STRING", "Folder test mod", "2.0.0"));
		Menus.label(T.get("MENU_MODS_SETTINGS_MODS_STRING", "Zip test mod", "1.0.0"));
		Menus.label(T.get("MENU_MODS_SETTINGS_MODS_STRING", "Newer test mod", "1.0.0"));
		// The mod that needs a newer game offers no choice, only the warning.
		Menus.label(T.get("MENU_MODS_SETTINGS_MODS_VERSION_CONFLICT_LABEL"));
		// A count of zero means the row offers no options to select.
		assertEquals(0, (int) GameHarness.call(() -> row("testnewermod").getObjectCount()));

		GameHarness.run(() -> {
			row("testfoldermod").setSelected(1);
			row("testzipmod").setSelected(1);
		});
		confirmAndReload(program);
		assertTrue(ModsLoader.isModEnabled("testfoldermod") && ModsLoader.isModEnabled("testzipmod"));
		assertEquals("true", new Wini(new File(Settings.FILENAME)).get("mod_testzipmod", "enabled"));
		// Enabling the incompatible mod directly is refused, as the next assertion expects.
		GameHarness.run(() -> ModsLoader.enableMod("testnewermod"));
		assertFalse(ModsLoader.isModEnabled("testnewermod"));

		// At the next start the enabled mods' texts, from the folder and from the zip, come first.
		GameHarness.run(() -> new T());
		Menus.title(program);
		Menus.click("Settings of the folder mod");
		Menus.click("Mods of the zip mod");
		Menus.label(T.get("MENU_MODS_SETTINGS_TITLE"));
		// Switching only the zip mod off leaves the folder mod enabled, as the two assertions
		// after the reload check.
		GameHarness.run(() -> row("testzipmod").setSelected(0));
		confirmAndReload(program);
		assertFalse(ModsLoader.isModEnabled("testzipmod"));
		assertTrue(ModsLoader.isModEnabled("testfoldermod"));
	}
}
