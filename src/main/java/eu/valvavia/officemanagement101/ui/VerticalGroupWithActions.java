package eu.valvavia.officemanagement101.ui;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;
import com.badlogic.gdx.utils.SnapshotArray;

import eu.valvavia.officemanagement101.ui.actions.ExtendedActions;

/**
 * A column of children, the first at the top, that grow in when added and shrink out before they
 * are removed. Children are placed by their current height rather than their preferred height, so
 * the height animations show; HeightToAction lays the group out again at every step.
 */
public class VerticalGroupWithActions extends WidgetGroup {

	/** Seconds a child takes to grow in or shrink out. */
	private static final float DURATION = 0.3f;

	public VerticalGroupWithActions() {
		setTouchable(Touchable.childrenOnly);
	}

	/**
	 * Adds the actor on top and grows it from 0 to the height it has now, so callers set the
	 * height before adding.
	 */
	public void addWithAction(Actor actor) {
		float height = actor.getHeight();
		actor.setHeight(0);
		addActorAt(0, actor);
		actor.addAction(ExtendedActions.heightTo(height, DURATION, Interpolation.pow2Out));
	}

	/**
	 * Shrinks the actor to 0 and then removes it. Its name changes to "removingMessageFromQueue",
	 * so lookups by name no longer find it while it shrinks.
	 */
	public void removeWithAction(Actor actor) {
		// A child still growing in stops growing and shrinks from its current height.
		actor.clearActions();
		actor.setName("removingMessageFromQueue");
		actor.addAction(Actions.sequence(ExtendedActions.heightTo(0, DURATION, Interpolation.pow2In), Actions.removeActor()));
	}

	/** Public so HeightToAction can report a height change from another package. */
	@Override
	public void childrenChanged() {
		super.childrenChanged();
	}

	@Override
	public float getPrefWidth() {
		float width = 0;
		for (Actor child : getChildren()) {
			width = Math.max(width, child instanceof Layout ? ((Layout) child).getPrefWidth() : child.getWidth());
		}
		return width;
	}

	@Override
	public float getPrefHeight() {
		float height = 0;
		for (Actor child : getChildren()) {
			height += child.getHeight();
		}
		return height;
	}

	@Override
	public void layout() {
		SnapshotArray<Actor> children = getChildren();
		float y = getHeight();
		for (int i = 0; i < children.size; i++) {
			Actor child = children.get(i);
			float width = child instanceof Layout ? ((Layout) child).getPrefWidth() : child.getWidth();
			y -= child.getHeight();
			child.setBounds(0, y, width, child.getHeight());
			if (child instanceof Layout) {
				((Layout) child).validate();
			}
		}
	}
}
