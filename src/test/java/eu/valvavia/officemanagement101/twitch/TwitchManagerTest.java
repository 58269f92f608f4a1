/*
 * Calls TwitchManager.testConnection with two callbacks, each counting down its own latch, and
 * polls until one of them fires or 20 seconds pass. test returns true only when the success
 * callback fired. The running server must give success; a port freed just before by closing a
 * ServerSocket must give failure.
 */
package eu.valvavia.officemanagement101.twitch;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import eu.valvavia.servers.ChatServer;

/**
 * The connection test of the advanced settings, against the chat server stand-in on 127.0.0.1.
 */
public class TwitchManagerTest {
	private boolean test(int port) throws Exception {
		final CountDownLatch connected = new CountDownLatch(1);
		final CountDownLatch failed = new CountDownLatch(1);
		new TwitchManager(Thread.currentThread(), null).testConnection("127.0.0.1", port, "gamebot", "secret", "#gamebot",
				connected::countDown, failed::countDown);
		long end = System.currentTimeMillis() + 20000;
		while (connected.getCount() > 0 && failed.getCount() > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// If neither latch was counted down in time, the test fails here instead of reading it as
		// a failed connection.
		assertTrue("no result", connected.getCount() == 0 || failed.getCount() == 0);
		// A zero timeout only reads whether success fired, without waiting.
		return connected.await(0, TimeUnit.SECONDS);
	}

	@Test
	public void reportsSuccessAgainstTheChatServer() throws Exception {
		ChatServer server = new ChatServer(0).start();
		try {
			assertTrue(test(server.getPort()));
		} finally {
			server.close();
		}
	}

	@Test
	public void reportsFailureWithNothingListening() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		// The port is taken and then freed, so nothing listens on it.
		socket.close();
		assertTrue(!test(port));
	}
}
