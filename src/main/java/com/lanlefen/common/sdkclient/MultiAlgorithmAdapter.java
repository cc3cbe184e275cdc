/*
 * Drives a multi-algorithm service over shared memory. packFrameBuffer writes one camera frame
 * plus IMU records into the shared region, processFrame checks the region's magic number and asks
 * the service to process it, and the IDataFlowListener callback copies the service's reply into a
 * small cache keyed by the last packed frame's timestamp. flushResult later shows the frame, looks
 * up the cached reply for that frame's timestamp and splits it into tagged sections, each handed
 * to the proxy whose key matches the tag. The keys 1, 2 and 8 are also bits of the algorithm mask,
 * which decides which proxies are active and so which receive lifecycle commands. initAlgorithm
 * must run before startAlgorithm, which refuses unless the state is 1 or 3. The result cache is
 * shared between the binder callback and the frame path, and it is only touched while holding this
 * adapter's monitor.
 */
package com.lanlefen.common.sdkclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.os.Trace;
import android.system.OsConstants;

import com.lanlefen.common.CameraSource;
import com.lanlefen.common.Datagram;
import com.lanlefen.common.Util;
import com.lanlefen.common.camera.ImageData;
import com.lanlefen.common.sdkclient.algproxy.AlgorithmProxy;
import com.lanlefen.common.sdkclient.algproxy.CvHandAlgorithmProxy;
import com.lanlefen.common.sdkclient.algproxy.MarkerAlgorithmProxy;
import com.lanlefen.common.sdkclient.algproxy.SLAMAlgorithmProxy;
import com.lanlefen.common.sdkclient.algproxy.action.OnHandTrackCallback;
import com.lanlefen.service.aidl.IDataFlowListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public class MultiAlgorithmAdapter extends ServiceAdapter {

    /**
     * Keys are both reply tags and mask bits. LinkedHashMap keeps insertion order, so loops visit
     * SLAM, then marker, then hand.
     */
    private Map<Integer, AlgorithmProxy> mAlgorithmProxies = new LinkedHashMap<>();
    private String mPackageName = "unknown";
    private String mVersionName = "unknown";
    /**
     * Number of replies the result cache keeps. Each is sized to mDataLength.
     */
    private final static int MAX_RESULT_CACHE_SIZE = 3;
    /**
     * Set through setValue("algorithm_state"). It takes effect only when algorithmSwitch runs,
     * which happens only inside initAlgorithm, so a mask set after init is not applied until init
     * runs again.
     */
    private int mAlgorithmMask = 0x00000000;
    /**
     * Null before initAlgorithm, after destroyAlgorithm, and whenever the version check in
     * createSharedMemoryForProcessFrame fails. Every access sits inside a synchronized block on
     * this adapter.
     */
    private AlgorithmResultCache mResultCached;
    /**
     * Written by packFrameBuffer and read by onResponse. A reply is therefore filed under the
     * timestamp of the most recently packed frame.
     */
    private long mCurTimestamp = 0;

    /**
     * create adapter and register the algorithm proxies (SLAM, marker, hand)
     */

    public MultiAlgorithmAdapter(CameraSource source, long nativeClientHandler, Context context, OnHandTrackCallback handTrackCallback) {
        super(source, nativeClientHandler, context);
        mAlgorithmProxies.put(1, new SLAMAlgorithmProxy(mClientProxy, source, nativeClientHandler));
        mAlgorithmProxies.put(8, new MarkerAlgorithmProxy(mClientProxy, source, nativeClientHandler));
        mAlgorithmProxies.put(2, new CvHandAlgorithmProxy(mClientProxy, source, nativeClientHandler, handTrackCallback));
    }

    /**
     * Runs when the service answers a processFrame request. If the cache is null the reply is
     * dropped, but the pack is still released.
     */
    private IDataFlowListener mResCallback = new IDataFlowListener.Stub() {
        @Override
        public void onResponse(SharedMemory sharedMemory) throws RemoteException {

            Datagram.SharedMemoryPack pack = new Datagram.SharedMemoryPack(sharedMemory);
            synchronized (MultiAlgorithmAdapter.this) {
                if (mResultCached != null) {
                    mResultCached.copyResult(pack.mSharedMemBuffer, mCurTimestamp);
                }
            }
            pack.release();
        }
    };

    /**
     * check that the shared memory holds a packed frame
     */

    private boolean preSendCheck() {

        // Every return path below releases the lock it acquired here.
        Datagram.SharedMemoryPack sharedMemoryPack = mDatagram.acquireSharedMemoryLock();
        if (sharedMemoryPack == null) {
            mDatagram.releaseSharedMemoryLock();
            return false;
        }
        //magic number
        int magicNumber = sharedMemoryPack.mSharedMemBuffer.getInt();
        // 0x3A3B is the first int packFrameBuffer writes, so any other value means no frame has
        // been packed into the region.
        if (magicNumber != 0x3A3B) {
            Util.LOGI("pre check failed");
            mDatagram.releaseSharedMemoryLock();
            return false;
        }
        mDatagram.releaseSharedMemoryLock();
        return true;
    }

    @Override
    public void processFrame() {
        // Skips the service call when no packed frame is present.
        if (!preSendCheck()) {
            return;
        }
        if (mClientProxy.isServiceConnected() && mCameraSource != null) {
            try {
                // Remote failures are only printed, so a frame with no reply simply finds no cache
                // entry in flushResult.
                mClientProxy.processFrameShareMemoryV27Callback(mResCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void flushResult(ImageData imageData) {
        // The image is displayed before any lookup, so frames are shown even when no result
        // exists.
        Util.displayImage(mNativeClientHandler, imageData.mImageData, imageData.mTimeStamp);
        synchronized (this) {
            if (mResultCached == null) {
                return;
            }

            ByteBuffer buffer = mResultCached.getResult(imageData.mTimeStamp);
            if (buffer == null) {
                Util.LOGW("can not find a result for timestamp:" + imageData.mTimeStamp);
                return;
            }

            int magicWord = buffer.getInt();
            // A reply must start with 0xABCD, followed by a section count and then tag, length and
            // payload triples.
            if (magicWord != 0xABCD) {
                Util.LOGI("error for processframe magic number:" + magicWord);
                return;
            }

            //results are tagged per algorithm: tag, length, payload
            int tagNum = buffer.getInt();
            for (int i = 0; i < tagNum; i++) {
                int tag = buffer.getInt();
                int resLength = buffer.getInt();
                // Sections with zero or negative length carry no payload and are skipped without
                // moving the position.
                if (resLength > 0) {
                    int position = buffer.position();
                    AlgorithmProxy proxy = mAlgorithmProxies.get(tag);
                    if (proxy != null) {
                        proxy.processResult(buffer, resLength);
                    }
                    // The position is reset from the saved start, so a proxy may read less or more
                    // than resLength without shifting the next header. For example, if a section
                    // starts at 12 with length 40, the next tag is read at 52.
                    buffer.position(position + resLength);
                }
            }
        }
    }

    @Override
    public void setValue(String key, Object value) {
        switch (key) {
            case "algorithm_state": {
                // Bit 4 has no proxy of its own; it only switches the SLAM proxy's dense_recon
                // value between 1 and 0.
                if ((((int) value & 4) != 0)) {
                    mAlgorithmProxies.get(1).setValue("dense_recon", 1);
                } else {
                    mAlgorithmProxies.get(1).setValue("dense_recon", 0);
                }
                mAlgorithmMask = (int) value;
                break;
            }
            case "package_name":
                mPackageName = (String) value;
                break;
            case "version_name":
                mVersionName = (String) value;
                break;
            case "hand_gesture_mode":
                mAlgorithmProxies.get(2).setValue("hand_gesture_mode", value);
                break;
            default:
                break;
        }
        //send msg to set value
        setValueToAlgorithmProxy(key, value);
    }

    private void setValueToAlgorithmProxy(String key, Object value) {
        for (Map.Entry<Integer, AlgorithmProxy> entry : mAlgorithmProxies.entrySet()) {
            entry.getValue().setValue(key, value);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void algorithmSwitch() {
        Util.LOGI("algorithm enable:" + mAlgorithmMask);
        try {
            //send to service
            ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
            buffer.putInt(mAlgorithmMask);
            mClientProxy.sendCommand(3, buffer.array());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        //activate the client algorithm proxies selected by the state mask
        for (Map.Entry<Integer, AlgorithmProxy> entry : mAlgorithmProxies.entrySet()) {
            int key = entry.getKey();
            // With a mask of 0x9, keys 1 and 8 become active and key 2 inactive.
            if ((key & mAlgorithmMask) != 0) {
                entry.getValue().setActive(true);
            } else {
                entry.getValue().setActive(false);
            }
        }
    }

    /**
     * Byte size of one packed frame. It is computed by countTotalDataLength and used both for the
     * shared region and for each cache entry.
     */
    private int mDataLength = 0;

    /**
     * The 56 bytes cover the 14 header ints that packFrameBuffer writes. The extra Integer.BYTES
     * is the gap packFrameBuffer skips after the images on the depth path. The two 8-byte longs
     * are the image timestamp and the exposure time, and the 4 bytes hold the IMU count.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void countTotalDataLength() {
        //14 header ints + image data + depth size + two timestamps + imu count + imu data
        mDataLength = 56 + mCameraSource.getProcessImageTotalLength() + Integer.BYTES + 8 + 8 + 4 + getMaxImuSize();
    }

    @TargetApi(Build.VERSION_CODES.N)
    private int getMaxImuSize() {
        // A fixed byte budget for IMU records. Each record takes 12 + 4 × mValueSize bytes, so
        // records with 3 values each (24 bytes) fit 600 times.
        return 14400;
    }

    private void createResultCached(int maxCachedSize) {
        synchronized (this) {
            // Each entry is mDataLength bytes, so countTotalDataLength must already have run.
            mResultCached = new AlgorithmResultCache(maxCachedSize, mDataLength);
        }

    }

    private void createSharedMemoryForProcessFrame() {
        // Must run first, because both the shared region and the cache are sized from mDataLength.
        countTotalDataLength();

        // When this check fails, no region or cache is created and mResultCached stays null, so
        // flushResult only displays frames.
        if (Util.checkAndroidExceed(Build.VERSION_CODES.O)) {
            mDatagram.createSharedMemoryV27(mDataLength);
            //Create a pool for caching results
            createResultCached(MAX_RESULT_CACHE_SIZE);
            Datagram.SharedMemoryPack sharedMemoryPack = mDatagram.acquireSharedMemoryLock();

            try {
                if (sharedMemoryPack.mSharedMem != null) {
                    // Maps the region into the service for reading and writing.
                    mClientProxy.setupSharedMemory(sharedMemoryPack.mSharedMem, OsConstants.PROT_READ | OsConstants.PROT_WRITE);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            mDatagram.releaseSharedMemoryLock();
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void sendPackageName() {
        // The length counts UTF-8 bytes, not characters. For "ab" the payload is 6 bytes: the int
        // 2, then the two bytes. The name defaults to "unknown" unless setValue set it.
        int moduleNameLen = mPackageName.getBytes(Charset.forName("UTF-8")).length;
        ByteBuffer strbuf = ByteBuffer.allocate(Integer.BYTES + moduleNameLen);
        strbuf.putInt(moduleNameLen);
        strbuf.put(mPackageName.getBytes(Charset.forName("UTF-8")));
        try {
            int ret = mClientProxy.sendCommand(2, strbuf.array());
            if (ret != 0) {
                Util.LOGE("set package name failed: " + ret + ", " + mPackageName);
            }
        } catch (RemoteException e) {
            Util.LOGE("send command failed:2, " + mPackageName);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void sendPackageNameAndVersionName() {
        int moduleNameLen = mPackageName.getBytes(Charset.forName("UTF-8")).length;
        int versionLen = mVersionName.getBytes(Charset.forName("UTF-8")).length;
        // Two length-prefixed UTF-8 strings, package then version, sent as command 4.
        ByteBuffer strbuf = ByteBuffer.allocate(Integer.BYTES + moduleNameLen + Integer.BYTES + versionLen);
        strbuf.putInt(moduleNameLen);
        strbuf.put(mPackageName.getBytes(Charset.forName("UTF-8")));
        strbuf.putInt(versionLen);
        strbuf.put(mVersionName.getBytes(Charset.forName("UTF-8")));
        try {
            int ret = mClientProxy.sendCommand(4, strbuf.array());
            if (ret != 0) {
                Util.LOGE("set package and version failed: " + ret + ", " + mPackageName + " : " + mVersionName);
            }
        } catch (RemoteException e) {
            Util.LOGE("send command failed:4, " + mPackageName + " : " + mVersionName);
        }
    }

    /**
     * return value of initAlgorithm:
     * 1: success
     * 2: service not connect
     */
    @Override
    public int initAlgorithm() {
        if (!mClientProxy.isServiceConnected()) {
            return 2;
        }
        //Create shared memory for client-service
        createSharedMemoryForProcessFrame();

        algorithmSwitch();

        sendPackageName();

        sendPackageNameAndVersionName();

        //send to server client init
        sendCommand(7, null);

        // Failures in the steps above are only logged, so success is still reported here.
        mAlgorithmState = 1;

        mCameraSource.setImageReaderActive(true);

        return 1;
    }

    /**
     * return value of stopAlgorithm()
     * 1: no camera source or service not connect
     * 3: stopped
     */
    @Override
    public int stopAlgorithm() {
        // The cache is reset before the connection check, so it happens even when 1 is returned.
        synchronized (this) {
            //reset result cache
            if (mResultCached != null) {
                mResultCached.resetResultCache();
            }
        }

        if (mCameraSource == null || !mClientProxy.isServiceConnected()) {
            return 1;
        }

        mAlgorithmState = 3;
        // Goes only to proxies that are currently active.
        sendCommand(8, null);

        return 3;
    }

    @Override
    public int startAlgorithm() {
        // The cache is re-enabled even if one of the checks below then returns 2.
        synchronized (this) {
            //enable result cache
            if (mResultCached != null) {
                mResultCached.setResultCacheState(true);
            }
        }
        if (!mClientProxy.isServiceConnected()) {
            return 2;
        }
        if (mCameraSource == null) {
            return 2;
        }

        // Starting is allowed only from initialized (1) or stopped (3).
        if ((mAlgorithmState != 1) && (mAlgorithmState != 3)) {
            return 2;
        }

        mCameraSource.setImageReaderActive(true);

        sendCommand(9, null);

        mAlgorithmState = 2;

        return 1;
    }

    @Override
    public int destroyAlgorithm() {
        if (mCameraSource == null || !mClientProxy.isServiceConnected()) {
            return 1;
        }
        // State 4 is also the value a new adapter starts with.
        mAlgorithmState = 4;
        if (Util.checkAndroidExceed(Build.VERSION_CODES.O)) {
            mDatagram.freeSharedMemory();
            // Clearing under the monitor makes later onResponse and flushResult calls skip their
            // cache work.
            synchronized (this) {
                mResultCached = null;
            }
        }
        sendCommand(10, null);

        return 1;
    }

    @Override
    public void sendCommand(int cmdid, ByteBuffer buffer) {
        // Forwards to proxies rather than to mClientProxy directly. The buffer may be null, since
        // every caller in this class passes null.
        for (Map.Entry<Integer, AlgorithmProxy> entry : mAlgorithmProxies.entrySet()) {
            AlgorithmProxy proxy = entry.getValue();
            if (proxy.isActive()) {
                proxy.sendCommand(cmdid, buffer);
            }
        }
    }

    @Override
    protected void bindService() {
        mClientProxy.bindService("com.lanlefen.service.MultiAlgorithmService.MultiAlgorithmService", "com.lanlefen.service");
    }

    @Override
    protected void unbindService() {
        mClientProxy.unbindService();
    }

    @Override
    protected void stopService() {
        mClientProxy.stopService("com.lanlefen.service.MultiAlgorithmService.MultiAlgorithmService", "com.lanlefen.service");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void packFrameBuffer(Client.IMUData[] imuData, int imudataSize, ImageData imageData) {

        Datagram.SharedMemoryPack sharedMemoryPack = mDatagram.acquireSharedMemoryLock();
        if (sharedMemoryPack == null) {
            mDatagram.releaseSharedMemoryLock();
            Trace.endSection();
            return;
        }
        ByteBuffer shareMemoryBuffer = sharedMemoryPack.mSharedMemBuffer;

        // Replies arriving after this line are filed under this frame's timestamp.
        mCurTimestamp = imageData.mTimeStamp;
        int magicNumber = 0x3A3B;
        int version = 4081;
        int requestid = 4095;
        int algoFlag = 4095;
        int rgbWidth = mCameraSource.getProcessWidth();
        int rgbHeight = mCameraSource.getProcessHeight();
        int rgbPixelformat = 4095;
        // The RGB row step equals the width, while the depth step below is two bytes per pixel.
        int rgbimageStep = mCameraSource.getProcessWidth();
        int depthWidth = mCameraSource.getTOFWidth();
        int depthHeight = mCameraSource.getTOFHeight();
        int depthPixelformat = 4095;
        int depthimageStep = mCameraSource.getTOFWidth() * 2;
        int intrinsicsData = 0;
        // 1.5 bytes per pixel. For example, 640x480 gives 460800.
        int compressedRgbSize = rgbWidth * rgbHeight * 3 / 2;
        int compressedDepthSize = 0;

        shareMemoryBuffer.putInt(magicNumber);
        shareMemoryBuffer.putInt(version);
        shareMemoryBuffer.putInt(requestid);
        shareMemoryBuffer.putInt(algoFlag);
        shareMemoryBuffer.putInt(rgbWidth);
        shareMemoryBuffer.putInt(rgbHeight);
        shareMemoryBuffer.putInt(rgbPixelformat);
        shareMemoryBuffer.putInt(rgbimageStep);
        shareMemoryBuffer.putInt(depthWidth);
        shareMemoryBuffer.putInt(depthHeight);
        shareMemoryBuffer.putInt(depthPixelformat);
        shareMemoryBuffer.putInt(depthimageStep);
        shareMemoryBuffer.putInt(intrinsicsData);
        shareMemoryBuffer.putInt(compressedRgbSize);

        //image data
        int dataPos = shareMemoryBuffer.position();
        // Without depth, only the RGB bytes are copied. The flag passed to copyImage is 0 for a
        // big-endian buffer and 1 otherwise.
        if (depthHeight == 0 || depthWidth == 0) {
            //use client byte order;
            Util.copyImage(shareMemoryBuffer, (shareMemoryBuffer.order() == ByteOrder.BIG_ENDIAN) ? 0 : 1, dataPos, imageData.mImageData, compressedRgbSize, 0);
            shareMemoryBuffer.position(dataPos + compressedRgbSize);
        } else {
            // For example, a 240x180 depth image has a step of 480 and a size of 86400 bytes.
            compressedDepthSize = depthHeight * depthimageStep;
            //use client byte order;
            Util.copyImage(shareMemoryBuffer, (shareMemoryBuffer.order() == ByteOrder.BIG_ENDIAN) ? 0 : 1, dataPos, imageData.mImageData, compressedRgbSize, compressedDepthSize);
            // Skips the two images plus 4 more bytes, the same Integer.BYTES counted in
            // countTotalDataLength.
            shareMemoryBuffer.position(dataPos + compressedRgbSize + compressedDepthSize + Integer.BYTES);
        }

        //image timestamp
        shareMemoryBuffer.putLong(imageData.mTimeStamp);

        //exposure time
        shareMemoryBuffer.putLong(imageData.mExposureTime);

        //imudatapacketsize
        shareMemoryBuffer.putInt(imudataSize);

        // Each record is a tag int, mValueSize floats, then a long timestamp. imudataSize must not
        // exceed imuData.length.
        for (int i = 0; i < imudataSize; i++) {
            Client.IMUData imu = imuData[i];
            shareMemoryBuffer.putInt(imu.mTag);
            for (int j = 0; j < imu.mValueSize; j++) {
                shareMemoryBuffer.putFloat(imu.mValue[j]);
            }
            shareMemoryBuffer.putLong(imu.mTimestamp);
        }
        mDatagram.releaseSharedMemoryLock();
    }
}
