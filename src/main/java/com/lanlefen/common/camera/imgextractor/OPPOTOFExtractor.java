/*
 * Fills a caller's byte array or direct buffer from one camera Image. Both overloads hand the
 * image to a Util helper together with the preview size, TOF size, stride and scanline, all read
 * from the given camera.
 */
package com.lanlefen.common.camera.imgextractor;

import android.media.Image;

import com.lanlefen.common.Util;
import com.lanlefen.common.camera.CameraBase;

import java.nio.ByteBuffer;

public class OPPOTOFExtractor extends ImageExtractor {
    public OPPOTOFExtractor() {
    }

    @Override
    public void extract(byte[] dst, CameraBase camera, Image img) {
        // A null array is logged and skipped; the direct-buffer overload below has no such check.
        if (dst == null) {
            Util.LOGI("OPPOTOF extractor dst is null");
            return;
        }
        Util.getYUVDepthDataOPPO(img, dst, camera.getPreviewWidth(), camera.getPreviewHeight(),
                camera.getTOFWidth(), camera.getTOFHeight(),
                camera.getImageStride(), camera.getImageScanline());
    }

    @Override
    public void extract(ByteBuffer directBuffer, CameraBase camera, Image img) {
        Util.getYUVDepthDataOPPO(img, directBuffer, camera.getPreviewWidth(), camera.getPreviewHeight(),
                camera.getTOFWidth(), camera.getTOFHeight(),
                camera.getImageStride(), camera.getImageScanline());
    }
}
