/*
 * Stand-in for the camera device: keeps the order of a session's output surfaces, in which each
 * frame reaches them, and serves the TOF camera's hidden createCustomCaptureSession as
 * createCaptureSession serves the surfaces of its outputs.
 */
package cameradevice;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.ArrayList;
import java.util.List;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowSessionDevice extends ShadowCameraDeviceImpl {
    @Override
    @Implementation
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                        Handler handler) throws CameraAccessException {
        CameraDevices.sOutputs = new ArrayList<>(outputs);
        super.createCaptureSession(outputs, callback, handler);
    }

    @Implementation
    protected void createCustomCaptureSession(InputConfiguration input, List<OutputConfiguration> outputs,
                                              int operatingMode, CameraCaptureSession.StateCallback callback,
                                              Handler handler) throws CameraAccessException {
        List<Surface> surfaces = new ArrayList<>();
        for (OutputConfiguration output : outputs) {
            surfaces.add(output.getSurface());
        }
        createCaptureSession(surfaces, callback, handler);
    }
}
