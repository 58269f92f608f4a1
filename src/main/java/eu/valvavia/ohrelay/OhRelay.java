/*
 * Queues, stores and sends player feedback entries and their replies to a remote HTTP service.
 * Every entry is kept as JSON in a libGDX Preferences store under its id, and the reserved keys
 * "temporary" and "user_token" hold the draft entry and the server-issued user token. The
 * constructor fills shared static state that all static methods then rely on. update() must be
 * called repeatedly: each call flushes pending preference changes, schedules reply polls every 30
 * minutes and dispatches at most one request from the head of an id queue. Requests carry an HMAC
 * of their JSON body, and three response listeners rewrite stored entries with server tokens and
 * release the single in-flight slot through setProcessingFinished.
 */
package eu.valvavia.ohrelay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.net.HttpRequestBuilder;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.DelayedRemovalArray;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import eu.valvavia.officemanagement101.file.JsonObjectCreator;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.settings.Settings;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Manages OhRelay outgoing messages
 * 
 * Saves its messages to built in Preferences.<br>
 * <br>
 * Changed preferences are only flushed on the next update() call.<br>
 */
public final class OhRelay {
	/**
	 * Interval between automatic pollAll() runs: 30 * 60 * 1000 = 1,800,000 ms, or 30 minutes.
	 */
	private static final long POLL_UPDATE_DELAY = 30 * 60 * 1000;
	private static String apiUrl;
	private static String gameKey;
	private static String secretKey;
	private static String preferencesFilename;
	/**
	 * Backing store for all entries. Keys are entry ids, plus the reserved "temporary" and
	 * "user_token" keys that the read and remove methods skip.
	 */
	private static Preferences feedbackPreferences;
	private static OhRelay feedbackInstance;
	private static FeedbackEntry temporaryEntry;
	/**
	 * Empty string when no token has been issued yet; pollReplies and sendReply refuse to run
	 * until a response listener stores a real token here.
	 */
	private static volatile String userToken;
	/**
	 * Ids of entries waiting for work, handled head first by update(). A DelayedRemovalArray is
	 * used so that removals made between begin() and end() take effect only at end().
	 */
	private static DelayedRemovalArray<String> feedbackQueue;
	/**
	 * Starts at 0, so the first update() that finds the queue empty triggers pollAll() at once.
	 */
	private static long lastUpdateTime;
	/**
	 * Set by flush() and consumed by update(), so several changes in one frame lead to a single
	 * preferences flush.
	 */
	private static volatile boolean queueFlush;
	/**
	 * Id of the entry whose request is in flight, or null. While it is set, update() sends
	 * nothing, so at most one request is outstanding; listeners clear it through
	 * setProcessingFinished.
	 */
	private static volatile String processingFeedback;
	
	/**
	 * Every field is static, so each construction replaces the whole shared state, including an
	 * empty queue and a reset poll timer. An instance must exist before any static method is used,
	 * because they all read feedbackPreferences and feedbackQueue.
	 */
	public OhRelay(String apiUrl, String gameKey, String secretKey, String preferencesFilename) {
		OhRelay.apiUrl = apiUrl;
		OhRelay.gameKey = gameKey;
		OhRelay.secretKey = secretKey;
		OhRelay.preferencesFilename = preferencesFilename;
		
		OhRelay.feedbackQueue = new DelayedRemovalArray<String>(String.class);
		OhRelay.lastUpdateTime = 0;
		OhRelay.queueFlush = false;
		OhRelay.processingFeedback = null;

		OhRelay.feedbackInstance = this;		
		
		OhRelay.feedbackPreferences = Gdx.app.getPreferences(OhRelay.preferencesFilename);
		// Restores a token saved by an earlier session, so replies can be polled right away.
		OhRelay.userToken = feedbackPreferences.getString("user_token", "");
		OhRelay.temporaryEntry = new FeedbackEntry();
	}
	
	/**
	 * Returns the most recently constructed instance, or null if none has been built yet.
	 */
	public static OhRelay getInstance() {
		return feedbackInstance;
	}
	
	/**
	 * Loads the JRE's default cacerts keystore, adds the given X.509 certificate under certAlias,
	 * and installs a new TLS context built on that keystore as the JVM-wide default. Connections
	 * created afterwards that use the default context accept servers signed by this certificate as
	 * well as the standard roots. Any failure is printed and swallowed, and the previous default
	 * context then stays in place.
	 */
	public static void registerCertificate(InputStream certInputStream, String certAlias) {
		try {
		    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

		    Path ksPath = Paths.get(System.getProperty("java.home"),
		            "lib", "security", "cacerts");
		    try (InputStream ksStream = Files.newInputStream(ksPath)) {
		        keyStore.load(ksStream, "changeit".toCharArray());
		    }

		    CertificateFactory cf = CertificateFactory.getInstance("X.509");
		    Certificate crt = cf.generateCertificate(certInputStream);
		    keyStore.setCertificateEntry(certAlias, crt);

		    TrustManagerFactory tmf = TrustManagerFactory.getInstance(
		        TrustManagerFactory.getDefaultAlgorithm());
		    tmf.init(keyStore);

		    SSLContext sslContext = SSLContext.getInstance("TLS");

		    sslContext.init(null, tmf.getTrustManagers(), null);
		    SSLContext.setDefault(sslContext);
		} catch (Exception e1) {
			// TODO make better use of the exception
			e1.printStackTrace();
		}
	}
	
	public static FeedbackEntry getTemporaryEntry() {
		return OhRelay.temporaryEntry;
	}
	
	public static FeedbackEntry getEntry(String id) {
		// Reserved keys are not entries, so null is returned for them, just as update() expects
		// when it drops an unusable head id.
		if (id.equals("temporary") || id.equals("user_token")) return null;
		Json json = new Json();
		return json.fromJson(FeedbackEntry.class, OhRelay.feedbackPreferences.getString(id));		
	}
	
	/**
	 * Deserialises every stored value except the reserved keys and returns them sorted by
	 * FeedbackEntry's natural ordering. A fresh Array is built on each call, so edits to the
	 * returned objects are not stored until they are passed to setFeedbackEntry.
	 */
	public static Array<FeedbackEntry> getEntries() {
		Json json = new Json();
		Array<FeedbackEntry> feedbackEntries = new Array<FeedbackEntry>(FeedbackEntry.class);

		Map<String, ?> preferencesRows = OhRelay.feedbackPreferences.get();
		for(String key : preferencesRows.keySet()) {
			if (key.equals("temporary") || key.equals("user_token")) {
				continue;
			} else {
				FeedbackEntry feedbackEntry = json.fromJson(FeedbackEntry.class, OhRelay.feedbackPreferences.getString(key));
				feedbackEntries.add(feedbackEntry);
			}
		}
		feedbackEntries.sort();
		return feedbackEntries;		
	}

	/**
	 * Sums the per-entry counts over a freshly loaded copy of all entries, so each call parses
	 * every stored entry.
	 */
	public static int getNewRepliesCount() {
		int count = 0;
		Array<FeedbackEntry> entries = OhRelay.getEntries();
		
		for (FeedbackEntry entry : entries) {
			count += entry.getNewRepliesCount();
		}
		
		return count;
	}
	
	/**
	 * Only raises a flag; the actual disk write happens in the next update().
	 */
	public static void flush() {
		OhRelay.queueFlush = true;
	}
	
	/** Load feedback internal temporary data to feedback stuff */ 
	public static void loadTemporary() {
		Json json = new Json();
		// An empty or unparsable stored value gives null here, and a fresh empty draft is used
		// instead.
		temporaryEntry = json.fromJson(FeedbackEntry.class, feedbackPreferences.getString("temporary", ""));
		if (temporaryEntry == null) {
			temporaryEntry = new FeedbackEntry();
		}
	}
	
	/** Saves the temporary entry into the preferences and flushes them */
	public static void saveTemporary() {
		Json json = new Json();
		feedbackPreferences.putString("temporary", json.toJson(temporaryEntry));
		// Unlike the other writers, this flushes at once rather than waiting for update().
		feedbackPreferences.flush();
	}
	
	/** If feedbackEntry is the temporary entry, copies it into a new stored entry and resets the temporary one. Otherwise assigns an id if it has none and stores it in the preferences */
	public static FeedbackEntry setFeedbackEntry(FeedbackEntry feedbackEntry) {
		Json json = new Json();

		// if parameter feedbackEntry is temporary, then copy it for further sending. Reset temporary
		if (feedbackEntry == temporaryEntry) {
			// Copy temporaryEntry to brand new feedback instance
			json = new Json();
			// Round-tripping through JSON gives an independent copy, so resetting the draft below
			// leaves the stored feedback untouched.
			FeedbackEntry newFeedback = json.fromJson(FeedbackEntry.class, json.toJson(temporaryEntry));
			
			// Reset temporaryEntry
			temporaryEntry.clearAnswers();
			temporaryEntry.clearAttachments();
			temporaryEntry.setComment("");
			temporaryEntry.setQueuedForSending(false);
			temporaryEntry.setType(FeedbackType.COMMENT);
			// The reset draft is put back but not flushed; the write reaches disk on the next
			// flush.
			feedbackPreferences.putString("temporary", json.toJson(temporaryEntry));

			// Save the new Feedback
			String key = Long.toString(newFeedback.getDate().getTime());
			int keyCounter = 1;
			String keySuffix = "";
			while(feedbackPreferences.contains(key + keySuffix)) {
				keySuffix = "_" + (++keyCounter);
			}
			newFeedback.setId(key + keySuffix);
			feedbackPreferences.putString(key + keySuffix, json.toJson(newFeedback));			
			
			return newFeedback;
		}
		
		// A null id is normalised to "" so that a single check below decides whether a new key is
		// needed.
		if (feedbackEntry.getId() == null) {
			feedbackEntry.setId("");
		}
		
		// Assign an id based on the entry date, so it can be saved for the first time
		if (feedbackEntry.getId().equals("")) {
			String key = Long.toString(feedbackEntry.getDate().getTime());
			int keyCounter = 1;
			String keySuffix = "";
			while(feedbackPreferences.contains(key + keySuffix)) {
				keySuffix = "_" + (++keyCounter);
			}
			feedbackEntry.setId(key + keySuffix);
		}
		
		// Entries that already have an id overwrite their stored value in place. Nothing is
		// flushed here.
		feedbackPreferences.putString(feedbackEntry.getId(), json.toJson(feedbackEntry));
		return feedbackEntry;
	}

	/**
	 * Reserved keys are ignored. Between begin() and end() the removal is deferred, and end()
	 * applies it unless an enclosing begin() is still open, in which case it waits for that outer
	 * end().
	 */
	public static void removeFeedbackEntry(String feedbackId) {
		if (feedbackId.equals("temporary") || feedbackId.equals("user_token")) return;
		feedbackPreferences.remove(feedbackId);
		feedbackQueue.begin();
		feedbackQueue.removeValue(feedbackId, false);
		feedbackQueue.end();
		flush();
	}
	
	/** sends a feedback message to OhRelay 
	 * 
	 */
	public static boolean send(FeedbackEntry feedbackEntry) {
		Json json = new Json();
		JsonObjectCreator jsonObject = new JsonObjectCreator(json.toJson(feedbackEntry));

		if (OhRelay.userToken == null || OhRelay.userToken.equals("")) {
		} else {
			jsonObject.add("user_token", userToken);
		}
		String content = jsonObject.toString();
		Log.debug(content);
		
		HttpRequestBuilder requestBuilder = new HttpRequestBuilder().newRequest();
		requestBuilder.header("Charset", "utf-8");

		if (!feedbackEntry.hasAttachments()) {
			requestBuilder.header("Content-Type", "application/json; charset=utf-8");
			// Counts UTF-8 bytes, not characters, so a comment containing "é" adds 2 to the length
			// rather than 1.
			requestBuilder.header("Content-Length", Integer.toString(content.getBytes(StandardCharsets.UTF_8).length));
			// Encode the message before sending it to OhRelay
			try {
				// The signature is an HMAC-SHA256 of the exact JSON text sent in the body.
				String auth = OhRelay.encode(content);
				requestBuilder.header("Authorization", auth);
			} catch (Exception e1) {
				// TODO make better use of the exception
				e1.printStackTrace();
				return false;
			}
			
			try {
				byte[] utfContent = content.getBytes("UTF-8");
				requestBuilder.content(new ByteArrayInputStream(utfContent), utfContent.length);
			} catch (UnsupportedEncodingException e) {
				// TODO make better use of the exception
				return false;
			}

		} else {
			// Multipart branch. The current time in milliseconds serves as the part boundary, and
			// the body is assembled as a chain of streams whose byte total is tracked in
			// streamSize for Content-Length.
			final String boundary = Long.toString(System.currentTimeMillis());
			long streamSize = 0L;
			// Encode the message before sending it to OhRelay
			try {
				// Only the JSON text is signed here; the attachment parts are not covered by the
				// Authorization value.
				String auth = OhRelay.encode(content);
				requestBuilder.header("Authorization", auth);
			} catch (Exception e1) {
				// TODO make better use of the exception
				e1.printStackTrace();
				return false;
			}

			StringBuilder sb = new StringBuilder();
			// The first part carries the JSON. Parts are separated with "\n" and a blank line ends
			// each part header.
			sb.append("--").append(boundary).append("\n");
			sb.append("Content-Disposition: form-data; name=\"json\"\n");
			sb.append("Content-Type: application/json\n");
			sb.append("\n");
			sb.append(content);
			streamSize += sb.toString().getBytes(StandardCharsets.UTF_8).length;
			Vector<InputStream> streamsArray = new Vector<InputStream>();
			try {
				InputStream sbStream = new ByteArrayInputStream(sb.toString().getBytes("utf-8"));
				streamsArray.add(sbStream);
			} catch (UnsupportedEncodingException e) {
				// TODO make better use of the exception
				return false;
			}

			for (String attachmentId : feedbackEntry.getAttachmentIds()) {
				// Only these two attachment ids are sent; any other id on the entry is skipped.
				if (attachmentId.equals("screenshot") || attachmentId.equals("savegame")) {
					// get the filename
					String filename = feedbackEntry.getAttachment(attachmentId, "");
					if (filename.contains("/") || filename.contains("\\") || filename.trim().equals("")) {
						// We ignore filenames with paths for security reasons
						continue;
					}
					
					// Attachments are resolved only inside the game's files directory, by bare
					// file name.
					FileHandle fileHandle = Settings.getFilesDir().child(filename);
					// check for existence
					if (!fileHandle.exists() || !fileHandle.file().canRead()) {
						// File doesn't exist, or can't be opened, skip
						continue;
					}
					// append outStream with attachment
					sb.setLength(0);
					sb.append("\n--").append(boundary).append("\n");
					sb.append("Content-Disposition: form-data; name=\"").append(attachmentId).append("\"; filename=\"").append(filename).append("\"\n");
					if (attachmentId.equals("screenshot")) {
						sb.append("Content-Type: image/png\n");
					} else {
						sb.append("Content-Type: application/octet-stream\n");
					}
					sb.append("\n");
					// Both the part header bytes and the file bytes are added to streamSize so
					// that the declared length matches the chained stream.
					streamSize += sb.toString().getBytes(StandardCharsets.UTF_8).length;
					try {
						InputStream sbStream = new ByteArrayInputStream(sb.toString().getBytes("utf-8"));
						streamsArray.add(sbStream);
					} catch (UnsupportedEncodingException e) {
						// TODO make better use of the exception
						return false;
					}

					// add the binary contents of the file to the outstream
					byte[] fileBytes = fileHandle.readBytes();
					streamSize += fileBytes.length;
					streamsArray.add(new ByteArrayInputStream(fileBytes));
				}
			}

			sb.setLength(0);
			// Closing delimiter "--boundary--". Its characters are ASCII, so counting chars equals
			// counting bytes here.
			sb.append("\n--").append(boundary).append("--\n");
			streamSize += sb.length();
			try {
				InputStream sbStream = new ByteArrayInputStream(sb.toString().getBytes("utf-8"));
				streamsArray.add(sbStream);
			} catch (UnsupportedEncodingException e) {
				// TODO make better use of the exception
				return false;
			}
			// Stream order follows insertion order: the JSON part, then the header and bytes of
			// each attachment, then the closing delimiter.
			SequenceInputStream stream = new SequenceInputStream(streamsArray.elements());

			requestBuilder.header("Content-Type", "multipart/form-data; charset=utf-8; boundary=\"" + boundary + "\"");
			requestBuilder.header("Content-Length", Long.toString(streamSize));
			
			requestBuilder.content(stream, streamSize);
		}

		requestBuilder.method("POST");

		requestBuilder.url(OhRelay.apiUrl + "/" + OhRelay.gameKey + "/feedback");
		Net.HttpRequest httpRequest = requestBuilder.build();
		Log.debug(httpRequest.getUrl());
		// Marked in flight before dispatch, so update() waits until the listener releases this id.
		processingFeedback = feedbackEntry.getId();
		Gdx.net.sendHttpRequest(httpRequest, new FeedbackResponseListener(feedbackEntry));

		return true;
	}

	/**
	 * Asks apiUrl/gameKey/get-replies for the replies to one entry, identified by its id as
	 * "token" along with the user token. It returns false without sending when no user token
	 * exists or the entry has no id yet; otherwise FeedbackPollResponseListener handles the
	 * answer.
	 */
	public static boolean pollReplies(FeedbackEntry feedbackEntry) {
		Json json = new Json();
		JsonObjectCreator jsonObject = new JsonObjectCreator();

		if (OhRelay.userToken == null || OhRelay.userToken.equals("")) {
			return false;
		}
		jsonObject.add("user_token", OhRelay.userToken);

		if (feedbackEntry.getId() == null || feedbackEntry.getId().equals("")) {
			// Feedback not sent yet
			return false;
		}
		jsonObject.addString("token", feedbackEntry.getId());
		
		String content = jsonObject.toString();
		Log.debug(content);
		
		HttpRequestBuilder requestBuilder = new HttpRequestBuilder().newRequest();
		requestBuilder.header("Content-Type", "application/json; charset=utf-8");
		requestBuilder.header("Charset", "utf-8");
		requestBuilder.header("Content-Length", Integer.toString(content.length()));

		// Encode the message before sending it to OhRelay
		try {
			String auth = OhRelay.encode(content);
			requestBuilder.header("Authorization", auth);
		} catch (Exception e1) {
			// TODO make better use of the exception
			e1.printStackTrace();
			return false;
		}

		requestBuilder.method("POST");

		requestBuilder.url(OhRelay.apiUrl + "/" + OhRelay.gameKey + "/get-replies");
		try {
			byte[] utfContent = content.getBytes("UTF-8");
			requestBuilder.content(new ByteArrayInputStream(utfContent), utfContent.length);
		} catch (UnsupportedEncodingException e) {
			// TODO make better use of the exception
			e.printStackTrace();
			// Fallback when the UTF-8 byte conversion throws: the body is set from the string
			// itself.
			requestBuilder.content(content);
		}
		Net.HttpRequest httpRequest = requestBuilder.build();
		Log.debug(httpRequest.getUrl());
		processingFeedback = feedbackEntry.getId();
		Gdx.net.sendHttpRequest(httpRequest, new FeedbackPollResponseListener(feedbackEntry));
		return true;
	}
	
	/** Adds all unarchived feedback's IDs to the feedback queue */
	public static void pollAll() {
		// Entries are scanned in sorted order, so that is also their queue order. Archived entries
		// are never re-queued, and ids already present are not added twice.
		for (FeedbackEntry entry : getEntries()) {
			if (!entry.isArchived() && !feedbackQueue.contains(entry.getId(), false)) {
				feedbackQueue.add(entry.getId());
			}
		}
	}
	
	/**
	 * Posts one reply to apiUrl/gameKey/reply, tagged with the parent entry's id as "token". It
	 * returns false when the user token or the entry id is missing or signing fails; update() then
	 * drops the head so the queue does not stall on it.
	 */
	public static boolean sendReply(FeedbackEntry feedbackEntry, FeedbackReplyEntry reply) {
		Json json = new Json();
		JsonObjectCreator jsonObject = new JsonObjectCreator(json.toJson(reply));

		if (OhRelay.userToken == null) {
			return false;
		}
		if (OhRelay.userToken.equals("")) {
			return false;
		}
		jsonObject.add("user_token", OhRelay.userToken);

		if (feedbackEntry.getId() == null) {
			return false;
		}
		if (feedbackEntry.getId().equals("")) {
			// Feedback not sent yet
			return false;
		}
		jsonObject.addString("token", feedbackEntry.getId());
		
		String content = jsonObject.toString();
		Log.debug(content);
		
		HttpRequestBuilder requestBuilder = new HttpRequestBuilder().newRequest();
		requestBuilder.header("Content-Type", "application/json; charset=utf-8");
		requestBuilder.header("Charset", "utf-8");
		requestBuilder.header("Content-Length", Integer.toString(content.getBytes(StandardCharsets.UTF_8).length));

		// Encode the message before sending it to OhRelay
		try {
			String auth = OhRelay.encode(content);
			requestBuilder.header("Authorization", auth);
		} catch (Exception e1) {
			// TODO make better use of the exception
			e1.printStackTrace();
			return false;
		}

		requestBuilder.method("POST");

		requestBuilder.url(OhRelay.apiUrl + "/" + OhRelay.gameKey + "/reply");
		try {
			byte[] utfContent = content.getBytes("UTF-8");
			requestBuilder.content(new ByteArrayInputStream(utfContent), utfContent.length);
		} catch (UnsupportedEncodingException e) {
			// TODO make better use of the exception
			e.printStackTrace();
			requestBuilder.content(content);
		}
		Net.HttpRequest httpRequest = requestBuilder.build();
		Log.debug(httpRequest.getUrl());
		processingFeedback = feedbackEntry.getId();
		Gdx.net.sendHttpRequest(httpRequest, new FeedbackReplyResponseListener(feedbackEntry, reply));
		return true;
	}

	/**
	 * Base64 of HMAC-SHA256 over the UTF-8 data, keyed with secretKey. The 32-byte MAC always
	 * encodes to 44 characters.
	 */
	protected static String encode(String data) throws Exception {
		Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
		SecretKeySpec secret_key = new SecretKeySpec(OhRelay.secretKey.getBytes("UTF-8"), "HmacSHA256");
		sha256_HMAC.init(secret_key);

		return new String(Base64Coder.encode(sha256_HMAC.doFinal(data.getBytes("UTF-8"))));
	}
	
	/**
	 * Releases the in-flight slot only when the id matches the one recorded at dispatch, so a late
	 * response for another entry cannot clear the current one.
	 */
	protected static void setProcessingFinished(String id) {
		if (id != null && processingFeedback != null && processingFeedback.equals(id)) {
			processingFeedback = null;
		}
	}
	
	/**
	 * Duplicate ids are ignored, so repeated calls queue an entry only once.
	 */
	public static void addToFeedbackQueue(String feedbackId) {
		if (!feedbackQueue.contains(feedbackId, false)) {
			feedbackQueue.add(feedbackId);
		}
	}
	/**
	 * Does a quick checkup to see:<br>
	 * - is there something that won't export yet <br>
	 * - should we poll the server <br>
	 * <br> 
	 * TODO: - think about querying replies of archived feedbacks, for curiosity
	 */
	public static void update() {
		// CATCH-UP - we are behind!
		if (queueFlush) {
			feedbackPreferences.flush();
			queueFlush = false;
		}
		
		// SCHEDULE a PollAll - if 30 minutes passed since last
		if (feedbackQueue.size <= 0 && System.currentTimeMillis() > lastUpdateTime + POLL_UPDATE_DELAY) {
			pollAll();
			lastUpdateTime = System.currentTimeMillis();
		}
		
		
		// One request at a time; queued ids stay in place until the listener releases the slot.
		if (processingFeedback != null) {
			// TODO Implement timer counter, to reset communication, if ID stays for long. 
			return;
		}
		
		if (feedbackQueue.size > 0) {
			// Removals made after this begin() are applied only at end(), so first() and
			// removeIndex(0) refer to the same head throughout this block.
			feedbackQueue.begin();
			String feedbackId = feedbackQueue.first();
			// Ids whose stored entry can no longer be read, or reserved keys, give null and are
			// simply dropped below.
			FeedbackEntry entry = getEntry(feedbackId);
			if (entry != null) {
				if (!entry.IsQueuedForSending()) {
					// While a reply can be sent, the entry is not removed from the queue. It stays at the head
					// until the reply listener clears the reply's queued flag, so queued replies
					// go out one per update() and a failed reply is retried on the next update().
					if (entry.hasQueuedReplies()) {
						FeedbackReplyEntry reply = entry.getFirstQueuedReply();
						if (reply != null) {
							if (!sendReply(entry, reply)) {
								feedbackQueue.removeIndex(0);
							}
						} else {
							// There is supposedly some of queued feedback replies in the queue, but reply message error... skipping
							feedbackQueue.removeIndex(0);
						}
					} else {
						// Update replies (will manage archived feedback messages, if such found in the queue)
						pollReplies(entry);
						feedbackQueue.removeIndex(0);
					}
				} else {
					// Send entry for the first time
					send(entry);
					feedbackQueue.removeIndex(0);
				}
			} else {
				feedbackQueue.removeIndex(0);
			}
			feedbackQueue.end();
		}
	}
	
	
	/** Handle responses */
	protected static class FeedbackResponseListener implements Net.HttpResponseListener {
		
		protected FeedbackEntry feedbackEntry;
		
		public FeedbackResponseListener(FeedbackEntry feedbackEntry) {
			this.feedbackEntry = feedbackEntry;
			Log.debug("Feedback Response Listener for id: " + this.feedbackEntry.getId());
		}
		
		@Override
		public void handleHttpResponse(Net.HttpResponse httpResponse) {
			if (httpResponse.getStatus().getStatusCode() == 200) {
				Log.debug("Feedback request OK!");
				String resultString = httpResponse.getResultAsString();
				Log.debug(resultString);
				JsonValue jsonValue = new JsonReader().parse(resultString);
				if (jsonValue != null && jsonValue.has("success")) {
					if (jsonValue.get("success").has("feedback_token")) {
						Log.debug("feedback_token found");
						Json json = new Json();
						String oldId = feedbackEntry.getId();
						// The old key is removed before the id changes, otherwise the entry would
						// remain stored under both keys.
						feedbackPreferences.remove(feedbackEntry.getId());
						feedbackEntry.setId(jsonValue.get("success").getString("feedback_token"));
						feedbackEntry.setQueuedForSending(false);
						feedbackPreferences.putString(feedbackEntry.getId(), json.toJson(feedbackEntry));
						// processingFeedback holds the old id, so it has to be released here; the
						// later call with the new id no longer matches and does nothing.
						OhRelay.setProcessingFinished(oldId);
						OhRelay.flush();
					}
					// The user token is stored and used from now on, so replies can be polled and
					// sent in this session.
					if (jsonValue.get("success").has("user_token")) {
						OhRelay.userToken = jsonValue.get("success").getString("user_token");
						feedbackPreferences.putString("user_token", OhRelay.userToken);
						OhRelay.flush();
					}
				}
				
			} else {
				// Non-200 responses only log. The stored entry keeps its local id and queued flag.
				Log.debug("Feedback request error! " + httpResponse.getStatus().getStatusCode());
				Log.debug(httpResponse.getResultAsString());
			}
			
			// Covers responses without a feedback_token, where the id is unchanged and still
			// matches processingFeedback.
			OhRelay.setProcessingFinished(feedbackEntry.getId());
			// TODO: Handle retry request
		}

		@Override
		public void failed(Throwable t) {
			Log.debug("Feedback request failed: " + t.getMessage());
			OhRelay.setProcessingFinished(feedbackEntry.getId());
		}

		@Override
		public void cancelled() {
			Log.debug("Feedback request cancelled!");
			OhRelay.setProcessingFinished(feedbackEntry.getId());
		}		
	}
	/** Handle responses of poll replies request */
	protected static class FeedbackPollResponseListener implements Net.HttpResponseListener {
		
		protected FeedbackEntry feedbackEntry;
		
		public FeedbackPollResponseListener(FeedbackEntry feedbackEntry) {
			this.feedbackEntry = feedbackEntry;
			Log.debug("Feedback Poll Listener for id: " + this.feedbackEntry.getId());
		}
		
		@Override
		public void handleHttpResponse(Net.HttpResponse httpResponse) {
			if (httpResponse.getStatus().getStatusCode() == 200) {
				Log.debug("Feedback request OK!");
				String resultString = httpResponse.getResultAsString();
				Log.debug(resultString);
				JsonValue jsonValue = new JsonReader().parse(resultString);
				if (jsonValue != null && jsonValue.has("success") && jsonValue.get("success").has("replies")) {
					JsonValue replies = jsonValue.get("success").get("replies");
					if (replies.isArray()) {
						for (JsonValue reply : replies) {
							Log.debug(reply.toString());
							// Replies are matched by server id, so repeated polls add each reply
							// only once.
							if (reply.has("id") && !feedbackEntry.hasReply(reply.getString("id"))) {
								FeedbackReplyEntry replyEntry = new FeedbackReplyEntry(reply.getString("id", ""), reply.getString("comment", ""));
								replyEntry.setAuthor(reply.getString("author", ""));
								replyEntry.setFromDeveloper(reply.getBoolean("fromDeveloper", false));
								// Only developer replies are flagged as new, so the player's own
								// replies never add to getNewRepliesCount().
								replyEntry.setNew(replyEntry.isFromDeveloper());
								replyEntry.setVersion(reply.getInt("version", feedbackEntry.getVersion()));
								// The server date is in seconds and Date expects milliseconds, so
								// a value of 1 becomes 1000 ms; a missing date becomes 0.
								replyEntry.setDate(new Date(reply.getLong("date", 0) * 1000));
								feedbackEntry.addReply(replyEntry);
							}
						}
					}
					
					if (jsonValue.get("success").has("feedback_archived")) {
						feedbackEntry.setArchived(jsonValue.get("success").getBoolean("feedback_archived"));
					}
					
					// The entry may have been removed by removeFeedbackEntry while the request was
					// in flight; writing only when the key exists keeps it from coming back.
					if (feedbackPreferences.contains(feedbackEntry.getId())) {
						Json json = new Json();
						feedbackPreferences.putString(feedbackEntry.getId(), json.toJson(feedbackEntry));
						OhRelay.flush();
					}
				}
				
			} else {
				Log.debug("Feedback request error! " + httpResponse.getStatus().getStatusCode());
				Log.debug(httpResponse.getResultAsString());
				
				// TODO Handle just critical errors one time and don't repeat.
				if (httpResponse.getStatus().getStatusCode() == 400 || httpResponse.getStatus().getStatusCode() == 401) {
					// A 400 or 401 marks the entry archived, so pollAll() stops queuing it.
					feedbackEntry.setArchived(true);
					if (feedbackPreferences.contains(feedbackEntry.getId())) {
						Json json = new Json();
						feedbackPreferences.putString(feedbackEntry.getId(), json.toJson(feedbackEntry));
						OhRelay.flush();
					}
				}
				
				// TODO: Handle retry request
			}
			
			OhRelay.setProcessingFinished(feedbackEntry.getId());
		}

		@Override
		public void failed(Throwable t) {
			Log.debug("Feedback request failed: " + t.getMessage());
			OhRelay.setProcessingFinished(feedbackEntry.getId());
		}

		@Override
		public void cancelled() {
			Log.debug("Feedback request cancelled!");
			OhRelay.setProcessingFinished(feedbackEntry.getId());
		}		
	}		
	
	/**
	 * Handles the answer to sendReply(). On success the reply's local id is swapped for the
	 * server's reply_token and its queued flag is cleared, which lets update() move on to the next
	 * reply or entry.
	 */
	protected static class FeedbackReplyResponseListener implements Net.HttpResponseListener {
		
		protected FeedbackEntry feedbackEntry;
		protected FeedbackReplyEntry feedbackReplyEntry;
		
		public FeedbackReplyResponseListener(FeedbackEntry feedbackEntry, FeedbackReplyEntry feedbackReplyEntry) {
			this.feedbackEntry = feedbackEntry;
			this.feedbackReplyEntry = feedbackReplyEntry;
			Log.debug("Feedback Reply Response Listener for id: " + this.feedbackReplyEntry.getId());
		}
		
		@Override
		public void handleHttpResponse(Net.HttpResponse httpResponse) {
			if (httpResponse.getStatus().getStatusCode() == 200) {
				Log.debug("Feedback request OK!");
				String resultString = httpResponse.getResultAsString();
				Log.debug(resultString);
				JsonValue jsonValue = new JsonReader().parse(resultString);
				if (jsonValue != null && jsonValue.has("success") && jsonValue.get("success").has("reply_token")) {
					Log.debug("reply_token found");
					Json json = new Json();
					feedbackReplyEntry.setQueuedForSending(false);
					// The reply is removed under its old id and added again after the id changes,
					// so lookups by id such as hasReply() find it under the server token.
					feedbackEntry.removeReply(feedbackReplyEntry.getId());
					feedbackReplyEntry.setId(jsonValue.get("success").getString("reply_token"));
					feedbackEntry.addReply(feedbackReplyEntry);
					// Handle archived value as well
					if (jsonValue.get("success").has("feedback_archived")) {
						feedbackEntry.setArchived(jsonValue.get("success").getBoolean("feedback_archived"));
					}
					// Written without checking that the key still exists, unlike the poll
					// listener.
					feedbackPreferences.putString(feedbackEntry.getId(), json.toJson(feedbackEntry));
					OhRelay.flush();
				}
				
			} else {
				Log.debug("Feedback reply request error! " + httpResponse.getStatus().getStatusCode());
				Log.debug(httpResponse.getResultAsString());
			}
			
			// Failures leave the reply queued, so the entry stays at the head of the queue and
			// update() retries it.
			OhRelay.setProcessingFinished(feedbackEntry.getId());
		}

		@Override
		public void failed(Throwable t) {
			Log.debug("Feedback reply request failed: " + t.getMessage());
			OhRelay.setProcessingFinished(feedbackEntry.getId());
		}

		@Override
		public void cancelled() {
			Log.debug("Feedback reply request cancelled!");
			OhRelay.setProcessingFinished(feedbackEntry.getId());
		}		
	}
}
