/*
 * A stand-in for the Twitch chat server, for local runs and tests: a small IRC server on
 * 127.0.0.1. It answers registration (001-004 and the MOTD) once NICK and USER have come and any
 * CAP negotiation has ended, lists twitch.tv/membership and acknowledges every CAP REQ, answers
 * PING with PONG, and relays JOIN, PART and channel PRIVMSG to the channel's members, so a second
 * client (for example nc) speaks in a channel as a viewer. A client that leaves parts its channels.
 * Any password is accepted. Start (default port 6667):
 * java eu.valvavia.servers.ChatServer [port]   (or, from the sources: java stubs/eu/valvavia/servers/ChatServer.java [port])
 */
package eu.valvavia.servers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatServer implements Runnable
{
	private static final String HOST = "tmi.stub";
	
	private final ServerSocket serverSocket;
	private final Map<String, Set<Client>> channels = new HashMap<String, Set<Client>>();
	
	public ChatServer(int port) throws IOException
	{
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}
	
	public static void main(String[] args) throws IOException
	{
		ChatServer server = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 6667);
		System.out.println("Chat server stand-in listening on 127.0.0.1:" + server.getPort());
		server.run();
	}
	
	public int getPort()
	{
		return serverSocket.getLocalPort();
	}
	
	/** Accepts clients on a daemon thread and returns at once. */
	public ChatServer start()
	{
		Thread thread = new Thread(this, "chat-server");
		thread.setDaemon(true);
		thread.start();
		return this;
	}
	
	public void close() throws IOException
	{
		serverSocket.close();
	}
	
	@Override
	public void run()
	{
		try
		{
			while (true)
			{
				Thread thread = new Thread(new Client(serverSocket.accept()), "chat-client");
				thread.setDaemon(true);
				thread.start();
			}
		} catch (IOException e) {
			// The socket was closed: stop accepting.
		}
	}
	
	/** Sends the line to every member of the channel except the one given (null: to all). */
	private void broadcast(String channel, String line, Client except)
	{
		List<Client> members;
		synchronized (channels)
		{
			Set<Client> set = channels.get(channel);
			if (set == null) return;
			members = new ArrayList<Client>(set);
		}
		for (Client member : members)
		{
			if (member != except) member.send(line);
		}
	}
	
	private class Client implements Runnable
	{
		private final Socket socket;
		private Writer out;
		private String nick;
		private boolean user;
		private boolean capNegotiating;
		private boolean registered;
		private final Set<String> joined = new LinkedHashSet<String>();
		
		Client(Socket socket)
		{
			this.socket = socket;
		}
		
		synchronized void send(String line)
		{
			try
			{
				out.write(line + "\r\n");
				out.flush();
			} catch (IOException e) {
				// The reader side notices the closed socket and cleans up.
			}
		}
		
		private void reply(String code, String text)
		{
			send(":" + HOST + " " + code + " " + (nick == null ? "*" : nick) + " " + text);
		}
		
		private String prefix()
		{
			return ":" + nick + "!" + nick + "@" + nick + "." + HOST;
		}
		
		@Override
		public void run()
		{
			try
			{
				out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null && handle(line.trim()))
				{
				}
			} catch (IOException e) {
				// Connection lost.
			}
			for (String channel : new ArrayList<String>(joined))
			{
				part(channel);
			}
			try { socket.close(); } catch (IOException e) { }
		}
		
		/** Handles one line; false once the client quits. */
		private boolean handle(String line)
		{
			if (line.isEmpty()) return true;
			if (line.startsWith(":")) line = line.substring(line.indexOf(' ') + 1);
			String trailing = null;
			int colon = line.indexOf(" :");
			if (colon >= 0)
			{
				trailing = line.substring(colon + 2);
				line = line.substring(0, colon);
			}
			String[] words = line.split(" +");
			String command = words[0].toUpperCase();
			String argument = words.length > 1 ? words[1] : trailing;
			
			if (command.equals("PASS")) {
				return true;
			} else if (command.equals("NICK") && argument != null) {
				nick = argument;
			} else if (command.equals("USER")) {
				user = true;
			} else if (command.equals("CAP") && argument != null) {
				String sub = argument.toUpperCase();
				if (sub.equals("LS")) {
					capNegotiating = true;
					send(":" + HOST + " CAP * LS :twitch.tv/membership twitch.tv/tags twitch.tv/commands");
				} else if (sub.equals("REQ")) {
					capNegotiating = true;
					send(":" + HOST + " CAP * ACK :" + (trailing != null ? trailing : words.length > 2 ? words[2] : ""));
				} else if (sub.equals("END")) {
					capNegotiating = false;
				}
			} else if (command.equals("PING")) {
				send(":" + HOST + " PONG " + HOST + " :" + (argument != null ? argument : HOST));
			} else if (command.equals("QUIT")) {
				return false;
			} else if (!registered) {
				reply("451", ":You have not registered");
			} else if (command.equals("JOIN") && argument != null) {
				for (String channel : argument.toLowerCase().split(","))
				{
					join(channel);
				}
			} else if (command.equals("PART") && argument != null) {
				for (String channel : argument.toLowerCase().split(","))
				{
					part(channel);
				}
			} else if (command.equals("PRIVMSG") && argument != null && trailing != null) {
				privmsg(argument.toLowerCase(), trailing);
			} else {
				reply("421", command + " :Unknown command");
			}
			
			if (!registered && nick != null && user && !capNegotiating)
			{
				registered = true;
				reply("001", ":Welcome");
				reply("002", ":Your host is " + HOST);
				reply("003", ":This server was started for a local run");
				reply("004", ":-");
				reply("375", ":-");
				reply("372", ":- Chat server stand-in");
				reply("376", ":End of /MOTD command");
			}
			return true;
		}
		
		private void join(String channel)
		{
			if (!channel.startsWith("#") || joined.contains(channel)) return;
			List<String> names = new ArrayList<String>();
			synchronized (channels)
			{
				Set<Client> members = channels.get(channel);
				if (members == null)
				{
					members = new LinkedHashSet<Client>();
					channels.put(channel, members);
				}
				members.add(this);
				for (Client member : members)
				{
					names.add(member.nick);
				}
			}
			joined.add(channel);
			broadcast(channel, prefix() + " JOIN " + channel, null);
			StringBuilder list = new StringBuilder();
			for (String name : names)
			{
				if (list.length() > 0) list.append(' ');
				list.append(name);
			}
			reply("353", "= " + channel + " :" + list);
			reply("366", channel + " :End of /NAMES list");
		}
		
		private void part(String channel)
		{
			if (!joined.remove(channel)) return;
			broadcast(channel, prefix() + " PART " + channel, null);
			synchronized (channels)
			{
				Set<Client> members = channels.get(channel);
				members.remove(this);
				if (members.isEmpty()) channels.remove(channel);
			}
		}
		
		private void privmsg(String target, String text)
		{
			if (joined.contains(target)) broadcast(target, prefix() + " PRIVMSG " + target + " :" + text, this);
			else reply("442", target + " :You're not on that channel");
		}
	}
}
