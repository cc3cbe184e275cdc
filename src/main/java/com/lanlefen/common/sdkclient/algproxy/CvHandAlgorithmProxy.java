/*
 * Forwards hand-tracking commands to the remote service and turns its results into hand records.
 * sendCommand maps four local command ids to service commands 200 to 203. Initialization packs the
 * camera geometry, the gesture mode and four feature flags into a temporary shared-memory block.
 * Each result is copied into a reusable byte array and passed to native code through the client
 * handle. If a callback is set, ResultParser also reads the result as little-endian records, and
 * the callback receives them only when at least one hand was found.
 */
package com.lanlefen.common.sdkclient.algproxy;

import android.annotation.TargetApi;
import android.os.RemoteException;

import com.lanlefen.common.CameraSource;
import com.lanlefen.common.CvHandInfo;
import com.lanlefen.common.Datagram;
import com.lanlefen.common.Util;
import com.lanlefen.common.Vector3f;
import com.lanlefen.common.sdkclient.ClientProxy;
import com.lanlefen.common.sdkclient.algproxy.action.OnHandTrackCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class CvHandAlgorithmProxy extends AlgorithmProxy {
    private static final String HAND_SHAREDMEM_SENDCOMMD = "hand_sendcommand";
    private ResultParser parser = new ResultParser();
    private CameraSource mCameraSource;
    private OnHandTrackCallback mOnHandTrackCallback;
    private long mNativeClientHandler = 0;

    /**
     * Sent as-is at init and is -1 unless setValue received "hand_gesture_mode", so that call must
     * come before command 0x07.
     */
    private int mHandGestureMode = -1;
    /**
     * Written first in the init block.
     */
    private final int CV_HAND_VERSION = 0x0001;

    /**
     * Each flag is sent as one byte, 1 for true and 0 for false, in this declaration order after
     * the TOF size.
     */
    private boolean cvOpenHandAlign3d = true;
    private boolean cvOpenHandAlign = false;
    private boolean cvOpenHandPointDetect = false;
    private boolean isTwoThread = false;

    public CvHandAlgorithmProxy(ClientProxy clientProxy, CameraSource cameraSource, long nativeClient, OnHandTrackCallback onHandTrackCallback) {
        super(clientProxy);
        mCameraSource = cameraSource;
        mNativeClientHandler = nativeClient;
        mOnHandTrackCallback=onHandTrackCallback;
    }
    /**
     * Grows only when a result is larger than any before, so it may hold leftover bytes past
     * mResFilledSize.
     */
    private byte[] mResBuffer = null;
    private int mResFilledSize = 0;
    private void createResBuffer(int size) {
        if(mResBuffer == null || (size > mResBuffer.length)) {
            mResBuffer = new byte[size];
        }
        // Records the valid length even when the array is reused, since the array itself may be
        // longer.
        mResFilledSize = size;
    }



    @Override
    public void setValue(String key, Object value) {
        switch (key) {
            case "hand_gesture_mode":
                // The unboxing cast throws ClassCastException unless value is an Integer.
                mHandGestureMode = (int) value;
                break;
        }
    }

    @Override
    public void processResult(ByteBuffer resultDirectBuffer,int resLength) {
        createResBuffer(resLength);
        // Reads resLength bytes from the direct buffer's current position and advances that
        // position.
        resultDirectBuffer.get(mResBuffer,0,resLength);
        Util.processCvHandTrackingResult(mNativeClientHandler, mResBuffer, mResFilledSize);
        // Any parse error, such as a BufferUnderflowException from a short result, is caught and
        // printed, so the native call above has already run.
        try {
            if(mOnHandTrackCallback!=null) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(mResBuffer);
                // The parser reads the whole array in little-endian order, unlike ByteBuffer's
                // big-endian default, starting at index 0.
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                ArrayList<CvHandInfo> handInfos = parser.parser(byteBuffer);
                if (handInfos != null && !handInfos.isEmpty()) {
                    mOnHandTrackCallback.onHandTrack(handInfos);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendCommand(int cmdid, ByteBuffer buffer) {
        // Ids not listed here are ignored.
        switch (cmdid) {
            case 0x07:
                initAlgorithm();
                break;
            case 0x08:
                stopAlgorithm();
                break;
            case 0x09:
                startAlgorithm();
                break;
            case 0x0a:
                destroyAlgorithm();
                break;
        }
    }

    @TargetApi(24)
    private void initAlgorithm() {
        /**
         * use preview width and preview height
         * */
        int w =  mCameraSource.getPreviewWidth();
        int h = mCameraSource.getPreviewHeight();
        float fovh = mCameraSource.getFovH();
        int tof_w = mCameraSource.getTOFWidth();
        int tof_h = mCameraSource.getTOFHeight();
        // 32 bytes: seven 4-byte values (version, mode, preview width and height, field of view,
        // TOF width and height) plus four flag bytes.
        Datagram.SharedMemoryPack sharedMemoryPack = Datagram.createTempSharedMemory(HAND_SHAREDMEM_SENDCOMMD, 8+8+4*(4));
        ByteBuffer buffer = sharedMemoryPack.mSharedMemBuffer;
        buffer.putInt(CV_HAND_VERSION);
        buffer.putInt(mHandGestureMode);
        buffer.putInt(w);
        buffer.putInt(h);
        buffer.putFloat(fovh);
        buffer.putInt(tof_w);
        buffer.putInt(tof_h);
        buffer.put(cvOpenHandAlign3d?(byte)0x01:(byte)0x00);
        buffer.put(cvOpenHandAlign?(byte)0x01:(byte)0x00);
        buffer.put(cvOpenHandPointDetect?(byte)0x01:(byte)0x00);
        buffer.put(isTwoThread?(byte)0x01:(byte)0x00);
        try {
            mClientProxy.sendCommandSharedMemoryV27(200, sharedMemoryPack.mSharedMem, null);
            buffer.rewind();
            buffer.getInt();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The block is released on both paths, whether the service call returned or threw.
        sharedMemoryPack.release();
    }

    private void stopAlgorithm() {
        try {
            // Stop, start and destroy carry an empty payload; the service's return value is not
            // checked, and a RemoteException is only printed.
            mClientProxy.sendCommand(201,new byte[0]);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void startAlgorithm() {
        try {
            mClientProxy.sendCommand(202,new byte[0]);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void destroyAlgorithm() {
        try {
            mClientProxy.sendCommand(203,new byte[0]);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a count int, then a version int, then count records of that version, read in the
     * buffer's order from its current position.
     */
    public static class ResultParser {
        private CvHandInfo parserVersion1(ByteBuffer buffer) {
            CvHandInfo handInfo = new CvHandInfo();
            // A version 1 record starts with nine fixed 4-byte fields (36 bytes). Palm normal and
            // palm center each follow as an int flag plus three floats when the flag is positive.
            // Then come counted lists of 2D points and 3D points (three floats each) and of joint
            // floats.
            handInfo.id = buffer.getInt();
            handInfo.gestureType = buffer.getInt();
            handInfo.handRect.left = buffer.getInt();
            handInfo.handRect.top = buffer.getInt();
            handInfo.handRect.right = buffer.getInt();
            handInfo.handRect.bottom = buffer.getInt();
            handInfo.score = buffer.getFloat();
            handInfo.handSide = buffer.getInt();
            handInfo.handToward = buffer.getInt();
            int palmNormal = buffer.getInt();
            if(palmNormal > 0) {
                Vector3f point3F = new Vector3f();
                point3F.x = buffer.getFloat();
                point3F.y = buffer.getFloat();
                point3F.z = buffer.getFloat();
                handInfo.palmNormal = point3F;
            }
            int palmCenter = buffer.getInt();
            if(palmCenter > 0) {
                Vector3f point3F = new Vector3f();
                point3F.x = buffer.getFloat();
                point3F.y = buffer.getFloat();
                point3F.z = buffer.getFloat();
                handInfo.palmCenter = point3F;
            }

            handInfo.point2DCount = buffer.getInt();
            // A non-positive count leaves the array null. For example, both palm vectors, 21
            // points in each list and no joints give 36+16+16+4+252+4+252+4 = 584 bytes.
            if(handInfo.point2DCount > 0) {
                handInfo.points2D = new Vector3f[handInfo.point2DCount];
                for(int i = 0; i < handInfo.point2DCount; ++i) {
                    Vector3f point3F = new Vector3f();
                    point3F.x = buffer.getFloat();
                    point3F.y = buffer.getFloat();
                    point3F.z = buffer.getFloat();
                    handInfo.points2D[i] = point3F;
                }
            }
            handInfo.point3DCount = buffer.getInt();
            if(handInfo.point3DCount > 0) {
                handInfo.points3D = new Vector3f[handInfo.point3DCount];
                for(int i = 0; i < handInfo.point3DCount; ++i) {
                    Vector3f point3F = new Vector3f();
                    point3F.x = buffer.getFloat();
                    point3F.y = buffer.getFloat();
                    point3F.z = buffer.getFloat();
                    handInfo.points3D[i] = point3F;
                }
            }
            handInfo.jointsNormCount = buffer.getInt();
            if(handInfo.jointsNormCount > 0) {
                handInfo.jointsNorm = new float[handInfo.jointsNormCount];
                for(int i = 0; i < handInfo.jointsNormCount; ++i) {
                    handInfo.jointsNorm[i] = buffer.getFloat();
                }
            }
            return handInfo;
        }

        private CvHandInfo parserItem(int version, ByteBuffer buffer) {
            if(version == 1) {
                return parserVersion1(buffer);
            }
            // Other versions yield null and nothing is read from the buffer.
            return null;
        }

        public ArrayList<CvHandInfo> parser(ByteBuffer buffer) {
            if(buffer == null) {
                return null;
            }
            int count = buffer.getInt();
            // A zero count gives null rather than an empty list; processResult handles both the
            // same way.
            if(count == 0) {
                return null;
            }
            int version = buffer.getInt();
            CvHandInfo info;
            ArrayList<CvHandInfo> handInfos = new ArrayList<>();
            for(int i = 0; i < count; ++i) {
                // Records of an unknown version are skipped, so the list may be empty even for a
                // positive count.
                info = parserItem(version, buffer);
                if(info != null) {
                    handInfos.add(info);
                }
            }
            return handInfos;
        }
    }
}
