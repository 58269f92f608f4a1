/*
 * Records one finance entry: a category, income (plus), cost (minus), a count, the game time it
 * was created and the object it concerns. The total is plus minus minus, and the string getters
 * format values as whole dollar amounts in the current locale. The related object's class is
 * recorded with it so that write can save the class's Kryo registration id. read rebuilds the
 * entry around a TemporaryFinanceObject that carries that type, id and name instead of the
 * original object. write and read have to keep the same field order.
 */
package eu.valvavia.officemanagement101.company;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.Registration;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.i18n.T;

import java.text.NumberFormat;

public class Finance implements KryoSerializable {
    
    protected FinanceCategory category;
    protected float plus;
    protected float minus;
    protected int amount;
    protected GameDateTime date;
    protected FinanceObject relatedObject;
    
    /**
     * Set whenever the related object is set, and turned into a Kryo registration id by write.
     */
    protected Class<?> relatedObjectType;
    
    public Finance() {
    }
    
    public Finance(FinanceCategory category, FinanceObject relatedObject, float plus, float minus) {
        this(category, relatedObject, plus, minus, 1);
    }
    
    public Finance(FinanceCategory category, FinanceObject relatedObject, float plus, float minus, int amount) {
        this.category = category;
        this.relatedObject = relatedObject;
        // relatedObject must not be null, because its class is taken here.
        this.relatedObjectType = relatedObject.getClass();
        this.plus = plus;
        this.minus = minus;
        this.amount = amount;
        // Stamps the entry with a new GameDateTime built from the current game clock.
        this.date = new GameDateTime(MainDateTime.dateTime);
    }
    
    public String getId() {
        return relatedObject.getFinanceId();
    }
    
    public String getName() {
        return relatedObject.getFinanceName();
    }
    
    @Override
    public String toString() {
        return relatedObject.getFinanceName();
    }
    
    public float getPlus() {
        return plus;
    }
    
    public String getPlusString() {
        // Integer formatting drops fractions, so in an English locale 1234.7 shows as "$1,235".
        NumberFormat fmt = NumberFormat.getIntegerInstance(T.getLocale());
        
        return "$" + fmt.format(getPlus());
    }
    
    public float addPlus(float plus) {
        this.plus += plus;
        
        return this.plus;
    }
    
    public float getMinus() {
        return minus;
    }
    
    public String getMinusString() {
        NumberFormat fmt = NumberFormat.getIntegerInstance(T.getLocale());
        float minus = getMinus();
        
        // A positive cost is shown negated, so a minus of 250 reads "$-250". Zero and negative
        // values are formatted unchanged.
        if (minus > 0) {
            return "$" + fmt.format(-minus);
        } else {
            return "$" + fmt.format(minus);
        }
    }
    
    public float addMinus(float minus) {
        this.minus += minus;
        
        return this.minus;
    }
    
    public float getTotal() {
        // With plus 500 and minus 200 the total is 300. A negative total means costs exceed
        // income.
        return plus - minus;
    }
    
    public String getTotalString() {
        NumberFormat fmt = NumberFormat.getIntegerInstance(T.getLocale());
        
        return "$" + fmt.format(getTotal());
    }
    
    public int getAmount() {
        return amount;
    }
    
    public String getAmountString() {
        return category.getAmountPrefix() + category.getAmountString(getAmount()) + category.getAmountSuffix();
    }
    
    public int addAmount(int amount) {
        this.amount += amount;
        
        return this.amount;
    }

    public void setDate(GameDateTime t) {
        // Stores the given instance as it is, whereas the constructor builds a new one.
        this.date = t;
    }
    
    public GameDateTime getDate() {
        return date;
    }

    public FinanceObject getRelatedObject() {
        return relatedObject;
    }

    public void setRelatedObject(FinanceObject relatedObject) {
        this.relatedObject = relatedObject;
        this.relatedObjectType = relatedObject.getClass();
    }
    
    public FinanceCategory getCategory() {
        return category;
    }

    public Class<?> getRelatedObjectType() {
        return relatedObjectType;
    }

    @Override
    public void write(Kryo kryo, Output output) {
        // The category is saved by its ordinal, so reordering the FinanceCategory constants
        // changes what older saves decode to.
        output.writeInt(category.ordinal());
        output.writeFloat(plus);
        output.writeFloat(minus);
        output.writeInt(amount);
        
        kryo.writeObject(output, date);
        
        Registration registration = kryo.getRegistration(relatedObjectType);
        
        output.writeInt(registration.getId());
        // Only the related object's id and name are saved, not the object itself.
        output.writeString(relatedObject.getFinanceId());
        output.writeString(relatedObject.getFinanceName());
    }

    @Override
    public void read(Kryo kryo, Input input) {
        int categoryOrdinal = input.readInt();
        
        // An ordinal outside the enum falls back to OTHER instead of throwing.
        if (categoryOrdinal >= 0 && categoryOrdinal < FinanceCategory.values().length) {
            category = FinanceCategory.values()[categoryOrdinal];
        } else {
            category = FinanceCategory.OTHER;
        }
        
        plus = input.readFloat();
        minus = input.readFloat();
        amount = input.readInt();
        
        date = kryo.readObject(input, GameDateTime.class);
        
        relatedObjectType = FinanceObject.class;
        
        int regId = input.readInt();
        // A registration id of -1 is mapped to DefaultFinanceObject.
        if (regId != -1) {
            Registration registration = kryo.getRegistration(regId);
            relatedObjectType = registration.getType();
        } else {
            relatedObjectType = DefaultFinanceObject.class;
        }
        
        String id = input.readString();
        String name = input.readString();
        // After reading, the entry refers to a TemporaryFinanceObject holding the recorded type,
        // id and name, not to the object it referred to when it was written.
        relatedObject = new TemporaryFinanceObject(relatedObjectType, id, name);
    }
}
