/*
 * Static helpers for the camera and client code: logging under one tag, a single global stopwatch,
 * an API-level check, and copies from camera images into flat byte buffers. copyBuffer is the
 * primitive the other copies build on. The NV21 and TOF copies write a frame from index 0, and
 * copyImage also converts the byte order of depth samples. The native methods take a handler value
 * and pass results, images and parameters on.
 */
package com.lanlefen.common;

import android.media.Image;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Util {
    private static final String TAG = "lanlefen";
    /**
     * This is one start time shared by every caller, so timeStart calls from different threads or
     * overlapping spans overwrite each other.
     */
    private static long sTimeStart = 0;

    public static void LOGI(String msg) {
        Log.i(TAG, msg);
    }

    public static void LOGW(String msg) {
        Log.w(TAG, msg);
    }

    public static void LOGE(String msg) {
        Log.e(TAG, msg);
    }

    public static void timeStart() {
        sTimeStart = SystemClock.elapsedRealtime();
    }

    public static void timeEnd(String label) {
        LOGI(label + " " + (SystemClock.elapsedRealtime() - sTimeStart) + " ms");
    }

    public static boolean checkAndroidExceed(int api) {
        // The test is strictly greater than: checkAndroidExceed(27) is true only on API 28 and up.
        return Build.VERSION.SDK_INT > api;
    }

    /**
     * Copies length bytes at absolute positions; neither buffer's position or limit changes.
     */
    public static void copyBuffer(ByteBuffer dst, int dstPos, ByteBuffer src, int srcPos, int length) {
        ByteBuffer from = src.duplicate();
        // clear resets the duplicate's position to 0 and its limit to capacity, so srcPos and
        // dstPos are absolute indexes whatever state the callers' buffers are in. The limit stops
        // the put after length bytes, and too little room after dstPos throws
        // BufferOverflowException.
        from.clear();
        from.position(srcPos);
        from.limit(srcPos + length);
        ByteBuffer to = dst.duplicate();
        to.clear();
        to.position(dstPos);
        to.put(from);
    }

    public static void YUV420toNV21(Image image, byte[] dst) {
        YUV420toNV21(image, ByteBuffer.wrap(dst));
    }

    /**
     * YUV_420_888 to NV21 from index 0: the full Y plane, then V and U interleaved at half size.
     */
    public static void YUV420toNV21(Image image, ByteBuffer dst) {
        int w = image.getWidth();
        int h = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        // The Y plane ends at w * h. After that, V (plane 2) takes the even offsets and U (plane
        // 1) the odd ones. For a 4x2 image, Y fills 0 to 7, V goes to 8 and 10, and U to 9 and 11,
        // 12 bytes in all.
        int pos = copyPlane(planes[0], w, h, dst, 0, 1);
        copyPlane(planes[2], w / 2, h / 2, dst, pos, 2);
        copyPlane(planes[1], w / 2, h / 2, dst, pos + 1, 2);
    }

    private static int copyPlane(Image.Plane plane, int w, int h, ByteBuffer dst, int pos, int step) {
        ByteBuffer src = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // Absolute get and put are used, so neither buffer's position moves. rowStride
                // skips row padding, and pixelStride skips interleaved bytes.
                dst.put(pos, src.get(row * rowStride + col * pixelStride));
                pos += step;
            }
        }
        return pos;
    }

    public static void getYUVDepthDataOPPO(Image image, byte[] dst, int previewW, int previewH,
                                           int tofW, int tofH, int stride, int scanline) {
        getYUVDepthDataOPPO(image, ByteBuffer.wrap(dst), previewW, previewH, tofW, tofH, stride, scanline);
    }

    /**
     * The TOF frame is one plane: Y rows of stride bytes for scanline rows, scanline / 2 rows of
     * interleaved chroma, then the 16-bit depth samples. The rows are cut to the preview width.
     */
    public static void getYUVDepthDataOPPO(Image image, ByteBuffer dst, int previewW, int previewH,
                                           int tofW, int tofH, int stride, int scanline) {
        ByteBuffer src = image.getPlanes()[0].getBuffer();
        int pos = 0;
        for (int row = 0; row < previewH * 3 / 2; row++) {
            // Output rows 0 to previewH - 1 are Y rows; later rows are chroma rows starting at
            // scanline. With previewH 480, output row 480 reads source row scanline, and row 719
            // reads scanline + 239.
            int srcRow = row < previewH ? row : scanline + row - previewH;
            copyBuffer(dst, pos, src, srcRow * stride, previewW);
            pos += previewW;
        }
        // Depth starts after the whole padded YUV block and holds two bytes per sample; with
        // stride 8 and scanline 4 that block ends at offset 48.
        copyBuffer(dst, pos, src, stride * scanline * 3 / 2, tofW * tofH * 2);
    }

    /**
     * Copies rgbSize image bytes to dstPos, then depthSize bytes of 16-bit depth samples read in
     * the native order and written in order (0 big-endian, 1 little-endian).
     */
    public static void copyImage(ByteBuffer dst, int order, int dstPos, ByteBuffer src, int rgbSize, int depthSize) {
        copyBuffer(dst, dstPos, src, 0, rgbSize);
        // On a little-endian device, order 0 swaps each sample's two bytes and order 1 keeps them
        // as they are.
        ByteBuffer from = src.duplicate().order(ByteOrder.nativeOrder());
        ByteBuffer to = dst.duplicate().order(order == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < depthSize; i += 2) {
            to.putShort(dstPos + rgbSize + i, from.getShort(rgbSize + i));
        }
    }

    // Implemented by the AR engine.
    public static native void display(long handler, byte[] result, int length, byte[] image, long timestamp);

    public static native void displayImage(long handler, ByteBuffer image, long timestamp);

    public static native void processCvHandTrackingResult(long handler, byte[] result, int length);

    public static native void setSLAMResult(long handler, ByteBuffer buffer, int offset, int length, int order);

    public static native void setMarkerResult(long handler, ByteBuffer buffer, int offset, int length, int order);

    public static native void setImageIntrinsics(long handler, ByteBuffer buffer, int offset, int length, int order);

    public static native void setSerializedMarkerBuffer(long handler, ByteBuffer buffer, int offset, int length, int order);

    public static native void getMarkerImage(long handler, ByteBuffer dst, int length, int order, int version);
}
