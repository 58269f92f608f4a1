/*
 * Runs the feedback relay against a local FeedbackApiServer. A report drafted in the relay's
 * temporary entry is stored, queued and flushed, and then the test checks the server's copy, the
 * replies in both directions and the handling of a refused request. Before each test the program
 * and the server start, and afterwards the server is stopped. Relay work runs through GameHarness,
 * while the test thread polls with await. Each test creates its relay anew with its own file name
 * and the key and secret the server was made with.
 */
package eu.valvavia.officemanagement101.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.ohrelay.FeedbackEntry;
import eu.valvavia.ohrelay.FeedbackReplyEntry;
import eu.valvavia.ohrelay.FeedbackType;
import eu.valvavia.ohrelay.OhRelay;
import eu.valvavia.servers.FeedbackApiServer;

public class FeedbackTest {
	private static final String KEY = "game";
	private static final String SECRET = "secret";
	private OfficeManagement101 program;
	private FeedbackApiServer server;
	private String url;

	@Before
	public void startServer() throws Exception {
		program = GameHarness.start();
		// The server is created with port 0, and the URL takes whatever port getPort reports.
		server = new FeedbackApiServer(0, KEY, SECRET);
		url = "http://127.0.0.1:" + server.getPort() + "/v1";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Waits, while the program renders and runs OhRelay.update(), until the condition holds. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// Gives the condition about 20 seconds, checked every 100 ms; the final assert turns a
		// timeout into a test failure instead of returning quietly.
		long end = System.currentTimeMillis() + 20000;
		while (!GameHarness.call(condition) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(GameHarness.call(condition));
	}

	/** Stores the draft as a sent report, as the send button of the feedback menu does. */
	private static String sendDraft() {
		// The draft is marked for sending before it is stored and queued; awaitSent then waits for
		// that mark to be cleared.
		OhRelay.getTemporaryEntry().setQueuedForSending(true);
		FeedbackEntry entry = OhRelay.setFeedbackEntry(OhRelay.getTemporaryEntry());
		OhRelay.addToFeedbackQueue(entry.getId());
		OhRelay.flush();
		return entry.getId();
	}

	/** The one stored entry, read once: the response thread re-keys the entry (remove, then put) meanwhile. */
	private static FeedbackEntry onlyEntry() {
		Array<FeedbackEntry> entries = OhRelay.getEntries();
		// Null for zero or several entries, so a moment in the middle of re-keying reads as not
		// ready yet rather than as a wrong entry.
		return entries.size == 1 ? entries.first() : null;
	}

	/** Waits until the one stored entry has been sent. */
	private static void awaitSent() throws Exception {
		await(() -> {
			FeedbackEntry entry = onlyEntry();
			return entry != null && !entry.IsQueuedForSending();
		});
	}

	@Test
	public void bugReportIsSentRepliedToAndDeleted() throws Exception {
		final byte[] screenshot = {(byte) 0x89, 'P', 'N', 'G', '\n', 0, 1, 2};
		GameHarness.run(() -> {
			new OhRelay(url, KEY, SECRET, "test-feedback-job.xml");
			Settings.getFilesDir().child("shot.png").writeBytes(screenshot, false);
			FeedbackEntry draft = OhRelay.getTemporaryEntry();
			draft.setType(FeedbackType.BUG_REPORT);
			draft.setComment("Desk vanished");
			draft.setAttachment("screenshot", "shot.png");
			sendDraft();
		});
		awaitSent();
		// The id is taken only after sending, because the entry is re-keyed meanwhile; this later
		// id is the one the server files the received report under.
		final String token = GameHarness.call(() -> onlyEntry().getId());
		FeedbackApiServer.Entry received = server.getEntry(token);
		assertNotNull(received);
		assertEquals("Desk vanished", received.feedback.getString("comment"));
		assertArrayEquals(screenshot, received.attachments.get("screenshot"));

		// Opening the sent report in the menu fetches the replies.
		server.addReply(token, "Dev", "Fixed in the next build");
		// A SystemMenu on its own stage; calling sentFeedbackMenu on the sent entry is what makes
		// the relay fetch the server's reply.
		final SystemMenu menu = GameHarness.call(() -> new SystemMenu(new Stage(new ScreenViewport()), program, null));
		GameHarness.run(() -> menu.sentFeedbackMenu(OhRelay.getEntry(token)));
		await(() -> OhRelay.getNewRepliesCount() == 1);
		FeedbackReplyEntry reply = GameHarness.call(() -> OhRelay.getEntry(token).getReplies().first());
		assertEquals("Fixed in the next build", reply.getComment());
		assertTrue(reply.isFromDeveloper());

		// The player's reply, stored and queued as the menu's reply button does.
		GameHarness.run(() -> {
			FeedbackEntry entry = OhRelay.getEntry(token);
			FeedbackReplyEntry answer = new FeedbackReplyEntry("", "Thanks");
			answer.setNew(false);
			entry.addReply(answer);
			OhRelay.setFeedbackEntry(entry);
			OhRelay.addToFeedbackQueue(token);
		});
		// Once the queued reply is gone, the server holds two replies: the developer's first and
		// then the player's, which contains the quoted text.
		await(() -> !OhRelay.getEntry(token).hasQueuedReplies());
		assertEquals(2, server.getEntry(token).replies.size());
		assertTrue(server.getEntry(token).replies.get(1).contains("\"Thanks\""));

		GameHarness.run(() -> OhRelay.removeFeedbackEntry(token));
		assertEquals(0, (int) GameHarness.call(() -> OhRelay.getEntries().size));
	}

	@Test
	public void wronglySignedRequestIsRefused() throws Exception {
		GameHarness.run(() -> {
			new OhRelay(url, KEY, SECRET, "test-feedback-refused.xml");
			OhRelay.getTemporaryEntry().setComment("Hello");
			sendDraft();
		});
		awaitSent();
		final String token = GameHarness.call(() -> onlyEntry().getId());

		// The same player polls with another secret: the server refuses it and the program archives the report.
		GameHarness.run(() -> {
			// A new relay with the same key and file but another secret, so its signature no
			// longer matches the server's; queueing the token again makes it contact the server.
			new OhRelay(url, KEY, "other secret", "test-feedback-refused.xml");
			OhRelay.addToFeedbackQueue(token);
		});
		// The test passes only if the refused entry ends up archived within await's time limit.
		await(() -> OhRelay.getEntry(token).isArchived());
	}
}
