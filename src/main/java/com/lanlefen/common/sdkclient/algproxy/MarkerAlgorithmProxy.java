/*
 * Sends marker-tracking commands to the remote service and routes its results to native code
 * through the client handle. Init and marker-image commands are written into temporary
 * shared-memory blocks, which are released after the call; destroy sends an empty payload. Results
 * and serialized databases are checked against the bytes available. They are then passed to native
 * code with their position, length and a byte-order flag of 0 for big-endian or 1 for
 * little-endian. The serialize request is answered asynchronously through serializeMarkerCallback.
 */
package com.lanlefen.common.sdkclient.algproxy;

import android.os.RemoteException;
import android.os.SharedMemory;

import com.lanlefen.common.CameraSource;
import com.lanlefen.common.Datagram;
import com.lanlefen.common.Util;
import com.lanlefen.common.sdkclient.ClientProxy;
import com.lanlefen.service.aidl.IDataFlowListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MarkerAlgorithmProxy extends AlgorithmProxy {
    private final int MARKER_VERSION = 4081;
    private long mNativeClientHandler = 0;
    private CameraSource mCameraSource;
    private byte[] mSerializeMarkerBuffer = null;

    public static final int SEND_MAGIC_WORD = 0x3A3B;
    public static final int RECEIVE_MAGIC_WORD = 0xABCD;

    private static final String SHAREDMEM_SENDCOMMD = "marker_sendcommand";

    public MarkerAlgorithmProxy(ClientProxy clientProxy, CameraSource cameraSource, long nativeClient) {
        super(clientProxy);
        mCameraSource = cameraSource;
        mNativeClientHandler = nativeClient;
    }

    @Override
    public void sendCommand(int cmdid, ByteBuffer buffer) {
        // Local id 7 sends service command 300, 10 sends 301 and 303 sends 303. 302 sends whatever
        // command id the buffer's first int holds, and other ids are ignored.
        switch (cmdid) {
            case 7:
                initAlgorithm();
                break;
            case 10:
                destroyAlgorithm();
                break;
            case 302:
                addMarkerImage(buffer);
                break;
            case 303:
                serializeAugImgDatabase();
                break;
        }

    }

    private void initAlgorithm() {
        int magicNumber = SEND_MAGIC_WORD;
        int version = MARKER_VERSION;
        int requestid = 0x0FFF;
        int w = mCameraSource.getProcessWidth();
        int h = mCameraSource.getProcessHeight();
        float fovh = mCameraSource.getFovH();
        // 24 bytes: magic word, version, request id, width and height as ints, then the field of
        // view as a float.
        Datagram.SharedMemoryPack sharedMemoryPack = Datagram.createTempSharedMemory(SHAREDMEM_SENDCOMMD, 24);
        ByteBuffer buffer = sharedMemoryPack.mSharedMemBuffer;
        buffer.putInt(magicNumber);
        buffer.putInt(version);
        buffer.putInt(requestid);
        buffer.putInt(w);
        buffer.putInt(h);
        buffer.putFloat(fovh);
        try {
            mClientProxy.sendCommandSharedMemoryV27(300, sharedMemoryPack.mSharedMem, null);
            buffer.rewind();
            buffer.getInt();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        sharedMemoryPack.release();
    }

    private void destroyAlgorithm() {
        try {
            mClientProxy.sendCommand(301,new byte[0]);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processResult(ByteBuffer byteBuffer,int resLength) {
        //add marker track result sharedmem callback.
        int position = byteBuffer.position();
        // A negative length, or one past the remaining bytes, is logged and dropped; the buffer
        // position is never advanced here.
        if (resLength < 0 || resLength > byteBuffer.remaining()) {
            Util.LOGE("invalid marker result length:" + resLength);
            return;
        }
        Util.setMarkerResult(mNativeClientHandler, byteBuffer, position, resLength, (byteBuffer.order() == ByteOrder.BIG_ENDIAN) ? 0 : 1);
    }

    private void addMarkerImage(ByteBuffer buffer) {
        Util.LOGI("add marker image");
        // The caller's buffer must start with two ints: the service command id and the byte size
        // of the image block.
        buffer.rewind();
        int version = buffer.getInt();
        int length = buffer.getInt();
        Datagram.SharedMemoryPack pack = Datagram.createTempSharedMemory("add image", length);
        // Native code fills the new block with length bytes in that block's byte order before it
        // is sent.
        Util.getMarkerImage(mNativeClientHandler, pack.mSharedMemBuffer, length, (pack.mSharedMemBuffer.order() == ByteOrder.BIG_ENDIAN) ? 0 : 1, version);
        try {
            mClientProxy.sendCommandSharedMemoryV27(version, pack.mSharedMem, null);
        } catch (RemoteException e) {
            Util.LOGE("add marker image failed");
            e.printStackTrace();
        }
        pack.release();
    }

    IDataFlowListener.Stub serializeMarkerCallback = new IDataFlowListener.Stub() {
        @Override
        public void onResponse(SharedMemory sharedMemory) throws RemoteException {
            Datagram.SharedMemoryPack sharedMemoryPack = new Datagram.SharedMemoryPack(sharedMemory);
            // The reply is read in native order: a magic word, a size int, then size bytes of
            // serialized data.
            sharedMemoryPack.mSharedMemBuffer.order(ByteOrder.nativeOrder());
            ByteBuffer sharedMemBuffer = sharedMemoryPack.mSharedMemBuffer;
            sharedMemBuffer.rewind();
            int magicWord = sharedMemBuffer.getInt();
            if (magicWord != MarkerAlgorithmProxy.RECEIVE_MAGIC_WORD) {
                Util.LOGI("error for processframe magic number:" + magicWord);
                sharedMemoryPack.release();
                return;
            }
            int size = sharedMemBuffer.getInt();
            int position = sharedMemBuffer.position();
            // The size is checked against the remaining bytes before native code reads from the
            // position after the header; every return path releases the block.
            if (size < 0 || size > sharedMemBuffer.remaining()) {
                Util.LOGE("invalid serialized marker size:" + size);
                sharedMemoryPack.release();
                return;
            }
            Util.setSerializedMarkerBuffer(mNativeClientHandler, sharedMemBuffer, position, size, (sharedMemBuffer.order() == ByteOrder.BIG_ENDIAN) ? 0 : 1);
            sharedMemoryPack.release();
        }
    };
    private void serializeAugImgDatabase() {
        // A 12-byte block carries the request, and the reply comes back through
        // serializeMarkerCallback.
        Datagram.SharedMemoryPack pack = Datagram.createTempSharedMemory("serialize image", 12);
        try {
            mClientProxy.sendCommandSharedMemoryV27(303, pack.mSharedMem, serializeMarkerCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        pack.release();
    }
}
