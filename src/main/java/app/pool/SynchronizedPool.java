/*
 * Makes a fixed-capacity object pool thread-safe by running each acquire and release of the base
 * pool under one private lock.
 */
package app.pool;

import androidx.core.util.Pools;

public class SynchronizedPool<T> extends Pools.SimplePool<T> {

    /**
     * A private object rather than this, so outside code synchronizing on the pool instance cannot
     * contend with these calls.
     */
    private final Object lock = new Object();

    public SynchronizedPool(int size) {
        super(size);
    }

    @Override
    public T acquire() {
        T instance;
        synchronized (this.lock) {
            instance = super.acquire();
        }
        return instance;
    }

    @Override
    public boolean release(T instance) {
        boolean released;
        synchronized (this.lock) {
            released = super.release(instance);
        }
        return released;
    }
}
