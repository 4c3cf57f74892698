/*
 * Stand-in for yasea's encoder event handler (net.ossrs.yasea.SrsEncodeHandler), which no registry
 * serves: it hands encoder events to its listener on the main thread.
 */
package net.ossrs.yasea;

import android.os.Handler;
import android.os.Looper;

public class SrsEncodeHandler extends Handler {
    final SrsEncodeListener listener;

    public SrsEncodeHandler(SrsEncodeListener listener) {
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    public interface SrsEncodeListener {
        void onNetworkWeak();

        void onNetworkResume();

        void onEncodeIllegalArgumentException(IllegalArgumentException e);
    }
}
