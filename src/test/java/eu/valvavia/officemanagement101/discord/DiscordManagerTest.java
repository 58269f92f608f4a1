/*
 * Follows the Discord rich presence through one whole program run: the title menu, a started game
 * and program exit. Each step reads the presence through DiscordRPC.getPresence. The start time is
 * taken before the program starts, so the presence's start timestamp can be checked from both
 * sides.
 */
package eu.valvavia.officemanagement101.discord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.badlogic.gdx.Gdx;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.screen.MenuScreen;
import net.arikia.dev.drpc.DiscordRPC;
import net.arikia.dev.drpc.DiscordRichPresence;

public class DiscordManagerTest {
	/** The title menu and the game set the presence; quitting the program clears it. */
	@Test
	public void presenceFollowsTheScreensAndIsClearedOnShutdown() throws Exception {
		// Taken before GameHarness.start, so a timestamp set during start-up falls between this
		// value and the time of the assertion.
		long started = System.currentTimeMillis();
		OfficeManagement101 program = GameHarness.start();
		InGame.waitFor(program, MenuScreen.class);
		// The presence is read only after two frames of the menu screen have run.
		GameHarness.frames(2);
		DiscordRichPresence presence = DiscordRPC.getPresence();
		assertEquals(T.get("DISCORD_STATE_MAIN_MENU"), presence.state);
		assertEquals("", presence.details);
		assertTrue(presence.startTimestamp >= started && presence.startTimestamp <= System.currentTimeMillis());

		MapScreen map = InGame.start();
		presence = DiscordRPC.getPresence();
		// In a game, the state holds the campaign name and the details hold the current level's
		// name.
		assertEquals(map.campaign.getName(), presence.state);
		assertEquals(map.campaign.getCurrentLevel().getName(), presence.details);

		Gdx.app.exit();
		// Exit does not finish at once, so the presence is polled every 100 ms for at most 20
		// seconds until it becomes null. The final assertion then fails if the deadline passed
		// first.
		long end = System.currentTimeMillis() + 20000;
		while (DiscordRPC.getPresence() != null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertNull(DiscordRPC.getPresence());
	}
}
