/*
 * Stand-in for the maker's news feed server, which is not reachable here. A small HTTP server (the
 * JDK's com.sun.net.httpserver) that answers every GET with the RSS file it is given, read again on
 * each request so posts added to the file show on the next fetch. Start:
 * java eu.valvavia.servers.NewsFeedServer <port> <feed file>
 */
package eu.valvavia.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class NewsFeedServer {

	private final HttpServer server;

	/**
	 * Listens on 127.0.0.1; port 0 takes a free port.
	 */
	public NewsFeedServer(int port, final File feed) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = feed.isFile() ? Files.readAllBytes(feed.toPath()) : new byte[0];
				exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
				exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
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

	public static void main(String[] args) throws IOException {
		NewsFeedServer server = new NewsFeedServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("News feed " + args[1] + " at http://127.0.0.1:" + server.getPort() + "/feed");
	}
}
