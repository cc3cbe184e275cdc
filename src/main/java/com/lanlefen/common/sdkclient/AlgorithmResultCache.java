/*
 * Keeps a fixed ring of direct buffers that hold copies of algorithm results tagged with
 * timestamps, so a result can be found later by its frame's timestamp. copyResult writes into the
 * slot at mCurIndex and moves the index on modulo the ring size, overwriting the oldest entry.
 * getResult scans every slot for a matching timestamp. mState gates writes, and resetResultCache
 * clears timestamps and turns writing off.
 */
package com.lanlefen.common.sdkclient;

import com.lanlefen.common.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AlgorithmResultCache {
    private static class ResultBuffer {
        public ByteBuffer mResult;
        public long mTimestamp;

        public ResultBuffer(int size, long timestamp) {
            mResult = ByteBuffer.allocateDirect(size);
            mTimestamp = timestamp;
        }
    }

    private ArrayList<ResultBuffer> mResultCacheList = new ArrayList<ResultBuffer>();
    private int mCurIndex = 0;
    private boolean mState = true;

    public AlgorithmResultCache(int maxCacheSize, int elemSize) {
        for (int i = 0; i < maxCacheSize; ++i) {
            mResultCacheList.add(new ResultBuffer(elemSize, 0));
        }
    }

    public void copyResult(ByteBuffer result, long timestamp) {
        if (mState) {
            ResultBuffer buffer = mResultCacheList.get(mCurIndex);
            // An oversized result replaces the slot with one twice its capacity, e.g. a 1000-byte
            // result landing in a 512-byte slot gets a 2000-byte slot.
            if (buffer.mResult.capacity() < result.capacity()) {
                Util.LOGI("result buffer is too large");
                mResultCacheList.remove(mCurIndex);
                mResultCacheList.add(mCurIndex, new ResultBuffer(result.capacity() * 2, 0));
                buffer = mResultCacheList.get(mCurIndex);
            }
            // The slot takes the source's byte order, so multi-byte values read back the same way.
            buffer.mResult.order(result.order());
            buffer.mTimestamp = timestamp;
            Util.copyBuffer(buffer.mResult, 0, result, 0, result.capacity());
            // With 4 slots the index runs 0, 1, 2, 3, 0.
            mCurIndex++;
            mCurIndex %= mResultCacheList.size();
        }

    }

    public ByteBuffer getResult(long timestamp) {
        for (ResultBuffer buffer : mResultCacheList) {
            if (buffer.mTimestamp == timestamp) {
                // Rewound so the caller reads from the start; the returned buffer is the cache's
                // own slot, and a later write can overwrite it once the ring wraps.
                buffer.mResult.rewind();
                return buffer.mResult;
            }
        }
        return null;
    }

    public void setResultCacheState(boolean state) {
        mState = state;
    }

    public void resetResultCache() {
        // Writing stays off after a reset until setResultCacheState(true) is called.
        mCurIndex = 0;
        mState = false;
        for (ResultBuffer buffer : mResultCacheList) {
            buffer.mTimestamp = 0;
        }
    }
}
