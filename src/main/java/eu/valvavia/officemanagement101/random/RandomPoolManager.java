/*
 * Keeps named RandomPool instances in a static map, creating a pool on the first use of a key and
 * adding objects to it.
 */
package eu.valvavia.officemanagement101.random;

import com.esotericsoftware.kryo.util.ObjectMap;

public final class RandomPoolManager {

    private static ObjectMap<String, RandomPool> pools;

    /**
     * The static map is assigned only here, so addToPool needs an instance to be created first,
     * and each new instance discards the existing pools.
     */
    public RandomPoolManager() {
        pools = new ObjectMap<String, RandomPool>();
    }

    public static void addToPool(String poolKey, Object object, Class<Object> objectClass) {
        if (!pools.containsKey(poolKey)) {
            pools.put(poolKey, new RandomPool<Object>(objectClass));
        }
        pools.get(poolKey).addToPool(object);
    }
}
