/*
 * Checks SaveLoad's rules without a running game: the characters the two file-name filters accept,
 * the refusal of saves whose version code is below MIN_VERSION, and the trimming of autosaves to
 * Settings.autosaveCount. startGdx builds a headless libGDX application and the log, file,
 * translation and save singletons once per class, and emptySavesFolder clears the saves folder
 * before each test so that counts of listed saves hold. withVersion rewrites a save's header to
 * make a file look older than it is.
 */
package eu.valvavia.officemanagement101.saving;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.files.FileHandle;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.Version;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.settings.Settings;

/**
 * The rules the save and load menus rest on: what a typed file name may hold, which saves are too
 * old to list or load, and which autosaves are kept.
 */
public class SaveLoadRulesTest {
	@BeforeClass
	public static void startGdx() throws Exception {
		// Set before any singleton is built, so any path they derive from the home directory lies
		// in a new temporary folder.
		System.setProperty("user.home", Files.createTempDirectory("om101-saves").toString());
		new HeadlessApplication(new ApplicationAdapter() {
		});
		new Log();
		new FileManager();
		new T();
		new SaveLoad();
	}

	@Before
	public void emptySavesFolder() {
		for (FileHandle file : Settings.getSavesDir().list()) {
			file.delete();
		}
	}

	@Test
	public void fileNameFiltersKeepPathsOut() {
		for (char c : "aZ09_- ".toCharArray()) {
			assertTrue(SaveLoad.FILENAME_FILTER.acceptChar(null, c));
			assertTrue(SaveLoad.DEBUG_FILENAME_FILTER.acceptChar(null, c));
		}
		assertTrue(SaveLoad.FILENAME_FILTER.acceptChar(null, '!'));
		// The plain filter refuses '.', the debug filter accepts it; both refuse the path and
		// reserved characters checked next.
		assertFalse(SaveLoad.FILENAME_FILTER.acceptChar(null, '.'));
		assertTrue(SaveLoad.DEBUG_FILENAME_FILTER.acceptChar(null, '.'));
		for (char c : "/\\:*?\"<>|".toCharArray()) {
			assertFalse(SaveLoad.FILENAME_FILTER.acceptChar(null, c));
			assertFalse(SaveLoad.DEBUG_FILENAME_FILTER.acceptChar(null, c));
		}
	}

	@Test
	public void savesBelowTheMinimumVersionAreNeitherListedNorLoaded() {
		assertTrue(SaveLoad.save("body", "current", "current"));
		// MIN_VERSION itself is the lowest code still listed and loaded, and one below it is
		// refused, as the next lines check.
		withVersion("current", "oldest kept", SaveLoad.MIN_VERSION);
		withVersion("current", "too old", SaveLoad.MIN_VERSION - 1);
		assertTrue(Arrays.asList(SaveLoad.getSaveNames(true)).contains("oldest kept"));
		assertFalse(Arrays.asList(SaveLoad.getSaveNames(true)).contains("too old"));
		// A refused load returns null and leaves the translated old-save message in
		// loadingErrorMessage.
		assertEquals(null, SaveLoad.load(String.class, "too old"));
		assertEquals(T.get("ERROR_OLD_SAVE_GAME"), SaveLoad.loadingErrorMessage);
	}

	@Test
	public void excessAutosavesAreDeletedOldestFirst() throws Exception {
		for (int i = 1; i <= 4; i++) {
			assertTrue(SaveLoad.save("game", SaveLoad.AUTOSAVE_FILENAME + "_" + i, "autosave"));
			// The pause gives each autosave a later time than the one before, so the oldest can be
			// told apart when excess ones are deleted.
			Thread.sleep(5);
		}
		assertTrue(SaveLoad.save("game", "my save", "my save"));
		Settings.autosaveCount = 0;
		// With a count of 0 nothing is deleted, and all five saves stay listed.
		SaveLoad.deleteExcessAutosaves();
		assertEquals(5, SaveLoad.getSaveNames(true).length);
		Settings.autosaveCount = 2;
		SaveLoad.deleteExcessAutosaves();
		String[] names = SaveLoad.getSaveNames(true);
		Arrays.sort(names);
		// With a count of 2 the two oldest autosaves, 1 and 2, go, and "my save" stays because
		// only autosaves are trimmed.
		assertArrayEquals(new String[] { "autosave_3", "autosave_4", "my save" }, names);
	}

	/** Copies a save under another name with its version code replaced. */
	private static void withVersion(String from, String to, int versionCode) {
		FileHandle dir = Settings.getSavesDir();
		Input input = new Input(dir.child(from + SaveLoad.FILE_EXTENSION).readBytes());
		// The header is a string followed by a variable-length int; reading both leaves the input
		// at the body, so only the header is replaced.
		input.readString();
		input.readInt(true);
		Output output = new Output(dir.child(to + SaveLoad.FILE_EXTENSION).write(false));
		output.writeString(Version.name);
		output.writeInt(versionCode, true);
		// Limit minus position is the number of bytes left after the header, copied unchanged.
		output.writeBytes(input.readBytes(input.limit() - input.position()));
		output.close();
	}
}
