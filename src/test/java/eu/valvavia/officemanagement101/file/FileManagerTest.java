/*
 * Tests how FileManager.getFileHandle resolves paths once mods are enabled. Before the tests run,
 * a folder mod with its own copy of data/campaigns/index.json and a zipped mod holding only
 * index.json are written. The harness is then started and the mods are loaded, once for the whole
 * class. The two tests share that loaded state and switch mods on and off through ModsLoader on
 * the game thread. After the tests, the folder mod is disabled and both mods are deleted.
 */
package eu.valvavia.officemanagement101.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.Menus;
import eu.valvavia.officemanagement101.expansions.ModsLoader;

/**
 * Files resolved through enabled mods: a folder mod's copy of a game file, and the entries of a
 * zipped mod.
 */
public class FileManagerTest {
	/**
	 * The game-relative path that the folder mod provides a copy of.
	 */
	private static final String FILE = "data/campaigns/index.json";

	@BeforeClass
	public static void writeMods() throws Exception {
		Menus.write("mods/testfilesmod/index.json", "{\"name\": \"Files test mod\"}");
		Menus.write("mods/testfilesmod/" + FILE, "{}");
		// A campaigns/index.json at the folder mod's root, used by the second test to show that
		// this path is not looked up in the folder mod for the zip's path.
		Menus.write("mods/testfilesmod/campaigns/index.json", "{}");
		Menus.zip("mods/testarchivemod.zip", "index.json", "{\"name\": \"Archive test mod\"}");
		GameHarness.start();
		GameHarness.run(ModsLoader::load);
	}

	@AfterClass
	public static void deleteMods() throws Exception {
		GameHarness.run(() -> ModsLoader.disableMod("testfilesmod"));
		Menus.delete("mods/testfilesmod", "mods/testarchivemod.zip");
	}

	@Test
	public void anEnabledModsFileTakesPrecedence() throws Exception {
		// The path is checked three times: with the mod off it is the plain path, with the mod on
		// it carries the mod's prefix, and with the mod off again it is plain once more.
		assertEquals(FILE, GameHarness.call(() -> FileManager.getFileHandle(FILE).path()));
		GameHarness.run(() -> ModsLoader.enableMod("testfilesmod"));
		assertEquals("mods/testfilesmod/" + FILE, GameHarness.call(() -> FileManager.getFileHandle(FILE).path()));
		GameHarness.run(() -> ModsLoader.disableMod("testfilesmod"));
		assertEquals(FILE, GameHarness.call(() -> FileManager.getFileHandle(FILE).path()));
	}

	@Test
	public void aZippedModsPathIsNotFilledFromAnotherMod() throws Exception {
		GameHarness.run(() -> {
			ModsLoader.enableMod("testfilesmod");
			ModsLoader.enableMod("testarchivemod");
		});
		// Entries inside an archive are addressed as <archive path>:<entry path>.
		assertTrue(GameHarness.call(() -> FileManager.getFileHandle("mods/testarchivemod.zip:index.json").exists()));
		// The zip has no campaigns/index.json. The enabled folder mod has a file at that relative
		// path, yet the handle still does not exist.
		assertFalse(GameHarness.call(() -> FileManager.getFileHandle("mods/testarchivemod.zip:campaigns/index.json").exists()));
		// An entry at the archive's root has its siblings there too.
		assertEquals("mods/testarchivemod.zip:other.json",
				GameHarness.call(() -> FileManager.getFileHandle("mods/testarchivemod.zip:index.json").sibling("other.json").path()));
	}
}
