package com.callenor.live;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import site.SiteServer;

/** The site stand-in for each test, with App pointed at it, and the page's part played through Www's bridge. */
class Site extends ExternalResource {
    SiteServer server;

    @Override
    protected void before() throws Exception {
        server = SiteServer.start();
        App.settings.proto = "http";
        App.settings.domain = server.host();
        App.settings.port = String.valueOf(server.port());
        App.settings.uri = server.uri();
    }

    @Override
    protected void after() {
        try {
            server.stop();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A publisher goes live on the room, as StreamActivity's would; closing the socket ends it. */
    static Socket publish(final SiteServer site, final String alias) throws Exception {
        Socket socket = new Socket(site.host(), site.mediaPort());
        socket.getOutputStream().write(("publish /live/" + alias + " 640x360\n").getBytes(StandardCharsets.UTF_8));
        idleUntil(() -> site.live(alias));
        return socket;
    }

    /** Runs the main looper until the condition holds, as replies arrive from other threads. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The page that www last loaded starts, then sends a message to the app. */
    static void page(Www www, String name, JSONObject data) {
        WebView web = (WebView) www.getChildAt(0);
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        ((Www.JSHandler) shadowOf(web).getJavascriptInterface("LvMobileAppInterface")).receiver(name, data.toString());
    }
}
