package com.lanlefen.common.camera;

import android.content.Context;

public class CameraFactory {
    /**
     * 0 single-stream colour camera, 1 double-stream colour camera, 2 TOF camera; any other index
     * gives the single-stream camera.
     */
    public static CameraBase createCamera(int cameraIndex, Context context) {
        switch (cameraIndex) {
            case 1:
                return new DoubleStreamCamera(context);
            case 2:
                return new OPPOTOFCamera(context);
            default:
                return new SingleStreamCamera(context);
        }
    }
}
