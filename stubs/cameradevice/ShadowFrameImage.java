/*
 * Stand-in for the camera device: the planes of each image that a frame posts, generated content
 * that changes from frame to frame. YUV_420_888 images get a padded Y plane and interleaved chroma
 * (pixel stride 2); TOF images (format 1144402265) get one plane of Y rows, chroma rows and 16-bit
 * depth samples in native byte order.
 */
package cameradevice;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowFrameImage extends ShadowImageReader.ShadowSurfaceImage {
    private static final int PADDING = 32;

    @RealObject
    private Image mImage;
    private final long mTimestamp = CameraDevices.sFrameTimestamp;
    private Image.Plane[] mPlanes;

    @Implementation
    protected long getTimestamp() {
        return mTimestamp;
    }

    @Implementation
    protected Image.Plane[] getPlanes() {
        if (mPlanes == null) {
            mPlanes = mImage.getFormat() == CameraDevices.TOF_FORMAT ? tofPlanes() : yuvPlanes();
        }
        return mPlanes;
    }

    /** The value of a pixel of one frame: shifts with the frame, so each frame differs. */
    private int value(int x, int y, int seed) {
        return (x + 2 * y + seed + (int) (mTimestamp / CameraDevices.FRAME_INTERVAL_NS) * 7) & 0xff;
    }

    private Image.Plane[] yuvPlanes() {
        int w = mImage.getWidth();
        int h = mImage.getHeight();
        int yStride = w + PADDING;
        ByteBuffer y = ByteBuffer.allocateDirect(yStride * h);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                y.put(row * yStride + col, (byte) value(col, row, 0));
            }
        }
        ByteBuffer chroma = ByteBuffer.allocateDirect(w * h / 2);
        for (int row = 0; row < h / 2; row++) {
            for (int col = 0; col < w / 2; col++) {
                chroma.put(row * w + 2 * col, (byte) value(col, row, 100));
                chroma.put(row * w + 2 * col + 1, (byte) value(col, row, 200));
            }
        }
        ByteBuffer v = chroma.duplicate();
        v.position(1);
        return new Image.Plane[]{plane(y, yStride, 1), plane(chroma, w, 2), plane(v.slice(), w, 2)};
    }

    private Image.Plane[] tofPlanes() {
        int stride = CameraDevices.TOF_STRIDE;
        int scanline = CameraDevices.TOF_SCANLINE;
        int yuvSize = stride * scanline * 3 / 2;
        ByteBuffer data = ByteBuffer.allocateDirect(yuvSize + CameraDevices.TOF_WIDTH * CameraDevices.TOF_HEIGHT * 2)
                .order(ByteOrder.nativeOrder());
        for (int row = 0; row < scanline * 3 / 2; row++) {
            for (int col = 0; col < stride; col++) {
                data.put(row * stride + col, (byte) value(col, row, 0));
            }
        }
        for (int i = 0; i < CameraDevices.TOF_WIDTH * CameraDevices.TOF_HEIGHT; i++) {
            data.putShort(yuvSize + 2 * i, (short) (value(i, 0, 0) * 16 + i % 16));
        }
        return new Image.Plane[]{plane(data, stride, 1)};
    }

    public static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        };
    }
}
