/*
 * Shows one mouse-over tooltip at a time on its own stage, after the pointer has rested for a
 * short delay; the tooltip holds plain or markup text, or a table the caller supplies. tooltip
 * attaches a HoverListener to an actor, and that listener's enter and exit call show and close.
 * show builds the window hidden at the pointer, and update, called every frame, counts still time
 * and then fades the window in. All state is static and shared, so a later show replaces the
 * earlier tooltip. The constructor must run first to set the stage; until then show only resets
 * the text and content.
 */
package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;

import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.markup.MarkupParser;
import eu.valvavia.officemanagement101.skin.UiSkin;

public final class Hover {
	/**
	 * Seconds the pointer must stay on the same pixel before the window appears; at 60 frames per
	 * second that is about 24 still frames.
	 */
	public static final float HOVER_DELAY = 0.4f;
	
	public static String text;
	public static Stage stage;
	public static Window mainWindow;
	public static Actor textLabel;
	public static Table content;
	/**
	 * Pointer position in screen pixels, with y counted from the top, as last read by
	 * calculatePosition; update compares it with the live pointer to detect stillness.
	 */
	public static float x, y;
	/**
	 * Still time counted toward HOVER_DELAY; above zero it also marks a pending tooltip, which the
	 * same-actor checks treat like a visible one.
	 */
	public static float timer;
	/**
	 * Object the current tooltip belongs to; close and isShowing match it by reference.
	 */
	public static Object actor;
	
	/**
	 * Null unless a map screen was passed to the constructor; when set, text is rendered as markup
	 * instead of a plain Label.
	 */
	private static MarkupParser markupParser;
	
	/**
	 * Sets shared static state only, and the instance itself holds nothing; a later construction
	 * replaces the stage and keeps the previous parser when mapScreen is null.
	 */
	public Hover(Stage stage, MapScreen mapScreen) {
		Hover.stage = stage;
		text = "";
		
		content = null;
		
		if (mapScreen != null) {
			markupParser = new MarkupParser(mapScreen, new Color(-1), new Color(0x6438_32FF));
		}
	}
	
	public static void show(Object actor, String text) {
		if (stage == null) {
			content = null;
			Hover.text = "";
			return;
		} else if (actor == Hover.actor && (mainWindow.isVisible() || timer > 0) && !text.equals("") && textLabel != null) {
			// Same actor while its tooltip is pending or shown: the new text is swapped in place
			// and the timer and position are kept, so changing text does not restart the delay.
			Hover.text = text;
			Cell<Actor> labelCell = mainWindow.getCell(textLabel);
			if (markupParser != null) {
				textLabel = markupParser.getMarkupTable(Hover.text, "default", false, false);
			} else {
				textLabel = new Label(Hover.text, UiSkin.skin);
			}
			if (labelCell != null) {
				labelCell.setActor(textLabel);
			}
			mainWindow.setHeight(mainWindow.getPrefHeight());
			mainWindow.setWidth(mainWindow.getPrefWidth());
			return;
		} else {
			// Any other text request discards table content, so update and isShowing see only the
			// text.
			content = null;
		}
		
		Hover.text = text;
		Hover.actor = actor;
		Hover.timer = 0;
		
		// Removes every actor on the hover stage, including the previous window.
		stage.clear();
		
		if (mainWindow != null) {
			mainWindow.clearActions();
		}
		
		mainWindow = new Window("", UiSkin.skin.get("hover", Window.WindowStyle.class));
		mainWindow.setMovable(false);
		mainWindow.setResizable(false);
		
		stage.addActor(mainWindow);
		
		if (markupParser != null) {
			textLabel = markupParser.getMarkupTable(Hover.text, "default", false, false);
		} else {
			textLabel = new Label(Hover.text, UiSkin.skin);
		}
		mainWindow.add(textLabel).fillX().expandX();
		
		// Sizes the window to its content before positioning, because calculatePosition may use
		// its height to place it below the actor.
		mainWindow.setHeight(mainWindow.getPrefHeight());
		mainWindow.setWidth(mainWindow.getPrefWidth());
		
		calculatePosition();
		
		// Starts hidden and transparent; update makes it visible and fades it in once the delay
		// has passed.
		mainWindow.setVisible(false);
		mainWindow.addAction(Actions.alpha(0));
		textLabel.addAction(Actions.alpha(100));
	}
	
	public static void show(Object actor, Table content) {
		if (stage == null) {
			Hover.content = null;
			text = "";
			return;
		} else if (Hover.actor == actor && (mainWindow.isVisible() || timer > 0) && content != null && Hover.content != null) {
			// Same actor with a pending or shown table tooltip: the table is replaced in its cell
			// and the window resized, while the timer and position stay as they are.
			if (mainWindow.getCell(Hover.content) != null) {
				mainWindow.getCell(Hover.content).setActor(content);
			}
			Hover.content = content;
			mainWindow.setHeight(mainWindow.getPrefHeight());
			mainWindow.setWidth(mainWindow.getPrefWidth());
			return;
		}
		
		text = "";
		Hover.actor = actor;
		Hover.timer = 0;
		
		stage.clear();
		
		if (mainWindow != null) {
			mainWindow.clearActions();
		}
		
		mainWindow = new Window("", UiSkin.skin.get("hover", Window.WindowStyle.class));
		mainWindow.setMovable(false);
		mainWindow.setResizable(false);
		
		stage.addActor(mainWindow);
		
		Hover.content = content;
		mainWindow.add(Hover.content).fillX().expandX();
		
		mainWindow.setHeight(mainWindow.getPrefHeight());
		mainWindow.setWidth(mainWindow.getPrefWidth());
		
		calculatePosition();
		
		mainWindow.setVisible(false);
		mainWindow.addAction(Actions.alpha(0));
		Hover.content.addAction(Actions.alpha(100));
	}
	
	public static void close(Object actor) {
		// Only the owner can close, so an exit from an actor whose tooltip was already replaced
		// leaves the newer tooltip alone.
		if (Hover.actor == actor) {
			content = null;
			text = "";
			timer = 0;
			stage.clear();
			Hover.actor = null;
		}
	}
	
	public static void update(float delta) {
		// Runs only while a text or table tooltip is set.
		if (!text.equals("") || content != null) {
			// Exact comparison with the last recorded position, so any one-pixel move counts as
			// movement.
			if (x == Gdx.input.getX() && y == Gdx.input.getY()) {
				if (timer < HOVER_DELAY) {
					timer += delta;
				} else if (!mainWindow.isVisible()) {
					mainWindow.setVisible(true);
					mainWindow.addAction(Actions.alpha(0.95f, 0.1f));
				}
			} else {
				// Moving before the window appears restarts the delay; once the window is shown it
				// stays visible and only follows the pointer.
				if (timer < HOVER_DELAY) timer = 0;
				calculatePosition();
			}
		}
	}
	
	private static void calculatePosition() {
		x = Gdx.input.getX();
		y = Gdx.input.getY();
		
		// Screen pixels per stage unit, e.g. a 1280-pixel-wide screen over a 640-unit stage gives
		// 2.
		float xDivider = Gdx.graphics.getWidth() / stage.getWidth();
		float yDivider = Gdx.graphics.getHeight() / stage.getHeight();
		
		float xPos = MathUtils.floor(x / xDivider);
		// Converts to stage coordinates with y flipped to count from the bottom; with a 720-pixel
		// screen height, a 360-unit stage and pointer y 100 this gives floor(620 / 2) = 310.
		float yPos = MathUtils.floor((Gdx.graphics.getHeight() - y) / yDivider);
		
		if (actor != null) {
			if (actor instanceof Actor) {
				Actor tmpActor = (Actor) actor;
				Vector2 coords = tmpActor.localToStageCoordinates(new Vector2(0, 0));
				// For a scene2d actor the window sits one unit above the actor's top edge, while x
				// still follows the pointer.
				yPos = coords.y + tmpActor.getHeight() + 1;
				// The bound is the stage height; if the window would start at or beyond it, it
				// goes one unit below the actor's bottom edge instead.
				if (yPos >= Gdx.graphics.getHeight() / yDivider) {
					yPos = coords.y - 1 - mainWindow.getHeight();
				}
			} else if (actor instanceof GameCharacter) {
			
			}
		}
		
		mainWindow.setPosition(xPos, yPos);
	}
	
	public static void tooltip(final Actor actor, final String text) {
		// Made touchable so the table itself, not only its children, receives enter and exit
		// events.
		if (actor != null && actor instanceof Table) {
			actor.setTouchable(Touchable.enabled);
		}
		
		// If this actor's tooltip is already pending or shown, the new text is applied at once
		// instead of at the next enter.
		if (Hover.actor == actor && (mainWindow.isVisible() || timer > 0) && !text.equals("") && textLabel != null) {
			Hover.text = text;
			Cell<Actor> labelCell = mainWindow.getCell(textLabel);
			if (markupParser != null) {
				textLabel = markupParser.getMarkupTable(Hover.text, "default", false, false);
			} else {
				textLabel = new Label(Hover.text, UiSkin.skin);
			}
			if (labelCell != null) {
				labelCell.setActor(textLabel);
			}
			mainWindow.setHeight(mainWindow.getPrefHeight());
			mainWindow.setWidth(mainWindow.getPrefWidth());
		}
		
		// Earlier Hover listeners are removed so an actor carries at most one tooltip; an empty
		// text therefore only removes it.
		for (EventListener listener : actor.getListeners()) {
			if (listener instanceof HoverListener) {
				actor.removeListener(listener);
			}
		}
		
		if (!text.equals("")) {
			actor.addListener(new HoverListener() {
				@Override
				public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
					// Pointer -1 marks mouse hovering rather than a touch, so touches do not open
					// or close tooltips.
					if (pointer == -1) {
						Hover.show(actor, text);
					}
				}
				
				@Override
				public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
					if (pointer == -1) {
						Hover.close(actor);
					}
				}
			});
		}
	}
	
	public static void tooltip(final Actor actor, final Table content) {
		if (actor != null && actor instanceof Table) {
			actor.setTouchable(Touchable.enabled);
		}
		
		// Unlike the text overload, the live swap here happens only while the window is visible,
		// not during the delay.
		if (Hover.actor == actor && mainWindow.isVisible() && content != null && Hover.content != null) {
			if (mainWindow.getCell(Hover.content) != null) {
				mainWindow.getCell(Hover.content).setActor(content);
			}
			Hover.content = content;
			mainWindow.setHeight(mainWindow.getPrefHeight());
			mainWindow.setWidth(mainWindow.getPrefWidth());
		}
		
		for (EventListener listener : actor.getListeners()) {
			if (listener instanceof HoverListener) {
				actor.removeListener(listener);
			}
		}
		
		// A null content removes the tooltip without adding a new one.
		if (content != null) {
			actor.addListener(new HoverListener() {
				@Override
				public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
					if (pointer == -1) {
						Hover.show(actor, content);
					}
				}
				
				@Override
				public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
					if (pointer == -1) {
						Hover.close(actor);
					}
				}
			});
		}
	}
	
	public static void removeTooltip(Actor actor) {
		for (EventListener listener : actor.getListeners()) {
			if (listener instanceof HoverListener) {
				actor.removeListener(listener);
			}
		}
	}
	
	public static boolean isShowing(Actor actor) {
		// Reports this actor's tooltip as showing even while it is still waiting out the delay.
		if (Hover.actor == actor && (mainWindow.isVisible() || timer > 0) && ((!text.equals("") && textLabel != null) || (content != null && content != null))) {
			return true;
		}
		return false;
	}
}
