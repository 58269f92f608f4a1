/*
 * Moves and reports the desktop game window's screen position through LWJGL's Display; setX and
 * setY first read the current other coordinate, so only one axis changes.
 */
package eu.valvavia.officemanagement101.desktop;

import eu.valvavia.officemanagement101.settings.DisplayWrapper;

import org.lwjgl.opengl.Display;

public class DesktopDisplayWrapper extends DisplayWrapper {

	@Override
	public void setPosition(int x, int y) {
		Display.setLocation(x, y);
	}

	@Override
	public void setX(int x) {
		Display.setLocation(x, Display.getY());
	}

	@Override
	public void setY(int y) {
		Display.setLocation(Display.getX(), y);
	}

	@Override
	public int getX() {
		return Display.getX();
	}

	@Override
	public int getY() {
		return Display.getY();
	}

}
