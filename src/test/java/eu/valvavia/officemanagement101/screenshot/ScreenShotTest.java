/*
 * Tests both screenshot paths by sending input straight to the current input processor and looking
 * for the one PNG that appears in Settings.getFilesDir. pngs lists the PNGs before an action, and
 * newPng compares the list afterwards and fails unless exactly one file is new, so screenshots
 * left from earlier runs do no harm. The first test presses the screenshot key on whatever screen
 * shows first; the second uses map state 7 on a game map.
 */
package eu.valvavia.officemanagement101.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.screen.MenuScreen;
import eu.valvavia.officemanagement101.settings.Settings;

public class ScreenShotTest {
	/** The screenshot control (F12) on the shown screen writes the whole screen as a PNG. */
	@Test
	public void screenshotControlWritesTheScreen() throws Exception {
		OfficeManagement101 program = GameHarness.start();
		// The program may already be on the map; otherwise the test waits for the title menu
		// before pressing the key.
		if (!(program.screen instanceof MapScreen)) {
			InGame.waitFor(program, MenuScreen.class);
		}
		// A few frames are rendered so the screen has been drawn before it is captured.
		GameHarness.frames(3);
		List<FileHandle> before = pngs();
		GameHarness.run(() -> {
			Gdx.input.getInputProcessor().keyDown(Input.Keys.F12);
			Gdx.input.getInputProcessor().keyUp(Input.Keys.F12);
		});
		FileHandle shot = newPng(before);
		Pixmap pixmap = new Pixmap(shot);
		// The image must be as large as the whole screen in both directions.
		assertEquals(Gdx.graphics.getWidth(), pixmap.getWidth());
		assertEquals(Gdx.graphics.getHeight(), pixmap.getHeight());
		pixmap.dispose();
	}

	/** Map state 7 hides the HUD; a left tap writes the chosen view and leaves the mode. */
	@Test
	public void areaModeWritesTheViewWithoutHud() throws Exception {
		final MapScreen map = InGame.start();
		GameHarness.run(() -> map.setMapState(7));
		GameHarness.frames(3);
		assertFalse(map.isUIVisible());
		List<FileHandle> before = pngs();
		GameHarness.run(() -> {
			int x = Gdx.graphics.getWidth() / 2, y = Gdx.graphics.getHeight() / 2;
			Gdx.input.getInputProcessor().touchDown(x, y, 0, Input.Buttons.LEFT);
			Gdx.input.getInputProcessor().touchUp(x, y, 0, Input.Buttons.LEFT);
		});
		FileHandle shot = newPng(before);
		// The name ends with the screen size, for example "_1280x720.png" for a 1280 by 720
		// screen.
		assertTrue(shot.name(), shot.name().endsWith("_" + Gdx.graphics.getWidth() + "x" + Gdx.graphics.getHeight() + ".png"));
		// The tap ends the mode: map state goes back to 0 and the HUD shows again.
		assertEquals(0, map.mapState);
		assertTrue(map.isUIVisible());
	}

	private static List<FileHandle> pngs() {
		return new ArrayList<FileHandle>(Arrays.asList(Settings.getFilesDir().list(".png")));
	}

	private static FileHandle newPng(List<FileHandle> before) {
		List<FileHandle> after = pngs();
		after.removeAll(before);
		assertEquals(1, after.size());
		return after.get(0);
	}
}
