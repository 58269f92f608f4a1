package eu.valvavia.officemanagement101.ai;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

/**
 * Character's AI state type.
 */
public class CharacterStateType implements KryoSerializable {
    private String key;
    private String script;
    /**
     * The loader gives minLiking 50 and maxLiking 100 when the preset omits them.
     */
    private int minLiking;
    private int maxLiking;

    /**
     * Create a new type.
     * @param key   The internal type name.
     * @param script    Name of the script.
     * @param minLiking Minimum threshold of liking a type.
     * @param maxLiking Maximum capped liking.
     */
    public CharacterStateType(String key, String script, int minLiking, int maxLiking) {
        this.key = key;
        this.script = script;
        this.minLiking = minLiking;
        this.maxLiking = maxLiking;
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
     * Get minimum threshold of liking a type.
     * @return  Min threshold.
     */
    public int getMinLiking() {
        return minLiking;
    }

    /**
     * Get maximum capped liking of this type.
     * @return  Max weight.
     */
    public int getMaxLiking() {
        return maxLiking;
    }

    /**
     * Kryo serialization of this type always throws. CharacterState saves only the key and looks
     * the type up again on read, so saved states share the loaded instance.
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
