package eu.valvavia.officemanagement101.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.SnapshotArray;

/**
 * Lays its children out left to right in insertion order, at their preferred sizes, with space
 * between them. With wrap on, a child that does not fit in the group's width starts a new row
 * below. Rows are centred horizontally and children centred within their row unless rowLeft or
 * rowTop is set. Rows start at the top of the group.
 */
public class HorizontalGroup extends WidgetGroup {

	private float space, wrapSpace;
	private boolean wrap;
	private int rowAlign;
	private float lastPrefHeight;
	// Set by walkRows: the widest row and the widest child of the last walk.
	private float widestRow, widestChild;

	public HorizontalGroup() {
		// Only the children take touches unless a caller makes the group touchable.
		setTouchable(Touchable.childrenOnly);
	}

	/** Horizontal gap between children. */
	public HorizontalGroup space(float space) {
		this.space = space;
		invalidateHierarchy();
		return this;
	}

	/** Vertical gap between wrapped rows. */
	public HorizontalGroup wrapSpace(float wrapSpace) {
		this.wrapSpace = wrapSpace;
		invalidateHierarchy();
		return this;
	}

	public HorizontalGroup wrap(boolean wrap) {
		this.wrap = wrap;
		invalidateHierarchy();
		return this;
	}

	/** Every row starts at the left edge of the group. */
	public HorizontalGroup rowLeft() {
		rowAlign = (rowAlign | Align.left) & ~Align.right;
		invalidate();
		return this;
	}

	/** Children are aligned to the top of their row. */
	public HorizontalGroup rowTop() {
		rowAlign = (rowAlign | Align.top) & ~Align.bottom;
		invalidate();
		return this;
	}

	/**
	 * Unwrapped: the width of the single row. Wrapped: the widest child, so the parent decides the
	 * width and the rows follow it.
	 */
	@Override
	public float getPrefWidth() {
		walkRows(getWidth(), false);
		return wrap ? widestChild : widestRow;
	}

	/** The height of all rows at the group's current width. */
	@Override
	public float getPrefHeight() {
		return walkRows(getWidth(), false);
	}

	@Override
	public void layout() {
		float height = walkRows(getWidth(), true);
		// A new width can change the number of rows, so the parent has to size the group again.
		if (wrap && height != lastPrefHeight) {
			lastPrefHeight = height;
			invalidateHierarchy();
		}
	}

	/**
	 * Splits the children into rows for the given width and, with place set, positions them.
	 * Returns the total height of the rows including the gaps between them.
	 */
	private float walkRows(float width, boolean place) {
		SnapshotArray<Actor> children = getChildren();
		int n = children.size;
		float y = 0;
		widestRow = 0;
		widestChild = 0;
		for (int start = 0, end; start < n; start = end) {
			float rowWidth = 0, rowHeight = 0;
			for (end = start; end < n; end++) {
				Actor child = children.get(end);
				float added = end > start ? space + childWidth(child) : childWidth(child);
				if (wrap && end > start && rowWidth + added > width) {
					break;
				}
				rowWidth += added;
				rowHeight = Math.max(rowHeight, childHeight(child));
				widestChild = Math.max(widestChild, childWidth(child));
			}
			widestRow = Math.max(widestRow, rowWidth);
			if (start > 0) {
				y += wrapSpace;
			}
			y += rowHeight;
			if (place) {
				float x = 0;
				if ((rowAlign & Align.right) != 0) {
					x = width - rowWidth;
				} else if ((rowAlign & Align.left) == 0) {
					x = (width - rowWidth) / 2;
				}
				float rowBottom = getHeight() - y;
				for (int i = start; i < end; i++) {
					Actor child = children.get(i);
					float childWidth = childWidth(child), childHeight = childHeight(child);
					float childY = rowBottom + (rowHeight - childHeight) / 2;
					if ((rowAlign & Align.top) != 0) {
						childY = rowBottom + rowHeight - childHeight;
					} else if ((rowAlign & Align.bottom) != 0) {
						childY = rowBottom;
					}
					child.setBounds(x, childY, childWidth, childHeight);
					if (child instanceof Layout) {
						((Layout) child).validate();
					}
					x += childWidth + space;
				}
			}
		}
		return y;
	}

	private static float childWidth(Actor child) {
		return child instanceof Layout ? ((Layout) child).getPrefWidth() : child.getWidth();
	}

	private static float childHeight(Actor child) {
		return child instanceof Layout ? ((Layout) child).getPrefHeight() : child.getHeight();
	}
}
