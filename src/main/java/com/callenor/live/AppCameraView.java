/*
 * Camera preview view built on yasea's SrsCameraView that adds error reporting. startCamera calls
 * the parent and then notifies a CameraHandler. The handler posts a message, so
 * CameraListener.onStartCamera runs on the handler's thread. Start failures and runtime camera
 * errors are shown through the hosting BaseActivity's alert and logged. Runtime errors also stop
 * the camera. setCameraHandler must be called before startCamera.
 */
package com.callenor.live;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import net.ossrs.yasea.SrsCameraView;

class AppCameraView extends SrsCameraView {
    private static final int CAMERA_START = 1;

    /**
     * Set through setCameraHandler and notified after each successful start.
     */
    CameraHandler listener;

    public AppCameraView(Context context) {
        super(context);
    }

    public AppCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the parent's result, or false when an exception is caught. The context is cast to
     * BaseActivity for the alert.
     */
    @Override
    public boolean startCamera() {
        boolean res = false;
        try {
            res = super.startCamera();
            // Reached only when the parent start returned without throwing.
            listener.startCamera();
        } catch (Exception e) {
            ((BaseActivity)getContext()).alert("Ошибка инициализации камеры: " + e.getMessage());
            App.error(e);
        }
        return res;
    }

    @Override
    protected Camera openCamera() {
        Camera camera = super.openCamera();
        camera.setErrorCallback(new Camera.ErrorCallback() {
            // called when the camera reports an error
            @Override
            public void onError(int error, Camera camera) {
                // Eviction by another app gets its own message; any other error code is shown in
                // the text.
                if (error == Camera.CAMERA_ERROR_EVICTED) {
                    ((BaseActivity)getContext()).alert("Камера была использована другим приложением. Трансляция была остановлена.");
                } else {
                    ((BaseActivity)getContext()).alert("Ошибка камеры(" + error + "). Трансляция была остановлена.");
                }
                // Stops the camera after alerting, for every error code.
                stopCamera();
            }
        });
        return camera;
    }

    /**
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that built it.
     */
    public static class CameraHandler extends Handler {
        CameraListener listener;
        CameraHandler(CameraListener lst) {
            listener = lst;
        }

        void startCamera() {
            sendMessage(obtainMessage(CAMERA_START));
        }

        @Override
        public void handleMessage(Message msg) {
            // Without a listener, messages are dropped.
            if(listener == null) return;
            switch (msg.what) {
                case CAMERA_START:
                    listener.onStartCamera();
                    break;

                default:
                    // Only CAMERA_START is expected; any other code throws.
                    throw new RuntimeException("unknown msg " + msg.what);
            }
        }
    }

    public interface CameraListener {
        void onStartCamera();
    }

    public void setCameraHandler(CameraHandler c) {
        listener = c;
    }
}
