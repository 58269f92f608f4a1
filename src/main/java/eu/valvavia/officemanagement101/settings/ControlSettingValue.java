/*
 * Holds one input binding as a device id, a type byte, a component number and a value, and
 * converts it to and from text. The binding is a keyboard key, a mouse button or wheel direction,
 * or a gamepad button, dpad direction or axis direction. The String constructor parses codes such
 * as "KEY_CODE_65", "MOUSE_WHEEL_UP" or "GAMEPAD_DPAD2_LEFT" into those fields, and toCode writes
 * the same code form back. toString builds a label by passing message keys to T.get, with
 * keyString supplying the keyboard part. Every constructor except the copy constructor ends in
 * set, and gamepad components are encoded by range: 0 for buttons, 100 plus the dpad index, 200
 * plus the axis index.
 */
package eu.valvavia.officemanagement101.settings;

import eu.valvavia.officemanagement101.i18n.T;

public class ControlSettingValue {
	/**
	 * Never read from or written to text: the String constructor always leaves it 0 and toCode
	 * omits it, so only the numeric constructors and setters give it another value. equals
	 * compares it but hashCode does not.
	 */
	private int		deviceId;
	// 0 = keyboard, 1 = mouse, 2 = gamepad, -1 = illegal
	private byte	type;
	// mouse: 0 = button, 1 = wheel; gamepad: 0 = button, 100-109 = dpad 0-9, 200-209 = axis 0-9
	private int		component;
	/**
	 * Main payload, whose meaning depends on type and component: the key code for keyboard, the
	 * button number for mouse and gamepad buttons, 1 or 2 for wheel and axis directions, and 1 to
	 * 8 for dpad directions (UP 1, UPLEFT 5, DOWNRIGHT 8).
	 */
	private int		value1;
	/**
	 * The String constructor and the setGamepad helpers always set this to 0, and toCode never
	 * writes it; only the five-argument constructor or set can store another number. It takes part
	 * in both equals and hashCode.
	 */
	private float	value2;

	/**
	 * Copy constructor that reads the five fields straight from the source; a null argument throws
	 * NullPointerException on the first field access.
	 */
	public ControlSettingValue(ControlSettingValue value) {
		type = value.type;
		component = value.component;
		deviceId = value.deviceId;
		value1 = value.value1;
		value2 = value.value2;
	}

	/**
	 * Parses a binding code by matching case-insensitive prefixes, then hands all five values to
	 * set in one call at the end. The locals shadow the fields, so the branches decide type,
	 * component and value1 without writing the object until parsing is done. A failed parse sets
	 * type to -1 while value1 keeps whatever it held, usually 0. deviceId and value2 are never
	 * taken from the text and stay 0. A null argument throws NullPointerException at the first
	 * toUpperCase call.
	 */
	public ControlSettingValue(String value) {
		byte type = 0;
		int component = 0;
		int deviceId = 0;
		int value1 = 0;
		float value2 = 0;

		// Prefix tests use the upper-cased copy, while the substrings below are cut from the
		// original text at fixed offsets, so "key_code_12" and "KEY_CODE_12" both yield code 12.
		if (value.toUpperCase().startsWith("KEY_")) {
			type = 0;
			// The KEY_CODE_ form is checked first inside the KEY_ branch; otherwise "KEY_CODE_65"
			// would go to the name lookup as "CODE_65".
			if (value.toUpperCase().startsWith("KEY_CODE_")) {
				try {
					// The offset 3 + 4 + 2 = 9 is the length of "KEY_CODE_", so "KEY_CODE_65"
					// leaves "65". trim lets spaces around the number pass parseInt, and a sign
					// such as "-5" is also accepted.
					value1 = Integer.parseInt(value.substring("KEY".length()
							+ "CODE".length() + 2).trim());
				}
				catch (NumberFormatException e) {
					// A non-numeric tail such as "KEY_CODE_x" marks the binding illegal, and
					// value1 stays 0.
					type = -1;
				}
			}
			else {
				// The offset 3 + 1 = 4 strips "KEY_", so "KEY_SPACE" looks up "SPACE". A negative
				// result from ControlSetting.getKeyCode counts as an unknown name and marks the
				// binding illegal.
				int tmpValue = ControlSetting.getKeyCode(
						value.substring("KEY".length() + 1).trim());
				if (tmpValue >= 0) value1 = tmpValue;
				else type = -1;
			}
		}
		else if (value.toUpperCase().startsWith("MOUSE_")) {
			// Mouse codes split into buttons (component 0) and wheel (component 1). Any other
			// MOUSE_ text, such as "MOUSE_MOVE", reaches the final else and is illegal.
			if (value.toUpperCase().startsWith("MOUSE_BUTTON_")) {
				type = 1;
				component = 0;
				// The offset 5 + 6 + 2 = 13 is the length of "MOUSE_BUTTON_". Named buttons map
				// LEFT 0, RIGHT 1, MIDDLE 2, BACK 3 and FORWARD 4, matching toCode and toString;
				// any other tail must be an integer, so "MOUSE_BUTTON_7" gives 7.
				String buttonCode = value.substring("MOUSE".length()
						+ "BUTTON".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("LEFT")) value1 = 0;
				else if (buttonCode.equalsIgnoreCase("RIGHT")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("MIDDLE")) value1 = 2;
				else if (buttonCode.equalsIgnoreCase("FORWARD")) value1 = 4;
				else if (buttonCode.equalsIgnoreCase("BACK")) value1 = 3;
				else {
					try {
						// A numeric tail for a button that also has a name, such as
						// "MOUSE_BUTTON_0", is accepted too, and toCode later writes it back as
						// "MOUSE_BUTTON_LEFT".
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else if (value.toUpperCase().startsWith("MOUSE_WHEEL_")) {
				type = 1;
				component = 1;
				// The offset 5 + 5 + 2 = 12 strips "MOUSE_WHEEL_". UP is stored as 1 and DOWN as
				// 2, and other integers are kept as given.
				String buttonCode = value.substring("MOUSE".length()
						+ "WHEEL".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("UP")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("DOWN")) value1 = 2;
				else {
					try {
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else {
				type = -1;
			}
		}
		else if (value.toUpperCase().startsWith("GAMEPAD_")) {
			// Gamepad codes are tried against fixed prefixes in order: BUTTON, DPAD0 to DPAD9,
			// then AXIS0 to AXIS9. Each prefix ends in an underscore, so "GAMEPAD_DPAD10_UP"
			// matches none of them and falls to the final else as illegal.
			if (value.toUpperCase().startsWith("GAMEPAD_BUTTON_")) {
				type = 2;
				component = 0;
				try {
					// The offset 7 + 6 + 2 = 15 strips "GAMEPAD_BUTTON_". Gamepad buttons have no
					// names, so only an integer tail such as "GAMEPAD_BUTTON_3" is accepted.
					value1 = Integer.parseInt(value.substring("GAMEPAD".length()
							+ "BUTTON".length() + 2).trim());
				}
				catch (NumberFormatException e) {
					type = -1;
				}
			}
			else if (value.toUpperCase().startsWith("GAMEPAD_DPAD0_")) {
				type = 2;
				// Dpad n is stored as component 100 + n; here n is 0.
				component = 100;
				// The offset 7 + 5 + 2 = 14 strips "GAMEPAD_DPAD0_". Directions map UP 1, DOWN 2,
				// LEFT 3, RIGHT 4, UPLEFT 5, UPRIGHT 6, DOWNLEFT 7 and DOWNRIGHT 8, and toCode
				// mirrors this table. For example, "GAMEPAD_DPAD0_downleft" becomes component 100
				// with value1 7 and is written back as "GAMEPAD_DPAD0_DOWNLEFT".
				String buttonCode = value.substring("GAMEPAD".length()
						+ "DPAD0".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("UP")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("DOWN")) value1 = 2;
				else if (buttonCode.equalsIgnoreCase("LEFT")) value1 = 3;
				else if (buttonCode.equalsIgnoreCase("RIGHT")) value1 = 4;
				else if (buttonCode.equalsIgnoreCase("UPLEFT")) value1 = 5;
				else if (buttonCode.equalsIgnoreCase("DOWNLEFT")) value1 = 7;
				else if (buttonCode.equalsIgnoreCase("UPRIGHT")) value1 = 6;
				else if (buttonCode.equalsIgnoreCase("DOWNRIGHT")) value1 = 8;
				else {
					try {
						// An integer outside the named table, such as "GAMEPAD_DPAD0_9", is stored
						// as is, and toCode writes the digits back unchanged.
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else if (value.toUpperCase().startsWith("GAMEPAD_DPAD1_")) {
				type = 2;
				// Same layout as dpad 0 but with component 101; every later DPADn branch differs
				// only in n and in the component 100 + n.
				component = 101;
				String buttonCode = value.substring("GAMEPAD".length()
						+ "DPAD1".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("UP")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("DOWN")) value1 = 2;
				else if (buttonCode.equalsIgnoreCase("LEFT")) value1 = 3;
				else if (buttonCode.equalsIgnoreCase("RIGHT")) value1 = 4;
				else if (buttonCode.equalsIgnoreCase("UPLEFT")) value1 = 5;
				else if (buttonCode.equalsIgnoreCase("DOWNLEFT")) value1 = 7;
				else if (buttonCode.equalsIgnoreCase("UPRIGHT")) value1 = 6;
				else if (buttonCode.equalsIgnoreCase("DOWNRIGHT")) value1 = 8;
				else {
					try {
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else if (value.toUpperCase().startsWith("GAMEPAD_DPAD2_")) {
				type = 2;
				component = 102;
				String buttonCode = value.substring("GAMEPAD".length()
						+ "DPAD2".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("UP")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("DOWN")) value1 = 2;
				else if (buttonCode.equalsIgnoreCase("LEFT")) value1 = 3;
				else if (buttonCode.equalsIgnoreCase("RIGHT")) value1 = 4;
				else if (buttonCode.equalsIgnoreCase("UPLEFT")) value1 = 5;
				else if (buttonCode.equalsIgnoreCase("DOWNLEFT")) value1 = 7;
				else if (buttonCode.equalsIgnoreCase("UPRIGHT")) value1 = 6;
				else if (buttonCode.equalsIgnoreCase("DOWNRIGHT")) value1 = 8;
				else {
					try {
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else if (value.toUpperCase().startsWith("GAMEPAD_DPAD3_")) {
				type = 2;
				component = 103;
				String buttonCode = value.substring("GAMEPAD".length()
						+ "DPAD3".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("UP")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("DOWN")) value1 = 2;
				else if (buttonCode.equalsIgnoreCase("LEFT")) value1 = 3;
				else if (buttonCode.equalsIgnoreCase("RIGHT")) value1 = 4;
				else if (buttonCode.equalsIgnoreCase("UPLEFT")) value1 = 5;
				else if (buttonCode.equalsIgnoreCase("DOWNLEFT")) value1 = 7;
				else if (buttonCode.equalsIgnoreCase("UPRIGHT")) value1 = 6;
				else if (buttonCode.equalsIgnoreCase("DOWNRIGHT")) value1 = 8;
				else {
					try {
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else if (value.toUpperCase().startsWith("GAMEPAD_DPAD4_")) {
				type = 2;
				component = 104;
				String buttonCode = value.substring("GAMEPAD".length()
						+ "DPAD4".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("UP")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("DOWN")) value1 = 2;
				else if (buttonCode.equalsIgnoreCase("LEFT")) value1 = 3;
				else if (buttonCode.equalsIgnoreCase("RIGHT")) value1 = 4;
				else if (buttonCode.equalsIgnoreCase("UPLEFT")) value1 = 5;
				else if (buttonCode.equalsIgnoreCase("DOWNLEFT")) value1 = 7;
				else if (buttonCode.equalsIgnoreCase("UPRIGHT")) value1 = 6;
				else if (buttonCode.equalsIgnoreCase("DOWNRIGHT")) value1 = 8;
				else {
					try {
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else if (value.toUpperCase().startsWith("GAMEPAD_DPAD5_")) {
				type = 2;
				component = 105;
				String buttonCode = value.substring("GAMEPAD".length()
						+ "DPAD5".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("UP")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("DOWN")) value1 = 2;
				else if (buttonCode.equalsIgnoreCase("LEFT")) value1 = 3;
				else if (buttonCode.equalsIgnoreCase("RIGHT")) value1 = 4;
				else if (buttonCode.equalsIgnoreCase("UPLEFT")) value1 = 5;
				else if (buttonCode.equalsIgnoreCase("DOWNLEFT")) value1 = 7;
				else if (buttonCode.equalsIgnoreCase("UPRIGHT")) value1 = 6;
				else if (buttonCode.equalsIgnoreCase("DOWNRIGHT")) value1 = 8;
				else {
					try {
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else if (value.toUpperCase().startsWith("GAMEPAD_DPAD6_")) {
				type = 2;
				component = 106;
				String buttonCode = value.substring("GAMEPAD".length()
						+ "DPAD6".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("UP")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("DOWN")) value1 = 2;
				else if (buttonCode.equalsIgnoreCase("LEFT")) value1 = 3;
				else if (buttonCode.equalsIgnoreCase("RIGHT")) value1 = 4;
				else if (buttonCode.equalsIgnoreCase("UPLEFT")) value1 = 5;
				else if (buttonCode.equalsIgnoreCase("DOWNLEFT")) value1 = 7;
				else if (buttonCode.equalsIgnoreCase("UPRIGHT")) value1 = 6;
				else if (buttonCode.equalsIgnoreCase("DOWNRIGHT")) value1 = 8;
				else {
					try {
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else if (value.toUpperCase().startsWith("GAMEPAD_DPAD7_")) {
				type = 2;
				component = 107;
				String buttonCode = value.substring("GAMEPAD".length()
						+ "DPAD7".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("UP")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("DOWN")) value1 = 2;
				else if (buttonCode.equalsIgnoreCase("LEFT")) value1 = 3;
				else if (buttonCode.equalsIgnoreCase("RIGHT")) value1 = 4;
				else if (buttonCode.equalsIgnoreCase("UPLEFT")) value1 = 5;
				else if (buttonCode.equalsIgnoreCase("DOWNLEFT")) value1 = 7;
				else if (buttonCode.equalsIgnoreCase("UPRIGHT")) value1 = 6;
				else if (buttonCode.equalsIgnoreCase("DOWNRIGHT")) value1 = 8;
				else {
					try {
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else if (value.toUpperCase().startsWith("GAMEPAD_DPAD8_")) {
				type = 2;
				component = 108;
				String buttonCode = value.substring("GAMEPAD".length()
						+ "DPAD8".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("UP")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("DOWN")) value1 = 2;
				else if (buttonCode.equalsIgnoreCase("LEFT")) value1 = 3;
				else if (buttonCode.equalsIgnoreCase("RIGHT")) value1 = 4;
				else if (buttonCode.equalsIgnoreCase("UPLEFT")) value1 = 5;
				else if (buttonCode.equalsIgnoreCase("DOWNLEFT")) value1 = 7;
				else if (buttonCode.equalsIgnoreCase("UPRIGHT")) value1 = 6;
				else if (buttonCode.equalsIgnoreCase("DOWNRIGHT")) value1 = 8;
				else {
					try {
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else if (value.toUpperCase().startsWith("GAMEPAD_DPAD9_")) {
				type = 2;
				// Dpad 9 uses component 109, the top of the 100 to 109 range that
				// isComponentAnyGamepadDpad and getDpadIndex recognise.
				component = 109;
				String buttonCode = value.substring("GAMEPAD".length()
						+ "DPAD9".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("UP")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("DOWN")) value1 = 2;
				else if (buttonCode.equalsIgnoreCase("LEFT")) value1 = 3;
				else if (buttonCode.equalsIgnoreCase("RIGHT")) value1 = 4;
				else if (buttonCode.equalsIgnoreCase("UPLEFT")) value1 = 5;
				else if (buttonCode.equalsIgnoreCase("DOWNLEFT")) value1 = 7;
				else if (buttonCode.equalsIgnoreCase("UPRIGHT")) value1 = 6;
				else if (buttonCode.equalsIgnoreCase("DOWNRIGHT")) value1 = 8;
				else {
					try {
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else if (value.toUpperCase().startsWith("GAMEPAD_AXIS0_")) {
				type = 2;
				// Axis n is stored as component 200 + n. An axis has only two named directions, UP
				// 1 and DOWN 2, matching toCode, so "GAMEPAD_AXIS0_DOWN" gives component 200 with
				// value1 2; other integers are kept.
				component = 200;
				String buttonCode = value.substring("GAMEPAD".length()
						+ "AXIS0".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("UP")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("DOWN")) value1 = 2;
				else {
					try {
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else if (value.toUpperCase().startsWith("GAMEPAD_AXIS1_")) {
				type = 2;
				// Same layout as axis 0 but with component 201; each later AXISn branch changes
				// only n and the component 200 + n.
				component = 201;
				String buttonCode = value.substring("GAMEPAD".length()
						+ "AXIS1".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("UP")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("DOWN")) value1 = 2;
				else {
					try {
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else if (value.toUpperCase().startsWith("GAMEPAD_AXIS2_")) {
				type = 2;
				component = 202;
				String buttonCode = value.substring("GAMEPAD".length()
						+ "AXIS2".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("UP")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("DOWN")) value1 = 2;
				else {
					try {
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else if (value.toUpperCase().startsWith("GAMEPAD_AXIS3_")) {
				type = 2;
				component = 203;
				String buttonCode = value.substring("GAMEPAD".length()
						+ "AXIS3".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("UP")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("DOWN")) value1 = 2;
				else {
					try {
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else if (value.toUpperCase().startsWith("GAMEPAD_AXIS4_")) {
				type = 2;
				component = 204;
				String buttonCode = value.substring("GAMEPAD".length()
						+ "AXIS4".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("UP")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("DOWN")) value1 = 2;
				else {
					try {
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else if (value.toUpperCase().startsWith("GAMEPAD_AXIS5_")) {
				type = 2;
				component = 205;
				String buttonCode = value.substring("GAMEPAD".length()
						+ "AXIS5".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("UP")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("DOWN")) value1 = 2;
				else {
					try {
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else if (value.toUpperCase().startsWith("GAMEPAD_AXIS6_")) {
				type = 2;
				component = 206;
				String buttonCode = value.substring("GAMEPAD".length()
						+ "AXIS6".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("UP")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("DOWN")) value1 = 2;
				else {
					try {
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else if (value.toUpperCase().startsWith("GAMEPAD_AXIS7_")) {
				type = 2;
				component = 207;
				String buttonCode = value.substring("GAMEPAD".length()
						+ "AXIS7".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("UP")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("DOWN")) value1 = 2;
				else {
					try {
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else if (value.toUpperCase().startsWith("GAMEPAD_AXIS8_")) {
				type = 2;
				component = 208;
				String buttonCode = value.substring("GAMEPAD".length()
						+ "AXIS8".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("UP")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("DOWN")) value1 = 2;
				else {
					try {
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else if (value.toUpperCase().startsWith("GAMEPAD_AXIS9_")) {
				type = 2;
				// Axis 9 uses component 209, the top of the range that isComponentAnyGamepadAxis
				// and getAxisIndex recognise.
				component = 209;
				String buttonCode = value.substring("GAMEPAD".length()
						+ "AXIS9".length() + 2).trim();
				if (buttonCode.equalsIgnoreCase("UP")) value1 = 1;
				else if (buttonCode.equalsIgnoreCase("DOWN")) value1 = 2;
				else {
					try {
						value1 = Integer.parseInt(buttonCode);
					}
					catch (NumberFormatException e) {
						type = -1;
					}
				}
			}
			else {
				// Covers GAMEPAD_ text that matched no prefix, such as "GAMEPAD_STICK_1" or
				// "GAMEPAD_DPAD10_UP".
				type = -1;
			}
		}

		set(deviceId, type, component, value1, value2);
	}

	/**
	 * Builds a keyboard binding for the given key code on device 0 with value2 0. For example, new
	 * ControlSettingValue(29) equals new ControlSettingValue("KEY_CODE_29").
	 */
	public ControlSettingValue(int value) {
		this((byte) 0, 0, value);
	}

	/**
	 * Device id and value2 default to 0 here, so this form matches values parsed from text.
	 */
	public ControlSettingValue(byte type, int component, int value) {
		this(0, type, component, value, 0);
	}

	/**
	 * Like the three-argument form but with an explicit device id; value2 stays 0.
	 */
	public ControlSettingValue(int deviceId, byte type, int component, int value) {
		this(deviceId, type, component, value, 0);
	}

	/**
	 * Full constructor. The int and the (byte, int, int) constructors and the four-argument
	 * constructor all reach set through here, and the String constructor calls set directly.
	 */
	public ControlSettingValue(int deviceId, byte type, int component, int value1, float value2) {
		set(deviceId, type, component, value1, value2);
	}

	/**
	 * Overwrites all five fields at once. It is the single write path shared by the parsing
	 * constructor, the numeric constructors and the setGamepad helpers.
	 */
	public void set(int deviceId, byte type, int component, int value1, float value2) {
		this.type = type;
		this.component = component;
		this.deviceId = deviceId;
		this.value1 = value1;
		this.value2 = value2;
	}

	/**
	 * Rebinds this object to a gamepad button on the given device, resetting component and value2
	 * to 0.
	 */
	public void setGamepadButton(int deviceId, int value) {
		set(deviceId, (byte) 2, 0, value, 0);
	}

	/**
	 * Maps dpad index 0 to 9 onto components 100 to 109 and stores value as the direction number,
	 * which is 1 to 8 for the named directions. Any other dpad index matches no branch and leaves
	 * the object unchanged.
	 */
	public void setGamepadDpadButton(int deviceId, int dpad, int value) {
		if (dpad == 0) set(deviceId, (byte) 2, 100, value, 0);
		else if (dpad == 1) set(deviceId, (byte) 2, 101, value, 0);
		else if (dpad == 2) set(deviceId, (byte) 2, 102, value, 0);
		else if (dpad == 3) set(deviceId, (byte) 2, 103, value, 0);
		else if (dpad == 4) set(deviceId, (byte) 2, 104, value, 0);
		else if (dpad == 5) set(deviceId, (byte) 2, 105, value, 0);
		else if (dpad == 6) set(deviceId, (byte) 2, 106, value, 0);
		else if (dpad == 7) set(deviceId, (byte) 2, 107, value, 0);
		else if (dpad == 8) set(deviceId, (byte) 2, 108, value, 0);
		else if (dpad == 9) set(deviceId, (byte) 2, 109, value, 0);
	}

	/**
	 * Maps axis index 0 to 9 onto components 200 to 209, with value as the direction (1 up, 2
	 * down). An index outside 0 to 9 leaves all fields as they were.
	 */
	public void setGamepadAxis(int deviceId, int axis, int value) {
		if (axis == 0) set(deviceId, (byte) 2, 200, value, 0);
		else if (axis == 1) set(deviceId, (byte) 2, 201, value, 0);
		else if (axis == 2) set(deviceId, (byte) 2, 202, value, 0);
		else if (axis == 3) set(deviceId, (byte) 2, 203, value, 0);
		else if (axis == 4) set(deviceId, (byte) 2, 204, value, 0);
		else if (axis == 5) set(deviceId, (byte) 2, 205, value, 0);
		else if (axis == 6) set(deviceId, (byte) 2, 206, value, 0);
		else if (axis == 7) set(deviceId, (byte) 2, 207, value, 0);
		else if (axis == 8) set(deviceId, (byte) 2, 208, value, 0);
		else if (axis == 9) set(deviceId, (byte) 2, 209, value, 0);
	}

	public int getDeviceId() {
		return deviceId;
	}

	/**
	 * Plain equality with the stored id; values parsed from text always report device 0.
	 */
	public boolean isDeviceId(int deviceId) {
		return this.deviceId == deviceId;
	}

	public byte getType() {
		return type;
	}

	/**
	 * Values from a failed parse report type -1 here.
	 */
	public boolean isType(byte type) {
		return this.type == type;
	}

	public int getComponent() {
		return component;
	}

	public boolean isComponent(int component) {
		return this.component == component;
	}

	/**
	 * True only for components 200 to 209. It reads only component, not type.
	 */
	public boolean isComponentAnyGamepadAxis() {
		return component == 200 ||
				component == 201 ||
				component == 202 ||
				component == 203 ||
				component == 204 ||
				component == 205 ||
				component == 206 ||
				component == 207 ||
				component == 208 ||
				component == 209;
	}

	/**
	 * Reverses the 200 + n encoding, so component 204 gives 4. Any non-axis component also returns
	 * 0, the same result as axis 0, so isComponentAnyGamepadAxis must be checked first when that
	 * difference matters.
	 */
	public int getAxisIndex() {
		if (component == 200) return 0;
		if (component == 201) return 1;
		if (component == 202) return 2;
		if (component == 203) return 3;
		if (component == 204) return 4;
		if (component == 205) return 5;
		if (component == 206) return 6;
		if (component == 207) return 7;
		if (component == 208) return 8;
		if (component == 209) return 9;
		return 0;
	}

	/**
	 * True only for components 100 to 109, the range that setGamepadDpadButton and the DPADn parse
	 * branches produce; type is not consulted.
	 */
	public boolean isComponentAnyGamepadDpad() {
		return component == 100 ||
				component == 101 ||
				component == 102 ||
				component == 103 ||
				component == 104 ||
				component == 105 ||
				component == 106 ||
				component == 107 ||
				component == 108 ||
				component == 109;

	}

	/**
	 * Reverses the 100 + n encoding, so 107 gives 7. Non-dpad components also give 0, the same
	 * result as dpad 0; toString calls it only after isComponentAnyGamepadDpad has matched.
	 */
	public int getDpadIndex() {
		if (component == 100) return 0;
		if (component == 101) return 1;
		if (component == 102) return 2;
		if (component == 103) return 3;
		if (component == 104) return 4;
		if (component == 105) return 5;
		if (component == 106) return 6;
		if (component == 107) return 7;
		if (component == 108) return 8;
		if (component == 109) return 9;
		return 0;
	}

	/**
	 * Returns value1, which is the key code, the button number or the direction number depending
	 * on type and component.
	 */
	public int getValue() {
		return value1;
	}

	/**
	 * Zero for every value built from text or by the setGamepad helpers.
	 */
	public float getValue2() {
		return value2;
	}

	/**
	 * Writes the binding back in the text form the String constructor reads, so parsing and toCode
	 * round-trip type, component and value1; deviceId and value2 are not encoded. Unsupported
	 * combinations return the empty string: type -1, a mouse component other than 0 or 1, or a
	 * gamepad component outside 0, 100 to 109 and 200 to 209.
	 */
	public String toCode() {
		if (type == 0) {
			// Uses the name from ControlSetting.getKeyName when it is non-blank, giving "KEY_"
			// plus that name. A blank name falls back to the numeric "KEY_CODE_" form, which the
			// parser can still read back.
			if (!ControlSetting.getKeyName(value1).trim().isEmpty()) {
				return "KEY_" + ControlSetting.getKeyName(value1).trim();
			}
			else {
				return "KEY_CODE_" + Integer.toString(value1);
			}
		}
		else if (type == 1) {
			if (component == 0) {
				// Starts from the digits, so unnamed buttons such as 7 come out as
				// "MOUSE_BUTTON_7". The names below use the same numbers as the parser (BACK 3,
				// FORWARD 4).
				String buttonString = Integer.toString(value1);
				if (value1 == 0) {
					buttonString = "LEFT";
				}
				else if (value1 == 1) {
					buttonString = "RIGHT";
				}
				else if (value1 == 2) {
					buttonString = "MIDDLE";
				}
				else if (value1 == 4) {
					buttonString = "FORWARD";
				}
				else if (value1 == 3) {
					buttonString = "BACK";
				}
				return "MOUSE_BUTTON_" + buttonString;
			}
			else if (component == 1) {
				// Wheel direction 1 is written as UP and 2 as DOWN; any other number is written as
				// digits.
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = "UP";
				}
				else if (value1 == 2) {
					buttonString = "DOWN";
				}
				return "MOUSE_WHEEL_" + buttonString;
			}
		}
		else if (type == 2) {
			if (component == 0) {
				// Gamepad buttons are always written as numbers, the only form the parser accepts
				// for them.
				return "GAMEPAD_BUTTON_" + Integer.toString(value1);
			}
			else if (component == 100) {
				// Uses the same direction table as the parser, so value1 6 becomes
				// "GAMEPAD_DPAD0_UPRIGHT", and numbers outside 1 to 8 stay as digits. The DPAD1 to
				// DPAD9 branches below repeat this with their own prefix.
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = "UP";
				}
				else if (value1 == 2) {
					buttonString = "DOWN";
				}
				else if (value1 == 3) {
					buttonString = "LEFT";
				}
				else if (value1 == 4) {
					buttonString = "RIGHT";
				}
				else if (value1 == 5) {
					buttonString = "UPLEFT";
				}
				else if (value1 == 7) {
					buttonString = "DOWNLEFT";
				}
				else if (value1 == 6) {
					buttonString = "UPRIGHT";
				}
				else if (value1 == 8) {
					buttonString = "DOWNRIGHT";
				}
				return "GAMEPAD_DPAD0_" + buttonString;
			}
			else if (component == 101) {
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = "UP";
				}
				else if (value1 == 2) {
					buttonString = "DOWN";
				}
				else if (value1 == 3) {
					buttonString = "LEFT";
				}
				else if (value1 == 4) {
					buttonString = "RIGHT";
				}
				else if (value1 == 5) {
					buttonString = "UPLEFT";
				}
				else if (value1 == 7) {
					buttonString = "DOWNLEFT";
				}
				else if (value1 == 6) {
					buttonString = "UPRIGHT";
				}
				else if (value1 == 8) {
					buttonString = "DOWNRIGHT";
				}
				return "GAMEPAD_DPAD1_" + buttonString;
			}
			else if (component == 102) {
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = "UP";
				}
				else if (value1 == 2) {
					buttonString = "DOWN";
				}
				else if (value1 == 3) {
					buttonString = "LEFT";
				}
				else if (value1 == 4) {
					buttonString = "RIGHT";
				}
				else if (value1 == 5) {
					buttonString = "UPLEFT";
				}
				else if (value1 == 7) {
					buttonString = "DOWNLEFT";
				}
				else if (value1 == 6) {
					buttonString = "UPRIGHT";
				}
				else if (value1 == 8) {
					buttonString = "DOWNRIGHT";
				}
				return "GAMEPAD_DPAD2_" + buttonString;
			}
			else if (component == 103) {
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = "UP";
				}
				else if (value1 == 2) {
					buttonString = "DOWN";
				}
				else if (value1 == 3) {
					buttonString = "LEFT";
				}
				else if (value1 == 4) {
					buttonString = "RIGHT";
				}
				else if (value1 == 5) {
					buttonString = "UPLEFT";
				}
				else if (value1 == 7) {
					buttonString = "DOWNLEFT";
				}
				else if (value1 == 6) {
					buttonString = "UPRIGHT";
				}
				else if (value1 == 8) {
					buttonString = "DOWNRIGHT";
				}
				return "GAMEPAD_DPAD3_" + buttonString;
			}
			else if (component == 104) {
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = "UP";
				}
				else if (value1 == 2) {
					buttonString = "DOWN";
				}
				else if (value1 == 3) {
					buttonString = "LEFT";
				}
				else if (value1 == 4) {
					buttonString = "RIGHT";
				}
				else if (value1 == 5) {
					buttonString = "UPLEFT";
				}
				else if (value1 == 7) {
					buttonString = "DOWNLEFT";
				}
				else if (value1 == 6) {
					buttonString = "UPRIGHT";
				}
				else if (value1 == 8) {
					buttonString = "DOWNRIGHT";
				}
				return "GAMEPAD_DPAD4_" + buttonString;
			}
			else if (component == 105) {
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = "UP";
				}
				else if (value1 == 2) {
					buttonString = "DOWN";
				}
				else if (value1 == 3) {
					buttonString = "LEFT";
				}
				else if (value1 == 4) {
					buttonString = "RIGHT";
				}
				else if (value1 == 5) {
					buttonString = "UPLEFT";
				}
				else if (value1 == 7) {
					buttonString = "DOWNLEFT";
				}
				else if (value1 == 6) {
					buttonString = "UPRIGHT";
				}
				else if (value1 == 8) {
					buttonString = "DOWNRIGHT";
				}
				return "GAMEPAD_DPAD5_" + buttonString;
			}
			else if (component == 106) {
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = "UP";
				}
				else if (value1 == 2) {
					buttonString = "DOWN";
				}
				else if (value1 == 3) {
					buttonString = "LEFT";
				}
				else if (value1 == 4) {
					buttonString = "RIGHT";
				}
				else if (value1 == 5) {
					buttonString = "UPLEFT";
				}
				else if (value1 == 7) {
					buttonString = "DOWNLEFT";
				}
				else if (value1 == 6) {
					buttonString = "UPRIGHT";
				}
				else if (value1 == 8) {
					buttonString = "DOWNRIGHT";
				}
				return "GAMEPAD_DPAD6_" + buttonString;
			}
			else if (component == 107) {
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = "UP";
				}
				else if (value1 == 2) {
					buttonString = "DOWN";
				}
				else if (value1 == 3) {
					buttonString = "LEFT";
				}
				else if (value1 == 4) {
					buttonString = "RIGHT";
				}
				else if (value1 == 5) {
					buttonString = "UPLEFT";
				}
				else if (value1 == 7) {
					buttonString = "DOWNLEFT";
				}
				else if (value1 == 6) {
					buttonString = "UPRIGHT";
				}
				else if (value1 == 8) {
					buttonString = "DOWNRIGHT";
				}
				return "GAMEPAD_DPAD7_" + buttonString;
			}
			else if (component == 108) {
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = "UP";
				}
				else if (value1 == 2) {
					buttonString = "DOWN";
				}
				else if (value1 == 3) {
					buttonString = "LEFT";
				}
				else if (value1 == 4) {
					buttonString = "RIGHT";
				}
				else if (value1 == 5) {
					buttonString = "UPLEFT";
				}
				else if (value1 == 7) {
					buttonString = "DOWNLEFT";
				}
				else if (value1 == 6) {
					buttonString = "UPRIGHT";
				}
				else if (value1 == 8) {
					buttonString = "DOWNRIGHT";
				}
				return "GAMEPAD_DPAD8_" + buttonString;
			}
			else if (component == 109) {
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = "UP";
				}
				else if (value1 == 2) {
					buttonString = "DOWN";
				}
				else if (value1 == 3) {
					buttonString = "LEFT";
				}
				else if (value1 == 4) {
					buttonString = "RIGHT";
				}
				else if (value1 == 5) {
					buttonString = "UPLEFT";
				}
				else if (value1 == 7) {
					buttonString = "DOWNLEFT";
				}
				else if (value1 == 6) {
					buttonString = "UPRIGHT";
				}
				else if (value1 == 8) {
					buttonString = "DOWNRIGHT";
				}
				return "GAMEPAD_DPAD9_" + buttonString;
			}
			else if (component == 200) {
				// Axis directions name only 1 as UP and 2 as DOWN, so value1 3 on component 200
				// gives "GAMEPAD_AXIS0_3"; AXIS1 to AXIS9 below follow the same rule.
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = "UP";
				}
				else if (value1 == 2) {
					buttonString = "DOWN";
				}
				return "GAMEPAD_AXIS0_" + buttonString;
			}
			else if (component == 201) {
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = "UP";
				}
				else if (value1 == 2) {
					buttonString = "DOWN";
				}
				return "GAMEPAD_AXIS1_" + buttonString;
			}
			else if (component == 202) {
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = "UP";
				}
				else if (value1 == 2) {
					buttonString = "DOWN";
				}
				return "GAMEPAD_AXIS2_" + buttonString;
			}
			else if (component == 203) {
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = "UP";
				}
				else if (value1 == 2) {
					buttonString = "DOWN";
				}
				return "GAMEPAD_AXIS3_" + buttonString;
			}
			else if (component == 204) {
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = "UP";
				}
				else if (value1 == 2) {
					buttonString = "DOWN";
				}
				return "GAMEPAD_AXIS4_" + buttonString;
			}
			else if (component == 205) {
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = "UP";
				}
				else if (value1 == 2) {
					buttonString = "DOWN";
				}
				return "GAMEPAD_AXIS5_" + buttonString;
			}
			else if (component == 206) {
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = "UP";
				}
				else if (value1 == 2) {
					buttonString = "DOWN";
				}
				return "GAMEPAD_AXIS6_" + buttonString;
			}
			else if (component == 207) {
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = "UP";
				}
				else if (value1 == 2) {
					buttonString = "DOWN";
				}
				return "GAMEPAD_AXIS7_" + buttonString;
			}
			else if (component == 208) {
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = "UP";
				}
				else if (value1 == 2) {
					buttonString = "DOWN";
				}
				return "GAMEPAD_AXIS8_" + buttonString;
			}
			else if (component == 209) {
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = "UP";
				}
				else if (value1 == 2) {
					buttonString = "DOWN";
				}
				return "GAMEPAD_AXIS9_" + buttonString;
			}
		}
		else if (type == -1) {
			return "";
		}

		return "";
	}

	/**
	 * Builds a label by passing message keys, some with arguments, to T.get; unlike toCode, the
	 * result is not meant to be parsed back. Each type and component picks its own key. Cases that
	 * match no branch end at CONTROLS_BUTTON_NAME_UNKNOWN, with value1 as the argument.
	 */
	@Override
	public String toString() {
		if (type == 0) {
			// Keyboard labels wrap the result of keyString, so the key code goes through that
			// method's fixed code table before reaching CONTROLS_BUTTON_NAME_KEY.
			return T.get("CONTROLS_BUTTON_NAME_KEY", keyString(value1));
		}
		else if (type == 1) {
			if (component == 0) {
				if (value1 == 0) {
					return T.get("CONTROLS_BUTTON_NAME_MOUSE_LEFT");
				}
				else if (value1 == 1) {
					return T.get("CONTROLS_BUTTON_NAME_MOUSE_RIGHT");
				}
				else if (value1 == 2) {
					return T.get("CONTROLS_BUTTON_NAME_MOUSE_MIDDLE");
				}
				else if (value1 == 4) {
					return T.get("CONTROLS_BUTTON_NAME_MOUSE_FORWARD");
				}
				else if (value1 == 3) {
					return T.get("CONTROLS_BUTTON_NAME_MOUSE_BACK");
				}
				else {
					// Unnamed mouse buttons pass their number as text, so button 7 passes "7".
					return T.get("CONTROLS_BUTTON_NAME_MOUSE_GENERIC", Integer.toString(value1));
				}
			}
			else if (component == 1) {
				if (value1 == 1) {
					return T.get("CONTROLS_BUTTON_NAME_MOUSE_WHEEL_UP");
				}
				else if (value1 == 2) {
					return T.get("CONTROLS_BUTTON_NAME_MOUSE_WHEEL_DOWN");
				}
				// A wheel value other than 1 or 2 gets the generic wheel key, with no direction
				// argument.
				return T.get("CONTROLS_BUTTON_NAME_MOUSE_WHEEL");
			}
		}
		else if (type == 2) {
			if (component == 0) {
				// Gamepad buttons have no named keys, so the number is passed as text.
				return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_BUTTON", Integer.toString(value1));
			}
			else if (isComponentAnyGamepadDpad()) {
				// Starts from the digits and swaps in a direction key for values 1 to 8, so a dpad
				// value of 9 passes "9" as the direction argument.
				String buttonString = Integer.toString(value1);
				if (value1 == 1) {
					buttonString = T.get("CONTROLS_BUTTON_NAME_GAMEPAD_DPAD_UP");
				}
				else if (value1 == 2) {
					buttonString = T.get("CONTROLS_BUTTON_NAME_GAMEPAD_DPAD_DOWN");
				}
				else if (value1 == 3) {
					buttonString = T.get("CONTROLS_BUTTON_NAME_GAMEPAD_DPAD_LEFT");
				}
				else if (value1 == 4) {
					buttonString = T.get("CONTROLS_BUTTON_NAME_GAMEPAD_DPAD_RIGHT");
				}
				else if (value1 == 5) {
					buttonString = T.get("CONTROLS_BUTTON_NAME_GAMEPAD_DPAD_UP_LEFT");
				}
				else if (value1 == 7) {
					buttonString = T.get("CONTROLS_BUTTON_NAME_GAMEPAD_DPAD_DOWN_LEFT");
				}
				else if (value1 == 6) {
					buttonString = T.get("CONTROLS_BUTTON_NAME_GAMEPAD_DPAD_UP_RIGHT");
				}
				else if (value1 == 8) {
					buttonString = T.get("CONTROLS_BUTTON_NAME_GAMEPAD_DPAD_DOWN_RIGHT");
				}
				// Passes the dpad index, not the component, so component 103 with value1 2 passes
				// 3 and the DPAD_DOWN text.
				return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_DPAD", getDpadIndex(), buttonString);
			}
			else if (component == 200) {
				if (value1 == 1) {
					// Each axis branch passes its axis index as an int: 0 here for component 200,
					// and 1 to 9 for components 201 to 209 below.
					return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS_UP", 0);
				}
				else if (value1 == 2) {
					return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS_DOWN", 0);
				}
				// Axis values other than 1 and 2 fall back to the key without a direction.
				return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS", 0);
			}
			else if (component == 201) {
				if (value1 == 1) {
					return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS_UP", 1);
				}
				else if (value1 == 2) {
					return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS_DOWN", 1);
				}
				return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS", 1);
			}
			else if (component == 202) {
				if (value1 == 1) {
					return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS_UP", 2);
				}
				else if (value1 == 2) {
					return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS_DOWN", 2);
				}
				return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS", 2);
			}
			else if (component == 203) {
				if (value1 == 1) {
					return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS_UP", 3);
				}
				else if (value1 == 2) {
					return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS_DOWN", 3);
				}
				return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS", 3);
			}
			else if (component == 204) {
				if (value1 == 1) {
					return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS_UP", 4);
				}
				else if (value1 == 2) {
					return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS_DOWN", 4);
				}
				return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS", 4);
			}
			else if (component == 205) {
				if (value1 == 1) {
					return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS_UP", 5);
				}
				else if (value1 == 2) {
					return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS_DOWN", 5);
				}
				return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS", 5);
			}
			else if (component == 206) {
				if (value1 == 1) {
					return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS_UP", 6);
				}
				else if (value1 == 2) {
					return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS_DOWN", 6);
				}
				return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS", 6);
			}
			else if (component == 207) {
				if (value1 == 1) {
					return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS_UP", 7);
				}
				else if (value1 == 2) {
					return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS_DOWN", 7);
				}
				return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS", 7);
			}
			else if (component == 208) {
				if (value1 == 1) {
					return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS_UP", 8);
				}
				else if (value1 == 2) {
					return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS_DOWN", 8);
				}
				return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS", 8);
			}
			else if (component == 209) {
				if (value1 == 1) {
					return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS_UP", 9);
				}
				else if (value1 == 2) {
					return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS_DOWN", 9);
				}
				return T.get("CONTROLS_BUTTON_NAME_GAMEPAD_AXIS", 9);
			}
		}
		else if (type == -1) {
			// Type -1 from a failed parse gets its own key ahead of the unknown fallback.
			return T.get("CONTROLS_BUTTON_NAME_ILLEGAL");
		}
		
		// Reached by any type other than 0, 1, 2 or -1, or by a mouse or gamepad component with no
		// branch above.
		return T.get("CONTROLS_BUTTON_NAME_UNKNOWN", Integer.toString(value1));
	}

	/**
	 * Maps a keyboard code in 0 to 255 onto a CONTROLS_KEY_ message key and returns T.get of that
	 * key. Negative codes, codes above 255, code 0 and every gap in the switch return the
	 * CONTROLS_KEY_UNKNOWN lookup. The gaps are 111, 113 to 128, 134 to 143 and 154 to 242.
	 */
	public static String keyString(int keycode) {
		// The two range checks give the same result that the default branch would, only earlier.
		if (keycode < 0) {
			return T.get("CONTROLS_KEY_UNKNOWN");
		}
		if (keycode > 255) {
			return T.get("CONTROLS_KEY_UNKNOWN");
		}
		// Codes 7 to 16 give the NUM_0 to NUM_9 keys, 29 to 54 the letter keys A to Z in order,
		// 144 to 153 the NUMPAD_0 to NUMPAD_9 keys, and 244 to 255 the F1 to F12 keys. For
		// example, code 31 yields CONTROLS_KEY_C.
		switch (keycode) {
			case 0: return T.get("CONTROLS_KEY_UNKNOWN");
			case 1: return T.get("CONTROLS_KEY_SOFT_LEFT");
			case 2: return T.get("CONTROLS_KEY_SOFT_RIGHT");
			case 3: return T.get("CONTROLS_KEY_HOME");
			case 4: return T.get("CONTROLS_KEY_BACK");
			case 5: return T.get("CONTROLS_KEY_CALL");
			case 6: return T.get("CONTROLS_KEY_ENDCALL");
			case 7: return T.get("CONTROLS_KEY_NUM_0");
			case 8: return T.get("CONTROLS_KEY_NUM_1");
			case 9: return T.get("CONTROLS_KEY_NUM_2");
			case 10: return T.get("CONTROLS_KEY_NUM_3");
			case 11: return T.get("CONTROLS_KEY_NUM_4");
			case 12: return T.get("CONTROLS_KEY_NUM_5");
			case 13: return T.get("CONTROLS_KEY_NUM_6");
			case 14: return T.get("CONTROLS_KEY_NUM_7");
			case 15: return T.get("CONTROLS_KEY_NUM_8");
			case 16: return T.get("CONTROLS_KEY_NUM_9");
			case 17: return T.get("CONTROLS_KEY_STAR");
			case 18: return T.get("CONTROLS_KEY_POUND");
			case 19: return T.get("CONTROLS_KEY_UP");
			case 20: return T.get("CONTROLS_KEY_DOWN");
			case 21: return T.get("CONTROLS_KEY_LEFT");
			case 22: return T.get("CONTROLS_KEY_RIGHT");
			case 23: return T.get("CONTROLS_KEY_CENTER");
			case 24: return T.get("CONTROLS_KEY_VOLUME_UP");
			case 25: return T.get("CONTROLS_KEY_VOLUME_DOWN");
			case 26: return T.get("CONTROLS_KEY_POWER");
			case 27: return T.get("CONTROLS_KEY_CAMERA");
			case 28: return T.get("CONTROLS_KEY_CLEAR");
			case 29: return T.get("CONTROLS_KEY_A");
			case 30: return T.get("CONTROLS_KEY_B");
			case 31: return T.get("CONTROLS_KEY_C");
			case 32: return T.get("CONTROLS_KEY_D");
			case 33: return T.get("CONTROLS_KEY_E");
			case 34: return T.get("CONTROLS_KEY_F");
			case 35: return T.get("CONTROLS_KEY_G");
			case 36: return T.get("CONTROLS_KEY_H");
			case 37: return T.get("CONTROLS_KEY_I");
			case 38: return T.get("CONTROLS_KEY_J");
			case 39: return T.get("CONTROLS_KEY_K");
			case 40: return T.get("CONTROLS_KEY_L");
			case 41: return T.get("CONTROLS_KEY_M");
			case 42: return T.get("CONTROLS_KEY_N");
			case 43: return T.get("CONTROLS_KEY_O");
			case 44: return T.get("CONTROLS_KEY_P");
			case 45: return T.get("CONTROLS_KEY_Q");
			case 46: return T.get("CONTROLS_KEY_R");
			case 47: return T.get("CONTROLS_KEY_S");
			case 48: return T.get("CONTROLS_KEY_T");
			case 49: return T.get("CONTROLS_KEY_U");
			case 50: return T.get("CONTROLS_KEY_V");
			case 51: return T.get("CONTROLS_KEY_W");
			case 52: return T.get("CONTROLS_KEY_X");
			case 53: return T.get("CONTROLS_KEY_Y");
			case 54: return T.get("CONTROLS_KEY_Z");
			case 55: return T.get("CONTROLS_KEY_COMMA");
			case 56: return T.get("CONTROLS_KEY_PERIOD");
			case 57: return T.get("CONTROLS_KEY_ALT_LEFT");
			case 58: return T.get("CONTROLS_KEY_ALT_RIGHT");
			case 59: return T.get("CONTROLS_KEY_SHIFT_LEFT");
			case 60: return T.get("CONTROLS_KEY_SHIFT_RIGHT");
			case 61: return T.get("CONTROLS_KEY_TAB");
			case 62: return T.get("CONTROLS_KEY_SPACE");
			case 63: return T.get("CONTROLS_KEY_SYM");
			case 64: return T.get("CONTROLS_KEY_EXPLORER");
			case 65: return T.get("CONTROLS_KEY_ENVELOPE");
			case 66: return T.get("CONTROLS_KEY_ENTER");
			case 67: return T.get("CONTROLS_KEY_DEL");
			case 68: return T.get("CONTROLS_KEY_GRAVE");
			case 69: return T.get("CONTROLS_KEY_MINUS");
			case 70: return T.get("CONTROLS_KEY_EQUALS");
			case 71: return T.get("CONTROLS_KEY_LEFT_BRACKET");
			case 72: return T.get("CONTROLS_KEY_RIGHT_BRACKET");
			case 73: return T.get("CONTROLS_KEY_BACKSLASH");
			case 74: return T.get("CONTROLS_KEY_SEMICOLON");
			case 75: return T.get("CONTROLS_KEY_APOSTROPHE");
			case 76: return T.get("CONTROLS_KEY_SLASH");
			case 77: return T.get("CONTROLS_KEY_AT");
			case 78: return T.get("CONTROLS_KEY_NUM");
			case 79: return T.get("CONTROLS_KEY_HEADSETHOOK");
			case 80: return T.get("CONTROLS_KEY_FOCUS");                // *Camera* focus
			case 81: return T.get("CONTROLS_KEY_PLUS");
			case 82: return T.get("CONTROLS_KEY_MENU");
			case 83: return T.get("CONTROLS_KEY_NOTIFICATION");
			case 84: return T.get("CONTROLS_KEY_SEARCHh");
			case 85: return T.get("CONTROLS_KEY_MEDIA_PLAY_PAUSE");
			case 86: return T.get("CONTROLS_KEY_MEDIA_STOP");
			case 87: return T.get("CONTROLS_KEY_MEDIA_NEXT");
			case 88: return T.get("CONTROLS_KEY_MEDIA_PREVIOUS");
			case 89: return T.get("CONTROLS_KEY_MEDIA_REWIND");
			case 90: return T.get("CONTROLS_KEY_MEDIA_FAST_FORWARD");
			case 91: return T.get("CONTROLS_KEY_MUTE");
			case 92: return T.get("CONTROLS_KEY_PAGE_UP");
			case 93: return T.get("CONTROLS_KEY_PAGE_DOWN");
			case 94: return T.get("CONTROLS_KEY_PICTSYMBOLS");
			case 95: return T.get("CONTROLS_KEY_SWITCH_CHARSET");
			case 96: return T.get("CONTROLS_KEY_BUTTON_A");
			case 97: return T.get("CONTROLS_KEY_BUTTON_B");
			case 98: return T.get("CONTROLS_KEY_BUTTON_C");
			case 99: return T.get("CONTROLS_KEY_BUTTON_X");
			case 100: return T.get("CONTROLS_KEY_BUTTON_Y");
			case 101: return T.get("CONTROLS_KEY_BUTTON_Z");
			case 102: return T.get("CONTROLS_KEY_BUTTON_L1");
			case 103: return T.get("CONTROLS_KEY_BUTTON_R1");
			case 104: return T.get("CONTROLS_KEY_BUTTON_L2");
			case 105: return T.get("CONTROLS_KEY_BUTTON_R2");
			case 106: return T.get("CONTROLS_KEY_BUTTON_THUMBL");
			case 107: return T.get("CONTROLS_KEY_BUTTON_THUMBR");
			case 108: return T.get("CONTROLS_KEY_BUTTON_START");
			case 109: return T.get("CONTROLS_KEY_BUTTON_SELECT");
			case 110: return T.get("CONTROLS_KEY_BUTTON_MODE");
			case 112: return T.get("CONTROLS_KEY_FORWARD_DEL");
			case 129: return T.get("CONTROLS_KEY_CONTROL_LEFT");
			case 130: return T.get("CONTROLS_KEY_CONTROL_RIGHT");
			case 131: return T.get("CONTROLS_KEY_ESCAPE");
			case 132: return T.get("CONTROLS_KEY_END");
			case 133: return T.get("CONTROLS_KEY_INSERT");
			case 144: return T.get("CONTROLS_KEY_NUMPAD_0");
			case 145: return T.get("CONTROLS_KEY_NUMPAD_1");
			case 146: return T.get("CONTROLS_KEY_NUMPAD_2");
			case 147: return T.get("CONTROLS_KEY_NUMPAD_3");
			case 148: return T.get("CONTROLS_KEY_NUMPAD_4");
			case 149: return T.get("CONTROLS_KEY_NUMPAD_5");
			case 150: return T.get("CONTROLS_KEY_NUMPAD_6");
			case 151: return T.get("CONTROLS_KEY_NUMPAD_7");
			case 152: return T.get("CONTROLS_KEY_NUMPAD_8");
			case 153: return T.get("CONTROLS_KEY_NUMPAD_9");
			case 243: return T.get("CONTROLS_KEY_COLON");
			case 244: return T.get("CONTROLS_KEY_F1");
			case 245: return T.get("CONTROLS_KEY_F2");
			case 246: return T.get("CONTROLS_KEY_F3");
			case 247: return T.get("CONTROLS_KEY_F4");
			case 248: return T.get("CONTROLS_KEY_F5");
			case 249: return T.get("CONTROLS_KEY_F6");
			case 250: return T.get("CONTROLS_KEY_F7");
			case 251: return T.get("CONTROLS_KEY_F8");
			case 252: return T.get("CONTROLS_KEY_F9");
			case 253: return T.get("CONTROLS_KEY_F10");
			case 254: return T.get("CONTROLS_KEY_F11");
			case 255: return T.get("CONTROLS_KEY_F12");
			default: return T.get("CONTROLS_KEY_UNKNOWN");
		}
	}

	/**
	 * Two values are equal only when all five fields match, with value2 compared by ==. Anything
	 * that is not a ControlSettingValue, including null, is unequal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof ControlSettingValue) {
			ControlSettingValue other = (ControlSettingValue) o;
			return deviceId == other.deviceId && type == other.type
					&& component == other.component && value1 == other.value1
					&& value2 == other.value2;
		}
		return false;
	}

	/**
	 * Combines type, value1 and value2 with the multiply-by-31 scheme. deviceId and component are
	 * left out, so values that differ only in device or component share a hash, while equal values
	 * still hash alike. For example, type 0 and value1 29 give (1*31 + 0)*31 + 29 = 990, then
	 * 990*31 + 0 for value2 0.0 = 30690.
	 */
	@Override
	public int hashCode() {
		int hash = 1;
		hash = hash * 31 + type;
		hash = hash * 31 + value1;
		hash = hash * 31 + new Float(value2).hashCode();
		return hash;
	}
}
