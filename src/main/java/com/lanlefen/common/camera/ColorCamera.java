/*
 * Drives Camera2 device "0" for the colour-camera subclasses. openCamera starts a background
 * HandlerThread and asks for the device, holding mCameraOpenCloseLock until the first device
 * callback. Because of this, startPreview, calcFov, getSupportSizeStr and closeCamera, which all
 * take that semaphore, wait for the open to finish. startPreview builds a session with a repeating
 * preview request on the subclass's surfaces, and each completed capture then updates
 * mCurExposureTime. Until they are set, the process size is 640x480 and the preview size 0x0.
 * Frame sizes are w·h·3/2 bytes, and a YUVExtractor fills them.
 */
package com.lanlefen.common.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.util.SizeF;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.lanlefen.common.Util;
import com.lanlefen.common.camera.imgextractor.YUVExtractor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Camera2 colour camera "0" under SingleStreamCamera and DoubleStreamCamera; the subclasses
 * make the image readers and hand their surfaces to startPreview.
 */
@TargetApi(21)
public abstract class ColorCamera extends CameraBase {
    /**
     * mState changes to STATE_PREVIEW only once the repeating request is set, and back to
     * STATE_CLOSE in closeCamera; the capture callback reads it.
     */
    protected final static int STATE_PREVIEW = 0;
    protected final static int STATE_CLOSE = 1;
    private static final String CAMERA_ID = "0";

    protected int mPreWidth = 0;
    protected int mPreHeight = 0;
    protected int mProcessWidth = 640;
    protected int mProcessHeight = 480;

    protected Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    /**
     * This is a one-permit Semaphore rather than a lock. openCamera takes the permit on the
     * caller's thread, and a device callback gives it back on the background thread, which a
     * ReentrantLock would not allow.
     */
    protected Semaphore mCameraOpenCloseLock = new Semaphore(1);
    private CameraManager mCameraManager;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    protected int mState = STATE_CLOSE;
    /**
     * 20 ms in nanoseconds, used until a capture result reports the sensor exposure time.
     */
    protected Long mCurExposureTime = 20 * 1000 * 1000L;
    /**
     * Guarded by mLisLock; because it is a set, a listener registered twice has only one entry.
     */
    protected Set<FrameAvailableListener> mFrameAvailableListeners = new HashSet<>();
    protected Object mLisLock = new Object();
    private float mFovV = 0, mFovH = 0;
    private int mSensorOrientation;

    public ColorCamera(Context context) {
        super(context);
        mImgExtractor = new YUVExtractor();
    }

    @Override
    @SuppressLint("MissingPermission")
    public void openCamera() {
        // The thread comes first because its handler receives the device callbacks; a second call
        // reuses the running thread.
        startCameraThread();
        mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Released by the device callback that fires first, as in OPPOTOFCamera.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            // Only the first of onOpened, onDisconnected and onError releases the permit, so a
            // disconnect after a successful open does not add a second permit.
            final AtomicBoolean opening = new AtomicBoolean(true);
            // Read from the characteristics, which are available without an open device.
            mSensorOrientation = mCameraManager.getCameraCharacteristics(CAMERA_ID)
                    .get(CameraCharacteristics.SENSOR_ORIENTATION);
            mCameraManager.openCamera(CAMERA_ID, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice cameraDevice) {
                    mCameraDevice = cameraDevice;
                    if (opening.getAndSet(false)) mCameraOpenCloseLock.release();
                }

                @Override
                public void onDisconnected(CameraDevice cameraDevice) {
                    cameraDevice.close();
                    mCameraDevice = null;
                    if (opening.getAndSet(false)) mCameraOpenCloseLock.release();
                }

                @Override
                public void onError(CameraDevice cameraDevice, int error) {
                    cameraDevice.close();
                    mCameraDevice = null;
                    Util.LOGE("openCamera, onError: " + error);
                    if (opening.getAndSet(false)) mCameraOpenCloseLock.release();
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // No callback follows a failed openCamera call, so the permit is returned here;
            // otherwise later acquirers would wait for good.
            mCameraOpenCloseLock.release();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    /**
     * Creates a session on the surfaces with a repeating preview request to all of them.
     */
    protected void startPreview(final List<Surface> surfaces) {
        try {
            // Blocks until the open callback has released the permit. If opening failed, the
            // device is null and the method returns, and finally still releases the permit.
            mCameraOpenCloseLock.acquire();
            if (mCameraDevice == null) {
                Util.LOGE("mCameraDevice == null");
                return;
            }
            // The session callbacks run later on mBackgroundHandler, after this method has
            // released the permit.
            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mCaptureSession = session;
                    try {
                        CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        for (Surface surface : surfaces) {
                            builder.addTarget(surface);
                        }
                        session.setRepeatingRequest(builder.build(), mCaptureCallback, mBackgroundHandler);
                        // Set after setRepeatingRequest, so if that call throws, the state stays
                        // closed and exposure times are not recorded.
                        mState = STATE_PREVIEW;
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Util.LOGE("Camera configure failed");
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // Results that arrive outside preview, such as during closeCamera, leave the last
            // exposure time in place.
            if (mState == STATE_PREVIEW) {
                mCurExposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            }
        }
    };

    @Override
    public void closeCamera() {
        try {
            mCameraOpenCloseLock.acquire();
            // With nothing open and no thread, the permit is returned, so a repeated close does
            // nothing more.
            if (mState == STATE_CLOSE && mCameraDevice == null && mBackgroundThread == null) {
                mCameraOpenCloseLock.release();
                return;
            }
            // The state changes first so capture callbacks still in flight stop updating the
            // exposure time.
            mState = STATE_CLOSE;
            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            // Released before the join: the image listeners on that thread take this lock.
            mCameraOpenCloseLock.release();
            stopCameraThread();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void startCameraThread() {
        if (mBackgroundThread != null) return;
        mBackgroundThread = new HandlerThread("CameraColor");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopCameraThread() {
        if (mBackgroundThread == null) return;
        // quitSafely lets messages already due run, and join waits for the thread to end. The
        // fields are cleared only if the join is not interrupted.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Point getLandscapeDisplaySize() {
        Display d = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        d.getRealSize(point);
        // Puts the long side first: a 1080x2400 portrait display gives 2400x1080.
        return new Point(Math.max(point.x, point.y), Math.min(point.x, point.y));
    }

    @Override
    public String getSupportSizeStr() {
        try {
            mCameraOpenCloseLock.acquire();
            // An empty string means no device is open; null means there are no YUV_420_888 sizes
            // or a failure occurred.
            if (mCameraDevice == null) {
                return "";
            }
            StreamConfigurationMap configMap = mCameraManager.getCameraCharacteristics(CAMERA_ID)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = configMap.getOutputSizes(ImageFormat.YUV_420_888);
            if (sizes == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (Size s : sizes) {
                sb.append(s.getWidth()).append("x").append(s.getHeight()).append(",");
            }
            // Drops the trailing comma, giving for example "640x480,1280x720".
            return sb.deleteCharAt(sb.length() - 1).toString();
        } catch (CameraAccessException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            mCameraOpenCloseLock.release();
        }
        return null;
    }

    @Override
    public void setPreviewSize(int w, int h) {
        mPreWidth = w;
        mPreHeight = h;
        // The FOV is recomputed on each preview-size change and needs the device open. Otherwise
        // mFovH and mFovV keep their old values, which start at 0.
        calcFov();
    }

    @Override
    public void setProcessImageSize(int w, int h) {
        mProcessWidth = w;
        mProcessHeight = h;
    }

    /**
     * FOV = 2·atan(sensor dimension / (2·longest focal length)) in degrees, once the device is open.
     */
    private void calcFov() {
        try {
            mCameraOpenCloseLock.acquire();
            if (mCameraDevice == null) {
                Util.LOGE("calc fov failed because camera device is null");
                return;
            }
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(CAMERA_ID);
            float maxFocalLength = 0;
            // The longest focal length gives the narrowest field. A 4.8 x 3.6 mm sensor with a 4
            // mm focal length gives mFovH = 2·atan(0.6) ≈ 61.9° and mFovV = 2·atan(0.45) ≈ 48.5°.
            for (float f : characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)) {
                maxFocalLength = Math.max(maxFocalLength, f);
            }
            SizeF size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            mFovV = (float) Math.toDegrees(2 * Math.atan(size.getHeight() / 2. / maxFocalLength));
            mFovH = (float) Math.toDegrees(2 * Math.atan(size.getWidth() / 2. / maxFocalLength));
        } catch (CameraAccessException e) {
            Util.LOGE("Calc fov failed can not access camera.");
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    @Override
    public float getFovH() {
        return mFovH;
    }

    @Override
    public float getFovV() {
        return mFovV;
    }

    @Override
    public int getCameraSensorOrientation() {
        return mSensorOrientation;
    }

    @Override
    public int getPreviewWidth() {
        return mPreWidth;
    }

    @Override
    public int getPreviewHeight() {
        return mPreHeight;
    }

    @Override
    public void registerFrameAvailableListener(FrameAvailableListener lis) {
        synchronized (mLisLock) {
            mFrameAvailableListeners.add(lis);
        }
    }

    @Override
    public void unregisterFrameAvailableListener(FrameAvailableListener lis) {
        synchronized (mLisLock) {
            mFrameAvailableListeners.remove(lis);
        }
    }

    @Override
    public int getTOFWidth() {
        return 0;
    }

    @Override
    public int getTOFHeight() {
        return 0;
    }

    @Override
    public int getProcessImageWidth() {
        return mProcessWidth;
    }

    @Override
    public int getProcessImageHeight() {
        return mProcessHeight;
    }

    @Override
    public int getTotalPreviewImageSize() {
        // This is Y plus half-size chroma: 640x480 gives 307200 + 153600 = 460800 bytes.
        return mPreWidth * mPreHeight * 3 / 2;
    }

    @Override
    public int getTotalProcessImageSize() {
        return mProcessWidth * mProcessHeight * 3 / 2;
    }

    @Override
    public int getImageStride() {
        // Stride and scanline equal the preview size, so the rows this camera reports carry no
        // padding.
        return mPreWidth;
    }

    @Override
    public int getImageScanline() {
        return mPreHeight;
    }

    @Override
    public void extract(Image img, ImageData imageData) {
        // Only the pixel buffer is filled here; mTimeStamp and mExposureTime are left to the
        // caller.
        mImgExtractor.extract(imageData.mImageData, this, img);
    }

    @Override
    public int getCameraType() {
        return 1;
    }
}
