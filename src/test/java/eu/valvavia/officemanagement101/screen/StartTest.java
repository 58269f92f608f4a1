package eu.valvavia.officemanagement101.screen;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.OfficeManagement101;

public class StartTest {
	@Test
	public void splashScreenLeadsToTheTitleMenu() throws Exception {
		final OfficeManagement101 program = GameHarness.start();
		long end = System.currentTimeMillis() + 20000;
		while (!GameHarness.call(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return program.screen instanceof MenuScreen;
			}
		}) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(program.screen instanceof MenuScreen);
	}
}
