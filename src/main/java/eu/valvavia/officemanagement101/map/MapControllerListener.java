/*
 * Turns libGDX gamepad callbacks into calls to MapScreen.processInput, each tagged with the byte
 * 2, a source code and a value. Buttons are sent with code 0 and their index. D-pad hats are sent
 * with code 100 plus the hat index. Sticks are sent with code 200 plus the axis index, a direction
 * of 1 or 2 and the deflection size. Held buttons and held d-pad directions are kept per
 * controller id in two maps, so duplicate presses are dropped and a release goes out only after a
 * recorded press. Axis moves are not tracked and are forwarded each time they pass the deadzone.
 */
package eu.valvavia.officemanagement101.map;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerAdapter;
import com.badlogic.gdx.controllers.PovDirection;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.settings.Settings;

/**
 * Extends ControllerAdapter, so callbacks not overridden here keep the adapter's default
 * behaviour.
 */
public class MapControllerListener extends ControllerAdapter {

    /**
     * Per controller id, the button indices whose press MapScreen accepted. buttonUp forwards a
     * release only for indices listed here, so a press the screen rejected never produces a
     * release.
     */
    private ObjectMap<Integer, Array<Integer>> buttonsPressed = new ObjectMap<Integer, Array<Integer>>();
    /**
     * Per controller id, which virtual d-pad buttons are currently held: 1 north, 2 south, 3 west,
     * 4 east. povMoved derives them from the last hat direction.
     */
    private ObjectMap<Integer, Array<Integer>> dpadButtonsPressed = new ObjectMap<Integer, Array<Integer>>();
    /**
     * Receiver of every forwarded event; the listener keeps no other link to the game.
     */
    private MapScreen mapScreen;

    public MapControllerListener(MapScreen mapScreen) {
        this.mapScreen =mapScreen;
    }

    @Override
    public boolean buttonDown(Controller controller, int buttonIndex) {
        int controllerId = 0; //TODO get controller id
        // The id keys both the state map and the processInput call. Creating the list on first use
        // keeps the get calls below from returning null.
        if (!buttonsPressed.containsKey(controllerId)) {
            buttonsPressed.put(controllerId, new Array<Integer>(Integer.class));
        }
        boolean processed = false;
        // Passing false for identity makes contains compare with equals, which boxed Integers need
        // outside the small cached range. A second down for an index already held is ignored and
        // returns false.
        if (!buttonsPressed.get(controllerId).contains(buttonIndex, false)) {
            // The down is sent with value 0f, and the index is recorded only when processInput
            // returns true.
            if (mapScreen.processInput(controllerId, (byte) 2, 0, buttonIndex, 0f)) {
                buttonsPressed.get(controllerId).add(buttonIndex);
                processed = true;
            }
        }
        return processed;
    }

    @Override
    public boolean buttonUp(Controller controller, int buttonIndex) {
        int controllerId = 0; //TODO get controller id
        if (!buttonsPressed.containsKey(controllerId)) {
            buttonsPressed.put(controllerId, new Array<Integer>(Integer.class));
        }
        // The release is sent with 1f and the index is removed. The result of processInput is
        // ignored, and the method returns true whenever a recorded press existed.
        if (buttonsPressed.get(controllerId).contains(buttonIndex, false)) {
            mapScreen.processInput(controllerId, (byte) 2, 0, buttonIndex, 1f);
            buttonsPressed.get(controllerId).removeValue(buttonIndex, false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean axisMoved(Controller controller, int axisIndex, float value) {
        int controllerId = 0; //TODO get controller id
        // Direction of the deflection: 1 for negative values, 2 for zero or positive values. The
        // size goes separately as Math.abs(value).
        int axisValue = 0;
        if (value < 0) {
            axisValue = 1;
        } else {
            axisValue = 2;
        }
        // Values strictly inside the deadzone are dropped. Example with a deadzone of 0.25: value
        // -0.6 on axis 1 gives axisValue 1 and calls processInput(id, 2, 201, 1, 0f, 0.6f), while
        // value 0.1 returns false. No event is sent when the stick comes back inside the deadzone.
        if ((value <= -Settings.gamepadAxisDeadzone || value >= Settings.gamepadAxisDeadzone)) {
            // The code is 200 plus the axis index, for indices 0 to 9. Larger indices fall through
            // to false.
            if (axisIndex == 0) {
                return mapScreen.processInput(controllerId, (byte) 2, 200, axisValue, 0f, Math.abs(value));
            } else if (axisIndex == 1) {
                return mapScreen.processInput(controllerId, (byte) 2, 201, axisValue, 0f, Math.abs(value));
            } else if (axisIndex == 2) {
                return mapScreen.processInput(controllerId, (byte) 2, 202, axisValue, 0f, Math.abs(value));
            } else if (axisIndex == 3) {
                return mapScreen.processInput(controllerId, (byte) 2, 203, axisValue, 0f, Math.abs(value));
            } else if (axisIndex == 4) {
                return mapScreen.processInput(controllerId, (byte) 2, 204, axisValue, 0f, Math.abs(value));
            } else if (axisIndex == 5) {
                return mapScreen.processInput(controllerId, (byte) 2, 205, axisValue, 0f, Math.abs(value));
            } else if (axisIndex == 6) {
                return mapScreen.processInput(controllerId, (byte) 2, 206, axisValue, 0f, Math.abs(value));
            } else if (axisIndex == 7) {
                return mapScreen.processInput(controllerId, (byte) 2, 207, axisValue, 0f, Math.abs(value));
            } else if (axisIndex == 8) {
                return mapScreen.processInput(controllerId, (byte) 2, 208, axisValue, 0f, Math.abs(value));
            } else if (axisIndex == 9) {
                return mapScreen.processInput(controllerId, (byte) 2, 209, axisValue, 0f, Math.abs(value));
            }
        }
        return false;
    }

    /**
     * Compares the absolute direction reported for the hat with dpadButtonsPressed and turns the
     * difference into presses (0f) and releases (1f) of the four virtual buttons.
     */
    @Override
    public boolean povMoved(Controller controller, int povIndex, PovDirection value) {
        int controllerId = 0; //TODO get controller id

        // Created on first use, like the button list, so the branches below can read it without
        // checking.
        if (!dpadButtonsPressed.containsKey(controllerId)) {
            dpadButtonsPressed.put(controllerId, new Array<Integer>(Integer.class));
        }

        // The results of processDpad are not collected, so this method returns the false set here.
        boolean processed = false;
        // Each direction first presses the virtual buttons it needs that are not yet held, then
        // releases every other held one. Example: north followed by northEast adds only 4. Moving
        // on to east then releases 1 and keeps 4 held without a second press.
        if (value == PovDirection.north) {
            if (!dpadButtonsPressed.get(controllerId).contains(1, false)) {
                dpadButtonsPressed.get(controllerId).add(1);
                // The button is added to the held set before the event is sent, whatever
                // processDpad returns, so the set follows the hat and not the screen's answer.
                processDpad(controllerId, povIndex, 1, 0f);
            }
            if (dpadButtonsPressed.get(controllerId).contains(2, false)) {
                dpadButtonsPressed.get(controllerId).removeValue(2, false);
                processDpad(controllerId, povIndex, 2, 1f);
            }
            if (dpadButtonsPressed.get(controllerId).contains(3, false)) {
                dpadButtonsPressed.get(controllerId).removeValue(3, false);
                processDpad(controllerId, povIndex, 3, 1f);
            }
            if (dpadButtonsPressed.get(controllerId).contains(4, false)) {
                dpadButtonsPressed.get(controllerId).removeValue(4, false);
                processDpad(controllerId, povIndex, 4, 1f);
            }
        } else if (value == PovDirection.south) {
            if (!dpadButtonsPressed.get(controllerId).contains(2, false)) {
                dpadButtonsPressed.get(controllerId).add(2);
                processDpad(controllerId, povIndex, 2, 0f);
            }
            if (dpadButtonsPressed.get(controllerId).contains(1, false)) {
                dpadButtonsPressed.get(controllerId).removeValue(1, false);
                processDpad(controllerId, povIndex, 1, 1f);
            }
            if (dpadButtonsPressed.get(controllerId).contains(3, false)) {
                dpadButtonsPressed.get(controllerId).removeValue(3, false);
                processDpad(controllerId, povIndex, 3, 1f);
            }
            if (dpadButtonsPressed.get(controllerId).contains(4, false)) {
                dpadButtonsPressed.get(controllerId).removeValue(4, false);
                processDpad(controllerId, povIndex, 4, 1f);
            }
        } else if (value == PovDirection.west) {
            if (!dpadButtonsPressed.get(controllerId).contains(3, false)) {
                dpadButtonsPressed.get(controllerId).add(3);
                processDpad(controllerId, povIndex, 3, 0f);
            }
            if (dpadButtonsPressed.get(controllerId).contains(1, false)) {
                dpadButtonsPressed.get(controllerId).removeValue(1, false);
                processDpad(controllerId, povIndex, 1, 1f);
            }
            if (dpadButtonsPressed.get(controllerId).contains(2, false)) {
                dpadButtonsPressed.get(controllerId).removeValue(2, false);
                processDpad(controllerId, povIndex, 2, 1f);
            }
            if (dpadButtonsPressed.get(controllerId).contains(4, false)) {
                dpadButtonsPressed.get(controllerId).removeValue(4, false);
                processDpad(controllerId, povIndex, 4, 1f);
            }
        } else if (value == PovDirection.east) {
            if (!dpadButtonsPressed.get(controllerId).contains(4, false)) {
                dpadButtonsPressed.get(controllerId).add(4);
                processDpad(controllerId, povIndex, 4, 0f);
            }
            if (dpadButtonsPressed.get(controllerId).contains(1, false)) {
                dpadButtonsPressed.get(controllerId).removeValue(1, false);
                processDpad(controllerId, povIndex, 1, 1f);
            }
            if (dpadButtonsPressed.get(controllerId).contains(2, false)) {
                dpadButtonsPressed.get(controllerId).removeValue(2, false);
                processDpad(controllerId, povIndex, 2, 1f);
            }
            if (dpadButtonsPressed.get(controllerId).contains(3, false)) {
                dpadButtonsPressed.get(controllerId).removeValue(3, false);
                processDpad(controllerId, povIndex, 3, 1f);
            }
        } else if (value == PovDirection.northWest) {
            // Diagonals hold two virtual buttons at once, here 1 and 3, and release the other two.
            if (!dpadButtonsPressed.get(controllerId).contains(1, false)) {
                dpadButtonsPressed.get(controllerId).add(1);
                processDpad(controllerId, povIndex, 1, 0f);
            }
            if (!dpadButtonsPressed.get(controllerId).contains(3, false)) {
                dpadButtonsPressed.get(controllerId).add(3);
                processDpad(controllerId, povIndex, 3, 0f);
            }
            if (dpadButtonsPressed.get(controllerId).contains(2, false)) {
                dpadButtonsPressed.get(controllerId).removeValue(2, false);
                processDpad(controllerId, povIndex, 2, 1f);
            }
            if (dpadButtonsPressed.get(controllerId).contains(4, false)) {
                dpadButtonsPressed.get(controllerId).removeValue(4, false);
                processDpad(controllerId, povIndex, 4, 1f);
            }
        } else if (value == PovDirection.southWest) {
            if (!dpadButtonsPressed.get(controllerId).contains(2, false)) {
                dpadButtonsPressed.get(controllerId).add(2);
                processDpad(controllerId, povIndex, 2, 0f);
            }
            if (!dpadButtonsPressed.get(controllerId).contains(3, false)) {
                dpadButtonsPressed.get(controllerId).add(3);
                processDpad(controllerId, povIndex, 3, 0f);
            }
            if (dpadButtonsPressed.get(controllerId).contains(1, false)) {
                dpadButtonsPressed.get(controllerId).removeValue(1, false);
                processDpad(controllerId, povIndex, 1, 1f);
            }
            if (dpadButtonsPressed.get(controllerId).contains(4, false)) {
                dpadButtonsPressed.get(controllerId).removeValue(4, false);
                processDpad(controllerId, povIndex, 4, 1f);
            }
        } else if (value == PovDirection.northEast) {
            if (!dpadButtonsPressed.get(controllerId).contains(1, false)) {
                dpadButtonsPressed.get(controllerId).add(1);
                processDpad(controllerId, povIndex, 1, 0f);
            }
            if (!dpadButtonsPressed.get(controllerId).contains(4, false)) {
                dpadButtonsPressed.get(controllerId).add(4);
                processDpad(controllerId, povIndex, 4, 0f);
            }
            if (dpadButtonsPressed.get(controllerId).contains(2, false)) {
                dpadButtonsPressed.get(controllerId).removeValue(2, false);
                processDpad(controllerId, povIndex, 2, 1f);
            }
            if (dpadButtonsPressed.get(controllerId).contains(3, false)) {
                dpadButtonsPressed.get(controllerId).removeValue(3, false);
                processDpad(controllerId, povIndex, 3, 1f);
            }
        } else if (value == PovDirection.southEast) {
            if (!dpadButtonsPressed.get(controllerId).contains(2, false)) {
                dpadButtonsPressed.get(controllerId).add(2);
                processDpad(controllerId, povIndex, 2, 0f);
            }
            if (!dpadButtonsPressed.get(controllerId).contains(4, false)) {
                dpadButtonsPressed.get(controllerId).add(4);
                processDpad(controllerId, povIndex, 4, 0f);
            }
            if (dpadButtonsPressed.get(controllerId).contains(1, false)) {
                dpadButtonsPressed.get(controllerId).removeValue(1, false);
                processDpad(controllerId, povIndex, 1, 1f);
            }
            if (dpadButtonsPressed.get(controllerId).contains(3, false)) {
                dpadButtonsPressed.get(controllerId).removeValue(3, false);
                processDpad(controllerId, povIndex, 3, 1f);
            }
        } else if (value == PovDirection.center) {
            // Center releases every held direction before clearing, so each press gets a matching
            // release. Clearing after the loop leaves the array unchanged while it is being
            // iterated.
            for (int i : dpadButtonsPressed.get(controllerId)) {
                processDpad(controllerId, povIndex, i, 1f);
            }
            dpadButtonsPressed.get(controllerId).clear();
        }

        return processed;
    }

    /**
     * Maps hat index 0 to 9 to code 100 plus the index. Other indices send nothing and return
     * false, even though povMoved has already updated the held set.
     */
    private boolean processDpad(int controllerId, int povIndex, int button, float value) {
        if (povIndex == 0) {
            return mapScreen.processInput(controllerId, (byte) 2, 100, button, value);
        } else if (povIndex == 1) {
            return mapScreen.processInput(controllerId, (byte) 2, 101, button, value);
        } else if (povIndex == 2) {
            return mapScreen.processInput(controllerId, (byte) 2, 102, button, value);
        } else if (povIndex == 3) {
            return mapScreen.processInput(controllerId, (byte) 2, 103, button, value);
        } else if (povIndex == 4) {
            return mapScreen.processInput(controllerId, (byte) 2, 104, button, value);
        } else if (povIndex == 5) {
            return mapScreen.processInput(controllerId, (byte) 2, 105, button, value);
        } else if (povIndex == 6) {
            return mapScreen.processInput(controllerId, (byte) 2, 106, button, value);
        } else if (povIndex == 7) {
            return mapScreen.processInput(controllerId, (byte) 2, 107, button, value);
        } else if (povIndex == 8) {
            return mapScreen.processInput(controllerId, (byte) 2, 108, button, value);
        } else if (povIndex == 9) {
            return mapScreen.processInput(controllerId, (byte) 2, 109, button, value);
        } else {
            return false;
        }
    }

    @Override
    public boolean xSliderMoved(Controller controller, int sliderIndex, boolean value) {
        // Slider movement is only printed and reported as unhandled; nothing reaches MapScreen.
        System.out.println("xSliderMoved: " + sliderIndex + " value: " + value);
        return false;
    }

    @Override
    public boolean ySliderMoved(Controller controller, int sliderIndex, boolean value) {
        // Handles the vertical slider the same way as xSliderMoved.
        System.out.println("ySliderMoved: " + sliderIndex + " value: " + value);
        return false;
    }
}
