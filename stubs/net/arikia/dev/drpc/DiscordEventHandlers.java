/*
 * Stand-in for the Discord Rich Presence library's event handler holder (see DiscordRPC): the
 * type of the argument discord/DiscordManager passes as null.
 */
package net.arikia.dev.drpc;

public class DiscordEventHandlers {
}
