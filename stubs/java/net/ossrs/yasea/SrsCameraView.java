/*
 * Stand-in for yasea's camera view (net.ossrs.yasea.SrsCameraView), which no registry serves.
 * A SurfaceView that opens android.hardware.Camera of the set id and shows its preview at the
 * size that SrsPublisher gives it; no GL rendering, no filters, no frames for an encoder.
 */
package net.ossrs.yasea;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.io.IOException;

public class SrsCameraView extends SurfaceView {
    private Camera camera;
    private int cameraId;
    int previewWidth;
    int previewHeight;

    public SrsCameraView(Context context) {
        super(context);
    }

    public SrsCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraId(int id) {
        cameraId = id;
    }

    int getCameraId() {
        return cameraId;
    }

    public Camera getCamera() {
        return camera;
    }

    protected Camera openCamera() {
        return Camera.open(cameraId);
    }

    /**
     * Opens the camera when none is open, then (re)starts its preview at the given size.
     */
    public boolean startCamera() {
        if (camera == null) {
            camera = openCamera();
        }
        camera.stopPreview();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(previewWidth, previewHeight);
        camera.setParameters(parameters);
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            throw new IllegalStateException("camera preview: " + e.getMessage(), e);
        }
        camera.startPreview();
        return true;
    }

    public void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
