/*
 * Runs a ChatServer, connects a raw socket as a viewer who joins #gamebot, then starts the game
 * with its Twitch settings pointed at that server. The test reads the viewer's socket until the
 * game's bot user is seen joining the channel, sends "!cv" as a chat message, and waits for the
 * bot's reply before looking the CV up in the current level by the viewer's nick. readUntil skips
 * lines until one starts with the given prefix and fails if the stream ends; the 20-second socket
 * timeout makes a silent server fail the test instead of hanging it.
 */
package eu.valvavia.officemanagement101.twitch;

import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.character.CVCharacter;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.screen.MenuScreen;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.servers.ChatServer;

/**
 * A game started with Twitch set to connect on start joins the channel on the chat server
 * stand-in, and a viewer's "!cv" typed by a second client adds the viewer's CV to the level.
 */
public class TwitchListenerTest {
	@Test
	public void viewerCvCommandAddsTheirCv() throws Exception {
		final ChatServer server = new ChatServer(0).start();
		// The port is read back from the server rather than fixed.
		Socket viewer = new Socket("127.0.0.1", server.getPort());
		try {
			viewer.setSoTimeout(20000);
			BufferedReader in = new BufferedReader(new InputStreamReader(viewer.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(viewer.getOutputStream(), StandardCharsets.UTF_8);
			// IRC registration and join, each line ending in CR LF as IRC lines do.
			out.write("NICK viewer\r\nUSER viewer 0 * :viewer\r\nJOIN #gamebot\r\n");
			out.flush();

			OfficeManagement101 program = GameHarness.start();
			InGame.waitFor(program, MenuScreen.class);
			GameHarness.run(() -> {
				// Set on the title menu before InGame.start, so that the game connects to this
				// server when it starts.
				Settings.twitchEnabled = true;
				Settings.twitchAutoConnect = true;
				Settings.twitchServerAddress = "127.0.0.1";
				Settings.twitchServerPort = server.getPort();
				Settings.twitchUsername = "gamebot";
				Settings.twitchOauthPassword = "secret";
				Settings.twitchChannel = "#gamebot";
			});
			final MapScreen mapScreen = InGame.start();

			// Waiting for the bot's JOIN first means that "!cv" is sent only once the game is in
			// the channel.
			readUntil(in, ":gamebot!gamebot@gamebot.tmi.stub JOIN #gamebot");
			out.write("PRIVMSG #gamebot :!cv\r\n");
			out.flush();
			readUntil(in, ":gamebot!gamebot@gamebot.tmi.stub PRIVMSG #gamebot :/me New CV Added: ");
			// The CV is found under the nick the viewer registered with, "viewer".
			CVCharacter cv = GameHarness.call(() -> mapScreen.campaign.getCurrentLevel().getCvCharacters().getByTwitchId("viewer"));
			assertNotNull(cv);
		} finally {
			viewer.close();
			server.close();
		}
	}

	private static void readUntil(BufferedReader in, String start) throws Exception {
		String line;
		while ((line = in.readLine()) != null) {
			if (line.startsWith(start)) {
				return;
			}
		}
		throw new AssertionError("no line " + start);
	}
}
