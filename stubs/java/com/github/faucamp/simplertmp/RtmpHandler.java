/*
 * Stand-in for the RTMP event handler of yasea (com.github.faucamp.simplertmp.RtmpHandler), which
 * no registry serves: it hands publishing events to its listener on the main thread.
 */
package com.github.faucamp.simplertmp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.SocketException;

public class RtmpHandler extends Handler {
    final RtmpListener listener;

    public RtmpHandler(RtmpListener listener) {
        // Always posts to the main looper. Yasea's handler instead uses the looper of the thread
        // that builds it and keeps the listener through a WeakReference.
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    public void notifyRtmpConnecting(final String msg) {
        post(() -> listener.onRtmpConnecting(msg));
    }

    public void notifyRtmpConnected(final String msg) {
        post(() -> listener.onRtmpConnected(msg));
    }

    public void notifyRtmpStopped() {
        post(listener::onRtmpStopped);
    }

    public void notifyRtmpDisconnected() {
        post(listener::onRtmpDisconnected);
    }

    public void notifyRtmpIOException(final IOException e) {
        post(() -> listener.onRtmpIOException(e));
    }

    public interface RtmpListener {
        void onRtmpConnecting(String msg);

        void onRtmpConnected(String msg);

        void onRtmpVideoStreaming();

        void onRtmpAudioStreaming();

        void onRtmpStopped();

        void onRtmpDisconnected();

        void onRtmpVideoFpsChanged(double fps);

        void onRtmpVideoBitrateChanged(double bitrate);

        void onRtmpAudioBitrateChanged(double bitrate);

        void onRtmpSocketException(SocketException e);

        void onRtmpIOException(IOException e);

        void onRtmpIllegalArgumentException(IllegalArgumentException e);

        void onRtmpIllegalStateException(IllegalStateException e);
    }
}
