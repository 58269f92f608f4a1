package eu.valvavia.officemanagement101;

/**
 * Name and version of the game. The name is written into saves and map files and must match on
 * reading; the version code gates what older saves contain.
 */
public final class Version {

	public static final String name = "Office Management 101";
	public static final String version = "1.2.9";
	/**
	 * Saves carry their mod list from 1290 on, so it is at least that.
	 */
	public static final int versionCode = 1290;

	private Version() {
	}

	/**
	 * Display form, e.g. "v1.2.9 (1290)".
	 */
	public static String get() {
		return "v" + version + " (" + versionCode + ")";
	}
}
