/*
 * Bridges a client and a remote SLAM service: it turns local command ids into service commands and
 * feeds the service's replies into native code. sendCommand dispatches by id. Start, stop and
 * destroy send empty payloads. Init packs camera geometry and the modes stored by setValue into
 * shared memory. Cloud-anchor host and resolve copy the caller's buffer into shared memory and
 * send it asynchronously. Replies arrive on IDataFlowListener stubs, which check a magic word and
 * a status before calling native methods keyed by mNativeClientHandler, so setValue must run
 * before init or the modes are sent as 0.
 */
package com.lanlefen.common.sdkclient.algproxy;

import android.annotation.TargetApi;
import android.os.RemoteException;
import android.os.SharedMemory;

import com.lanlefen.common.CameraSource;
import com.lanlefen.common.Datagram;
import com.lanlefen.common.Util;
import com.lanlefen.common.sdkclient.ClientProxy;
import com.lanlefen.service.aidl.IDataFlowListener;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class SLAMAlgorithmProxy extends AlgorithmProxy {
    private CameraSource mCameraSource;

    // magic number written at the start of the init request.
    public static final int SEND_MAGIC_WORD = 0x3A3B;
    /**
     * Name given to the temporary shared memory that carries the init request.
     */
    private static final String SHAREDMEM_SENDCOMMD = "slam_sendcommand";
    private static final int INIT_SLAM_VERSION_1 = 0xFF1;

    // property values set through setValue.
    private int mSLAMPlaneMode;
    private int mSLAMLightEstimateMode;
    private int mSLAMWorldAlignmentMode;
    private int mDenseReconMode;

    /**
     * Status that host and resolve replies must carry before anchor ids or the pose are read from
     * them; any other status is passed on with empty data.
     */
    public static final int ARCLOUD_SUCCESS = 0x2;
    /**
     * Passed to every Util and native call in this class so that results reach the matching native
     * client.
     */
    private long mNativeClientHandler = 0;

    public SLAMAlgorithmProxy(ClientProxy clientProxy, CameraSource cameraSource, long nativeClientHandler) {
        super(clientProxy);
        mCameraSource = cameraSource;
        mNativeClientHandler = nativeClientHandler;
    }

    @Override
    public void sendCommand(int cmdid, ByteBuffer buffer) {
        // Ids other than these six are silently ignored; only the host and resolve cases use
        // buffer, and they forward it under the same ids 105 and 106.
        switch (cmdid) {
            case 9:
                startAlgorithm();
                break;
            case 7:
                initAlgorithm();
                break;
            case 10:
                destroyAlgorithm();
                break;
            case 8:
                stopAlgorithm();
                break;
            case 105:
                hostCloudAnchor(buffer);
                break;
            case 106:
                resolveCloudAnchor(buffer);
                break;
        }
    }

    private void stopAlgorithm() {
        try {
            // RemoteException is printed and swallowed here and in the other senders, so the
            // caller gets no sign that the command failed.
            mClientProxy.sendCommand(101, new byte[0]);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void startAlgorithm() {
        try {
            mClientProxy.sendCommand(102, new byte[0]);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void destroyAlgorithm() {
        try {
            mClientProxy.sendCommand(103, new byte[0]);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @TargetApi(24)
    private void initAlgorithm() {
        int magicNumber = SLAMAlgorithmProxy.SEND_MAGIC_WORD;
        int version = INIT_SLAM_VERSION_1;
        // requestid, rgbformat, depthformat and the four modes from surfacemeshmode down are
        // always sent as the fixed value 0xFFF.
        int requestid = 0xFFF;
        int w = mCameraSource.getProcessWidth();
        int h = mCameraSource.getProcessHeight();

        int rgbformat = 0xFFF;
        // s repeats the process width and depth_s repeats the TOF width; no separate value is read
        // for them.
        int s = mCameraSource.getProcessWidth();
        float fovh = mCameraSource.getFovH();
        int depth_w = mCameraSource.getTOFWidth();
        int depth_h = mCameraSource.getTOFHeight();
        int depthformat = 0xFFF;
        int depth_s = mCameraSource.getTOFWidth();

        int slammode = mCameraSource.getCameraType();
        int planefindingmode = mSLAMPlaneMode;
        int lightestimate = mSLAMLightEstimateMode;
        int worldalignedmode = mSLAMWorldAlignmentMode;
        int surfacemeshmode = 0xFFF;
        int markerdetectingmode = 0xFFF;
        int objectdetectingmode = 0xFFF;
        int environmenttexture = 0xFFF;
        int densereconmode = mDenseReconMode;

        // 0x54 is 84 bytes, exactly the 21 four-byte fields written below (20 ints and one float);
        // adding a field without growing this size makes a put throw BufferOverflowException.
        Datagram.SharedMemoryPack pack = Datagram.createTempSharedMemory(SHAREDMEM_SENDCOMMD, 0x54);
        ByteBuffer paramconfig = pack.mSharedMemBuffer;
        paramconfig.putInt(magicNumber);
        paramconfig.putInt(version);
        paramconfig.putInt(requestid);
        paramconfig.putInt(w);
        paramconfig.putInt(h);
        paramconfig.putInt(rgbformat);
        paramconfig.putInt(s);
        paramconfig.putFloat(fovh);
        paramconfig.putInt(depth_w);
        paramconfig.putInt(depth_h);
        paramconfig.putInt(depthformat);
        paramconfig.putInt(depth_s);
        paramconfig.putInt(slammode);
        paramconfig.putInt(planefindingmode);
        paramconfig.putInt(lightestimate);
        paramconfig.putInt(worldalignedmode);
        paramconfig.putInt(surfacemeshmode);
        paramconfig.putInt(markerdetectingmode);
        paramconfig.putInt(objectdetectingmode);
        paramconfig.putInt(environmenttexture);
        paramconfig.putInt(densereconmode);
        try {
            // The send is synchronous, and the service's reply is routed to
            // imageIntrinsicsCallback.
            mClientProxy.sendCommandSharedMemoryV27(100, pack.mSharedMem, imageIntrinsicsCallback);
            paramconfig.rewind();
            paramconfig.getInt();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Reached whether or not the send threw RemoteException, so the temporary shared memory is
        // freed after each init attempt.
        pack.release();
    }

    /**
     * Reply layout: magic 0xABCD, then an int length, then that many bytes that go to native along
     * with their start offset and a byte-order flag (0 for big-endian, 1 for little-endian).
     */
    IDataFlowListener.Stub imageIntrinsicsCallback = new IDataFlowListener.Stub() {
        @Override
        public void onResponse(SharedMemory sharedmem) throws RemoteException {
            Datagram.SharedMemoryPack pack = new Datagram.SharedMemoryPack(sharedmem);
            ByteBuffer message = pack.mSharedMemBuffer;
            message.rewind();
            int magicWord = message.getInt();
            if (magicWord != 0xABCD) {
                Util.LOGI("error for intrinsics callback magic number:" + magicWord);
                pack.release();
                return;
            }

            int datalen = message.getInt();
            int offset = message.position();
            // Keeps native code inside the buffer; for example, datalen 100 with only 60 bytes
            // left is rejected and logged.
            if (datalen < 0 || datalen > message.remaining()) {
                Util.LOGI("error for intrinsics callback data length:" + datalen);
                pack.release();
                return;
            }
            // After the rewind and two header ints, offset is 8.
            Util.setImageIntrinsics(mNativeClientHandler, message, offset, datalen, message.order() == ByteOrder.BIG_ENDIAN ? 0 : 1);
            pack.release();
        }
    };


    @Override
    public void setValue(String key, Object value) {
        switch (key) {
            case "plane_mode":
                mSLAMPlaneMode = (Integer) value;
                break;
            case "light_estimate":
                mSLAMLightEstimateMode = (Integer) value;
                break;
            case "world_align":
                mSLAMWorldAlignmentMode = (Integer) value;
                break;
            case "dense_recon":
                mDenseReconMode = (Integer) value;
                break;
        }
    }

    @Override
    public void processResult(ByteBuffer msg, int reslen) {
        int offset = msg.position();
        Util.setSLAMResult(mNativeClientHandler, msg, offset, reslen, msg.order() == ByteOrder.BIG_ENDIAN ? 0 : 1);
    }

    /**
     * Reply layout: magic, version (skipped), status, and, on success, two length-prefixed UTF-8
     * strings, anchorId then mapId. A bad magic word is reported to native as -5 with empty
     * strings. Unlike the intrinsics callback, reading starts at the buffer's current position
     * with no rewind.
     */
    IDataFlowListener.Stub mHostAnchorCallback = new IDataFlowListener.Stub() {
        @Override
        public void onResponse(SharedMemory sharedMemory) throws RemoteException {
            Datagram.SharedMemoryPack pack = Datagram.createSharedMemoryPack(sharedMemory);
            ByteBuffer byteBuffer = pack.mSharedMemBuffer;
            int magic = byteBuffer.getInt();
            if (magic != 0xABCD) {
                responseHostResult(mNativeClientHandler, -5, "", "");
                pack.release();
                return;
            }
            // skip version
            byteBuffer.getInt();
            int libStatus = byteBuffer.getInt();
            if (libStatus == ARCLOUD_SUCCESS) {
                String anchorId = getStringFromByteBuffer(byteBuffer);
                String mapId = getStringFromByteBuffer(byteBuffer);
                responseHostResult(mNativeClientHandler, libStatus, anchorId, mapId);
            } else {
                responseHostResult(mNativeClientHandler, libStatus, "", "");
            }
            pack.release();
        }
    };

    /**
     * Same header as the host reply; on success, seven floats follow and go to native, while any
     * other status, or -5 for a bad magic word, is reported with a null array.
     */
    IDataFlowListener.Stub mResolveAnchorCallback = new IDataFlowListener.Stub() {
        @Override
        public void onResponse(SharedMemory sharedMemory) throws RemoteException {
            Datagram.SharedMemoryPack pack = Datagram.createSharedMemoryPack(sharedMemory);
            ByteBuffer byteBuffer = pack.mSharedMemBuffer;
            int magic = byteBuffer.getInt();
            if (magic != 0xABCD) {
                responseResolveResult(mNativeClientHandler, -5, null);
                pack.release();
                return;
            }
            // skip version
            byteBuffer.getInt();
            int libStatus = byteBuffer.getInt();
            if (libStatus == ARCLOUD_SUCCESS) {
                float[] anchorInfo = new float[7];
                for (int i = 0; i < anchorInfo.length; i++) {
                    anchorInfo[i] = byteBuffer.getFloat();
                }
                responseResolveResult(mNativeClientHandler, libStatus, anchorInfo);
            } else {
                responseResolveResult(mNativeClientHandler, libStatus, null);
            }
            pack.release();
        }
    };

    /**
     * Copies the buffer's whole backing array, ignoring its position and limit, so the buffer must
     * be array-backed. The reply comes later on mHostAnchorCallback, and this side's pack is
     * released right after the dispatch.
     */
    private void hostCloudAnchor(ByteBuffer buffer) {
        Datagram.SharedMemoryPack pack = Datagram.createTempSharedMemory("host anchor", buffer.array().length);
        pack.filledSharedMemory(buffer.array());
        try {
            mClientProxy.sendCommandSharedMemoryV27Async(105, pack.mSharedMem, mHostAnchorCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        pack.release();
    }

    /**
     * Same flow as hostCloudAnchor, but with command 106 and the reply going to
     * mResolveAnchorCallback.
     */
    private void resolveCloudAnchor(ByteBuffer buffer) {
        Datagram.SharedMemoryPack pack = Datagram.createTempSharedMemory("resolve anchor", buffer.array().length);
        pack.filledSharedMemory(buffer.array());
        try {
            mClientProxy.sendCommandSharedMemoryV27Async(106, pack.mSharedMem, mResolveAnchorCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        pack.release();
    }


    /**
     * Reads an int length and then that many bytes; a negative or oversized length, such as 10
     * with 6 bytes left, throws BufferUnderflowException out of the calling callback.
     */
    private String getStringFromByteBuffer(ByteBuffer buffer) {
        int length = buffer.getInt();
        if (length < 0 || length > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, Charset.forName("UTF-8"));
    }


    /**
     * Implemented natively; receives the status, which is -5 for a bad magic word, and the two
     * ids, which are empty unless the status is ARCLOUD_SUCCESS.
     */
    private native void responseHostResult(long nativeClientHandler, int result, String anchorId, String mapId);

    private native void responseResolveResult(long nativeClientHandler, int result, float[] pose);
}
