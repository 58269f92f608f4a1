/*
 * Displays a count as a row of digit images from the UI atlas on a skin background, with an option
 * to hide itself at zero. setCounterValue rebuilds the digits only when the value changes, and
 * plays a short scale pulse whenever it shows a value. Transform is enabled so that the pulse
 * actually scales the table.
 */
package eu.valvavia.officemanagement101.ui;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

import eu.valvavia.officemanagement101.skin.UiSkin;

public class MessageCounter extends Table {

	protected Skin skin;
	protected String digitRegionName;
	/**
	 * The last value passed to setCounterValue, which compares against it to skip rebuilds.
	 */
	protected long counterValue;

	protected boolean hideWhenZero;

	/**
	 * Saved so the background can be restored after the zero case clears it.
	 */
	protected Drawable backgroundDrawable;
	
	public MessageCounter(Skin skin) {
		this(skin, "message_count_bg", "message_count_digit");
	}
	
	public MessageCounter(Skin skin, String backgroundDrawableName, String digitRegionName) {
		this(skin, backgroundDrawableName, digitRegionName, 0);
	}

	public MessageCounter(Skin skin, String backgroundDrawableName, String digitRegionName, long counterValue) {
		this(skin, backgroundDrawableName, digitRegionName, counterValue, true);
	}
	
	public MessageCounter(Skin skin, String backgroundDrawableName, String digitRegionName, long counterValue, boolean hideWhenZero) {
		super(skin);
		this.skin = skin;
		this.digitRegionName = digitRegionName;
		this.hideWhenZero = hideWhenZero;
		
		this.setBackground(backgroundDrawableName);
		this.backgroundDrawable = this.getBackground();
		
		// Clicks pass through to whatever lies beneath the counter.
		this.setTouchable(Touchable.disabled);
		this.setTransform(true);
		
		this.clear();
		// differ from the initial value so the first setCounterValue call builds the display
		this.counterValue = counterValue + 1;
		this.setCounterValue(counterValue);
	}

	public void setCounterValue(long counterValue) {
		if(this.counterValue != counterValue) {
			this.clear();
			// Any value of 100 or more shows the fixed sequence of regions 9, 9 and index 10.
			if(counterValue >= 100) {
				this.add(new Image(UiSkin.atlas.findRegion(digitRegionName, 9))).spaceRight(1f);
				this.add(new Image(UiSkin.atlas.findRegion(digitRegionName, 9))).spaceRight(1f);
				this.add(new Image(UiSkin.atlas.findRegion(digitRegionName, 10))).spaceRight(1f);
			} else if(counterValue > 0) {
				for(char unitPlace: Long.toString(counterValue).toCharArray()) {
					// Each decimal digit picks the region with that index, e.g. 42 adds regions 4
					// then 2.
					this.add(new Image(UiSkin.atlas.findRegion(digitRegionName, Character.getNumericValue(unitPlace)))).spaceRight(1f);
				}
			} else if(hideWhenZero) {
				// The background is saved only while visible; a repeated hide would otherwise save
				// the null it set last time.
				if(this.isVisible()) backgroundDrawable = this.getBackground();
				this.setVisible(false);
				this.setBackground((Drawable)null);
			} else {
				this.add(new Image(UiSkin.atlas.findRegion(digitRegionName, 0))).spaceRight(1f);
			}
			if(!hideWhenZero || counterValue != 0)
			{
				this.setVisible(true);
				this.setBackground(backgroundDrawable);
				// Pulses to 1.2 times size over 0.1 seconds, then back to normal size over 0.1
				// seconds.
				this.addAction(Actions.sequence(
					Actions.scaleTo(1.2f, 1.2f, 0.1f),
					Actions.scaleTo(1.0f, 1.0f, 0.1f)
				));
			}
		}
		this.counterValue = counterValue;
	}

	public long getCounterValue() {
		return this.counterValue;
	}

}
