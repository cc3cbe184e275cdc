/*
 * Tests Client and its single- and multi-algorithm adapters against the algorithm service that
 * TestHost binds under Robolectric. setUp opens camera 0 at 640x480. multi() binds a
 * multi-algorithm client, then sends the package, version, algorithm mask and gesture mode before
 * initAlgorithm. Frames from CameraDevices.frame() go through the adapter to the service, and
 * results come back to ArEngine, which records each message by name for the assertions. Beyond the
 * normal lifecycle, the tests check the answers 2 and 3 for a missing service and a failed init,
 * cloud anchors, marker serialization, hand results, and flushResult's handling of tagged result
 * buffers.
 */
package com.lanlefen.common.sdkclient;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.SharedMemory;

import com.lanlefen.common.CameraSource;
import com.lanlefen.common.CvHandInfo;
import com.lanlefen.common.TestHost;
import com.lanlefen.common.camera.ImageData;
import com.lanlefen.service.aidl.IARService;
import com.lanlefen.service.aidl.IDataFlowListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import algservice.AlgorithmService;
import arengine.ArEngine;
import cameradevice.CameraDevices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    private Application mApp;
    private CameraSource mSource;
    private final List<CvHandInfo> mHands = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mApp = TestHost.install();
        mSource = TestHost.open(mApp, 0, 640, 480);
    }

    @After
    public void tearDown() {
        mSource.stop();
    }

    /** A bound multi-algorithm client with the algorithms of mask inited. */
    private Client multi(int mask) {
        // true selects the multi-algorithm adapter. mHands::addAll receives the hand results the
        // client passes on.
        Client client = new Client(mApp, mSource, 3L, true, mHands::addAll);
        client.bindService();
        // Runs the main looper so the pending bind's onServiceConnected is delivered. Without it,
        // initAlgorithm finds no service.
        TestHost.idleMain();
        client.setValue("package_name", "com.example.ar");
        client.setValue("version_name", "2.1");
        // The mask bits match the service's result tags: 1 SLAM, 2 hand, 8 marker.
        client.setValue("algorithm_state", mask);
        client.setValue("hand_gesture_mode", 1);
        assertEquals(1, client.initAlgorithm());
        return client;
    }

    private static byte[] lengthPrefixed(byte[] bytes) {
        // A 4-byte big-endian length followed by the bytes.
        return ByteBuffer.allocate(4 + bytes.length).putInt(bytes.length).put(bytes).array();
    }

    @Test
    public void singleAlgorithmSessionShowsEachFrameResult() throws Exception {
        Client client = new Client(mApp, mSource, 3L, false, null);
        client.bindService();
        TestHost.idleMain();
        client.setValue("package_name", "com.example.ar");
        assertEquals(1, client.initAlgorithm());
        assertEquals(1, client.startAlgorithm());
        CameraDevices.imu(mApp, Sensor.TYPE_ACCELEROMETER, 10L, 0f, 9.8f, 0f);
        CameraDevices.imu(mApp, Sensor.TYPE_GYROSCOPE, 11L, 0.1f, 0f, 0f);
        // The two IMU samples taken before this frame travel with it, so the service's answer
        // reports an IMU count of 2.
        long timestamp = CameraDevices.frame();

        AlgorithmService service = AlgorithmService.single;
        assertEquals("com.example.ar", service.packageName);
        assertEquals(640, service.initWidth);
        assertEquals("started", service.states.get("slam"));
        ArEngine.Received shown = ArEngine.last("display");
        assertEquals(timestamp, shown.timestamp);
        ByteBuffer result = shown.buffer();
        // The single service's answer is big-endian: the timestamp, the IMU count, then the mean
        // luma.
        assertEquals(timestamp, result.getLong());
        assertEquals("IMU records sent with the frame", 2, result.getInt());

        assertEquals(1, client.stopAlgorithm());
        assertEquals(1, client.destroyAlgorithm());
        assertEquals("destroyed", service.states.get("slam"));
    }

    @Test
    public void singleAdapterFailuresAreNotTakenForSuccess() {
        SingleAlgorithmAdapter adapter = new SingleAlgorithmAdapter(mSource, 3L, mApp);
        ImageData frame = new ImageData();
        frame.allocateDirect(mSource.getProcessImageTotalLength());
        // No shared memory is set up yet: the frame is not packed.
        adapter.packFrameBuffer(new Client.IMUData[0], 0, frame);

        // The service dies while it inits the algorithm.
        AlgorithmService service = AlgorithmService.single;
        // Forwards every call to the bound service except sendCommand with command 0, the init
        // command, which fails as a dead Binder would.
        IARService failing = (IARService) Proxy.newProxyInstance(IARService.class.getClassLoader(),
                new Class<?>[]{IARService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendCommand") && (int) args[0] == 0) {
                        throw new DeadObjectException();
                    }
                    return method.invoke(service, args);
                });
        Binder binder = new Binder();
        // With the interface attached, asInterface returns the proxy itself, so ClientProxy calls
        // it in-process.
        binder.attachInterface(failing, "com.lanlefen.service.aidl.IARService");
        ComponentName name = new ComponentName(AlgorithmService.PACKAGE, AlgorithmService.SINGLE);
        // Rebinds the single service's component to this Binder, replacing the one
        // TestHost.install registered.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
        adapter.bindService();
        TestHost.idleMain();
        adapter.setValue("package_name", "com.example.ar");
        // Init reports 3 after the failed command, yet the package name still reached the service,
        // so it is sent before command 0.
        assertEquals(3, adapter.initAlgorithm());
        assertEquals("com.example.ar", service.packageName);
        assertEquals("a failed init starts nothing", 2, adapter.startAlgorithm());
    }

    @Test
    public void initAlgorithmWithNoServiceBoundAnswers2() {
        // Both modes answer 2 when bindService was never called.
        assertEquals(2, new Client(mApp, mSource, 3L, false, null).initAlgorithm());
        assertEquals(2, new Client(mApp, mSource, 3L, true, null).initAlgorithm());
    }

    @Test
    public void multiAlgorithmSessionDispatchesResultsToActiveProxies() throws Exception {
        Client client = multi(1 | 8);
        AlgorithmService service = AlgorithmService.multi;
        // The mask 1 | 8 equals 9.
        assertEquals(9, service.algorithmMask);
        assertEquals("com.example.ar", service.packageName);
        assertEquals("2.1", service.versionName);
        // One configuration per algorithm in the mask: SLAM and marker.
        assertEquals(2, service.configs.size());

        assertEquals(1, client.startAlgorithm());
        long timestamp = CameraDevices.frame();
        assertEquals(timestamp, ArEngine.last("displayImage").timestamp);
        assertEquals(timestamp, ArEngine.last("slam").buffer().getLong());
        // The marker result is the number of marker images the service holds, which is none yet.
        assertEquals(0, ArEngine.last("marker").buffer().getInt());
        assertNull("hand is not in the mask", ArEngine.last("hand"));

        assertEquals(3, client.stopAlgorithm());
        assertEquals("stopped", service.states.get("slam"));
        CameraDevices.frame();
        // The frame sent while stopped adds no SLAM result, so the count stays at the one from
        // before the stop.
        assertEquals(1, ArEngine.all("slam").size());
        assertEquals(1, client.startAlgorithm());
        timestamp = CameraDevices.frame();
        assertEquals(timestamp, ArEngine.last("slam").buffer().getLong());

        assertEquals(1, client.destroyAlgorithm());
        assertEquals("destroyed", service.states.get("slam"));
        assertEquals("destroyed", service.states.get("marker"));
    }

    @Test
    public void slamIntrinsicsAndCloudAnchors() {
        Client client = multi(1);
        ByteBuffer intrinsics = ArEngine.last("intrinsics").buffer();
        float fovH = mSource.getFovH();
        // The focal length is half the width divided by tan(fovH / 2). With fovH of about 61.93
        // degrees, tan gives 0.6 and the focal length is about 533.3. The principal point is the
        // image centre (320, 240).
        float focal = (float) (320 / Math.tan(Math.toRadians(fovH) / 2));
        assertEquals(focal, intrinsics.getFloat(), 1e-3f);
        assertEquals(focal, intrinsics.getFloat(), 1e-3f);
        assertEquals(320f, intrinsics.getFloat(), 0f);
        assertEquals(240f, intrinsics.getFloat(), 0f);

        float[] pose = {1f, 2f, 3f, 0f, 0f, 0f, 1f};
        ByteBuffer poseBytes = ByteBuffer.allocate(28);
        for (float f : pose) {
            poseBytes.putFloat(f);
        }
        // Command 105 carries seven floats: a position, then a unit quaternion.
        client.sendCommand(105, poseBytes.array());
        ArEngine.Received hosted = ArEngine.last("hostResult");
        assertTrue(hosted.text, hosted.text.startsWith("status=2 anchor="));

        // The hosted result's bytes are sent back, length-prefixed, as the anchor id to resolve.
        client.sendCommand(106, lengthPrefixed(hosted.bytes));
        assertEquals("status=2 pose=" + Arrays.toString(pose), ArEngine.last("resolveResult").text);
        // An id the service never hosted resolves to no pose.
        client.sendCommand(106, lengthPrefixed("unknown".getBytes(StandardCharsets.UTF_8)));
        assertTrue(ArEngine.last("resolveResult").text.endsWith("pose=null"));
    }

    @Test
    public void markerImageIsAddedThenSerialized() {
        Client client = multi(8);
        byte[] image = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        ArEngine.markerImage = image;
        // The 302 buffer holds the add-marker command id and the image length. The image bytes
        // themselves come from ArEngine.markerImage.
        client.sendCommand(302, ByteBuffer.allocate(8).putInt(AlgorithmService.ADD_MARKER_IMAGE).putInt(image.length).array());
        client.sendCommand(303, new byte[0]);

        // The serialized form uses native byte order: an image count, then each image's length and
        // bytes.
        ByteBuffer serialized = ArEngine.last("serializedMarkers").buffer().order(ByteOrder.nativeOrder());
        assertEquals(1, serialized.getInt());
        byte[] kept = new byte[serialized.getInt()];
        serialized.get(kept);
        assertArrayEquals(image, kept);
    }

    @Test
    public void handResultsReachTheCallbackAndTheEngine() throws Exception {
        Client client = multi(2);
        client.startAlgorithm();
        long timestamp = CameraDevices.frame();

        assertNotNull(ArEngine.last("hand"));
        assertEquals(1, mHands.size());
        CvHandInfo hand = mHands.get(0);
        // The hand id is the frame timestamp truncated to int.
        assertEquals((int) timestamp, hand.id);
        // The hand rectangle spans one quarter to three quarters of the 640x480 frame.
        assertEquals("[160,120][480,360]", hand.handRect.toShortString());
        assertEquals(320f, hand.palmCenter.x, 0f);
        assertNull(hand.palmNormal);
        assertEquals(1, hand.point2DCount);
        assertEquals(0, hand.jointsNormCount);
    }

    private static SharedMemory memory(ByteBuffer bytes) throws Exception {
        // Sized to exactly the bytes written, so the adapter reads no trailing zeros.
        SharedMemory memory = SharedMemory.create("result", bytes.position());
        memory.mapReadWrite().put(bytes.array(), 0, bytes.position());
        return memory;
    }

    @Test
    public void flushResultSkipsUnknownTagsEmptyResultsAndBadMagic() throws Exception {
        MultiAlgorithmAdapter adapter = new MultiAlgorithmAdapter(mSource, 3L, mApp, null);
        adapter.bindService();
        TestHost.idleMain();
        adapter.setValue("algorithm_state", 1 | 8);
        adapter.initAlgorithm();
        // Reflection reaches the adapter's private result listener, so the test can feed it
        // hand-built answers.
        Field field = MultiAlgorithmAdapter.class.getDeclaredField("mResCallback");
        field.setAccessible(true);
        IDataFlowListener callback = (IDataFlowListener) field.get(adapter);
        ImageData frame = new ImageData();
        frame.allocateDirect(mSource.getProcessImageTotalLength());
        frame.mTimeStamp = 77;
        // The frame must be packed before its answer is flushed, which lets flushResult match the
        // answer to timestamp 77.
        adapter.packFrameBuffer(new Client.IMUData[0], 0, frame);

        // The answer holds three results: tag 4 with 8 bytes, a tag not in the mask; tag 1 with
        // length 0; tag 8 with the value 42. Only the marker result should reach the engine.
        callback.onResponse(memory(ByteBuffer.allocate(64).putInt(0xABCD).putInt(3)
                .putInt(4).putInt(8).putLong(-1L)
                .putInt(1).putInt(0)
                .putInt(8).putInt(4).putInt(42)));
        adapter.flushResult(frame);
        assertEquals(42, ArEngine.last("marker").buffer().getInt());
        assertNull(ArEngine.last("slam"));

        frame.mTimeStamp = 78;
        adapter.packFrameBuffer(new Client.IMUData[0], 0, frame);
        // An answer whose first int is not 0xABCD must be ignored, so the marker count stays at 1.
        callback.onResponse(memory(ByteBuffer.allocate(16).putInt(0x1234).putInt(1).putInt(8).putInt(4)));
        adapter.flushResult(frame);
        assertEquals(1, ArEngine.all("marker").size());
    }
}
