/*
 * Drives a depth camera through the camera2 API. It reads the depth frame size and the sensor
 * orientation from a calibration blob, opens the device on its own handler thread, and builds the
 * capture session through a hidden device method found by reflection. Callers go through
 * openCamera, then createPreviewSession, then closeCamera. A one-permit semaphore guards the
 * device, the session and mState across the caller's thread and the camera callbacks. Each DEPTH16
 * frame goes to every registered listener, together with the latest reported exposure time, while
 * doCommand has frames switched on; otherwise the frame is dropped.
 */
package com.lanlefen.common.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Size;
import android.util.SizeF;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.lanlefen.common.Util;
import com.lanlefen.common.camera.imgextractor.OPPOTOFExtractor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements CameraBase for one depth camera. Open, session and close calls come from the caller's
 * thread, while device, session and frame callbacks all run on the CameraTOF handler thread.
 */
public class OPPOTOFCamera extends CameraBase {
    /**
     * mState becomes STATE_PREVIEW only once the repeating request is running, and goes back to
     * STATE_CLOSE in closeCamera. The frame listener leaves frames alone while it is STATE_CLOSE.
     */
    protected final static int STATE_PREVIEW =0;
    protected final static int STATE_CLOSE =1;
    private int mPreviewWidth =0;
    private int mPreviewHeight =0;
    /**
     * Fixed row stride and scanline, returned by getImageStride and getImageScanline; they do not
     * follow setPreviewSize.
     */
    private int mPreviewStride =1472;
    private int mPreviewScanline =1088;

    /**
     * Filled from the calibration blob in loadTofCalibration; they stay 0 if the blob cannot be
     * read.
     */
    private int mTofPreviewWidth =0;
    private int mTofPreviewHeight =0;
    private boolean mEnableTof =true;

    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    /**
     * The one permit is shared by open, close, session creation, calcFov, getSupportSizeStr and
     * the frame listener. openCamera holds it until the device reports back, so each of the others
     * waits for the open to finish.
     */
    private Semaphore mCameraOpenCloseLock =new Semaphore(1);
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    /**
     * Used by openCamera(); loadTofCalibration reads the characteristics of id "5" directly,
     * whatever this field holds.
     */
    private int mCameraId =5;//default use tof camera 5
    private CameraManager mCameraManager;
    protected int mState =STATE_CLOSE;
    private ImageReader mYUVDepthImageReader;
    private boolean mAutofocusMode =false;
    /**
     * In nanoseconds, the unit of SENSOR_EXPOSURE_TIME, so the start value is 20 ms;
     * mCaptureCallback replaces it while previewing.
     */
    protected Long mCurExposureTime =20*1000*1000L;
    protected float mMaxFocalLength;
    /**
     * Being a set, registering the same listener twice keeps one entry; reads and writes are
     * guarded by mLisLock.
     */
    protected Set<CameraBase.FrameAvailableListener> mFrameAvailableListeners =new HashSet<>();
    protected Object mLisLock =new Object();
    /**
     * Degrees; they stay 0 until calcFov runs while a device is open.
     */
    private float mFovV =0, mFovH =0;
    int     mSensorOrientation;
    /**
     * Static, so every instance shares it; it is created in startPreviewTOF and released together
     * with mPreviewSurface in closeSurface.
     */
    public static SurfaceTexture sSurfaceTexture = null;
    private Surface mPreviewSurface;
    /**
     * Frames reach listeners only after doCommand(2) sets this; until then each frame is taken
     * from the reader and closed at once.
     */
    public AtomicBoolean mImageReaderActive =new AtomicBoolean(false);//default no activate


    public OPPOTOFCamera(Context context){
        super(context);
        // extract() hands every frame to this extractor.
        mImgExtractor =new OPPOTOFExtractor();
    }

    @Override
    public void openCamera() {
        // The thread must exist before the open, since device, session and reader callbacks are
        // all posted to mBackgroundHandler.
        startCameraThread();
        // Loads the depth size from calibration, then starts an asynchronous open; the device is
        // usable only after a callback releases the lock.
        openOppoCamera(mContext, mCameraId, mPreviewWidth, mPreviewHeight, mEnableTof,mTofPreviewWidth,mTofPreviewHeight);
    }

    @Override
    public void createPreviewSession() {
        // Must follow openCamera. createCustomSession waits on the lock for the open to finish,
        // and returns without a session if no device resulted.
        startPreviewTOF();
    }

    @TargetApi(21)
    protected void stopSession(){
        // The repeating request is stopped and in-flight captures are aborted before close, so
        // nothing more is queued for the reader.
        if(null !=mCaptureSession) {
            try {
                mCaptureSession.stopRepeating();
                mCaptureSession.abortCaptures();
                mCaptureSession.close();
                mCaptureSession =null;
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }
    @TargetApi(21)
    protected void stopCamera(){
        if (null != mCameraDevice) {
            mCameraDevice.close();
            mCameraDevice =null;
        }
    }

    @Override
    public void closeCamera() {
        try {
            mCameraOpenCloseLock.acquire();
            // Returns only when nothing is open: a device whose session never started still has
            // its device and thread to release.
            if(mState ==STATE_CLOSE && mCameraDevice ==null && mBackgroundThread ==null){
                mCameraOpenCloseLock.release();
                return;
            }

            // Set under the lock, so the frame listener, which reads mState under the same lock,
            // drops frames from here on.
            mState =STATE_CLOSE;

            // The session is stopped before its device is closed.
            stopSession();
            stopCamera();

            mCameraOpenCloseLock.release();

            // Surfaces are released outside the lock, after the session that wrote to them has
            // been closed.
            closeSurface();

            // Done last, so callbacks already posted to the handler can finish before the thread
            // is gone.
            stopCameraThread();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the depth reader, the preview surface and its static texture. The texture is
     * released only together with the surface, since startPreviewTOF creates both of them.
     */
    private void closeSurface(){
        CameraHelpler.releaseImageReader(mYUVDepthImageReader);
        mYUVDepthImageReader =null;
        if(mPreviewSurface !=null){
            mPreviewSurface.release();
            mPreviewSurface =null;
            sSurfaceTexture.release();
            sSurfaceTexture =null;
        }
    }

    @Override
    @TargetApi(17)
    public Point getLandscapeDisplaySize(){
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        Point point = new Point();
        d.getRealSize(point);

        Point p =new Point();
        p.x =point.x>point.y?point.x:point.y;
        p.y =point.x>point.y?point.y:point.x;

        return p;
    }

    @Override
    @TargetApi(21)
    public String getSupportSizeStr(){
        Size[] sizes ;
        try {
            // Held so the device cannot be closed in the middle of the query.
            mCameraOpenCloseLock.acquire();
            if (mCameraDevice ==null ){
                return "";
            }
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(mCameraDevice.getId());
            StreamConfigurationMap configMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            sizes = configMap.getOutputSizes(ImageFormat.YUV_420_888);
            if(sizes ==null){
                return null;
            }

            StringBuilder sb =new StringBuilder();

            for(Size s : sizes){
                sb.append(s.getWidth()).append("x").append(s.getHeight()).append(",");
            }

            // Drops the comma left after the last size.
            return sb.deleteCharAt(sb.length()-1).toString();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            mCameraOpenCloseLock.release();
        }
        return null;
    }

    @Override
    public float getFovH(){
        return mFovH;
    }

    @Override
    public float getFovV(){
        return mFovV;
    }
    @Override
    public int getCameraSensorOrientation(){
        return mSensorOrientation;
    }

    @Override
    public void doCommand(int cmd, ByteBuffer msg){
        // Code 1 stops handing frames to listeners and code 2 resumes it; any other code changes
        // nothing. The camera keeps capturing in both cases.
        switch(cmd){
            case 1://suspend camera
                mImageReaderActive.set(false);
                break;
            case 2:// resume
                mImageReaderActive.set(true);
                break;
        }
    }

    @Override
    public void setPreviewSize(int w, int h) {
        //assume use full size to preview
        mPreviewHeight =h;
        mPreviewWidth =w;

        // Needs an open device; if called before openCamera has finished, calcFov logs an error
        // and the FOV keeps its old value.
        calcFov();
    }

    @Override
    public void setProcessImageSize(int w, int h) {
    }

    /**
     * Works out each angle from the longest listed focal length f and the sensor's physical size
     * s, both in mm, as 2·atan(s / 2f) in degrees. Example: a sensor height of 3.6 mm with f = 4
     * mm gives 2·atan(0.45) ≈ 48.5° vertical.
     */
    @TargetApi(21)
    private void calcFov(){
        if(mContext ==null){
            return;
        }


        try {
            // Looks up its own CameraManager instead of using mCameraManager, which openCamera
            // sets.
            CameraManager cameraManager = (CameraManager)mContext.getSystemService(Context.CAMERA_SERVICE);

            mCameraOpenCloseLock.acquire();

            if (mCameraDevice ==null ){
                Util.LOGE("calc fov failed because camera device is null");
                return;
            }
            String id = mCameraDevice.getId();

            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);

            float[] foc = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            Util.LOGI("available focal lengths: "+Arrays.toString(foc));
            // Reset before the scan so the largest listed focal length wins; with a single entry,
            // that entry is used.
            mMaxFocalLength=0;
            for(float f : foc){
                if(f>mMaxFocalLength){
                    mMaxFocalLength =f;
                }
            }
            SizeF size2 =characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            // Multiplying by 180/PI turns the atan result from radians into degrees.
            mFovV =(float)(2*Math.atan(size2.getHeight()/2./mMaxFocalLength)*180./Math.PI);
            mFovH =(float)(2*Math.atan(size2.getWidth()/2./mMaxFocalLength)*180./Math.PI);

            Util.LOGI("phsical width:"+size2.getWidth()+",height:"+size2.getHeight()+",fov horizontal:"+mFovH+",fov vertical:"+mFovV);
        } catch (CameraAccessException e){
            Util.LOGE("Calc fov failed can not access camera.");
            return;
        }catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            mCameraOpenCloseLock.release();
        }


    }

    @Override
    public  int getPreviewWidth(){
        return mPreviewWidth;
    }
    @Override
    public int getPreviewHeight(){
        return mPreviewHeight;
    }

    /**
     * A listener must not register or unregister from inside its own onImageAvailable. That
     * callback runs while the dispatch loop iterates this HashSet under mLisLock, and the lock is
     * reentrant for that thread, so the change would throw ConcurrentModificationException.
     */
    @Override
    public void registerFrameAvailableListener(CameraBase.FrameAvailableListener lis) {
        synchronized(mLisLock) {
            mFrameAvailableListeners.add(lis);
        }
    }

    @Override
    public void unregisterFrameAvailableListener(CameraBase.FrameAvailableListener lis) {
        synchronized (mLisLock) {
            mFrameAvailableListeners.remove(lis);
        }
    }


    @Override
    public int getTOFWidth(){
        return mTofPreviewWidth;
    }
    @Override
    public int getTOFHeight(){
        return mTofPreviewHeight;
    }
    @Override
    public int getProcessImageWidth(){
        return mPreviewWidth;
    }
    @Override
    public int getProcessImageHeight(){
        return mPreviewHeight;
    }

    /**
     * YUV 4:2:0 takes 1.5 bytes per pixel and each DEPTH16 sample takes 2 bytes. Example: a
     * 640x480 preview and 320x240 depth give 460800 + 153600 = 614400. Both terms are 0 until
     * setPreviewSize and the calibration have run.
     */
    @Override
    public int getTotalPreviewImageSize(){
        return mPreviewWidth*mPreviewHeight*3/2+mTofPreviewWidth*mTofPreviewHeight*2;
    }

    @Override
    public int getTotalProcessImageSize(){
        return mPreviewWidth*mPreviewHeight*3/2+mTofPreviewWidth*mTofPreviewHeight*2;
    }
    @Override
    public int getImageScanline(){
        return mPreviewScanline;
    }
    @Override
    public int getImageStride() {
        return mPreviewStride;
    }


    @Override
    public void extract(Image img, ImageData imageData) {
        // The extractor writes into imageData.mImageData, using this camera's getters for the
        // sizes.
        mImgExtractor.extract(imageData.mImageData,this,img);
    }

    @Override
    public int getCameraType(){
        return 2;
    }

    /**
     * Static, so a blob loaded by one instance stays for later ones; loadTofCalibration overwrites
     * it on each open.
     */
    private static byte[] sCalibrationBuff = null;

    /**
     * Built through reflection by getObjectFromInnerClass, because the key is not exposed as a
     * public constant.
     */
    private static CameraCharacteristics.Key<byte[]>  KEY_TOF_CALIBRATION_DATA;

    private final static int BIT_NUMBER_OF_BYTE =8;
    /**
     * Inclusive four-byte ranges in the calibration blob, read by parseDataByteToInt with the
     * lowest index as the least significant byte.
     */
    private final static int TOF_WIDTH_START_INDEX =6328;
    private final static int TOF_WIDTH_END_INDEX =6331;
    private final static int TOF_HEIGHT_START_INDEX =6324;
    private final static int TOF_HEIGHT_END_INDEX =6327;

    //parse from metaData buff to width and height
    private static int parseDataByteToInt(byte[] data, int from, int to){
        // Returns 0 for a null array or a negative start. Each byte from..to becomes eight binary
        // digits: a negative byte's 32-digit two's-complement string is cut to its last eight, and
        // a short one is padded with zeros on the left. Each byte is put in front of the earlier
        // ones, so data[to] ends up most significant. Example: {0x38, 0x01, 0x00, 0x00} gives
        // 0x00000138 = 312.
        if(from<0 || null ==data || data.length<to ){
            return 0;
        }

        StringBuffer dataByte;
        StringBuffer dataString = new StringBuffer("");

        for (int i = from; i <= to; i++) {
            dataByte = new StringBuffer(Integer.toBinaryString(data[i]));
            if (dataByte.length() > BIT_NUMBER_OF_BYTE) {
                StringBuffer content = new StringBuffer(dataByte.substring(dataByte.length() - BIT_NUMBER_OF_BYTE));
                dataByte.delete(0, dataByte.length()).append(content);
            } else if (dataByte.length() < 8) {
                while (dataByte.length() < BIT_NUMBER_OF_BYTE) {
                    StringBuffer zeroAdd = new StringBuffer("0").append(dataByte);
                    dataByte.delete(0, dataByte.length()).append(zeroAdd);
                }
            }
            dataString = dataByte.append(dataString);
        }

        // intValue keeps the low 32 bits, so four bytes whose top bit is set give a negative int.
        return new BigInteger(dataString.toString(), 2).intValue();
    }

    /**
     * Calls the named class's (String, Class) constructor, made accessible first, with a fixed key
     * name and byte[].class. Any reflection failure is printed and null is returned.
     */
    public static Object getObjectFromInnerClass(String name){
        Object result = null;
        try {
            Class<?> c = Class.forName(name);
            if(c!=null) {
                Constructor atConst = c.getDeclaredConstructor(String.class, Class.class);
                atConst.setAccessible(true);
                if (atConst != null) {
                    result = atConst.newInstance("oppo.tof.dual.calibration", byte[].class);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @TargetApi(21)
    private void loadTofCalibration(Context context) {
        KEY_TOF_CALIBRATION_DATA =(CameraCharacteristics.Key<byte[]>)getObjectFromInnerClass("android.hardware.camera2.CameraCharacteristics$Key");
        try {
            CameraManager manager = (CameraManager) context
                    .getSystemService(Context.CAMERA_SERVICE);
            if(manager!=null) {
                CameraCharacteristics chars = manager.getCameraCharacteristics("5");
                // The orientation is read here, before the device opens, so
                // getCameraSensorOrientation is set as soon as openCamera has been called.
                mSensorOrientation= chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
                sCalibrationBuff= chars.get(KEY_TOF_CALIBRATION_DATA);
            }

            Util.LOGI("loadTofCalibration: " + (sCalibrationBuff == null ? "null" : String.valueOf(sCalibrationBuff.length)));
            if (null == sCalibrationBuff) {
                Util.LOGI(" Calibration buffer is null !!!");
            } else {
                // If the blob is missing, width and height keep their earlier values, which are 0
                // on first use.
                mTofPreviewWidth = parseDataByteToInt(sCalibrationBuff, TOF_WIDTH_START_INDEX, TOF_WIDTH_END_INDEX);
                mTofPreviewHeight = parseDataByteToInt(sCalibrationBuff, TOF_HEIGHT_START_INDEX, TOF_HEIGHT_END_INDEX);
            }
            Util.LOGI("loadTofCalibration tof width  " + mTofPreviewWidth + " tof height " + mTofPreviewHeight);

        } catch (Exception e) {
            Util.LOGI("loadTofCalibration: " + e);
        }
    }


    protected void openOppoCamera(Context context, int cameraId,int previewWidth,int
            previewHeight,boolean
            enableTof,int width,int height) {
        // The calibration is loaded before the open is requested, so the depth size is already in
        // place when onOpened fires.
        mEnableTof=enableTof;
        loadTofCalibration(context);
        openCamera(context, cameraId);
    }

    @TargetApi(23)
    protected void startPreviewTOF(){
        // A DEPTH16 reader that holds up to five images, with its listener run on the background
        // thread. Its size is fixed here and follows neither setPreviewSize nor the calibrated
        // depth size.
        mYUVDepthImageReader = CameraHelpler.createImageReader(1440+360,1080,ImageFormat.DEPTH16,5,mYUVDepthImageReaderLis,mBackgroundHandler);
        final List<Surface> surfaces = new ArrayList<>();
        surfaces.add(mYUVDepthImageReader.getSurface());
        // A texture with no view attached backs the second output; both surfaces go into the
        // session and into every repeating request.
        sSurfaceTexture = new SurfaceTexture(0);
        sSurfaceTexture.setDefaultBufferSize(1440, 1080);
        mPreviewSurface =new Surface(sSurfaceTexture);
        surfaces.add(mPreviewSurface);

        createCustomSession(surfaces, mAutofocusMode);
    }

    /**
     * Requests the open asynchronously and returns; the lock stays held until the first device
     * callback arrives, or is released here if the request throws.
     */
    @TargetApi(21)
    @SuppressLint("MissingPermission")
    public void openCamera(Context context, int cameraId) {
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (mCameraManager ==null){
            Util.LOGE("can not get camera service");
            return;
        }

        try {
            // Released by the device callback that fires first (onOpened, onDisconnected or
            // onError), or here if openCamera throws. So closeCamera, calcFov and
            // createCustomSession block until the device has reported.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            // Lets exactly one callback release the permit. A second release would raise the
            // semaphore above one permit, and two holders could then enter at once.
            final AtomicBoolean opening =new AtomicBoolean(true);
            // The id is the int written as a decimal string; callbacks run on mBackgroundHandler,
            // so startCameraThread must run first, as openCamera() does.
            mCameraManager.openCamera(""+cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice cameraDevice) {
                    Util.LOGI("openCamera, onOpened, cameraDevice: " + cameraDevice);
                    // The device is stored before the lock is released, so a waiting
                    // createCustomSession or calcFov finds it.
                    mCameraDevice =cameraDevice;
                    if(opening.getAndSet(false)) mCameraOpenCloseLock.release();
                }

                @Override
                public void onDisconnected(CameraDevice cameraDevice) {
                    Util.LOGI("openCamera, onDisconnected, cameraDevice: " + cameraDevice);
                    // The first callback releases the lock taken in openCamera, so a failed open
                    // does not block later callers; a later one must not release it again.
                    cameraDevice.close();
                    mCameraDevice = null;
                    if(opening.getAndSet(false)) mCameraOpenCloseLock.release();
                }

                @Override
                public void onError(CameraDevice cameraDevice, int i) {
                    // Closed and cleared, so a waiting createCustomSession sees null and returns
                    // without building a session.
                    cameraDevice.close();
                    mCameraDevice = null;
                    Util.LOGI("openCamera, onError, cameraDevice: "+cameraDevice);
                    if(opening.getAndSet(false)) mCameraOpenCloseLock.release();
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e){
            e.printStackTrace();
            // No callback follows this failure, so the permit taken above is released here.
            mCameraOpenCloseLock.release();
        } catch (InterruptedException e) {
            // The permit was never taken, so there is nothing to release.
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }

    /**
     * Does nothing if a thread is already running, so repeated openCamera calls reuse it.
     */
    private void startCameraThread(){
        if(mBackgroundThread !=null) return;
        mBackgroundThread = new HandlerThread("CameraTOF");
        mBackgroundThread.start();
        mBackgroundThread.setPriority(Thread.MAX_PRIORITY);
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * quitSafely lets callbacks already queued run, and join waits for them. The fields are
     * cleared only after the join, and stay set if the join is interrupted.
     */
    @TargetApi(18)
    private void stopCameraThread(){
        if(mBackgroundThread ==null) return;
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread =null;
            mBackgroundHandler =null;
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }

    /**
     * Runs on the background thread for each frame. It first checks mState under the open/close
     * lock, and leaves the frame in the reader while the camera is closed. Otherwise it either
     * discards the newest frame when frames are off, or hands it to every listener with
     * mCurExposureTime and closes it once all of them return. Listeners must therefore copy what
     * they need before they return.
     */
    private ImageReader.OnImageAvailableListener mYUVDepthImageReaderLis =new ImageReader.OnImageAvailableListener() {
        @TargetApi(19)
        @Override
        public void onImageAvailable(ImageReader reader) {
            try {
                mCameraOpenCloseLock.acquire();

                if(mState ==STATE_CLOSE){
                    mCameraOpenCloseLock.release();
                    return;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mCameraOpenCloseLock.release();

            if(!mImageReaderActive.get()){
                consumeImage(reader);
                return;
            }

            // acquireLatestImage drops older queued frames, so a slow listener makes the stream
            // skip frames instead of backing up.
            Image image = reader.acquireLatestImage();
            if(null != image) {
                synchronized (mLisLock) {
                    for (CameraBase.FrameAvailableListener callback : mFrameAvailableListeners) {
                        callback.onImageAvailable(image, mCurExposureTime, 3);
                    }
                }
                image.close();
            }
        }

        // Frees a reader buffer while frames are off; if frames were never taken, the five-image
        // queue would fill and new frames would stop arriving.
        private void consumeImage(ImageReader reader){
            Image image = reader.acquireLatestImage();
            if(image!=null){
                image.close();
            }
        }
    };

    private ImageReader.OnImageAvailableListener mTempImageReaderLis =new ImageReader.OnImageAvailableListener(){
        @TargetApi(19)
        @Override
        public void onImageAvailable(ImageReader reader) {
        }
    };
    /**
     * Takes the lock, waiting for any pending open, then finds by reflection the first public
     * device method named createCustomCaptureSession. It calls that method with one
     * OutputConfiguration per surface and a fixed operating mode. It returns with no session, and
     * with mState still STATE_CLOSE, when the device is null or the method is missing; reflection
     * and access errors are only printed.
     */
    @TargetApi(24)
    public void createCustomSession(List<Surface> surfaces, boolean autofocus){


        try {
            mCameraOpenCloseLock.acquire();

            if (null == mCameraDevice) {
                Util.LOGE("mCameraDevice == null");
                return;
            }

            final CameraCaptureSession.StateCallback stateCallback = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                    Util.LOGI("Camera onConfigured");
                    // Runs later on the background handler, after the lock is released. The
                    // session is stored first so that stopSession can stop it.
                    mCaptureSession =cameraCaptureSession;


                    CaptureRequest.Builder builder = null;
                    try {
                        // Each capture of the repeating preview request targets every surface
                        // passed in, so it fills both the depth reader and the preview surface.
                        builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                        for (Surface surface : surfaces) {
                            builder.addTarget(surface);
                        }

                        // With autofocus, focus runs continuously; without it, AF_MODE_AUTO is
                        // paired with a fixed LENS_FOCUS_DISTANCE of 0.3.
                        if (autofocus) {
                            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        } else {
                            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0.3f);
                        }

                        // Auto exposure stays on, so the exposure time varies and mCaptureCallback
                        // tracks it. Stabilization and face detection are switched off.
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                        builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF);
                        builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
                        builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF);

                        mCaptureSession.setRepeatingRequest(builder.build(), mCaptureCallback, mBackgroundHandler);

                        // Set only after the repeating request is accepted; if that call throws,
                        // mState stays STATE_CLOSE and the frame listener keeps dropping frames.
                        mState =STATE_PREVIEW;
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                    // Only logs: mCaptureSession stays null and mState is unchanged.
                    Util.LOGE("Camera configure failed");
                }
            };
            Method[] methods =mCameraDevice.getClass().getMethods();

            Method createCustomCaptureSession =null;
            for(Method m : methods){
                // Matches by name only, taking the first match that getMethods returns.
                if(TextUtils.equals(m.getName(), "createCustomCaptureSession")){
                    createCustomCaptureSession = m;
                    break;
                }
            }

            if(createCustomCaptureSession==null ){
                return;
            }

            // hidden API: createCustomCaptureSession(InputConfiguration, List outputs, int operatingMode, StateCallback, Handler)
            ArrayList<OutputConfiguration> outputs =new ArrayList<>();
            // One OutputConfiguration per surface, in the same order as the list.
            for(Surface s : surfaces) {
                outputs.add(new OutputConfiguration(s));
            }

            createCustomCaptureSession.invoke(mCameraDevice, /*(InputConfiguration)*/ null,/*(List<OutputConfigration>)*/ outputs,/*int*/ 0X801F,/*(CameraCaptureSession.StateCallback)*/ stateCallback,/*(Handler)*/mBackgroundHandler);


        }  catch (Exception e) {
            e.printStackTrace();
        } finally {
            mCameraOpenCloseLock.release();
        }
    }


    /**
     * Copies SENSOR_EXPOSURE_TIME from each completed result into mCurExposureTime, but only in
     * STATE_PREVIEW. Frame listeners then get the value from the most recently completed capture.
     */
    @TargetApi(21)
    protected CameraCaptureSession.CaptureCallback mCaptureCallback =new CameraCaptureSession.CaptureCallback() {
        private void process(CaptureResult result){
            switch(mState){
                case STATE_PREVIEW:{
                    mCurExposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    break;
                }
            }
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
            super.onCaptureProgressed(session, request, partialResult);
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            process(result);
        }
    };
}
