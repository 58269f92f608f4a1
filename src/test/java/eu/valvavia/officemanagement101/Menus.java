package eu.valvavia.officemanagement101;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Window;

import eu.valvavia.officemanagement101.i18n.T;

/**
 * Drives the title menus of the program started by GameHarness as a user does (finds a shown text,
 * scrolls it into view and clicks it), and writes small mods, expansions and campaigns beside the
 * game (in the working folder, where the program looks for them).
 */
public final class Menus {
	private Menus() {
	}

	/** Shows a new title screen, as the program does after a reload, and waits for its menu. */
	public static void title(final OfficeManagement101 program) throws Exception {
		GameHarness.run(() -> program.setScreen(program.getMenuScreen()));
		label(T.get("MENU_MAIN_SETTINGS"));
	}

	/** The menu screen's interface stage, the first input processor. */
	public static Stage stage() {
		return (Stage) ((InputMultiplexer) Gdx.input.getInputProcessor()).getProcessors().first();
	}

	/** Waits until a label with the text is shown and no longer sliding, and returns it. */
	public static Label label(final String text) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		Label label = null;
		while (label == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			label = GameHarness.call(() -> find(stage().getRoot(), text));
		}
		assertNotNull("shown: " + text, label);
		return label;
	}

	private static Label find(Actor actor, String text) {
		if (actor.hasActions()) {
			return null;
		}
		if (actor instanceof Label && ((Label) actor).getText().toString().trim().equals(text)) {
			return (Label) actor;
		}
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren()) {
				Label label = find(child, text);
				if (label != null) {
					return label;
				}
			}
		}
		return null;
	}

	/** Clicks the shown text. */
	public static void click(String text) throws Exception {
		final Label label = label(text);
		GameHarness.run(() -> click(label));
	}

	/** Clicks the last button of the window with the title: the confirm button of the menus. */
	public static void confirm(String windowTitle) throws Exception {
		final Label title = label(windowTitle);
		GameHarness.run(() -> {
			Actor window = title;
			while (!(window instanceof Window)) {
				window = window.getParent();
			}
			ImageButton last = null;
			for (Actor actor : ((Window) window).getChildren()) {
				if (actor instanceof Group) {
					for (Actor child : ((Group) actor).getChildren()) {
						if (child instanceof ImageButton) {
							last = (ImageButton) child;
						}
					}
				}
			}
			click(last);
		});
	}

	/** Scrolls the actor into view, then presses and releases the pointer over its centre. */
	private static void click(Actor actor) {
		Stage stage = actor.getStage();
		for (Actor parent = actor.getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof ScrollPane) {
				ScrollPane pane = (ScrollPane) parent;
				Vector2 corner = actor.localToAscendantCoordinates(pane.getWidget(), new Vector2());
				pane.scrollTo(corner.x, corner.y, actor.getWidth(), actor.getHeight());
				pane.updateVisualScroll();
				pane.validate();
			}
		}
		Vector2 point = stage.stageToScreenCoordinates(
				actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
		stage.touchDown((int) point.x, (int) point.y, 0, 0);
		stage.touchUp((int) point.x, (int) point.y, 0, 0);
	}

	/** Writes a text file at the path (relative to the working folder), creating its folders. */
	public static void write(String path, String text) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Writes a zip archive holding the given entries: name, text, name, text... */
	public static void zip(String path, String... entries) throws Exception {
		new File(path).getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path))) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
	}

	/** Deletes the files or folders and what they hold, and then their parent folder if empty. */
	public static void delete(String... paths) {
		for (String path : paths) {
			File file = new File(path);
			deleteTree(file);
			File parent = file.getParentFile();
			if (parent != null && parent.list() != null && parent.list().length == 0) {
				parent.delete();
			}
		}
	}

	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}
}
