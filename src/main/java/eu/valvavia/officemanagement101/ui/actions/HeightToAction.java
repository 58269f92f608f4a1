/*
 * Animates an actor's height from its value when the action starts to a set end height. Each step
 * pushes the intermediate height into the parent's layout: a Table parent gets its cell height
 * updated and is repacked, and a VerticalGroupWithActions parent is told its children changed and
 * is laid out again.
 */
package eu.valvavia.officemanagement101.ui.actions;

import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import eu.valvavia.officemanagement101.ui.VerticalGroupWithActions;

public class HeightToAction extends TemporalAction {
    private float startHeight, endHeight;

    protected void begin() {
        startHeight = target.getHeight();
    }

    protected void update(float percent) {
        // Linear blend, e.g. start 40, end 100, percent 0.5 gives 40 + 60 * 0.5 = 70.
        target.setHeight(startHeight + (endHeight - startHeight) * percent);
        if(target.getParent() != null && target.getParent() instanceof Table) {
            Table tableParent = (Table) target.getParent();
            tableParent.getCell(target)
                    .height(startHeight + (endHeight - startHeight) * percent);
            tableParent.pack();
        }
        if(target.getParent() != null && target.getParent() instanceof VerticalGroupWithActions) {
            VerticalGroupWithActions parent = (VerticalGroupWithActions) target.getParent();
            parent.childrenChanged();
            parent.layout();
        }
    }

    public float getHeight () {
        return endHeight;
    }

    public void setHeight (float height) {
        this.endHeight = height;
    }
}
