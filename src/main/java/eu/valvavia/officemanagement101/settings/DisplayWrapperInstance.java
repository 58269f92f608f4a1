/*
 * Holds one shared DisplayWrapper; while it is null, resolution changes skip positioning.
 */
package eu.valvavia.officemanagement101.settings;

public class DisplayWrapperInstance {
	
	public static DisplayWrapper displayWrapper = null;
	
}
