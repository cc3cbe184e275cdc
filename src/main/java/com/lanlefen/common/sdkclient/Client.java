/*
 * Connects a CameraSource and the device's accelerometer and gyroscope to an algorithm service
 * through one ServiceAdapter, chosen at construction. That adapter is either
 * MultiAlgorithmAdapter, which also gets the hand-track callback, or SingleAlgorithmAdapter. Setup
 * calls and commands pass straight to the adapter. Sensor events collect in a fixed pool of reused
 * IMUData records. Each process-size frame hands the pool and its count to packFrameBuffer and
 * resets the count, so records travel with the frame that follows them. Sensors are listened to
 * only after startAlgorithm leaves the state at 2, and frames are ignored in any other state.
 */
package com.lanlefen.common.sdkclient;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lanlefen.common.CameraSource;
import com.lanlefen.common.camera.ImageData;
import com.lanlefen.common.sdkclient.algproxy.action.OnHandTrackCallback;

import java.nio.ByteBuffer;

/**
 * The AR engine creates a Client through JNI and drives the algorithm service through
 * it. Camera frames come in as the CameraSource's callback, IMU events from the SensorManager.
 */
public class Client implements CameraSource.ICameraNotifyCallback, SensorEventListener {

    public static class IMUData {
        public int mTag;
        public int mValueSize;
        public float[] mValue;
        public long mTimestamp;
    }

    // 600 records of 24 bytes fill the 14400 bytes the adapters reserve for IMU data.
    private static final int MAX_IMU_SIZE = 600;
    private static final int IMU_VALUE_SIZE = 3;

    private final ServiceAdapter mAdapter;
    private final SensorManager mSensorManager;
    private final IMUData[] mImuPool = new IMUData[MAX_IMU_SIZE];
    private int mImuCount = 0;

    public Client(Context context, CameraSource cameraSource, long nativeClientHandler,
                  boolean multiAlgorithm, OnHandTrackCallback handTrackCallback) {
        if (multiAlgorithm) {
            mAdapter = new MultiAlgorithmAdapter(cameraSource, nativeClientHandler, context, handTrackCallback);
        } else {
            mAdapter = new SingleAlgorithmAdapter(cameraSource, nativeClientHandler, context);
        }
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The records and their value arrays are created once here; onSensorChanged overwrites
        // them, so events allocate nothing.
        for (int i = 0; i < MAX_IMU_SIZE; i++) {
            mImuPool[i] = new IMUData();
            mImuPool[i].mValue = new float[IMU_VALUE_SIZE];
        }
        // Frames can arrive from this point on, before the service is bound; onCameraNotify drops
        // them until the state is 2.
        cameraSource.registerCallback(this);
    }

    public void bindService() {
        mAdapter.bindService();
    }

    public void unbindService() {
        mAdapter.unbindService();
    }

    public void stopService() {
        mAdapter.stopService();
    }

    public void setValue(String key, Object value) {
        mAdapter.setValue(key, value);
    }

    public int initAlgorithm() {
        return mAdapter.initAlgorithm();
    }

    public int startAlgorithm() {
        int ret = mAdapter.startAlgorithm();
        // Sensors are registered only when start leaves the state at 2; otherwise no IMU records
        // are gathered.
        if (mAdapter.getAlgorithmState() == 2) {
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
        }
        return ret;
    }

    public int stopAlgorithm() {
        mSensorManager.unregisterListener(this);
        return mAdapter.stopAlgorithm();
    }

    public int destroyAlgorithm() {
        mSensorManager.unregisterListener(this);
        return mAdapter.destroyAlgorithm();
    }

    public int getAlgorithmState() {
        return mAdapter.getAlgorithmState();
    }

    public void sendCommand(int cmdid, byte[] msg) {
        mAdapter.sendCommand(cmdid, ByteBuffer.wrap(msg));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (mImuPool) {
            // A full pool drops new events rather than overwriting old ones, until the next
            // process frame resets the count.
            if (mImuCount == MAX_IMU_SIZE) {
                return;
            }
            IMUData imu = mImuPool[mImuCount++];
            imu.mTag = event.sensor.getType();
            imu.mValueSize = IMU_VALUE_SIZE;
            System.arraycopy(event.values, 0, imu.mValue, 0, IMU_VALUE_SIZE);
            imu.mTimestamp = event.timestamp;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Tags 1 and 3 carry process-size frames, sent with the IMU records gathered since the last
     * one; tags 2 and 3 carry preview-size frames, shown with their result.
     */
    @Override
    public void onCameraNotify(ImageData data, int tag) {
        if (mAdapter.getAlgorithmState() != 2) {
            return;
        }
        if (tag == 1 || tag == 3) {
            // Packing and resetting the count under the pool lock means each event either arrives
            // before the pack and is sent, or arrives after the reset and waits for the next
            // frame.
            synchronized (mImuPool) {
                mAdapter.packFrameBuffer(mImuPool, mImuCount, data);
                mImuCount = 0;
            }
            // processFrame runs outside the lock so sensor events are not held up while it works.
            mAdapter.processFrame();
        }
        // Tag 3 does both, processing the frame before its result is flushed.
        if (tag == 2 || tag == 3) {
            mAdapter.flushResult(data);
        }
    }
}
