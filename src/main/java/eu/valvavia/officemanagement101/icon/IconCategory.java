/*
 * Holds one icon category: its name, spritesheet id, index into the icon sheet and the texture
 * region cut for that index. The region can be replaced later, for example after the sheet is
 * reloaded.
 */
package eu.valvavia.officemanagement101.icon;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class IconCategory {

	public String name;
	public String spritesheetId;
	public int iconNumber;
	private TextureRegion textureRegion;


	public IconCategory(String name, String spriteSheetId, int iconNumber, TextureRegion textureRegion) {
		this.name = name;
		this.spritesheetId = spriteSheetId;
		this.iconNumber = iconNumber;
		this.textureRegion = textureRegion;
	}

	public void setTextureRegion(TextureRegion textureRegion) {
		this.textureRegion = textureRegion;
	}

	public String getSpritesheetId() {
		return spritesheetId;
	}

	public int getIconNumber() {
		return iconNumber;
	}

	public String getId() {
		return name;
	}

	public String getName() {
		return name;
	}

	public TextureRegion getIcon() {
		return textureRegion;
	}

	/**
	 * Equality and the hash code use only the name, so a category works as a map or set key by
	 * name even after its region changes.
	 */
	@Override
	public boolean equals(Object object) {
		if (object instanceof IconCategory) {
			return ((IconCategory) object).name.equals(this.name);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.name.hashCode();
	}

}
