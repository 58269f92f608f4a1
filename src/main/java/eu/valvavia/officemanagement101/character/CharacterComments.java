/*
 * Keeps at most one comment per category for a character, in a map keyed by category. add builds
 * each comment's text key from the category, its priority band and a random variant. update lowers
 * priorities over time and drops comments that reach zero. The hasNegative methods test whether
 * any negative comment sits above a band edge, and toString joins the translated texts. write
 * stores a count followed by category and comment pairs, and read reads them back in that order.
 */
package eu.valvavia.officemanagement101.character;

import com.badlogic.gdx.math.MathUtils;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.ObjectMap;

import java.util.Locale;

public class CharacterComments implements KryoSerializable {

    private ObjectMap<String, CharacterComment> comments;


    public CharacterComments() {
        this.comments = new ObjectMap<String, CharacterComment>();
    }


    /**
     * Passes 30, which getPriorityString places in the LOW band.
     */
    public CharacterComment addLowPriority(String category) {
        return add(category, CharacterComment.CHARACTER_COMMENT_PRIORITY_LOW);
    }

    /**
     * 65 is not above the normal edge, so this comment lands in the NORMAL band.
     */
    public CharacterComment addNormalPriority(String category) {
        return add(category, CharacterComment.CHARACTER_COMMENT_PRIORITY_NORMAL);
    }

    public CharacterComment addHighPriority(String category) {
        return add(category, CharacterComment.CHARACTER_COMMENT_PRIORITY_HIGH);
    }

    public CharacterComment add(String category, float priority) {
        // An existing comment in the same band only gets the new priority and keeps its text. A
        // band change replaces it with a new text key, and a priority of zero or less deletes it.
        if (comments.containsKey(category)) {
            if (priority <= 0) {
                comments.remove(category);
                return null;
            } else {
                CharacterComment comment = comments.get(category);
                if (getPriorityString(priority).equals(getPriorityString(comment.getPriority()))) {
                    comment.setPriority(priority);
                    return comment;
                } else {
                    comments.remove(category);
                }
            }

        }
        if (priority > 0) {
            // Example: category "noise" with priority 80 gives CHARACTER_COMMENT_NOISE_HIGH_1 or
            // _2. Locale.ROOT keeps the upper-casing the same whatever the default locale is.
            String text = "CHARACTER_COMMENT_" + category.toUpperCase(Locale.ROOT) + "_" + getPriorityString(priority) + "_"
                    + MathUtils.random(1, 2);
            CharacterComment comment = new CharacterComment(category, text, priority);
            comments.put(category, comment);
            return comment;
        }
        // A priority of zero or less for a missing category adds nothing.
        return null;
    }

    public CharacterComment get(String category) {
        if (comments.containsKey(category)) {
            return comments.get(category);
        }

        return null;
    }

    /**
     * Above 65 means the HIGH band; the normal and low checks below also match higher bands, since
     * they test only the lower edge.
     */
    public boolean hasNegativeHighPriorityComments() {
        for (String category : comments.keys()) {
            CharacterComment comment = comments.get(category);
            if (comment.getType() == CharacterComment.CHARACTER_COMMENT_TYPE_NEGATIVE) {
                if (comment.getPriority() > CharacterComment.CHARACTER_COMMENT_PRIORITY_NORMAL) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasNegativeNormalPriorityComments() {
        for (String category : comments.keys()) {
            CharacterComment comment = comments.get(category);
            if (comment.getType() == CharacterComment.CHARACTER_COMMENT_TYPE_NEGATIVE) {
                if (comment.getPriority() > CharacterComment.CHARACTER_COMMENT_PRIORITY_LOW) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasNegativeLowPriorityComments() {
        for (String category : comments.keys()) {
            CharacterComment comment = comments.get(category);
            if (comment.getType() == CharacterComment.CHARACTER_COMMENT_TYPE_NEGATIVE) {
                if (comment.getPriority() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A missing category reads as priority 0.
     */
    public float getPriority(String category) {
        CharacterComment comment = comments.get(category);
        if (comment != null) {
            return comment.getPriority();
        }

        return 0;
    }

    public void remove(String category) {
        if (comments.containsKey(category)) {
            comments.remove(category);
        }
    }

    public void removeAll() {
        comments.clear();
    }


    public void update(float delta) {
        // Removes entries through the key iterator so they can be dropped while the loop runs over
        // the map. Each call takes delta / 0.75 off, so a priority of 100 reaches 0 once the
        // deltas add up to 75.
        ObjectMap.Keys<String> keys = comments.keys();
        while (keys.hasNext()) {
            String category = keys.next();
            CharacterComment comment = comments.get(category);
            comment.subPriority(delta / 0.75f);
            if (comment.getPriority() <= 0) {
                keys.remove();
            }
        }
    }

    /**
     * Each test needs a value strictly above the edge: 80 gives HIGH, 65 gives NORMAL and 30 gives
     * LOW.
     */
    public static String getPriorityString(float priority) {
        if (priority > CharacterComment.CHARACTER_COMMENT_PRIORITY_NORMAL) {
            return "HIGH";
        } else if (priority > CharacterComment.CHARACTER_COMMENT_PRIORITY_LOW) {
            return "NORMAL";
        } else {
            return "LOW";
        }
    }


    @Override
    public String toString() {
        // Joins the texts with single spaces, in the map's iteration order.
        String text = "";
        for (String category : comments.keys()) {
            if (!text.equals("")) {
                text+= " ";
            }

            text += comments.get(category).toString();
        }

        return text;
    }


    @Override
    public void write(Kryo kryo, Output output) {
        // Writes the count first so read knows how many category and comment pairs follow.
        output.writeInt(comments.size);
        for (String category : comments.keys()) {
            output.writeString(category);
            kryo.writeObject(output, comments.get(category));
        }
    }

    @Override
    public void read(Kryo kryo, Input input) {
        // Starts from a new map, so any comments held before loading are discarded.
        comments = new ObjectMap<>();
        int objectMapSize = input.readInt();
        for (int i = 0; i < objectMapSize; i++) {
            String category = input.readString();
            CharacterComment comment = kryo.readObject(input, CharacterComment.class);
            comments.put(category, comment);
        }
    }

}
