/*
 * Shows a fixed popup window on a stage that lists labels and image-text buttons in a vertically
 * scrolling table, anchored near a screen point given to the constructor. Buttons are either
 * placed at once or held in an open group, which is written out under an optional title when the
 * group ends or the next group starts. Each added row calls calculateSize, which fits the window
 * inside the stage height, clamps its vertical position and gives every row the width of the
 * widest one. Closing, by the close image or an action button, clears the whole stage and nulls
 * the window and table fields.
 */
package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;

public class Quickmenu {
	public Stage stage;
	private Window mainWindow;
	private ScrollPane contentScrollPane;
	public Table contentTable;
	protected BitmapFont font;
	
	public float x;
	public float y;
	
	private boolean hasButtons;
	private boolean isClosed;
	
	private boolean cacheEnabled;
	private Array<ImageTextButton> cachedButtons;
	private String cacheTitle;
	
	public Quickmenu(Stage stage, int x, int y) {
		this.stage = stage;
		this.font = UiSkin.skin.getFont("default");
		// Clearing the stage first removes every actor already on it, so this window is the only
		// thing the stage shows.
		this.stage.clear();
		
		mainWindow = new Window("", UiSkin.skin.get("quickmenu", Window.WindowStyle.class));
		mainWindow.setMovable(false);
		mainWindow.setResizable(false);
		mainWindow.toFront();
		this.stage.addActor(mainWindow);
		
		// The converted point is kept in x and y; calculateSize treats y as the top edge, placing
		// the window's bottom at y minus its height.
		Vector2 vector = mainWindow.screenToLocalCoordinates(new Vector2(x, y));
		this.x = vector.x;
		this.y = vector.y;
		mainWindow.setHeight(mainWindow.getPrefHeight());
		mainWindow.setWidth(mainWindow.getPrefWidth());
		mainWindow.setPosition(vector.x, vector.y+mainWindow.getPrefHeight());
		
		Image closeButtonImage = new Image(UiSkin.skin.getDrawable("quickmenu_close"));
		closeButtonImage.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				event.handle();
				SoundPlayer.play("button_click");
				close();
			}
		});
		mainWindow.add(closeButtonImage).right().minHeight(closeButtonImage.getHeight());
		
		// The negative top pad pulls the scrolling content 3 pixels up toward the close-button
		// row.
		mainWindow.row().padTop(-3.0f);
		
		contentTable = new Table();
		contentScrollPane = new ScrollPane(contentTable, UiSkin.skin);
		contentScrollPane.setOverscroll(false, false);
		// Only vertical scrolling is allowed, and its scrollbar stays visible and is drawn over
		// the content instead of taking its own space.
		contentScrollPane.setScrollingDisabled(true, false);
		contentScrollPane.setFadeScrollBars(false);
		contentScrollPane.setScrollbarsOnTop(true);
				
		mainWindow.add(contentScrollPane).expand().fill();
		
		// Moving the close image to the end of the window's children makes it draw after, and so
		// above, the scroll pane.
		closeButtonImage.toFront();
		
		hasButtons = false;
		isClosed = false;
		
		cacheEnabled = false;
		cachedButtons = new Array<ImageTextButton>(ImageTextButton.class);
		cacheTitle = "";
	}
	
	/**
	 * An already open group is flushed first, so groups never nest; until endButtonGroup,
	 * addButton collects buttons instead of placing them.
	 */
	public void startButtonGroup(String title) {
		if (cacheEnabled) {
			endButtonGroup();
		}
		cacheEnabled = true;
		cacheTitle = title;
	}
	
	/**
	 * An empty group adds nothing, not even its title; the cache state is reset in every case, so
	 * calling this with no open group is harmless.
	 */
	public void endButtonGroup() {
		if (cacheEnabled && cachedButtons.size > 0) {
			if (!cacheTitle.equals("")) {
				addLabel(cacheTitle);
			}
			for (ImageTextButton button : cachedButtons) {
				setButton(button);
			}
		}
		cacheEnabled = false;
		cachedButtons.clear();
		cacheTitle = "";
	}
	
	public int cachedButtonCount() {
		return cachedButtons.size;
	}
	
	public void addLabel(String title) {
		Label label = new Label(title, UiSkin.skin);
		
		contentTable.row();
		contentTable.add(label).expandX().fillX().top().left();
		calculateSize();
	}
	
	public void addButton(String text, final ButtonListener buttonListener) {
		addButton(null, text, buttonListener, null);
	}
	
	public void addButton(String icon, String text, final ButtonListener buttonListener) {
		addButton(icon, text, buttonListener, null);
	}
	
	public void addButton(String text, final ButtonListener buttonListener, String tooltipText) {
		addButton(null, text, buttonListener, tooltipText);
	}
	
	/**
	 * With a listener, a click closes the menu before calling activate, so the stage is already
	 * cleared when the action runs; without one the button only plays the click sound and the menu
	 * stays open.
	 */
	public void addButton(String icon, String text, final ButtonListener buttonListener, String tooltipText) {
		ClickListener clickListener;
		if (buttonListener != null) {
			clickListener = new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("button_click");
					close();
					buttonListener.activate();
				}
			};
		} else {
			clickListener = new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("button_click");
				}
			};
		}
		
		// The skin's "quickmenu" style is copied, so setting imageUp for this button leaves the
		// shared skin style untouched.
		ImageTextButton.ImageTextButtonStyle continueButtonStyle = new ImageTextButton.ImageTextButtonStyle(UiSkin.skin.get("quickmenu", ImageTextButton.ImageTextButtonStyle.class));
		if (icon != null) {
			Drawable iconDrawable = IconCategoryLoader.getTextureRegionDrawable(icon);
			// An icon name with no drawable keeps the style's default image.
			if (iconDrawable != null) {
				continueButtonStyle.imageUp = iconDrawable;
			}
		}
		ImageTextButton button = new ImageTextButton(text, continueButtonStyle);
		
		button.align(Align.left);
		button.addListener(clickListener);
		
		if (tooltipText != null) {
			Hover.tooltip(button, tooltipText);
		}
		
		if (!cacheEnabled) {
			setButton(button);
		} else {
			cachedButtons.add(button);
		}
	}
	
	private void setButton(ImageTextButton button) {
		contentTable.row().top();
		contentTable.add(button).fillX().expandX();
		
		hasButtons = true;
		
		calculateSize();
	}
	
	/**
	 * Example: stage height 600 and preferred window height 700 give a height of 528 and a width 7
	 * pixels over the preferred one; the content then scrolls.
	 */
	public void calculateSize() {
		contentTable.pack();
		
		// 72 is the sum of the 46 bottom and 26 top margins used below, so a capped window fits
		// exactly between them.
		if (mainWindow.getPrefHeight() < stage.getHeight()-72.0f) {
			mainWindow.setHeight(mainWindow.getPrefHeight());
			mainWindow.setWidth(mainWindow.getPrefWidth());
		} else {
			mainWindow.setHeight(stage.getHeight()-72.0f);
			mainWindow.setWidth(mainWindow.getPrefWidth()+7.0f);
		}
		
		
		float posY = y - mainWindow.getHeight();
		
		// Example: y 100 and height 200 give posY -100, raised to 46; the top at 246 stays below
		// the stage height minus 26, so the second clamp does nothing.
		if (posY < 46) {
			posY = 46;
		}
		if (posY+mainWindow.getHeight() > stage.getHeight() - 26) {
			posY = stage.getHeight()-26 - mainWindow.getHeight();
		}
		mainWindow.setY(posY);
		
		// Every cell is then forced to the widest child's width, so labels and buttons line up as
		// a single column.
		float maxWidth = 0.0f;
		for (Actor actor : contentTable.getChildren()) {
			if (actor != null) {
				float width = actor.getWidth();
				if (width > maxWidth) {
					maxWidth = width;
				}
			}
		}
		
		if (maxWidth > 0.0f) {
			for (Cell cell : contentTable.getCells()) {
				cell.expandX().fillX().left();
				cell.width(maxWidth);
				cell.minWidth(maxWidth);
				cell.getActor().setWidth(maxWidth);
			}
		}
		
		// Scroll focus makes mouse-wheel input scroll this list without the pointer being over it.
		stage.setScrollFocus(contentScrollPane);
	}
	
	public boolean hasButtons() {
		return hasButtons;
	}
	
	public boolean isClosed() {
		return isClosed;
	}
	
	/**
	 * The flags are set before dispose so callers polling isClosed or hasButtons see the menu as
	 * gone.
	 */
	public void close() {
		hasButtons = false;
		isClosed = true;
		Hover.close(Hover.actor);
		dispose();
	}
	
	public void resize() {
	}
	
	/**
	 * Clears the entire stage, not only this window; no adding or sizing call may follow, because
	 * those use the fields nulled here.
	 */
	public void dispose() {
		stage.clear();
		contentTable = null;
		mainWindow = null;
	}

}
