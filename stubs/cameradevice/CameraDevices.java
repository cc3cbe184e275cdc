/*
 * Stand-in for the phone's camera device and motion sensors under Robolectric. It adds the colour
 * camera "0" and the TOF camera "5" (with its calibration block), an accelerometer and a gyroscope,
 * and plays the device's part of a repeating capture: each frame() posts one generated image to
 * every target surface, in the session's order, and completes the capture with an exposure time. No real camera is driven.
 */
package cameradevice;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public final class CameraDevices {
    /** The TOF camera's depth map, and the stride and scanline of its one-plane YUV+depth frames. */
    public static final int TOF_WIDTH = 240;
    public static final int TOF_HEIGHT = 180;
    public static final int TOF_STRIDE = 1472;
    public static final int TOF_SCANLINE = 1088;
    public static final int TOF_FORMAT = 1144402265;
    public static final long FRAME_INTERVAL_NS = 33_333_333L;

    /** The repeating request that the open session keeps, or null. */
    static volatile CaptureRequest sRequest;
    static volatile CameraCaptureSession.CaptureCallback sCallback;
    static volatile Handler sHandler;
    static volatile CameraCaptureSession sSession;
    /** The open session's output surfaces, in the order the session was given them. */
    static volatile List<Surface> sOutputs;
    static volatile long sFrameTimestamp;
    private static long sFrameCount;

    private CameraDevices() {
    }

    public static void install(Application app) {
        sRequest = null;
        sOutputs = null;
        sFrameCount = 0;
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", characteristics(90, new float[]{3.5f, 4.0f}, new SizeF(4.8f, 3.6f), null,
                new Size(1280, 720), new Size(640, 480)));
        byte[] calibration = new byte[6332];
        ByteBuffer.wrap(calibration).order(ByteOrder.LITTLE_ENDIAN).putInt(6324, TOF_HEIGHT).putInt(6328, TOF_WIDTH);
        shadowOf(cameras).addCamera("5", characteristics(270, new float[]{4.2f}, new SizeF(5.6f, 4.2f), calibration,
                new Size(1440, 1080)));
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    }

    private static CameraCharacteristics characteristics(int orientation, float[] focalLengths, SizeF physicalSize,
                                                         byte[] calibration, Size... sizes) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadowOf(c).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, focalLengths);
        shadowOf(c).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, physicalSize);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, (StreamConfigurationMap) map.build());
        if (calibration != null) {
            shadowOf(c).set(new CameraCharacteristics.Key<>("oppo.tof.dual.calibration", byte[].class), calibration);
        }
        return c;
    }

    /** One motion sensor event, delivered to the registered listeners. */
    public static void imu(Application app, int sensorType, long timestamp, float... values) {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor sensor = sensors.getDefaultSensor(sensorType);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(timestamp).build(), sensor);
    }

    /**
     * One frame of the repeating request: waits up to five seconds for the session to start it,
     * posts an image to each target and the capture result, and returns once the camera's thread
     * has handled them. Returns the frame's timestamp.
     */
    public static long frame() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (sRequest == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("no repeating request");
            }
            Thread.sleep(5);
        }
        CaptureRequest request = sRequest;
        CameraCaptureSession.CaptureCallback callback = sCallback;
        CameraCaptureSession session = sSession;
        Handler handler = sHandler;
        sFrameCount++;
        long timestamp = sFrameCount * FRAME_INTERVAL_NS;
        long exposure = 10_000_000L + sFrameCount * 1000;
        sFrameTimestamp = timestamp;
        handler.post(() -> callback.onCaptureCompleted(session, request,
                TotalCaptureResultBuilder.newBuilder().set(CaptureResult.SENSOR_EXPOSURE_TIME, exposure).build()));
        for (Surface surface : sOutputs) {
            if (request.containsTarget(surface)) {
                Canvas canvas = surface.lockCanvas(null);
                surface.unlockCanvasAndPost(canvas);
            }
        }
        CountDownLatch done = new CountDownLatch(1);
        handler.post(done::countDown);
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("camera thread did not handle the frame");
        }
        return timestamp;
    }
}
