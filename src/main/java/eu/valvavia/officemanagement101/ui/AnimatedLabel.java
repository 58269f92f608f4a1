/*
 * A Label that can paint a frame animation behind its text. act adds each delta to stateTime, and
 * draw picks the key frame for that time, stretches it over the label, then tints and draws the
 * cached text on top. Without an animation, the normal Label drawing is used. The
 * setBackgroundAnimation overloads build a DrawableAnimation from numbered atlas regions, named
 * skin drawables or given drawables, and they and removeBackgroundAnimation all reset stateTime to
 * zero.
 */
package eu.valvavia.officemanagement101.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import eu.valvavia.officemanagement101.skin.UiSkin;

/** A label that displays a String using a BitmapFont. */
public class AnimatedLabel extends Label {
	/**
	 * Scratch colour reused on every draw to avoid allocations; it is shared by all instances, so
	 * its value is valid only within a single draw call.
	 */
	private static final Color tempColor = new Color();
	/**
	 * When null, draw falls back to the normal Label drawing.
	 */
	private DrawableAnimation backgroundAnimation;
	/**
	 * Seconds since the animation was set or removed; it is public, so other code can shift the
	 * phase.
	 */
	public float stateTime;

	public AnimatedLabel(String text, Skin skin) {
		super(text, skin);
	}

	public AnimatedLabel(String text, Skin skin, String styleName) {
		super(text, skin, styleName);
	}

	public AnimatedLabel(String text, Label.LabelStyle style) {
		super(text, style);
	}
	
	public void draw(Batch batch, float parentAlpha) {
		if (backgroundAnimation != null) {
			// Layout is validated first so the size and the font cache are current before anything
			// is positioned.
			validate();
			
			//Draw the animation
			Color color = tempColor.set(getColor());
			color.a *= parentAlpha;
			
			batch.setColor(color.r, color.g, color.b, color.a);
			backgroundAnimation.getKeyFrame(stateTime).draw(batch, getX(), getY(), getWidth(), getHeight());
			
			//Draw the text
			if (getStyle().fontColor != null) color.mul(getStyle().fontColor);
			getBitmapFontCache().tint(color);
			// The cache is placed at the actor's origin.
			getBitmapFontCache().setPosition(getX(), getY());
			getBitmapFontCache().draw(batch);
		} else {
			super.draw(batch, parentAlpha);
		}
	}
	
	public void act(float delta)
	{
		super.act(delta);
		stateTime += delta;
	}
	
	public void setPlayMode(DrawableAnimation.PlayMode playMode)
	{
		// Requires an animation to be set; with none, this call throws.
		backgroundAnimation.setPlayMode(playMode);
	}
	
	public DrawableAnimation getBackgroundAnimation()
	{
		return backgroundAnimation;
	}
	
	/**
	 * Has the same effect as setBackgroundAnimation(null).
	 */
	public void removeBackgroundAnimation()
	{
		backgroundAnimation = null;
		this.stateTime = 0;
	}
	
	public void setBackgroundAnimation(DrawableAnimation animation)
	{
		backgroundAnimation = animation;
		this.stateTime = 0;
	}
	
	public void setBackgroundAnimation(float duration, DrawableAnimation.PlayMode playMode, String regionName, int... frames)
	{
		// With no frame numbers, the named skin drawable becomes a single frame; otherwise frames
		// 4, 5 take atlas regions regionName with index 4 and 5, in that order.
		if (frames.length <= 0)
		{
			DrawableAnimation animation = new DrawableAnimation(duration, UiSkin.skin.getDrawable(regionName));
			animation.setPlayMode(playMode);
			setBackgroundAnimation(animation);
		} else {
			Drawable[] keyFrames = new Drawable[frames.length];
			int i = 0;
			for (int frameNr : frames)
			{
				keyFrames[i] = new TextureRegionDrawable(UiSkin.atlas.findRegion(regionName, frameNr));
				i++;
			}
			DrawableAnimation animation = new DrawableAnimation(duration, keyFrames);
			animation.setPlayMode(playMode);
			setBackgroundAnimation(animation);
		}
	}
	
	public void setBackgroundAnimation(float duration, DrawableAnimation.PlayMode playMode, String... regionName)
	{
		// An empty name list clears the animation instead of building one with no frames.
		if (regionName.length <= 0)
		{
			setBackgroundAnimation((DrawableAnimation)null);
		} else {
			Drawable[] keyFrames = new Drawable[regionName.length];
			int i = 0;
			for (String region : regionName)
			{
				keyFrames[i] = UiSkin.skin.getDrawable(region);
				i++;
			}
			DrawableAnimation animation = new DrawableAnimation(duration, keyFrames);
			animation.setPlayMode(playMode);
			setBackgroundAnimation(animation);
		}
	}
	
	public void setBackgroundAnimation(float duration, DrawableAnimation.PlayMode playMode, Drawable... regions)
	{
		// An empty drawable list also clears the animation; otherwise the drawables are copied
		// into a new array in the order given.
		if (regions.length <= 0)
		{
			setBackgroundAnimation((DrawableAnimation)null);
		} else {
			Drawable[] keyFrames = new Drawable[regions.length];
			int i = 0;
			for (Drawable region : regions)
			{
				keyFrames[i] = region;
				i++;
			}
			DrawableAnimation animation = new DrawableAnimation(duration, keyFrames);
			animation.setPlayMode(playMode);
			setBackgroundAnimation(animation);
		}
	}
}
