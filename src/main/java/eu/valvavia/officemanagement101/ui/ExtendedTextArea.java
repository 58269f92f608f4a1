/*
 * A TextArea whose preferred height is computed from a row count kept in its own field, since
 * setPrefRows does not call the superclass.
 */
package eu.valvavia.officemanagement101.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

public class ExtendedTextArea extends TextArea {

	private float prefRows;

	public ExtendedTextArea(String text, TextField.TextFieldStyle style) {
		super(text, style);
	}

	public ExtendedTextArea(String text, Skin skin) {
		super(text, skin);
	}

	public ExtendedTextArea(String text, Skin skin, String styleName) {
		super(text, skin, styleName);
	}

	@Override
	public void setPrefRows(float prefRows) {
		this.prefRows = prefRows;
	}

	@Override
	public float getPrefHeight() {
		// With no rows set (zero or negative), it falls back to the superclass height plus one.
		if (prefRows <= 0)
			return super.getPrefHeight() + 1;
		// Each row takes the text height plus one; for example, a text height of 14 and 3 rows
		// give 45, then the background's top and bottom insets are added, never going below its
		// minimum height.
		float prefHeight = (textHeight + 1f) * prefRows;
		if (getStyle().background != null)
			prefHeight = Math.max(prefHeight + getStyle().background.getBottomHeight() + getStyle().background.getTopHeight(),
					getStyle().background.getMinHeight());
		return prefHeight;
	}
}
