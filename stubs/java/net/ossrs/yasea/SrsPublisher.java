/*
 * Stand-in for yasea's publisher (net.ossrs.yasea.SrsPublisher), which no registry serves.
 * It keeps the sizes, orientation, mode and filter it is given and drives the camera through
 * its SrsCameraView; it encodes nothing.
 */
package net.ossrs.yasea;

import com.github.faucamp.simplertmp.RtmpHandler;
import com.seu.magicfilter.utils.MagicFilterType;

import android.hardware.Camera;

public class SrsPublisher {
    private final SrsCameraView cameraView;
    private SrsEncodeHandler encodeHandler;
    private RtmpHandler rtmpHandler;
    private SrsRecordHandler recordHandler;
    private int screenOrientation;
    private int outputWidth;
    private int outputHeight;
    private boolean hdMode;
    private MagicFilterType filter = MagicFilterType.NONE;

    public SrsPublisher(SrsCameraView view) {
        cameraView = view;
    }

    public void setEncodeHandler(SrsEncodeHandler handler) {
        encodeHandler = handler;
    }

    public void setRtmpHandler(RtmpHandler handler) {
        rtmpHandler = handler;
    }

    public void setRecordHandler(SrsRecordHandler handler) {
        recordHandler = handler;
    }

    public void setScreenOrientation(int orientation) {
        screenOrientation = orientation;
    }

    public Camera getCamera() {
        return cameraView.getCamera();
    }

    public int getCameraId() {
        return cameraView.getCameraId();
    }

    public void switchCameraFace(int id) {
        cameraView.stopCamera();
        cameraView.setCameraId(id);
        cameraView.startCamera();
    }

    public void setPreviewResolution(int width, int height) {
        cameraView.previewWidth = width;
        cameraView.previewHeight = height;
    }

    public int getPreviewWidth() {
        return cameraView.previewWidth;
    }

    public int getPreviewHeight() {
        return cameraView.previewHeight;
    }

    public void setOutputResolution(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void startCamera() {
        cameraView.startCamera();
    }

    /** Nothing records here. */
    public void stopRecord() {
    }

    public void setVideoHDMode() {
        hdMode = true;
    }

    public void setVideoSmoothMode() {
        hdMode = false;
    }

    public boolean switchCameraFilter(MagicFilterType type) {
        filter = type;
        return true;
    }

    public void startPublish(String url) {
    }

    public void stopPublish() {
    }
}
