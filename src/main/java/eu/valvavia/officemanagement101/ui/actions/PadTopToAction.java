/*
 * Tweens a Table's top padding from its value at start to a set end value, repacking each step;
 * for any other actor update does nothing.
 */
package eu.valvavia.officemanagement101.ui.actions;

import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

public class PadTopToAction extends TemporalAction {
    private float startPadTop, endPadTop;

    protected void begin() {
        if(actor instanceof Table) {
            Table table = (Table) actor;
            startPadTop = table.getPadTop();
        } else {
            startPadTop = 0;
        }
    }

    protected void update(float percent) {
        if(actor instanceof Table) {
            Table table = (Table) actor;
            // Repacking resizes the table to its preferred size so the new padding takes effect
            // immediately.
            table.padTop(startPadTop + (endPadTop - startPadTop) * percent);
            table.pack();
        }
    }

    public float getPadTop () {
        return endPadTop;
    }

    public void setPadTop (float padTop) {
        this.endPadTop = padTop;
    }
}
