package eu.valvavia.officemanagement101.cursor;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * A ClickListener that shows the hand pointer while the mouse is over its actor and the normal
 * pointer again when the mouse leaves. Subclasses that override enter or exit call super.
 */
public class CursorClickListener extends ClickListener {

	@Override
	public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
		super.enter(event, x, y, pointer, fromActor);
		// Only the mouse reports pointer -1, so touches and drags leave the cursor alone.
		if (pointer == -1) {
			MouseCursor.setCursor(MouseCursor.MOUSE_HAND);
		}
	}

	@Override
	public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
		super.exit(event, x, y, pointer, toActor);
		// Moving onto a child of the actor still counts as over it.
		if (pointer == -1 && (toActor == null || !toActor.isDescendantOf(event.getListenerActor()))) {
			MouseCursor.setCursor(MouseCursor.MOUSE_POINTER);
		}
	}

	@Override
	public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
		super.touchUp(event, x, y, pointer, button);
		// A click often closes the dialog holding the actor, and a removed actor gets no exit.
		if (event.getListenerActor().getStage() == null) {
			MouseCursor.setCursor(MouseCursor.MOUSE_POINTER);
		}
	}
}
