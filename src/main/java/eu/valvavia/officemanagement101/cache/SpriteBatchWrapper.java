/*
 * Routes sprite, color and text calls either to a SpriteBatch or to a SpriteCache through one API,
 * chosen by a mode flag. In cache mode, begin and end record geometry once and keep the returned
 * cache id, and renderCache replays it later. In batch mode the calls draw immediately. Only one
 * recorded cache is kept at a time.
 */
package eu.valvavia.officemanagement101.cache;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Matrix4;

import eu.valvavia.officemanagement101.skin.UiSkin;

/**
 * Wrapper for both default SpriteBatch and SpriteCache. Allows usage with same API for both.
 * Does not have full implementation of SpriteBatch.
 * 
 */
public class SpriteBatchWrapper {

	/**
	 * Batch sized for 2000 sprites before it has to flush.
	 */
	private final SpriteBatch batch;
	private SpriteCache cache;
	private BitmapFont font;
	/**
	 * Selects the target of every draw and color call; activateCache sets it only when a cache
	 * exists.
	 */
	private boolean renderToCache = false;
	/**
	 * Id returned by endCache, or -1 when nothing is recorded, which makes renderCache do nothing.
	 */
	private int cacheIndex = -1;

	public SpriteBatchWrapper() {
		batch = new SpriteBatch(2000);

		font = UiSkin.skin.getFont("batch");
		font.setColor(1, 1, 1, 1);
		// Integer snapping is turned off because positions are in world units, where one unit is
		// 128 pixels and rounding would move text by whole units.
		font.setUseIntegerPositions(false);
		// scale font down to world units (128 pixels per unit)
		font.getData().setScale(1f / 128f);

	}

	public SpriteBatch getBatch() {
		return batch;
	}

	public SpriteCache getCache() {
		return cache;
	}

	public void activateBatch() {
		renderToCache = false;
	}

	public void activateCache() {
		if (cache != null) {
			renderToCache = true;
		}
	}

	public void renderCache() {
		if ((cache != null) && (cacheIndex >= 0)) {
			GL20 gl = Gdx.gl;
			// Alpha blending is switched on here so translucent cached sprites blend with what is
			// already drawn.
			gl.glEnable(GL20.GL_BLEND);
			gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			cache.begin();
			cache.draw(cacheIndex);
			cache.end();
		}
	}

	public void clearCache() {
		if (cache != null) {
			cache.clear();
			// clear() drops every cached block, so the stored id no longer refers to anything.
			cacheIndex = -1;
		}
	}

	public void setProjectionMatrix(Matrix4 projection) {
		batch.setProjectionMatrix(projection);
		if (cache != null) {
			cache.setProjectionMatrix(projection);
		}
	}

	public void begin() {
		if (renderToCache && (cache != null)) {
			// An existing recording is cleared before a new one starts, which keeps at most one
			// cached block alive.
			if (cacheIndex >= 0) {
				clearCache();
			}
			cache.beginCache();
		} else {
			batch.begin();
		}
	}

	public void end() {
		if (renderToCache && (cache != null)) {
			// Stores the id of the block just recorded so renderCache can draw it.
			cacheIndex = cache.endCache();
		} else {
			batch.end();
		}
	}

	public void setColor(float r, float g, float b, float a) {
		if (renderToCache && (cache != null)) {
			cache.setColor(r, g, b, a);
		} else {
			batch.setColor(r, g, b, a);
		}
	}

	public void setColor(Color tint) {
		if (renderToCache && (cache != null)) {
			cache.setColor(tint);
		} else {
			batch.setColor(tint);
		}
	}

	public Color getColor() {
		if (renderToCache && (cache != null)) {
			return cache.getColor();
		} else {
			return batch.getColor();
		}
	}

	public void draw(Texture texture, float x, float y, int srcX, int srcY, int srcWidth, int srcHeight) {
		if (renderToCache && (cache != null)) {
			cache.add(texture, x, y, srcX, srcY, srcWidth, srcHeight);
		} else {
			batch.draw(texture, x, y, srcX, srcY, srcWidth, srcHeight);
		}
	}

	public void draw(TextureRegion textureRegion, float x, float y, float width, float height) {
		if (renderToCache && (cache != null)) {
			cache.add(textureRegion, x, y, width, height);
		} else {
			batch.draw(textureRegion, x, y, width, height);
		}
	}

	public void drawText(String text, float x, float y) {
		// Text is drawn only in batch mode; in cache mode the call does nothing.
		if (!renderToCache || (cache == null)) {
			font.draw(batch, text, x, y);
		}
	}

	public void dispose() {
		batch.dispose();
		if (cache != null) {
			cache.dispose();
		}
	}

}
