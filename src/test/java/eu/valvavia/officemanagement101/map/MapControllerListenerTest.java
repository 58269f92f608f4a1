/*
 * Tests MapControllerListener in two ways. First, the listener that a started game registers is
 * fed raw button presses. Second, a listener is built around an anonymous MapScreen whose
 * processInput records each call as type/component/value/onOff/amount. This lets the hat and axis
 * translation be compared as plain strings.
 */
package eu.valvavia.officemanagement101.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.PovDirection;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.input.ControllerManager;
import eu.valvavia.officemanagement101.settings.Settings;

public class MapControllerListenerTest {
	/** With no gamepad the game runs; the listener it registers turns button presses into actions. */
	@Test
	public void registeredListenerPausesAndZooms() throws Exception {
		final MapScreen map = InGame.start();
		// The game's first registered controller listener is expected to be the map's own.
		final ControllerListener listener = ControllerManager.getListeners().first();
		assertTrue(listener instanceof MapControllerListener);
		// Time starts running (state 0). Button 3 is expected to pause it (state 1), and button 5
		// is expected to raise the camera zoom.
		GameHarness.run(() -> map.setTimeState((byte) 0));
		final float zoom = map.getCameraZoom();
		GameHarness.run(() -> {
			assertTrue(listener.buttonDown(null, 3));
			assertTrue(listener.buttonUp(null, 3));
			assertTrue(listener.buttonDown(null, 5));
			assertTrue(listener.buttonUp(null, 5));
		});
		assertEquals(1, map.timeState);
		assertTrue(map.getCameraZoom() > zoom);
	}

	/** Hats report presses and releases per direction, axes a direction and size outside the deadzone. */
	@Test
	public void povAndAxesMapToInputCodes() {
		final List<String> inputs = new ArrayList<String>();
		MapControllerListener listener = new MapControllerListener(new MapScreen() {
			@Override
			public boolean processInput(int deviceId, byte type, int component, int value, float onOff, float amount) {
				inputs.add(type + "/" + component + "/" + value + "/" + onOff + "/" + amount);
				return true;
			}
		});
		// North records a press of value 1 (onOff 0.0). Moving to northEast records only value 4
		// as a new press. Returning to center records releases of both 1 and 4 with onOff 1.0.
		listener.povMoved(null, 0, PovDirection.north);
		listener.povMoved(null, 0, PovDirection.northEast);
		listener.povMoved(null, 0, PovDirection.center);
		// Axis 1 at -0.8 gives type 2, component 201 and value 1, with the amount recorded as 0.8.
		// Axis 0 at half the deadzone returns false and records nothing.
		assertTrue(listener.axisMoved(null, 1, -0.8f));
		assertFalse(listener.axisMoved(null, 0, Settings.gamepadAxisDeadzone / 2));
		assertEquals(Arrays.asList("2/100/1/0.0/0.0", "2/100/4/0.0/0.0", "2/100/1/1.0/0.0", "2/100/4/1.0/0.0",
				"2/201/1/0.0/0.8"), inputs);
	}
}
