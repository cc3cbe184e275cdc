package com.lanlefen.common.camera;

import java.nio.ByteBuffer;

/**
 * One extracted camera frame with its timestamp and exposure time.
 */
public class ImageData {
    public ByteBuffer mImageData;
    public long mTimeStamp;
    public long mExposureTime;

    public void allocateDirect(int size) {
        mImageData = ByteBuffer.allocateDirect(size);
    }

    public void get(byte[] dst, int offset, int length) {
        ByteBuffer buffer = mImageData.duplicate();
        buffer.rewind();
        buffer.get(dst, offset, length);
    }
}
