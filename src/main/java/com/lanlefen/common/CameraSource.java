/*
 * Wraps a camera built by CameraFactory, hands its sizes, orientation and field of view to a
 * native engine, and passes each captured frame to one registered callback. getInstance shares one
 * instance and refreshes its context and native pointers on every later call. openCamera must run
 * before startPreview, the setters that use the camera and the getters, since they all dereference
 * mCamera. Frames land in one of two reused ImageData buffers that startPreview sizes. A handler
 * thread started by openCamera and joined by stop runs the timeout that turns frames back on.
 */
package com.lanlefen.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.lanlefen.common.camera.CameraBase;
import com.lanlefen.common.camera.CameraFactory;
import com.lanlefen.common.camera.ImageData;

import java.util.concurrent.atomic.AtomicBoolean;

public class CameraSource {

    /**
     * Receives one of the two reused buffers and the listener's frame tag (1, 2 or 3); the same
     * buffer is refilled by the next frame with the same kind of tag.
     */
    public interface ICameraNotifyCallback {
        void onCameraNotify(ImageData data, int cameraName);
    }

    /**
     * Runs on the camerasource thread's looper, and CAMERA_SOURCE_ANR is the only message it acts
     * on.
     */
    private class CameraSourceHandle extends Handler {

        public CameraSourceHandle(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // The base dispatch runs first, so any posted Runnable or handleMessage still runs
            // before the switch looks at msg.what.
            super.dispatchMessage(msg);
            switch (msg.what) {
                // no response within the timeout: resume the camera's frames (command 2)
                case CAMERA_SOURCE_ANR: {
                    String message = "ARService response time exceed " +
                            CAMERA_SOURCE_ANR_TIME + " ms";
                    Util.LOGW(message);
                    mCamera.doCommand(2, null);
                }
                default:
                    break;
            }
        }
    }

    /**
     * Turning the reader off posts a timeout that turns the camera's frames back on (command 2)
     * after CAMERA_SOURCE_ANR_TIME ms, unless a later call with true cancels it first. Before openCamera
     * starts the handler thread, this returns without sending the command at all.
     */
    public void setImageReaderActive(boolean state) {
        if (mCameraSourceHandler == null) {
            return;
        }
        mCamera.doCommand((state ? 2 : 1), null);
        if (!state) {
            mCameraSourceHandler.sendEmptyMessageDelayed(CAMERA_SOURCE_ANR,
                    CAMERA_SOURCE_ANR_TIME);
        } else {
            mCameraSourceHandler.removeMessages(CAMERA_SOURCE_ANR);
        }
    }

    /**
     * Only one callback is held, so a second registration replaces the first.
     */
    public void registerCallback(ICameraNotifyCallback callback) {
        synchronized (mCallbackLock) {
            mCameraNotify = callback;
        }
    }

    /**
     * Clears the held callback whatever argument is passed.
     */
    public void unregisterCallback(ICameraNotifyCallback callback) {
        synchronized (mCallbackLock) {
            mCameraNotify = null;
        }
    }

    private static CameraSource mInstance;
    private static Object mInstanceLock = new Object();
    private Context mContext;

    /**
     * The first call builds the instance; every later call overwrites its context, session and
     * engine pointers, so the native calls made afterwards use the latest caller's values.
     */
    public static CameraSource getInstance(Context context, long sessionNtvAddr,
                                           long arEngineInnerPtr) {
        synchronized (mInstanceLock) {
            if (mInstance == null) {
                mInstance = new CameraSource(context, sessionNtvAddr, arEngineInnerPtr);
            } else {
                mInstance.setContext(context);
                mInstance.setSessionPtr(sessionNtvAddr);
                mInstance.setEnginePtr(arEngineInnerPtr);
            }
            return mInstance;
        }
    }

    private HandlerThread mCameraSourceThread;

    /**
     * Returns early once the thread exists, so calling openCamera again reuses the same thread and
     * handler.
     */
    private void startCameraSourceThread() {
        if (mCameraSourceThread != null) {
            return;
        }
        mCameraSourceThread = new HandlerThread("camerasource");
        mCameraSourceThread.start();
        mCameraSourceThread.setPriority(Thread.MAX_PRIORITY);
        // getLooper waits until the started thread has prepared its looper, so the handler is
        // bound to a live looper.
        mCameraSourceHandler = new CameraSourceHandle(mCameraSourceThread.getLooper());
    }

    @TargetApi(18)
    private void stopCameraSourceThread() {
        if (mCameraSourceThread == null) {
            return;
        }
        // quitSafely delivers messages already due and drops later ones, so a pending timeout set
        // within the last second is discarded.
        mCameraSourceThread.quitSafely();
        try {
            // The fields are cleared only after join returns; if the wait is interrupted they stay
            // set and setImageReaderActive keeps posting to that handler.
            mCameraSourceThread.join();
            mCameraSourceThread = null;
            mCameraSourceHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private int mTextureId = 0;
    private long mEnginePtr = 0;
    private long mSessionPtr = 0;
    private int mEngineType = 0;

    public CameraSource(Context context, long sessionNtvAddr, long arEngineInnerPtr) {
        mContext = context;
        mSessionPtr = sessionNtvAddr;
        mEnginePtr = arEngineInnerPtr;
    }

    public void setSessionPtr(long sessionNtvAddr) {
        mSessionPtr = sessionNtvAddr;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setEnginePtr(long enginePtr) {
        mEnginePtr = enginePtr;
    }

    public void setTextureId(int texid) {
        mTextureId = texid;

        Util.LOGI("set texture id " + mTextureId);
    }

    /**
     * Guards mCameraNotify between register/unregister on the caller's thread and frame delivery
     * on the camera listener's thread.
     */
    private Object mCallbackLock = new Object();
    private ICameraNotifyCallback mCameraNotify;
    public AtomicBoolean mImageReaderActive = new AtomicBoolean(false);


    private CameraBase mCamera;
    CameraSourceHandle mCameraSourceHandler;

    /**
     * msg.what value for the timeout message; its delay is in milliseconds, so 1000 is one second.
     */
    private static final int CAMERA_SOURCE_ANR = 0;
    private static final int CAMERA_SOURCE_ANR_TIME = 1000;


    @TargetApi(19)
    private void createCamera(int cameraIndex) {
        // Replaces any earlier camera object, which openCamera has already closed.
        mCamera = CameraFactory.createCamera(cameraIndex, mContext);

        mCamera.registerFrameAvailableListener(new CameraBase.FrameAvailableListener() {
            @Override
            public void onImageAvailable(Image image, long exposureTime, int cameraTag) {
                // Tags 1 and 3 share the process-image buffer and tag 2 uses the preview buffer;
                // any other tag is dropped without extracting the image.
                switch (cameraTag) {
                    case 1:
                    case 3:
                        cameraNotify(image, mImageDataCache, exposureTime, cameraTag);
                        break;
                    case 2:
                        cameraNotify(image, mImageViewDataCache, exposureTime, cameraTag);
                        break;
                    default:
                        return;
                }
            }

            private void cameraNotify(Image image, ImageData imageData, long exposureTime,
                                      int cameraType) {
                // The callback is called while the lock is held, so unregisterCallback waits until
                // any delivery in progress has returned.
                mCamera.extract(image, imageData);
                imageData.mTimeStamp = image.getTimestamp();
                imageData.mExposureTime = exposureTime;
                synchronized (mCallbackLock) {
                    if (mCameraNotify != null) {
                        mCameraNotify.onCameraNotify(imageData,
                                cameraType);
                    }
                }
            }
        });
    }

    public int getTotalImageSize() {
        return mCamera.getTotalPreviewImageSize();
    }

    public int openCamera(int cameraIndex) {
        // Closing first releases anything left open by an earlier open, before its camera is
        // replaced.
        if (mCamera != null) {
            mCamera.closeCamera();
        }
        createCamera(cameraIndex);
        mCamera.openCamera();
        startCameraSourceThread();
        // Supported sizes, display size and sensor orientation are sent after openCamera, because
        // each value is read from the opened camera.
        setSupportSizeStr();
        setDisplaySize();
        arSetCameraSensorOriention(mEnginePtr,
                mCamera.getCameraSensorOrientation());

        // Always returns 0.
        return 0;
    }

    private void setDisplaySize() {
        Point point = mCamera.getLandscapeDisplaySize();
        arSetDisplaySize(mEnginePtr, point.x, point.y);
    }

    private native void arSetDisplaySize(long enginePtr, int width, int height);

    private native void arSetCameraSensorOriention(long enginePtr, int type);

    private void setSupportSizeStr() {
        String str = mCamera.getSupportSizeStr();
        // With no size string the native engine is not told the supported preview sizes.
        if (str == null) {
            Util.LOGW("engine type is unknown " + mEngineType);
            return;
        }
        arSetSupportPreviewSize(mEnginePtr, str);
    }

    private native void arSetSupportPreviewSize(long enginePtr, String str);

    public void setPreviewSize(int wid, int height) {
        mCamera.setPreviewSize(wid, height);

        //send to extern

        arSetFov(mEnginePtr, mCamera.getFovH(), mCamera.getFovV());
    }

    private native void arSetFov(long enginePtr, float fov_h, float fov_v);

    private ImageData mImageDataCache = new ImageData();

    private ImageData mImageViewDataCache = new ImageData();

    private void createImageData(ImageData cameraData, int bufSize) {
        // Buffers only grow: with capacity 1000, a size of 800 keeps the buffer and a size of 1200
        // allocates a new 1200-byte direct buffer.
        if (cameraData.mImageData == null || cameraData.mImageData.capacity() < bufSize) {
            cameraData.allocateDirect(bufSize);
        }
    }

    public void startPreview(int way) {
        // Both buffers are sized before the session is created, so the first frames have room to
        // be extracted.
        createImageData(mImageDataCache, mCamera.getTotalProcessImageSize());
        createImageData(mImageViewDataCache, mCamera.getTotalPreviewImageSize());

        mCamera.createPreviewSession();
    }

    public void update() {
        mCamera.doCommand(3, null);
    }

    public void stop() {
        // Nulling mCamera makes a second stop do nothing to the camera; any getter or startPreview
        // after this needs openCamera again.
        if (mCamera != null) {
            mCamera.closeCamera();
            mCamera = null;
        }
        stopCameraSourceThread();
    }

    private native void arUpdate(long enginePtr);

    /**
     * Like every getter below, this reads the current camera and needs openCamera to have run
     * since the last stop.
     */
    public float getFovH() {
        return mCamera.getFovH();
    }

    public float getFovV() {
        return mCamera.getFovV();
    }

    public int getTOFWidth() {
        return mCamera.getTOFWidth();
    }

    public int getTOFHeight() {
        return mCamera.getTOFHeight();
    }

    public int getPreviewWidth() {
        return mCamera.getPreviewWidth();
    }

    public int getPreviewHeight() {
        return mCamera.getPreviewHeight();
    }

    public int getProcessWidth() {
        return mCamera.getProcessImageWidth();
    }

    public int getProcessHeight() {
        return mCamera.getProcessImageHeight();
    }

    public int getPreviewTotalLength() {
        return mCamera.getTotalPreviewImageSize();
    }

    public int getProcessImageTotalLength() {
        return mCamera.getTotalProcessImageSize();
    }

    public int getCameraType() {
        return mCamera.getCameraType();
    }
}
