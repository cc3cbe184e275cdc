package com.lanlefen.common;

import android.app.Application;
import android.os.Looper;

import com.lanlefen.common.sdkclient.ClientProxy;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import algservice.AlgorithmService;
import arengine.ArEngine;
import cameradevice.CameraDevices;

import static org.robolectric.Shadows.shadowOf;

/** Each test is a new process: the per-process instances go, and the stand-ins are installed anew. */
public final class TestHost {
    private TestHost() {
    }

    public static Application install() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[]{CameraSource.class, ClientProxy.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        ArEngine.reset();
        CameraDevices.install(app);
        AlgorithmService.install(app);
        return app;
    }

    /** Opens camera index at the preview size and starts its preview, as the engine does. */
    public static CameraSource open(Application app, int index, int width, int height) {
        CameraSource source = CameraSource.getInstance(app, 1L, 2L);
        source.openCamera(index);
        source.setPreviewSize(width, height);
        source.startPreview(0);
        return source;
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
