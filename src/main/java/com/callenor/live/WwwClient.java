/*
 * A WebView set up for the web app: JavaScript and DOM storage are on, cross access from file URLs
 * is off, and third-party cookies are accepted. load() sends the app version and the session id as
 * cookies for App.settings.uri and turns relative URLs into absolute ones. It then either loads
 * the page or posts the stored form fields with the session token added.
 */
package com.callenor.live;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class WwwClient extends WebView {
    private HashMap<String, String> post;
    private CookieManager cookieManager = null;
    /**
     * Static, so within one process only the first instance clears the cache, unless App.DEBUG is
     * set, in which case every instance does.
     */
    static boolean cacheCleaned = false;

    public WwwClient(Context context) {
        super(context);
        init(null, 0);
    }

    public WwwClient(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public WwwClient(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setAllowFileAccessFromFileURLs(false);
        this.getSettings().setAllowUniversalAccessFromFileURLs(false);
        this.getSettings().setDomStorageEnabled(true);

        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(this, true);

        if (!cacheCleaned || App.DEBUG) {
            this.clearCache(true);
            cacheCleaned = true;
            App.log("cache cleaned");
        }
    }

    private void setCookie(String name, String value) {
        String cookie = name+"="+value+"; path=/";
        cookieManager.setCookie(App.settings.uri, cookie);
        App.log("Set cookies: " + name);
    }

    public void setPost(HashMap<String, String> post) {
        this.post = post;
    }

    public void load(String url) {
        // The cookies are set before the request, so the request already carries them.
        setCookie("mobileApp", App.APP_VERSION_SHORT);
        setCookie(App.session.name, App.session.id);

        HashMap<String, String> additionalHttpHeaders = new HashMap<>();

        // Any URL that App.test does not find starting with "http" gets App.settings.uri put in
        // front of it.
        if (!App.test(url, "^http.+")) {
            url = App.settings.uri + url;
        }

        App.log("Load www: url " + url);

        // Once setPost has been called, every later load posts the same map, and that map also
        // gains the _token entry.
        if (post == null) {
            this.loadUrl(url, additionalHttpHeaders);
        } else {
            if (!App.session.token.isEmpty()) {
                post.put("_token", App.session.token);
            } else {
                App.error("token empty");
            }
            String postParams = "";
            for (Map.Entry<String, String> entry : post.entrySet()) {
                try {
                    // Values are URL-encoded but keys are not, and a trailing & is left: {"a": "b
                    // c"} gives "a=b+c&". Parameter order follows HashMap iteration.
                    postParams += entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "utf-8") + "&";
                } catch (UnsupportedEncodingException e) {
                    App.error(e.getMessage());
                }
            }
            postUrl(url, postParams.getBytes());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // destroy() releases the WebView as soon as it leaves the window, so a detached instance
        // cannot be attached and used again.
        destroy();

        App.error("onDetachedFromWindow");
    }
}
