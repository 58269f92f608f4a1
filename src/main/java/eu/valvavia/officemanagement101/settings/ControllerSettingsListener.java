/*
 * Records the last gamepad button, axis direction or d-pad direction reported to it, and runs the
 * okay callback after each capture so a rebinding screen can read the result through the getters.
 * Axis and d-pad moves share the value field. Axes store 1 for negative and 2 for positive
 * deflection beyond Settings.gamepadAxisDeadzone. The d-pad stores 1 to 4 for north, south, west
 * and east, matching the UP, DOWN, LEFT and RIGHT value constants in ControlSetting. Sliders are
 * ignored.
 */
package eu.valvavia.officemanagement101.settings;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerAdapter;
import com.badlogic.gdx.controllers.PovDirection;
import com.badlogic.gdx.utils.Array;

public class ControllerSettingsListener extends ControllerAdapter {

	private Array<Integer> keysPressed;
	private Runnable okayRunnable;
	private int button;
	private int axis;
	private int value;
	private int dpad;

	public ControllerSettingsListener() {
		this(null);
	}

	public ControllerSettingsListener(Runnable okayRunnable) {
		keysPressed = new Array<>();
		this.okayRunnable = okayRunnable;
		// -1 means nothing captured yet. No field is reset when a different kind of input is
		// captured, so a getter can still hold an earlier value.
		button = -1;
		axis = -1;
		dpad = -1;
		value = 0;
	}

	public void setOkayRunnable(Runnable okayRunnable) {
		this.okayRunnable = okayRunnable;
	}

	@Override
	public boolean buttonDown(Controller controller, int keycode) {
		boolean set = false;

		// A button listed in keysPressed is ignored until buttonUp removes it.
		if (keysPressed.contains(keycode, false)) {
			return set;
		}

		set = true;
		button = keycode;
		if (okayRunnable != null) {
			okayRunnable.run();
		}
		return set;
	}

	@Override
	public boolean buttonUp(Controller controller, int keycode) {
		if (keysPressed.contains(keycode, false)) {
			keysPressed.removeValue(keycode, false);
			return true;
		}
		return false;
	}

	@Override
	public boolean axisMoved(Controller controller, int axisIndex, float value) {
		// The bound is strict: with a deadzone of 0.2, a reading of -0.5 stores the axis with
		// value 1, while 0.2 or 0.1 is ignored and returns false.
		if (value < -Settings.gamepadAxisDeadzone || value > Settings.gamepadAxisDeadzone) {
			axis = axisIndex;
			if (value < 0) {
				this.value = 1;
			}
			else {
				this.value = 2;
			}
			if (okayRunnable != null) {
				okayRunnable.run();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean povMoved(Controller controller, int povIndex, PovDirection value) {
		// The index is stored before the direction is checked, so a center or diagonal report
		// updates dpad without changing value, runs no callback and returns false.
		dpad = povIndex;

		if (value == PovDirection.north) {
			this.value = 1;
			if (okayRunnable != null) {
				okayRunnable.run();
			}
			return true;
		}

		if (value == PovDirection.south) {
			this.value = 2;
			if (okayRunnable != null) {
				okayRunnable.run();
			}
			return true;
		}

		if (value == PovDirection.west) {
			this.value = 3;
			if (okayRunnable != null) {
				okayRunnable.run();
			}
			return true;
		}

		if (value == PovDirection.east) {
			this.value = 4;
			if (okayRunnable != null) {
				okayRunnable.run();
			}
			return true;
		}

		return false;
	}

	@Override
	public boolean xSliderMoved(Controller controller, int sliderIndex, boolean value) {
		return false;
	}

	@Override
	public boolean ySliderMoved(Controller controller, int sliderIndex, boolean value) {
		return false;
	}

	public int getButton() {
		return button;
	}

	public int getAxis() {
		return axis;
	}

	public int getDpad() {
		return dpad;
	}

	public int getValue() {
		return value;
	}
}
