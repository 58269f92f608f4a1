/*
 * Holds one comment about a character: a category, a text key that toString translates through T,
 * a priority and a type code. The constructors and setters clamp priority to the range 0–100, and
 * Kryo write and read keep the same field order.
 */
package eu.valvavia.officemanagement101.character;

import com.badlogic.gdx.math.MathUtils;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.i18n.T;

public class CharacterComment implements KryoSerializable {

    public static final int CHARACTER_COMMENT_TYPE_NEUTRAL  = 0;
    public static final int CHARACTER_COMMENT_TYPE_POSITIVE = 1;
    public static final int CHARACTER_COMMENT_TYPE_NEGATIVE = 2;

    /**
     * Band edges used by CharacterComments: a priority above 65 counts as high, above 30 as
     * normal, and anything else as low.
     */
    public static final float CHARACTER_COMMENT_PRIORITY_LOW = 30f;
    public static final float CHARACTER_COMMENT_PRIORITY_NORMAL = 65f;
    public static final float CHARACTER_COMMENT_PRIORITY_HIGH = 100f;

    private String category;
    private String text;
    private float priority;
    private int type; // 0 - neutral, 1 - positive, 2 - negative


    /**
     * Leaves every field unset until read fills it in when the comment is loaded.
     */
    public CharacterComment() {}

    public CharacterComment(String category, String text) {
        this(category, text, CHARACTER_COMMENT_PRIORITY_LOW);
    }

    public CharacterComment(String category, String text, float priority) {
        this.category = category;
        this.text = text;
        this.priority = MathUtils.clamp(priority, 0f, 100f);
        this.type = CHARACTER_COMMENT_TYPE_NEGATIVE;
    }


    public String getCategory() {
        return category;
    }

    public float getPriority() {
        return priority;
    }

    public float setPriority(float priority) {
        this.priority = MathUtils.clamp(priority, 0f, 100f);
        return this.priority;
    }

    /**
     * Clamps at 0, so subtracting 40 from 30 leaves 0, not -10; the new value is returned.
     */
    public float subPriority(float value) {
        this.priority = MathUtils.clamp(this.priority - value, 0f, 100f);
        return this.priority;
    }


    public int getType() {
        return type;
    }


    @Override
    public String toString() {
        return T.get(text);
    }


    @Override
    public void write(Kryo kryo, Output output) {
        output.writeString(category);
        output.writeString(text);
        output.writeFloat(priority);
        output.writeInt(type);
    }

    @Override
    public void read(Kryo kryo, Input input) {
        category = input.readString();
        text = input.readString();
        priority = input.readFloat();
        type = input.readInt();
    }

}
