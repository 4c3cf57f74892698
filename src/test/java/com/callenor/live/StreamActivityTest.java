/*
 * Robolectric tests for StreamActivity, the camera and publishing screen, run against the Site
 * rule's local server. Shadow camera 0 faces back and camera 1 faces front. Helpers do several
 * jobs: they grant permissions, save StreamSettings before launch, start the activity with room
 * extras, and read the publisher's private fields by reflection. Work done on other threads is
 * awaited by polling the main looper. The tests follow the screen from the permission request
 * through the session and server lookup, then the publish states, the options dialog, the stats
 * monitor and the orientation-dependent output size. StreamActivity.state is static, so each test
 * checks it only after its own clicks.
 */
package com.callenor.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import com.seu.magicfilter.utils.MagicFilterType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class StreamActivityTest {
    /**
     * The rule starts a new server for each test and points App.settings at it before setUp runs.
     */
    @Rule
    public final Site site = new Site();
    /**
     * Kept so that tests can drive the lifecycle further (pause, stop, start, resume, destroy)
     * after setup.
     */
    ActivityController<StreamActivity> controller;
    StreamActivity activity;

    @Before
    public void setUp() throws Exception {
        // The order matters to the tests: saving camera 1 opens the front camera, where the torch
        // is refused, and cameraChange then moves to camera 0.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    /**
     * Without this, launch() only requests the permissions and opens no camera.
     */
    void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    void launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamActivity.class)
                .putExtra("roomAlias", "anna").putExtra("chatUrl", "/chat/anna");
        // setup() takes the activity through create, start and resume, so the permission request
        // or the camera opening has already happened when this returns.
        controller = Robolectric.buildActivity(StreamActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * Must run before launch() because the screen reads the saved settings as it starts; each call
     * overwrites both resolution and camera id.
     */
    static void save(String resolution, int cameraId) {
        StreamSettings saved = new StreamSettings();
        saved.resolution = resolution;
        saved.cameraId = cameraId;
        saved.save();
    }

    /**
     * The session belongs to "anna", the owner of the launched room, so the server request
     * succeeds. Its reply is handled off the main thread, so this polls until connection is filled
     * in.
     */
    void launchWithSession() throws Exception {
        grant();
        App.session.id = "session-anna";
        App.session.token = "token-anna";
        launch();
        Site.idleUntil(() -> activity.connection != null);
    }

    /**
     * Null whenever no camera is open, as in the denied, released or evicted cases.
     */
    Camera camera() {
        return ((AppCameraView) activity.getVideoView()).getCamera();
    }

    <T> T publisher(String field) {
        // Reads a private field of the activity's mPublisher, such as hdMode or outputWidth. T is
        // inferred at each call, so a wrong type surfaces there as a ClassCastException.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mPublisher"), field);
    }

    /**
     * GONE and INVISIBLE both count as not shown.
     */
    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void idle() {
        // Runs only tasks already posted to the main looper and does not wait for other threads;
        // Site.idleUntil does the waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void asksForCameraAndMicrophoneThenStartsOnGrantOrAlertsOnRefusal() throws Exception {
        // No grant is given here, so the launch only asks: the settings stay null and no camera is
        // open.
        launch();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked);
        assertEquals(activity.REQUEST_CAMERA, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(activity.settings);
        assertNull(camera());

        // One denied entry out of the two is enough for the refusal alert, and the settings still
        // stay null.
        activity.onRequestPermissionsResult(activity.REQUEST_CAMERA, asked,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(MainActivityTest.dialogText().startsWith("Вы запретили доступ к камере и микфрофону"));
        assertNull(activity.settings);

        // Once the grant is real, the same callback opens the camera, loads the server uri plus
        // chatUrl in the chat view, and then fetches the connection.
        grant();
        App.session.id = "session-anna";
        App.session.token = "token-anna";
        activity.onRequestPermissionsResult(activity.REQUEST_CAMERA, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNotNull(camera());
        assertEquals(site.server.uri() + "/chat/anna", shadowOf((WebView) activity.mWwwChat.getChildAt(0)).getLastLoadedUrl());
        Site.idleUntil(() -> activity.connection != null);
    }

    @Test
    public void savedCameraAndSizeAreUsedAndTheButtonsCycleCamerasAndTorch() throws Exception {
        // Camera 1 is the front camera, so the torch click below is expected to alert rather than
        // switch on the flash.
        save("640x480", 1);
        // The flasher shows only when flash is reported; without this feature, as in the next
        // test, it stays hidden.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        grant();
        launch();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(640, camera().getParameters().getPreviewSize().width);
        assertEquals(480, camera().getParameters().getPreviewSize().height);

        ImageButton flasher = activity.findViewById(R.id.flasher);
        assertTrue(shown(R.id.flasher));
        flasher.performClick();
        assertEquals("Фонарик работает только на задней камере", MainActivityTest.dialogText());

        // Switching cameras also saves the new id, which a fresh StreamSettings reads back as 0.
        activity.findViewById(R.id.cameraChange).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0, new StreamSettings().cameraId);
        // Each torch click toggles the flash mode and swaps the icon to the next action: flash_off
        // while the torch is on, flash_on once it is off.
        flasher.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertEquals(R.drawable.flash_off, shadowOf(flasher.getDrawable()).getCreatedFromResId());
        flasher.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        assertEquals(R.drawable.flash_on, shadowOf(flasher.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void emptySizeBecomesTheChosenOneUntilPickedCameraIsReleasedWhileAwayAndAnErrorStopsIt() throws Exception {
        grant();
        launch();
        // Nothing was saved, so the resolution falls back to 300x300, as the StreamSettings
        // parsing does for unusable text.
        assertEquals("300x300", activity.settings.resolution);
        activity.mOptionsStream.performClick();
        idle();
        assertEquals("300x300", activity.settings.resolution);
        assertFalse(shown(R.id.flasher));
        Camera camera = camera();
        // Pausing and stopping releases the camera; starting and resuming must then open a
        // different, unreleased one.
        controller.pause().stop();
        assertTrue(shadowOf(camera).isReleased());
        controller.start().resume();
        camera = camera();
        assertFalse(shadowOf(camera).isReleased());
        ((Camera.ErrorCallback) ReflectionHelpers.getField(camera, "mErrorCallback")).onError(Camera.CAMERA_ERROR_EVICTED, camera);
        // After an eviction error the screen alerts, releases that camera and leaves the view with
        // none.
        assertEquals("Камера была использована другим приложением. Трансляция была остановлена.", MainActivityTest.dialogText());
        assertNull(camera());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void serverRequestWaitsForTheSessionThenEnablesPublishingOrAlerts() throws Exception {
        grant();
        launch();
        assertFalse(activity.mBtnPublish.isEnabled());
        // Site.page plays the chat page starting and sending setSession through the JavaScript
        // bridge. "boris" owns no room, so the server's refusal becomes an alert and publishing
        // stays disabled.
        Site.page(activity.mWwwChat, "setSession", site.server.user("boris"));
        Site.idleUntil(() -> "Ошибка получения сервера: \"У вас нет комнаты\"".equals(MainActivityTest.dialogText()));
        assertFalse(activity.mBtnPublish.isEnabled());

        // The room owner's session yields a connection, which enables publishing in the idle
        // DISCONNECT state with options shown and stats hidden.
        Site.page(activity.mWwwChat, "setSession", site.server.user("anna"));
        Site.idleUntil(() -> activity.connection != null);
        assertTrue(activity.mBtnPublish.isEnabled());
        assertEquals(StreamActivity.STATE_DISCONNECT, StreamActivity.state);
        assertTrue(shown(R.id.optionsStream));
        assertFalse(shown(R.id.fps));
    }

    @Test
    public void publishTogglesThroughConnectingConnectedAndDisconnect() throws Exception {
        launchWithSession();
        // Fast connection selects HD mode on the publisher at the moment the click starts
        // publishing.
        activity.settings.connectionFast = true;
        activity.mBtnPublish.performClick();
        assertEquals(StreamActivity.STATE_CONNECTING, StreamActivity.state);
        assertTrue(this.<Boolean>publisher("hdMode"));
        // While CONNECTING the button animation repeats without end; it is cleared once the
        // CONNECTED state is reached.
        assertEquals(Animation.INFINITE, activity.mBtnPublish.getAnimation().getRepeatCount());
        Site.idleUntil(() -> StreamActivity.state == StreamActivity.STATE_CONNECTED && site.server.live("anna"));
        assertNull(activity.mBtnPublish.getAnimation());
        assertTrue(shown(R.id.fps) && shown(R.id.bitrate) && shown(R.id.rorateWrapper));
        assertFalse(shown(R.id.optionsStream));

        // A click while connected stops the stream, and the server then sees the room go offline.
        activity.mBtnPublish.performClick();
        assertEquals(StreamActivity.STATE_DISCONNECT, StreamActivity.state);
        Site.idleUntil(() -> !site.server.live("anna"));
        assertTrue(shown(R.id.optionsStream));

        activity.settings.connectionFast = false;
        // Without fast connection the publisher is put in smooth mode. The second click comes
        // while still connecting and must also return to DISCONNECT.
        activity.mBtnPublish.performClick();
        assertFalse(this.<Boolean>publisher("hdMode"));
        activity.mBtnPublish.performClick();
        assertEquals(StreamActivity.STATE_DISCONNECT, StreamActivity.state);
    }

    @Test
    public void publishWithoutUriAlertsAndAnRtmpErrorStopsWithAToast() throws Exception {
        launchWithSession();
        // A connection without "uri" makes the click alert; the following click brings the state
        // back to DISCONNECT.
        activity.connection = new JSONObject();
        activity.mBtnPublish.performClick();
        assertEquals("Сервер для трансляции не получен, обновите страницу", MainActivityTest.dialogText());
        activity.mBtnPublish.performClick();
        assertEquals(StreamActivity.STATE_DISCONNECT, StreamActivity.state);

        // Port 0 binds a free port and closing it leaves nothing listening there, so the publish
        // connect is refused. The IO error text is expected as a toast, with the state back at
        // DISCONNECT.
        try (ServerSocket closed = new ServerSocket(0)) {
            activity.connection = new JSONObject().put("uri", "rtmp://127.0.0.1:" + closed.getLocalPort() + "/live/anna");
        }
        activity.mBtnPublish.performClick();
        Site.idleUntil(() -> StreamActivity.state == StreamActivity.STATE_DISCONNECT);
        assertTrue(ShadowToast.showedToast("Connection refused"));
    }

    @Test
    public void monitorShowsBitratesFpsColoursAndPacketsUntilTheScreenCloses() throws Exception {
        launchWithSession();
        activity.mBtnPublish.performClick();
        Site.idleUntil(() -> StreamActivity.state == StreamActivity.STATE_CONNECTED);
        TextView video = activity.mBitrateVideo;
        TextView audio = activity.mBitrateAudio;
        // Until streaming callbacks arrive, both bitrate labels are expected to turn red.
        Site.idleUntil(() -> video.getCurrentTextColor() == Color.RED && audio.getCurrentTextColor() == Color.RED);

        // One video and one audio streaming callback turn both labels white and bring the progress
        // image's rotation to 2.
        activity.onRtmpVideoStreaming();
        activity.onRtmpAudioStreaming();
        assertEquals(Color.WHITE, video.getCurrentTextColor());
        assertEquals(Color.WHITE, audio.getCurrentTextColor());
        assertEquals(2f, activity.imageProgressRotate.getRotation(), 0f);

        // Bitrates show in units of 1024, rounded up: 2500000 / 1024 = 2441.4 gives "2442", and
        // 1025 / 1024 = 1.001 gives "2".
        activity.onRtmpVideoBitrateChanged(2500000);
        activity.onRtmpAudioBitrateChanged(1025);
        assertEquals("2442", video.getText().toString());
        assertEquals("2", audio.getText().toString());

        // Pairs of fps and the tint expected on the progress image: 16 gives green, 11 gives
        // yellow and 10 gives red. The fps value itself is shown as text.
        int[][] fpsColours = {{16, Color.rgb(20, 252, 36)}, {11, Color.rgb(228, 255, 0)}, {10, Color.rgb(255, 0, 0)}};
        for (int[] fpsColour : fpsColours) {
            activity.onRtmpVideoFpsChanged(fpsColour[0]);
            assertEquals(new PorterDuffColorFilter(fpsColour[1], PorterDuff.Mode.SRC_ATOP), activity.imageProgressRotate.getColorFilter());
            assertEquals(String.valueOf(fpsColour[0]), activity.mFps.getText().toString());
        }

        // Stop, then start again, so that the monitor is running when the screen is destroyed.
        activity.mBtnPublish.performClick();
        activity.mBtnPublish.performClick();
        Site.idleUntil(() -> StreamActivity.state == StreamActivity.STATE_CONNECTED);
        controller.pause().stop().destroy();
        idle();
        // After destroy, the label is set white and then more than a second passes. It must stay
        // white, meaning no monitor tick recolours it after the screen closes.
        audio.setTextColor(Color.WHITE);
        Thread.sleep(1100);
        idle();
        assertEquals(Color.WHITE, audio.getCurrentTextColor());
    }

    @Test
    public void optionsDialogSetsSizeFilterIsoAndSavesFastConnection() throws Exception {
        save("640x480", 0);
        grant();
        launch();
        activity.mOptionsStream.performClick();
        idle();
        // A second click on options must not stack another dialog; exactly one fragment is
        // expected.
        activity.mOptionsStream.performClick();
        idle();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        assertEquals(1, fragments.size());
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragments.get(0)).getDialog();

        Spinner sizes = dialog.findViewById(R.id.cameraSizes);
        // The size list preselects the saved 640x480. Position 0 is 320x240, and it applies at
        // once to the settings and to the camera preview.
        assertEquals("640x480", sizes.getSelectedItem());
        sizes.setSelection(0);
        idle();
        assertEquals("320x240", activity.settings.resolution);
        assertEquals(320, camera().getParameters().getPreviewSize().width);

        Spinner filter = dialog.findViewById(R.id.filter);
        assertEquals(MagicFilterType.NONE, filter.getItemAtPosition(0));
        filter.setSelection(3);
        idle();
        // The chosen filter reaches the publisher as soon as the spinner changes, before any
        // button is pressed.
        assertEquals(MagicFilterType.BRANNAN, publisher("filter"));

        ((SeekBar) dialog.findViewById(R.id.isoSeek)).setProgress(800);
        // The ISO seek bar's progress is written as the camera's "iso" parameter, with 800 giving
        // "800".
        assertEquals("800", camera().getParameters().get("iso"));

        dialog.findViewById(R.id.connectionFast).performClick();
        // Cancel leaves fast connection unsaved, although the box was ticked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(new StreamSettings().connectionFast);

        activity.mOptionsStream.performClick();
        idle();
        // The dialog is found by the tag "dialog"; the reopened box still shows the ticked state
        // that was never saved.
        dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertTrue(((CheckBox) dialog.findViewById(R.id.connectionFast)).isChecked());
        camera().getParameters().setPreviewSize(640, 480);
        // OK saves fast connection and keeps 320x240 as both the saved resolution and the preview
        // width.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new StreamSettings().connectionFast);
        assertEquals("320x240", new StreamSettings().resolution);
        assertEquals(320, camera().getParameters().getPreviewSize().width);
    }

    @Test
    public void portraitSwapsTheOutputSizeAndInvertsTheRatio() throws Exception {
        save("640x480", 0);
        grant();
        launch();
        // In portrait the saved 640x480 becomes an output of 480 by 640, and the ratio is 480 /
        // 640 = 0.75.
        assertEquals(480, (int) publisher("outputWidth"));
        assertEquals(640, (int) publisher("outputHeight"));
        assertEquals(0.75f, activity.getVideoCoef(), 0.001f);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeKeepsTheOutputSizeAndRatio() throws Exception {
        save("640x480", 0);
        grant();
        launch();
        // In landscape the output keeps 640 by 480, and the ratio is 640 / 480, about 1.333.
        assertEquals(640, (int) publisher("outputWidth"));
        assertEquals(480, (int) publisher("outputHeight"));
        assertEquals(640f / 480, activity.getVideoCoef(), 0.001f);
    }
}
