/*
 * Base extractor with two extract overloads, one filling a byte array and one a direct buffer;
 * both do nothing.
 */
package com.lanlefen.common.camera.imgextractor;

import android.media.Image;

import com.lanlefen.common.camera.CameraBase;

import java.nio.ByteBuffer;

public class ImageExtractor {
    public void extract(byte[] dst, CameraBase camera, Image img) {
    }

    public void extract(ByteBuffer directBuffer, CameraBase camera, Image img) {
    }
}
