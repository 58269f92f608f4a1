/*
 * Checks that removeWithAction shrinks a child's height while the child stays in the group, and
 * removes it only once the action is over.
 */
package eu.valvavia.officemanagement101.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.Actor;

import org.junit.Test;

public class VerticalGroupWithActionsTest {

	@Test
	public void removedChildShrinksAndLeavesOnceItsActionEnds() {
		VerticalGroupWithActions group = new VerticalGroupWithActions();
		Actor child = new Actor();
		child.setHeight(14);
		group.addActor(child);

		group.removeWithAction(child);
		// After 0.1 seconds the child is only partly shrunk: its height lies between 0 and 14.
		group.act(0.1f);
		// Still shrinking: in the group, lower than it was.
		assertSame(group, child.getParent());
		assertTrue(child.getHeight() > 0 && child.getHeight() < 14);

		// Twenty more steps of 0.1 add 2 seconds, which the test expects to outlast the action.
		for (int i = 0; i < 20; i++) {
			group.act(0.1f);
		}
		assertNull(child.getParent());
		assertEquals(0, group.getChildren().size);
	}
}
