/*
 * Drives one remote algorithm service through a bound client proxy, tracking its state as
 * initialized (1), running (2), paused (3) or destroyed (4). initAlgorithm sizes and registers a
 * shared-memory region, then sends the package name and the frame geometry; start, stop and
 * destroy each send a single command. For each frame, packFrameBuffer copies the image, timestamps
 * and IMU samples into that region under its lock. processFrame then asks the service to process
 * the frame and hands the reply, the copied image and its timestamp to native display code, so
 * packFrameBuffer must run first for the same frame.
 */
package com.lanlefen.common.sdkclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.system.OsConstants;

import com.lanlefen.common.CameraSource;
import com.lanlefen.common.Datagram;
import com.lanlefen.common.Util;
import com.lanlefen.common.camera.ImageData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class SingleAlgorithmAdapter extends ServiceAdapter {
    private static final int COMMAND_RESULT_OK = 0;
    private static final int COMMAND_SLAM_INIT_ALGORITHM = 0;
    private static final int COMMAND_SLAM_RESET_ALGORITHM = 1;
    private static final int COMMAND_SLAM_START_ALGORITHM = 2;
    private static final int COMMAND_SLAM_DESTROY_ALGORITHM = 3;
    private static final int COMMAND_SET_PACKAGE_NAME = 5;
    /**
     * Sent to the service only by initAlgorithm, so a "package_name" value set later takes effect
     * at the next init.
     */
    private String mPackageName = "unknown";
    /**
     * Byte size of the shared-memory region, computed by countTotalDataLength just before
     * initAlgorithm creates the region.
     */
    private int mDataLength = 0;
    /**
     * Copy of the latest frame, which processFrame passes to native display code after the service
     * answers.
     */
    private byte[] mImageBuffer;
    /**
     * Timestamp of the frame last written by packFrameBuffer, sent along with the result in
     * processFrame.
     */
    private long mCurImgTimestamp = 0L;

    public SingleAlgorithmAdapter(CameraSource cameraSource, long nativeClientHandler, Context context) {
        super(cameraSource, nativeClientHandler, context);
    }

    @TargetApi(24)
    private void countTotalDataLength() {
        // Mirrors packFrameBuffer's layout: an 8-byte header of two ints, the image, an 8-byte
        // timestamp, an 8-byte exposure time, a 4-byte IMU count and a fixed IMU area. For
        // example, a 460800-byte image gives 8+460800+8+8+4+14400 = 475228 bytes.
        mDataLength = 8 + mCameraSource.getProcessImageTotalLength() +
                8 +
                8 +
                4 +
                getMaxImuSize();
    }

    @TargetApi(24)
    private int getMaxImuSize() {
        // Fixed size of the IMU area. Each record takes 4 bytes of tag, 4 per value and 8 of
        // timestamp, so with three values per record (24 bytes) it holds 600 records.
        return 14400;
    }

    @Override
    public void setValue(String key, Object value) {
        switch (key) {
            case "package_name":
                // The cast throws ClassCastException for a non-String value; other keys are
                // ignored.
                mPackageName = (String)value;
                break;
        }
    }

    @Override
    @TargetApi(24)
    public int initAlgorithm() {
        if(mCameraSource == null || !mClientProxy.isServiceConnected()) {
            // Returns 2 when there is no camera or the service is not connected, 3 when a command
            // answers non-OK or throws, and 1 on success.
            return 2;
        }

        countTotalDataLength();

        // The region is created and handed to the service with read and write protection only when
        // Util.checkAndroidExceed(O) holds. The lock is taken so the buffer's byte order is set
        // before any frame is written.
        if(Util.checkAndroidExceed(Build.VERSION_CODES.O)) {
            mDatagram.createSharedMemoryV27(mDataLength);
            Datagram.SharedMemoryPack sharedMemoryPack = mDatagram.acquireSharedMemoryLock();
            sharedMemoryPack.mSharedMemBuffer.order(ByteOrder.BIG_ENDIAN);
            try {
                if(sharedMemoryPack.mSharedMem != null) {
                    mClientProxy.setupSharedMemory(sharedMemoryPack.mSharedMem, OsConstants.PROT_READ | OsConstants.PROT_WRITE);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mDatagram.releaseSharedMemoryLock();
        }
        // The payload is a 4-byte big-endian length followed by the UTF-8 bytes, so "unknown"
        // gives 4+7 = 11 bytes.
        int pkgLength = mPackageName.getBytes(Charset.forName("UTF-8")).length;
        ByteBuffer packageBuffer = ByteBuffer.allocate(4+pkgLength);
        packageBuffer.putInt(pkgLength);
        packageBuffer.put(mPackageName.getBytes(Charset.forName("UTF-8")));
        try {
            int ret = mClientProxy.sendCommand(COMMAND_SET_PACKAGE_NAME,packageBuffer.array());
            if(ret != COMMAND_RESULT_OK) {
                Util.LOGE("set package name failed: " + ret + ", " + mPackageName);
                return 3;
            }
        } catch (RemoteException e) {
            Util.LOGE("send command failed:5, " + mPackageName);
            return 3;
        }

        int w = mCameraSource.getProcessWidth();
        int h = mCameraSource.getProcessHeight();
        float fovh = mCameraSource.getFovH();

        // A 12-byte payload: width and height as ints, then the horizontal field of view as a
        // float, all in ByteBuffer's default big-endian order.
        ByteBuffer initBuffer = ByteBuffer.allocate(Integer.BYTES * 2 + Float.BYTES);
        initBuffer.putInt(w);
        initBuffer.putInt(h);
        initBuffer.putFloat(fovh);

        Util.timeStart();
        try {
            int ret = mClientProxy.sendCommand(COMMAND_SLAM_INIT_ALGORITHM, initBuffer.array());
            if(ret != COMMAND_RESULT_OK) {
                Util.LOGE("init algorithm failed: " + ret);
                return 3;
            }
        } catch (RemoteException e) {
            Util.LOGE("send command failed:0");
            return 3;
        }
        Util.timeEnd("pfm INIT_SLAM");
        // Frames start flowing only after both commands succeed; on any earlier failure the state
        // stays unchanged.
        mCameraSource.setImageReaderActive(true);
        mAlgorithmState = 1;
        return 1;
    }

    @Override
    public int stopAlgorithm() {
        if(mCameraSource == null || !mClientProxy.isServiceConnected()) {
            return 1;
        }
        byte[] fakeByte = new byte[1];
        // The state becomes paused (3) before the reset is sent, so startAlgorithm can resume even
        // if the reset answers non-OK or throws. Both cases still return 1.
        mAlgorithmState = 3;
        try {
            // The image reader is turned back on here, since packFrameBuffer turns it off for
            // every frame.
            mCameraSource.setImageReaderActive(true);
            int ret = mClientProxy.sendCommand(COMMAND_SLAM_RESET_ALGORITHM, fakeByte);
            if(ret != COMMAND_RESULT_OK) {
                Util.LOGE("reset algorithm failed:" + ret);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }

    @Override
    public int startAlgorithm() {
        if(!mClientProxy.isServiceConnected() || mCameraSource == null) {
            return 2;
        }
        // only start from the initialized (1) or paused (3) state
        if(mAlgorithmState != 1 && mAlgorithmState != 3) {
            return 2;
        }

        try {
            mCameraSource.setImageReaderActive(true);
            int ret = mClientProxy.sendCommand(COMMAND_SLAM_START_ALGORITHM, new byte[1]);
            if(ret != COMMAND_RESULT_OK) {
                Util.LOGE("start algorithm failed:" + ret);
                return 3;
            }
            // The state moves to running only on an OK answer; a RemoteException leaves it
            // unchanged but still returns 1.
            mAlgorithmState = 2;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }

    @Override
    public int destroyAlgorithm() {
        if(mCameraSource == null || !mClientProxy.isServiceConnected()) {
            return 1;
        }
        if(Util.checkAndroidExceed(Build.VERSION_CODES.O)) {
            // Shared memory is freed before the destroy command is sent, and the state becomes
            // destroyed (4) whatever the service answers.
            mDatagram.freeSharedMemory();
        }
        byte[] fakeByte = new byte[1];
        mAlgorithmState = 4;
        try {
            int ret = mClientProxy.sendCommand(COMMAND_SLAM_DESTROY_ALGORITHM, fakeByte);
            if(ret != COMMAND_RESULT_OK) {
                Util.LOGE("destroy algorithm failed:" + ret);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }

    private void createImagePreviewBuffer() {
        // The array is reallocated only when it is missing or the camera's total image size has
        // changed, so steady frames reuse one array.
        if(mImageBuffer == null || mImageBuffer.length != mCameraSource.getTotalImageSize()) {
            mImageBuffer = new byte[mCameraSource.getTotalImageSize()];
        }
    }

    /**
     * Is called to put image buffer /imu data /timestamp to datagram
     * */
    @Override
    public void packFrameBuffer(Client.IMUData[] imus, int imuSize, ImageData imageData) {
        // The image reader stays off until processFrame gets a non-null reply, which turns it back
        // on.
        mCameraSource.setImageReaderActive(false);
        createImagePreviewBuffer();
        int imageLength = mCameraSource.getProcessImageTotalLength();
        imageData.get(mImageBuffer, 0, imageLength);
        Datagram.SharedMemoryPack sharedMemoryPack = mDatagram.acquireSharedMemoryLock();
        ByteBuffer buffer = sharedMemoryPack == null ? null : sharedMemoryPack.mSharedMemBuffer;
        // With no shared buffer the frame is dropped, but the lock is still released.
        if(buffer == null) {
            mDatagram.releaseSharedMemoryLock();
            return;
        }
        // Writes go from the buffer's current position in the order that countTotalDataLength
        // sized. The IMU records must fit in the 14400-byte area, or put throws
        // BufferOverflowException.
        buffer.putInt(4081);
        buffer.putInt(417);
        buffer.put(mImageBuffer,0,imageLength);

        buffer.putLong(imageData.mTimeStamp);
        buffer.putLong(imageData.mExposureTime);
        buffer.putInt(imuSize);
        // Only the first imuSize entries of imus are read; each entry is written as its tag,
        // mValueSize floats and its timestamp.
        for(int i = 0; i < imuSize; ++i) {
            Client.IMUData imuData = imus[i];
            buffer.putInt(imuData.mTag);
            for(int j = 0; j < imuData.mValueSize; ++j) {
                buffer.putFloat(imuData.mValue[j]);
            }
            buffer.putLong(imuData.mTimestamp);
        }

        // The timestamp is saved while the lock is held, so processFrame reports the timestamp of
        // the frame it just sent.
        mCurImgTimestamp = imageData.mTimeStamp;
        mDatagram.releaseSharedMemoryLock();
    }

    private byte[] sendToARService() {
        // Returns null when the service is disconnected, there is no camera, or the call throws;
        // processFrame then skips display.
        if(mClientProxy.isServiceConnected() && mCameraSource != null) {
            byte[] result = null;
            try {
                result = mClientProxy.processFrameShareMemoryV27();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        return null;
    }

    @Override
    public void processFrame() {
        byte[] res = sendToARService();
        if(null == res) {
            return;
        }
        mCameraSource.setImageReaderActive(true);
        // Passes the raw reply with its length, the copied image and that frame's timestamp to
        // native code through the client handle.
        Util.display(mNativeClientHandler, res, res.length, mImageBuffer, mCurImgTimestamp);
    }

    @Override
    public void bindService() {
        mClientProxy.bindService("com.lanlefen.service.standarservice", "com.lanlefen.service");
    }

    @Override
    public void unbindService() {
        mClientProxy.unbindService();
    }

    @Override
    public void stopService() {
        mClientProxy.stopService("com.lanlefen.service.standarservice", "com.lanlefen.service");
    }
}
