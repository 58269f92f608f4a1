/*
 * Stand-in for the feedback API server that eu.valvavia.ohrelay.OhRelay talks to, which is not
 * reachable here. A small HTTP server (the JDK's com.sun.net.httpserver) doing the work of the three
 * routes OhRelay calls under <api url>/<game key>/: "feedback" (JSON, or multipart with a "json"
 * part and attachment parts), "get-replies" and "reply". Each request's Authorization header must be
 * the Base64 HMAC-SHA256 of its JSON with the game's secret key, else it is refused with 401. It keeps
 * the entries in memory, hands out feedback, user and reply tokens, and returns the developer replies
 * added to it. Start:
 * java eu.valvavia.servers.FeedbackApiServer <port> <game key> <secret key>
 * then type "reply <feedback token> <text>" or "archive <feedback token>" on its console.
 */
package eu.valvavia.servers;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FeedbackApiServer {

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

	/**
	 * One received feedback: its JSON as sent, its attachments by part name, its replies as the JSON
	 * objects get-replies returns.
	 */
	public static class Entry {
		public final JsonValue feedback;
		public final Map<String, byte[]> attachments = new LinkedHashMap<String, byte[]>();
		public final List<String> replies = new ArrayList<String>();
		public boolean archived;

		Entry(JsonValue feedback) {
			this.feedback = feedback;
		}
	}

	private final HttpServer server;
	private final String gameKey;
	private final byte[] secretKey;
	private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
	private final Set<String> userTokens = new HashSet<String>();

	/**
	 * Listens on 127.0.0.1; port 0 takes a free port.
	 */
	public FeedbackApiServer(int port, String gameKey, String secretKey) throws IOException {
		this.gameKey = gameKey;
		this.secretKey = secretKey.getBytes(StandardCharsets.UTF_8);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				int status = 400;
				String answer;
				try {
					answer = answer(exchange);
					status = answer == null ? 404 : 200;
				} catch (SecurityException e) {
					status = 401;
					answer = null;
				} catch (Exception e) {
					answer = null;
				}
				byte[] body = (answer != null ? answer : "{\"error\":" + status + "}").getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized Entry getEntry(String feedbackToken) {
		return entries.get(feedbackToken);
	}

	/**
	 * Adds a developer reply that the next get-replies of the entry returns. False for an unknown
	 * token.
	 */
	public synchronized boolean addReply(String feedbackToken, String author, String comment) throws IOException {
		Entry entry = entries.get(feedbackToken);
		if (entry == null) {
			return false;
		}
		entry.replies.add(reply(entry, author, true, comment));
		return true;
	}

	public synchronized boolean archive(String feedbackToken) {
		Entry entry = entries.get(feedbackToken);
		if (entry != null) {
			entry.archived = true;
		}
		return entry != null;
	}

	/**
	 * The success JSON of the route, null for an unknown route or feedback token.
	 */
	private synchronized String answer(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String prefix = "/" + gameKey + "/";
		if (!"POST".equals(exchange.getRequestMethod()) || !path.contains(prefix)) {
			return null;
		}
		String route = path.substring(path.lastIndexOf(prefix) + prefix.length());
		byte[] body = readAll(exchange.getRequestBody());
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			Matcher matcher = BOUNDARY.matcher(contentType);
			matcher.find();
			parts = multipart(body, matcher.group(1));
		} else {
			parts.put("json", body);
		}
		String json = new String(parts.remove("json"), StandardCharsets.UTF_8);
		verify(json, exchange.getRequestHeaders().getFirst("Authorization"));
		JsonValue request = new JsonReader().parse(json);
		String userToken = request.getString("user_token", "");

		StringWriter out = new StringWriter();
		JsonWriter writer = new JsonWriter(out);
		writer.setOutputType(JsonWriter.OutputType.json);
		writer.object().object("success");
		if (route.equals("feedback")) {
			if (!userTokens.contains(userToken)) {
				userToken = UUID.randomUUID().toString();
				userTokens.add(userToken);
			}
			String feedbackToken = UUID.randomUUID().toString();
			Entry entry = new Entry(request);
			entry.attachments.putAll(parts);
			entries.put(feedbackToken, entry);
			System.out.println("feedback " + feedbackToken + ": " + request.getString("comment", "") + " "
					+ entry.attachments.keySet());
			writer.set("feedback_token", feedbackToken).set("user_token", userToken);
		} else if (route.equals("get-replies") || route.equals("reply")) {
			Entry entry = entries.get(request.getString("token", ""));
			if (entry == null) {
				return null;
			}
			if (!userTokens.contains(userToken)) {
				throw new SecurityException();
			}
			if (route.equals("reply")) {
				String reply = reply(entry, request.getString("author", ""), false, request.getString("comment", ""));
				entry.replies.add(reply);
				System.out.println("reply to " + request.getString("token") + ": " + request.getString("comment", ""));
				writer.set("reply_token", new JsonReader().parse(reply).getString("id"));
			} else {
				writer.array("replies");
				for (String reply : entry.replies) {
					writer.json(reply);
				}
				writer.pop();
			}
			writer.set("feedback_archived", entry.archived);
		} else {
			return null;
		}
		writer.pop().pop();
		return out.toString();
	}

	private String reply(Entry entry, String author, boolean fromDeveloper, String comment) throws IOException {
		StringWriter out = new StringWriter();
		JsonWriter writer = new JsonWriter(out);
		writer.setOutputType(JsonWriter.OutputType.json);
		writer.object().set("id", UUID.randomUUID().toString()).set("author", author).set("fromDeveloper", fromDeveloper)
				.set("comment", comment).set("version", entry.feedback.getInt("version", 0))
				.set("date", System.currentTimeMillis() / 1000).pop();
		return out.toString();
	}

	private void verify(String json, String authorization) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secretKey, "HmacSHA256"));
		byte[] expected = Base64.getEncoder().encode(mac.doFinal(json.getBytes(StandardCharsets.UTF_8)));
		if (authorization == null
				|| !MessageDigest.isEqual(expected, authorization.trim().getBytes(StandardCharsets.US_ASCII))) {
			throw new SecurityException();
		}
	}

	/**
	 * The parts' contents by name. OhRelay ends its lines with "\n".
	 */
	private static Map<String, byte[]> multipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("\r?\n?--" + Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\n\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (headerEnd >= 0 && name.find() && name.start() < headerEnd) {
				parts.put(name.group(1), part.substring(headerEnd + 2).getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read; (read = in.read(buffer)) > 0;) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		FeedbackApiServer server = new FeedbackApiServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Feedback API at http://127.0.0.1:" + server.getPort()
				+ "; commands: reply <feedback token> <text>, archive <feedback token>");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = console.readLine()) != null;) {
			String[] words = line.trim().split("\\s+", 3);
			boolean done = words[0].equals("reply") && words.length == 3 ? server.addReply(words[1], "Developer", words[2])
					: words[0].equals("archive") && words.length == 2 && server.archive(words[1]);
			System.out.println(done ? "done" : "unknown command or feedback token");
		}
	}
}
