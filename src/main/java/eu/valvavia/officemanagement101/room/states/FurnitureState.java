/*
 * Gives furniture items one gdx-ai state, DEFAULT, which logs its name on entering and leaving,
 * does nothing on update, and declines every telegram because onMessage always returns false.
 */
package eu.valvavia.officemanagement101.room.states;

import com.badlogic.gdx.ai.fsm.State;
import com.badlogic.gdx.ai.msg.Telegram;

import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.room.FurnitureItem;

public enum FurnitureState implements State<FurnitureItem> {
    DEFAULT() {
        @Override
        public void enter(FurnitureItem item) {
            Log.debug("Enter: " + this);
        }

        @Override
        public void update(FurnitureItem item) {

        }

        @Override
        public void exit(FurnitureItem item) {
            Log.debug("Stopping: " + this);
        }

    };

    @Override
    public boolean onMessage(FurnitureItem entity, Telegram telegram) {
        return false;
    }
}
