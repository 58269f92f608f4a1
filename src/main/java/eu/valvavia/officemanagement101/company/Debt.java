/*
 * A Finance entry that also carries an optional deadline in game time. The constructors and
 * setDeadline store a new GameDateTime built from the argument, and null leaves the debt without a
 * deadline. Serialization writes the base Finance fields first and the deadline after them, so
 * read has to consume them in the same order.
 */
package eu.valvavia.officemanagement101.company;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.datetime.GameDateTime;

public class Debt extends Finance {
    
    /**
     * Null means the debt has no deadline, which is exactly what hasDeadline tests.
     */
    GameDateTime deadline;
    
    public Debt() {
        super();
    }
    
    public Debt(FinanceCategory category, FinanceObject obj, float wage, float pay, GameDateTime deadline) {
        // The amount defaults to 1, as in Finance's four-argument constructor.
        this(category, obj, wage, pay, 1, deadline);
    }

    public Debt(FinanceCategory category, FinanceObject relatedObject, float wage, float pay, int amount, GameDateTime deadline) {
        super(category, relatedObject, wage, pay, amount);
        
        if (deadline != null) {
            this.deadline = new GameDateTime(deadline);
        } else {
            this.deadline = null;
        }
    }
    
    public Debt(Finance other, GameDateTime deadline) {
        // The source's plus and minus arrive here as wage and pay, so the copy keeps income and
        // cost in the same places.
        this(other.getCategory(), other.getRelatedObject(), other.getPlus(), other.getMinus(), other.getAmount(), deadline);
        // Keep the source's recorded type rather than the related object's class
        this.relatedObjectType = other.getRelatedObjectType();
    }
    
    public void setDeadline(GameDateTime deadline) {
        if (deadline != null) {
            this.deadline = new GameDateTime(deadline);
        } else {
            this.deadline = null;
        }
    }
    
    public GameDateTime getDeadline() {
        return deadline;
    }
    
    public boolean hasDeadline() {
        return deadline != null;
    }

    @Override
    public void write(Kryo kryo, Output output) {
        super.write(kryo, output);

        // writeObjectOrNull also records a missing deadline, which is what lets readObjectOrNull
        // in read return null for it.
        kryo.writeObjectOrNull(output, deadline, GameDateTime.class);
    }

    @Override
    public void read(Kryo kryo, Input input) {
        super.read(kryo, input);

        deadline = kryo.readObjectOrNull(input, GameDateTime.class);
    }
}
