/*
 * Keeps at most one mapped SharedMemory region behind a single ReentrantLock.
 * createSharedMemoryV27 replaces any existing region, and freeSharedMemory releases it, both while
 * holding the lock. A writer calls acquireSharedMemoryLock, fills the returned pack's buffer while
 * it keeps the lock, then calls releaseSharedMemoryLock. Replacing or freeing the region from
 * another thread waits until then. The static helpers wrap a new or given SharedMemory in a
 * SharedMemoryPack, which maps it read-write on construction.
 */
package com.lanlefen.common;

import android.annotation.TargetApi;
import android.os.SharedMemory;
import android.system.ErrnoException;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The shared memory that carries frames to the algorithm service, guarded by one lock.
 */
@TargetApi(27)
public class Datagram {
    private final ReentrantLock mLock = new ReentrantLock();
    private SharedMemoryPack mPack;

    public void createSharedMemoryV27(int size) {
        mLock.lock();
        try {
            // Unmapping and closing the old region first means a second call leaves only the new
            // mapping behind.
            if (mPack != null) {
                mPack.release();
            }
            mPack = createTempSharedMemory("datagram", size);
        } finally {
            mLock.unlock();
        }
    }

    public void freeSharedMemory() {
        mLock.lock();
        try {
            if (mPack != null) {
                mPack.release();
                mPack = null;
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Takes the lock and returns the pack with its buffer rewound. With no pack it returns null
     * and holds no lock.
     */
    public SharedMemoryPack acquireSharedMemoryLock() {
        // The lock is taken before the null check, so another thread cannot free or replace mPack
        // between the check and the return.
        mLock.lock();
        if (mPack == null) {
            mLock.unlock();
            return null;
        }
        mPack.mSharedMemBuffer.rewind();
        return mPack;
    }

    public void releaseSharedMemoryLock() {
        // A call made after acquire returned null, or with no acquire at all, does nothing instead
        // of throwing IllegalMonitorStateException.
        if (mLock.isHeldByCurrentThread()) {
            mLock.unlock();
        }
    }

    public static SharedMemoryPack createTempSharedMemory(String name, int size) {
        try {
            return new SharedMemoryPack(SharedMemory.create(name, size));
        } catch (ErrnoException e) {
            throw new IllegalStateException("can not create shared memory " + name, e);
        }
    }

    public static SharedMemoryPack createSharedMemoryPack(SharedMemory sharedMemory) {
        return new SharedMemoryPack(sharedMemory);
    }

    public static class SharedMemoryPack {
        public SharedMemory mSharedMem;
        public ByteBuffer mSharedMemBuffer;

        public SharedMemoryPack(SharedMemory sharedMemory) {
            mSharedMem = sharedMemory;
            try {
                mSharedMemBuffer = sharedMemory.mapReadWrite();
            } catch (ErrnoException e) {
                throw new IllegalStateException("can not map shared memory", e);
            }
        }

        public void filledSharedMemory(byte[] data) {
            // Writes start at index 0, and the final rewind leaves position 0 for readers; data
            // longer than the region throws BufferOverflowException.
            mSharedMemBuffer.rewind();
            mSharedMemBuffer.put(data);
            mSharedMemBuffer.rewind();
        }

        public void release() {
            SharedMemory.unmap(mSharedMemBuffer);
            mSharedMem.close();
        }
    }
}
