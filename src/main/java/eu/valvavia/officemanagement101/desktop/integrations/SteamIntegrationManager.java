/*
 * Connects the game to Steam. init loads the Steamworks natives and starts the API; only if that
 * succeeds does it create a friends interface and a SteamCloudIntegration, whose init syncs saves.
 * update pumps Steam callbacks. The player name and cloud integration come from these objects,
 * falling back to the base class or null when Steam did not start.
 */
package eu.valvavia.officemanagement101.desktop.integrations;

import com.codedisaster.steamworks.SteamAPI;
import com.codedisaster.steamworks.SteamException;
import com.codedisaster.steamworks.SteamFriends;
import com.codedisaster.steamworks.SteamFriendsCallback;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamResult;

import eu.valvavia.officemanagement101.integration.CloudIntegration;
import eu.valvavia.officemanagement101.integration.IntegrationManager;
import eu.valvavia.officemanagement101.log.Log;

public class SteamIntegrationManager extends IntegrationManager {

	private SteamFriends friends = null;
	private CloudIntegration cloud = null;

	@Override
	public void init() {
		super.init();

		try {
			Log.debug("Initializing Steamworks");
			SteamAPI.loadLibraries();
			// On a false result or a SteamException, friends and cloud stay null. getPlayerName
			// then uses the base name, and getCloudIntegration returns null.
			if (!SteamAPI.init()) {
				// Steamworks initialization error
				Log.debug("Steamworks error");
			} else {
				Log.debug("Steamworks initialized");

				friends = new SteamFriends(new SteamFriendsCallback() {

					@Override
					public void onSetPersonaNameResponse(boolean success, boolean localSuccess, SteamResult result) {
					}

					@Override
					public void onPersonaStateChange(SteamID steamID, SteamFriends.PersonaChange change) {
					}

					@Override
					public void onGameOverlayActivated(boolean active) {
					}

					@Override
					public void onGameLobbyJoinRequested(SteamID steamIDLobby, SteamID steamIDFriend) {
					}

					@Override
					public void onAvatarImageLoaded(SteamID steamID, int image, int width, int heigth) {
					}

					@Override
					public void onFriendRichPresenceUpdate(SteamID steamIDFriend, int appID) {
					}

					@Override
					public void onGameRichPresenceJoinRequested(SteamID steamIDFriend, String connect) {
					}

					@Override
					public void onGameServerChangeRequested(String server, String password) {
					}

				});
				cloud = new SteamCloudIntegration();
				cloud.init();
			}
		} catch (SteamException e) {
			// Steamworks initialization error
			Log.debug("Steamworks error");
		}
	}

	@Override
	public void update() {
		super.update();
		// Steamworks hands queued events to the registered callbacks only inside runCallbacks;
		// this is skipped while the Steam client is not running.
		if (SteamAPI.isSteamRunning()) {
			SteamAPI.runCallbacks();
		}
		if (cloud != null) {
			cloud.update();
		}
	}

	@Override
	public String getPlayerName() {
		if (friends != null) {
			// A blank persona name falls back to the base class's name.
			if (friends.getPersonaName().trim().equals("")) {
				return super.getPlayerName();
			} else {
				return friends.getPersonaName();
			}
		} else {
			return super.getPlayerName();
		}
	}

	@Override
	public CloudIntegration getCloudIntegration() {
		return cloud;
	}

	@Override
	public void dispose() {
		super.dispose();
		if (friends != null) {
			friends.dispose();
		}
		if (cloud != null) {
			cloud.dispose();
		}
		// Shutdown comes after the friends and cloud objects are released, and it runs even if
		// init failed.
		SteamAPI.shutdown();

	}

}
