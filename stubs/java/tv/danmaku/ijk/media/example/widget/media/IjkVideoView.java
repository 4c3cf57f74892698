/*
 * Stand-in for ijkplayer's example video view (tv.danmaku.ijk.media.example.widget.media.IjkVideoView),
 * which was never a library: a black view that keeps its listeners and uri.
 */
package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TableLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkVideoView extends FrameLayout {
    private Uri uri;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnInfoListener onInfoListener;
    private IMediaPlayer.OnErrorListener onErrorListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /** No debug figures are shown here. */
    public void setHudView(TableLayout hudView) {
    }

    /** There is one render only. */
    public void setRender(int render) {
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
    }

    public void start() {
    }

    public void stopPlayback() {
    }

    public void release(boolean clearTargetState) {
        stopPlayback();
    }

    /** Nothing plays in the background here. */
    public void stopBackgroundPlay() {
    }
}
