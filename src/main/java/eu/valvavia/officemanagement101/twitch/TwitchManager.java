/*
 * Runs a Twitch chat bot from the values in Settings and, separately, a one-off connection test
 * that reports its outcome through caller-supplied callbacks. connect checks the settings, then
 * starts a worker thread that builds a PircBotX configuration and blocks inside startBot for as
 * long as the connection lasts. A second watcher thread polls once a second and shuts the bot down
 * when the main thread has died. The bot, testBot and enabled fields are read and written from
 * these threads and from callers. isEnabled is true only while a bot exists and startBot is
 * running. commandHelp posts usage lines for the chat commands that are switched on.
 */
package eu.valvavia.officemanagement101.twitch;

import eu.valvavia.officemanagement101.character.Job;
import eu.valvavia.officemanagement101.character.JobsLoader;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.settings.Settings;

import java.io.IOException;

import org.pircbotx.Channel;
import org.pircbotx.Configuration;
import org.pircbotx.PircBotX;
import org.pircbotx.cap.EnableCapHandler;
import org.pircbotx.exception.IrcException;

public class TwitchManager
{
	/**
	 * Live connection, assigned on the worker thread before startBot and set back to null when
	 * startBot returns or fails, or by quit; null means there is no connection.
	 */
	public PircBotX bot;
	/**
	 * Connection made by testConnection; its listener callbacks shut it down once the test
	 * succeeds or fails.
	 */
	public PircBotX testBot;
	/**
	 * Set to true just before startBot and to false when startBot returns, fails, or quit runs.
	 */
	public boolean enabled = false;
	private MapScreen mapScreen;
	/**
	 * Polled by the watcher threads, which shut the bots down once this thread is no longer alive.
	 */
	private Thread mainThread;
	private Thread botThread;
	
	/**
	 * No connection is made here; connect must be called separately.
	 */
	public TwitchManager(Thread mainThread, MapScreen mapScreen)
	{
		enabled = false;
		this.mapScreen = mapScreen;
		this.mainThread = mainThread;
	}
	
	public void connect()
	{
		// If any setting is missing, a failure message is posted to the player company (only when
		// a map screen exists) and bot stays null.
		if (Settings.twitchServerAddress == null || Settings.twitchUsername == null || Settings.twitchOauthPassword == null || Settings.twitchChannel == null)
		{
			if (mapScreen != null)
				mapScreen.getPlayerCompany().messages.addMessage("fail", "Twitch", T.get("MESSAGE_TWITCH_CHAT_CONNECTION_FAILED_SUBJECT"), T.get("MESSAGE_TWITCH_CHAT_CONNECTION_FAILED_TEXT"));
			enabled = false;
			bot = null;
			return;
		}
		
		// Empty strings count as missing; this check comes after the null check so equals is never
		// called on null.
		if (Settings.twitchServerAddress.equals("") || Settings.twitchUsername.equals("") || Settings.twitchOauthPassword.equals("") || Settings.twitchChannel.equals(""))
		{
			if (mapScreen != null)
				mapScreen.getPlayerCompany().messages.addMessage("fail", "Twitch", T.get("MESSAGE_TWITCH_CHAT_CONNECTION_FAILED_SUBJECT"), T.get("MESSAGE_TWITCH_CHAT_CONNECTION_FAILED_TEXT"));
			enabled = false;
			bot = null;
			return;
		}
		
		// startBot does not return until the connection ends, so it runs on its own thread and
		// connect returns at once.
		botThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String password = Settings.twitchOauthPassword;
				// The prefix check ignores case, so "token" becomes "oauth:token" while
				// "OAuth:token" is kept as it is.
				if (!password.toLowerCase().startsWith("oauth:")) password = "oauth:" + password;
				
				// Auto nick change is off so the bot keeps the configured name, WHO on join is
				// off, and the twitch.tv/membership capability is requested so the server sends
				// join and part events.
				Configuration configuration = new Configuration.Builder()
					.setAutoNickChange(false)
					.setOnJoinWhoEnabled(false)
					.setCapEnabled(true)
					.addCapHandler(new EnableCapHandler("twitch.tv/membership"))
					.addServer(Settings.twitchServerAddress, Settings.twitchServerPort)
					.setAutoReconnect(Settings.twitchAutoReconnect)
					.setAutoReconnectAttempts(Settings.twitchAutoReconnectAttempts)
					.setAutoReconnectDelay(Settings.twitchAutoReconnectDelay) // read once, when the bot is built
					.setName(Settings.twitchUsername)
					.setServerPassword(password)
					.addAutoJoinChannel(Settings.twitchChannel)
					.addListener(new TwitchListener(mapScreen, TwitchManager.this))
					.buildConfiguration();
				
				bot = new PircBotX(configuration);
				
				// The watcher loop ends either when bot becomes null, after a normal stop, or when
				// the main thread exits; only in the second case does it call quit.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						while (bot != null && mainThread.isAlive())
						{
							// An interrupt is ignored and the loop simply checks again.
							try { Thread.sleep(1000); } catch (InterruptedException e) { }
						}
						if (bot != null)
						{
							quit();
						}
					}
				}).start();
				
				try
				{
					// enabled must be set before startBot because that call blocks; the two lines
					// after it run only once the connection has ended.
					enabled = true;
					bot.startBot();
					enabled = false;
					bot = null;
				} catch(IOException e) {
					if (mapScreen != null)
						mapScreen.getPlayerCompany().messages.addMessage("fail", "Twitch", T.get("MESSAGE_TWITCH_CHAT_CONNECTION_FAILED_SUBJECT"), T.get("MESSAGE_TWITCH_CHAT_CONNECTION_FAILED_TEXT"));
					enabled = false;
					bot = null;
				} catch(IrcException e) {
					if (mapScreen != null)
						mapScreen.getPlayerCompany().messages.addMessage("fail", "Twitch", T.get("MESSAGE_TWITCH_CHAT_CONNECTION_FAILED_SUBJECT"), T.get("MESSAGE_TWITCH_CHAT_CONNECTION_FAILED_TEXT"));
					enabled = false;
					bot = null;
				} catch(Exception e) {
					if (mapScreen != null)
						mapScreen.getPlayerCompany().messages.addMessage("fail", "Twitch", T.get("MESSAGE_TWITCH_CHAT_CONNECTION_FAILED_SUBJECT"), T.get("MESSAGE_TWITCH_CHAT_CONNECTION_FAILED_TEXT"));
					enabled = false;
					bot = null;
				}
			}
		});
		botThread.start();
	}
	
	/**
	 * Uses the passed-in values instead of Settings. If a value is missing or empty,
	 * failedRunnable runs synchronously on the caller's thread. Otherwise the callbacks run on bot
	 * threads.
	 */
	public void testConnection(String twitchServerAddress, int twitchServerPort, String twitchUsername, String twitchOauthPassword, String twitchChannel, Runnable connectedRunnable, Runnable failedRunnable)
	{
		if (twitchServerAddress == null || twitchUsername == null || twitchOauthPassword == null || twitchChannel == null)
		{
			if (failedRunnable != null)
				failedRunnable.run();
			testBot = null;
			return;
		}
		
		if (twitchServerAddress.equals("") || twitchUsername.equals("") || twitchOauthPassword.equals("") || twitchChannel.equals(""))
		{
			if (failedRunnable != null)
				failedRunnable.run();
			testBot = null;
			return;
		}
		
		Thread botThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String password = twitchOauthPassword;
				if (!password.toLowerCase().startsWith("oauth:")) password = "oauth:" + password;
				
				Configuration configuration = new Configuration.Builder()
					.setAutoNickChange(false)
					.setOnJoinWhoEnabled(false)
					.setCapEnabled(true)
					.addCapHandler(new EnableCapHandler("twitch.tv/membership"))
					.addServer(twitchServerAddress, twitchServerPort)
					.setAutoReconnect(false)
					.setName(twitchUsername)
					.setServerPassword(password)
					.addAutoJoinChannel(twitchChannel)
					.addListener(new TwitchConnectionTestListener(TwitchManager.this, new Runnable(){
						@Override
						public void run() {
							if (connectedRunnable != null)
								connectedRunnable.run();
							if (testBot != null) {
								testBot.stopBotReconnect();
								testBot.sendIRC().quitServer();
								testBot.close();
							}
						}
					}, new Runnable(){
						@Override
						public void run() {
							if (failedRunnable != null)
								failedRunnable.run();
							if (testBot != null) {
								testBot.stopBotReconnect();
								testBot.sendIRC().quitServer();
								testBot.close();
							}
						}
					}))
					.buildConfiguration();
				
				testBot = new PircBotX(configuration);
				
				// Works like the watcher in connect, but shuts testBot down directly instead of
				// going through quit.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						while (testBot != null && mainThread.isAlive())
						{
							try { Thread.sleep(1000); } catch (InterruptedException e) { }
						}
						if (testBot != null)
						{
							testBot.stopBotReconnect();
							testBot.sendIRC().quitServer();
							testBot.close();
						}
					}
				}).start();
				
				try
				{
					// Blocks until the test connection closes. A connection error that escapes it
					// calls failedRunnable and clears testBot.
					testBot.startBot();
				} catch(IOException e) {
					if (failedRunnable != null)
						failedRunnable.run();
					testBot = null;
				} catch(IrcException e) {
					if (failedRunnable != null)
						failedRunnable.run();
					testBot = null;
				} catch(Exception e) {
					if (failedRunnable != null)
						failedRunnable.run();
					testBot = null;
				}
			}
		});
		botThread.start();
	}
	
	public void commandHelp(Channel channel)
	{
		if (Settings.twitchCommandCVEnabled)
		{
			// The separator goes only before the second and later IDs; for example, jobs engineer
			// and designer give "ENGINEER|DESIGNER".
			String jobslist = "";
			for (Job job : JobsLoader.nonSpecialJobs()) {
				if (!jobslist.equals("")) jobslist += "|";
				jobslist += job.getId().toUpperCase();
			}
			
			// The "/me" prefix sends the line as an action message. Each block is sent only when
			// its Settings flag is on, and the closing line is always sent.
			channel.send().message("/me To add your CV, type: !CV [M|F] [" + jobslist +"]");
			channel.send().message("/me For example: !CV F ENGINEER");
		}
		
		if (Settings.twitchCommandBioEnabled)
		{
			channel.send().message("/me To the stats of your employee avatar, type: !ME");
			channel.send().message("/me To get the procedurally generated biography of your employee avatar, type: !BIO");
		}
		
		if (Settings.twitchCommandCompanyEnabled)
		{
			channel.send().message("/me To add your company, type: !COMPANY");
		}
		
		if (Settings.twitchCommandSayEnabled)
		{
			channel.send().message("/me To set a status message for your employee avatar or company, type: !SAY [TEXT]");
		}
		
		if (Settings.twitchCommandMailEnabled)
		{
			channel.send().message("/me To send a mail type, type: !MAIL [MESSAGE]");
		}
		
		channel.send().message("/me For more information visit http://wiki.example/Twitch_integration#Chat_commands");
	}
	
	public void update()
	{
		
	}
	
	/**
	 * Returns false whenever bot is null, even if enabled has not yet been reset.
	 */
	public boolean isEnabled()
	{
		if (bot == null) return false;
		return enabled;
	}
	
	public void quit()
	{
		// The live bot is stopped whenever it is present. Exceptions are swallowed so quit can run
		// during shutdown without failing.
		if (bot != null)
		{
			try
			{
				enabled = false;
				// Reconnect is stopped before closing so the shutdown does not trigger a new
				// connection; quitServer and close are sent only while connected.
				bot.stopBotReconnect();
				if (bot.isConnected())
				{
					bot.sendIRC().quitServer();
					bot.close();
				}
				bot = null;
			} catch (Exception e) {
				
			}
		}
		
		// The test bot is handled in its own try block so that a failure while stopping the live
		// bot does not skip it.
		if (testBot != null)
		{
			try
			{
				testBot.stopBotReconnect();
				testBot.sendIRC().quitServer();
				testBot.close();
			} catch (Exception e) {
				
			}
		}
	}
}
