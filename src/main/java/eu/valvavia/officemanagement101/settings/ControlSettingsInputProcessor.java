/*
 * Captures the next keyboard key, mouse button or wheel direction while a control is being
 * rebound, stores it, and runs the okay callback so the caller can read it through the getters.
 * Escape runs the cancel callback instead when one is set. While held, Escape is then ignored
 * until keyUp. With no cancel callback, Escape falls through and is captured like any other key,
 * if keyboard input is allowed.
 */
package eu.valvavia.officemanagement101.settings;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.utils.Array;

public class ControlSettingsInputProcessor extends InputAdapter {

	/**
	 * Holds only Escape, added after a cancel and removed on release, so one press cannot also be
	 * captured as a binding.
	 */
	private Array<Integer> keysPressed;
	private Runnable okayRunnable;
	private Runnable cancelRunnable;
	private int keyCode;
	private int mouseButton;
	private int mouseWheel;
	private boolean allowMouse;
	private boolean allowKeyboard;

	public ControlSettingsInputProcessor(boolean mouse, boolean keyboard) {
		this(mouse, keyboard, null, null);
	}

	public ControlSettingsInputProcessor(boolean mouse, boolean keyboard, Runnable okayRunnable, Runnable cancelRunnable) {
		keysPressed = new Array<>();
		this.okayRunnable = okayRunnable;
		this.cancelRunnable = cancelRunnable;
		// Each captured value is -1 until the matching input arrives, and is never reset
		// afterwards.
		keyCode = -1;
		mouseButton = -1;
		mouseWheel = -1;
		this.allowMouse = mouse;
		this.allowKeyboard = keyboard;
	}

	public void setOkayRunnable(Runnable okayRunnable) {
		this.okayRunnable = okayRunnable;
	}

	public void setCancelRunnable(Runnable cancelRunnable) {
		this.cancelRunnable = cancelRunnable;
	}

	@Override
	public boolean keyDown(int keycode) {
		boolean set = false;

		// Once Escape is added to keysPressed below, the later check returns true without
		// capturing it.
		switch (keycode) {
			case Input.Keys.ESCAPE:
				if (!keysPressed.contains(keycode, false)) {
					keyCode = -1;
					if (cancelRunnable != null) {
						cancelRunnable.run();
						set = true;
						keysPressed.add(keycode);
					}
				}
				break;
		}

		if (!allowKeyboard || keysPressed.contains(keycode, false)) {
			return set;
		}

		set = true;
		keyCode = keycode;
		if (okayRunnable != null) {
			okayRunnable.run();
		}
		return set;
	}

	@Override
	public boolean keyUp(int keycode) {
		if (keysPressed.contains(keycode, false)) {
			keysPressed.removeValue(keycode, false);
			return true;
		}
		return false;
	}

	public int getKeyCode() {
		return keyCode;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		if (allowMouse) {
			mouseButton = button;
			if (okayRunnable != null) {
				okayRunnable.run();
			}
			return true;
		}
		return false;
	}

	public int getMouseButton() {
		return mouseButton;
	}

	@Override
	public boolean scrolled(int amount) {
		if (allowMouse) {
			if (amount < 0) {
				mouseWheel = ControlSetting.CONTROL_VALUE_MOUSE_WHEEL_UP;
			}
			else if (amount > 0) {
				mouseWheel = ControlSetting.CONTROL_VALUE_MOUSE_WHEEL_DOWN;
			}
			if (okayRunnable != null) {
				okayRunnable.run();
			}
			return true;
		}
		return false;
	}


	public int getMouseWheel() {
		return mouseWheel;
	}
}
