/*
 * A TextButton that can draw a frame animation in place of its style background while keeping its
 * label. act adds each delta to stateTime, and drawBackground draws the key frame for that time,
 * falling back to the normal background when no animation is set. The setBackgroundAnimation
 * overloads build a DrawableAnimation from numbered atlas regions, named skin drawables or given
 * drawables, and each resets stateTime to zero.
 */
package eu.valvavia.officemanagement101.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import eu.valvavia.officemanagement101.skin.UiSkin;

public class AnimatedTextButton extends TextButton
{
	/**
	 * When null, the style background is drawn.
	 */
	private DrawableAnimation backgroundAnimation;
	/**
	 * Seconds since the current animation was set; it is public, so other code can read or change
	 * the phase.
	 */
	public float stateTime;

	public AnimatedTextButton(String text, Skin skin)
	{
		super(text, skin);
	}
	
	public AnimatedTextButton(String text, Skin skin, String styleName)
	{
		super(text, skin, styleName);
	}
	
	public AnimatedTextButton(String text, TextButtonStyle style)
	{
		super(text, style);
	}

	protected void drawBackground(Batch batch, float parentAlpha, float x, float y)
	{
		if (backgroundAnimation != null)
		{
			Color color = getColor();
			// The actor colour times parentAlpha is used as the batch tint, and the frame is
			// stretched to the button's full width and height.
			batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
			backgroundAnimation.getKeyFrame(stateTime).draw(batch, x, y,
				getWidth(), getHeight());
		} else
		{
			super.drawBackground(batch, parentAlpha, x, y);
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
	
	public void setBackgroundAnimation(DrawableAnimation animation)
	{
		backgroundAnimation = animation;
		this.stateTime = 0;
	}
	
	public void setBackgroundAnimation(float duration, DrawableAnimation.PlayMode playMode, String regionName, int... frames)
	{
		// With no frame numbers, the named skin drawable becomes a single-frame animation;
		// otherwise each number selects an indexed atlas region, kept in the order given.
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
		// An empty name list removes the animation, so the style background returns.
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
		// into a new array in order.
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
