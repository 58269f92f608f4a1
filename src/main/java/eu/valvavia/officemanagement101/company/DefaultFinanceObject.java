/*
 * A plain finance object that holds an id and a translation key for its name, and is saved by Kryo
 * as two strings.
 */
package eu.valvavia.officemanagement101.company;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.i18n.T;

public class DefaultFinanceObject implements FinanceObject, KryoSerializable {
    private String id;
    private String name;
    
    /**
     * Kryo creates the instance through this no-argument constructor before it calls read.
     */
    public DefaultFinanceObject() {}

    public DefaultFinanceObject(String id, String name) {
        this.id = id;
        this.name = name;
    }
    
    @Override
    public String getFinanceId() {
        return id;
    }

    @Override
    public String getFinanceName() {
        // The stored name is passed through T on each call, so the result follows the current
        // language.
        return T.get(name);
    }

    @Override
    public void write(Kryo kryo, Output output) {
        // The id is written before the name, and read takes them back in that order.
        output.writeString(id);
        output.writeString(name);
    }

    @Override
    public void read(Kryo kryo, Input input) {
        id = input.readString();
        name = input.readString();
    }
}
