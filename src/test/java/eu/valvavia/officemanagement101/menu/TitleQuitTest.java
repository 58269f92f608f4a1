package eu.valvavia.officemanagement101.menu;

import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.screen.MenuScreen;

/**
 * Quitting from the title menu ends the program (it runs in its own JVM, as the program is gone
 * afterwards).
 */
public class TitleQuitTest {
	@Test
	public void quitOnTheTitleScreenEndsTheProgram() throws Exception {
		final OfficeManagement101 program = GameHarness.start();
		InGame.waitFor(program, MenuScreen.class);
		GameHarness.frames(60);
		GameHarness.run(new Runnable() {
			@Override
			public void run() {
				try {
					Field field = MenuScreen.class.getDeclaredField("systemMenu");
					field.setAccessible(true);
					((SystemMenu) field.get(program.screen)).quitDialog();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		// The menu slides out, then the application ends and disposes its screen.
		long end = System.currentTimeMillis() + 10000;
		while (program.screen != null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertNull(program.screen);
	}
}
