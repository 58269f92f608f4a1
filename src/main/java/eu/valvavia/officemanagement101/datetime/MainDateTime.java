package eu.valvavia.officemanagement101.datetime;

/**
 * Stores the current in-game date and time.
 *
 */
public final class MainDateTime {

	//Main date and time of the game
	public static GameDateTime dateTime;

	public MainDateTime(GameDateTime dateTime) {
		// Each new instance replaces the shared game date-time for all callers.
		MainDateTime.dateTime = dateTime;
	}
}
