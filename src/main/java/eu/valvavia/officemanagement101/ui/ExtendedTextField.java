/*
 * Text field whose preferred width is its current width once it has one, and a fixed 150 before
 * that, so layouts never size it from its text.
 */
package eu.valvavia.officemanagement101.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

public class ExtendedTextField extends TextField {

	public ExtendedTextField(String text, TextField.TextFieldStyle style) {
		super(text, style);
	}

	public ExtendedTextField(String text, Skin skin, String styleName) {
		super(text, skin, styleName);
	}

	public ExtendedTextField(String text, Skin skin) {
		super(text, skin);
	}

	@Override
	public float getPrefWidth() {
		if(this.getWidth() > 0f) return this.getWidth();
		return 150.0f;
	}

}
