/*
 * Robolectric tests of CameraSource driven by the cameradevice test cameras. Each test installs a
 * fresh host, opens a camera index at a preview size and records into mFrames every frame the
 * source's callback delivers, with its tag, timestamp, exposure and bytes. CameraDevices.frame()
 * emits one frame and returns its timestamp. Pixel bytes are checked against value(), which
 * derives the expected byte from position, a plane seed and the frame number. The tests cover the
 * buffer layout for each camera index, the camera facts sent to ArEngine, pausing, the timeout
 * that resumes frames, and the release of camera threads on stop.
 */
package com.lanlefen.common;

import android.app.Application;
import android.os.Handler;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import arengine.ArEngine;
import cameradevice.CameraDevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
public class CameraSourceTest {
    private static class Frame {
        int tag;
        long timestamp;
        long exposure;
        byte[] bytes;
    }

    private final List<Frame> mFrames = new ArrayList<>();
    private Application mApp;
    private CameraSource mSource;

    @Before
    public void setUp() throws Exception {
        mApp = TestHost.install();
    }

    @After
    public void tearDown() {
        if (mSource != null) {
            mSource.stop();
        }
    }

    private void open(int index, int width, int height) {
        mSource = TestHost.open(mApp, index, width, height);
        mSource.registerCallback((data, tag) -> {
            Frame frame = new Frame();
            frame.tag = tag;
            frame.timestamp = data.mTimeStamp;
            frame.exposure = data.mExposureTime;
            // Sized to the capacity of the image buffer rather than to any written length, so the
            // length assertions check how much the source allocated for each tag.
            frame.bytes = new byte[data.mImageData.capacity()];
            data.get(frame.bytes, 0, frame.bytes.length);
            mFrames.add(frame);
        });
        // Frames reach the callback only while the image reader is active, so tests that expect
        // frames turn it on here.
        mSource.setImageReaderActive(true);
    }

    @Test
    public void stopReleasesEveryCameraThatWasOpened() {
        mSource = CameraSource.getInstance(mApp, 1L, 2L);
        // The TOF camera opens but never configures a session; the colour camera is opened twice.
        mSource.openCamera(2);
        mSource.openCamera(0);
        mSource.openCamera(0);
        mSource.stop();

        // After stop, no thread named CameraTOF or CameraColor may survive. This covers the camera
        // opened twice and the one that never configured a session.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName(), thread.getName().matches("CameraTOF|CameraColor"));
        }
    }

    /** The camera stand-in's pixel value at (x, y) of the frame with that timestamp. */
    private static byte value(int x, int y, int seed, long timestamp) {
        // timestamp / FRAME_INTERVAL_NS is the frame number n. For example, the luma at (5, 3)
        // with seed 0 is (byte) (5 + 6 + 0 + 7n).
        return (byte) (x + 2 * y + seed + timestamp / CameraDevices.FRAME_INTERVAL_NS * 7);
    }

    @Test
    public void singleStreamFramesAreNV21WithTag3AndStopWhilePaused() throws Exception {
        open(0, 640, 480);
        long timestamp = CameraDevices.frame();

        assertEquals(1, mFrames.size());
        Frame frame = mFrames.get(0);
        assertEquals(3, frame.tag);
        assertEquals(timestamp, frame.timestamp);
        assertEquals(10_001_000L, frame.exposure);
        // NV21 holds 1.5 bytes per pixel: 307200 luma bytes plus 153600 interleaved chroma bytes,
        // 460800 in all.
        assertEquals(640 * 480 * 3 / 2, frame.bytes.length);
        assertEquals(value(5, 3, 0, timestamp), frame.bytes[3 * 640 + 5]);
        // Chroma row 2 begins 2 * 640 bytes after the luma plane, since each chroma row of a
        // 640-wide frame holds 320 V/U pairs. The pair for chroma column 4 sits 8 bytes into that
        // row.
        int chroma = 640 * 480 + 2 * 640 + 2 * 4;
        assertEquals("V first", value(4, 2, 200, timestamp), frame.bytes[chroma]);
        assertEquals("then U", value(4, 2, 100, timestamp), frame.bytes[chroma + 1]);

        // Once the reader is inactive, a further frame must add nothing to mFrames.
        mSource.setImageReaderActive(false);
        CameraDevices.frame();
        assertEquals(1, mFrames.size());
    }

    @Test
    public void doubleStreamGivesProcessAndPreviewFrames() throws Exception {
        // Camera index 1 yields two callbacks per frame. Tag 1 carries the 640x480 process image
        // and tag 2 the 1280x720 preview image, in that order.
        open(1, 1280, 720);
        long timestamp = CameraDevices.frame();

        assertEquals(2, mFrames.size());
        assertEquals(1, mFrames.get(0).tag);
        assertEquals(640 * 480 * 3 / 2, mFrames.get(0).bytes.length);
        assertEquals(2, mFrames.get(1).tag);
        assertEquals(1280 * 720 * 3 / 2, mFrames.get(1).bytes.length);
        assertEquals(timestamp, mFrames.get(1).timestamp);
        assertEquals(value(7, 1, 0, timestamp), mFrames.get(1).bytes[1280 + 7]);
    }

    @Test
    public void tofCameraGivesYuvAndDepthAtTheCalibratedSize() throws Exception {
        open(2, 1440, 1080);
        // The depth size comes from calibration (240x180) and not from the requested 1440x1080
        // preview size.
        assertEquals(240, mSource.getTOFWidth());
        assertEquals(180, mSource.getTOFHeight());
        long timestamp = CameraDevices.frame();

        assertEquals(1, mFrames.size());
        byte[] bytes = mFrames.get(0).bytes;
        int yuv = 1440 * 1080 * 3 / 2;
        // One buffer holds the YUV image at preview size (2332800 bytes) followed by 2 bytes per
        // depth pixel (86400 bytes).
        assertEquals(yuv + 240 * 180 * 2, bytes.length);
        assertEquals(value(9, 2, 0, timestamp), bytes[2 * 1440 + 9]);
        // In the source frame the chroma plane starts at row TOF_SCANLINE. In the output it must
        // follow the 1440 * 1080 luma bytes directly, so the copy has to skip the rows between
        // them.
        assertEquals("chroma starts at the scanline", value(9, CameraDevices.TOF_SCANLINE, 0, timestamp), bytes[1440 * 1080 + 9]);
        short depth = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getShort(yuv + 2 * 5);
        // The test camera's depth at (x, 0) is the unsigned luma byte at (x, 0) times 16 plus x.
        // It is read in native byte order, the order the source writes it in.
        assertEquals((value(5, 0, 0, timestamp) & 0xff) * 16 + 5, depth);
    }

    @Test
    public void openCameraAndPreviewSizeTellTheEngineTheCameraFacts() {
        open(0, 640, 480);
        assertEquals("1280x720,640x480", ArEngine.last("supportedSizes").text);
        assertEquals("1920x1080", ArEngine.last("displaySize").text);
        assertEquals("90", ArEngine.last("sensorOrientation").text);
        // physical size 4.8 x 3.6 mm at the longest focal length, 4 mm
        String[] fov = ArEngine.last("fov").text.split(",");
        // Horizontal FOV is 2 * atan(half width / focal length) = 2 * atan(2.4 / 4), about 61.93
        // degrees. The vertical one is 2 * atan(1.8 / 4), about 48.46 degrees.
        assertEquals(Math.toDegrees(2 * Math.atan(2.4 / 4.0)), Float.parseFloat(fov[0]), 1e-4);
        assertEquals(Math.toDegrees(2 * Math.atan(1.8 / 4.0)), Float.parseFloat(fov[1]), 1e-4);
        assertEquals(Float.parseFloat(fov[0]), mSource.getFovH(), 0f);
        assertEquals(640 * 480 * 3 / 2, mSource.getProcessImageTotalLength());
    }

    @Test
    public void responseTimeoutResumesTheFrames() throws Exception {
        open(0, 640, 480);
        mSource.setImageReaderActive(false);
        CameraDevices.frame();
        assertEquals(0, mFrames.size());

        // Under Robolectric, SystemClock.sleep advances the fake clock by one second. Idling the
        // source's looper then runs the delayed timeout, which reactivates the reader, so the next
        // frame is delivered.
        SystemClock.sleep(1000);
        shadowOf(((Handler) mSource.mCameraSourceHandler).getLooper()).idle();
        CameraDevices.frame();
        assertEquals(1, mFrames.size());
    }
}
