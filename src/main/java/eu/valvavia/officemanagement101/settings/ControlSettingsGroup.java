/*
 * Keeps a named list of unique control ids, in the order they were added, together with flags for
 * which input devices (mouse, keyboard, gamepad) the group accepts. The name is stored as a key
 * and translated through T on every getName call.
 */
package eu.valvavia.officemanagement101.settings;

import com.badlogic.gdx.utils.Array;

import eu.valvavia.officemanagement101.i18n.T;

public class ControlSettingsGroup {

	private String id;
	protected String name;
	/**
	 * Ordered list of ids; ids are compared with equals, so no id appears twice.
	 */
	private Array<String> controlSettings;
	private boolean allowMouse;
	private boolean allowKeyboard;
	private boolean allowGamepad;

	/**
	 * Allows all three device kinds.
	 */
	public ControlSettingsGroup(String id, String name) {
		this(id, name, true, true, true);
	}

	public ControlSettingsGroup(String id, String name, boolean mouse, boolean keyboard, boolean gamepad) {
		this.id = id;
		this.name = name;
		controlSettings = new Array<>(String.class);
		this.allowMouse = mouse;
		this.allowKeyboard = keyboard;
		this.allowGamepad = gamepad;
	}

	public String getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return T.get(name);
	}

	public int getSize() {
		return controlSettings.size;
	}

	/**
	 * Replaces the whole list; duplicates within ids collapse to one entry.
	 */
	public void set(String... ids) {
		controlSettings.clear();
		add(ids);
	}

	public void add(String... ids) {
		for (String controlId : ids) {
			if (!controlSettings.contains(controlId, false)) {
				controlSettings.add(controlId);
			}
		}
	}

	/**
	 * Returns a new array in list order, so callers cannot change the group through it.
	 */
	public String[] getAll() {
		String[] ids = new String[controlSettings.size];
		int i = 0;
		for (String controlId : controlSettings) {
			ids[i] = controlId;
			i++;
		}
		return ids;
	}

	public boolean has(String controlId) {
		return controlSettings.contains(controlId, false);
	}

	public void setControllerAccess(boolean mouse, boolean keyboard, boolean gamepad) {
		this.allowMouse = mouse;
		this.allowKeyboard = keyboard;
		this.allowGamepad = gamepad;
	}

	public boolean mouseAllowed() {
		return allowMouse;
	}

	public boolean keyboardAllowed() {
		return allowKeyboard;
	}

	public boolean gamepadAllowed() {
		return allowGamepad;
	}
}
