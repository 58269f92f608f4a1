package eu.valvavia.officemanagement101;

import java.util.concurrent.Callable;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.skin.UiSkin;

/**
 * Finds what the in-game popups show (texts, icon buttons, skin buttons) and clicks it through the
 * shown screen's input, for the popups' tests.
 */
public final class Popups {
	private Popups() {
	}

	public static <T> T on(Callable<T> code) throws Exception {
		return GameHarness.call(code);
	}

	/** Runs frames until the condition holds (at most the given real seconds). */
	public static boolean until(Callable<Boolean> condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!GameHarness.call(condition)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			GameHarness.frames(1);
		}
		return true;
	}

	/** Reads the narrative that opens by itself at the start of the level, if it has not been read. */
	public static void readNarrative(final MapScreen map) throws Exception {
		until(() -> map.uiPopupTable.hasChildren(), 5);
		for (int i = 0; i < 10 && map.uiPopupTable.hasChildren(); i++) {
			InGame.click(map.uiPopupTable, null);
		}
	}

	/**
	 * Presses and releases the left button over the actor's centre, then lets frames pass. An actor
	 * still sliding in or not yet touchable is waited for, as a user waits to see it; one that is
	 * gone by then is not clicked.
	 */
	public static void click(final Actor actor) throws Exception {
		until(() -> {
			Vector2 point = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
			Actor hit = actor.getStage() == null ? actor : actor.getStage().hit(point.x, point.y, true);
			return hit != null && hit.isDescendantOf(actor);
		}, 5);
		GameHarness.run(() -> {
			if (actor.getStage() == null) {
				return;
			}
			Vector2 point = actor.getStage().stageToScreenCoordinates(
					actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
			Gdx.input.getInputProcessor().touchDown((int) point.x, (int) point.y, 0, Input.Buttons.LEFT);
			Gdx.input.getInputProcessor().touchUp((int) point.x, (int) point.y, 0, Input.Buttons.LEFT);
		});
		GameHarness.frames(15);
	}

	/** Whether a visible label under the actor contains the text. */
	public static boolean shows(Actor actor, String text) {
		return label(actor, text) != null;
	}

	/** The first visible label under the actor that contains the text. */
	public static Label label(Actor actor, String text) {
		if (actor instanceof Label && ((Label) actor).getText().toString().contains(text)) {
			return (Label) actor;
		}
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren()) {
				Label label = child.isVisible() ? label(child, text) : null;
				if (label != null) {
					return label;
				}
			}
		}
		return null;
	}

	/** The first image or image button under the actor that shows the icon. */
	public static Actor icon(Actor actor, String icon) {
		return image(actor, IconCategoryLoader.getIcon(icon));
	}

	/** The first image or image button under the actor that shows the region. */
	public static Actor image(Actor actor, TextureRegion region) {
		Object drawable = actor instanceof ImageButton ? ((ImageButton) actor).getStyle().imageUp
				: actor instanceof Image ? ((Image) actor).getDrawable() : null;
		if (drawable instanceof TextureRegionDrawable && ((TextureRegionDrawable) drawable).getRegion() == region) {
			return actor;
		}
		return first(actor, region, null);
	}

	/** The first image button under the actor with the skin's style of that name. */
	public static ImageButton styled(Actor actor, String style) {
		if (actor instanceof ImageButton && ((ImageButton) actor).getStyle() == UiSkin.skin.get(style, ImageButton.ImageButtonStyle.class)) {
			return (ImageButton) actor;
		}
		return (ImageButton) first(actor, null, style);
	}

	private static Actor first(Actor actor, TextureRegion region, String style) {
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren()) {
				Actor found = region != null ? image(child, region) : styled(child, style);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
