/*
 * Tests choosing a language in the settings. A mod supplies a locales.json listing German, plus a
 * default and a German text file, so the language menu offers "Deutsch". The first test picks
 * German, confirms and checks the settings file. It then acts out a next start by reloading
 * Settings and rebuilding T, and expects the German text. The second test asks for a locale that
 * has no text files and expects English back.
 */
package eu.valvavia.officemanagement101.i18n;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Locale;

import org.ini4j.Wini;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.Menus;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.expansions.ModsLoader;
import eu.valvavia.officemanagement101.settings.Settings;

/**
 * Choosing a language in the settings; the second language (German) comes from a mod's i18n files.
 */
public class TTest {
	@BeforeClass
	public static void writeMod() throws Exception {
		Menus.write("mods/testlanguagemod/index.json", "{\"name\": \"Language test mod\"}");
		Menus.write("mods/testlanguagemod/i18n/locales.json", "[{\"language\": \"de\"}]");
		// The default-language file gives MENU_SETTINGS_LANGUAGE the text "Language", which the
		// test later clicks by that text.
		Menus.write("mods/testlanguagemod/i18n/testlanguagemod.properties", "MENU_SETTINGS_LANGUAGE=Language\n");
		Menus.write("mods/testlanguagemod/i18n/testlanguagemod_de.properties", "MENU_SETTINGS_LANGUAGE=Sprache\n");
	}

	@AfterClass
	public static void deleteMod() {
		Menus.delete("mods/testlanguagemod");
	}

	@Test
	public void chosenLanguageIsSavedAndAppliedAtTheNextStart() throws Exception {
		OfficeManagement101 program = GameHarness.start();
		GameHarness.run(() -> {
			ModsLoader.load();
			ModsLoader.enableMod("testlanguagemod");
			// T is rebuilt after the mod is enabled, so the mod's texts are among those loaded.
			new T();
		});
		Menus.title(program);
		Menus.click(T.get("MENU_MAIN_SETTINGS"));
		Menus.click("Language");
		Menus.click("Deutsch");
		Menus.confirm(T.get("MENU_LANGUAGE_SETTINGS_TITLE"));
		Menus.label(T.get("MAIN_MENU_DIALOG_SETTINGS_SAVED"));
		// The chosen language is stored under Settings.SECTION with the key "language".
		assertEquals("de", new Wini(new File(Settings.FILENAME)).get(Settings.SECTION, "language"));

		// The next start reads the settings and then the texts of the chosen language.
		GameHarness.run(() -> {
			// Settings must be loaded before T is rebuilt, so that T picks up the saved language.
			Settings.load();
			new T();
		});
		assertEquals("de", T.getLocale().getLanguage());
		Menus.title(program);
		Menus.click(T.get("MENU_MAIN_SETTINGS"));
		Menus.label("Sprache");
	}

	@Test
	public void aLanguageWithoutFilesFallsBackToEnglish() throws Exception {
		GameHarness.start();
		// setLocale returns the locale it ends up using; for fi_FI that is expected to be English.
		assertEquals(Locale.ENGLISH, GameHarness.call(() -> T.setLocale("fi_FI")));
	}
}
