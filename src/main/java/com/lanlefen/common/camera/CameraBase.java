/*
 * Abstract contract for a camera: open it, start a preview session and close it; report sizes,
 * field of view and sensor orientation; turn a delivered Image into an ImageData through extract;
 * and notify registered FrameAvailableListeners. The Context is kept so subclasses can reach
 * system services, and subclasses set mImgExtractor. There are two kinds of size, preview and
 * process. TOF width and height, stride and scanline describe layouts with padded rows.
 */
package com.lanlefen.common.camera;

import android.content.Context;
import android.graphics.Point;
import android.media.Image;

import com.lanlefen.common.camera.imgextractor.ImageExtractor;

import java.nio.ByteBuffer;

public abstract class CameraBase {
    public interface FrameAvailableListener {
        void onImageAvailable(Image image, long exposureTime, int cameraTag);
    }

    protected Context mContext;
    protected ImageExtractor mImgExtractor;

    public CameraBase(Context context) {
        mContext = context;
    }

    public abstract void openCamera();

    public abstract void createPreviewSession();

    public abstract void closeCamera();

    public abstract Point getLandscapeDisplaySize();

    public abstract String getSupportSizeStr();

    public abstract float getFovH();

    public abstract float getFovV();

    public abstract int getCameraSensorOrientation();

    public abstract void doCommand(int cmd, ByteBuffer msg);

    public abstract void setPreviewSize(int w, int h);

    public abstract void setProcessImageSize(int w, int h);

    public abstract int getPreviewWidth();

    public abstract int getPreviewHeight();

    public abstract void registerFrameAvailableListener(FrameAvailableListener lis);

    public abstract void unregisterFrameAvailableListener(FrameAvailableListener lis);

    public abstract int getTOFWidth();

    public abstract int getTOFHeight();

    public abstract int getProcessImageWidth();

    public abstract int getProcessImageHeight();

    public abstract int getTotalPreviewImageSize();

    public abstract int getTotalProcessImageSize();

    public abstract int getImageScanline();

    public abstract int getImageStride();

    public abstract void extract(Image img, ImageData imageData);

    public abstract int getCameraType();
}
