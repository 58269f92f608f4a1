/*
 * Drives a Discord Rich Presence from shared static state: enable() and disable() only set a flag,
 * and update() acts on that flag each time it is called. When enabled it initializes the
 * connection on the first call, then runs callbacks and resends the presence; once disabled it
 * clears the presence and shuts down. setState and setDetails edit the shared presence in place,
 * so their changes go out on the next update().
 */
package eu.valvavia.officemanagement101.discord;

import java.util.Date;

import net.arikia.dev.drpc.DiscordRPC;
import net.arikia.dev.drpc.DiscordRichPresence;

public final class DiscordManager {
	
	private static boolean initialized = false;
	private static boolean enabled = false;
	
	private static DiscordRichPresence rich = null;
	
	/**
	 * Constructing an instance resets the static flags shared by every caller, without shutting
	 * down a connection that is already running.
	 */
	public DiscordManager() {
		DiscordManager.initialized = false;
		DiscordManager.enabled = false;
	}
	
	public static void enable() {
		enabled = true;
	}
	
	public static void disable() {
		enabled = false;
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
	
	public static void init() {
		if(enabled && !initialized) {
			initialized = true;
			
			DiscordRPC.discordInitialize("YOUR_DISCORD_APPLICATION_ID", null, true);
			rich = new DiscordRichPresence.Builder("").setBigImage("title_big", "Office Management 101").setStartTimestamps(new Date().getTime()).build();
			DiscordRPC.discordUpdatePresence(rich);
			
		}
	}
	
	public static void update() {
		if(enabled && initialized) {
			DiscordRPC.discordRunCallbacks();
			if(rich != null)
				DiscordRPC.discordUpdatePresence(rich);
			else
				DiscordRPC.discordClearPresence();
		}
		else if(initialized){
			// Cleared before shutdown so that a later enable() followed by update() goes through
			// init() again.
			initialized = false;
			DiscordRPC.discordClearPresence();
			rich = null;
			DiscordRPC.discordShutdown();
		}
		else if(enabled)
			init();
	}
	
	public static void setState(String state) {
		if(rich != null)
			rich.state = state;
	}
	
	public static void setDetails(String details) {
		if(rich != null)
			rich.details = details;
	}
	
	public static void dispose() {
		rich = null;
		if(initialized)
			DiscordRPC.discordShutdown();
	}
	
}
