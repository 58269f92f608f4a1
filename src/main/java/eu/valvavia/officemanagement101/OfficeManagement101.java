package eu.valvavia.officemanagement101;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;

import eu.valvavia.newsmanager.NewsManager;
import eu.valvavia.officemanagement101.ai.CharacterStateTypeLoader;
import eu.valvavia.officemanagement101.ai.FurnitureItemStateTypeLoader;
import eu.valvavia.officemanagement101.campaign.Campaign;
import eu.valvavia.officemanagement101.character.CharacterStatisticsLoader;
import eu.valvavia.officemanagement101.character.JobsLoader;
import eu.valvavia.officemanagement101.character.PerksLoader;
import eu.valvavia.officemanagement101.cursor.MouseCursor;
import eu.valvavia.officemanagement101.debug.DebugConsole;
import eu.valvavia.officemanagement101.debug.DebugConsoleContainer;
import eu.valvavia.officemanagement101.discord.DiscordManager;
import eu.valvavia.officemanagement101.expansions.ExpansionsLoader;
import eu.valvavia.officemanagement101.expansions.ModsLoader;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.integration.IntegrationManager;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.map.CircleCache;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.mutlithreading.ThreadManager;
import eu.valvavia.officemanagement101.random.RandomPoolManager;
import eu.valvavia.officemanagement101.room.FurnitureLoader;
import eu.valvavia.officemanagement101.saving.CurrentSaveFileInfo;
import eu.valvavia.officemanagement101.saving.SaveFileInfo;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.screen.LoadingScreen;
import eu.valvavia.officemanagement101.screen.MenuScreen;
import eu.valvavia.officemanagement101.screen.SplashScreen;
import eu.valvavia.officemanagement101.scripting.ScriptExecutor;
import eu.valvavia.officemanagement101.sentence.BiographyLoader;
import eu.valvavia.officemanagement101.settings.DisplayWrapper;
import eu.valvavia.officemanagement101.settings.DisplayWrapperInstance;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.ohrelay.OhRelay;

import java.util.Arrays;

/**
 * The application. It manages the screens itself, because the menus set its public screen and game
 * fields directly. Starts, loads and saves games.
 */
public class OfficeManagement101 implements ApplicationListener {

	/**
	 * Keys of this game at the feedback service.
	 */
	private static final String FEEDBACK_GAME_KEY = "YOUR_FEEDBACK_GAME_KEY";
	private static final String FEEDBACK_SECRET_KEY = "YOUR_FEEDBACK_SECRET_KEY";
	/**
	 * Command line argument that turns on debug mode (full logging, debug console, debug menu).
	 */
	private static final String DEBUG_ARGUMENT = "-debug";

	public static IntegrationManager integrationManager;
	/**
	 * Set by the first main menu of a run, which offers to send the crash log.
	 */
	public static boolean initalPopupsShown = false;
	private static boolean audioEnabled = true;

	/**
	 * The current screen; null while none is shown.
	 */
	public Screen screen;
	/**
	 * The running game; null on the title screen.
	 */
	public GameBase game;

	private final String[] commandLineArguments;
	private final DisplayWrapper displayWrapper;
	private final DebugConsole debugConsole;
	private final String sessionPreferencesName;
	private final String newsFeedUrl;
	private final String newsPreferencesName;
	private final String feedbackApiUrl;
	private final String feedbackPreferencesName;
	/**
	 * Keeps the window position of a windowed game between runs.
	 */
	private Preferences sessionPreferences;

	public OfficeManagement101(String[] commandLineArguments, DisplayWrapper displayWrapper, DebugConsole debugConsole,
			String sessionPreferencesName, IntegrationManager integrationManager, String newsFeedUrl,
			String newsPreferencesName, String feedbackApiUrl, String feedbackPreferencesName) {
		this(commandLineArguments, displayWrapper, debugConsole, sessionPreferencesName, integrationManager, newsFeedUrl,
				newsPreferencesName, feedbackApiUrl, feedbackPreferencesName, true);
	}

	/**
	 * Runs before Gdx exists, so it only stores its arguments; create() does the start-up.
	 */
	public OfficeManagement101(String[] commandLineArguments, DisplayWrapper displayWrapper, DebugConsole debugConsole,
			String sessionPreferencesName, IntegrationManager integrationManager, String newsFeedUrl,
			String newsPreferencesName, String feedbackApiUrl, String feedbackPreferencesName, boolean audioEnabled) {
		this.commandLineArguments = commandLineArguments;
		this.displayWrapper = displayWrapper;
		this.debugConsole = debugConsole;
		this.sessionPreferencesName = sessionPreferencesName;
		OfficeManagement101.integrationManager = integrationManager;
		this.newsFeedUrl = newsFeedUrl;
		this.newsPreferencesName = newsPreferencesName;
		this.feedbackApiUrl = feedbackApiUrl;
		this.feedbackPreferencesName = feedbackPreferencesName;
		OfficeManagement101.audioEnabled = audioEnabled;
	}

	/**
	 * False when the game was started without audio or the backend could not open an audio device
	 * (it then leaves Gdx.audio null).
	 */
	public static boolean isAudioEnabled() {
		return audioEnabled && Gdx.audio != null;
	}

	/**
	 * Start-up, in the order the parts depend on each other.
	 */
	@Override
	public void create() {
		new ThreadManager();
		new Log();
		Settings.debug = Arrays.asList(commandLineArguments).contains(DEBUG_ARGUMENT);
		if (Settings.debug) {
			Log.setLogType(true, true, true);
			Log.setLogTarget(true, true, true);
		}

		Settings.load();
		DisplayWrapperInstance.displayWrapper = displayWrapper;
		sessionPreferences = Gdx.app.getPreferences(sessionPreferencesName);
		if (Settings.fullscreen || Settings.borderless) {
			Settings.resolution.set(Settings.fullscreen, Settings.borderless);
		} else if (sessionPreferences.contains("windowX")) {
			displayWrapper.setPosition(sessionPreferences.getInteger("windowX"), sessionPreferences.getInteger("windowY"));
		}

		new DebugConsoleContainer(debugConsole);
		if (Settings.debug) {
			DebugConsoleContainer.init();
		}
		new FileManager();
		ModsLoader.load();
		ExpansionsLoader.load();
		new T();
		new UiSkin();
		new IconCategoryLoader();
		new SoundPlayer();
		new MouseCursor();
		new SaveLoad();

		new CharacterStatisticsLoader();
		new JobsLoader();
		new PerksLoader();
		new BiographyLoader();
		new CharacterStateTypeLoader();
		new FurnitureItemStateTypeLoader();
		new FurnitureLoader();
		new RandomPoolManager();
		new CircleCache();
		new ScriptExecutor();

		new OhRelay(feedbackApiUrl, FEEDBACK_GAME_KEY, FEEDBACK_SECRET_KEY, feedbackPreferencesName);
		new NewsManager(newsFeedUrl, newsPreferencesName);
		new DiscordManager();
		DiscordManager.enable();
		DiscordManager.init();
		integrationManager.init();

		setScreen(Settings.showSplashScreen ? new SplashScreen(this) : getMenuScreen());
	}

	/**
	 * Disposes the current screen, then shows the new one at the window size.
	 */
	public void setScreen(Screen screen) {
		if (this.screen != null) {
			this.screen.hide();
			this.screen.dispose();
		}
		this.screen = screen;
		if (screen != null) {
			screen.show();
			screen.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		}
	}

	public MenuScreen getMenuScreen() {
		return new MenuScreen(this);
	}

	/**
	 * A title screen that opens with a dialog; message may be null.
	 */
	public MenuScreen getMenuScreen(String title, String message) {
		return new MenuScreen(this, title, message);
	}

	/**
	 * A loading screen that runs the task once its label is on screen.
	 */
	public LoadingScreen getLoadingScreen(Runnable runnable) {
		return new LoadingScreen(this, runnable);
	}

	/**
	 * Starts the campaign at its default level. The file resolver and the texts are pointed at the
	 * campaign and its level before the game is built, as the level's map and scripts resolve
	 * through them.
	 */
	public boolean newGame(Campaign campaign) {
		try {
			FileManager.setVariables(campaign, null);
			T.setCampaign(campaign);
			FileManager.setVariables(campaign, campaign.getCurrentLevel());
			MapScreen mapScreen = new MapScreen(this, campaign);
			CurrentSaveFileInfo.set(new SaveFileInfo(mapScreen));
			startGame(mapScreen);
			return true;
		} catch (RuntimeException e) {
			logError("Error starting a new game", e);
			return false;
		}
	}

	/**
	 * False when the save could not be read (SaveLoad.loadingErrorMessage tells why).
	 */
	public boolean loadGame(String fileName) {
		return startLoadedGame((MapScreen) SaveLoad.load(MapScreen.class, fileName));
	}

	/**
	 * Loads the newest save.
	 */
	public boolean loadLastGame() {
		return startLoadedGame((MapScreen) SaveLoad.loadNewestGame(MapScreen.class));
	}

	/**
	 * A game read by Kryo has no program, and its campaign is unknown to the resolver and the texts,
	 * until setupLoadedGame wires it; a failure there leaves the title to show the error.
	 */
	private boolean startLoadedGame(MapScreen mapScreen) {
		if (mapScreen == null) {
			return false;
		}
		try {
			mapScreen.setupLoadedGame(this);
			startGame(mapScreen);
			return true;
		} catch (RuntimeException e) {
			logError("Error starting a loaded game", e);
			SaveLoad.loadingErrorMessage = e.getMessage();
			return false;
		}
	}

	private void startGame(MapScreen mapScreen) {
		game = mapScreen;
		setScreen(mapScreen);
	}

	private static void logError(String message, RuntimeException e) {
		Log.error(message + ": " + e);
		for (StackTraceElement element : e.getStackTrace()) {
			Log.debug(element.toString());
		}
	}

	/**
	 * Saves the running game; the save header describes it (CurrentSaveFileInfo).
	 */
	public boolean saveGame(String fileName, String savegameName) {
		if (game == null) {
			return false;
		}
		return SaveLoad.save(game, fileName, savegameName);
	}

	public boolean deleteSaveGame(String fileName) {
		return SaveLoad.delete(fileName);
	}

	/**
	 * Runs the services, then the screen. An exception of a frame is stored in the crash log, which
	 * the next start offers to send, and then rethrown.
	 */
	@Override
	public void render() {
		try {
			integrationManager.update();
			OhRelay.update();
			DiscordManager.update();
			if (screen != null) {
				screen.render(Gdx.graphics.getDeltaTime());
			}
		} catch (RuntimeException e) {
			Log.crash(e);
			throw e;
		}
	}

	@Override
	public void resize(int width, int height) {
		if (screen != null) {
			screen.resize(width, height);
		}
	}

	@Override
	public void pause() {
		if (screen != null) {
			screen.pause();
		}
	}

	@Override
	public void resume() {
		if (screen != null) {
			screen.resume();
		}
	}

	@Override
	public void dispose() {
		if (!Settings.fullscreen && !Settings.borderless) {
			sessionPreferences.putInteger("windowX", displayWrapper.getX());
			sessionPreferences.putInteger("windowY", displayWrapper.getY());
			sessionPreferences.flush();
		}
		if (screen != null) {
			screen.hide();
			screen.dispose();
			screen = null;
		}
		integrationManager.dispose();
		DiscordManager.dispose();
		DebugConsoleContainer.dispose();
		SoundPlayer.dispose();
		MouseCursor.dispose();
		UiSkin.dispose();
		FileManager.dispose();
	}
}
