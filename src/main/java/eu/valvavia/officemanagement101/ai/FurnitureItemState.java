/*
 * AI state for a furniture item that hands each lifecycle step to the "FurnitureItemState" script.
 * The constructor runs the script's init. Enter and exit set the running flag, then call
 * enterState or exitState. Update passes the item's frame delta to the script. Messages are never
 * handled here. Kryo stores only the type key and the running flag. Read resolves the type again
 * through FurnitureItemStateTypeLoader, so the loader must be built before loading.
 */
package eu.valvavia.officemanagement101.ai;

import com.badlogic.gdx.ai.fsm.State;
import com.badlogic.gdx.ai.msg.Telegram;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.room.FurnitureItem;
import eu.valvavia.officemanagement101.scripting.ScriptManager;

/**
 * AI state for furniture items.
 */
public class FurnitureItemState implements State<FurnitureItem>, KryoSerializable {
    public FurnitureItemStateType type;
    public FurnitureItem furnitureItem;
    private boolean isRunning;

    /**
     * Kryo builds instances through this constructor. Read then fills type and isRunning but
     * leaves furnitureItem unset.
     */
    public FurnitureItemState() {
    }

    /**
     * Create an AI state of the given type and assign it to the given furniture item.
     * @param furnitureItem the furniture item.
     * @param type  the state type.
     */
    public FurnitureItemState(FurnitureItem furnitureItem, String type) {
        // get returns null when the key is unknown or no loader has been built yet. toString and
        // write call type.getKey(), so they need a non-null type.
        this.type = FurnitureItemStateTypeLoader.get(type);
        this.furnitureItem = furnitureItem;
        isRunning = false;

        ScriptManager.executeInit("FurnitureItemState", this, furnitureItem);
    }

    @Override
    public void enter(FurnitureItem furnitureItem) {
        isRunning = true;
        ScriptManager.executeFunction("FurnitureItemState", "enterState", this, furnitureItem);
    }

    @Override
    public void update(FurnitureItem furnitureItem) {
        ScriptManager.executeUpdate("FurnitureItemState", this, furnitureItem, furnitureItem.getDelta());
    }

    @Override
    public void exit(FurnitureItem furnitureItem) {
        isRunning = false;
        ScriptManager.executeFunction("FurnitureItemState", "exitState", this, furnitureItem);
    }

    @Override
    public boolean onMessage(FurnitureItem furnitureItem, Telegram telegram) {

        // Returning false lets StackStateMachine.handleMessage pass the telegram on to the global
        // state.
        return false;
    }

    /**
     * Is the state being run?
     * @return  true / false.
     */
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public String toString() {
        return "FurnitureItemState: " + type.getKey();
    }

    @Override
    public void write(Kryo kryo, Output output) {
        // The order of the fields here, the key and then the flag, must match the order of reads
        // in read.
        output.writeString(type.getKey());
        output.writeBoolean(isRunning);
    }

    @Override
    public void read(Kryo kryo, Input input) {
        String keyName = input.readString();
        type = FurnitureItemStateTypeLoader.get(keyName);
        isRunning = input.readBoolean();
    }
}
