package eu.valvavia.officemanagement101.ui;

import com.badlogic.gdx.utils.Align;

/**
 * libGDX's HorizontalGroup with its rows at the top of the group, positions and sizes not rounded,
 * and rowLeft, which 1.9.5 lacks.
 */
public class HorizontalGroup extends com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup {

	public HorizontalGroup() {
		top();
		setRound(false);
	}

	/** Every row starts at the left edge of the group; clears the other row alignment. */
	public HorizontalGroup rowLeft() {
		rowAlign(Align.left);
		return this;
	}
}
