/*
 * Stand-in for the algorithm service app (package com.lanlefen.service), which is not part of
 * this repository. A plain Binder stub of the service interface that ClientProxy calls, bound under
 * Robolectric for both components the adapters bind. Every answer is computed from what it was
 * sent, in the byte layouts that the project's readers read; it runs no real SLAM, marker or hand
 * algorithm.
 */
package algservice;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.system.ErrnoException;

import com.lanlefen.service.aidl.IARService;
import com.lanlefen.service.aidl.IDataFlowListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class AlgorithmService extends IARService.Stub {
    public static final String PACKAGE = "com.lanlefen.service";
    public static final String SINGLE = "com.lanlefen.service.standarservice";
    public static final String MULTI = "com.lanlefen.service.MultiAlgorithmService.MultiAlgorithmService";
    /** The command id that the engine puts first in its 302 buffer to add a marker image. */
    public static final int ADD_MARKER_IMAGE = 302;
    private static final int MAGIC = 0xABCD;
    private static final int ARCLOUD_SUCCESS = 2;
    private static final int ARCLOUD_ANCHOR_NOT_FOUND = 7;
    private static final int IMU_RECORD = 24;
    private static final int IMU_ROOM = 14400;

    public static AlgorithmService single;
    public static AlgorithmService multi;

    private final boolean mMulti;
    public String packageName;
    public String versionName;
    public int algorithmMask;
    public int initWidth;
    public int initHeight;
    public float initFov;
    /** The state of each algorithm, by name, as its lifecycle commands left it. */
    public final Map<String, String> states = new LinkedHashMap<>();
    /** Each configuration the service was sent, read back from its bytes. */
    public final List<String> configs = new ArrayList<>();
    public final List<byte[]> markerImages = new ArrayList<>();
    private final Map<String, float[]> mAnchors = new HashMap<>();
    private ByteBuffer mFrame;

    private AlgorithmService(boolean multiAlgorithm) {
        mMulti = multiAlgorithm;
    }

    /** Answers binds to both service components with a new service each. */
    public static void install(Application app) {
        single = new AlgorithmService(false);
        multi = new AlgorithmService(true);
        for (AlgorithmService service : new AlgorithmService[]{single, multi}) {
            ComponentName name = new ComponentName(PACKAGE, service.mMulti ? MULTI : SINGLE);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(name), name, service);
        }
    }

    @Override
    public int sendCommand(int cmd, byte[] msg) {
        ByteBuffer in = ByteBuffer.wrap(msg);
        if (!mMulti) {
            switch (cmd) {
                case 0:
                    initWidth = in.getInt();
                    initHeight = in.getInt();
                    initFov = in.getFloat();
                    states.put("slam", "initialized");
                    break;
                case 1:
                    states.put("slam", "reset");
                    break;
                case 2:
                    states.put("slam", "started");
                    break;
                case 3:
                    states.put("slam", "destroyed");
                    break;
                case 5:
                    packageName = readString(in);
                    break;
            }
            return 0;
        }
        switch (cmd) {
            case 2:
                packageName = readString(in);
                break;
            case 3:
                algorithmMask = in.getInt();
                break;
            case 4:
                packageName = readString(in);
                versionName = readString(in);
                break;
            case 101: case 102: case 103:
            case 201: case 202: case 203:
                states.put(cmd < 200 ? "slam" : "hand", new String[]{"stopped", "started", "destroyed"}[cmd % 100 - 1]);
                break;
            case 301:
                states.put("marker", "destroyed");
                break;
        }
        return 0;
    }

    @Override
    public void setupSharedMemory(SharedMemory sharedMemory, int prot) {
        try {
            mFrame = sharedMemory.map(prot, 0, sharedMemory.getSize());
        } catch (ErrnoException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the single service's frame (4081, 417, image, timestamp, exposure, IMU records) and
     * answers its timestamp, IMU count and the mean luma of its Y plane.
     */
    @Override
    public byte[] processFrameShareMemoryV27() {
        ByteBuffer frame = mFrame.duplicate();
        if (frame.getInt() != 4081 || frame.getInt() != 417) {
            return null;
        }
        int imageLength = frame.capacity() - 8 - 8 - 8 - 4 - IMU_ROOM;
        int luma = meanLuma(frame, 8, initWidth * initHeight);
        frame.position(8 + imageLength);
        long timestamp = frame.getLong();
        frame.getLong();
        int imuCount = frame.getInt();
        return ByteBuffer.allocate(16).putLong(timestamp).putInt(imuCount).putInt(luma).array();
    }

    /**
     * Reads the multi service's 0x3A3B frame and answers, for each algorithm in the mask, a result
     * made from it: SLAM (1) big-endian timestamp, IMU count and mean luma; hand (2) one
     * little-endian version-1 hand; marker (8) the number of marker images held.
     */
    @Override
    public void processFrameShareMemoryV27Callback(IDataFlowListener listener) throws RemoteException {
        ByteBuffer frame = mFrame.duplicate();
        int[] header = new int[14];
        for (int i = 0; i < header.length; i++) {
            header[i] = frame.getInt();
        }
        int width = header[4], height = header[5], depthHeight = header[9], depthStep = header[11];
        int luma = meanLuma(frame, 56, width * height);
        int depthSize = depthHeight * depthStep;
        frame.position(56 + header[13] + (depthSize > 0 ? depthSize + 4 : 0));
        long timestamp = frame.getLong();
        frame.getLong();
        int imuCount = frame.getInt();

        ByteBuffer slam = ByteBuffer.allocate(16).putLong(timestamp).putInt(imuCount).putInt(luma);
        ByteBuffer hand = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        hand.putInt(1).putInt(1);
        hand.putInt((int) timestamp).putInt(luma % 8);
        hand.putInt(width / 4).putInt(height / 4).putInt(width * 3 / 4).putInt(height * 3 / 4);
        hand.putFloat(luma / 255f).putInt(0).putInt(1);
        hand.putInt(0);
        hand.putInt(1).putFloat(width / 2f).putFloat(height / 2f).putFloat(luma);
        hand.putInt(1).putFloat(luma).putFloat(imuCount).putFloat(0);
        hand.putInt(0).putInt(0);
        ByteBuffer marker = ByteBuffer.allocate(4).putInt(markerImages.size());

        Map<Integer, ByteBuffer> results = new LinkedHashMap<>();
        results.put(1, slam);
        results.put(2, hand);
        results.put(8, marker);
        results.keySet().removeIf(tag -> (tag & algorithmMask) == 0);
        ByteBuffer out = ByteBuffer.allocate(256).putInt(MAGIC).putInt(results.size());
        for (Map.Entry<Integer, ByteBuffer> result : results.entrySet()) {
            ByteBuffer payload = result.getValue();
            out.putInt(result.getKey()).putInt(payload.position()).put(payload.array(), 0, payload.position());
        }
        listener.onResponse(answer(out));
    }

    @Override
    public void sendCommandSharedMemoryV27(int cmd, SharedMemory sharedMemory, IDataFlowListener listener) throws RemoteException {
        ByteBuffer in = map(sharedMemory);
        switch (cmd) {
            case 100: {
                // magic, version, request id, width, height, format, stride, FOV, ...
                in.position(12);
                int w = in.getInt();
                int h = in.getInt();
                in.position(28);
                float fov = in.getFloat();
                configs.add("slam " + w + "x" + h + " fov=" + fov + " mode=" + in.getInt(48) + " plane=" + in.getInt(52) + " dense=" + in.getInt(80));
                float f = (float) (w / 2 / Math.tan(Math.toRadians(fov) / 2));
                ByteBuffer out = ByteBuffer.allocate(24).putInt(MAGIC).putInt(16)
                        .putFloat(f).putFloat(f).putFloat(w / 2f).putFloat(h / 2f);
                listener.onResponse(answer(out));
                break;
            }
            case 200:
                configs.add("hand mode=" + in.getInt(4) + " " + in.getInt(8) + "x" + in.getInt(12) + " tof=" + in.getInt(20) + "x" + in.getInt(24));
                break;
            case 300:
                configs.add("marker " + in.getInt(12) + "x" + in.getInt(16) + " fov=" + in.getFloat(20));
                break;
            case ADD_MARKER_IMAGE: {
                byte[] image = new byte[in.capacity()];
                in.get(image);
                markerImages.add(image);
                break;
            }
            case 303: {
                // count, then each image's length and bytes, in native byte order
                int size = 4;
                for (byte[] image : markerImages) {
                    size += 4 + image.length;
                }
                ByteBuffer out = ByteBuffer.allocate(8 + size).order(ByteOrder.nativeOrder());
                out.putInt(MAGIC).putInt(size).putInt(markerImages.size());
                for (byte[] image : markerImages) {
                    out.putInt(image.length).put(image);
                }
                listener.onResponse(answer(out));
                break;
            }
        }
    }

    /** 105 hosts the anchor pose (7 floats); 106 resolves a length-prefixed anchor id. */
    @Override
    public void sendCommandSharedMemoryV27Async(int cmd, SharedMemory sharedMemory, IDataFlowListener listener) throws RemoteException {
        ByteBuffer in = map(sharedMemory);
        ByteBuffer out = ByteBuffer.allocate(128).putInt(MAGIC).putInt(1);
        if (cmd == 105) {
            float[] pose = new float[7];
            StringBuilder id = new StringBuilder("anchor");
            for (int i = 0; i < pose.length; i++) {
                pose[i] = in.getFloat();
                id.append(i == 0 ? '-' : '_').append(Math.round(pose[i] * 1000));
            }
            mAnchors.put(id.toString(), pose);
            out.putInt(ARCLOUD_SUCCESS);
            putString(out, id.toString());
            putString(out, "map-" + mAnchors.size());
        } else if (cmd == 106) {
            float[] pose = mAnchors.get(readString(in));
            out.putInt(pose == null ? ARCLOUD_ANCHOR_NOT_FOUND : ARCLOUD_SUCCESS);
            for (int i = 0; pose != null && i < pose.length; i++) {
                out.putFloat(pose[i]);
            }
        } else {
            return;
        }
        listener.onResponse(answer(out));
    }

    private static int meanLuma(ByteBuffer frame, int offset, int count) {
        long sum = 0;
        for (int i = 0; i < count; i++) {
            sum += frame.get(offset + i) & 0xff;
        }
        return count == 0 ? 0 : (int) (sum / count);
    }

    private static String readString(ByteBuffer in) {
        byte[] bytes = new byte[in.getInt()];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void putString(ByteBuffer out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.putInt(bytes.length).put(bytes);
    }

    private static ByteBuffer map(SharedMemory sharedMemory) {
        try {
            return sharedMemory.mapReadOnly();
        } catch (ErrnoException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new shared memory holding the written part of out, for the listener to map and close. */
    private static SharedMemory answer(ByteBuffer out) {
        try {
            SharedMemory memory = SharedMemory.create("answer", out.position());
            ByteBuffer mapped = memory.mapReadWrite();
            mapped.put(out.array(), 0, out.position());
            SharedMemory.unmap(mapped);
            return memory;
        } catch (ErrnoException e) {
            throw new IllegalStateException(e);
        }
    }
}
