package eu.valvavia.officemanagement101.log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import eu.valvavia.officemanagement101.Version;
import eu.valvavia.officemanagement101.debug.DebugConsoleContainer;
import eu.valvavia.officemanagement101.file.JsonObjectCreator;
import eu.valvavia.officemanagement101.settings.Settings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;

/**
 * Debugging helper class to log stuff.
 */
public final class Log {

	/**
	 * Logging types are errors, messages and debug
	 */
	public enum LogType {
		/**
		 * Errors
		 */
		ERRORS,
		/**
		 * Messages
		 */
		MESSAGES,
		/**
		 * Debug
		 */
		DEBUG
	}

	/**
	 * Logging targets are console, ingame console and file
	 */
	public enum LogTarget {
		/**
		 * Log to stdout
		 */
		CONSOLE,
		/**
		 * Log to ingame debug console
		 */
		INGAME_CONSOLE,
		/**
		 * Log to file
		 */
		FILE
	}

	private static final String LINE_BREAK = System.getProperty("line.separator");
	/**
	 * Entries are stamped as year.month.day and a 24-hour time, in square brackets.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("[yyyy.MM.dd HH:mm:ss]");

	/**
	 * Log tag
	 */
	public static final String LOG_TAG = "OM101 " + Version.get();

	/**
	 * Log filename
	 */
	public static final String LOG_FILENAME = "om101.log";

	/**
	 * Crash log filename
	 */
	public static final String CRASH_LOG_FILENAME = "OfficeManagement101crashlog.xml";

	/**
	 * Crashlog preferences
	 */
	protected static Preferences crashLog;

	/**
	 * Is current log entry the first one?
	 */
	public static boolean firstEntry = true;

	/**
	 * Current log types, default errors
	 */
	private static EnumSet<LogType> logType;

	/**
	 * Current log targets, default file
	 */
	private static EnumSet<LogTarget> logTarget;

	/**
	 * Resets the shared static state to errors only, file target only, with a fresh log header
	 * pending. Every static method reads these fields, so a Log must be constructed before any
	 * logging or crash call, and each new instance discards earlier settings.
	 */
	public Log() {
		firstEntry = true;
		logType = EnumSet.noneOf(LogType.class);
		logType.add(LogType.ERRORS);
		logTarget = EnumSet.noneOf(LogTarget.class);
		logTarget.add(LogTarget.FILE);
		crashLog = Gdx.app.getPreferences(CRASH_LOG_FILENAME);
	}

	/**
	 * Log error message
	 *
	 * @param message Message
	 */
	public static void error(final String message) {
		// The type filter decides whether to log. set() then decides where.
		if (logType.contains(LogType.ERRORS)) {
			set(message);
		}
	}

	/**
	 * Log log message
	 *
	 * @param message Message
	 */
	public static void log(final String message) {
		if (logType.contains(LogType.MESSAGES)) {
			set(message);
		}
	}

	/**
	 * Log debug message
	 *
	 * @param message Message
	 */
	public static void debug(final String message) {
		if (logType.contains(LogType.DEBUG)) {
			set(message);
		}
	}

	/**
	 * Log debug number
	 *
	 * @param message Message
	 */
	public static void debug(final int message) {
		if (logType.contains(LogType.DEBUG)) {
			set(Integer.toString(message));
		}
	}

	/**
	 * Log debug number
	 *
	 * @param message Message
	 */
	public static void debug(final float message) {
		if (logType.contains(LogType.DEBUG)) {
			set(Float.toString(message));
		}
	}

	/**
	 * Log message to console without type prefix
	 *
	 * @param message Message
	 */
	public static void console(final String message) {
		// Console output skips the log type filter and goes only to the in-game console, whatever
		// the other targets are.
		if (logTarget.contains(LogTarget.INGAME_CONSOLE)) {
			DebugConsoleContainer.output("", message);
		}
	}

	/**
	 * Log number to console without type prefix
	 *
	 * @param message Message
	 */
	public static void console(final int message) {
		if (logTarget.contains(LogTarget.INGAME_CONSOLE)) {
			DebugConsoleContainer.output("", Integer.toString(message));
		}
	}

	/**
	 * Log number to console without type prefix
	 *
	 * @param message Message
	 */
	public static void console(final float message) {
		if (logTarget.contains(LogTarget.INGAME_CONSOLE)) {
			DebugConsoleContainer.output("", Float.toString(message));
		}
	}

	/**
	 * Update log. Output can be our custom debug console, external log file or standard gdx logging system.
	 *
	 * @param message Message
	 */
	private static void set(final String message) {
		// A null message is dropped for every target.
		if (message == null) {
			return;
		}

		if (logTarget.contains(LogTarget.CONSOLE)) {
			Gdx.app.log(LOG_TAG, message);
		}

		if (logTarget.contains(LogTarget.INGAME_CONSOLE)) {
			DebugConsoleContainer.output("", message);
		}

		if (logTarget.contains(LogTarget.FILE)) {
			// The settings files directory wins. Local storage is only the fallback, and with
			// neither available the file target writes nothing.
			if (Settings.getFilesDir() != null) {
				try {
					final Date date = new Date();
					final FileHandle file = Settings.getFilesDir().child(Log.LOG_FILENAME);
					// The first write of a run adds a separator line and a header with the log
					// tag, so runs can be told apart in one file.
					if (firstEntry) {
						// The append flag is false once the file is over 5 MiB (5 * 1024 * 1024 =
						// 5,242,880 bytes), so the file is overwritten and restarts at this
						// separator. Otherwise it keeps growing.
						file.writeString("---" + LINE_BREAK, (file.length() > 1024 * 1024 * 5) ? false : true);
						file.writeString(DATE_FORMAT.format(date) + " " + LOG_TAG + LINE_BREAK, true);
						firstEntry = false;
					}
					// Any write failure is swallowed, so logging never throws into the caller. If
					// the header write failed, firstEntry stays true and the header is tried again
					// on the next entry.
					file.writeString(DATE_FORMAT.format(date) + " " + message + LINE_BREAK, true);
				} catch (final Exception e) {}
			} else if (Gdx.files.isLocalStorageAvailable()) {
				try {
					final Date date = new Date();
					final FileHandle file = Gdx.files.local(Log.LOG_FILENAME);
					if (firstEntry) {
						file.writeString("---" + LINE_BREAK, (file.length() > 1024 * 1024 * 5) ? false : true);
						file.writeString(DATE_FORMAT.format(date) + " " + LOG_TAG + LINE_BREAK, true);
						firstEntry = false;
					}
					file.writeString(DATE_FORMAT.format(date) + " " + message + LINE_BREAK, true);
				} catch (final Exception e) {}
			}
		}
	}

	/**
	 * Reset all log types at once
	 *
	 * @param error Error report enabled
	 * @param msg Messages enabled
	 * @param debug Debug enabled
	 */
	public static void setLogType(final boolean error, final boolean msg, final boolean debug) {
		// Cleared first, so any type passed as false ends up disabled.
		logType.clear();
		if (error) {
			logType.add(LogType.ERRORS);
		}
		if (msg) {
			logType.add(LogType.MESSAGES);
		}
		if (debug) {
			logType.add(LogType.DEBUG);
		}
	}

	/**
	 * Enable log type
	 *
	 * @param type Log type
	 */
	public static void enableLogType(final LogType type) {
		logType.add(type);
	}

	/**
	 * Disable log type
	 *
	 * @param type Log type
	 */
	public static void disableLogType(final LogType type) {
		logType.remove(type);
	}

	/**
	 * Is this log type enabled?
	 *
	 * @param type Log type
	 * @return True if enabled
	 */
	public static boolean isLogTypeEnabled(final LogType type) {
		return logType.contains(type);
	}

	/**
	 * Reset all log targets at once
	 *
	 * @param console Log to console
	 * @param debug Log to ingame debug console
	 * @param file Log to external file
	 */
	public static void setLogTarget(final boolean console, final boolean debug, final boolean file) {
		// Cleared first, so any target passed as false ends up disabled.
		logTarget.clear();
		if (console) {
			logTarget.add(LogTarget.CONSOLE);
		}
		if (debug) {
			logTarget.add(LogTarget.INGAME_CONSOLE);
		}
		if (file) {
			logTarget.add(LogTarget.FILE);
		}
	}

	/**
	 * Enable log target
	 *
	 * @param target Log target
	 */
	public static void enableLogTarget(final LogTarget target) {
		logTarget.add(target);
	}

	/**
	 * Disable log target
	 *
	 * @param target Log target
	 */
	public static void disableLogTarget(final LogTarget target) {
		logTarget.remove(target);
	}

	/**
	 * Is this log target enabled?
	 *
	 * @param target Log type
	 * @return True if enabled
	 */
	public static boolean isLogTargetEnabled(final LogTarget target) {
		return logTarget.contains(target);
	}

	/**
	 * Store crash details and system info as JSON in the crash log preferences, keyed by crash time
	 *
	 * @param throwable Crash cause
	 */
	public static void crash(final Throwable throwable) {
		// The same millisecond is both the preferences key and the "time" field. A second crash in
		// that millisecond replaces the first entry.
		final long time = System.currentTimeMillis();
		final JsonObjectCreator jsonObject = new JsonObjectCreator();
		jsonObject.addString("message", throwable.getMessage());
		jsonObject.addString("class", throwable.getClass().toString());

		Array<String> stackTrace = new Array<String>(String.class);
		for (StackTraceElement el : throwable.getStackTrace()) {
			stackTrace.add(el.toString());
		}
		jsonObject.addArray("stackTrace", stackTrace);

		jsonObject.addString("time", Long.toString(time));
		jsonObject.addString("platform", System.getProperty("sun.desktop"));

		jsonObject.addString("osName", System.getProperty("os.name"));
		jsonObject.addString("osVersion", System.getProperty("os.version"));
		jsonObject.addString("osArch", System.getProperty("os.arch"));

		jsonObject.addLong("freeMemory", Runtime.getRuntime().freeMemory());
		jsonObject.addLong("maxMemory", Runtime.getRuntime().maxMemory());
		jsonObject.addLong("totalMemory", Runtime.getRuntime().totalMemory());
		jsonObject.addInt("availableProcessors", Runtime.getRuntime().availableProcessors());

		jsonObject.addInt("version", Version.versionCode);

		// Flushed at once, so the entry is persisted even if the process ends right after.
		crashLog.putString(Long.toString(time), jsonObject.toString());
		crashLog.flush();
	}

	/**
	 * Get all stored crash entries
	 *
	 * @return Parsed crash entries
	 */
	public static Array<JsonValue> getCrashLog() {
		JsonReader jsonReader = new JsonReader();
		Array<JsonValue> crashJsonArray = new Array<JsonValue>(JsonValue.class);
		// Every key in these preferences is read as a crash entry and its value parsed as JSON.
		// The order follows the map's key iteration, not crash time.
		Map<String, ?> preferencesRows = crashLog.get();
		for (String key : preferencesRows.keySet()) {
			JsonValue jsonValue = jsonReader.parse(crashLog.getString(key));
			crashJsonArray.add(jsonValue);
		}
		return crashJsonArray;
	}

	/**
	 * Remove all stored crash entries
	 */
	public static void clearCrashLog() {
		crashLog.clear();
		crashLog.flush();
	}

}
