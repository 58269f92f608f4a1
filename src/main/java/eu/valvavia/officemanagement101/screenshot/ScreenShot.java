/*
 * Captures the current frame buffer and writes it as a PNG file, either the whole screen or a
 * clamped and optionally scaled region. Each save builds a timestamped name under
 * Settings.getFilesDir(), or a relative path when that is null, and keeps rebuilding it while a
 * file with that name exists, so a second save in the same second waits for the clock to move on.
 * The private get overloads read pixels with ScreenUtils, reverse the row order and force every
 * alpha byte to opaque before the PNG is written. Any Exception during a save is caught and
 * logged, not thrown.
 */
package eu.valvavia.officemanagement101.screenshot;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Blending;
import com.badlogic.gdx.graphics.Pixmap.Filter;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ScreenUtils;

import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.settings.Settings;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * To help taking screenshots.
 */
public class ScreenShot {

	public static void save() {
		try {
			FileHandle fh;
			// Checked once before the loop, so the name always goes to the same place for this
			// call.
			boolean filesDirFlag = (Settings.getFilesDir() != null);
			do {
				Date date = new Date();
				SimpleDateFormat ft =
						new SimpleDateFormat("yyyyMMdd_HHmmss");
				if (filesDirFlag) {
					fh = Settings.getFilesDir().child(
							"om101_screenshot_" + ft.format(date)
									+ ".png");
				} else {
					fh = new FileHandle("om101_screenshot_"
							+ ft.format(date) + ".png");
				}

			} while (fh.exists());

			// The last argument is true, so rows are flipped and alpha is forced to opaque before
			// writing.
			Pixmap pixmap =
					ScreenShot.get(0, 0, Gdx.graphics.getWidth(),
							Gdx.graphics.getHeight(), true);
			try {
				// The finally block releases the Pixmap's native memory even when writing the PNG
				// throws.
				PixmapIO.writePNG(fh, pixmap);
			} finally {
				pixmap.dispose();
			}
		} catch (Exception e) {
			Log.error("Saving screenshot failed!");
			Log.debug(e.getMessage());
			for (StackTraceElement stack : e.getStackTrace()) {
				Log.debug(stack.toString());
			}
		}
	}

	/**
	 * Centres the region on the screen. For example, on a 1920x1080 screen with a region of
	 * 800x600, x = 960 - 400 = 560 and y = 540 - 300 = 240. The region is saved at scale 1 and
	 * without the corner pixel.
	 */
	public static void save(int width, int height) {
		save(Gdx.graphics.getWidth() / 2 - width / 2, Gdx.graphics
				.getHeight()
				/ 2 - height / 2, width, height, 1.0f, false);
	}

	public static void save(int x, int y, int width, int height,
			float multiplier, boolean twitterContest) {
		// A zero or negative scale would give an empty or negative target size, so it falls back
		// to 1.
		if (multiplier <= 0) {
			multiplier = 1.0f;
		}

		// These steps clamp the region inside the screen. Negative origins go to 0, oversized
		// sizes shrink to the screen size, and a region that runs past an edge slides back. For
		// example, on a 1280-wide screen, x=1000 with width=400 becomes x=880.
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		if (width > Gdx.graphics.getWidth()) {
			width = Gdx.graphics.getWidth();
		}
		if (height > Gdx.graphics.getHeight()) {
			height = Gdx.graphics.getHeight();
		}
		if (width + x > Gdx.graphics.getWidth()) {
			x = Gdx.graphics.getWidth() - width;
		}
		if (height + y > Gdx.graphics.getHeight()) {
			y = Gdx.graphics.getHeight() - height;
		}

		try {
			FileHandle fh;
			boolean filesDirFlag = (Settings.getFilesDir() != null);
			do {
				Date date = new Date();
				SimpleDateFormat ft =
						new SimpleDateFormat("yyyyMMdd_HHmmss");

				if (filesDirFlag) {
					// The name carries the scaled size. For example, width 400 with multiplier 1.5
					// gives "_600x...".
					fh = Settings.getFilesDir().child(
							"om101_screenshot_"
									+ ft.format(date)
									+ "_"
									+ MathUtils
									.floor(width
											* multiplier)
									+ "x"
									+ MathUtils
									.floor(height
											* multiplier)
									+ ".png");
				} else {
					fh = new FileHandle("om101_screenshot_"
							+ ft.format(date) + "_"
							+ MathUtils.floor(width * multiplier)
							+ "x"
							+ MathUtils.floor(height
									* multiplier)
							+ ".png");
				}
			} while (fh.exists());

			Pixmap pixmap = null;
			// An exact scale of 1 takes the unscaled path, which avoids allocating a second
			// Pixmap.
			if (multiplier != 1.0f) {
				pixmap =
						ScreenShot.get(x, y, width, height, multiplier,
								true);
			} else {
				pixmap = ScreenShot.get(x, y, width, height, true);
			}
			if (twitterContest) {
				// Blending is global Pixmap state. It is switched off so the transparent pixel
				// replaces (0,0) instead of blending into it, then restored.
				Blending oldBlending = Pixmap.getBlending();
				Pixmap.setBlending(Blending.None);
				pixmap.drawPixel(0, 0, Color.rgba8888(0, 0, 0, 0));
				Pixmap.setBlending(oldBlending);
			}
			try {
				PixmapIO.writePNG(fh, pixmap);
			} finally {
				pixmap.dispose();
			}
		} catch (Exception e) {
			Log.error("Saving screenshot failed!");
			Log.debug(e.getMessage());
			for (StackTraceElement stack : e.getStackTrace()) {
				Log.debug(stack.toString());
			}
		}
	}

	/**
	 * The frame buffer's rows run bottom-up, so with flipY the rows are copied in reverse into a
	 * temporary array and written back.
	 */
	private static Pixmap get(int x, int y, int w, int h, boolean flipY) {
		Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(x, y, w, h);
		if (flipY) {
			final ByteBuffer pixels = pixmap.getPixels();
			final int numBytes = w * h * 4;
			final byte[] lines = new byte[numBytes];
			final int numBytesPerLine = w * 4;
			final byte opaque = (byte) 0xFF;
			for (int i = 0; i < h; i++) {
				// Output row i comes from source row h-1-i. For example, with h=3, row 0 reads the
				// bytes of row 2.
				pixels.position((h - i - 1) * numBytesPerLine);
				pixels.get(lines, i * numBytesPerLine,
						numBytesPerLine);

				// Offsets 3, 7, 11 and so on are the alpha bytes of each RGBA pixel. Setting them
				// to 0xFF keeps the PNG from being partly transparent.
				for (int j = 3; j < w * 4; j += 4) {
					lines[j + i * w * 4] = opaque;
				}
			}
			// The clear call resets the position to 0 so that put overwrites the buffer from its
			// start.
			pixels.clear();
			pixels.put(lines);
		}
		return pixmap;
	}

	private static Pixmap get(int x, int y, int w, int h, float multiplier, boolean flipY) {
		final Pixmap originalPixmap = ScreenUtils.getFrameBufferPixmap(x, y, w, h);
		// The (int) cast truncates the target size. For example, 333 * 1.5 = 499.5 gives 499.
		final Pixmap pixmap = new Pixmap((int) (w * multiplier), (int) (h * multiplier), Format.RGBA8888);
		// Nearest-neighbour filtering keeps hard pixel edges when scaling up. This is a static
		// setting, so it stays in effect for later Pixmap draws.
		Pixmap.setFilter(Filter.NearestNeighbour);
		pixmap.drawPixmap(originalPixmap, 0, 0, w, h, 0, 0, pixmap.getWidth(),
				pixmap.getHeight());
		// The source is no longer needed once it has been drawn scaled into the new Pixmap.
		originalPixmap.dispose();
		if (flipY) {
			final ByteBuffer pixels = pixmap.getPixels();
			final int numBytes = pixmap.getWidth() * pixmap.getHeight() * 4;
			final byte[] lines = new byte[numBytes];
			final int numBytesPerLine = pixmap.getWidth() * 4;
			final byte opaque = (byte) 0xFF;
			for (int i = 0; i < pixmap.getHeight(); i++) {
				pixels.position((pixmap.getHeight() - i - 1)
						* numBytesPerLine);
				pixels.get(lines, i * numBytesPerLine,
						numBytesPerLine);
				for (int j = 3; j < pixmap.getWidth() * 4; j += 4) {
					lines[j + i * pixmap.getWidth() * 4] = opaque;
				}
			}
			pixels.clear();
			pixels.put(lines);
		}
		return pixmap;
	}

	/**
	 * Reads and returns all the filenames of screenshots which exist on the local storage.
	 * @return the String filenames of all the screenshots.
	 */
	public static String[] getScreenshotFilenames() {
		Array<String> screenshotFilenames = new Array<String>(String.class);
		// Without a files directory the result is an empty array.
		if (Settings.getFilesDir() != null) {
			// Matches every child whose name ends in .png.
			FileHandle[] fileHandles = Settings.getFilesDir().list(".png");
			for (FileHandle fileHandle : fileHandles) {
				screenshotFilenames.add(fileHandle.name());
			}
		}
		return screenshotFilenames.toArray();
	}
}
