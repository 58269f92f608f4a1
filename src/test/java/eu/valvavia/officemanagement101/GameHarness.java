package eu.valvavia.officemanagement101;

import static org.junit.Assume.assumeFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

import eu.valvavia.officemanagement101.desktop.DesktopDisplayWrapper;
import eu.valvavia.officemanagement101.desktop.debug.DesktopDebugConsole;
import eu.valvavia.officemanagement101.integration.IntegrationManager;

/**
 * Starts the real program once per test run, in a window as DesktopLauncher opens it (under Xvfb
 * where there is no display), with audio off, saves and preferences in a fresh home folder and no
 * settings.ini; then runs test code on its render thread.
 */
public final class GameHarness {
	public static final String NEWS_PREFERENCES = "test-news.xml";
	private static OfficeManagement101 program;

	private GameHarness() {
	}

	public static synchronized OfficeManagement101 start() throws Exception {
		assumeFalse("libGDX 1.9.5 ships no Arm natives", System.getProperty("os.arch").matches("(?i)aarch64|arm.*"));
		if (program == null) {
			System.setProperty("user.home", Files.createTempDirectory("om101-home").toString());
			new File("settings.ini").delete();
			LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
			cfg.width = 1024;
			cfg.height = 576;
			cfg.forceExit = false;
			cfg.allowSoftwareMode = true;
			LwjglApplicationConfiguration.disableAudio = true;
			program = new OfficeManagement101(new String[0], new DesktopDisplayWrapper(), new DesktopDebugConsole(),
					"test-session.xml", new IntegrationManager(), "http://127.0.0.1:9/feed", NEWS_PREFERENCES,
					"http://127.0.0.1:9/api", "test-feedback.xml", false);
			new LwjglApplication(program, cfg);
			long end = System.currentTimeMillis() + 60000;
			while (program.screen == null && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			if (program.screen == null) {
				throw new IllegalStateException("the program did not start");
			}
		}
		return program;
	}

	/** Runs the code on the render thread at the next frame and returns its result. */
	public static <T> T call(final Callable<T> code) throws Exception {
		final Object[] result = new Object[1];
		final Exception[] failure = new Exception[1];
		final Error[] error = new Error[1];
		final CountDownLatch done = new CountDownLatch(1);
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				try {
					result[0] = code.call();
				} catch (Exception e) {
					failure[0] = e;
				} catch (Error e) {
					error[0] = e;
				} finally {
					done.countDown();
				}
			}
		});
		if (!done.await(60, TimeUnit.SECONDS)) {
			throw new IllegalStateException("the render thread did not run the code");
		}
		if (failure[0] != null) {
			throw failure[0];
		}
		if (error[0] != null) {
			throw error[0];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	public static void run(final Runnable code) throws Exception {
		call(new Callable<Void>() {
			@Override
			public Void call() {
				code.run();
				return null;
			}
		});
	}

	/** Lets the program render the given number of frames. */
	public static void frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			run(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}
}
