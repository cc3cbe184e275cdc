/*
 * Stand-in for the native AR engine: serves CameraSource's `native` methods under Robolectric and
 * keeps the camera facts they hand over in ArEngine.
 */
package arengine;

import com.lanlefen.common.CameraSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CameraSource.class)
public class ShadowCameraSource {
    @Implementation
    protected void arSetDisplaySize(long enginePtr, int width, int height) {
        ArEngine.keep("displaySize", 0, null, 0, width + "x" + height);
    }

    @Implementation
    protected void arSetCameraSensorOriention(long enginePtr, int orientation) {
        ArEngine.keep("sensorOrientation", 0, null, 0, String.valueOf(orientation));
    }

    @Implementation
    protected void arSetSupportPreviewSize(long enginePtr, String sizes) {
        ArEngine.keep("supportedSizes", 0, null, 0, sizes);
    }

    @Implementation
    protected void arSetFov(long enginePtr, float fovH, float fovV) {
        ArEngine.keep("fov", 0, null, 0, fovH + "," + fovV);
    }
}
