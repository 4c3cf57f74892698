/*
 * Stand-in for ijkplayer's example video view (tv.danmaku.ijk.media.example.widget.media.IjkVideoView),
 * which was never a library: a black view that keeps its listeners and uri. Playing speaks the site
 * stand-in's line protocol, not RTMP: it connects to the uri's host and port (1935 when none) and
 * sends "play <path>"; "ok <W>x<H>" is told to the info listener as rendering start with a
 * player of that video size, a refusal or failure to the error listener, and the server closing a
 * playing stream to the completion listener. It decodes and shows no frames.
 */
package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TableLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkVideoView extends FrameLayout {
    private Uri uri;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnInfoListener onInfoListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile Socket socket;
    private int videoWidth;
    private int videoHeight;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /** Takes the room it is given, fitted to the video's ratio once that is known, as the real view's render does. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            if (width * videoHeight > height * videoWidth) {
                width = height * videoWidth / videoHeight;
            } else {
                height = width * videoHeight / videoWidth;
            }
        }
        setMeasuredDimension(width, height);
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
        stopPlayback();
        final Socket connection = new Socket();
        socket = connection;
        new Thread(() -> {
            IMediaPlayer player = null;
            try {
                connection.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 1935 : uri.getPort()));
                connection.getOutputStream().write(("play " + uri.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String line = in.readLine();
                if (line == null || !line.startsWith("ok ")) throw new IOException("refused: " + line);
                String[] size = line.substring(3).split("x");
                player = new Player(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
                final IMediaPlayer playing = player;
                // 1 below: unknown error
                tell(connection, () -> {
                    videoWidth = playing.getVideoWidth();
                    videoHeight = playing.getVideoHeight();
                    requestLayout();
                    onInfoListener.onInfo(playing, IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                });
                while (in.read() != -1) {
                    // the stream, until the server ends it
                }
                tell(connection, () -> onCompletionListener.onCompletion(playing));
            } catch (IOException | RuntimeException e) {
                final IMediaPlayer failed = player != null ? player : new Player(0, 0);
                tell(connection, () -> onErrorListener.onError(failed, 1, 0));
            }
        }, "play").start();
    }

    /** Runs the event on the main thread, unless the connection was stopped meanwhile. */
    private void tell(final Socket connection, final Runnable event) {
        main.post(() -> {
            if (socket == connection) event.run();
        });
    }

    public void stopPlayback() {
        Socket connection = socket;
        socket = null;
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                // closed either way
            }
        }
    }

    private static class Player implements IMediaPlayer {
        private final int width;
        private final int height;

        Player(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getVideoWidth() {
            return width;
        }

        public int getVideoHeight() {
            return height;
        }
    }

    public void release(boolean clearTargetState) {
        stopPlayback();
    }

    /** Nothing plays in the background here. */
    public void stopBackgroundPlay() {
    }
}
