/*
 * Keeps a static list of screen resolutions and a default entry. Constructing it rebuilds the list
 * from the backend's display modes and marks the mode equal to the current one as default. It then
 * sorts the list in descending order through ScreenResolution.compareTo and falls back to the
 * first, highest entry. The constructor must run before the static add and get methods, because
 * the list is null until then.
 */
package eu.valvavia.officemanagement101.settings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.utils.Array;

public final class ScreenResolutions {
	
	public static Array<ScreenResolution> resolutions;
	public static ScreenResolution defaultResolution = null;
	
	public ScreenResolutions() {
		defaultResolution = null;
		resolutions = new Array<ScreenResolution>();
		Graphics.DisplayMode primaryMode = Gdx.graphics.getDisplayMode();
		for (Graphics.DisplayMode mode : Gdx.graphics.getDisplayModes()) {
			if (mode.equals(primaryMode)) {
				add(mode, true);
			} else {
				add(mode);
			}
		}
		// The default survives sorting because it refers to the object, not to an index.
		resolutions.sort();
		
		if (defaultResolution == null) {
			// Reached when no listed mode equals the current one; first() throws if the list is
			// empty.
			defaultResolution = resolutions.first();
		}
	}
	
	public static ScreenResolution add(int width, int height, int bpp, int refreshRate) {
		return add(width, height, bpp, refreshRate, null, false);
	}
	
	public static ScreenResolution add(int width, int height, int bpp, int refreshRate, Graphics.DisplayMode mode) {
		return add(width, height, bpp, refreshRate, mode, false);
	}
	
	public static ScreenResolution add(int width, int height, int bpp, int refreshRate, boolean setDefault) {
		return add(width, height, bpp, refreshRate, null, setDefault);
	}
	
	public static ScreenResolution add(Graphics.DisplayMode mode) {
		return add(mode, false);
	}
	
	/**
	 * Appends without checking for duplicates or sorting again.
	 */
	public static ScreenResolution add(int width, int height, int bpp, int refreshRate, Graphics.DisplayMode mode, boolean setDefault) {
		ScreenResolution resolution = new ScreenResolution(width, height, bpp, refreshRate, mode);
		resolutions.add(resolution);
		if (setDefault) {
			defaultResolution = resolution;
		}
		
		return resolution;
	}
	
	public static ScreenResolution add(Graphics.DisplayMode mode, boolean setDefault) {
		ScreenResolution resolution = new ScreenResolution(mode);
		resolutions.add(resolution);
		if (setDefault) {
			defaultResolution = resolution;
		}
		
		return resolution;
	}
	
	/**
	 * Linear search on all four numbers. On a miss it appends a new entry without a mode, so the
	 * result is never null but cannot go fullscreen.
	 */
	public static ScreenResolution get(int width, int height, int bpp, int refreshRate) {
		for (ScreenResolution resolution : resolutions) {
			if (resolution.width == width && resolution.height == height && resolution.bpp == bpp && resolution.refreshRate == refreshRate) {
				return resolution;
			}
		}
		
		return add(width, height, bpp, refreshRate);
	}
	
	public static ScreenResolution[] toArray() {
		return resolutions.toArray(ScreenResolution.class);
	}
	
}
