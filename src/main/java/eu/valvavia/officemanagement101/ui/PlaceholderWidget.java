package eu.valvavia.officemanagement101.ui;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;

/**
 * An empty widget that only takes up space. In a WrappingGroup one as wide as the group forces a
 * line break.
 */
public class PlaceholderWidget extends Widget {

	private float prefWidth, prefHeight;

	public PlaceholderWidget(float width, float height) {
		this.prefWidth = width;
		this.prefHeight = height;
		setSize(width, height);
		setTouchable(Touchable.disabled);
	}

	@Override
	public float getMinWidth() {
		return prefWidth;
	}

	@Override
	public float getMinHeight() {
		return prefHeight;
	}

	@Override
	public float getPrefWidth() {
		return prefWidth;
	}

	@Override
	public float getPrefHeight() {
		return prefHeight;
	}
}
