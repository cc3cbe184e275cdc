/*
 * ImageReader helpers. One creates a reader of the given size, format and buffer count, with its
 * listener set to run on the given Handler. The other closes a reader and ignores null.
 */
package com.lanlefen.common.camera;

import android.annotation.TargetApi;
import android.media.ImageReader;
import android.os.Handler;

@TargetApi(19)
public class CameraHelpler {
    public static ImageReader createImageReader(int width, int height, int format, int maxImages,
                                                ImageReader.OnImageAvailableListener listener,
                                                Handler handler) {
        ImageReader reader = ImageReader.newInstance(width, height, format, maxImages);
        reader.setOnImageAvailableListener(listener, handler);
        return reader;
    }

    public static void releaseImageReader(ImageReader reader) {
        if (reader != null) {
            reader.close();
        }
    }
}
