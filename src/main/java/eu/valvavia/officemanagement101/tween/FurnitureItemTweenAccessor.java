/*
 * Lets the tween engine animate a furniture item's z level, reading it into and writing it from
 * the first array slot whatever the tween type.
 */
package eu.valvavia.officemanagement101.tween;

import aurelienribon.tweenengine.TweenAccessor;

import eu.valvavia.officemanagement101.room.FurnitureItem;

public class FurnitureItemTweenAccessor implements TweenAccessor<FurnitureItem> {
    public static final int POSITION_Z = 1;

    @Override
    public int getValues(FurnitureItem target, int tweenType, float[] returnValues) {
        returnValues[0] = target.z;
        // The returned count tells the engine that this target animates a single value.
        return 1;
    }

    @Override
    public void setValues(FurnitureItem target, int tweenType, float[] newValues) {
        target.z = newValues[0]; //setting items z-level for tween
    }
}
