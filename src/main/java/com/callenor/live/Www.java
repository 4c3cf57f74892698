/*
 * Wraps a WebView (WwwClient) in a FrameLayout with a centred progress spinner and connects the
 * loaded web app to native code. Pages call the "LvMobileAppInterface" bridge with a message name
 * and JSON text, and the message goes to the handler registered through onJs, but only while the
 * current page shares scheme, host and port with App.settings.uri. The built-in handlers store or
 * clear the session in App.session and pass "wsMessage" payloads on to the handlers registered
 * through onWs. The page is dimmed while it loads, failures are logged, and file inputs open a
 * camera-or-gallery chooser whose callback and photo path are kept on the hosting activity.
 */
package com.callenor.live;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Www extends FrameLayout {
    private String url;
    private WwwClient wwwClient;
    /**
     * Cast from getContext in init, so this view must be inflated inside a BaseActivity; the file
     * chooser keeps its callback and photo details on that activity.
     */
    private BaseActivity context;
    private Event onSessionListener;
    /**
     * Maps a message name to its handler; onJs replaces any earlier handler with the same name.
     */
    private HashMap<String, JSMess> jsMessages = new HashMap<>();
    private HashMap<String, String> post;
    /**
     * Unlike jsMessages, several handlers may share one message name, and all of them run, in the
     * order they were registered.
     */
    private List<WsHandler> wsHandlers = new ArrayList<>();
    /**
     * Written on the UI thread in onPageStarted and read by the JS bridge, which runs on a
     * separate thread, hence volatile.
     */
    private volatile String pageUrl;

    abstract static class JSMess {
        void mess(JSONObject response) { }
    }

    abstract static class WSMess {
        void mess(JSONObject response) { }
    }

    static class WsHandler { public WSMess handler; public String mess; }

    private ProgressBar progressBar = null;

    public Www(Context context) {
        super(context);
        init(null, 0);
    }

    public Www(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public Www(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        context = (BaseActivity) getContext();

        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Www, defStyle, 0);
            // Index 0 of the Www styleable holds the start URL; when it is absent, nothing loads
            // until load() is called.
            url = a.getString(0);
            a.recycle();
        }

        wwwClient = new WwwClient(context);
        wwwClient.setClickable(false);

        progressBar = (ProgressBar) LayoutInflater.from(context).inflate(R.layout.progress_bar_circle, null);

        // The spinner has a fixed size of 400x400 pixels and sits centred over the WebView.
        LayoutParams params = new LayoutParams(400, 400);
        params.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(params);
        progressBar.setVisibility(GONE);

        this.addView(wwwClient);
        this.addView(progressBar);

        wwwClient.addJavascriptInterface(new JSHandler(), "LvMobileAppInterface");
        wwwClient.setWebViewClient(new client());
        wwwClient.setWebChromeClient(new clientChrome());

        // Expects {"session": ..., "token": ...}; missing keys become empty strings through
        // optString. The waiting onSession listener runs after every such message, since it is
        // never cleared.
        onJs("setSession", new JSMess() {
            @Override
            void mess(JSONObject response) {
                App.log("new session");
                App.session.id = response.optString("session");
                App.session.token = response.optString("token");
                if (onSessionListener != null) onSessionListener.run();
            }
        });
        // Clears the session in memory only; no page is reloaded here.
        onJs("logout", new JSMess() {
            @Override
            void mess(JSONObject response) {
                App.log("logout");
                App.session.id = "";
                App.session.token = "";
                App.session.user = null;
            }
        });
        // Expects {"mess": name, "response": {...}}. Each onWs handler registered for that name
        // receives the inner object, which is null when "response" is missing or is not an object.
        onJs("wsMessage", new JSMess() {
            @Override
            void mess(JSONObject response) {
                String mess = response.optString("mess");
                JSONObject arg = response.optJSONObject("response");
                Iterator<WsHandler> handlers = wsHandlers.iterator();
                while (handlers.hasNext()) {
                    WsHandler handler = handlers.next();
                    if (handler.mess.equals(mess))
                        handler.handler.mess(arg);
                }
            }
        });

        App.log("URL load: "+url);
        // Loading comes last, so the bridge and the built-in handlers are in place before the
        // first page can send a message.
        if (url != null && !url.isEmpty()) wwwClient.load(url);
    }

    /**
     * true dims the page to 20% opacity and shows the spinner; false restores full opacity and
     * hides it. A page start turns it on, and a page finish or any error turns it off.
     */
    private void overlay(boolean overlay) {
        if (overlay) {
            wwwClient.setAlpha(0.2f);
            progressBar.setVisibility(VISIBLE);
        } else {
            wwwClient.setAlpha(1.0f);
            progressBar.setVisibility(GONE);
        }
    }

    /**
     * The name is APP_CODE, an underscore and the current time to the second, followed by a random
     * suffix from createTempFile; the file is created in the app's internal files directory.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = App.APP_CODE+"_" + timeStamp;
        return File.createTempFile(imageFileName, ".jpg", context.getFilesDir());
    }

    protected class JSHandler {
        @JavascriptInterface
        public void receiver(String name, String jsonString) {
            // Messages are dropped unless the last started page is on the app's own origin; before
            // any page starts, pageUrl is null and messages are dropped too.
            if (!isAppPage(pageUrl)) {
                App.error("JS message ignored from: " + pageUrl);
                return;
            }
            try {
                JSONObject json = new JSONObject(jsonString);
                JSMess mess = jsMessages.get(name);
                // Unknown names are ignored, and malformed JSON is only printed.
                if (mess != null) mess.mess(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String toString() { return "injectedObject"; }
    }

    private boolean isAppPage(String pageUrl) {
        if (pageUrl == null || App.settings.uri == null) return false;
        Uri page = Uri.parse(pageUrl);
        Uri base = Uri.parse(App.settings.uri);
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(base.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(base.getHost())
                && page.getPort() == base.getPort();
    }

    void errorHandler(String mess) {
        App.error("Error www: "+mess);

        overlay(false);
    }

    private class client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation, including links to other sites, loads in this same WebView;
            // returning true keeps the system from handling it.
            view.loadUrl(url);
            return true;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Recorded first, so the bridge checks incoming messages against the page now loading.
            pageUrl = url;
            super.onPageStarted(view, url, favicon);

            overlay(true);

            App.log("www page started: "+url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Logs only whether cookies exist for the page, not what they contain.
            App.log("session " + App.session.name + ": "
                    + (CookieManager.getInstance().getCookie(url) != null ? "cookies set" : "no cookies"));

            overlay(false);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            String errorMess = "Error: " + request.getUrl();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                errorMess += ", desc: " + error.getDescription() + ", code: " + error.getErrorCode();
            }
            errorHandler(errorMess);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
            super.onReceivedHttpError(view, request, error);

            String errorMess = "Error http: " + request.getUrl();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                errorMess += ", data: " +  error.getData()+ ", status code: " +  error.getStatusCode();
            }
            errorHandler(errorMess);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The superclass default cancels the load, so an SSL error ends with an error log and
            // the overlay removed, never with a loaded page.
            super.onReceivedSslError(view, handler, error);

            errorHandler("Error ssl: " + error.toString());
        }
    }

    private class clientChrome extends WebChromeClient {
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Passes the WebView's 0 to 100 load progress to the bar.
            progressBar.setProgress(newProgress);
        }

        /**
         * These overloads only log; file selection is handled in onShowFileChooser.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            App.log("openFileChooser");
        }

        public void openFileChooser(ValueCallback valueCallback, String acceptType) {
            App.log("openFileChooser");
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            App.log("openFileChooser");
        }

        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            App.log("openFileChooser!!!");
            // A callback still pending from an earlier file input is answered with null first, so
            // that request ends before the new callback is kept.
            if (context.mFilePathCallback != null) {
                context.mFilePathCallback.onReceiveValue(null);
            }
            context.mFilePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera option is offered only when some app handles image capture and the temp
            // file could be created; otherwise only the gallery picker remains.
            if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                App.log("Create the File where the photo should go");
                try {
                    photoFile = createImageFile();
                } catch (Exception e) {
                    App.error(e);
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    context.mCameraPhotoPath = photoFile.getAbsolutePath();
                    // The FileProvider authority is the package name plus ".provider", which must
                    // match the provider declared for the app; the camera app writes the photo to
                    // this Uri.
                    context.mCameraPhotoUri = FileProvider.getUriForFile(context,
                            context.getApplicationContext().getPackageName() + ".provider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, context.mCameraPhotoUri);
                    takePictureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    App.log("file created: "+context.mCameraPhotoPath);
                } else {
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            // The chooser shows the gallery picker as its main target, with the camera intent,
            // when present, as an extra initial choice.
            Intent[] intentArray = (takePictureIntent != null) ? new Intent[] {takePictureIntent} : new Intent[0];

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            try {
                // The activity's result handling must answer mFilePathCallback.
                context.startActivityForResult(chooserIntent, App.FILECHOOSER_RESULTCODE);
            } catch (Exception e) {
                // If the chooser cannot start, the callback is answered with null and cleared so
                // the page is not left waiting, and the user sees an alert.
                App.error(e);
                context.mFilePathCallback.onReceiveValue(null);
                context.mFilePathCallback = null;
                context.alert("Ошибка выбора файла: " + e.getMessage());
            }
            // Returning true tells the WebView that the app will answer filePathCallback.
            return true;
        }
    }

    protected void onWs(String mess, WSMess handler) {
        WsHandler wsHandler = new WsHandler();
        wsHandler.mess = mess;
        wsHandler.handler = handler;
        wsHandlers.add(wsHandler);
    }

    protected void onJs(String mess, JSMess handler) {
        jsMessages.put(mess, handler);
    }

    public void setPost(HashMap<String, String> post) {
        wwwClient.setPost(post);
    }

    /**
     * Runs run at once when a session id is already known; otherwise keeps it, replacing any
     * earlier one, until the page sends setSession.
     */
    void onSession(Event run) {
        if (App.session.id.isEmpty()) {
            onSessionListener = run;
        } else {
            run.run();
        }
    }

    public void load(String url) {
        wwwClient.load(url);
    }
}
