package eu.valvavia.officemanagement101.settings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

import eu.valvavia.officemanagement101.log.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Locale;

import org.ini4j.Wini;

/**
 * Static settings store, read from and written to settings.ini in the working directory. Every
 * public static boolean, int, float and String field below is stored under its own name in the
 * section om101, except vSync, stored as "vsync" (the name DesktopLauncher reads). The resolution is
 * stored as screenWidth, screenHeight, screenBpp and screenRefreshRate; controls go to the section
 * controls, mod and expansion settings to the sections mod_&lt;id&gt; and expansion_&lt;id&gt;.
 */
public final class Settings {

	public static final String FILENAME = "settings.ini";
	public static final String SECTION = "om101";
	public static final String CONTROLS_SECTION = "controls";
	/**
	 * Folder under the user's home directory (libGDX external storage). Log, screenshots and saves
	 * share it, so bug reports can attach a savegame by its bare file name.
	 */
	public static final String FILES_DIRECTORY = "OfficeManagement101";

	public static final boolean SYSTEM_IS_MAC = System.getProperty("os.name").contains("Mac");
	public static final boolean SYSTEM_IS_WINDOWS = System.getProperty("os.name").contains("Windows");
	public static final boolean SYSTEM_IS_LINUX = System.getProperty("os.name").contains("Linux");

	/**
	 * Key names by libGDX key code, as written after "KEY_" in control codes. Codes without a name
	 * hold "".
	 */
	public static final String[] KEY_DEFINITION_STRINGS = keyDefinitions();

	/**
	 * Set from the command line only (see OfficeManagement101), never stored.
	 */
	public static boolean debug = false;
	public static String language = Locale.getDefault().toString();

	/**
	 * One of the ScreenResolutions instances (menus compare by identity); set by load().
	 */
	public static ScreenResolution resolution;
	public static boolean fullscreen = true;
	public static boolean borderless = false;
	public static boolean resizeBorderlessWindowAboveTaskbar = true;
	public static boolean vSync = true;
	public static int fpsLimit = 60;
	public static boolean weatherEffectsEnabled = true;

	public static float globalVolume = 1f;
	public static float musicVolume = 1f;
	public static float soundVolume = 1f;
	public static float interfaceSoundVolume = 1f;
	public static float ambientSoundVolume = 1f;

	public static boolean edgeScrollingEnabled = true;
	public static float gamepadAxisDeadzone = 0.25f;

	public static boolean timeFormat24h = true;
	public static boolean firstDayOfWeekIsMonday = true;
	public static boolean showCompanyBalance = true;
	public static boolean showCompanyWages = true;
	public static boolean customMouseCursorEnabled = true;
	public static boolean linkInterfaceZoomToMapZoom = false;
	/**
	 * 1..10; without a stored value, load() derives both from the resolution as the title screen
	 * does (one step per 512x288 pixels).
	 */
	public static int mapZoom = 2;
	public static int interfaceZoom = 2;
	/** 8 px: the pointer then picks the tile whose floor the cursor art draws under it. */
	public static int tileSelectionYOffset = 8;
	public static String tileSelectionAnimation = "default";
	public static boolean comicsMenuEnabled = true;

	public static boolean autosaveEnabled = true;
	/**
	 * Minutes, 5..120.
	 */
	public static int autosaveInterval = 15;
	/**
	 * Autosaves kept; 0 or less keeps all.
	 */
	public static int autosaveCount = 10;
	public static boolean showSplashScreen = true;
	public static boolean pauseGameOnWindowUnfocus = true;
	public static boolean pauseGameOnNewspaper = true;
	public static boolean pauseGameOnFinanceReport = true;
	public static boolean pauseGameOnCompletedProject = false;
	public static boolean dedicatedThreadForCharacters = false;

	public static boolean twitchEnabled = false;
	public static String twitchUsername = "";
	public static String twitchOauthPassword = "";
	public static String twitchChannel = "";
	public static String twitchServerAddress = "irc.chat.twitch.tv";
	public static int twitchServerPort = 6667;
	public static boolean twitchAutoReconnect = true;
	public static int twitchAutoReconnectAttempts = 5;
	/**
	 * Milliseconds (the settings menu edits seconds).
	 */
	public static int twitchAutoReconnectDelay = 5000;
	public static boolean twitchAutoConnect = false;
	public static boolean twitchAutoAddCVs = false;
	public static boolean twitchAutoRemoveCVs = false;
	public static boolean twitchCommandHelpEnabled = true;
	public static boolean twitchCommandCVEnabled = true;
	public static boolean twitchCommandSayEnabled = true;
	public static boolean twitchCommandMailEnabled = true;
	public static boolean twitchCommandBioEnabled = true;
	public static boolean twitchCommandCompanyEnabled = true;

	/**
	 * Default bindings in ControlSetting code form, by control id. The names shown in the menu are
	 * the i18n keys "SETTINGS_" + id.toUpperCase() + "_NAME".
	 */
	private static final ObjectMap<String, String> DEFAULT_CONTROLS = new ObjectMap<String, String>();
	private static final ObjectMap<String, ControlSetting> controls = new ObjectMap<String, ControlSetting>();
	private static final Array<String> controlSettingsGroupIds = new Array<String>(String.class);
	private static final ObjectMap<String, ControlSettingsGroup> controlSettingsGroups = new ObjectMap<String, ControlSettingsGroup>();

	static {
		addControlGroup("general", "SETTINGS_GROUP_GENERAL_NAME",
				"controlCancel", "KEY_ESCAPE, GAMEPAD_BUTTON_1",
				"controlConfirmOK", "KEY_ENTER, GAMEPAD_BUTTON_0",
				"controlScreenshot", "KEY_F12");
		addControlGroup("camera", "SETTINGS_GROUP_CAMERA_NAME",
				"controlCameraUp", "KEY_W, KEY_UP, GAMEPAD_DPAD0_UP, GAMEPAD_AXIS1_UP",
				"controlCameraDown", "KEY_S, KEY_DOWN, GAMEPAD_DPAD0_DOWN, GAMEPAD_AXIS1_DOWN",
				"controlCameraLeft", "KEY_A, KEY_LEFT, GAMEPAD_DPAD0_LEFT, GAMEPAD_AXIS0_UP",
				"controlCameraRight", "KEY_D, KEY_RIGHT, GAMEPAD_DPAD0_RIGHT, GAMEPAD_AXIS0_DOWN",
				"controlZoomIn", "MOUSE_WHEEL_UP, KEY_PLUS, GAMEPAD_BUTTON_5",
				"controlZoomOut", "MOUSE_WHEEL_DOWN, KEY_MINUS, GAMEPAD_BUTTON_4",
				"controlRotateMap", "KEY_Q");
		addControlGroup("game", "SETTINGS_GROUP_GAME_NAME",
				"controlPause", "KEY_SPACE, GAMEPAD_BUTTON_3",
				"controlFastForward", "KEY_F, GAMEPAD_BUTTON_2",
				"controlStoryUp", "KEY_PAGE_UP",
				"controlStoryDown", "KEY_PAGE_DOWN",
				"controlToggleWalls", "KEY_H",
				"controlRotateFurniture", "KEY_R, MOUSE_BUTTON_MIDDLE");
	}

	private static final Settings instance = new Settings();
	private static Wini ini = new Wini();
	private static boolean inited = false;

	private Settings() {
	}

	/**
	 * The instance through which Lua scripts read the fields.
	 */
	public static Settings getInstance() {
		return instance;
	}

	public static boolean isInited() {
		return inited;
	}

	/**
	 * Reads settings.ini (a missing file keeps the defaults) and picks the resolution. Needs
	 * Gdx.graphics, for ScreenResolutions.
	 */
	public static void load() {
		File file = new File(FILENAME);
		if (file.exists()) {
			try {
				ini = new Wini(file);
			} catch (IOException e) {
				Log.error("Error reading " + FILENAME + ": " + e.getMessage());
			}
		}

		new ScreenResolutions();
		String width = ini.get(SECTION, "screenWidth");
		String height = ini.get(SECTION, "screenHeight");
		if (width != null && height != null) {
			String bpp = ini.get(SECTION, "screenBpp");
			String refreshRate = ini.get(SECTION, "screenRefreshRate");
			resolution = ScreenResolutions.get(Integer.parseInt(width), Integer.parseInt(height),
					bpp != null ? Integer.parseInt(bpp) : ScreenResolutions.defaultResolution.bpp,
					refreshRate != null ? Integer.parseInt(refreshRate) : ScreenResolutions.defaultResolution.refreshRate);
		} else {
			resolution = ScreenResolutions.defaultResolution;
		}
		mapZoom = Math.min(10, Math.min(resolution.width / 512, resolution.height / 288) + 1);
		interfaceZoom = mapZoom;

		for (Field field : getStoredFields()) {
			String value = ini.get(SECTION, getKey(field));
			if (value == null) {
				continue;
			}
			try {
				if (field.getType() == boolean.class) {
					field.setBoolean(null, Boolean.parseBoolean(value.trim()));
				} else if (field.getType() == int.class) {
					field.setInt(null, Integer.parseInt(value.trim()));
				} else if (field.getType() == float.class) {
					field.setFloat(null, Float.parseFloat(value.trim()));
				} else {
					field.set(null, value);
				}
			} catch (IllegalAccessException e) {
				Log.error(e.getMessage());
			}
		}

		for (String id : DEFAULT_CONTROLS.keys()) {
			String code = ini.get(CONTROLS_SECTION, id);
			if (code != null) {
				controls.get(id).set(code);
			}
		}
		inited = true;
	}

	/**
	 * Writes every setting to settings.ini. Returns false when the file could not be written.
	 */
	public static boolean save() {
		if (resolution != null) {
			ini.put(SECTION, "screenWidth", resolution.width);
			ini.put(SECTION, "screenHeight", resolution.height);
			ini.put(SECTION, "screenBpp", resolution.bpp);
			ini.put(SECTION, "screenRefreshRate", resolution.refreshRate);
		}
		for (Field field : getStoredFields()) {
			try {
				ini.put(SECTION, getKey(field), field.get(null));
			} catch (IllegalAccessException e) {
				Log.error(e.getMessage());
			}
		}
		for (String id : controls.keys()) {
			ini.put(CONTROLS_SECTION, id, controls.get(id).toCode());
		}
		try {
			ini.store(new File(FILENAME));
			return true;
		} catch (IOException e) {
			Log.error("Error writing " + FILENAME + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * The public static, non-final boolean, int, float and String fields, less debug.
	 */
	private static Array<Field> getStoredFields() {
		Array<Field> fields = new Array<Field>(Field.class);
		for (Field field : Settings.class.getFields()) {
			int modifiers = field.getModifiers();
			Class<?> type = field.getType();
			if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getName().equals("debug")
					&& (type == boolean.class || type == int.class || type == float.class || type == String.class)) {
				fields.add(field);
			}
		}
		return fields;
	}

	private static String getKey(Field field) {
		return field.getName().equals("vSync") ? "vsync" : field.getName();
	}

	/**
	 * The saves folder: the files folder, or the local one of the same name without external
	 * storage. Created when missing.
	 */
	public static FileHandle getSavesDir() {
		FileHandle directory = getFilesDir();
		if (directory == null) {
			directory = Gdx.files.local(FILES_DIRECTORY);
			directory.mkdirs();
		}
		return directory;
	}

	/**
	 * Folder for the log, screenshots and saves; null without external storage.
	 */
	public static FileHandle getFilesDir() {
		if (!Gdx.files.isExternalStorageAvailable()) {
			return null;
		}
		FileHandle directory = Gdx.files.external(FILES_DIRECTORY);
		directory.mkdirs();
		return directory;
	}

	public static boolean canSave() {
		return getSavesDir().isDirectory();
	}

	public static int getGlobalVolume() {
		return Math.round(globalVolume * 100);
	}

	public static int getMusicVolume() {
		return Math.round(musicVolume * 100);
	}

	public static int getSoundVolume() {
		return Math.round(soundVolume * 100);
	}

	public static int getInterfaceSoundVolume() {
		return Math.round(interfaceSoundVolume * 100);
	}

	public static int getAmbientSoundVolume() {
		return Math.round(ambientSoundVolume * 100);
	}

	public static void setGlobalVolume(int volume) {
		globalVolume = volume / 100f;
	}

	public static void setMusicVolume(int volume) {
		musicVolume = volume / 100f;
	}

	public static void setSoundVolume(int volume) {
		soundVolume = volume / 100f;
	}

	public static void setInterfaceSoundVolume(int volume) {
		interfaceSoundVolume = volume / 100f;
	}

	public static void setAmbientSoundVolume(int volume) {
		ambientSoundVolume = volume / 100f;
	}

	/**
	 * The live binding of a control; null for an unknown id.
	 */
	public static ControlSetting getControlSetting(String id) {
		return controls.get(id);
	}

	public static void setControlSetting(String id, String code) {
		if (controls.containsKey(id)) {
			controls.get(id).set(code);
		} else {
			controls.put(id, new ControlSetting(code));
		}
	}

	/**
	 * A new ControlSetting with the default binding of a control; null for an unknown id.
	 */
	public static ControlSetting getDefaultControlSetting(String id) {
		String code = DEFAULT_CONTROLS.get(id);
		return code == null ? null : new ControlSetting(code);
	}

	public static ObjectMap<String, ControlSetting> getAllControlSettings() {
		return controls;
	}

	/**
	 * Group ids in display order.
	 */
	public static Array<String> getControlSettingsGroups() {
		return controlSettingsGroupIds;
	}

	public static ControlSettingsGroup getControlSettingsGroup(String id) {
		return controlSettingsGroups.get(id);
	}

	/**
	 * Adds a group and its controls; idsAndCodes alternates control id and default code.
	 */
	private static void addControlGroup(String id, String nameKey, String... idsAndCodes) {
		ControlSettingsGroup group = new ControlSettingsGroup(id, nameKey);
		for (int i = 0; i < idsAndCodes.length; i += 2) {
			DEFAULT_CONTROLS.put(idsAndCodes[i], idsAndCodes[i + 1]);
			controls.put(idsAndCodes[i], new ControlSetting(idsAndCodes[i + 1]));
			group.add(idsAndCodes[i]);
		}
		controlSettingsGroupIds.add(id);
		controlSettingsGroups.put(id, group);
	}

	public static String getModSetting(String id, String key, String defaultValue) {
		String value = ini.get("mod_" + id, key);
		return value == null ? defaultValue : value;
	}

	public static void setModSetting(String id, String key, String value) {
		ini.put("mod_" + id, key, value);
	}

	public static String getExpansionSetting(String id, String key, String defaultValue) {
		String value = ini.get("expansion_" + id, key);
		return value == null ? defaultValue : value;
	}

	public static void setExpansionSetting(String id, String key, String value) {
		ini.put("expansion_" + id, key, value);
	}

	private static String[] keyDefinitions() {
		String[] keys = new String[256];
		Arrays.fill(keys, "");
		String[] names = ("UNKNOWN SOFT_LEFT SOFT_RIGHT HOME BACK CALL ENDCALL NUM_0 NUM_1 NUM_2 NUM_3 NUM_4 NUM_5 NUM_6 "
				+ "NUM_7 NUM_8 NUM_9 STAR POUND UP DOWN LEFT RIGHT CENTER VOLUME_UP VOLUME_DOWN POWER CAMERA CLEAR A B C D "
				+ "E F G H I J K L M N O P Q R S T U V W X Y Z COMMA PERIOD ALT_LEFT ALT_RIGHT SHIFT_LEFT SHIFT_RIGHT TAB "
				+ "SPACE SYM EXPLORER ENVELOPE ENTER DEL GRAVE MINUS EQUALS LEFT_BRACKET RIGHT_BRACKET BACKSLASH SEMICOLON "
				+ "APOSTROPHE SLASH AT NUM HEADSETHOOK FOCUS PLUS MENU NOTIFICATION SEARCH MEDIA_PLAY_PAUSE MEDIA_STOP "
				+ "MEDIA_NEXT MEDIA_PREVIOUS MEDIA_REWIND MEDIA_FAST_FORWARD MUTE PAGE_UP PAGE_DOWN PICTSYMBOLS "
				+ "SWITCH_CHARSET BUTTON_A BUTTON_B BUTTON_C BUTTON_X BUTTON_Y BUTTON_Z BUTTON_L1 BUTTON_R1 BUTTON_L2 "
				+ "BUTTON_R2 BUTTON_THUMBL BUTTON_THUMBR BUTTON_START BUTTON_SELECT BUTTON_MODE").split(" ");
		System.arraycopy(names, 0, keys, 0, names.length);
		keys[112] = "FORWARD_DEL";
		keys[129] = "CONTROL_LEFT";
		keys[130] = "CONTROL_RIGHT";
		keys[131] = "ESCAPE";
		keys[132] = "END";
		keys[133] = "INSERT";
		for (int i = 0; i <= 9; i++) {
			keys[144 + i] = "NUMPAD_" + i;
		}
		keys[243] = "COLON";
		for (int i = 1; i <= 12; i++) {
			keys[243 + i] = "F" + i;
		}
		return keys;
	}
}
