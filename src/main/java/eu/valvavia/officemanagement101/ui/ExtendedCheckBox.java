/*
 * A CheckBox that, after each constructor has built its cells, keeps the box at the top and lets
 * the label fill the remaining width and wrap.
 */
package eu.valvavia.officemanagement101.ui;

import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

public class ExtendedCheckBox extends CheckBox {
	public ExtendedCheckBox(String text, CheckBoxStyle style) {
		super(text, style);
		setLook();
	}
	public ExtendedCheckBox(String text, Skin skin) {
		super(text, skin);
		setLook();
	}
	public ExtendedCheckBox(String text, Skin skin, String styleName) {
		super(text, skin, styleName);
		setLook();
	}
	
	public void setLook() {
		getImageCell().top();
		getLabelCell().expandX().fillX();
		getLabel().setWrap(true);
	}
}
