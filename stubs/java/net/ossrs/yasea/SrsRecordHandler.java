/*
 * Stand-in for yasea's recorder event handler (net.ossrs.yasea.SrsRecordHandler), which no registry
 * serves: it hands recorder events to its listener on the main thread.
 */
package net.ossrs.yasea;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class SrsRecordHandler extends Handler {
    final SrsRecordListener listener;

    public SrsRecordHandler(SrsRecordListener listener) {
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    public interface SrsRecordListener {
        void onRecordPause();

        void onRecordResume();

        void onRecordStarted(String msg);

        void onRecordFinished(String msg);

        void onRecordIOException(IOException e);

        void onRecordIllegalArgumentException(IllegalArgumentException e);
    }
}
