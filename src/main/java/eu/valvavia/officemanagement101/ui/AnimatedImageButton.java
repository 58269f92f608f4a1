/*
 * An ImageButton that can draw a frame animation in place of its style background. act adds each
 * frame's delta to stateTime, and drawBackground draws the key frame for that time, falling back
 * to the normal background when no animation is set. The setBackgroundAnimation overloads build a
 * DrawableAnimation from numbered atlas regions, named skin drawables or given drawables, and
 * every one of them resets stateTime to zero so the new animation starts at its first frame.
 */
package eu.valvavia.officemanagement101.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import eu.valvavia.officemanagement101.skin.UiSkin;

public class AnimatedImageButton extends ImageButton
{
	/**
	 * When null, the style background is drawn instead.
	 */
	private DrawableAnimation backgroundAnimation;
	/**
	 * Seconds since the current animation was set; it is public, so other code can read or change
	 * the phase.
	 */
	public float stateTime;

	public AnimatedImageButton(ImageButtonStyle style)
	{
		super(style);
	}
	
	protected void drawBackground(Batch batch, float parentAlpha, float x, float y)
	{
		if (backgroundAnimation != null)
		{
			Color color = getColor();
			// The actor colour is multiplied by parentAlpha, so a parent fading to 0.5 also halves
			// the animation's alpha; the frame is stretched to the button's full size.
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
		// Requires an animation to be set first; with none, backgroundAnimation is null and this
		// call throws.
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
		// With no frame numbers, the whole skin drawable named regionName becomes a single-frame
		// animation; otherwise frames 1, 2, 3 take atlas regions regionName with index 1, 2, 3, in
		// that order.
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
