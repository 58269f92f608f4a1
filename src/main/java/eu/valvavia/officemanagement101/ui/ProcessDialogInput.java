/*
 * Turns configured cancel and confirm inputs into presses on a dialog's OK and Cancel actors by
 * firing a synthetic touchDown, then touchUp. processInput checks the cancel control first, then
 * the confirm control. It returns whether a button was fired, so the caller can tell if the input
 * was consumed.
 */
package eu.valvavia.officemanagement101.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;

import eu.valvavia.officemanagement101.settings.Settings;

public class ProcessDialogInput {

	private Actor okayButton;
	private Actor cancelButton;
	
	public ProcessDialogInput() {
		this(null, null);
	}

	public ProcessDialogInput(Actor okayButton, Actor cancelButton) {
		this.okayButton = okayButton;
		this.cancelButton = cancelButton;
	}

	public void setOkayButton(Actor okayButton) {
		this.okayButton = okayButton;
	}
	
	public void setCancelButton(Actor cancelButton) {
		this.cancelButton = cancelButton;
	}
	
	private void fireButton(Actor button) {
		if(button != null) {
			InputEvent event;
			event = new InputEvent();
			// Firing down then up gives listeners of either phase a complete press.
			event.setType(InputEvent.Type.touchDown);
			button.fire(event);
			event = new InputEvent();
			event.setType(InputEvent.Type.touchUp);
			button.fire(event);
		}
	}
	
	public boolean processInput(int deviceId, byte eventType, int controlArchetype, int controlId, float controlValue) {
		// Delegates with a threshold of 0.
		return processInput(deviceId, eventType, controlArchetype, controlId, controlValue, 0f);
	}
	public boolean processInput(int deviceId, byte eventType, int controlArchetype, int controlId, float controlValue, float threshold) {
		boolean eventHandled = false;
		// Cancel is checked first, so an input bound to both controls triggers only cancel.
		if(!eventHandled &&
			Settings.getControlSetting("controlCancel").hasValue(deviceId, eventType, controlArchetype, controlId, controlValue)
		) {
			if(cancelButton != null) {
				fireButton(cancelButton);
				eventHandled = true;
			} else if(okayButton != null) {
				fireButton(okayButton);
				eventHandled = true;
			}
		}
		if(!eventHandled &&
			Settings.getControlSetting("controlConfirmOK").hasValue(deviceId, eventType, controlArchetype, controlId, controlValue)
		) {
			if(okayButton != null) {
				fireButton(okayButton);
				eventHandled = true;
			}
		}
		return eventHandled;
	}

}
