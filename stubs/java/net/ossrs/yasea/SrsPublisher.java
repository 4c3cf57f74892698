/*
 * Stand-in for yasea's publisher (net.ossrs.yasea.SrsPublisher), which no registry serves.
 * It keeps the sizes, orientation, mode and filter it is given and drives the camera through
 * its SrsCameraView. Publishing speaks the site stand-in's line protocol, not RTMP: it connects to
 * the url's host and port (1935 when none) and sends "publish <path> <W>x<H>" with the output
 * size, and the room is live until it closes. It encodes and sends no frames.
 */
package net.ossrs.yasea;

import com.github.faucamp.simplertmp.RtmpHandler;
import com.seu.magicfilter.utils.MagicFilterType;

import android.hardware.Camera;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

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
    private volatile Socket socket;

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

    public void startPublish(final String url) {
        final Socket connection = new Socket();
        socket = connection;
        new Thread(() -> {
            try {
                tell(connection, () -> rtmpHandler.notifyRtmpConnecting("Connecting to " + url));
                URI uri = URI.create(url);
                connection.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 1935 : uri.getPort()));
                OutputStream out = connection.getOutputStream();
                out.write(("publish " + uri.getPath() + " " + outputWidth + "x" + outputHeight + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                tell(connection, () -> rtmpHandler.notifyRtmpConnected("Connected to " + url));
            } catch (IOException e) {
                tell(connection, () -> rtmpHandler.notifyRtmpIOException(e));
            }
        }, "publish").start();
    }

    /** Tells the event on the main thread, unless the connection was stopped meanwhile. */
    private void tell(final Socket connection, final Runnable event) {
        rtmpHandler.post(() -> {
            if (socket == connection) event.run();
        });
    }

    public void stopPublish() {
        Socket connection = socket;
        if (connection == null) return;
        socket = null;
        try {
            connection.close();
        } catch (IOException e) {
            // closed either way
        }
        rtmpHandler.notifyRtmpStopped();
        rtmpHandler.notifyRtmpDisconnected();
    }
}
