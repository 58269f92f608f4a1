/*
 * Holds one cursor image and its hotspot. If the file is missing or loading the texture throws,
 * texture stays null, width and height report 0, and MouseCursor.setCursor builds no cursor from
 * it.
 */
package eu.valvavia.officemanagement101.cursor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;

public class MousePointer {

	public int xHotSpot;
	public int yHotSpot;
	public Texture texture;
	
	public MousePointer(String fileName, int xHotSpot, int yHotSpot) {
		FileHandle textureFileHandle = Gdx.files.internal(fileName);
		if(textureFileHandle.exists()) {
			try {
				texture = new Texture(textureFileHandle);
			} catch (Exception ex) {
				texture = null;
			}
		}
		this.xHotSpot = xHotSpot;
		this.yHotSpot = yHotSpot;
	}
	
	public Texture getTexture() {
		return this.texture;
	}
	
	public int getWidth() {
		if(texture == null) {
			return 0;
		} else {
			return texture.getWidth();
		}
	}
	
	public int getHeight() {
		if(texture == null) {
			return 0;
		} else {
			return texture.getHeight();
		}
	}
	
	/**
	 * Setting texture to null makes a second dispose call do nothing.
	 */
	public void dispose() {
		if(texture != null) {
			texture.dispose();
			texture = null;
		}
	}
	
}
