package eu.valvavia.officemanagement101.ui;

/**
 * Lays its children out left to right and wraps to a new row below when the next child does not
 * fit in the group's width. Its preferred height is the height of the rows at the current width,
 * so it can be read before the group is laid out. A width given with setWidth is also its
 * preferred width.
 */
public class WrappingGroup extends HorizontalGroup {

	private float fixedWidth;

	public WrappingGroup() {
		wrap(true);
		rowLeft();
	}

	/** Gap between children and between rows. */
	@Override
	public WrappingGroup space(float space) {
		super.space(space);
		wrapSpace(space);
		return this;
	}

	/** Gap between children in a row only. */
	public WrappingGroup spaceHorizontal(float space) {
		super.space(space);
		return this;
	}

	/**
	 * Layouts size the group through setBounds, so only a width set by the caller ends up here.
	 */
	@Override
	public void setWidth(float width) {
		fixedWidth = width;
		super.setWidth(width);
	}

	@Override
	public float getPrefWidth() {
		return fixedWidth > 0 ? fixedWidth : super.getPrefWidth();
	}
}
