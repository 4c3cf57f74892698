/*
 * Plays one room's live stream in an IjkVideoView and keeps the on-screen controls in step with a
 * five-value player state. Playback starts from onStart through play(), which uses the cached
 * connection's uri or asks the server for one via streamRequest; a chat socket "publish" event for
 * this room triggers a new request, and "stop" drops the cached connection. A player error sets
 * the error state and starts a Reloader whose task re-requests the stream only while the state is
 * still error, and the first rendered frame cancels those retries. Within this class only setState
 * writes PLAYER_STATE and toggles the views, so the order of its calls decides what stays visible.
 */
package com.callenor.live;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;

import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONObject;

import tv.danmaku.ijk.media.example.widget.media.AndroidMediaController;
import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;
import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PlayerActivity extends RoomActivity implements RoomInterface {

    private View mControls;
    private View mErrorPlayer;
    private ImageButton mPlayerStop;
    private ImageButton mPlayerStart;
    private ImageView mPlayerRec;
    private ProgressBar mStreamLoader;
    private View mStopPlay;
    private IjkVideoView mVideoView;
    /**
     * Set from the info callback and read by getVideoCoef; it stays null until the first info
     * event.
     */
    private IMediaPlayer player;
    Api apiStreamLoad;
    private Reloader reloader;
    private AndroidMediaController mMediaController;
    private Timer controlsTimer;

    static final int STATE_READY  = 0;
    static final int STATE_PLAY   = 1;
    static final int STATE_STOP   = 2;
    static final int STATE_LOAD   = 3;
    static final int STATE_ERROR  = 4;
    /**
     * Holds one of the STATE_ values; the reload task reads it on the Timer's thread.
     */
    int PLAYER_STATE;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        initRoom();

        reloader = new Reloader();

        // reload attempt count -> delay in ms
        TreeMap<Integer, Integer> list = new TreeMap<>();
        // Keys are counted retries, values the delay: with these entries, retries 0–1 wait 1000
        // ms, 2–3 wait 3000, 4–9 wait 5000, 10–19 wait 10000 and 20 or more wait 1000000.
        list.put(0, 1000);
        list.put(2, 3000);
        list.put(4, 5000);
        list.put(10, 10000);
        list.put(20, 1000000);
        reloader.setReloadTimeouts(list);

        mStreamLoader = (ProgressBar) findViewById(R.id.streamLoader);
        mStopPlay = findViewById(R.id.stopPlay);
        mPlayerRec = (ImageView) findViewById(R.id.player_rec);
        mPlayerStop  =(ImageButton) findViewById(R.id.player_stop);
        mPlayerStart  =(ImageButton) findViewById(R.id.player_start);
        mErrorPlayer  =findViewById(R.id.errorPlayer);
        mControls  =findViewById(R.id.controlsPlayer);

        // setState touches the views found above, so it must come after the findViewById calls.
        setState(STATE_READY);

        mMediaController = new AndroidMediaController(this, false);

        mVideoView = (IjkVideoView) findViewById(R.id.videoView);
        TableLayout hv = (TableLayout)findViewById(R.id.hud_view);
        mVideoView.setHudView(hv);

        mVideoView.setRender(2);

        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                setState(STATE_STOP);
                App.log("stream is complete");
            }
        });

        mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                player = mp;
                App.log("player info: %s %s", what, extra);
                // Rendering start is treated as the start of playback, so pending reload retries
                // are cancelled here.
                if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    setState(STATE_PLAY);
                    reload(false);
                    App.log("video: %sx%s", mp.getVideoWidth(),  mp.getVideoHeight());
                }
                return true;
            }
        });

        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, final int what, final int extra) {
                App.error("player error: code %s %s", what, extra);
                // STOP first hides the loader and the rec mark and shows the start button; ERROR
                // then hides the stop view and shows the error view, leaving PLAYER_STATE at
                // ERROR, which the reload task requires.
                setState(STATE_STOP);
                setState(STATE_ERROR);
                // While a retry schedule is already running, Reloader.start returns at once, so
                // repeated errors do not stack timers.
                reload();
                return true;
            }
        });

        mWwwChat.onWs("streamsUpdate", new Www.WSMess() {
            @Override
            public void mess(JSONObject obj) {
                String type = obj.optString("type");
                JSONObject room = obj.optJSONObject("room");
                String alias = room != null ? room.optString("alias") : "";
                // Events for any other room are ignored.
                if (!alias.equals(roomAlias)) return;
                if (type.equals("publish")) {
                    // streamRequest changes views through setState, so it is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            streamRequest();
                        }
                    });
                } else if (type.equals("stop")) {
                    // Dropping the connection makes the next play() fetch a fresh one instead of
                    // reusing the old uri.
                    connection = null;
                }
            }
        });


        mPlayerStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (apiStreamLoad != null) apiStreamLoad.abort();
                if (mVideoView != null) {
                    mVideoView.stopPlayback();
                    setState(STATE_STOP);
                }
            }
        });

        mPlayerStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                streamRequest();
                // The buttons are swapped here because streamRequest only sets LOAD, and the LOAD
                // case leaves both buttons untouched.
                mPlayerStart.setVisibility(View.GONE);
                mPlayerStop.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * true starts the retry schedule; false cancels it and resets the retry counter.
     */
    private void reload(boolean inprog)
    {
        if (inprog) {
            reloader.start(new Reloader.Task() {
                @Override
                public boolean run() {
                    // Returning false leaves the attempt uncounted; the Reloader still schedules
                    // the next check at the same delay until it is cancelled.
                    if (PLAYER_STATE != STATE_ERROR) {
                        App.log("reload cancel, state in not error");
                        return false;
                    }
                    // The task runs on the Timer's thread, so the request is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            streamRequest();
                        }
                    });
                    return true;
                }
            });
        } else {
            reloader.cancel();
        }
    }

    private void reload()
    {
        reload(true);
    }

    @Override
    public View getVideoView()
    {
        return mVideoView;
    }

    @Override
    protected void redrawVideoView() {
    }

    /**
     * Without a connection, streamRequest fetches one and its success handler calls play() again,
     * this time taking the first branch.
     */
    void play()
    {
        if (connection != null) {
            setState(STATE_LOAD);
            String uri = connection.optString("uri");
            App.log("play %s", uri);
            mVideoView.setVideoURI(Uri.parse(uri));
            mVideoView.start();
        } else {
            streamRequest();
        }
    }

    private void streamRequest()
    {
        // With no room alias the call does nothing and the state stays as it was.
        if (roomAlias == null || roomAlias.isEmpty()) return;
        apiStreamLoad = new Api(this);
        apiStreamLoad.setTitle("Загрузка стрима");
        apiStreamLoad.set("type", "rtmp");
        apiStreamLoad.set("room_alias", roomAlias);
        setState(STATE_LOAD);
        apiStreamLoad.exec("playerConnection", new Api.ApiResult() {
            @Override
            public void success(JSONObject res) {
                connection = res.optJSONObject("connection");
                // A stream reported as not live ends in STOP even if a connection was returned,
                // though that connection stays cached for a later play().
                boolean live = res.optInt("live") != 0;
                if (!live) {
                    setState(STATE_STOP);
                    return;
                }
                if (connection != null) {
                    play();
                } else {
                    setState(STATE_STOP);
                    // This path shows the error view but does not call reload().
                    setState(STATE_ERROR);
                    alert("Ошибка получения соединения");
                }
            }

            @Override
            public void error(String mess) {
                // STOP then ERROR, as for a player error: the loader gives way to the error view.
                setState(STATE_STOP);
                setState(STATE_ERROR);
                alert("Ошибка воспроизведения: "+mess);
            }
        });
    }

    /**
     * Each case sets only some views; LOAD, for one, touches just the stop view and the loader, so
     * the buttons and the error view keep whatever the previous state left.
     */
    private void setState(int state)
    {
        PLAYER_STATE = state;
        App.log("player state is: %s", state);
        switch (state) {
            case STATE_READY:
                mErrorPlayer.setVisibility(View.GONE);
                mStreamLoader.setVisibility(View.GONE);
                mStopPlay.setVisibility(View.GONE);
                mPlayerRec.setVisibility(View.GONE);
                break;
            case STATE_PLAY:
                mStreamLoader.setVisibility(View.GONE);
                mStopPlay.setVisibility(View.GONE);
                mPlayerRec.setVisibility(View.VISIBLE);
                mErrorPlayer.setVisibility(View.GONE);
                mPlayerStop.setVisibility(View.VISIBLE);
                mPlayerStart.setVisibility(View.GONE);
                break;
            case STATE_STOP:
                mStopPlay.setVisibility(View.VISIBLE);
                mPlayerRec.setVisibility(View.GONE);
                mStreamLoader.setVisibility(View.GONE);
                mPlayerStop.setVisibility(View.GONE);
                mPlayerStart.setVisibility(View.VISIBLE);
                break;
            case STATE_LOAD:
                mStopPlay.setVisibility(View.GONE);
                mStreamLoader.setVisibility(View.VISIBLE);
                break;
            case STATE_ERROR:
                mStreamLoader.setVisibility(View.GONE);
                mStopPlay.setVisibility(View.GONE);
                mErrorPlayer.setVisibility(View.VISIBLE);
                mPlayerStop.setVisibility(View.GONE);
                mPlayerStart.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void hideShowCameraFloatButtons(boolean show) {
        super.hideShowCameraFloatButtons(show);
        if (show) {
            mControls.setVisibility(View.VISIBLE);
            // Showing the controls cancels any pending hide started below.
            if (controlsTimer != null) controlsTimer.cancel();
        } else {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mControls.setVisibility(View.GONE);
                        }
                    });
                }
            };
            // The controls are hidden after timeoutHideControls on the timer's thread, with the
            // change itself posted to the UI thread.
            controlsTimer = Utils.timeout(task, timeoutHideControls);
        }
    }

    @Override
    public float getVideoCoef() {
        if (player != null) {
            // A zero height yields Infinity or NaN from the float division; before any info event
            // the 4:3 ratio is returned.
            return (float) player.getVideoWidth() / player.getVideoHeight();
        }
        return 4f / 3;
    }

    @Override
    public void destroy()
    {
        // Retries are cancelled first so no timer task requests a stream after the view is
        // released; the null view then short-circuits the stop button and onPause.
        reload(false);
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
            mVideoView = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onPause stops playback, so each onStart starts it again from the cached connection or a
        // new request.
        play();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null) mVideoView.stopPlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
