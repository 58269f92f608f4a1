/*
 * Lays out three 40 by 10 widgets in a WrappingGroup 100 wide with spacing 2, and checks where the
 * row wraps and where each widget lands.
 */
package eu.valvavia.officemanagement101.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WrappingGroupTest {

	@Test
	public void childThatDoesNotFitStartsANewRow() {
		WrappingGroup group = new WrappingGroup();
		group.space(2);
		group.setWidth(100);
		PlaceholderWidget first = new PlaceholderWidget(40, 10);
		PlaceholderWidget second = new PlaceholderWidget(40, 10);
		PlaceholderWidget third = new PlaceholderWidget(40, 10);
		group.addActor(first);
		group.addActor(second);
		group.addActor(third);

		// 40 + 2 + 40 fits in 100, a third 2 + 40 does not: two rows of 10 with a gap of 2.
		assertEquals(22, group.getPrefHeight(), 0.001f);

		// y counts up from the bottom, so the first row sits at 12: the 10 of the lower row plus
		// the gap of 2.
		group.setHeight(group.getPrefHeight());
		group.validate();
		assertEquals(0, first.getX(), 0.001f);
		assertEquals(12, first.getY(), 0.001f);
		// The second widget starts at 42: the first widget's 40 plus the spacing of 2.
		assertEquals(42, second.getX(), 0.001f);
		assertEquals(12, second.getY(), 0.001f);
		assertEquals(0, third.getX(), 0.001f);
		assertEquals(0, third.getY(), 0.001f);
	}
}
