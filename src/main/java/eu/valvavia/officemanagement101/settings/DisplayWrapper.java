/*
 * Abstract contract for reading and setting an x/y position, used to center the window.
 */
package eu.valvavia.officemanagement101.settings;

public abstract class DisplayWrapper {
	
	public abstract void setPosition(int x, int y);
	
	public abstract void setX(int x);
	
	public abstract void setY(int y);
	
	public abstract int getX();
	
	public abstract int getY();
	
}
