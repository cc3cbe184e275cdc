/*
 * Holds the state every adapter shares: datagram, client proxy, camera source, native handle and
 * algorithm state. It gives each frame, service and algorithm method an empty default, with the
 * int-returning ones answering 0, so a subclass overrides only what it needs.
 */
package com.lanlefen.common.sdkclient;

import android.content.Context;

import com.lanlefen.common.CameraSource;
import com.lanlefen.common.Datagram;
import com.lanlefen.common.camera.ImageData;

import java.nio.ByteBuffer;

public class ServiceAdapter {

    protected Datagram mDatagram = new Datagram();
    protected ClientProxy mClientProxy;
    protected CameraSource mCameraSource;
    /**
     * Starts at 4, the same value destroyAlgorithm sets, so a new adapter reads as destroyed until
     * initAlgorithm sets it to 1.
     */
    int mAlgorithmState = 4;
    long mNativeClientHandler = 0;

    /**
     * mDatagram is built at field initialization and mClientProxy is set here, so both exist
     * before a subclass constructor hands them to its proxies.
     */
    public ServiceAdapter(CameraSource source, long nativeClientHandler, Context context) {
        mCameraSource = source;
        mNativeClientHandler = nativeClientHandler;
        mClientProxy = ClientProxy.getInstance(context);
    }

    protected void setValue(String key, Object value) {}

    protected void packFrameBuffer(Client.IMUData[] imuData, int imudataSize,
                                   ImageData imageData) {}

    protected void processFrame() {}

    protected void flushResult(ImageData imageData) {}

    protected void bindService() {}

    protected void stopService() {}

    protected void unbindService() {}

    protected int initAlgorithm() { return 0; }

    protected int stopAlgorithm() { return 0; }

    protected int startAlgorithm() { return 0; }

    protected int destroyAlgorithm() { return 0; }

    protected int getAlgorithmState() { return mAlgorithmState; }

    protected void sendCommand(int cmdid, ByteBuffer buffer) { return; }

}
