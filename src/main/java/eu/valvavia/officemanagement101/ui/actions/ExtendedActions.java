/*
 * Factory helpers for the project's custom scene2d actions. Each helper obtains an instance from
 * the shared Pools pool for its class and attaches that pool so the action can be freed back into
 * it. It then sets the target value, the duration and the interpolation. The shorter overloads
 * default to a zero duration and no interpolation.
 */
package eu.valvavia.officemanagement101.ui.actions;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Pools;

public class ExtendedActions {

    /**
     * Works for any Action subclass that Pools can instantiate, meaning one with a no-argument
     * constructor.
     */
    public static <T extends Action> T action(Class<T> type) {
        Pool<T> pool = Pools.get(type);
        T action = pool.obtain();
        action.setPool(pool);
        return action;
    }

    public static HeightToAction heightTo(float height) {
        return heightTo(height, 0, null);
    }

    public static HeightToAction heightTo(float height, float duration) {
        return heightTo(height, duration, null);
    }

    public static HeightToAction heightTo(float height, float duration, Interpolation interpolation) {
        HeightToAction action = action(HeightToAction.class);
        action.setHeight(height);
        action.setDuration(duration);
        action.setInterpolation(interpolation);
        return action;
    }

    public static PadTopToAction padTopTo(float padTop) {
        return padTopTo(padTop, 0, null);
    }

    public static PadTopToAction padTopTo(float padTop, float duration) {
        return padTopTo(padTop, duration, null);
    }

    public static PadTopToAction padTopTo(float padTop, float duration, Interpolation interpolation) {
        PadTopToAction action = action(PadTopToAction.class);
        action.setPadTop(padTop);
        action.setDuration(duration);
        action.setInterpolation(interpolation);
        return action;
    }
}
