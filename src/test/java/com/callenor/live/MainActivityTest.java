/*
 * Drives MainActivity under Robolectric against the server of the Site rule. Each test builds an
 * activity with launch(), passes named page calls with JSON data through Site.page, and checks
 * App.session, the intents started, the drawer and toolbar, dialogs and the URL loaded into the
 * Www view. A test may call launch() several times; each call replaces activity and www, so later
 * checks see only the newest activity. The helpers read the Www's first child WebView, take the
 * next started intent, and give the latest dialog's message only while it shows.
 */
package com.callenor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final Site site = new Site();
    MainActivity activity;
    Www www;

    @Before
    public void setUp() throws Exception {
        // createdCount is static and the stream-on-launch test depends on whether this is the
        // first creation, so every test begins from 0.
        MainActivity.createdCount = 0;
    }

    void launch() {
        // setup() runs the whole start-up lifecycle, so the page load and the cookies happen
        // before the checks.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        www = activity.findViewById(R.id.streamsWww);
    }

    String pageUrl(Www view) {
        // Www's first child must be the WebView, or the cast fails.
        return shadowOf((WebView) view.getChildAt(0)).getLastLoadedUrl();
    }

    Intent started() {
        // Each call takes the next intent off the queue, and null means nothing was started;
        // several checks rely on that null.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null while no dialog shows; getLatestDialog itself returns null if no dialog was ever
        // created, and this line would then throw.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    @Test
    public void launchShowsToolbarDrawerAndStreamsPageWithCookies() {
        launch();
        // The agent string is the failure message, so a mismatch prints the whole value.
        assertTrue(App.USER_AGENT, App.USER_AGENT.startsWith("Android app: " + App.DEVICE_ARCH + "/" + App.DEVICE_ABI));
        assertTrue(App.USER_AGENT.endsWith("app ver: " + App.APP_VERSION));
        assertTrue(App.APP_VERSION.startsWith("1.0, "));
        assertNotNull((Toolbar) activity.findViewById(R.id.toolbar));
        assertNotNull((DrawerLayout) activity.findViewById(R.id.drawer_layout));
        assertEquals(site.server.uri() + "/streams", pageUrl(www));
        String cookies = CookieManager.getInstance().getCookie(site.server.uri());
        // Launch must have set both the app-version cookie and a callenor cookie for the server's
        // address.
        assertTrue(cookies, cookies.contains("mobileApp=1.0"));
        assertTrue(cookies, cookies.contains("callenor="));
    }

    @Test
    public void pageSetsAndClearsTheSessionFromItsOwnOriginOnly() throws Exception {
        launch();
        final boolean[] ran = {false};
        www.onSession(new Event() {
            @Override
            void run() {
                ran[0] = true;
            }
        });
        // setSession with anna's user object must fill the session id and token and run the
        // callback registered through onSession.
        Site.page(www, "setSession", site.server.user("anna"));
        assertEquals("session-anna", App.session.id);
        assertEquals("token-anna", App.session.token);
        assertTrue(ran[0]);

        App.session.user = site.server.user("anna");
        // logout empties id and token to empty strings rather than null, and sets the user to
        // null.
        Site.page(www, "logout", new JSONObject());
        assertEquals("", App.session.id);
        assertEquals("", App.session.token);
        assertNull(App.session.user);

        // Once the view shows another origin, the same setSession call is ignored, so the id stays
        // the empty string that logout left.
        www.load("https://elsewhere.example/");
        Site.page(www, "setSession", site.server.user("anna"));
        assertEquals("", App.session.id);
    }

    @Test
    public void pageUserShowsStartButtonNicknameAndAvatar() throws Exception {
        launch();
        // The user call stores the user, shows the start button, hides the login button and shows
        // the nickname from the user object.
        Site.page(www, "user", site.server.user("anna"));
        assertEquals("anna", App.session.user.optString("login"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startStream).getVisibility());
        assertEquals(View.GONE, activity.header.findViewById(R.id.buttonLogin).getVisibility());
        assertEquals("Анна", ((TextView) activity.header.findViewById(R.id.userNickName)).getText().toString());
        final ImageView avatar = activity.header.findViewById(R.id.userAvatar);
        // The avatar arrives later than the user call, so the test waits until the ImageView holds
        // a bitmap.
        Site.idleUntil(() -> avatar.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void streamClickOpensPlayerForRtmpAndBrowserOtherwise() throws Exception {
        launch();
        // For type rtmp the player opens, with chatUrl taken from urlEmbed and roomAlias from
        // alias.
        Site.page(www, "streamClick", new JSONObject().put("type", "rtmp").put("alias", "anna")
                .put("urlEmbed", "/chat/anna").put("url", "/anna"));
        Intent player = started();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("/chat/anna", player.getStringExtra("chatUrl"));
        assertEquals("anna", player.getStringExtra("roomAlias"));

        launch();
        // Any other type opens the url in an external viewer through ACTION_VIEW.
        Site.page(www, "streamClick", new JSONObject().put("type", "hls").put("url", "https://video.example/anna"));
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://video.example/anna", browser.getDataString());
    }

    @Test
    public void startStreamFollowsTheUserAndRoom() throws Exception {
        launch();
        Site.page(www, "user", site.server.user("anna"));
        // For anna the button starts StreamActivity with her room's chat path and alias.
        activity.findViewById(R.id.startStream).performClick();
        Intent stream = started();
        assertEquals(StreamActivity.class.getName(), stream.getComponent().getClassName());
        assertEquals("/chat/anna", stream.getStringExtra("chatUrl"));
        assertEquals("anna", stream.getStringExtra("roomAlias"));

        launch();
        Site.page(www, "user", site.server.user("boris"));
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.startStream, 0);
        assertEquals(site.server.uri() + "/start", pageUrl(www));
        assertNull(started());

        launch();
        Site.page(www, "user", site.server.user("boris"));
        // streamStart comes from a background thread: the page URL is unchanged until the main
        // looper runs, so the /start load is posted to the main thread.
        Thread bridge = new Thread(() -> Site.page(www, "streamStart", new JSONObject()));
        bridge.start();
        bridge.join();
        assertEquals(site.server.uri() + "/streams", pageUrl(www));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(site.server.uri() + "/start", pageUrl(www));

        launch();
        App.session.user = null;
        // With no user, streamStart starts MainActivity afresh and finishes this one.
        Site.page(www, "streamStart", new JSONObject());
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void streamOnLaunchStartsTheStreamOnFirstCreation() throws Exception {
        // Saved before launching, so the first creation reads it when the user call arrives.
        AppSettings settings = new AppSettings();
        settings.streamOnLaunch = true;
        settings.save();
        launch();
        Site.page(www, "user", site.server.user("anna"));
        assertEquals(StreamActivity.class.getName(), started().getComponent().getClassName());

        // The second launch in the same test is no longer the first creation, so the same user
        // call starts nothing.
        launch();
        Site.page(www, "user", site.server.user("anna"));
        assertNull(started());
    }

    @Test
    public void reportSendsTheLogAndShowsTheResult() throws Exception {
        launch();
        // The report item sends the log to the server, which must receive exactly one report
        // containing the creation entry, and the thanks dialog must show.
        shadowOf(activity).clickMenuItem(R.id.action_report);
        Site.idleUntil(() -> "Спасибо :-)".equals(dialogText()));
        assertEquals(1, site.server.reports.size());
        assertTrue(site.server.reports.get(0).contains("Application create"));

        // Port 0 picks a free port, and leaving the try closes the socket before the report, so
        // the second report meets a port with nothing listening and must show the network error
        // text.
        try (ServerSocket closed = new ServerSocket(0)) {
            App.settings.uri = "http://127.0.0.1:" + closed.getLocalPort();
        }
        shadowOf(activity).clickMenuItem(R.id.action_report);
        Site.idleUntil(() -> dialogText() != null && dialogText().startsWith("Ошибка отправки отчета: Ошибка сети"));
    }

    @Test
    public void versionItemShowsTheAppAndExitEndsTheTask() {
        launch();
        // The version title is read only after the main looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(App.APP_VERSION, activity.toolbar.getMenu().findItem(R.id.appVer).getTitle());
        shadowOf(activity).clickMenuItem(R.id.appVer);
        // The version item's dialog shows the app name, and the exit item finishes the activity.
        assertEquals(App.APP_NAME, dialogText());
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoUploadGivesThePageTheCameraPhotoScaledOrTheGalleryPick() throws Exception {
        launch();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Registering a camera activity makes the capture intent resolvable, so the chooser can
        // offer it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        final Uri[][] result = new Uri[1][];
        // The page's callback keeps the array it receives; null means the pick was cancelled.
        ValueCallback<Uri[]> page = value -> result[0] = value;
        WebView web = (WebView) www.getChildAt(0);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, null);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(activity.mCameraPhotoUri, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals("com.callenor.live.provider", activity.mCameraPhotoUri.getAuthority());
        // the camera's photo, as MediaStore reads it
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(new File(activity.mCameraPhotoPath)), 1500, 600);
        // RESULT_OK with no data means the camera was used, so the page gets the photo's uri and
        // the file is rewritten scaled: 1500x600 becomes 1000x400, the same 5:2 ratio.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(activity.mCameraPhotoUri, result[0][0]);
        Bitmap photo = BitmapFactory.decodeFile(activity.mCameraPhotoPath);
        assertEquals(1000, photo.getWidth());
        assertEquals(400, photo.getHeight());

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, null);
        chooser = started();
        // A result carrying data hands the page that uri instead of the camera's.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertEquals(Uri.parse("content://media/7"), result[0][0]);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, null);
        // A cancelled result hands the page null.
        shadowOf(activity).receiveResult(started(), Activity.RESULT_CANCELED, null);
        assertNull(result[0]);
    }
}
