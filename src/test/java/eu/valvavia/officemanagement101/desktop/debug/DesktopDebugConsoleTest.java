/*
 * Drives the debug menu and the desktop debug console of the shared running game as a user does.
 * Keys and menu clicks go through the game's input on the render thread, through GameHarness and
 * Menus. The console is a Swing JFrame found by its title among the open frames, and it is typed
 * into on the Swing event thread. The money read before the button press is used twice: once to
 * check the button and once to check the console's Lua output.
 */
package eu.valvavia.officemanagement101.desktop.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.Menus;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.settings.Settings;

public class DesktopDebugConsoleTest {
	/**
	 * In debug mode the in-game menu leads to the debug menu, whose money button pays the company
	 * and whose console button (like CTRL+F1) opens the console; a typed Lua line runs against the
	 * game and prints its result there.
	 */
	@Test
	public void debugMenuActsAndConsoleRunsLua() throws Exception {
		final MapScreen map = InGame.start();
		GameHarness.run(() -> {
			// What the -debug argument turns on at start.
			Settings.debug = true;
			Log.setLogType(true, true, true);
			Log.setLogTarget(true, true, true);
			// Time stands still, so only the button moves the money.
			map.setTimeState((byte) 1);
		});
		// key lets 15 frames pass afterwards so the menu has time to appear before its labels are
		// searched.
		key(Input.Keys.ESCAPE);
		Menus.click(T.get("MENU_MAIN_SETTINGS"));
		Menus.click(T.get("MENU_MAIN_DEBUG"));
		// Read just before the press; with time paused, the button must add exactly 1000.
		long money = GameHarness.call(() -> map.getPlayerCompany().getMoney());
		Menus.click(T.get("MENU_DEBUG_PLUS_MONEY_BUTTON"));
		assertEquals(money + 1000, (long) GameHarness.call(() -> map.getPlayerCompany().getMoney()));

		Menus.click(T.get("MENU_DEBUG_DEBUG_CONSOLE_BUTTON"));
		GameHarness.frames(15);
		final JFrame console = consoleFrame();
		assertTrue(console.isVisible());
		// Hidden on the Swing thread so that the visibility check after the shortcut shows that
		// CTRL+F1 reopened the console.
		SwingUtilities.invokeAndWait(() -> console.setVisible(false));
		key(Input.Keys.ESCAPE);
		GameHarness.run(() -> {
			// Control is held down while F1 is pressed, then released in reverse order, as a real
			// key chord.
			Gdx.input.getInputProcessor().keyDown(Input.Keys.CONTROL_LEFT);
			Gdx.input.getInputProcessor().keyDown(Input.Keys.F1);
			Gdx.input.getInputProcessor().keyUp(Input.Keys.F1);
			Gdx.input.getInputProcessor().keyUp(Input.Keys.CONTROL_LEFT);
		});
		assertTrue(console.isVisible());

		final JTextField input = find(console, JTextField.class);
		SwingUtilities.invokeAndWait(() -> {
			// postActionEvent fires the field's action listeners as Enter does; invokeAndWait
			// returns only after they have run.
			input.setText("Print(PlayerCompany():getMoney())");
			input.postActionEvent();
		});
		String output = find(console, JTextArea.class).getText();
		// The output ends with the echoed line and then the money; for example, a start of 20000
		// gives an ending of "\n 21000".
		assertTrue(output, output.endsWith(">  Print(PlayerCompany():getMoney())\n " + (money + 1000)));
	}

	private static void key(final int keycode) throws Exception {
		GameHarness.run(() -> {
			Gdx.input.getInputProcessor().keyDown(keycode);
			Gdx.input.getInputProcessor().keyUp(keycode);
		});
		GameHarness.frames(15);
	}

	/**
	 * Looks among all open AWT frames for the one titled "Debug console"; without one the test
	 * fails with an AssertionError.
	 */
	private static JFrame consoleFrame() {
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof JFrame && "Debug console".equals(frame.getTitle())) {
				return (JFrame) frame;
			}
		}
		throw new AssertionError("no debug console window");
	}

	/**
	 * Searches depth first, in the containers' child order, and returns the first component of the
	 * type, or null when there is none.
	 */
	private static <C extends Component> C find(Container container, Class<C> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				C found = find((Container) component, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
