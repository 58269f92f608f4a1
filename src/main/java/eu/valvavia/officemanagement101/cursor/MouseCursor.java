/*
 * Builds a custom hardware mouse cursor from pointer images, all held in static state. init loads
 * the images when the custom cursor setting is on, or else falls back to the system arrow.
 * setCursor draws the chosen image scaled by an integer zoom into an offscreen buffer, reads the
 * pixels back and installs them as the platform cursor. setZoom and the one-argument setCursor
 * rebuild only when the value changes. init calls dispose first, so calling it again releases the
 * old textures and cursor.
 */
package eu.valvavia.officemanagement101.cursor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.Cursor.SystemCursor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ScreenUtils;

import eu.valvavia.officemanagement101.settings.Settings;

public final class MouseCursor {
	
	public static final int MOUSE_POINTER = 0;
	public static final int MOUSE_HAND = 1;
	
	/**
	 * Null while the custom cursor is off or after dispose, and setCursor then does nothing.
	 */
	public static Array<MousePointer> mousePointers;
	public static Cursor cursor;
	public static int zoom;
	public static int currentPointerId;
	
	public MouseCursor() {
		init();
	}
	
	public static void init() {
		dispose();
		if(Settings.customMouseCursorEnabled) {
			mousePointers = new Array<>(MousePointer.class);
			// Hotspots are in image pixels and are scaled by zoom when the cursor is built; the
			// list indices match MOUSE_POINTER and MOUSE_HAND.
			mousePointers.add(new MousePointer("data/mouse_pointer.png", 0, 0));
			mousePointers.add(new MousePointer("data/mouse_hand.png", 4, 0));
			cursor = null;
			zoom = 1;
			currentPointerId = 0;
			setCursor(zoom, currentPointerId);
		} else {
			clearCursor();
		}
	}

	public static void setZoom(int zoom) {
		if(MouseCursor.zoom != zoom) {
			setCursor(zoom, currentPointerId);
		}
	}
	
	public static void setCursor(int pointerId) {
		if(currentPointerId != pointerId) {
			setCursor(zoom, pointerId);
		}
	}
	
	public static MousePointer getPointer(int pointerId) {
		if(mousePointers != null) {
			return mousePointers.get(pointerId);
		} else return null;
	}
	
	public static void setCursor(int zoom, int pointerId) {
		if(mousePointers == null) {
			return;
		}
		
		// A zoom below 1 is stored as 1, so 0 or negative values draw at natural size.
		MouseCursor.zoom = zoom;
		if(MouseCursor.zoom < 1) {
			MouseCursor.zoom = 1;
		}
		
		currentPointerId = pointerId;
		
		if(cursor != null) {
			cursor.dispose();
			cursor = null;
		}
		
		// A missing or failed image leaves no custom cursor built.
		if(getPointer(pointerId).getTexture() == null) {
			return;
		}
		
		int textureWidth = getPointer(pointerId).getWidth();
		int textureHeight = getPointer(pointerId).getHeight();
		
		SpriteBatch sb = new SpriteBatch();
		Matrix4 projectionMatrix = new Matrix4();
		// Buffer sides round up to powers of two: a 12x19 image at zoom 2 gives 24x38, so a 32x64
		// buffer. The y flip and origin shift place the image upright in the top-left corner of
		// the read-back pixmap, where the hotspot is measured from.
		projectionMatrix.setToOrtho2D(0, -textureHeight * MouseCursor.zoom, MathUtils.nextPowerOfTwo(textureWidth * MouseCursor.zoom), MathUtils.nextPowerOfTwo(textureHeight * MouseCursor.zoom))
			.scale(1f, -1f, 1f);
		sb.setProjectionMatrix(projectionMatrix);
		
		FrameBuffer fb = new FrameBuffer(Pixmap.Format.RGBA8888, MathUtils.nextPowerOfTwo(textureWidth * MouseCursor.zoom), MathUtils.nextPowerOfTwo(textureHeight * MouseCursor.zoom), false);
		fb.begin();
		
		// The transparent clear keeps the padding around the image invisible.
		Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		sb.begin();
		sb.draw(getPointer(pointerId).getTexture(), 0, 0, textureWidth * MouseCursor.zoom, textureHeight * MouseCursor.zoom);
		sb.end();
		
		// Reads while the buffer is still bound, so the pixels come from it rather than the
		// screen.
		Pixmap pm = ScreenUtils.getFrameBufferPixmap(0, 0,
				MathUtils.nextPowerOfTwo(textureWidth * MouseCursor.zoom),
				MathUtils.nextPowerOfTwo(textureHeight * MouseCursor.zoom));
		
		fb.end();
		
		// The hotspot scales with zoom: the hand at zoom 3 gets (12, 0).
		cursor = Gdx.graphics.newCursor(pm, getPointer(pointerId).xHotSpot * MouseCursor.zoom, getPointer(pointerId).yHotSpot * MouseCursor.zoom);
		Gdx.graphics.setCursor(cursor);
		
		pm.dispose();
		fb.dispose();
		sb.dispose();
	}
	
	public static void clearCursor() {
		if(cursor != null) {
			cursor.dispose();
			cursor = null;
		}
		Gdx.graphics.setSystemCursor(SystemCursor.Arrow);
	}
	
	public static void dispose() {
		if(mousePointers != null) {
			for(MousePointer pointer : mousePointers) {
				pointer.dispose();
			}
			mousePointers = null;
		}
		
		if(cursor != null) {
			cursor.dispose();
			cursor = null;
		}
	}
	
}
