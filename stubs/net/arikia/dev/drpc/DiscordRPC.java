/*
 * Stand-in for the Discord Rich Presence library (net.arikia.dev.drpc), which no package registry
 * reachable here serves and whose host, the Discord client, these machines lack. It has only the
 * members discord/DiscordManager calls: it keeps the presence it is handed in memory instead of
 * sending it to a Discord client.
 */
package net.arikia.dev.drpc;

public final class DiscordRPC {
	private static String applicationId;
	private static DiscordRichPresence presence;

	private DiscordRPC() {
	}

	public static void discordInitialize(String applicationId, DiscordEventHandlers handlers, boolean autoRegister) {
		DiscordRPC.applicationId = applicationId;
	}

	public static void discordUpdatePresence(DiscordRichPresence presence) {
		if (applicationId != null) {
			DiscordRPC.presence = presence;
		}
	}

	public static void discordRunCallbacks() {
	}

	public static void discordClearPresence() {
		presence = null;
	}

	public static void discordShutdown() {
		presence = null;
		applicationId = null;
	}

	/** The presence the client would show now, or null. */
	public static DiscordRichPresence getPresence() {
		return presence;
	}
}
