/*
 * Stand-in for the camera device: a capture session that keeps its repeating request, so that
 * CameraDevices.frame() can play each frame of it, and drops it when stopped or closed.
 */
package cameradevice;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowRepeatingSession extends ShadowCameraCaptureSessionImpl {
    @RealObject
    private CameraCaptureSessionImpl mSession;

    @Override
    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) {
        // A session of an earlier device, configured late, does not target the current outputs.
        if (CameraDevices.sOutputs == null || !request.containsTarget(CameraDevices.sOutputs.get(0))) {
            return 1;
        }
        CameraDevices.sSession = mSession;
        CameraDevices.sCallback = callback;
        CameraDevices.sHandler = handler;
        CameraDevices.sRequest = request;
        return 1;
    }

    @Implementation
    protected void stopRepeating() {
        if (CameraDevices.sSession == mSession) {
            CameraDevices.sRequest = null;
        }
    }

    @Implementation
    protected void abortCaptures() {
    }

    @Override
    @Implementation
    protected void close() {
        // Also called when an old session is finalized: only the current one stops the frames.
        stopRepeating();
        super.close();
    }
}
