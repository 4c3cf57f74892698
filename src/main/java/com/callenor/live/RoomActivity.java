/*
 * Runs a room screen that splits the window between a camera area and a web chat, and lets the
 * video pop out into a draggable, resizable floating box. onCreate reads the room alias and chat
 * URL from the intent. initRoom then finds the views, measures the display, wires the touch, click
 * and chat callbacks, and sizes the camera area through layoutRefresh. The touch handlers feed
 * resizeCameraWarpper, resizeVideoView and videoViewFloatingToggle, and each path ends in
 * redrawVideoView fitting the video view to whichever wrapper videoFloatingMode selects. roomWidth
 * and roomHeight are shared bounds for every drag and resize.
 */
package com.callenor.live;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RoomActivity extends BaseActivity implements RoomInterface  {

    protected ConstraintLayout wrapperRoom;
    protected View mWrapperCameraFloat;
    protected View mWrapperCamera;
    protected View mWrapperChat;
    /**
     * Display size in pixels, read once in initRoom and not updated afterwards, so clamping and
     * limits keep using that first reading.
     */
    protected int roomWidth;
    protected int roomHeight;
    protected InputMethodManager inputManager;
    protected ImageView mCameraResizeHolder;
    protected ImageView mCameraFloat;
    protected ConstraintLayout mRootView;

    /**
     * When true, the video that returns from floating mode gets no centred gravity inside the
     * camera wrapper.
     */
    protected boolean STREAM_MODE = false;
    /**
     * Picks the wrapper that redrawVideoView fits the video to and decides whether drag and resize
     * gestures act. Only the end of videoViewFloatingToggle flips it.
     */
    protected boolean videoFloatingMode = false;
    /**
     * Main-axis size of the docked camera area (height in portrait, width in landscape), restored
     * by layoutRefresh and on leaving floating mode. resizeCameraWrapperStep is the change per
     * resize gesture.
     */
    int cameraWrapperSizeInit;
    int resizeCameraWrapperStep;
    /**
     * Delay in milliseconds before the float buttons start to fade after a touch ends.
     */
    protected int timeoutHideControls = 3000;

    protected Button mRoomCount;
    /**
     * Pending fade task, cancelled when a new touch shows the buttons again.
     */
    Timer cameraFloatButtonsTimer;

    protected Www mWwwChat;

    protected String roomAlias;
    protected String chatUrl;
    protected JSONObject connection;

    /**
     * Returns null here, yet redrawVideoView and resizeCameraWarpper call methods on the result,
     * so an override must return the real video view before any layout change or resize reaches
     * them.
     */
    @Override
    public View getVideoView() {
        return null;
    }

    /**
     * Width-to-height ratio of the video: redrawVideoView takes height as width / coef, so 1.0
     * gives a square.
     */
    @Override
    public float getVideoCoef() { return 1.0f; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops the window from resizing or panning when the chat keyboard opens, so the camera
        // and chat areas keep their places.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        );

        // Either extra may be null. initRoom loads the chat only when chatUrl is non-empty.
        roomAlias = getIntent().getStringExtra("roomAlias");
        chatUrl = getIntent().getStringExtra("chatUrl");

    }

    /**
     * Every view is looked up by id, so the content view holding them must already be set.
     * isPortrait decides which screen axis drives the step and the initial size.
     */
    void initRoom() {
        mWwwChat = findViewById(R.id.wwwChat);
        wrapperRoom = findViewById(R.id.wrapperRoom);
        mWrapperCamera = findViewById(R.id.wrapperCamera);
        mWrapperChat = findViewById(R.id.wrapperChat);
        mRootView = wrapperRoom;
        mWrapperCameraFloat = findViewById(R.id.wrapperCameraFloat);
        mCameraResizeHolder = findViewById(R.id.cameraResizeHolder);
        mCameraFloat = findViewById(R.id.cameraFloat);
        mRoomCount = findViewById(R.id.room_count);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        roomWidth = size.x;
        roomHeight = size.y;

        inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        resizeCameraWrapperStep = (int)Utils.getPercent(isPortrait ? roomHeight : roomWidth, 3);
        cameraWrapperSizeInit = (int)Utils.getPercent(isPortrait ? roomHeight : roomWidth, 40);

        mWrapperCamera.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Redraws only when the bounds really changed, so a relayout with the same bounds,
                // such as one set off by redrawVideoView resizing the child video view, does not
                // redraw again.
                if (right != oldRight || bottom != oldBottom || left != oldLeft || top != oldTop) {
                    redrawVideoView();
                }
            }
        });

        App.log("Room size: %dx%d, camera wrapper size: %d", roomWidth, roomHeight, cameraWrapperSizeInit);

        mCameraFloat.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                videoViewFloatingToggle();
            }
        });

        if (mCameraResizeHolder != null) {
            // Holding the resize handle keeps the float buttons shown, and each onResize delta is
            // truncated to int and applied by resizeVideoView as a width and height change.
            mCameraResizeHolder.setOnTouchListener(new OnTouchListener() {
                {
                    step = 1;
                }

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            hideShowCameraFloatButtons(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            hideShowCameraFloatButtons(false);
                            break;
                    }

                    return super.onTouch(view, event);
                }

                @Override
                void onResize(float x, float y) {
                    App.log("resize: %sx%s", x, y);
                    resizeVideoView((int)x, (int)y);
                }
            });
        }

        if (mWrapperCameraFloat != null) {
            mWrapperCameraFloat.setOnTouchListener(new View.OnTouchListener() {
                float dX;
                float dY;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            hideShowCameraFloatButtons(true);
                            // Offset between the box and the raw finger point, so during a move
                            // the box keeps the same spot under the finger instead of jumping its
                            // corner there.
                            dX = mWrapperCameraFloat.getX() - event.getRawX();
                            dY = mWrapperCameraFloat.getY() - event.getRawY();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // Outside floating mode a move neither drags nor is consumed.
                            if (!videoFloatingMode) {return videoFloatingMode;}
                            float x = event.getRawX() + dX;
                            float y = event.getRawY() + dY;
                            App.log("%sx%s", x, y);

                            // Clamps to the room. With roomWidth 1080 and a 540-wide box, x = 600
                            // would end at 1140, so x becomes 540 and the right edge sits on the
                            // screen edge.
                            if (x < 0) x = 0;
                            if (y < 0) y = 0;
                            if (x + mWrapperCameraFloat.getWidth() >= roomWidth) { x = roomWidth - mWrapperCameraFloat.getWidth(); }
                            if (y + mWrapperCameraFloat.getHeight() >= roomHeight) { y = roomHeight - mWrapperCameraFloat.getHeight(); }

                            // A zero-duration animation places the box at once.
                            mWrapperCameraFloat.animate()
                                    .x(x)
                                    .y(y)
                                    .setDuration(0)
                                    .start();

                            break;

                        case MotionEvent.ACTION_UP:
                            hideShowCameraFloatButtons(false);
                            break;

                        default:
                            break;
                    }

                    // Consumes the gesture only in floating mode, so the view's own touch handling
                    // runs otherwise.
                    return videoFloatingMode;
                }
            });

            // Hook, empty here, called once the drag listener is set and again after each mode
            // change.
            cameraWrapperEvents();
        }

        if (mWrapperCamera != null) {
            mWrapperCamera.setOnTouchListener(new OnTouchListener() {
                @Override
                void onResizeXY(final boolean isTop) {
                    if (isTop) {
                        resizeCameraWarpper(-resizeCameraWrapperStep);
                    } else { resizeCameraWarpper(resizeCameraWrapperStep); }
                }

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            hideShowCameraFloatButtons(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            hideShowCameraFloatButtons(false);
                            break;
                    }

                    // While the video floats, the docked area is not resized: the base handler is
                    // skipped and the touch is not consumed.
                    if (videoFloatingMode) {
                        return false;
                    } else { return super.onTouch(view, event); }
                }
            });
        }

        findViewById(R.id.closeStream).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the main screen and finishes this one, so back does not return to the
                // room.
                start(MainActivity.class);
                finish();
            }
        });


        if (chatUrl != null && !chatUrl.isEmpty()) {
            mWwwChat.load(chatUrl);
        }

        mWwwChat.onWs("updateRoom", new Www.WSMess() {
            @Override
            public void mess(final JSONObject data) {
                // optString yields an empty string when count is absent, so the counter is then
                // blanked.
                final String mCount = data.optString("count");
                if (mRoomCount != null) {

                    // Set through runOnUiThread so the view changes on the UI thread, whichever
                    // thread delivers the message.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRoomCount.setText(mCount);
                        }
                    });

                }
            }
        });

        // The chat tells that a message was sent: the keyboard closes.
        mWwwChat.onJs("chatMessSended", new Www.JSMess() {
            @Override
            public void mess(JSONObject data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeKeyboard();
                    }
                });
            }
        });

        // Applies the initial camera-area size once everything is wired.
        layoutRefresh();
    }



    protected void closeKeyboard() {
        App.log("closeKeyboard");
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        View focus = getCurrentFocus();
        if (focus != null)
            inputManager.hideSoftInputFromWindow(focus.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Showing cancels any pending fade and restores full opacity at once. Hiding schedules a 3000
     * ms fade that starts timeoutHideControls ms later. The resize holder follows only in floating
     * mode. Only alpha changes, so faded buttons keep VISIBLE and still take clicks.
     */
    protected void hideShowCameraFloatButtons(boolean show) {
        App.log("hideShowCameraFloatButtons: " + show);
        if (show) {
            mCameraFloat.setVisibility(View.VISIBLE);
            // A zero-duration alpha animation replaces any fade already running.
            mCameraFloat.animate().alpha(1).setDuration(0);
            if (videoFloatingMode) {
                mCameraResizeHolder.setVisibility(View.VISIBLE);
                mCameraResizeHolder.animate().alpha(1).setDuration(0);
            }
            if (cameraFloatButtonsTimer != null) { cameraFloatButtonsTimer.cancel(); }
        } else {
            // Timer threads must not touch views, so the fade is posted back with runOnUiThread.
            cameraFloatButtonsTimer = Utils.timeout( new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCameraFloat.animate().alpha(0).setDuration(3000);
                            if (videoFloatingMode) { mCameraResizeHolder.animate().alpha(0).setDuration(3000); }
                        }
                    });
                }
            }, timeoutHideControls);
        }
    }

    /**
     * Adds x and y to the floating box's width and height. Growth stops once the new size reaches
     * the getPercent 90 limit on an axis, and shrinking stops at the 20 limit. A block on either
     * axis drops the whole change. With a width limit of 900, width 880 and x = 30 give 910, so
     * nothing changes. It expects pixel sizes, which videoViewFloatingToggle sets on entering
     * floating mode.
     */
    protected void resizeVideoView(int x, int y) {
        ViewGroup.LayoutParams params = mWrapperCameraFloat.getLayoutParams();

        int newW = params.width + x;
        int newH = params.height + y;
        App.log("resizeVideoView: %s, %s", x, y);
        boolean maxW = false, maxH = false, minW = false, minH = false;

        maxW = newW >= (int)Math.floor(Utils.getPercent(roomWidth, 90));
        maxH = newH >= (int)Math.floor(Utils.getPercent(roomHeight, 90));
        minW = newW <= (int)Math.floor(Utils.getPercent(roomWidth, 20));
        minH = newH <= (int)Math.floor(Utils.getPercent(roomHeight, 20));

        if (maxW && x > 0) { return; }
        if (maxH && y > 0) { return; }
        if (minW && x < 0) { return; }
        if (minH && y < 0) { return; }

        params.width = newW;
        params.height = newH;
        mWrapperCameraFloat.setLayoutParams(params);
        // Redrawn directly because the layout listener watches only mWrapperCamera, not the
        // floating box.
        redrawVideoView();
    }

    /**
     * Moves the docked area's main-axis size by indent pixels and accepts only results strictly
     * between the getPercent 20 and 80 limits of that axis. With limits 384 and 1536, height 1530
     * and step 58 give 1588, which is refused. In portrait, growth is also refused once the video
     * view already spans roomWidth.
     */
    protected void resizeCameraWarpper(int indent) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)(mWrapperCamera.getLayoutParams());
        int maxVal, minVal, newVal;

        if (isPortrait) {
            newVal = params.height + indent;
            minVal = (int)(Utils.getPercent(roomHeight, 20));
            maxVal = (int)(Utils.getPercent(roomHeight, 80));

            App.log("resizeCameraWarpper: new_height: %s, min_height %s, max_height: %s, step: %s, roomWidth: %s", newVal, minVal, maxVal, indent, roomWidth);

            if (newVal <= minVal || newVal >= maxVal) { return; }
            if (getVideoView().getWidth() == roomWidth && indent > 0) { return; }

            params.height = newVal;

        } else {
            newVal = params.width + indent;
            minVal = (int)(Utils.getPercent(roomWidth, 20));
            maxVal = (int)(Utils.getPercent(roomWidth, 80));

            if (newVal <= minVal || newVal >= maxVal) { return; }

            params.width = newVal;

        }

        // The new params relayout the wrapper, and its layout listener then refits the video.
        mWrapperCamera.setLayoutParams(params);
    }

    /**
     * Empty hook.
     */
    protected void chatFill(boolean full) {}

    /**
     * Entering floating mode moves mWrapperCameraFloat into the root layout at half-room width,
     * with its height from getVideoCoef, centres it, lets the docked area wrap its content and
     * shows the resize holder. Leaving puts the box back as the first child of mWrapperCamera and
     * restores the docked size.
     */
    protected void videoViewFloatingToggle() {

        ConstraintLayout.LayoutParams params_wrapperCameraFloat;
        ConstraintLayout.LayoutParams params_wrapperCamera = (ConstraintLayout.LayoutParams) mWrapperCamera.getLayoutParams();
        final int mWpFloatW;
        final int mWpFloatH;
        final float mWpFloatX;
        final float mWpFloatY;

        if (!videoFloatingMode) {
            ((ViewGroup)mWrapperCameraFloat.getParent()).removeView(mWrapperCameraFloat);
            mRootView.addView(mWrapperCameraFloat);


            mWpFloatW = (int)Utils.getPercent(roomWidth, 50);
            mWpFloatH = (int)Math.floor(mWpFloatW / getVideoCoef());
            // Centres the box. On a 1080x1920 room a 540x540 box lands at x 270, y 690.
            mWpFloatX = roomWidth / 2.0f - mWpFloatW / 2.0f;
            mWpFloatY = roomHeight / 2.0f - mWpFloatH / 2.0f;

            params_wrapperCameraFloat = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT
            );

            params_wrapperCameraFloat.width = mWpFloatW;
            params_wrapperCameraFloat.height = mWpFloatH;


            mWrapperCameraFloat.setLayoutParams(params_wrapperCameraFloat);

            Utils.timeout( new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWrapperCameraFloat.setX(mWpFloatX);
                            mWrapperCameraFloat.setY(mWpFloatY);
                        }
                    });
                }
            }, 1);

            App.log("floating size: %sx%s, x: %s, y: %s, coef: %s", mWpFloatW, mWpFloatH, mWpFloatX, mWpFloatY, getVideoCoef());

            // The docked area shrinks to its content along its main axis while the video is away.
            if (isPortrait) {
                params_wrapperCamera.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            } else {
                params_wrapperCamera.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            }

            mWrapperCamera.setLayoutParams(params_wrapperCamera);

            mCameraResizeHolder.setVisibility(View.VISIBLE);
            cameraWrapperEvents();

            videoFloatingMode = true;
        } else {
            mRootView.removeView(mWrapperCameraFloat);
            ((ViewGroup)mWrapperCamera).addView(mWrapperCameraFloat, 0);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );

            if (!STREAM_MODE) {
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            }

            mWrapperCameraFloat.setLayoutParams(params);
            mWrapperCameraFloat.setX(0);
            mWrapperCameraFloat.setY(0);

            if (isPortrait) {
                // A zero size in a ConstraintLayout means match constraints, so the area regains
                // its initial height and spans its constraints across.
                params_wrapperCamera.height = cameraWrapperSizeInit;
                params_wrapperCamera.width = 0;
            } else {
                params_wrapperCamera.width = cameraWrapperSizeInit;
                params_wrapperCamera.height = 0;
            }

            mWrapperCamera.setLayoutParams(params_wrapperCamera);

            mCameraResizeHolder.setVisibility(View.GONE);
            cameraWrapperEvents();

            // The flag flips before redrawVideoView so the redraw uses the wrapper of the new
            // mode.
            videoFloatingMode = false;
        }

        redrawVideoView();
    }

    /**
     * Fits the video inside the current wrapper, keeping getVideoCoef as width over height. It
     * tries full width first; if that is too tall, it uses full height and takes width from the
     * ratio. Coef 1.0 in a 1080x600 wrapper gives height 1080, too tall, so 600x600. Coef 2.0 in
     * 1000x800 gives 1000x500.
     */
    protected void redrawVideoView() {
        ViewGroup.LayoutParams playerLayout;
        View wrapper;

        float coef = getVideoCoef();

        playerLayout = getVideoView().getLayoutParams();

        int containerWidth;
        int containerHeight;

        wrapper = !videoFloatingMode ? mWrapperCamera : mWrapperCameraFloat;

        containerWidth = wrapper.getWidth();
        containerHeight = wrapper.getHeight();

        // A wrapper not yet laid out has height 0, and no video size is set then.
        if (containerHeight == 0) { return; }

        int h = Math.round(containerWidth / coef);
        int w = containerWidth;
        if (h > containerHeight) {
            h = containerHeight;
            w = Math.round(h * coef);
        }

        // Rounding can push a side just past the container, so both sides are clamped.
        if (w > containerWidth) { w = containerWidth; }
        if (h > containerHeight) { h = containerHeight; }

        playerLayout.width = w;
        playerLayout.height = h;
        getVideoView().setLayoutParams(playerLayout);

        // getWidth and getHeight still show the size from before the new params are laid out.
        App.log("set dimensions: coef: %f, container: %dx%d, video: %dx%d", coef, containerWidth, containerHeight, getVideoView().getWidth(), getVideoView().getHeight());
    }

    /**
     * Empty hook, called after the drag listener is set and after each floating-mode change.
     */
    protected void cameraWrapperEvents() {}

    /**
     * Sets the docked area's main-axis size to cameraWrapperSizeInit for the current orientation.
     * The other axis keeps its layout value.
     */
    protected void layoutRefresh() {
        App.log("orientationRefresh: "+(isPortrait ? "portrait" : "landcape"));
        ConstraintLayout.LayoutParams paramsChat = (ConstraintLayout.LayoutParams)mWrapperChat.getLayoutParams();
        ConstraintLayout.LayoutParams paramsCamera = (ConstraintLayout.LayoutParams)mWrapperCamera.getLayoutParams();
        if (isPortrait) {
            paramsCamera.height = cameraWrapperSizeInit;
        } else {
            paramsCamera.width = cameraWrapperSizeInit;
        }
        mWrapperCamera.setLayoutParams(paramsCamera);
        mWrapperChat.setLayoutParams(paramsChat);

        App.log("orientationRefreshed");
    }
}
