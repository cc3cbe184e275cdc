/*
 * Tests AlgorithmResultCache, which keeps copies of results keyed by timestamp in a fixed number
 * of slots. A write past the slot count overwrites the oldest slot. A slot too small for a result
 * grows. resetResultCache empties the cache and stops copying until setResultCacheState(true) is
 * called.
 */
package com.lanlefen.common.sdkclient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AlgorithmResultCacheTest {
    private static ByteBuffer result(int size, int value) {
        return ByteBuffer.allocate(size).putInt(0, value);
    }

    @Test
    public void ringWrapsOverTheOldestResult() {
        AlgorithmResultCache cache = new AlgorithmResultCache(2, 8);
        cache.copyResult(result(8, 1), 10);
        cache.copyResult(result(8, 2), 20);
        cache.copyResult(result(8, 3), 30);
        // With 2 slots, the third copy has overwritten the result for timestamp 10.
        assertNull(cache.getResult(10));
        assertEquals(2, cache.getResult(20).getInt());
        assertEquals(3, cache.getResult(30).getInt());
    }

    @Test
    public void tooSmallSlotGrows() {
        AlgorithmResultCache cache = new AlgorithmResultCache(1, 8);
        ByteBuffer large = result(16, 5).putInt(12, 6);
        cache.copyResult(large, 10);
        ByteBuffer cached = cache.getResult(10);
        // An 8-byte slot that receives 16 bytes grows to 32 bytes and keeps the data at both ends
        // of the result.
        assertEquals(32, cached.capacity());
        assertEquals(5, cached.getInt(0));
        assertEquals(6, cached.getInt(12));
    }

    @Test
    public void resetStopsCopyingUntilReEnabled() {
        AlgorithmResultCache cache = new AlgorithmResultCache(2, 8);
        cache.copyResult(result(8, 1), 10);
        cache.resetResultCache();
        assertNull(cache.getResult(10));
        cache.copyResult(result(8, 2), 20);
        // A copy made after a reset is dropped, not stored.
        assertNull(cache.getResult(20));
        cache.setResultCacheState(true);
        cache.copyResult(result(8, 2), 20);
        assertEquals(2, cache.getResult(20).getInt());
    }
}
