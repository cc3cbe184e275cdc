/*
 * Runs one camera preview session that fills two YUV_420_888 ImageReaders, one at the processing
 * size and one at the preview size, and both use the background handler. Each reader's listener
 * checks under the open/close lock that the camera is not closed. It then either drains the newest
 * frame or passes it to every registered FrameAvailableListener, tagged 1 for the processing
 * stream and 2 for the preview stream. The shared mImageReaderActive flag picks between draining
 * and delivering, and doCommand toggles it. closeCamera releases both readers after the base class
 * closes the camera.
 */
package com.lanlefen.common.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;

import com.lanlefen.common.Util;
import com.lanlefen.common.sdkclient.ClientProxy;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class DoubleStreamCamera extends ColorCamera {
    private ImageReader mImageReader;
    private ImageReader mImageReaderView;
    /**
     * Starts false, so both streams only drain frames until command 2 arrives.
     */
    public AtomicBoolean mImageReaderActive = new AtomicBoolean(false);
    public ClientProxy mClientProxy;

    public DoubleStreamCamera(Context context) {
        super(context);
        mClientProxy = ClientProxy.getInstance(context);
    }


    @TargetApi(19)
    @Override
    public void createPreviewSession() {

        Util.LOGI("start mul preview for remote service");

        // Processing-size stream, whose frames reach listeners tagged 1.
        mImageReader = CameraHelpler.createImageReader(
                mProcessWidth,
                mProcessHeight,
                ImageFormat.YUV_420_888, 5,
                mOnImageAvailableListenerClient,
                mBackgroundHandler
        );
        // Preview-size stream, whose frames reach listeners tagged 2.
        mImageReaderView = CameraHelpler.createImageReader(
                mPreWidth,
                mPreHeight,
                ImageFormat.YUV_420_888, 5,
                mOnImageAvailableListenerView,
                mBackgroundHandler
        );
        // Both surfaces go into one startPreview call, so a single session feeds both readers.
        startPreview(Arrays.asList(mImageReader.getSurface(), mImageReaderView.getSurface()));
    }

    // Command 1 stops delivering frames to listeners, command 2 resumes it.
    @Override
    public void doCommand(int cmd, ByteBuffer msg) {
        switch (cmd) {
            case 1: {
                mImageReaderActive.set(false);
                break;
            }
            case 2: {
                mImageReaderActive.set(true);
                break;
            }
            default:
                break;
        }
    }


    @TargetApi(19)
    private ImageReader.OnImageAvailableListener mOnImageAvailableListenerClient = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            try {
                mCameraOpenCloseLock.acquire();
                if (mState == STATE_CLOSE) {
                    mCameraOpenCloseLock.release();
                    return;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The lock only guards the mState check, so the listener callbacks below run without
            // holding it.
            mCameraOpenCloseLock.release();
            if (!mImageReaderActive.get()) {
                // Even while inactive, the frame is acquired and closed so the reader's buffers
                // are freed and the camera keeps producing.
                consumeImage(reader);
                return;
            }
            // acquireLatestImage discards older queued frames, so listeners see only the newest
            // one.
            Image image = reader.acquireLatestImage();
            if (null != image) {
                // Iteration is serialised with any other code that synchronises on mLisLock.
                synchronized (mLisLock) {
                    for (FrameAvailableListener callback : mFrameAvailableListeners) {
                        callback.onImageAvailable(image, mCurExposureTime, 1);
                    }
                }
                // The image is closed once all callbacks return, so a listener must copy any data
                // it keeps past the call.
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

    @TargetApi(19)
    private ImageReader.OnImageAvailableListener mOnImageAvailableListenerView = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            try {
                mCameraOpenCloseLock.acquire();
                if (mState == STATE_CLOSE) {
                    mCameraOpenCloseLock.release();
                    return;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mCameraOpenCloseLock.release();
            if (!mImageReaderActive.get()) {
                consumeImage(reader);
                return;
            }
            Image image = reader.acquireLatestImage();
            if (null != image) {
                synchronized (mLisLock) {
                    for (FrameAvailableListener callback : mFrameAvailableListeners) {
                        // Same flow as the processing listener, but the frame is tagged 2 for the
                        // preview-size stream.
                        callback.onImageAvailable(image, mCurExposureTime, 2);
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
        // The base camera is closed first, then each reader is released and its field is nulled.
        super.closeCamera();
        CameraHelpler.releaseImageReader(mImageReader);
        mImageReader = null;
        CameraHelpler.releaseImageReader(mImageReaderView);
        mImageReaderView = null;
    }

}
