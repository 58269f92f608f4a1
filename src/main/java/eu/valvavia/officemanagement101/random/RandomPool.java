package eu.valvavia.officemanagement101.random;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.Random;

/**
 * Used for fair randomization of discrete objects over time. Not intended to be used for continuous randomization,
 * use {@link com.badlogic.gdx.math.RandomXS128} instead.
 */
public class RandomPool<E> implements KryoSerializable {

    private Array<E> pool;
    private Long seed;
    private Class<E> poolClass;

    public RandomPool() {
    }

    public RandomPool(Class<E> poolClass) {
        this(poolClass, null);
    }

    public RandomPool(Class<E> poolClass, Long seed) {
        this.poolClass = poolClass;
        this.pool = new Array<E>(poolClass);
        if (seed != null) {
            // With a null seed one is drawn at random, so seed is always set here. Only the no-arg
            // constructor leaves it null until read.
            this.seed = new Long(seed);
        }
        else {
            this.seed = new Random().nextLong();
        }
    }

    public void addToPool(E object) {
        pool.add(object);
    }

    /**
     * Checks if more items are left in a current queue.
     */
    public boolean hasNext() {
        return pool.size > 0;
    }

    /**
     * Gets object from pool and removes it.
     */
    public E getNext() {
        // Takes the last item. Check hasNext first, and call randomizeOrder beforehand if the
        // order should be random.
        return pool.pop();
    }

    /**
     * Randomizes pool order. Only changes order of the current pool.
     */
    public void randomizeOrder() {
        if (seed != null) {
            // shuffle draws from the shared MathUtils generator, so seeding it first repeats the
            // same order for the same seed and pool contents.
            MathUtils.random.setSeed(seed);
        }
        pool.shuffle();
        // Reseed the shared generator so later random calls aren't deterministic too
        if (seed != null) {
            MathUtils.random.setSeed(new Random().nextLong());
        }
    }

    /**
     * Removes all items from pool, essentially clearing the pool without clearing remaining seed.
     */
    public void clear() {
        pool.clear();
    }

    @Override
    public void write(Kryo kryo, Output output) {
        // Field order here must match read exactly.
        kryo.writeObjectOrNull(output, seed, Long.class);
        kryo.writeObject(output, poolClass);
        output.writeInt(pool.size);
        for (int i = 0; i < pool.size; i++) {
            kryo.writeObject(output, pool.get(i));
        }
    }

    @Override
    public void read(Kryo kryo, Input input) {
        seed = kryo.readObjectOrNull(input, Long.class);
        // The pool is rebuilt with the stored element class so items are read back as that type.
        poolClass = kryo.readObject(input, Class.class);
        this.pool = new Array<E>(poolClass);
        int poolSize = input.readInt();
        for (int i = 0; i < poolSize; i++) {
            pool.add(kryo.readObject(input, poolClass));
        }
    }
}
