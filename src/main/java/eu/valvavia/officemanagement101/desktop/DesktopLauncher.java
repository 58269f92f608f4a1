/*
 * Starts the desktop game. It builds an LWJGL window configuration from built-in defaults and
 * overrides them from the om101 section of settings.ini when that file can be read. It then
 * launches the game with desktop display, debug console and Steam integration objects, plus the
 * session, news and feedback file names. If opening the audio device throws, it disables audio and
 * launches a second time.
 */
package eu.valvavia.officemanagement101.desktop;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.desktop.debug.DesktopDebugConsole;
import eu.valvavia.officemanagement101.desktop.integrations.SteamIntegrationManager;

import java.io.File;
import java.io.IOException;

import org.ini4j.InvalidFileFormatException;
import org.ini4j.Wini;
import org.lwjgl.openal.OpenALException;

public class DesktopLauncher {
	public static void main(String[] commandLineArguments) {
		LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
		cfg.width = 640;
		cfg.height = 480;
		cfg.foregroundFPS = 60;
		cfg.vSyncEnabled = true;

		// Only a screen width or height entry sets this. Vsync, FPS limit and URL entries do not
		// count, so a file holding only those still falls back to the desktop display mode below.
		boolean settingsFound = false;
		// The news feed and feedback API addresses; settings.ini may point them at other servers.
		String newsUrl = "http://news.example/feed/alpha-demo";
		String feedbackUrl = "https://api.example/v1";
		try {
			Wini ini;
			ini = new Wini(new File("settings.ini"));

			Integer width = ini.get("om101", "screenWidth", Integer.class);
			if (width != null) {
				cfg.width = (int) (width);
				settingsFound = true;
			}
			Integer height = ini.get("om101", "screenHeight", Integer.class);
			if (height != null) {
				cfg.height = (int) (height);
				settingsFound = true;
			}

			Boolean vsync = ini.get("om101", "vsync", Boolean.class);
			if (vsync != null) {
				cfg.vSyncEnabled = vsync.booleanValue();
			}

			// Each URL keeps its built-in value unless its key is present in the file.
			newsUrl = ini.get("om101", "newsUrl") != null ? ini.get("om101", "newsUrl") : newsUrl;
			feedbackUrl = ini.get("om101", "feedbackUrl") != null ? ini.get("om101", "feedbackUrl") : feedbackUrl;

			Integer fpsLimit = ini.get("om101", "fpsLimit", Integer.class);
			if (fpsLimit != null) {
				cfg.foregroundFPS = fpsLimit;
			}

		} catch (InvalidFileFormatException ex) {

		} catch (IOException e2) {

		}

		// A missing or malformed settings.ini ends in the empty catches above before any key is
		// read. settingsFound then stays false, and the window takes the desktop display mode's
		// size instead of 640x480.
		if (!settingsFound) {
			cfg.setFromDisplayMode(LwjglApplicationConfiguration.getDesktopDisplayMode());
		}

		cfg.title = "Office Management 101";
		cfg.resizable = false;
		cfg.allowSoftwareMode = true;
		// The launcher icon comes in three sizes of internal asset; the debug console also reads
		// the 16-pixel one as its window icon.
		cfg.addIcon("data/om101_launcher128.png", Files.FileType.Internal);
		cfg.addIcon("data/om101_launcher32.png", Files.FileType.Internal);
		cfg.addIcon("data/om101_launcher16.png", Files.FileType.Internal);

		try {
			new LwjglApplication(new OfficeManagement101(commandLineArguments, new DesktopDisplayWrapper(),
					new DesktopDebugConsole(), "OfficeManagement101session.xml", new SteamIntegrationManager(),
					newsUrl, "OfficeManagement101news.xml",
					feedbackUrl, "OfficeManagement101feedback.xml"), cfg);

		} catch (OpenALException exeption) {
			System.out.println("Error initializing the audio device!");
			// The flag is static on the configuration class, so it also applies to the retry
			// below. The retry builds a new game object with an extra false argument and the same
			// configuration.
			LwjglApplicationConfiguration.disableAudio = true;

			new LwjglApplication(new OfficeManagement101(commandLineArguments, new DesktopDisplayWrapper(),
					new DesktopDebugConsole(), "OfficeManagement101session.xml", new SteamIntegrationManager(),
					newsUrl, "OfficeManagement101news.xml",
					feedbackUrl, "OfficeManagement101feedback.xml", false), cfg);

		}
	}
}
