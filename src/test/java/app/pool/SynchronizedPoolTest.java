/*
 * Checks SynchronizedPool with room for one object: an empty pool acquires null, the first release
 * is kept and a second is refused, and acquire then returns the same instance once before the pool
 * is empty again.
 */
package app.pool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SynchronizedPoolTest {
    @Test
    public void thePoolReturnsWhatWasReleasedUpToItsSize() {
        SynchronizedPool<Object> pool = new SynchronizedPool<>(1);
        Object first = new Object();
        assertNull(pool.acquire());
        assertTrue(pool.release(first));
        assertFalse(pool.release(new Object()));
        assertSame(first, pool.acquire());
        assertNull(pool.acquire());
    }
}
