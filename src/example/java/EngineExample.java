/*
 * The start: does the AR engine's part, and no more, on the stand-ins in stubs/ under Robolectric.
 * It opens a camera through CameraSource, creates the Client, runs the algorithm session for a few
 * frames with motion events and the engine's commands, and prints what the engine received.
 *
 *   mvn -B test -Dtest=EngineExample -Dexample.camera=0|1|2 -Dexample.multi=false|true
 */

import android.app.Application;
import android.hardware.Sensor;
import android.os.Looper;

import com.lanlefen.common.CameraSource;
import com.lanlefen.common.CvHandInfo;
import com.lanlefen.common.sdkclient.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import algservice.AlgorithmService;
import arengine.ArEngine;
import cameradevice.CameraDevices;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
public class EngineExample {
    @Test
    public void run() throws Exception {
        // Reads -Dexample.camera with a default of 0. The value indexes both openCamera and the
        // previewSizes rows below, so only 0, 1 and 2 have a size.
        int cameraIndex = Integer.getInteger("example.camera", 0);
        // Boolean.getBoolean is true only for the text "true", ignoring case, and false when the
        // property is absent. It picks the adapter Client builds and the service instance printed
        // at the end.
        boolean multi = Boolean.getBoolean("example.multi");
        Application app = RuntimeEnvironment.getApplication();
        ArEngine.reset();
        CameraDevices.install(app);
        AlgorithmService.install(app);
        // Builds a 32x32 checkerboard of 8x8 cells. Index i is at row i / 32 and column i % 32,
        // and the parity of their cell numbers picks the value. For i = 8 the sum is 0 + 1, so the
        // byte is 255, stored as -1; for i = 0 it is 0.
        byte[] marker = new byte[32 * 32];
        for (int i = 0; i < marker.length; i++) {
            marker[i] = (byte) (((i / 32 / 8 + i % 32 / 8) % 2) * 255);
        }
        ArEngine.markerImage = marker;

        CameraSource source = CameraSource.getInstance(app, 1L, 2L);
        source.openCamera(cameraIndex);
        // The TOF camera previews at its full size; the double-stream camera's process stream stays 640x480.
        int[][] previewSizes = {{640, 480}, {1280, 720}, {1440, 1080}};
        source.setPreviewSize(previewSizes[cameraIndex][0], previewSizes[cameraIndex][1]);
        source.startPreview(0);

        List<String> hands = new ArrayList<>();
        // Client passes this callback only to MultiAlgorithmAdapter, so with example.multi false
        // the hands list stays empty.
        Client client = new Client(app, source, 3L, multi, handInfos -> {
            for (CvHandInfo hand : handInfos) {
                hands.add("hand id=" + hand.id + " gesture=" + hand.gestureType + " rect=" + hand.handRect.toShortString()
                        + " score=" + hand.score + " 2D points=" + hand.point2DCount);
            }
        });
        client.bindService();
        // Robolectric runs work posted to the main looper only when the looper is idled, so this
        // happens after bindService and before the first setValue.
        shadowOf(Looper.getMainLooper()).idle();
        client.setValue("package_name", "com.example.arapp");
        client.setValue("version_name", "1.0.0");
        client.setValue("algorithm_state", 1 | 2 | 8);
        client.setValue("hand_gesture_mode", 1);
        client.setValue("plane_mode", 1);
        System.out.println("initAlgorithm: " + client.initAlgorithm());
        System.out.println("startAlgorithm: " + client.startAlgorithm());

        for (int i = 0; i < 3; i++) {
            // Frame times step by 33 ms in nanoseconds: 33,000,000, 66,000,000 and 99,000,000.
            // Each accelerometer sample is stamped 5 ms before its frame time and each gyroscope
            // sample 4 ms before it.
            long t = (i + 1) * 33_000_000L;
            CameraDevices.imu(app, Sensor.TYPE_ACCELEROMETER, t - 5_000_000L, 0.1f * i, 9.8f, 0.2f);
            CameraDevices.imu(app, Sensor.TYPE_GYROSCOPE, t - 4_000_000L, 0.01f, 0.02f * i, 0.03f);
            System.out.println("frame " + CameraDevices.frame());
        }

        // The 28 bytes are seven floats in ByteBuffer's default big-endian order: 0.5, 0, -1.25,
        // 0, 0, 0, 1.
        client.sendCommand(105, ByteBuffer.allocate(28).putFloat(0.5f).putFloat(0f).putFloat(-1.25f)
                .putFloat(0f).putFloat(0f).putFloat(0f).putFloat(1f).array());
        ArEngine.Received hosted = ArEngine.last("hostResult");
        // Without a recorded hostResult the id is empty, so the first 106 payload is just a length
        // of 0.
        byte[] anchorId = hosted == null ? new byte[0] : hosted.bytes;
        // Command 106 takes a 4-byte big-endian length followed by that many id bytes; the 14-byte
        // unknown id below makes an 18-byte payload.
        client.sendCommand(106, ByteBuffer.allocate(4 + anchorId.length).putInt(anchorId.length).put(anchorId).array());
        byte[] unknown = "no-such-anchor".getBytes(StandardCharsets.UTF_8);
        client.sendCommand(106, ByteBuffer.allocate(4 + unknown.length).putInt(unknown.length).put(unknown).array());
        // Eight bytes: the ADD_MARKER_IMAGE constant, then the marker length, 1024.
        client.sendCommand(302, ByteBuffer.allocate(8).putInt(AlgorithmService.ADD_MARKER_IMAGE).putInt(marker.length).array());
        client.sendCommand(303, new byte[0]);

        System.out.println("stopAlgorithm: " + client.stopAlgorithm());
        System.out.println("destroyAlgorithm: " + client.destroyAlgorithm());
        source.stop();
        client.unbindService();

        AlgorithmService service = multi ? AlgorithmService.multi : AlgorithmService.single;
        System.out.println("service: package=" + service.packageName + " version=" + service.versionName
                + " mask=" + service.algorithmMask + " states=" + service.states + " configs=" + service.configs
                + " markers=" + service.markerImages.size());
        System.out.println("engine received:");
        // Holds the list's monitor while iterating, so any writer that synchronizes on the same
        // object waits until printing is done.
        synchronized (ArEngine.received) {
            for (ArEngine.Received r : ArEngine.received) {
                System.out.println("  " + r);
            }
        }
        System.out.println("hand track callback:");
        for (String hand : hands) {
            System.out.println("  " + hand);
        }
    }
}
