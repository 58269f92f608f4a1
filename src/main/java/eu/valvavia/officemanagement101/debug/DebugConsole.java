package eu.valvavia.officemanagement101.debug;

/**
 * Debug console for the developer.
 */
public abstract class DebugConsole {

	/**
	 * Initializes the debug console
	 */
	public abstract void init();

	/**
	 * Outputs a message
	 * 
	 * @param prefix Prefix of the output
	 * @param message Output message
	 */
	public abstract void output(String prefix, String message);

	/**
	 * Removes all entries from the console output
	 */
	public abstract void clear();

	/**
	 * Shows the debug console window
	 */
	public abstract void show();

	/**
	 * Disposes the debug console and closes the window
	 */
	public abstract void dispose();

}
