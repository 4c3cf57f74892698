/*
 * Checks that Api requests carry the session from App.session. Without a session the
 * streamerConnection call ends in the site's error message; with anna's id and token it returns an
 * rtmp address on the server's host, ending in /live/anna.
 */
package com.callenor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    @Rule
    public final Site site = new Site();
    /**
     * A one-element array, so the anonymous callbacks can store the answer; null means no answer
     * yet.
     */
    final String[] reply = new String[1];

    void streamerConnection() throws InterruptedException {
        // Cleared first, so the wait below waits for this call's answer and not an earlier one.
        reply[0] = null;
        Api api = new Api(Robolectric.setupActivity(SettingsActivity.class));
        api.set("type", "rtmp");
        api.exec("streamerConnection", new Api.ApiResult() {
            @Override
            public void success(JSONObject res) {
                reply[0] = res.optJSONObject("connection").optString("uri");
            }

            @Override
            public void error(String message) {
                reply[0] = "error: " + message;
            }
        });
        Site.idleUntil(() -> reply[0] != null);
        // getLatestDialog must return a dialog here, and it must be closed once either callback
        // has run.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sessionCookieAndTokenGoWithTheRequestAndFailureGivesTheErrors() throws Exception {
        streamerConnection();
        assertEquals("error: \"Войдите на сайт\"", reply[0]);

        App.session.id = "session-anna";
        App.session.token = "token-anna";
        streamerConnection();
        // Everything up to the last colon is compared, so the host must match while any port
        // passes.
        assertEquals("rtmp://" + site.server.host() + ":", reply[0].substring(0, reply[0].lastIndexOf(':') + 1));
        // The path is taken from the first slash after the scheme, which skips host and port.
        assertEquals("/live/anna", reply[0].substring(reply[0].indexOf('/', "rtmp://".length())));
    }
}
