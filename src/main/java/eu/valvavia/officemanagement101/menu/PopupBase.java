/*
 * Builds a tabbed popup window inside a caller-supplied wrapper table and leaves the content of
 * each tab to subclasses through setContents. init reads the popup's tab list from the current
 * level, creates the header row of tab buttons and a close image, and places a content table and
 * an overlay dialog table in a Stack. Switching tabs rebuilds the header, empties the content,
 * drops every registered update listener, and then asks the subclass to fill the active tab again.
 * update advances the window's actions and runs each non-null registered listener once for every
 * UPDATE_INTERVAL seconds of accumulated delta. Static and instance helpers build segmented
 * vertical and horizontal progress bars from skin images.
 */
package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.MessageCounter;

public abstract class PopupBase
{
	/**
	 * Seconds of accumulated delta between two rounds of listener updates in update().
	 */
	public static final float UPDATE_INTERVAL = 5.0f;
	public Table wrapperTable;
	public Window mainWindow;
	public Table tabHeaderTable, contentTable, dialogTable;
	public NinePatch tabWindowPatch;
	public String activeTab, popupId;
	protected BitmapFont font;
	/**
	 * Listeners are keyed first by row key and then by actor key, so registering the same pair
	 * again replaces the earlier listener; drawTab empties the whole map on every redraw.
	 */
	protected ObjectMap<String, ObjectMap<String, PopupUpdateListener>> updateListeners;
	/**
	 * Delta accumulated since the last listener round; init sets it to 0.
	 */
	public float updateTimer;
	/**
	 * close sets this to true, and nothing in this class sets it back to false.
	 */
	public boolean removePopup = false;
	public MapScreen mapScreen;
	/**
	 * One MessageCounter per tab id, kept across header rebuilds so that counter values survive
	 * drawTab.
	 */
	protected ObjectMap<String, MessageCounter> tabCounters;

	/**
	 * The maps and activeTab are set before createTabs runs, because addTab stores counters in
	 * tabCounters and compares each id with activeTab to choose its style. init does not call
	 * setContents, so the content area stays empty until drawTab or changeTab runs.
	 */
	public void init(final MapScreen mapScreen, Table wrapperTable, String popupId)
	{
		this.updateListeners = new ObjectMap<String, ObjectMap<String, PopupUpdateListener>>();
		this.mapScreen = mapScreen;
		this.popupId = popupId;
		this.tabCounters = new ObjectMap<String, MessageCounter>();
		Array<PopupTab> tabs = this.mapScreen.campaign.getCurrentLevel().getPopupTabs(popupId);
		
		// With no tabs, activeTab becomes an empty string, so addTab renders every button it is
		// given in the inactive style.
		if (tabs.size > 0)
			this.activeTab = tabs.first().getId();
		else
			this.activeTab = "";
		
		this.wrapperTable = wrapperTable;
		this.font = UiSkin.skin.getFont("default");
		this.updateTimer = 0.0f;
		// Removes whatever the wrapper held before, so calling init again on the same wrapper does
		// not stack two popups.
		this.wrapperTable.clear();
		this.mainWindow = new Window("", UiSkin.skin.get("popup", Window.WindowStyle.class));
		this.mainWindow.setMovable(false);
		this.mainWindow.padTop(-4.0f);

		/* Header */
		this.mainWindow.row().top();
		this.tabHeaderTable = new Table();
		createTabs();
		this.mainWindow.add(this.tabHeaderTable).fillX().top().left().height(27).spaceBottom(1);

		/* Current Tab */
		Table contentWrapperTable;
		this.mainWindow.row().expand();
		contentWrapperTable = new Table();
		contentWrapperTable.row();
		// contentTable is assigned inside the add call; setContents implementations fill this
		// table, and drawTab clears it.
		contentWrapperTable.add(this.contentTable = new Table()).top().left().expand().fill().padTop(-11).padRight(2);
		this.mainWindow.add(contentWrapperTable).fill();

		// Inside the Stack, dialogTable is added after mainWindow, so it is drawn over the window
		// at the same size and can hold overlay dialogs.
		Stack mainStack = new Stack();
		mainStack.add(this.mainWindow);
		this.dialogTable = new Table();
		mainStack.add(this.dialogTable);
		this.wrapperTable.row().expand();
		this.wrapperTable.add(mainStack).fill();
	}

	public String getId()
	{
		return this.popupId;
	}

	/**
	 * Segments stack upward from the bottom in the fixed order blue, yellow, green, beige, red,
	 * and tmpHeight holds the running offset. Each segment's bottom image is padded up by the
	 * offset before it and is 9 taller than the segment. Its top cap sits at the offset after it
	 * minus 1. Example with blue 20 and yellow 10: blue bottom has pad 0 and height 29, blue top
	 * has pad 19, yellow bottom has pad 20 and height 19, yellow top has pad 29, and the final
	 * tmpHeight is 30.
	 */
	public Stack generateVerticalProgressStack(int height, int blueHeight, int yellowHeight, int greenHeight, int beigeHeight, int redHeight, String text)
	{
		Table projectTotalProgressBlueBottomTable, projectTotalProgressBlueTopTable, projectTotalProgressFrameMidTable, projectTotalProgressFrameTopTable, projectTotalProgressFrameBottomTable, projectTotalProgressValueTable;
		Stack projectTotalProgressStack;
		int tmpHeight = 0;
		projectTotalProgressStack = new Stack();
		projectTotalProgressFrameBottomTable = new Table();
		// The frame background spans the full height plus the same 9 extra pixels that each
		// segment image gets.
		projectTotalProgressFrameBottomTable.add(new Image(UiSkin.skin, "vertical_progress_frame_bottom")).height(height + 9);
		projectTotalProgressStack.add(projectTotalProgressFrameBottomTable);

		if (blueHeight > 0)
		{
			projectTotalProgressBlueBottomTable = new Table();
			projectTotalProgressBlueBottomTable.row().expand().bottom().padBottom(tmpHeight);
			projectTotalProgressBlueBottomTable.add(new Image(UiSkin.skin, "vertical_progress_blue_bottom")).height(blueHeight + 9);
			projectTotalProgressStack.add(projectTotalProgressBlueBottomTable);
			tmpHeight += blueHeight;

			projectTotalProgressBlueTopTable = new Table();
			projectTotalProgressBlueTopTable.row().expand().bottom().padBottom(tmpHeight - 1);
			projectTotalProgressBlueTopTable.add(new Image(UiSkin.skin, "vertical_progress_blue_top"));
			projectTotalProgressStack.add(projectTotalProgressBlueTopTable);
		}

		if (yellowHeight > 0)
		{
			projectTotalProgressBlueBottomTable = new Table();
			projectTotalProgressBlueBottomTable.row().expand().bottom().padBottom(tmpHeight);
			projectTotalProgressBlueBottomTable.add(new Image(UiSkin.skin, "vertical_progress_yellow_bottom")).height(yellowHeight + 9);
			projectTotalProgressStack.add(projectTotalProgressBlueBottomTable);
			tmpHeight += yellowHeight;

			projectTotalProgressBlueTopTable = new Table();
			projectTotalProgressBlueTopTable.row().expand().bottom().padBottom(tmpHeight - 1);
			projectTotalProgressBlueTopTable.add(new Image(UiSkin.skin, "vertical_progress_yellow_top"));
			projectTotalProgressStack.add(projectTotalProgressBlueTopTable);
		}

		if (greenHeight > 0)
		{
			projectTotalProgressBlueBottomTable = new Table();
			projectTotalProgressBlueBottomTable.row().expand().bottom().padBottom(tmpHeight);
			projectTotalProgressBlueBottomTable.add(new Image(UiSkin.skin, "vertical_progress_green_bottom")).height(greenHeight + 9);
			projectTotalProgressStack.add(projectTotalProgressBlueBottomTable);
			tmpHeight += greenHeight;

			projectTotalProgressBlueTopTable = new Table();
			projectTotalProgressBlueTopTable.row().expand().bottom().padBottom(tmpHeight - 1);
			projectTotalProgressBlueTopTable.add(new Image(UiSkin.skin, "vertical_progress_green_top"));
			projectTotalProgressStack.add(projectTotalProgressBlueTopTable);
		}

		if (beigeHeight > 0)
		{
			projectTotalProgressBlueBottomTable = new Table();
			projectTotalProgressBlueBottomTable.row().expand().bottom().padBottom(tmpHeight);
			// The beige segment uses the grayed red images.
			projectTotalProgressBlueBottomTable.add(new Image(UiSkin.skin, "vertical_progress_grayed_red_bottom")).height(beigeHeight + 9);
			projectTotalProgressStack.add(projectTotalProgressBlueBottomTable);
			tmpHeight += beigeHeight;

			projectTotalProgressBlueTopTable = new Table();
			projectTotalProgressBlueTopTable.row().expand().bottom().padBottom(tmpHeight - 1);
			projectTotalProgressBlueTopTable.add(new Image(UiSkin.skin, "vertical_progress_grayed_red_top"));
			projectTotalProgressStack.add(projectTotalProgressBlueTopTable);
		}

		if (redHeight > 0)
		{
			projectTotalProgressBlueBottomTable = new Table();
			projectTotalProgressBlueBottomTable.row().expand().bottom().padBottom(tmpHeight);
			projectTotalProgressBlueBottomTable.add(new Image(UiSkin.skin, "vertical_progress_red_bottom")).height(redHeight + 9);
			projectTotalProgressStack.add(projectTotalProgressBlueBottomTable);
			tmpHeight += redHeight;

			projectTotalProgressBlueTopTable = new Table();
			projectTotalProgressBlueTopTable.row().expand().bottom().padBottom(tmpHeight - 1);
			projectTotalProgressBlueTopTable.add(new Image(UiSkin.skin, "vertical_progress_red_top"));
			projectTotalProgressStack.add(projectTotalProgressBlueTopTable);
		}

		// The mid frame marker is drawn only when the bar is partly filled, that is, when
		// tmpHeight is at least 1 and at most height minus 3. An empty or almost full bar gets no
		// marker.
		if (tmpHeight < (height - 2) && tmpHeight > 0)
		{
			projectTotalProgressFrameMidTable = new Table();
			projectTotalProgressFrameMidTable.row().expand().bottom().padBottom(tmpHeight);
			projectTotalProgressFrameMidTable.add(new Image(UiSkin.skin, "vertical_progress_frame_mid"));
			projectTotalProgressStack.add(projectTotalProgressFrameMidTable);
		}

		// The frame top cap is drawn only while the fill is below the full height. For example,
		// with height 100 and a fill of 100 it is left out.
		if (tmpHeight < height)
		{
			projectTotalProgressFrameTopTable = new Table();
			projectTotalProgressFrameTopTable.row().expand().top();
			projectTotalProgressFrameTopTable.add(new Image(UiSkin.skin, "vertical_progress_frame_top"));
			projectTotalProgressStack.add(projectTotalProgressFrameTopTable);
		}

		projectTotalProgressValueTable = new Table();
		// The text label sits at the top of the stack, pulled up by 4 pixels.
		projectTotalProgressValueTable.row().expand().top().padTop(-4.0f);
		projectTotalProgressValueTable.add(new Label(text, UiSkin.skin));
		projectTotalProgressStack.add(projectTotalProgressValueTable);
		return projectTotalProgressStack;
	}
	
	/**
	 * The shorter overloads delegate down the chain with defaults: value null, titleWidth 60, no
	 * icon and no wrapper table.
	 */
	public static Table generateHorizontalProgressTable(int blueWidth, int yellowWidth, int greenWidth, int beigeWidth, int redWidth, String title)
	{
		return generateHorizontalProgressTable(blueWidth, yellowWidth, greenWidth, beigeWidth, redWidth, title, null);
	}
	
	public static Table generateHorizontalProgressTable(int blueWidth, int yellowWidth, int greenWidth, int beigeWidth, int redWidth, String title, String value)
	{
		return generateHorizontalProgressTable(blueWidth, yellowWidth, greenWidth, beigeWidth, redWidth, title, 60, value, null, null);
	}

	public static Table generateHorizontalProgressTable(int blueWidth, int yellowWidth, int greenWidth, int beigeWidth, int redWidth, String title, int titleWidth, String value)
	{
		return generateHorizontalProgressTable(blueWidth, yellowWidth, greenWidth, beigeWidth, redWidth, title, titleWidth, value, null, null);
	}
	
	public static Table generateHorizontalProgressTable(int blueWidth, int yellowWidth, int greenWidth, int beigeWidth, int redWidth, String title, int titleWidth, String value, TextureRegionDrawable icon)
	{
		return generateHorizontalProgressTable(blueWidth, yellowWidth, greenWidth, beigeWidth, redWidth, title, titleWidth, value, icon, null);
	}


	/**
	 * The widths are percentages clamped to 0..100. The segments are drawn as overlapping layers
	 * anchored left, widest first. Red spans the sum of all four shown shares, then green, yellow
	 * and blue are each drawn narrower on top. Example with blue 30, yellow 20, green 10 and red
	 * 40: the red image is 100% of the stack width, green 60%, yellow 50% and blue 30%, so each
	 * colour shows its own share.
	 */
	public static Table generateHorizontalProgressTable(int blueWidth, int yellowWidth, int greenWidth, int beigeWidth, int redWidth, String title, int titleWidth, String value, TextureRegionDrawable icon, Table wrapperTable)
	{
		float bluePercentage = MathUtils.clamp(blueWidth, 0, 100) / 100.0f;
		float yellowPercentage = MathUtils.clamp(yellowWidth, 0, 100) / 100.0f;
		float greenPercentage = MathUtils.clamp(greenWidth, 0, 100) / 100.0f;
		float redPercentage = MathUtils.clamp(redWidth, 0, 100) / 100.0f;

		// When a table is passed in, the bar is appended as a new row, so callers can collect
		// several bars in one table and receive that same table back.
		if(wrapperTable == null)
			wrapperTable = new Table();
		
		wrapperTable.row();

		if (icon != null)
		{
			Table iconButtonTable = new Table(UiSkin.skin);
			iconButtonTable.setBackground("page_row_highlight");
			Image iconImage = new Image(icon);
			iconImage.setTouchable(Touchable.disabled);
			iconButtonTable.add(iconImage);
			wrapperTable.add(iconButtonTable).spaceRight(1);
		}

		Table leftTable = new Table(UiSkin.skin);
		leftTable.setBackground("page_row_highlight");

		// An empty title adds no label, so the progress stack takes the whole left cell.
		if (!"".equals(title))
		{
			Label titleLabel = new Label(title, UiSkin.skin);
			titleLabel.setTouchable(Touchable.disabled);
			// A titleWidth of 0 or less lets the label take its natural width instead of a minimum
			// width.
			if (titleWidth > 0)
				leftTable.add(titleLabel).minWidth(titleWidth).spaceRight(1);
			else
				leftTable.add(titleLabel).spaceRight(1);
		}

		Stack progressStack = new Stack();
		Table progressFrameTable = new Table(UiSkin.skin);
		progressFrameTable.setBackground("horizontal_progress_frame");
		progressStack.add(progressFrameTable);

		if (redPercentage > 0)
		{
			Table progressRedWrapperTable = new Table();
			// Value.percentWidth measures against progressStack, so segment widths follow the
			// stack's laid-out width rather than fixed pixels.
			progressRedWrapperTable.row().expandX().fillX().left();
			Image percentageImage = new Image(UiSkin.skin, "horizontal_progress_red");
			percentageImage.setTouchable(Touchable.disabled);
			progressRedWrapperTable.add(percentageImage).width(Value.percentWidth((bluePercentage + yellowPercentage + greenPercentage + redPercentage), progressStack));
			progressStack.add(progressRedWrapperTable);
		}

		if (greenPercentage > 0)
		{
			Table progressGreenWrapperTable = new Table();
			progressGreenWrapperTable.row().expandX().left();
			Image percentageImage = new Image(UiSkin.skin, "horizontal_progress_green");
			percentageImage.setTouchable(Touchable.disabled);
			progressGreenWrapperTable.add(percentageImage).width(Value.percentWidth((bluePercentage + yellowPercentage + greenPercentage), progressStack));
			progressStack.add(progressGreenWrapperTable);
		}

		if (yellowPercentage > 0)
		{
			Table progressYellowWrapperTable = new Table();
			progressYellowWrapperTable.row().expandX().fillX().left();
			Image percentageImage = new Image(UiSkin.skin, "horizontal_progress_yellow");
			percentageImage.setTouchable(Touchable.disabled);
			progressYellowWrapperTable.add(percentageImage).width(Value.percentWidth((bluePercentage + yellowPercentage), progressStack));
			progressStack.add(progressYellowWrapperTable);
		}

		if (bluePercentage > 0)
		{
			Table progressBlueWrapperTable = new Table();
			progressBlueWrapperTable.row().expandX().fillX().left();
			Image percentageImage = new Image(UiSkin.skin, "horizontal_progress_blue");
			percentageImage.setTouchable(Touchable.disabled);
			progressBlueWrapperTable.add(percentageImage).width(Value.percentWidth(bluePercentage, progressStack));
			progressStack.add(progressBlueWrapperTable);
		}

		leftTable.add(progressStack).expandX().fillX();
		wrapperTable.add(leftTable).expandX().fillX().spaceRight(1);

		// The value cell on the right is added only for a non-null, non-empty value.
		if (value != null && !value.isEmpty())
		{
			Table rightTable = new Table(UiSkin.skin);
			rightTable.setBackground("page_row_highlight");
			Label rightLabel = new Label(value, UiSkin.skin);
			rightLabel.setTouchable(Touchable.disabled);
			rightTable.add(rightLabel);
			wrapperTable.add(rightTable).minWidth(10);
		}

		return wrapperTable;
	}
	
	/**
	 * This does nothing here; subclasses can override it to add their own quick menu buttons for a
	 * tab.
	 */
	public void addSortQuickMenuButtons(Quickmenu quickmenu, String tabId)
	{
		
	}

	/**
	 * Only enabled tabs get buttons. The empty expanding cell after them pushes the close image to
	 * the right edge of the header.
	 */
	public void createTabs()
	{
		for (PopupTab tab : this.mapScreen.campaign.getCurrentLevel().getPopupTabs(this.popupId))
		{
			if (tab.isEnabled())
				addTab(tab.getId(), tab.getName());
		}
		this.tabHeaderTable.add().minHeight(27).expandX().padTop(5).padBottom(-5);

		Image closeButtonImage = new Image(UiSkin.skin.getRegion("close_menu"));
		closeButtonImage.setScaling(Scaling.none);
		closeButtonImage.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				SoundPlayer.play("button_click");
				close();
			}
		});
		this.tabHeaderTable.add(closeButtonImage).top().right().expandX().padTop(4).padBottom(-4);
	}

	/**
	 * An existing counter for the tab id is reused, so a value set through setCounterValue before
	 * or between header rebuilds stays visible on the button.
	 */
	public void addTab(final String tabId, final String text)
	{
		MessageCounter tabCounter = null;

		if (!this.tabCounters.containsKey(tabId))
		{
			tabCounter = new MessageCounter(UiSkin.skin, "message_count_bg", "message_count_digit", 0);
			this.tabCounters.put(tabId, tabCounter);
		}
		else
		{
			tabCounter = this.tabCounters.get(tabId);
		}

		// Each button starts in the active style and switches to the inactive style unless it
		// matches activeTab. The two styles use different paddings, so the counter offset differs
		// by one pixel between them.
		TextButton tabButton = new TextButton(text, UiSkin.skin.get("tab_active", TextButton.TextButtonStyle.class));
		tabButton.padTop(-1).padBottom(0);

		if (!tabId.equals(this.activeTab))
		{
			tabButton.setStyle(UiSkin.skin.get("tab_inactive", TextButton.TextButtonStyle.class));
			tabButton.padTop(2).padBottom(-1);
			tabButton.add(tabCounter).top().right().padTop(2).padRight(-1);
		}
		else
			tabButton.add(tabCounter).top().right().padTop(3).padRight(-1);

		this.tabHeaderTable.add(tabButton).top();
		tabButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				SoundPlayer.play("button_click");
				changeTab(tabId);
			}
		});
	}

	/**
	 * Closes any open quick menu before switching tabs, then redraws the header and the content
	 * for the new tab.
	 */
	public void changeTab(String tabId)
	{
		if (tabId != this.activeTab)
		{
			if (this.mapScreen != null && this.mapScreen.quickmenu != null)
				this.mapScreen.quickmenu.close();
			
			this.activeTab = tabId;
			drawTab();
		}
	}

	/**
	 * The header is rebuilt first, so the button styles reflect the new activeTab. Listeners are
	 * dropped before setContents runs, so only the listeners that the new content registers remain
	 * active.
	 */
	public void drawTab()
	{
		this.tabHeaderTable.clear();
		createTabs();
		this.contentTable.clear();

		/* Clearing update listeners */
		if (this.updateListeners != null)
		{
			for (ObjectMap<String, PopupUpdateListener> listeners : this.updateListeners.values())
			{
				if (listeners != null)
					listeners.clear();
			}

			this.updateListeners.clear();
		}

		setContents(this.activeTab);
	}

	/**
	 * For an unknown tab id this creates the counter with the value but does not show it; it
	 * appears on a button the next time addTab runs for that id.
	 */
	public void setCounterValue(String tabId, int value)
	{
		if (!this.tabCounters.containsKey(tabId))
		{
			MessageCounter tabCounter = new MessageCounter(UiSkin.skin, "message_count_bg", "message_count_digit", value);
			this.tabCounters.put(tabId, tabCounter);
		}
		else
		{
			this.tabCounters.get(tabId).setCounterValue(value);
		}
	}

	/**
	 * Returns 0 for an unknown tab and clamps the counter's long value into the int range.
	 */
	public int getCounterValue(String tabId)
	{
		if (!this.tabCounters.containsKey(tabId))
			return 0;

		long longValue = this.tabCounters.get(tabId).getCounterValue();

		if (longValue < Integer.MIN_VALUE)
			return Integer.MIN_VALUE;

		if (longValue > Integer.MAX_VALUE)
			return Integer.MAX_VALUE;

		return (int) longValue;
	}
	
	public abstract void setContents(String tabId);

	/**
	 * mainWindow.act runs every frame, but listeners run only once per interval. Subtracting the
	 * interval rather than resetting keeps the remainder: with steps of 2 seconds, the timer reads
	 * 2, 4 and then 6, fires, and keeps 1. Each listener receives the current frame's delta, not
	 * the 5 seconds that elapsed.
	 */
	public void update(float delta)
	{
		this.mainWindow.act(delta);

		if (this.updateListeners != null)
		{
			this.updateTimer += delta;

			if (this.updateTimer >= UPDATE_INTERVAL)
			{
				this.updateTimer -= UPDATE_INTERVAL;

				for (ObjectMap<String, PopupUpdateListener> listeners : this.updateListeners.values())
				{
					if (listeners != null)
					{
						for (PopupUpdateListener listener : listeners.values())
						{
							if (listener != null)
								listener.update(delta);
						}
					}
				}
			}
		}
	}

	/**
	 * The inner map for a row key is created on first use. The listener is called once with 0
	 * right away, so its actor shows a value before the first interval passes.
	 */
	public void addUpdateListener(String rowKey, String actorKey, PopupUpdateListener listener)
	{
		if (this.updateListeners == null)
			this.updateListeners = new ObjectMap<String, ObjectMap<String, PopupUpdateListener>>();

		if (!this.updateListeners.containsKey(rowKey))
		{
			ObjectMap<String, PopupUpdateListener> listeners = new ObjectMap<String, PopupUpdateListener>();
			this.updateListeners.put(rowKey, listeners);
		}

		this.updateListeners.get(rowKey).put(actorKey, listener);
		listener.update(0.0f);
	}
	
	/**
	 * The wrapper must be attached to a stage here, because its stage's scroll focus is cleared.
	 * The wrapper is then emptied and the quick menu is closed, and Hover.actor is passed to
	 * Hover.close.
	 */
	public void close()
	{
		this.wrapperTable.getStage().setScrollFocus(null);
		this.removePopup = true;
		this.wrapperTable.clear();
		
		if (this.mapScreen != null && this.mapScreen.quickmenu != null)
			this.mapScreen.quickmenu.close();
		
		Hover.close(Hover.actor);
	}
	
	public void resize() {}

	/**
	 * Empties every per-row listener map and then the outer map, so no listener runs if update is
	 * called after dispose.
	 */
	public void dispose()
	{
		if (this.updateListeners != null)
		{
			for (ObjectMap<String, PopupUpdateListener> listeners : this.updateListeners.values())
				listeners.clear();

			this.updateListeners.clear();
		}
	}
}
