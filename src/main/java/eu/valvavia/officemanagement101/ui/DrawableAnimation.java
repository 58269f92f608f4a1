package eu.valvavia.officemanagement101.ui;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * An Animation over scene2d Drawables, for backgrounds that any Drawable (nine patches, skin
 * drawables or atlas regions) can fill. DrawableAnimation.PlayMode is Animation's PlayMode.
 */
public class DrawableAnimation extends Animation<Drawable> {

	public DrawableAnimation(float frameDuration, Drawable... keyFrames) {
		super(frameDuration, keyFrames);
	}
}
