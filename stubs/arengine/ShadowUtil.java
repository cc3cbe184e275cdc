/*
 * Stand-in for the native AR engine: serves Util's `native` methods under Robolectric and keeps
 * what they hand over in ArEngine.
 */
package arengine;

import com.lanlefen.common.Util;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.Arrays;

@Implements(Util.class)
public class ShadowUtil {
    @Implementation
    protected static void display(long handler, byte[] result, int length, byte[] image, long timestamp) {
        ArEngine.keep("display", timestamp, Arrays.copyOf(result, length), 0,
                "image=" + (image == null ? 0 : image.length));
    }

    @Implementation
    protected static void displayImage(long handler, ByteBuffer image, long timestamp) {
        ArEngine.keep("displayImage", timestamp, ArEngine.copy(image, 0, image.capacity()), 0, null);
    }

    @Implementation
    protected static void processCvHandTrackingResult(long handler, byte[] result, int length) {
        ArEngine.keep("hand", 0, Arrays.copyOf(result, length), 1, null);
    }

    @Implementation
    protected static void setSLAMResult(long handler, ByteBuffer buffer, int offset, int length, int order) {
        ArEngine.keep("slam", 0, ArEngine.copy(buffer, offset, length), order, null);
    }

    @Implementation
    protected static void setMarkerResult(long handler, ByteBuffer buffer, int offset, int length, int order) {
        ArEngine.keep("marker", 0, ArEngine.copy(buffer, offset, length), order, null);
    }

    @Implementation
    protected static void setImageIntrinsics(long handler, ByteBuffer buffer, int offset, int length, int order) {
        ArEngine.keep("intrinsics", 0, ArEngine.copy(buffer, offset, length), order, null);
    }

    @Implementation
    protected static void setSerializedMarkerBuffer(long handler, ByteBuffer buffer, int offset, int length, int order) {
        ArEngine.keep("serializedMarkers", 0, ArEngine.copy(buffer, offset, length), order, null);
    }

    /** Fills dst from its start with the marker image that the host gave the engine. */
    @Implementation
    protected static void getMarkerImage(long handler, ByteBuffer dst, int length, int order, int version) {
        ByteBuffer to = dst.duplicate();
        to.clear();
        to.put(ArEngine.markerImage, 0, Math.min(length, ArEngine.markerImage.length));
    }
}
