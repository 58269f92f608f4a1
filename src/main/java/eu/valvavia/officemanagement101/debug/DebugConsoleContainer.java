package eu.valvavia.officemanagement101.debug;

/**
 * Static wrapper to access the debug console from all parts of a project.
 */
public final class DebugConsoleContainer {

	/**
	 * The console is static, so every static method below acts on whichever instance the last
	 * constructor stored; while it is null they all do nothing.
	 */
	private static DebugConsole console = null;

	/**
	 * Constructor of the debug console container without implementation
	 */
	public DebugConsoleContainer() {
		// Constructing without an implementation also drops any console stored earlier.
		console = null;
	}

	/**
	 * Constructor of the debug console container with implementation
	 * 
	 * @param debugConsole Debug console implementation
	 */
	public DebugConsoleContainer(DebugConsole debugConsole) {
		console = debugConsole;
	}

	/**
	 * Initializes the debug console implementation
	 */
	public static void init() {
		if (console != null) {
			console.init();
		}
	}

	/**
	 * Debug output
	 * 
	 * @param prefix Prefix of the output
	 * @param message Output message
	 */
	public static void output(String prefix, String message) {
		if (console != null) {
			console.output(prefix, message);
		}
	}

	/**
	 * Clears the output of the debug console
	 */
	public static void clear() {
		if (console != null) {
			console.clear();
		}
	}

	/**
	 * Shows the debug console
	 */
	public static void show() {
		if (console != null) {
			console.show();
		}
	}

	/**
	 * Disposes the debug console implementation
	 */
	public static void dispose() {
		if (console != null) {
			console.dispose();
			// Cleared after disposal, so later calls do nothing until another container is
			// constructed.
			console = null;
		}
	}

}
