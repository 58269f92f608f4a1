/*
 * Passes key presses to the system menu and remembers which keys it consumed. A held key is passed
 * on at most once until it is released, and only the release of a consumed key reports as handled.
 */
package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.utils.Array;

public class MenuInputProcessor extends InputAdapter {

    private Array<Integer> keysPressed;
    private SystemMenu systemMenu;

    public MenuInputProcessor(SystemMenu systemMenu) {
        this.systemMenu = systemMenu;
        this.keysPressed = new Array<Integer>();
    }

    @Override
    public boolean keyDown(int keycode) {
        boolean processed = false;

        // Only the keycode carries data; the other arguments are zero. contains compares with
        // equals, which boxed keycodes above 127 need because they are not shared instances.
        if (!keysPressed.contains(keycode, false) && systemMenu.processInput(0, (byte) 0, 0, keycode, 0)) { //Just check if key was pressed
            keysPressed.add(keycode);
            processed = true;
        }

        return processed;
    }

    @Override
    public boolean keyUp(int keycode) {
        // A key that the menu did not consume on press is not in the list, so its release goes
        // unhandled.
        if (keysPressed.contains(keycode, false)) {
            keysPressed.removeValue(keycode, false);
            return true;
        }

        return false;
    }
}
