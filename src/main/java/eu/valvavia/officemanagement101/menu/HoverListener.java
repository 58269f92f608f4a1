/*
 * Marks listeners added by Hover, so its tooltip methods can find and remove only those.
 */
package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.scenes.scene2d.InputListener;

public class HoverListener extends InputListener {
}
