/*
 * Converts a camera Image to NV21 layout in a caller's byte array or direct buffer via Util; the
 * camera argument is never used.
 */
package com.lanlefen.common.camera.imgextractor;

import android.media.Image;

import com.lanlefen.common.Util;
import com.lanlefen.common.camera.CameraBase;

import java.nio.ByteBuffer;

public class YUVExtractor extends ImageExtractor {
    public YUVExtractor() {
    }

    @Override
    public void extract(byte[] dst, CameraBase camera, Image img) {
        // A null array is only logged, and nothing is written.
        if (dst == null) {
            Util.LOGI("YUV extractor dst is null");
            return;
        }
        Util.YUV420toNV21(img, dst);
    }

    @Override
    public void extract(ByteBuffer directBuffer, CameraBase camera, Image img) {
        Util.YUV420toNV21(img, directBuffer);
    }
}
