/*
 * Drives PlayerActivity under Robolectric with rooms on the Site rule's server. While a socket
 * from Site.publish is open its room plays, and closing it makes the player stop. watch() builds
 * the activity for a room alias and waits for a given PLAYER_STATE. page() sends chat-page
 * messages, and touch() dispatches a touch and runs the main looper. The tests cover play, stop,
 * error and retries, room updates, the viewer count, the keyboard, and the floating and docked
 * video.
 */
package com.callenor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;

import java.net.Socket;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Rule
    public final Site site = new Site();
    ActivityController<PlayerActivity> controller;
    PlayerActivity activity;

    void watch(String alias, int state) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("roomAlias", alias).putExtra("chatUrl", "/chat/" + alias);
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
        Site.idleUntil(() -> activity.PLAYER_STATE == state);
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void page(String mess, JSONObject response) throws Exception {
        // The chat page's wsMessage call carries the message name in mess and its data in
        // response.
        Site.page(activity.mWwwChat, "wsMessage", new JSONObject().put("mess", mess).put("response", response));
    }

    JSONObject update(String type, String alias) throws Exception {
        // Builds a stream update: the event type plus the alias of the room it concerns.
        return new JSONObject().put("type", type).put("room", new JSONObject().put("alias", alias));
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Running the main looper after each touch lets posted updates from the listeners finish
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void watchPlaysALiveRoomStopsOnAQuietOneAndAlertsOnError() throws Exception {
        // The try closes the publishing socket at its end, so the next watch of anna sees a quiet
        // room.
        try (Socket publisher = Site.publish(site.server, "anna")) {
            watch("anna", PlayerActivity.STATE_PLAY);
            assertEquals(site.server.uri() + "/chat/anna", shadowOf((WebView) activity.mWwwChat.getChildAt(0)).getLastLoadedUrl());
            assertTrue(shown(R.id.player_rec));
            assertTrue(shown(R.id.player_stop));
            // getVideoCoef is width over height: 640/360, about 1.778, within 0.001.
            assertEquals(640f / 360, activity.getVideoCoef(), 0.001f);
        }
        watch("anna", PlayerActivity.STATE_STOP);
        assertTrue(shown(R.id.stopPlay));

        // An unknown room gives ERROR with an error dialog, the error view and the start button
        // shown, and the loader hidden.
        watch("nobody", PlayerActivity.STATE_ERROR);
        assertEquals("Ошибка воспроизведения: \"Комната не найдена: nobody\"", MainActivityTest.dialogText());
        assertTrue(shown(R.id.errorPlayer) && shown(R.id.player_start));
        assertFalse(shown(R.id.streamLoader));
    }

    @Test
    public void stopAbortsAndStopsStartRequestsAgain() throws Exception {
        try (Socket publisher = Site.publish(site.server, "anna")) {
            watch("anna", PlayerActivity.STATE_PLAY);
            activity.findViewById(R.id.player_stop).performClick();
            // Stop changes the state at once, without waiting for the main looper.
            assertEquals(PlayerActivity.STATE_STOP, activity.PLAYER_STATE);
            assertTrue(shown(R.id.player_start));

            activity.findViewById(R.id.player_start).performClick();
            // The request from this start is stopped before it answers, and after 300 ms and a
            // looper run the state must still be STOP.
            activity.findViewById(R.id.player_stop).performClick();
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(PlayerActivity.STATE_STOP, activity.PLAYER_STATE);

            activity.findViewById(R.id.player_start).performClick();
            Site.idleUntil(() -> activity.PLAYER_STATE == PlayerActivity.STATE_PLAY);
        }
    }

    @Test
    public void chatPageStreamUpdatesForThisRoomOnly() throws Exception {
        watch("anna", PlayerActivity.STATE_STOP);
        try (Socket publisher = Site.publish(site.server, "anna")) {
            // Updates for another room are ignored: the state stays STOP and the connection is
            // kept.
            page("streamsUpdate", update("publish", "boris"));
            page("streamsUpdate", update("stop", "boris"));
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(PlayerActivity.STATE_STOP, activity.PLAYER_STATE);
            assertNotNull(activity.connection);

            page("streamsUpdate", update("publish", "anna"));
            Site.idleUntil(() -> activity.PLAYER_STATE == PlayerActivity.STATE_PLAY);
            page("streamsUpdate", update("stop", "anna"));
            // A stop update for this room clears the connection at once.
            assertNull(activity.connection);
        }
    }

    /** The room's stream ends, and playing its cached address again fails. */
    void playUntilError() throws Exception {
        // Playing, then closing the publisher, gives STOP; restarting the activity then tries
        // again and must end in ERROR.
        Socket publisher = Site.publish(site.server, "anna");
        watch("anna", PlayerActivity.STATE_PLAY);
        publisher.close();
        Site.idleUntil(() -> activity.PLAYER_STATE == PlayerActivity.STATE_STOP);

        controller.pause().stop().start();
        Site.idleUntil(() -> activity.PLAYER_STATE == PlayerActivity.STATE_ERROR);
    }

    @Test
    public void playerErrorRetriesUntilPlayingAndTheStreamsEndStops() throws Exception {
        playUntilError();
        assertTrue(shown(R.id.errorPlayer));
        try (Socket again = Site.publish(site.server, "anna")) {
            long error = System.currentTimeMillis();
            Site.idleUntil(() -> activity.PLAYER_STATE == PlayerActivity.STATE_PLAY);
            // The retry that finds the room live again comes at least 900 ms after the error.
            assertTrue(System.currentTimeMillis() - error >= 900);
        }
    }

    @Test
    public void closingInErrorEndsTheRetries() throws Exception {
        playUntilError();
        // The request object is kept to show below that no new one replaces it.
        Api request = activity.apiStreamLoad;
        try (Socket again = Site.publish(site.server, "anna")) {
            activity.findViewById(R.id.closeStream).performClick();
            controller.pause().stop().destroy();
            // 1500 ms is longer than the retry gap shown above, yet after closing and destroying
            // the state stays ERROR and the request object is unchanged.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(PlayerActivity.STATE_ERROR, activity.PLAYER_STATE);
            assertSame(request, activity.apiStreamLoad);
        }
    }

    @Test
    public void chatPageSetsTheViewerCountAndSentMessageClosesTheKeyboard() throws Exception {
        watch("anna", PlayerActivity.STATE_STOP);
        // updateRoom's count becomes the text of the room count button.
        page("updateRoom", new JSONObject().put("count", "7"));
        assertEquals("7", ((Button) activity.findViewById(R.id.room_count)).getText().toString());

        View chat = activity.mWwwChat;
        shadowOf(activity).setCurrentFocus(chat);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(chat, 0);
        // With the chat focused and the keyboard shown, chatMessSended must hide the keyboard once
        // the main looper runs.
        Site.page(activity.mWwwChat, "chatMessSended", new JSONObject());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void videoFloatsMovesResizesAndDocks() throws Exception {
        try (Socket publisher = Site.publish(site.server, "anna")) {
            watch("anna", PlayerActivity.STATE_PLAY);
            // Shortened to 50 ms so the controls hide quickly in the wait below.
            activity.timeoutHideControls = 50;
            View video = activity.mWrapperCameraFloat;
            // Floating moves the video into wrapperRoom at 160x90, and it must come to rest at
            // (80,190).
            activity.mCameraFloat.performClick();
            assertSame(activity.wrapperRoom, video.getParent());
            assertEquals(160, video.getLayoutParams().width);
            assertEquals(90, video.getLayoutParams().height);
            Site.idleUntil(() -> video.getX() == 80 && video.getY() == 190);

            touch(video, MotionEvent.ACTION_DOWN, 100, 200);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.controlsPlayer).getVisibility());
            // The drag is 300 right and 50 down: y follows to 240, while x ends at 160 rather than
            // 380.
            touch(video, MotionEvent.ACTION_MOVE, 400, 250);
            assertEquals(160, video.getX(), 0);
            assertEquals(240, video.getY(), 0);
            touch(video, MotionEvent.ACTION_UP, 400, 250);
            // After the finger lifts, the controls hide again once the timeout passes.
            Site.idleUntil(() -> activity.findViewById(R.id.controlsPlayer).getVisibility() == View.GONE);

            View holder = activity.mCameraResizeHolder;
            touch(holder, MotionEvent.ACTION_DOWN, 0, 0);
            touch(holder, MotionEvent.ACTION_MOVE, 3, 3);
            // Two moves of 3 each way grow the video by 6 in both sizes, 160x90 to 166x96.
            touch(holder, MotionEvent.ACTION_MOVE, 6, 6);
            assertEquals(166, video.getLayoutParams().width);
            assertEquals(96, video.getLayoutParams().height);
            touch(holder, MotionEvent.ACTION_MOVE, 200, 6);
            touch(holder, MotionEvent.ACTION_MOVE, -200, 6);
            // Moves of 200 and then -200 sideways leave the width at 166.
            assertEquals(166, video.getLayoutParams().width);

            activity.mCameraFloat.performClick();
            assertSame(video, ((ViewGroup) activity.mWrapperCamera).getChildAt(0));
            ConstraintLayout.LayoutParams docked = (ConstraintLayout.LayoutParams) activity.mWrapperCamera.getLayoutParams();
            // Docking moves the video back into mWrapperCamera, whose height must be 188.
            assertEquals(188, docked.height);

            View camera = activity.mWrapperCamera;
            touch(camera, MotionEvent.ACTION_DOWN, 100, 100);
            touch(camera, MotionEvent.ACTION_MOVE, 100, 120);
            assertEquals(188, docked.height);
            touch(camera, MotionEvent.ACTION_MOVE, 100, 100);
            // Dragging 20 up from 120 to 100 shrinks the docked height by 14, and moving down 20
            // restores it; moving down from the start does not raise it above 188.
            assertEquals(188 - 14, docked.height);
            touch(camera, MotionEvent.ACTION_MOVE, 100, 120);
            assertEquals(188, docked.height);
            docked.height = 100;
            touch(camera, MotionEvent.ACTION_MOVE, 100, 100);
            // With the height set to 100, an upward drag leaves it at 100.
            assertEquals(100, docked.height);
        }
    }

    @Test
    public void closeReturnsToTheStreams() throws Exception {
        watch("anna", PlayerActivity.STATE_STOP);
        activity.findViewById(R.id.closeStream).performClick();
        // Close starts MainActivity and finishes the player.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
