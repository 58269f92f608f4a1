/*
 * Turns libGDX controller events into calls on a ProcessDialogInput that the listener owns, each
 * tagged with source type 2 and a code that separates buttons (0), POV hats (100 plus hat index)
 * and axes (200 plus axis index). Buttons and d-pad directions are held in per-controller lists,
 * so a press is forwarded only once and a release only when its press was recorded. Axis moves
 * keep no state: each one past the deadzone is forwarded with a direction of 1 (negative) or 2
 * (positive) and its magnitude. The okay and cancel setters rebind actors on that one
 * ProcessDialogInput, and slider events are only printed.
 */
package eu.valvavia.officemanagement101.ui;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerAdapter;
import com.badlogic.gdx.controllers.PovDirection;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.settings.Settings;

/** Listens Controller Input specific to use in Dialogs.
 * @see Dialog
 * @see ProcessDialogInput
 */
public class DialogControllerListener extends ControllerAdapter {
	
	/**
	 * Buttons currently held, keyed by controller id; a list is created the first time an id is
	 * seen, and Array.contains with identity false compares Integers by value.
	 */
	private ObjectMap<Integer, Array<Integer>> buttonsPressed = new ObjectMap<Integer, Array<Integer>>();
	/**
	 * D-pad directions (1 to 4) currently held, keyed by controller id, so povMoved can tell which
	 * directions are new and which were let go.
	 */
	private ObjectMap<Integer, Array<Integer>> dpadButtonsPressed = new ObjectMap<Integer, Array<Integer>>();
	/**
	 * Receives every forwarded event; both setters change the actors it holds.
	 */
	private ProcessDialogInput processDialogInput;
	
	/**
	 * Creates a listener with no okay or cancel actor, to be bound later through the setters.
	 */
	public DialogControllerListener() {
		this(null, null);
	}
	
	public DialogControllerListener(Actor okayButton, Actor cancelButton) {
		processDialogInput = new ProcessDialogInput(okayButton, cancelButton);
	}

	/** Binds the okay input of the controller to the given button.
	 * @param okayButton The button for the okay input.
	 */
	public void setOkayButton(Actor okayButton) { processDialogInput.setOkayButton(okayButton); }

	/** Binds the cancel input of the controller to the given button.
	 * @param cancelButton The button for the cancel input.
	 */
	public void setCancelButton(Actor cancelButton) { processDialogInput.setCancelButton(cancelButton); }
	
	@Override
	public boolean buttonDown(Controller controller, int buttonIndex) {
		int controllerId = 0; //TODO: make this work with multiple controllers
		if(!buttonsPressed.containsKey(controllerId)) {
			buttonsPressed.put(controllerId, new Array<Integer>(Integer.class));
		}
		// A button is recorded only when processInput accepts its press, so a press it rejects is
		// never followed by a forwarded release.
		boolean processed=false;
		// Repeated down events for a button that is still held are ignored until its buttonUp
		// arrives.
		if(!buttonsPressed.get(controllerId).contains(buttonIndex, false)){
			if(processDialogInput.processInput(controllerId, (byte) 2, 0, buttonIndex, 0f)){ //0 means key-down, 1 key-up
				buttonsPressed.get(controllerId).add(buttonIndex);
				processed=true;
			}
		}
		return processed;
	}

	@Override
	public boolean buttonUp(Controller controller, int buttonIndex) {
		int controllerId = 0; //TODO: make this work with multiple controllers
		if(!buttonsPressed.containsKey(controllerId)) {
			buttonsPressed.put(controllerId, new Array<Integer>(Integer.class));
		}
		// Only releases whose press was recorded are forwarded, and the button is then dropped
		// from the list, so the next press is handled again.
		if(buttonsPressed.get(controllerId).contains(buttonIndex, false)){
			processDialogInput.processInput(controllerId, (byte) 2, 0, buttonIndex, 1);
			buttonsPressed.get(controllerId).removeValue(buttonIndex, false);
			return true;
		}
		return false;
	}

	@Override
	public boolean axisMoved(Controller controller, int axisIndex, float value) {
		int controllerId = 0; //TODO: make this work with multiple controllers
		// 1 marks a negative deflection and 2 a positive one; a value of exactly 0 counts as
		// positive but is stopped by the deadzone check whenever the deadzone is above 0.
		int axisValue=0;
		if(value<0) { //negative
			axisValue=1;
		}else{ //positive
			axisValue=2;
		}
		//has reached minimum
		if(value<= -Settings.gamepadAxisDeadzone || value>=Settings.gamepadAxisDeadzone) {
			// The axis index becomes the code 200 plus the index and the magnitude goes as an
			// extra argument; for example, with a deadzone of 0.25, axis 1 at -0.6 is sent as code
			// 201, direction 1, magnitude 0.6, while axes past 9 return false.
			if(axisIndex==0) {
				return processDialogInput.processInput(controllerId, (byte) 2, 200, axisValue, 0, Math.abs(value));
			}else if(axisIndex==1) {
				return processDialogInput.processInput(controllerId, (byte) 2, 201, axisValue, 0, Math.abs(value));
			}else if(axisIndex==2) {
				return processDialogInput.processInput(controllerId, (byte) 2, 202, axisValue, 0, Math.abs(value));
			}else if(axisIndex==3) {
				return processDialogInput.processInput(controllerId, (byte) 2, 203, axisValue, 0, Math.abs(value));
			}else if(axisIndex==4) {
				return processDialogInput.processInput(controllerId, (byte) 2, 204, axisValue, 0, Math.abs(value));
			}else if(axisIndex==5) {
				return processDialogInput.processInput(controllerId, (byte) 2, 205, axisValue, 0, Math.abs(value));
			}else if(axisIndex==6) {
				return processDialogInput.processInput(controllerId, (byte) 2, 206, axisValue, 0, Math.abs(value));
			}else if(axisIndex==7) {
				return processDialogInput.processInput(controllerId, (byte) 2, 207, axisValue, 0, Math.abs(value));
			}else if(axisIndex==8) {
				return processDialogInput.processInput(controllerId, (byte) 2, 208, axisValue, 0, Math.abs(value));
			}else if(axisIndex==9) {
				return processDialogInput.processInput(controllerId, (byte) 2, 209, axisValue, 0, Math.abs(value));
			}
		}
		return false;
	}
	
	// d-pad buttons: 1 up, 2 down, 3 left, 4 right
	@Override
	public boolean povMoved(Controller controller, int povIndex, PovDirection value) {
		int controllerId = 0;
		if(!dpadButtonsPressed.containsKey(controllerId)) {
			dpadButtonsPressed.put(controllerId, new Array<Integer>(Integer.class));
		}
		// Each direction first sends a press (value 0) for each of its components not yet held,
		// then sends a release (value 1) for each held component it no longer includes; for
		// example, going from northEast to east releases 1 and leaves 4 held with no second press.
		if(value==PovDirection.north) {
			if(!dpadButtonsPressed.get(controllerId).contains(1, false)) {
				dpadButtonsPressed.get(controllerId).add(1);
				processDpad(controllerId, povIndex, 1, 0);
			}
			if(dpadButtonsPressed.get(controllerId).contains(2, false)) {
				dpadButtonsPressed.get(controllerId).removeValue(2, false);
				processDpad(controllerId, povIndex, 2, 1f);
			}
			if(dpadButtonsPressed.get(controllerId).contains(3, false)) {
				dpadButtonsPressed.get(controllerId).removeValue(3, false);
				processDpad(controllerId, povIndex, 3, 1f);
			}
			if(dpadButtonsPressed.get(controllerId).contains(4, false)) {
				dpadButtonsPressed.get(controllerId).removeValue(4, false);
				processDpad(controllerId, povIndex, 4, 1f);
			}
		}else if(value==PovDirection.south) {
			if(!dpadButtonsPressed.get(controllerId).contains(2, false)) {
				dpadButtonsPressed.get(controllerId).add(2);
				processDpad(controllerId, povIndex, 2, 0);
			}
			if(dpadButtonsPressed.get(controllerId).contains(1, false)) {
				dpadButtonsPressed.get(controllerId).removeValue(1, false);
				processDpad(controllerId, povIndex, 1, 1f);
			}
			if(dpadButtonsPressed.get(controllerId).contains(3, false)) {
				dpadButtonsPressed.get(controllerId).removeValue(3, false);
				processDpad(controllerId, povIndex, 3, 1f);
			}
			if(dpadButtonsPressed.get(controllerId).contains(4, false)) {
				dpadButtonsPressed.get(controllerId).removeValue(4, false);
				processDpad(controllerId, povIndex, 4, 1f);
			}
		}else if(value==PovDirection.west) {
			if(!dpadButtonsPressed.get(controllerId).contains(3, false)) {
				dpadButtonsPressed.get(controllerId).add(3);
				processDpad(controllerId, povIndex, 3, 0);
			}
			if(dpadButtonsPressed.get(controllerId).contains(1, false)) {
				dpadButtonsPressed.get(controllerId).removeValue(1, false);
				processDpad(controllerId, povIndex, 1, 1f);
			}
			if(dpadButtonsPressed.get(controllerId).contains(2, false)) {
				dpadButtonsPressed.get(controllerId).removeValue(2, false);
				processDpad(controllerId, povIndex, 2, 1f);
			}
			if(dpadButtonsPressed.get(controllerId).contains(4, false)) {
				dpadButtonsPressed.get(controllerId).removeValue(4, false);
				processDpad(controllerId, povIndex, 4, 1f);
			}
		}else if(value==PovDirection.east) {
			if(!dpadButtonsPressed.get(controllerId).contains(4, false)) {
				dpadButtonsPressed.get(controllerId).add(4);
				processDpad(controllerId, povIndex, 4, 0);
			}
			if(dpadButtonsPressed.get(controllerId).contains(1, false)) {
				dpadButtonsPressed.get(controllerId).removeValue(1, false);
				processDpad(controllerId, povIndex, 1, 1f);
			}
			if(dpadButtonsPressed.get(controllerId).contains(2, false)) {
				dpadButtonsPressed.get(controllerId).removeValue(2, false);
				processDpad(controllerId, povIndex, 2, 1f);
			}
			if(dpadButtonsPressed.get(controllerId).contains(3, false)) {
				dpadButtonsPressed.get(controllerId).removeValue(3, false);
				processDpad(controllerId, povIndex, 3, 1f);
			}
		}else if(value==PovDirection.northWest) {
			// Diagonals hold two components at once, so only the two opposite directions can need
			// a release.
			if(!dpadButtonsPressed.get(controllerId).contains(1, false)) {
				dpadButtonsPressed.get(controllerId).add(1);
				processDpad(controllerId, povIndex, 1, 0);
			}
			if(!dpadButtonsPressed.get(controllerId).contains(3, false)) {
				dpadButtonsPressed.get(controllerId).add(3);
				processDpad(controllerId, povIndex, 3, 0);
			}
			if(dpadButtonsPressed.get(controllerId).contains(2, false)) {
				dpadButtonsPressed.get(controllerId).removeValue(2, false);
				processDpad(controllerId, povIndex, 2, 1f);
			}
			if(dpadButtonsPressed.get(controllerId).contains(4, false)) {
				dpadButtonsPressed.get(controllerId).removeValue(4, false);
				processDpad(controllerId, povIndex, 4, 1f);
			}
		}else if(value==PovDirection.southWest) {
			if(!dpadButtonsPressed.get(controllerId).contains(2, false)) {
				dpadButtonsPressed.get(controllerId).add(2);
				processDpad(controllerId, povIndex, 2, 0);
			}
			if(!dpadButtonsPressed.get(controllerId).contains(3, false)) {
				dpadButtonsPressed.get(controllerId).add(3);
				processDpad(controllerId, povIndex, 3, 0);
			}
			if(dpadButtonsPressed.get(controllerId).contains(1, false)) {
				dpadButtonsPressed.get(controllerId).removeValue(1, false);
				processDpad(controllerId, povIndex, 1, 1f);
			}
			if(dpadButtonsPressed.get(controllerId).contains(4, false)) {
				dpadButtonsPressed.get(controllerId).removeValue(4, false);
				processDpad(controllerId, povIndex, 4, 1f);
			}
		}else if(value==PovDirection.northEast) {
			if(!dpadButtonsPressed.get(controllerId).contains(1, false)) {
				dpadButtonsPressed.get(controllerId).add(1);
				processDpad(controllerId, povIndex, 1, 0);
			}
			if(!dpadButtonsPressed.get(controllerId).contains(4, false)) {
				dpadButtonsPressed.get(controllerId).add(4);
				processDpad(controllerId, povIndex, 4, 0);
			}
			if(dpadButtonsPressed.get(controllerId).contains(2, false)) {
				dpadButtonsPressed.get(controllerId).removeValue(2, false);
				processDpad(controllerId, povIndex, 2, 1f);
			}
			if(dpadButtonsPressed.get(controllerId).contains(3, false)) {
				dpadButtonsPressed.get(controllerId).removeValue(3, false);
				processDpad(controllerId, povIndex, 3, 1f);
			}
		}else if(value==PovDirection.southEast) {
			if(!dpadButtonsPressed.get(controllerId).contains(2, false)) {
				dpadButtonsPressed.get(controllerId).add(2);
				processDpad(controllerId, povIndex, 2, 0);
			}
			if(!dpadButtonsPressed.get(controllerId).contains(4, false)) {
				dpadButtonsPressed.get(controllerId).add(4);
				processDpad(controllerId, povIndex, 4, 0);
			}
			if(dpadButtonsPressed.get(controllerId).contains(1, false)) {
				dpadButtonsPressed.get(controllerId).removeValue(1, false);
				processDpad(controllerId, povIndex, 1, 1f);
			}
			if(dpadButtonsPressed.get(controllerId).contains(3, false)) {
				dpadButtonsPressed.get(controllerId).removeValue(3, false);
				processDpad(controllerId, povIndex, 3, 1f);
			}
		}else if(value==PovDirection.center) {
			// Releases every held direction; clearing after the loop keeps the list from changing
			// while it is iterated.
			for(int buttonId: dpadButtonsPressed.get(controllerId)){
				processDpad(controllerId, povIndex, buttonId, 1f);
			}
			dpadButtonsPressed.get(controllerId).clear();
		}
		// The d-pad event is never reported as consumed, whatever processDpad returns.
		return false;
	}
	
	/**
	 * Maps the hat index to the code 100 plus the index and forwards the direction (1 up, 2 down,
	 * 3 left, 4 right) with 0 for press or 1 for release; hats past 9 return false without
	 * forwarding.
	 */
	private boolean processDpad(int controllerId, int povIndex, int button, float value) {
		if(povIndex==0) {
			return processDialogInput.processInput(controllerId, (byte) 2, 100, button, value);
		}else if(povIndex==1) {
			return processDialogInput.processInput(controllerId, (byte) 2, 101, button, value);
		}else if(povIndex==2) {
			return processDialogInput.processInput(controllerId, (byte) 2, 102, button, value);
		}else if(povIndex==3) {
			return processDialogInput.processInput(controllerId, (byte) 2, 103, button, value);
		}else if(povIndex==4) {
			return processDialogInput.processInput(controllerId, (byte) 2, 104, button, value);
		}else if(povIndex==5) {
			return processDialogInput.processInput(controllerId, (byte) 2, 105, button, value);
		}else if(povIndex==6) {
			return processDialogInput.processInput(controllerId, (byte) 2, 106, button, value);
		}else if(povIndex==7) {
			return processDialogInput.processInput(controllerId, (byte) 2, 107, button, value);
		}else if(povIndex==8) {
			return processDialogInput.processInput(controllerId, (byte) 2, 108, button, value);
		}else if(povIndex==9) {
			return processDialogInput.processInput(controllerId, (byte) 2, 109, button, value);
		}
		return false;
	}

	@Override
	public boolean xSliderMoved(Controller controller, int sliderIndex, boolean value) {
		// Slider events are only written to standard output and are never reported as consumed.
		System.out.println("xSliderMoved: "+sliderIndex+" value: "+value);
		return false;
	}

	@Override
	public boolean ySliderMoved(Controller controller, int sliderIndex, boolean value) {
		System.out.println("ySliderMoved: "+sliderIndex+" value: "+value);
		return false;
	}
}
