/*
 * Wraps one asynchronous HTTP POST to the backend API on behalf of an activity. The constructor
 * prepares the client with a timeout, user agent, optional basic auth and a cleared persistent
 * cookie store. Callers add form fields with set, may call setTitle, then call exec. exec adds the
 * session cookie and token, shows the activity's overlay, posts, and reports back through
 * ApiResult: the response's "res" object on success, or the joined "errors" text otherwise.
 * Network failures go through netError, which hides the overlay and reports the status code.
 */
package com.callenor.live;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {
    /**
     * Form fields gathered by set; exec turns them into RequestParams, so every set call must come
     * before exec.
     */
    private Map<String, String> postParams= new HashMap<>();
    private AsyncHttpClient client;
    private PersistentCookieStore myCookieStore;
    /**
     * Base endpoint built from the settings URI plus "/api"; exec appends the request path to it.
     */
    private String urlApi = "";
    private BaseActivity activity = null;
    private String overlayTitle = "";
    /**
     * The "res" object of the latest successful response, or null when the response had no such
     * object.
     */
    private JSONObject result = null;

    Api(BaseActivity act) {
        activity = act;
        urlApi = App.settings.uri + "/api";
        // Uses port 80 for http and port 443 for https.
        client = new AsyncHttpClient(false, 80, 443);
        // Timeout in milliseconds, so 10 seconds.
        client.setTimeout(10000);
        client.setUserAgent(App.USER_AGENT);
        myCookieStore = new PersistentCookieStore(activity.getApplicationContext());
        // Drops cookies persisted by earlier runs, so the only cookie sent is the session cookie
        // that exec adds.
        myCookieStore.clear();

        if (!App.settings.auth.isEmpty()) {
            // The limit of 2 keeps any later colons in the password: "u:p:q" gives "u" and "p:q".
            // A value with no colon gives one element, and no auth is set.
            final String[] ba = App.settings.auth.split(":", 2);
            if (ba.length == 2) {
            App.log(ba);
                client.setBasicAuth(ba[0], ba[1]);
            }
        }

        client.setCookieStore(myCookieStore);
    }

    void abort() {
        // Passing true also interrupts requests that are already running.
        client.cancelAllRequests(true);
    }

    void setTitle(String t) {
        // Shown with the overlay on every later overlay call of this instance.
        overlayTitle = t;
    }

    void exec(String path, final ApiResult handler) {
        overlay(true);
        // The session cookie is added only when a session id exists.
        if (!App.session.id.isEmpty()) {
            App.log("set session");
            setCookie(App.session.name, App.session.id);
        }
        urlApi += "/" + path;
        // The token is added to the request params, not to postParams. It is included only when a
        // token exists.
        RequestParams params = new RequestParams(postParams);
        if (!App.session.token.isEmpty()) {
            App.log("add token to post");
            params.add(App.session.tokenName, App.session.token);
        }
        App.log("API:"+urlApi);
        App.log(params);
        // Passing the activity as context ties the request to it in the library's per-context
        // request tracking.
        client.post(activity, urlApi, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                overlay(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                App.log("Api onSuccess");
                App.log(response.toString());
                // Hides the overlay before either callback runs.
                overlay(false);
                try {
                    App.log(response);
                    final JSONArray errors = response.optJSONArray("errors");
                    result = response.optJSONObject("res");
                    // optString returns "" when the key is missing, and "" is not "false". So
                    // {"res":{...}} with no flag counts as success, while {"success":false} goes
                    // to error.
                    final String success = response.optString("success");

                    if (success == null || success.equals("false")) {
                        // Errors are joined one per line, so ["a","b"] becomes "a\nb". If there is
                        // no errors array, a fixed fallback message is used. A JSONException from
                        // join is caught below.
                        handler.error(errors != null ? errors.join("\n") : "Неизвестная ошибка");
                        App.error(errors);
                    } else {
                        // result may be null here if the response had no "res" object.
                        handler.success(result);
                    }
                } catch (JSONException e) {
                    handler.error(e.getMessage());
                    App.error(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                App.error(responseString);
                App.error(headers);
                netError(throwable, statusCode, handler);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                netError(throwable, statusCode, handler);
            }
        });
    }

    private void netError(Throwable th, int code, ApiResult handler) {
        overlay(false);
        // The user-facing message includes the HTTP status code and the throwable's message.
        handler.error("Ошибка сети, проверьте соединение. Code: " + code + ", message: " + th.getMessage());
        App.error("Api connection error: code: " + code + ", " + th.getMessage());
    }

    private void setCookie(String key, String value) {
        // Scoped to the settings domain with path "/", so the cookie goes with every API path on
        // that host.
        BasicClientCookie cook = new BasicClientCookie(key, value);
        cook.setDomain(App.settings.domain);
        cook.setPath("/");
        myCookieStore.addCookie(cook);
    }

    private void overlay(Boolean show) {
        // Without an activity, nothing can show the overlay, so the case is only logged.
        if (activity != null) {
            activity.overlay(show, overlayTitle);
        } else {
            App.error("No activity");
        }
    }

    public void set(String key, String val) {
        // A later call with the same key replaces the earlier value.
        postParams.put(key, val);
    }

    /**
     * exec reports the outcome of a request through these callbacks.
     */
    interface ApiResult {
        void success(JSONObject res);
        void error(String message);
    }
}
