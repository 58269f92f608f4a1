/*
 * Builds an image button whose backgrounds come from a named skin ButtonStyle and whose up image
 * is the drawable that IconCategoryLoader returns for an icon name.
 */
package eu.valvavia.officemanagement101.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

import eu.valvavia.officemanagement101.icon.IconCategoryLoader;

public class IconButton extends ImageButton {

	public IconButton(String iconName, Skin skin, String styleName) {
		super(skin);

		Button.ButtonStyle buttonStyleBase = skin.get(styleName, Button.ButtonStyle.class);
		// Copying into a new ImageButtonStyle leaves the shared skin style untouched when imageUp
		// is set below.
		ImageButtonStyle buttonStyle = new ImageButtonStyle(buttonStyleBase);
		
		buttonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable(iconName);
		
		this.setStyle(buttonStyle);
	}
	
}
