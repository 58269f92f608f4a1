/*
 * Loads the shared UI skin and its texture atlas into static fields when constructed, registers
 * the atlas regions with the skin, and enables color markup on three named fonts. dispose() frees
 * both and needs the constructor to have run first.
 */
package eu.valvavia.officemanagement101.skin;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

public final class UiSkin {
	
	public static Skin skin;
	public static TextureAtlas atlas;
	
	public UiSkin() {
		skin = new Skin(Gdx.files.internal("data/skin/skin.json"));
		atlas = new TextureAtlas(Gdx.files.internal("data/skin/skin.atlas"));
		skin.addRegions(atlas);
		skin.getFont("default").getData().markupEnabled = true;
		skin.getFont("glasstown").getData().markupEnabled = true;
		skin.getFont("list").getData().markupEnabled = true;
	}
	
	public static void dispose() {
		skin.dispose();
		atlas.dispose();
	}
	
}
