package eu.valvavia.officemanagement101.ai;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

/**
 * Furniture item's AI state type.
 */
public class FurnitureItemStateType implements KryoSerializable {
    private String key;
    private String script;

    /**
     * Create a new type.
     * @param key   The internal type name.
     * @param script    Name of the script.
     */
    public FurnitureItemStateType(String key, String script) {
        // key must match the JSON entry name used for lookups.
        this.key = key;
        this.script = script;
    }

    /**
     * Get script name attached to this state type.
     * @return  script name.
     */
    public String getScriptName() { return script; }

    /**
     * Get key name for this state type.
     * @return  Key name.
     */
    public String getKey() {
        return key;
    }

    /**
     * Kryo serialization of this type always throws. FurnitureItemState writes only the key and
     * resolves the type through the loader on read.
     */
    @Override
    public void read(Kryo kryo, Input input) {
        throw new RuntimeException(getClass().getName() + " default Kryo read method is disabled!");
    }

    @Override
    public void write(Kryo kryo, Output output) {
        throw new RuntimeException(getClass().getName() + " default Kryo write method is disabled!");
    }
}
