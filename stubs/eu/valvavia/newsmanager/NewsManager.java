/*
 * Stand-in for the maker's news library (eu.valvavia.newsmanager), which is not published in any
 * package registry. It has only the members the game calls: it fetches the RSS 2.0 feed it is given
 * with Gdx.net, without blocking the render thread, and keeps the posts newest first, cached with
 * their read and new flags in the libGDX Preferences file it is given. A failed fetch keeps the
 * cache.
 */
package eu.valvavia.newsmanager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.net.HttpRequestBuilder;
import com.badlogic.gdx.net.HttpStatus;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import com.badlogic.gdx.utils.SerializationException;
import com.badlogic.gdx.utils.XmlReader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsManager {

	private static final String LOG_TAG = "NewsManager";
	private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(\\d+);");
	private static final Comparator<NewsPost> NEWEST_FIRST = new Comparator<NewsPost>() {
		@Override
		public int compare(NewsPost a, NewsPost b) {
			return b.getDate().compareTo(a.getDate());
		}
	};

	private static final Array<NewsPost> posts = new Array<NewsPost>(NewsPost.class);
	private static final Json json = new Json(JsonWriter.OutputType.json);
	/**
	 * One entry per post: key = post id, value = the post as JSON.
	 */
	private static Preferences preferences;

	/**
	 * Loads the cached posts and starts fetching the feed.
	 */
	public NewsManager(String feedUrl, String preferencesName) {
		preferences = Gdx.app.getPreferences(preferencesName);
		posts.clear();
		for (Object value : preferences.get().values()) {
			posts.add(json.fromJson(NewsPost.class, (String) value));
		}
		posts.sort(NEWEST_FIRST);

		Net.HttpRequest request = new HttpRequestBuilder().newRequest().method(Net.HttpMethods.GET).url(feedUrl).build();
		Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
			@Override
			public void handleHttpResponse(Net.HttpResponse httpResponse) {
				if (httpResponse.getStatus().getStatusCode() != HttpStatus.SC_OK) {
					Gdx.app.log(LOG_TAG, "Feed not loaded: HTTP " + httpResponse.getStatus().getStatusCode());
					return;
				}
				final String feed = httpResponse.getResultAsString();
				// Posts are only touched on the render thread.
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						merge(feed);
					}
				});
			}

			@Override
			public void failed(Throwable t) {
				Gdx.app.log(LOG_TAG, "Feed not loaded: " + t.getMessage());
			}

			@Override
			public void cancelled() {
				Gdx.app.log(LOG_TAG, "Feed request cancelled");
			}
		});
	}

	/**
	 * Adds the feed's items to the posts and the cache. A post already known keeps its read and new
	 * flags; a post first seen is new and unread.
	 */
	static void merge(String feed) {
		XmlReader.Element channel;
		try {
			channel = new XmlReader().parse(feed).getChildByName("channel");
		} catch (SerializationException e) {
			Gdx.app.log(LOG_TAG, "Feed not readable: " + e.getMessage());
			return;
		}
		if (channel == null) {
			return;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		for (XmlReader.Element item : channel.getChildrenByName("item")) {
			String link = item.get("link", "").trim();
			String title = toPlainText(item.get("title", ""));
			String id = item.get("guid", link.equals("") ? title : link).trim();
			Date date;
			try {
				date = dateFormat.parse(item.get("pubDate", "").trim());
			} catch (ParseException e) {
				date = new Date(0);
			}
			NewsPost post = new NewsPost(id, title, toPlainText(item.get("content:encoded", item.get("description", ""))),
					link, date);
			NewsPost known = getPost(id);
			if (known != null) {
				post.setRead(known.isRead());
				post.setNew(known.isNew());
				posts.removeValue(known, true);
			}
			posts.add(post);
			preferences.putString(id, json.toJson(post));
		}
		preferences.flush();
		posts.sort(NEWEST_FIRST);
	}

	/**
	 * HTML to plain text: line and paragraph ends become "\n", other tags are dropped and entities
	 * decoded.
	 */
	static String toPlainText(String html) {
		String text = html.replaceAll("(?i)<br\\s*/?>|</p>|</li>|</h[1-6]>|</div>", "\n").replaceAll("<[^>]*>", "");
		Matcher matcher = NUMERIC_ENTITY.matcher(text);
		StringBuffer decoded = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(decoded, Matcher.quoteReplacement(
					String.valueOf((char) Integer.parseInt(matcher.group(1)))));
		}
		matcher.appendTail(decoded);
		return decoded.toString().replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
				.replaceAll("[ \\t]*\\n[ \\t]*", "\n").replaceAll("\\n{3,}", "\n\n").trim();
	}

	/**
	 * Newest first.
	 */
	public static Array<NewsPost> getPosts() {
		return posts;
	}

	/**
	 * Null for an unknown id.
	 */
	public static NewsPost getPost(String id) {
		for (int i = 0; i < posts.size; i++) {
			if (posts.get(i).getId().equals(id)) {
				return posts.get(i);
			}
		}
		return null;
	}

	/**
	 * Stores the post's flags. The menu calls it inside a for-each over getPosts(), so index loops
	 * are used here and in getPost instead of the Array iterator.
	 */
	public static void setPost(NewsPost post) {
		for (int i = 0; i < posts.size; i++) {
			if (posts.get(i).getId().equals(post.getId())) {
				posts.set(i, post);
			}
		}
		preferences.putString(post.getId(), json.toJson(post));
		preferences.flush();
	}

	public static int getNewPostCount() {
		int count = 0;
		for (int i = 0; i < posts.size; i++) {
			if (posts.get(i).isNew()) {
				count++;
			}
		}
		return count;
	}
}
