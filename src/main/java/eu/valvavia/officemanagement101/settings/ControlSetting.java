/*
 * Holds the input bindings for one game action as a list of ControlSettingValue entries, and
 * converts them to and from a comma-separated code string. The string constructor and set(String)
 * split the text on commas and drop entries that parse as the illegal type. The add methods build
 * entries from raw device events and skip any entry equal to one already present. hasValue,
 * removeValue and isPressed then match entries by device id, type, component and value, with
 * isPressed polling live keyboard, mouse and gamepad state. The static helpers map key names to
 * key codes by their position in Settings.KEY_DEFINITION_STRINGS.
 */
package eu.valvavia.officemanagement101.settings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.utils.Array;

public class ControlSetting {

	/**
	 * Device id used by keyboard and mouse bindings, which the add methods build without a
	 * controller id.
	 */
	public static final int CONTROL_DEVICE_ID_DEFAULT = 0;
	/**
	 * Type given to a code that could not be parsed; set(String) filters entries of this type out.
	 */
	public static final byte CONTROL_TYPE_ILLEGAL = -1;
	public static final byte CONTROL_TYPE_KEYBOARD = 0;
	public static final byte CONTROL_TYPE_MOUSE = 1;
	public static final byte CONTROL_TYPE_GAMEPAD = 2;

	public static final int CONTROL_COMPONENT_DEFAULT = 0;

	/**
	 * Component numbers overlap across devices (mouse button, gamepad button and
	 * CONTROL_COMPONENT_DEFAULT are all 0), so a component is only meaningful together with its
	 * type.
	 */
	public static final int CONTROL_COMPONENT_MOUSE_BUTTON = 0;
	public static final int CONTROL_COMPONENT_MOUSE_WHEEL = 1;

	public static final int CONTROL_COMPONENT_GAMEPAD_BUTTON = 0;
	/**
	 * D-pad components are 100 plus the d-pad index, so DPAD3 is 103.
	 */
	public static final int CONTROL_COMPONENT_GAMEPAD_DPAD0 = 100;
	public static final int CONTROL_COMPONENT_GAMEPAD_DPAD1 = 101;
	public static final int CONTROL_COMPONENT_GAMEPAD_DPAD2 = 102;
	public static final int CONTROL_COMPONENT_GAMEPAD_DPAD3 = 103;
	public static final int CONTROL_COMPONENT_GAMEPAD_DPAD4 = 104;
	public static final int CONTROL_COMPONENT_GAMEPAD_DPAD5 = 105;
	public static final int CONTROL_COMPONENT_GAMEPAD_DPAD6 = 106;
	public static final int CONTROL_COMPONENT_GAMEPAD_DPAD7 = 107;
	public static final int CONTROL_COMPONENT_GAMEPAD_DPAD8 = 108;
	public static final int CONTROL_COMPONENT_GAMEPAD_DPAD9 = 109;
	/**
	 * Axis components are 200 plus the axis index, so AXIS2 is 202.
	 */
	public static final int CONTROL_COMPONENT_GAMEPAD_AXIS0 = 200;
	public static final int CONTROL_COMPONENT_GAMEPAD_AXIS1 = 201;
	public static final int CONTROL_COMPONENT_GAMEPAD_AXIS2 = 202;
	public static final int CONTROL_COMPONENT_GAMEPAD_AXIS3 = 203;
	public static final int CONTROL_COMPONENT_GAMEPAD_AXIS4 = 204;
	public static final int CONTROL_COMPONENT_GAMEPAD_AXIS5 = 205;
	public static final int CONTROL_COMPONENT_GAMEPAD_AXIS6 = 206;
	public static final int CONTROL_COMPONENT_GAMEPAD_AXIS7 = 207;
	public static final int CONTROL_COMPONENT_GAMEPAD_AXIS8 = 208;
	public static final int CONTROL_COMPONENT_GAMEPAD_AXIS9 = 209;

	public static final float CONTROL_VALUE_ON = 0;
	public static final float CONTROL_VALUE_OFF = 1;
	/**
	 * Direction codes stored as a binding's value; 1 and 2 for up and down match what
	 * ControlSettingsInputProcessor and ControllerSettingsListener capture.
	 */
	public static final int CONTROL_VALUE_MOUSE_WHEEL_UP = 1;
	public static final int CONTROL_VALUE_MOUSE_WHEEL_DOWN = 2;
	public static final int CONTROL_VALUE_GAMEPAD_AXIS_UP = 1;
	public static final int CONTROL_VALUE_GAMEPAD_AXIS_DOWN = 2;
	public static final int CONTROL_VALUE_GAMEPAD_DPAD_UP = 1;
	public static final int CONTROL_VALUE_GAMEPAD_DPAD_DOWN = 2;
	public static final int CONTROL_VALUE_GAMEPAD_DPAD_LEFT = 3;
	public static final int CONTROL_VALUE_GAMEPAD_DPAD_RIGHT = 4;
	public static final int CONTROL_VALUE_GAMEPAD_DPAD_UPLEFT = 5;
	public static final int CONTROL_VALUE_GAMEPAD_DPAD_UPRIGHT = 6;
	public static final int CONTROL_VALUE_GAMEPAD_DPAD_DOWNLEFT = 7;
	public static final int CONTROL_VALUE_GAMEPAD_DPAD_DOWNRIGHT = 8;

	/**
	 * Text tokens for the parts of a binding's code string; several of them (BUTTON, UP, DOWN,
	 * LEFT, RIGHT) repeat across device types, so a token alone does not identify a device.
	 */
	public static final String CONTROL_TYPE_KEYBOARD_STR = "KEY";
	public static final String CONTROL_KEYBOARD_FORMAT_CODE_STR = "CODE";

	public static final String CONTROL_TYPE_MOUSE_STR = "MOUSE";
	public static final String CONTROL_COMPONENT_MOUSE_BUTTON_STR = "BUTTON";
	public static final String CONTROL_VALUE_MOUSE_BUTTON_LEFT_STR = "LEFT";
	public static final String CONTROL_VALUE_MOUSE_BUTTON_RIGHT_STR = "RIGHT";
	public static final String CONTROL_VALUE_MOUSE_BUTTON_MIDDLE_STR = "MIDDLE";
	public static final String CONTROL_VALUE_MOUSE_BUTTON_BACK_STR = "BACK";
	public static final String CONTROL_VALUE_MOUSE_BUTTON_FORWARD_STR = "FORWARD";
	public static final String CONTROL_COMPONENT_MOUSE_WHEEL_STR = "WHEEL";
	public static final String CONTROL_VALUE_MOUSE_WHEEL_UP_STR = "UP";
	public static final String CONTROL_VALUE_MOUSE_WHEEL_DOWN_STR = "DOWN";

	public static final String CONTROL_TYPE_GAMEPAD_STR = "GAMEPAD";
	public static final String CONTROL_COMPONENT_GAMEPAD_BUTTON_STR = "BUTTON";
	public static final String CONTROL_COMPONENT_GAMEPAD_AXIS0_STR = "AXIS0";
	public static final String CONTROL_COMPONENT_GAMEPAD_AXIS1_STR = "AXIS1";
	public static final String CONTROL_COMPONENT_GAMEPAD_AXIS2_STR = "AXIS2";
	public static final String CONTROL_COMPONENT_GAMEPAD_AXIS3_STR = "AXIS3";
	public static final String CONTROL_COMPONENT_GAMEPAD_AXIS4_STR = "AXIS4";
	public static final String CONTROL_COMPONENT_GAMEPAD_AXIS5_STR = "AXIS5";
	public static final String CONTROL_COMPONENT_GAMEPAD_AXIS6_STR = "AXIS6";
	public static final String CONTROL_COMPONENT_GAMEPAD_AXIS7_STR = "AXIS7";
	public static final String CONTROL_COMPONENT_GAMEPAD_AXIS8_STR = "AXIS8";
	public static final String CONTROL_COMPONENT_GAMEPAD_AXIS9_STR = "AXIS9";
	public static final String CONTROL_VALUE_GAMEPAD_AXIS_UP_STR = "UP";
	public static final String CONTROL_VALUE_GAMEPAD_AXIS_DOWN_STR = "DOWN";
	public static final String CONTROL_COMPONENT_GAMEPAD_DPAD0_STR = "DPAD0";
	public static final String CONTROL_COMPONENT_GAMEPAD_DPAD1_STR = "DPAD1";
	public static final String CONTROL_COMPONENT_GAMEPAD_DPAD2_STR = "DPAD2";
	public static final String CONTROL_COMPONENT_GAMEPAD_DPAD3_STR = "DPAD3";
	public static final String CONTROL_COMPONENT_GAMEPAD_DPAD4_STR = "DPAD4";
	public static final String CONTROL_COMPONENT_GAMEPAD_DPAD5_STR = "DPAD5";
	public static final String CONTROL_COMPONENT_GAMEPAD_DPAD6_STR = "DPAD6";
	public static final String CONTROL_COMPONENT_GAMEPAD_DPAD7_STR = "DPAD7";
	public static final String CONTROL_COMPONENT_GAMEPAD_DPAD8_STR = "DPAD8";
	public static final String CONTROL_COMPONENT_GAMEPAD_DPAD9_STR = "DPAD9";
	public static final String CONTROL_VALUE_GAMEPAD_DPAD_UP_STR = "UP";
	public static final String CONTROL_VALUE_GAMEPAD_DPAD_DOWN_STR = "DOWN";
	public static final String CONTROL_VALUE_GAMEPAD_DPAD_LEFT_STR = "LEFT";
	public static final String CONTROL_VALUE_GAMEPAD_DPAD_RIGHT_STR = "RIGHT";
	public static final String CONTROL_VALUE_GAMEPAD_DPAD_UPLEFT_STR = "UPLEFT";
	public static final String CONTROL_VALUE_GAMEPAD_DPAD_DOWNLEFT_STR = "DOWNLEFT";
	public static final String CONTROL_VALUE_GAMEPAD_DPAD_UPRIGHT_STR = "UPRIGHT";
	public static final String CONTROL_VALUE_GAMEPAD_DPAD_DOWNRIGHT_STR = "DOWNRIGHT";

	/**
	 * Unordered libGDX Array with initial capacity 5: removing an element moves the last element
	 * into its slot, so entry order is not stable.
	 */
	public Array<ControlSettingValue> values;

	/**
	 * Deep copy: each entry is duplicated through the ControlSettingValue copy constructor, so
	 * later edits to either object do not affect the other.
	 */
	public ControlSetting(ControlSetting value) {
		this.values = new Array<>(false, 5, ControlSettingValue.class);
		set(value);
	}

	public ControlSetting() {
		this.values = new Array<>(false, 5, ControlSettingValue.class);
	}

	public ControlSetting(String value) {
		this();
		set(value);
	}

	/**
	 * Replaces the current entries with copies of the other setting's entries, clearing this list
	 * first.
	 */
	public void set(ControlSetting value) {
		values.clear();
		for (ControlSettingValue setting : value.values) {
			values.add(new ControlSettingValue(setting));
		}
	}

	/**
	 * A blank string leaves the list empty. Each comma-separated piece is trimmed and parsed, and
	 * illegal-type entries are skipped. Unlike the add methods, duplicates are kept. A null string
	 * throws on trim.
	 */
	public void set(String value) {
		values.clear();
		if (!value.trim().isEmpty()) {
			String[] codes = value.split(",");
			for (String code : codes) {
				ControlSettingValue setting = new ControlSettingValue(code.trim());
				if (!setting.isType(CONTROL_TYPE_ILLEGAL)) {
					values.add(setting);
				}
			}
		}
	}

	/**
	 * Adds one parsed code unless it is blank or equal to an existing entry. Unlike set(String),
	 * this does not filter out the illegal type.
	 */
	public void addValue(String value) {
		if (!value.trim().isEmpty()) {
			ControlSettingValue setting = new ControlSettingValue(value.trim());
			if (!values.contains(setting, false)) {
				values.add(setting);
			}
		}
	}

	/**
	 * Keyboard entries use the constructor without a device id, with the default component and the
	 * key code as value.
	 */
	public void addKey(int keycode) {
		ControlSettingValue setting = new ControlSettingValue(CONTROL_TYPE_KEYBOARD, CONTROL_COMPONENT_DEFAULT, keycode);
		if (!values.contains(setting, false)) {
			values.add(setting);
		}
	}

	public void addMouseButton(int button) {
		ControlSettingValue setting = new ControlSettingValue(CONTROL_TYPE_MOUSE, CONTROL_COMPONENT_MOUSE_BUTTON, button);
		if (!values.contains(setting, false)) {
			values.add(setting);
		}
	}

	public void addMouseWheel(int value) {
		ControlSettingValue setting = new ControlSettingValue(CONTROL_TYPE_MOUSE, CONTROL_COMPONENT_MOUSE_WHEEL, value);
		if (!values.contains(setting, false)) {
			values.add(setting);
		}
	}

	/**
	 * Gamepad entries carry the controller id, so the same button on two controllers is stored as
	 * two entries.
	 */
	public void addGamepadButton(int controllerId, int button) {
		ControlSettingValue setting = new ControlSettingValue(controllerId, CONTROL_TYPE_GAMEPAD, CONTROL_COMPONENT_GAMEPAD_BUTTON, button);
		if (!values.contains(setting, false)) {
			values.add(setting);
		}
	}

	/**
	 * Indices 0 to 9 map to the DPAD0 to DPAD9 components; any other index leaves setting null and
	 * nothing is added. For example, index 3 with direction 1 stores component 103 with value 1.
	 */
	public void addGamepadDpadButton(int controllerId, int axisIndex, int direction) {
		ControlSettingValue setting = null;
		if (axisIndex == 0) {
			setting = new ControlSettingValue(controllerId, CONTROL_TYPE_GAMEPAD, CONTROL_COMPONENT_GAMEPAD_DPAD0, direction);
		}
		else if (axisIndex == 1) {
			setting = new ControlSettingValue(controllerId, CONTROL_TYPE_GAMEPAD, CONTROL_COMPONENT_GAMEPAD_DPAD1, direction);
		}
		else if (axisIndex == 2) {
			setting = new ControlSettingValue(controllerId, CONTROL_TYPE_GAMEPAD, CONTROL_COMPONENT_GAMEPAD_DPAD2, direction);
		}
		else if (axisIndex == 3) {
			setting = new ControlSettingValue(controllerId, CONTROL_TYPE_GAMEPAD, CONTROL_COMPONENT_GAMEPAD_DPAD3, direction);
		}
		else if (axisIndex == 4) {
			setting = new ControlSettingValue(controllerId, CONTROL_TYPE_GAMEPAD, CONTROL_COMPONENT_GAMEPAD_DPAD4, direction);
		}
		else if (axisIndex == 5) {
			setting = new ControlSettingValue(controllerId, CONTROL_TYPE_GAMEPAD, CONTROL_COMPONENT_GAMEPAD_DPAD5, direction);
		}
		else if (axisIndex == 6) {
			setting = new ControlSettingValue(controllerId, CONTROL_TYPE_GAMEPAD, CONTROL_COMPONENT_GAMEPAD_DPAD6, direction);
		}
		else if (axisIndex == 7) {
			setting = new ControlSettingValue(controllerId, CONTROL_TYPE_GAMEPAD, CONTROL_COMPONENT_GAMEPAD_DPAD7, direction);
		}
		else if (axisIndex == 8) {
			setting = new ControlSettingValue(controllerId, CONTROL_TYPE_GAMEPAD, CONTROL_COMPONENT_GAMEPAD_DPAD8, direction);
		}
		else if (axisIndex == 9) {
			setting = new ControlSettingValue(controllerId, CONTROL_TYPE_GAMEPAD, CONTROL_COMPONENT_GAMEPAD_DPAD9, direction);
		}
		if (setting != null && !values.contains(setting, false)) {
			values.add(setting);
		}
	}

	/**
	 * Same mapping onto the AXIS components: index 2 with direction 2 stores component 202 with
	 * value 2. Indices outside 0 to 9 add nothing.
	 */
	public void addGamepadAxis(int controllerId, int axisIndex, int direction) {
		ControlSettingValue setting = null;
		if (axisIndex == 0) {
			setting = new ControlSettingValue(controllerId, CONTROL_TYPE_GAMEPAD, CONTROL_COMPONENT_GAMEPAD_AXIS0, direction);
		}
		else if (axisIndex == 1) {
			setting = new ControlSettingValue(controllerId, CONTROL_TYPE_GAMEPAD, CONTROL_COMPONENT_GAMEPAD_AXIS1, direction);
		}
		else if (axisIndex == 2) {
			setting = new ControlSettingValue(controllerId, CONTROL_TYPE_GAMEPAD, CONTROL_COMPONENT_GAMEPAD_AXIS2, direction);
		}
		else if (axisIndex == 3) {
			setting = new ControlSettingValue(controllerId, CONTROL_TYPE_GAMEPAD, CONTROL_COMPONENT_GAMEPAD_AXIS3, direction);
		}
		else if (axisIndex == 4) {
			setting = new ControlSettingValue(controllerId, CONTROL_TYPE_GAMEPAD, CONTROL_COMPONENT_GAMEPAD_AXIS4, direction);
		}
		else if (axisIndex == 5) {
			setting = new ControlSettingValue(controllerId, CONTROL_TYPE_GAMEPAD, CONTROL_COMPONENT_GAMEPAD_AXIS5, direction);
		}
		else if (axisIndex == 6) {
			setting = new ControlSettingValue(controllerId, CONTROL_TYPE_GAMEPAD, CONTROL_COMPONENT_GAMEPAD_AXIS6, direction);
		}
		else if (axisIndex == 7) {
			setting = new ControlSettingValue(controllerId, CONTROL_TYPE_GAMEPAD, CONTROL_COMPONENT_GAMEPAD_AXIS7, direction);
		}
		else if (axisIndex == 8) {
			setting = new ControlSettingValue(controllerId, CONTROL_TYPE_GAMEPAD, CONTROL_COMPONENT_GAMEPAD_AXIS8, direction);
		}
		else if (axisIndex == 9) {
			setting = new ControlSettingValue(controllerId, CONTROL_TYPE_GAMEPAD, CONTROL_COMPONENT_GAMEPAD_AXIS9, direction);
		}
		if (setting != null && !values.contains(setting, false)) {
			values.add(setting);
		}
	}

	/**
	 * True as soon as one entry matches all four parts; an empty list gives false.
	 */
	public boolean hasValue(int deviceId, byte controlType, int controlComponent, int controlValue) {
		for (ControlSettingValue setting : values) {
			if (setting.isDeviceId(deviceId) &&
					setting.isType(controlType) && setting.isComponent(controlComponent) &&
					setting.getValue() == controlValue) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Also compares the entry's second value, using exact float equality.
	 */
	public boolean hasValue(int deviceId, byte controlType, int controlComponent, int controlValue, float controlValue2) {
		for (ControlSettingValue setting : values) {
			if (setting.isDeviceId(deviceId) &&
					setting.isType(controlType) && setting.isComponent(controlComponent) &&
					setting.getValue() == controlValue && setting.getValue2() == controlValue2) {
				return true;
			}
		}
		return false;
	}

	public void removeValue(int deviceId, byte type, int component, int value) {
		// Walks backwards because removeIndex on this unordered array moves the last element into
		// slot i. Going forward would skip that moved element, while going backward visits every
		// entry once, so every match is removed.
		for (int i = values.size - 1; i >= 0; i--) {
			ControlSettingValue setting = values.get(i);
			if (setting.isDeviceId(deviceId) &&
					setting.isType(type) && setting.isComponent(component) &&
					setting.getValue() == value) {
				values.removeIndex(i);
			}
		}
	}

	/**
	 * Parses the code and removes only the first equal entry; duplicates kept by set(String) can
	 * remain.
	 */
	public void removeValue(String value) {
		ControlSettingValue newSetting = new ControlSettingValue(value.trim());
		values.removeValue(newSetting, false);
	}

	/**
	 * Returns true on the first held input. Keyboard entries check the key code and mouse entries
	 * check only the button component, so wheel bindings never count. Gamepad entries check only
	 * the button component, against every connected controller without using the stored device id;
	 * axis and d-pad bindings never report pressed here.
	 */
	public boolean isPressed() {
		for (ControlSettingValue setting : values) {
			if (setting.isType(ControlSetting.CONTROL_TYPE_KEYBOARD)) {
				if (Gdx.input.isKeyPressed(setting.getValue())) {
					return true;
				}
			}
			else if (setting.isType(ControlSetting.CONTROL_TYPE_MOUSE) && setting.isComponent(ControlSetting.CONTROL_COMPONENT_MOUSE_BUTTON)) {
				if (Gdx.input.isButtonPressed(setting.getValue())) {
					return true;
				}
			}
			else if (setting.isType(ControlSetting.CONTROL_TYPE_GAMEPAD)) {
				for (Controller controller : Controllers.getControllers()) {
					if (setting.isComponent(ControlSetting.CONTROL_COMPONENT_GAMEPAD_BUTTON)) {
						if (controller.getButton(setting.getValue())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public void clear() {
		values.clear();
	}

	/**
	 * Joins each entry's code with ", "; an empty list gives "". The comma matches what
	 * set(String) splits on, and set(String) trims off the space.
	 */
	public String toCode() {
		String val = "";
		int i = 0;
		for (ControlSettingValue setting : values) {
			if (i > 0) {
				val += ", ";
			}
			val += setting.toCode();
			i++;
		}
		return val;
	}

	/**
	 * Same join as toCode, but using each entry's toString form.
	 */
	@Override
	public String toString() {
		String val = "";
		int i = 0;
		for (ControlSettingValue setting : values) {
			if (i > 0) {
				val += ", ";
			}
			val += setting.toString();
			i++;
		}
		return val;
	}

	/**
	 * The key code is the index of the name in Settings.KEY_DEFINITION_STRINGS, matched ignoring
	 * case; a name at index 29 gives 29. Null, blank or unknown names give -1. The name is not
	 * trimmed before matching.
	 */
	public static int getKeyCode(String keyDefinition) {
		if (keyDefinition == null) {
			return -1;
		}
		if (keyDefinition.trim().isEmpty()) {
			return -1;
		}

		int code = 0;
		for (String keyDef : Settings.KEY_DEFINITION_STRINGS) {
			if (keyDef.equalsIgnoreCase(keyDefinition)) {
				return code;
			}
			code++;
		}
		return -1;
	}

	/**
	 * Inverse of getKeyCode: a code outside the table gives "".
	 */
	public static String getKeyName(int keycode) {
		if (keycode < 0 || keycode >= Settings.KEY_DEFINITION_STRINGS.length) {
			return "";
		}
		return Settings.KEY_DEFINITION_STRINGS[keycode];
	}
}
