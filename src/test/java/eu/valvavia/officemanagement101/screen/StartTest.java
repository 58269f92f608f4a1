/*
 * Starts the program and waits until the splash screen gives way to the MenuScreen.
 */
package eu.valvavia.officemanagement101.screen;

import org.junit.Test;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.InGame;

public class StartTest {
	@Test
	public void splashScreenLeadsToTheTitleMenu() throws Exception {
		InGame.waitFor(GameHarness.start(), MenuScreen.class);
	}
}
