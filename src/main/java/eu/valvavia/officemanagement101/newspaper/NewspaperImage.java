/*
 * Holds one newspaper image reference as a type and an id, which Newspaper.getImages resolves
 * later; both strings are written and read in that order.
 */
package eu.valvavia.officemanagement101.newspaper;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.saving.SaveLoad;

public class NewspaperImage implements KryoSerializable {
    private String type;
    private String id;

    public NewspaperImage() {

    }

    public NewspaperImage(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }



    public void write(Kryo kryo, Output output) {
        output.writeString(type);
        output.writeString(id);
    }

    /**
     * For saves older than version 804, ids starting with images/ are moved under
     * data/newspaper/images/; replace changes every occurrence of that text, not only the prefix.
     */
    public void read(Kryo kryo, Input input) {
        type = input.readString();
        id = input.readString();
        if (SaveLoad.getVersion() < 804) {
            if (id.startsWith("images/")) {
                id = id.replace("images/", "data/newspaper/images/");
            }
        }
    }
}
