/*
 * Text-field filter that accepts letters and digits of any script, any whitespace and the hyphen,
 * and rejects every other character.
 */
package eu.valvavia.officemanagement101.input;

import com.badlogic.gdx.scenes.scene2d.ui.TextField;

/**
 * Filter for a text field.
 */
public class TextFieldFilterText implements TextField.TextFieldFilter {

	@Override
	public boolean acceptChar (TextField textField, char c) {

		if (Character.isLetterOrDigit(c)) {
			return true;
		} else if (Character.isWhitespace(c)) {
			return true;
		} else if (c == '-') {
			return true;
		}

		return false;

    }



}
