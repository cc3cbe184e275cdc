/*
 * Tests two Util routines: the conversion of a three-plane Image into NV21, and copyImage, which
 * copies image bytes and then 16-bit depth values into a destination buffer. image() wraps the
 * given planes in an Image whose other properties are fixed. This lets one test feed both planar
 * chroma (pixel stride 1) and interleaved chroma (pixel stride 2) to the same converter and expect
 * identical NV21 output.
 */
package com.lanlefen.common;

import android.media.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import cameradevice.ShadowFrameImage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private static Image.Plane plane(byte[] bytes, int rowStride, int pixelStride) {
        return ShadowFrameImage.plane(ByteBuffer.wrap(bytes), rowStride, pixelStride);
    }

    private static Image image(int width, int height, Image.Plane... planes) {
        return new Image() {
            @Override
            public int getFormat() {
                return 35;
            }

            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public long getTimestamp() {
                return 0;
            }

            @Override
            public int getTransform() {
                return 0;
            }

            @Override
            public int getScalingMode() {
                return 0;
            }

            @Override
            public Plane[] getPlanes() {
                return planes;
            }

            @Override
            public void close() {
            }
        };
    }

    @Test
    public void yuv420ToNV21WithPixelStride1And2() {
        // 4x2 image: Y rows padded to 6 bytes; U = 10, 11 and V = 20, 21 at half size.
        byte[] y = {0, 1, 2, 3, -1, -1, 4, 5, 6, 7, -1, -1};
        // The expected NV21 output is the 8 luma bytes without the 2 padding bytes per row,
        // followed by V/U pairs: 20, 10, then 21, 11.
        byte[] nv21 = {0, 1, 2, 3, 4, 5, 6, 7, 20, 10, 21, 11};

        byte[] planar = new byte[12];
        // Planar case: U and V are separate arrays with pixel stride 1, so the converter must
        // interleave them itself.
        Util.YUV420toNV21(image(4, 2, plane(y, 6, 1), plane(new byte[]{10, 11}, 2, 1),
                plane(new byte[]{20, 21}, 2, 1)), planar);
        assertArrayEquals(nv21, planar);

        ByteBuffer semiPlanar = ByteBuffer.allocate(12);
        // Semi-planar case: U holds 10, 20, 11, 21 and V starts one byte later as 20, 11, 21, both
        // with pixel stride 2. Taking every other byte gives U = 10, 11 and V = 20, 21.
        Util.YUV420toNV21(image(4, 2, plane(y, 6, 1), plane(new byte[]{10, 20, 11, 21}, 4, 2),
                plane(new byte[]{20, 11, 21}, 4, 2)), semiPlanar);
        assertArrayEquals(nv21, semiPlanar.array());
    }

    @Test
    public void copyImageWritesDepthInTheRequestedOrder() {
        ByteBuffer src = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
        src.put(0, (byte) 1).put(1, (byte) 2).put(2, (byte) 3).put(3, (byte) 4);
        src.putShort(4, (short) 0x0102).putShort(6, (short) 0x0304);

        ByteBuffer bigEndian = ByteBuffer.allocate(10);
        // The 4 image bytes land from offset 2. Each native-order short is then written
        // big-endian, so 0x0102 becomes 1, 2.
        Util.copyImage(bigEndian, 0, 2, src, 4, 4);
        assertArrayEquals(new byte[]{0, 0, 1, 2, 3, 4, 1, 2, 3, 4}, bigEndian.array());

        ByteBuffer littleEndian = ByteBuffer.allocate(10);
        // With 1 in the second argument the depth shorts come out little-endian instead: 0x0102
        // becomes 2, 1.
        Util.copyImage(littleEndian, 1, 2, src, 4, 4);
        assertArrayEquals(new byte[]{0, 0, 1, 2, 3, 4, 2, 1, 4, 3}, littleEndian.array());

        ByteBuffer noDepth = ByteBuffer.allocate(10);
        Util.copyImage(noDepth, 0, 2, src, 4, 0);
        // With a depth length of 0 only the image is copied, and the destination's position is
        // left at 0.
        assertArrayEquals(new byte[]{0, 0, 1, 2, 3, 4, 0, 0, 0, 0}, noDepth.array());
        assertEquals(0, noDepth.position());
    }
}
