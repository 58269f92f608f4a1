/*
 * Describes one display resolution (size, bits per pixel, refresh rate and an optional libGDX
 * display mode) and applies it to the window. set() uses fullscreen through the stored mode when
 * one exists and fullscreen is requested. Otherwise it sets the LWJGL undecorated-window system
 * property for borderless or decorated windows, resizes the window, and centers it through the
 * shared DisplayWrapper if one is registered. On Windows, Linux and Mac, a borderless window
 * taller than the usable desktop area can be capped to it and placed at the top. compareTo orders
 * entries from highest to lowest bit depth, then width, height and refresh rate.
 */
package eu.valvavia.officemanagement101.settings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;

import eu.valvavia.officemanagement101.log.Log;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

public class ScreenResolution implements Comparable<ScreenResolution> {
	
	public int width, height, bpp, refreshRate;
	/**
	 * Null for entries built from raw numbers; set() then falls back to windowed mode even when
	 * fullscreen is asked for.
	 */
	public Graphics.DisplayMode mode;
	
	/**
	 * Builds an entry without a display mode, so set() can only use windowed mode for it.
	 */
	public ScreenResolution(int width, int height, int bpp, int refreshRate) {
		this.width = width;
		this.height = height;
		this.bpp = bpp;
		this.refreshRate = refreshRate;
	}
	
	public ScreenResolution(int width, int height, int bpp, int refreshRate, Graphics.DisplayMode mode) {
		this.width = width;
		this.height = height;
		this.bpp = bpp;
		this.refreshRate = refreshRate;
		this.mode = mode;
	}
	
	/**
	 * Copies size, bit depth and refresh rate from the mode and keeps the mode for fullscreen.
	 */
	public ScreenResolution(Graphics.DisplayMode mode) {
		this.width = mode.width;
		this.height = mode.height;
		this.bpp = mode.bitsPerPixel;
		this.refreshRate = mode.refreshRate;
		this.mode = mode;
	}
	
	/**
	 * Returns false after logging the message and each stack frame if the graphics backend throws;
	 * true otherwise.
	 */
	public boolean set(boolean fullscreen, boolean borderless) {
		if (mode != null && fullscreen) {
			try {
				Gdx.graphics.setFullscreenMode(mode);
			} catch (Exception ex) {
				Log.error(ex.getMessage());
				for (StackTraceElement element : ex.getStackTrace()) {
					Log.debug(element.toString());
				}
				return false;
			}
		} else {
			try {
				if (borderless) {
					// When a decorated, non-fullscreen window is already at the target size, it is
					// first set one pixel shorter, so the setWindowedMode call further down is a
					// real size change rather than a same-size request.
					if (!Gdx.graphics.isFullscreen() && System.getProperty("org.lwjgl.opengl.Window.undecorated", "false").equals("false")) {
						if (Gdx.graphics.getWidth() == width && Gdx.graphics.getHeight() == height) {
							Gdx.graphics.setWindowedMode(width, height-1);
						}
					}
					
					// Set before the resize below; the next call's check reads this property back
					// as the current decoration state.
					System.setProperty("org.lwjgl.opengl.Window.undecorated", "true");
				} else {
					// Mirror of the borderless case: it applies when leaving a borderless window
					// that is already at the target size.
					if (!Gdx.graphics.isFullscreen() && System.getProperty("org.lwjgl.opengl.Window.undecorated", "false").equals("true")) {
						if (Gdx.graphics.getWidth() == width && Gdx.graphics.getHeight() == height) {
							Gdx.graphics.setWindowedMode(width, height-1);
						}
					}
					
					System.setProperty("org.lwjgl.opengl.Window.undecorated", "false");
				}
				
				if (borderless) {
					// The Windows, Linux and Mac branches do the same thing: with the
					// above-taskbar setting on, the height is capped to the usable desktop area.
					if (Settings.SYSTEM_IS_WINDOWS) {
						if (Settings.resizeBorderlessWindowAboveTaskbar) {
							// getMaximumWindowBounds excludes taskbars and menu bars; e.g. a
							// 1920x1080 request with 1040 usable pixels becomes 1920x1040 at y 0.
							Rectangle winSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
				            
							if (height > winSize.height) {
								Gdx.graphics.setWindowedMode(width, Math.min(height, winSize.height));
								if (DisplayWrapperInstance.displayWrapper != null) {
									// x centers against the current display mode width; for a
									// 2560-wide display and a 1920-wide window, x = (2560-1920)/2
									// = 320.
									DisplayWrapperInstance.displayWrapper.setPosition((Gdx.graphics.getDisplayMode().width-width)/2, 0);
								}
							} else {
								Gdx.graphics.setWindowedMode(width, height);
								if (DisplayWrapperInstance.displayWrapper != null) {
									// Centers on both axes with integer division; a 1280x720
									// window on a 1920x1080 display goes to (320, 180).
									DisplayWrapperInstance.displayWrapper.setPosition((Gdx.graphics.getDisplayMode().width-width)/2, (Gdx.graphics.getDisplayMode().height-height)/2);
								}
							}
						} else {
							Gdx.graphics.setWindowedMode(width, height);
							if (DisplayWrapperInstance.displayWrapper != null) {
								DisplayWrapperInstance.displayWrapper.setPosition((Gdx.graphics.getDisplayMode().width-width)/2, (Gdx.graphics.getDisplayMode().height-height)/2);
							}
						}
					} else if (Settings.SYSTEM_IS_LINUX) {
						if (Settings.resizeBorderlessWindowAboveTaskbar) {
							Rectangle winSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
				            
							if (height > winSize.height) {
								Gdx.graphics.setWindowedMode(width, Math.min(height, winSize.height));
								if (DisplayWrapperInstance.displayWrapper != null) {
									DisplayWrapperInstance.displayWrapper.setPosition((Gdx.graphics.getDisplayMode().width-width)/2, 0);
								}
							} else {
								Gdx.graphics.setWindowedMode(width, height);
								if (DisplayWrapperInstance.displayWrapper != null) {
									DisplayWrapperInstance.displayWrapper.setPosition((Gdx.graphics.getDisplayMode().width-width)/2, (Gdx.graphics.getDisplayMode().height-height)/2);
								}
							}
						} else {
							Gdx.graphics.setWindowedMode(width, height);
							if (DisplayWrapperInstance.displayWrapper != null) {
								DisplayWrapperInstance.displayWrapper.setPosition((Gdx.graphics.getDisplayMode().width-width)/2, (Gdx.graphics.getDisplayMode().height-height)/2);
							}
						}
					} else if (Settings.SYSTEM_IS_MAC) {
						if (Settings.resizeBorderlessWindowAboveTaskbar) {
							Rectangle winSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
				            
							if (height > winSize.height) {
								Gdx.graphics.setWindowedMode(width, Math.min(height, winSize.height));
								if (DisplayWrapperInstance.displayWrapper != null) {
									DisplayWrapperInstance.displayWrapper.setPosition((Gdx.graphics.getDisplayMode().width-width)/2, 0);
								}
							} else {
								Gdx.graphics.setWindowedMode(width, height);
								if (DisplayWrapperInstance.displayWrapper != null) {
									DisplayWrapperInstance.displayWrapper.setPosition((Gdx.graphics.getDisplayMode().width-width)/2, (Gdx.graphics.getDisplayMode().height-height)/2);
								}
							}
						} else {
							Gdx.graphics.setWindowedMode(width, height);
							if (DisplayWrapperInstance.displayWrapper != null) {
								DisplayWrapperInstance.displayWrapper.setPosition((Gdx.graphics.getDisplayMode().width-width)/2, (Gdx.graphics.getDisplayMode().height-height)/2);
							}
						}
					} else {
						Gdx.graphics.setWindowedMode(width, height);
						if (DisplayWrapperInstance.displayWrapper != null) {
							DisplayWrapperInstance.displayWrapper.setPosition((Gdx.graphics.getDisplayMode().width-width)/2, (Gdx.graphics.getDisplayMode().height-height)/2);
						}
					}
				} else {
					// Decorated windowed path: only Windows and Linux are recentered, and on Mac
					// or other systems the window is not repositioned here.
					Gdx.graphics.setWindowedMode(width, height);
					
					if (Settings.SYSTEM_IS_WINDOWS || Settings.SYSTEM_IS_LINUX) {
						if (DisplayWrapperInstance.displayWrapper != null) {
							DisplayWrapperInstance.displayWrapper.setPosition((Gdx.graphics.getDisplayMode().width-width)/2, (Gdx.graphics.getDisplayMode().height-height)/2);
						}
					}
				}
			} catch (Exception ex) {
				Log.error(ex.getMessage());
				for (StackTraceElement element : ex.getStackTrace()) {
					Log.debug(element.toString());
				}
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public String toString() {
		// Formats as, for example, 1920x1080x32 60Hz.
		return width+"x"+height+"x"+bpp+" "+refreshRate+"Hz";
	}
	
	@Override
	public int compareTo(ScreenResolution compare) {
		if (bpp == compare.bpp) {
			if (width == compare.width) {
				if (height == compare.height) {
					if (refreshRate == compare.refreshRate) {
						return 0;
					} else if (refreshRate < compare.refreshRate) {
						return 1;
					} else {
						return -1;
					}
				} else if (height < compare.height) {
					return 1;
				} else {
					return -1;
				}
			} else if (width < compare.width) {
				return 1;
			} else {
				return -1;
			}
		} else if (bpp < compare.bpp) {
			return 1;
		} else {
			return -1;
		}
	}
	
}
