package app.pool;

import androidx.core.util.Pools;

public class SynchronizedPool<T> extends Pools.SimplePool<T> {

    /**
     * A private lock, so outside code cannot hold it; acquire and release run one at a time.
     */
    private final Object lock = new Object();

    public SynchronizedPool(int size) {
        super(size);
    }

    @Override
    public T acquire() {
        T t;
        synchronized (this.lock) {
            t = (T) super.acquire();
        }
        return t;
    }

    @Override
    public boolean release(T t) {
        boolean released;
        synchronized (this.lock) {
            released = super.release(t);
        }
        return released;
    }
}
