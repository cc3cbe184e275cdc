/*
 * Stand-in for the native AR engine, which is not part of this repository. The engine receives
 * the project's results through its `native` methods; the shadows beside this file serve those
 * methods under Robolectric and keep here, in order, what the engine was handed.
 */
package arengine;

import com.lanlefen.common.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ArEngine {
    /** One call into the engine: what it was, its timestamp (or 0), its bytes and their order. */
    public static final class Received {
        public final String what;
        public final long timestamp;
        public final byte[] bytes;
        public final int order;
        public final String text;

        Received(String what, long timestamp, byte[] bytes, int order, String text) {
            this.what = what;
            this.timestamp = timestamp;
            this.bytes = bytes;
            this.order = order;
            this.text = text;
        }

        /** The bytes to read, in the order the project gave (0 big-endian, 1 little-endian). */
        public ByteBuffer buffer() {
            return ByteBuffer.wrap(bytes).order(order == 1 ? java.nio.ByteOrder.LITTLE_ENDIAN : java.nio.ByteOrder.BIG_ENDIAN);
        }

        @Override
        public String toString() {
            return what + (timestamp != 0 ? " timestamp=" + timestamp : "")
                    + (bytes != null ? " length=" + bytes.length + " bytes=" + hex() : "") + (text != null ? " " + text : "");
        }

        private String hex() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < Math.min(bytes.length, 24); i++) {
                sb.append(String.format("%02x", bytes[i]));
            }
            return sb.append(bytes.length > 24 ? "..." : "").toString();
        }
    }

    public static final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    /** The marker image that the engine's host hands over for getMarkerImage. */
    public static volatile byte[] markerImage = new byte[0];

    private ArEngine() {
    }

    public static void reset() {
        received.clear();
        markerImage = new byte[0];
    }

    public static List<Received> all(String what) {
        List<Received> list = new ArrayList<>();
        synchronized (received) {
            for (Received r : received) {
                if (r.what.equals(what)) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    public static Received last(String what) {
        List<Received> list = all(what);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    static void keep(String what, long timestamp, byte[] bytes, int order, String text) {
        received.add(new Received(what, timestamp, bytes, order, text));
    }

    static byte[] copy(ByteBuffer buffer, int offset, int length) {
        byte[] bytes = new byte[length];
        Util.copyBuffer(ByteBuffer.wrap(bytes), 0, buffer, offset, length);
        return bytes;
    }
}
