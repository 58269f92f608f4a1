/*
 * Serves an RSS feed from a temporary file through a local NewsFeedServer and has NewsManager
 * fetch it, as at program start, to check how posts are ordered, parsed and flagged. Every
 * NewsManager and menu call goes through GameHarness so it runs on the game thread. The feed file
 * is rewritten between fetches, so the second fetch sees an added post, while the flags the
 * SystemMenu set in between must survive it.
 */
package eu.valvavia.officemanagement101.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import eu.valvavia.newsmanager.NewsManager;
import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.servers.NewsFeedServer;

public class NewsMenuTest {
	private static String item(String id, String title, String date) {
		// The description is HTML-escaped markup; the test expects getContent to return only the
		// text, without the paragraph tags.
		return "<item><guid>" + id + "</guid><title>" + title + "</title><pubDate>" + date
				+ "</pubDate><description>&lt;p&gt;Text of " + title + "&lt;/p&gt;</description></item>";
	}

	private static void writeFeed(File feed, String items) throws Exception {
		// Rewrites the whole file each time, so the next fetch reads the complete new feed.
		Files.write(feed.toPath(), ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>" + items
				+ "</channel></rss>").getBytes(StandardCharsets.UTF_8));
	}

	/** Fetches the feed as the program does at start and waits until it holds the given number of posts. */
	private static void fetch(final String url, int posts) throws Exception {
		GameHarness.run(() -> new NewsManager(url, GameHarness.NEWS_PREFERENCES));
		// Polls every 100 ms for up to 20 seconds; on timeout it returns without failing and
		// leaves the assertions to report the shortfall.
		long end = System.currentTimeMillis() + 20000;
		while (GameHarness.call(() -> NewsManager.getPosts().size) < posts && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
	}

	@Test
	public void newsListsThePostsAndKeepsTheirFlags() throws Exception {
		final OfficeManagement101 program = GameHarness.start();
		File feed = File.createTempFile("feed", ".xml");
		String older = item("a", "Older", "Mon, 02 Nov 2026 10:00:00 +0000");
		String newer = item("b", "Newer", "Tue, 01 Dec 2026 10:00:00 +0000");
		writeFeed(feed, older + newer);
		// The URL is built from getPort rather than from the 0 passed in here.
		NewsFeedServer server = new NewsFeedServer(0, feed);
		try {
			String url = "http://127.0.0.1:" + server.getPort() + "/feed";
			fetch(url, 2);
			// The feed lists the older post first, so this shows the posts are ordered newest
			// first, not in feed order.
			assertEquals("Newer", GameHarness.call(() -> NewsManager.getPosts().first().getTitle()));
			assertEquals("Text of Older", GameHarness.call(() -> NewsManager.getPost("a").getContent()));
			// Right after the first fetch both posts count as new.
			assertEquals(2, (int) GameHarness.call(() -> NewsManager.getNewPostCount()));

			final SystemMenu menu = GameHarness.call(() -> new SystemMenu(new Stage(new ScreenViewport()), program, null));
			GameHarness.run(() -> menu.newsMenu());
			// Opening the news list clears the new-post count but marks nothing read; opening post
			// b below marks only that one.
			assertEquals(0, (int) GameHarness.call(() -> NewsManager.getNewPostCount()));
			GameHarness.run(() -> menu.newsPostMenu("b"));
			assertTrue(GameHarness.call(() -> NewsManager.getPost("b").isRead()));

			// The next fetch adds the new post and keeps the flags of the known ones.
			writeFeed(feed, older + newer + item("c", "Newest", "Wed, 02 Dec 2026 10:00:00 +0000"));
			fetch(url, 3);
			assertEquals("Newest", GameHarness.call(() -> NewsManager.getPosts().first().getTitle()));
			// Only the added post counts as new, so the refetch kept the seen state of a and b.
			assertEquals(1, (int) GameHarness.call(() -> NewsManager.getNewPostCount()));
			assertTrue(GameHarness.call(() -> NewsManager.getPost("b").isRead()));
			// Post a was listed but never opened, so it stays unread.
			assertFalse(GameHarness.call(() -> NewsManager.getPost("a").isRead()));
		} finally {
			// Stopped in finally so the server ends even when an assertion fails.
			server.stop();
		}
	}
}
