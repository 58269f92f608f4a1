/*
 * Keeps a local list of controller listeners in step with the libGDX Controllers registry, so
 * every add, remove and clear changes both. setListener and setListeners clear first, so they
 * replace rather than append. Clearing also removes listeners that were registered with
 * Controllers directly.
 */
package eu.valvavia.officemanagement101.input;

import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.utils.Array;

public final class ControllerManager {

	private static Array<ControllerListener> listeners = new Array<ControllerListener>();

	public static void setListener(ControllerListener listener) {
		ControllerManager.clearListeners();
		ControllerManager.addListener(listener);
	}

	public static void setListeners(Array<ControllerListener> listeners) {
		ControllerManager.clearListeners();
		ControllerManager.addListeners(listeners);
	}

	public static void addListener(ControllerListener listener) {
		listeners.add(listener);
		Controllers.addListener(listener);
	}

	public static void addListeners(Array<ControllerListener> listeners) {
		ControllerManager.listeners.addAll(listeners);
		for (ControllerListener l : listeners) {
			Controllers.addListener(l);
		}
	}

	public static void removeListener(ControllerListener listener) {
		// The true flag makes removal compare by identity, not by equals.
		listeners.removeValue(listener, true);
		Controllers.removeListener(listener);
	}

	public static void clearListeners() {
		listeners.clear();
		Controllers.clearListeners();
	}

	public static Array<ControllerListener> getListeners() {
		// Callers get a copy, so changing it leaves the tracked list untouched.
		return new Array<ControllerListener>(listeners);
	}

}
