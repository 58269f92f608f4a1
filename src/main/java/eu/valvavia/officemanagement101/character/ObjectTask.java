/*
 * Represents one character action as an integer kind plus free-form parameters, and passes its
 * lifecycle events to registered listeners. Code that holds the task calls start, finish or fail,
 * and each call notifies the listeners in the order they were added. Kryo serialization writes the
 * id, the parameter array and the listeners, and read restores them in the same order.
 */
package eu.valvavia.officemanagement101.character;

import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.listener.ObjectTaskListener;

import java.util.Iterator;

public class ObjectTask implements KryoSerializable
{
    public static final int TASK_STAND = 0;
    public static final int TASK_IDLE = 1;
    public static final int TASK_MOVE_TO = 2;
    public static final int TASK_WORK = 3;
    
    public int id;
    public Object[] parameters;
    
    protected Array<ObjectTaskListener> listeners;
    
    /**
     * Leaves listeners unset. Kryo uses this constructor and read then fills in every field, so
     * addListener and the notify methods must not be called on such an instance before read.
     */
    public ObjectTask()
    {
        
    }
    
    public ObjectTask(int id, Object... parameters)
    {
        this.listeners = new Array<ObjectTaskListener>();
        
        this.id = id;
        
        this.parameters = parameters;
        
        // When the only argument is itself an array, its elements become the parameters. For
        // example, new ObjectTask(2, (Object) new Object[]{a, b}) stores {a, b} rather than a
        // one-element array.
        if (parameters.length == 1 && parameters[0] instanceof Object[])
        {
            this.parameters = (Object[])parameters[0];
        }
    }
    
    public void addListener(ObjectTaskListener listener)
    {
        this.listeners.add(listener);
    }
    
    public void start()
    {
        for (Iterator<ObjectTaskListener> iter = this.listeners.iterator(); iter.hasNext();)
        {
            ObjectTaskListener listener = iter.next();
            
            listener.started(this);
        }
    }
    
    public void finish()
    {
        for (Iterator<ObjectTaskListener> iter = this.listeners.iterator(); iter.hasNext();)
        {
            ObjectTaskListener listener = iter.next();
            
            listener.finished(this);
        }
    }
    
    public void fail()
    {
        for (Iterator<ObjectTaskListener> iter = this.listeners.iterator(); iter.hasNext();)
        {
            ObjectTaskListener listener = iter.next();
            
            listener.failed(this);
        }
    }
    
    @Override
    public void write(Kryo kryo, Output output)
    {
        output.writeInt(this.id);
        kryo.writeObject(output, this.parameters);
        
        // The listener count is written before the listeners so read knows how many objects to
        // consume. write and read must keep the same field order.
        output.writeInt(this.listeners.size);
        
        for (int i = 0; i < this.listeners.size; i++)
        {
            kryo.writeObject(output, this.listeners.get(i));
        }
    }
    
    @Override
    public void read(Kryo kryo, Input input)
    {
        this.id = input.readInt();
        this.parameters = kryo.readObject(input, Object[].class);
        
        this.listeners = new Array<ObjectTaskListener>();
        
        int size = input.readInt();
        
        for (int i = 0; i < size; i++)
        {
            this.listeners.add(kryo.readObject(input, ObjectTaskListener.class));
        }
    }
}
