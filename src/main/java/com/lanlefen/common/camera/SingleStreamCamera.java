/*
 * Runs the color-camera preview into a single YUV_420_888 ImageReader and passes each frame to the
 * registered frame listeners, but only while delivery has been switched on by a command.
 * createPreviewSession builds the reader at preview size and starts the preview on its surface.
 * doCommand flips mImageReaderActive, which the reader's listener reads on the background
 * handler's thread after checking mState under mCameraOpenCloseLock. closeCamera frees the reader
 * after the base class closes the camera, and the process-image getters report the preview size.
 */
package com.lanlefen.common.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;

import com.lanlefen.common.Util;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class SingleStreamCamera extends ColorCamera {
    private ImageReader mImageReader;
    /**
     * Written by doCommand and read by the image listener on another thread, hence atomic; it
     * starts false, so frames are dropped until command 2 arrives.
     */
    public AtomicBoolean mImageReaderActive = new AtomicBoolean(false);

    public SingleStreamCamera(Context context) {
        super(context);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void createPreviewSession() {
        Util.LOGI("start preview for remote service");
        mImageReader = CameraHelpler.createImageReader(mPreWidth, mPreHeight,
                ImageFormat.YUV_420_888, 5, mOnImageAvailableListenerClient, mBackgroundHandler);
        // The reader's surface is the only preview target, so the reader must exist before
        // startPreview is called.
        startPreview(Arrays.asList(mImageReader.getSurface()));
    }

    @Override
    public void doCommand(int cmd, ByteBuffer msg) {
        switch (cmd) {
            // Command 1 stops frame delivery and command 2 starts it; any other command is
            // ignored, and msg is never read.
            case 1:
                mImageReaderActive.set(false);
                break;
            case 2:
                mImageReaderActive.set(true);
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private ImageReader.OnImageAvailableListener mOnImageAvailableListenerClient = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            try {
                // The lock is held only to read mState; when the camera is closed the method
                // returns without acquiring the frame.
                mCameraOpenCloseLock.acquire();
                // While mState is STATE_CLOSE, frames are left in the reader and no listener is
                // called.
                if (mState == STATE_CLOSE) {
                    mCameraOpenCloseLock.release();
                    return;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mCameraOpenCloseLock.release();

            // While delivery is off, the newest frame is still acquired and closed, so its buffer
            // goes back to the reader.
            if (!mImageReaderActive.get()) {
                consumeImage(reader);
                return;
            }
            // acquireLatestImage discards older queued frames, so listeners see only the newest
            // one.
            Image image = reader.acquireLatestImage();
            if (null != image) {
                synchronized (mLisLock) {
                    for (FrameAvailableListener callback : mFrameAvailableListeners) {
                        // Listeners run synchronously under mLisLock and must finish with the
                        // image before it is closed just below.
                        callback.onImageAvailable(image, mCurExposureTime, 3);
                    }
                }
                image.close();
            }
        }

        private void consumeImage(ImageReader reader) {
            Image image = reader.acquireLatestImage();
            if (image != null) {
                image.close();
            }
        }
    };

    @Override
    public void closeCamera() {
        super.closeCamera();
        // The reader is released only after the base class has closed the camera, so the camera no
        // longer targets its surface.
        CameraHelpler.releaseImageReader(mImageReader);
        mImageReader = null;
    }

    @Override
    public int getProcessImageHeight() {
        return mPreHeight;
    }

    @Override
    public int getProcessImageWidth() {
        return mPreWidth;
    }

    @Override
    public int getTotalProcessImageSize() {
        // Byte size of a 4:2:0 frame: a full-size Y plane plus quarter-size U and V planes, e.g.
        // 640x480 gives 307200 * 3 / 2 = 460800.
        return mPreWidth * mPreHeight * 3 / 2;
    }
}
