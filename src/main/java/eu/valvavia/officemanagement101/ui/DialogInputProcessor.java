package eu.valvavia.officemanagement101.ui;

import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;

/** Listens Keyboard & Mouse Input specific to use in Dialogs.
 * @see Dialog
 * @see ProcessDialogInput
 */
public class DialogInputProcessor extends InputAdapter {
	/**
	 * Key codes treated as held; keyUp forwards a release only for codes found here.
	 */
	private Array<Integer> keysPressed = new Array<Integer>();
	private ProcessDialogInput processDialogInput;

	public DialogInputProcessor() {
		this(null, null);
	}

	public DialogInputProcessor(Actor okayButton, Actor cancelButton) {
		processDialogInput = new ProcessDialogInput(okayButton, cancelButton);
	}
	
	/** Binds the okay input of the keyboard and mouse to the given button.
	 * @param okayButton The button for the okay input.
	 */
	public void setOkayButton(Actor okayButton) { processDialogInput.setOkayButton(okayButton); }

	/** Binds the cancel input of the keyboard and mouse to the given button.
	 * @param cancelButton The button for the cancel input.
	 */
	public void setCancelButton(Actor cancelButton) { processDialogInput.setCancelButton(cancelButton); }

	/**
	 * A code already in keysPressed is not forwarded again. Keyboard input goes in as kind 0,
	 * mouse and wheel input as kind 1.
	 */
	@Override
	public boolean keyDown(int keyCode) {
		boolean processed = false;
		if(!keysPressed.contains(keyCode, false)) {
			keysPressed.add(keyCode);
			if(processDialogInput.processInput(0, (byte) 0, 0, keyCode, 0f)) { //0 means key-down, 1 key-up
				processed = true;
			}
		}
		if(processed) return true;
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		if(keysPressed.contains(keycode, false)) {
			processDialogInput.processInput(0, (byte) 0, 0, keycode, 1);
			keysPressed.removeValue(keycode, false);
			return true;
		}
		return false;
	}

	/**
	 * Screen position and pointer are not passed on, only the mouse button index.
	 */
	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		if(processDialogInput.processInput(0, (byte) 1, 0, button, 0f)) { //0 means key-down, 1 key-up
			return true;
		}
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		if(processDialogInput.processInput(0, (byte) 1, 0, button, 1)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean scrolled(int amount) {
		// Zero and negative amounts count as scroll up (1), positive as down (2). Both go in as a
		// down event with value 0.
		if(amount <= 0 ) {
			if(processDialogInput.processInput(0, (byte) 1, 1, 1, 0)) { // up
				return true;
			}
		}
		else{
			if(processDialogInput.processInput(0, (byte) 1, 1, 2, 0)) { // down
				return true;
			}
		}
		return false;
	}
}
