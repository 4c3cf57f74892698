/*
 * Application subclass that holds process-wide static state for the app. At creation it gathers
 * device and package details into a user-agent string and opens shared preferences. The
 * constructor creates the shared Settings and Session objects. It registers itself for activity
 * lifecycle callbacks and logs every transition. Logging writes to logcat and appends to an
 * in-memory buffer of about 100 KB. The static preference helpers depend on onCreate having run
 * first.
 */
package com.callenor.live;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class App extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * True only for the "debug" build type; this picks the domain and the app code.
     */
    public final static Boolean DEBUG = BuildConfig.BUILD_TYPE.equals("debug");
    private static final String TAG = "app-core";
    private static String APP_PREFERENCES = "app_preferences";

    /**
     * Assigned in onCreate, so the preference helpers rely on it having run.
     */
    static SharedPreferences preferences;
    static SharedPreferences.Editor preferencesEditor;

    public static String DEVICE_ARCH = System.getProperty("os.arch");
    public static String DEVICE_ANDROID_VER = Build.VERSION.RELEASE;
    public static String DEVICE_ABI = "";
    public static String DEVICE_MANUFACTURER = Build.MANUFACTURER;
    public static String DEVICE_MODEL= Build.MODEL;
    public static int DEVICE_WIDTH = 0;
    public static int DEVICE_HEIGHT = 0;
    public static String APP_NAME = "Streamhub.example";
    public static String APP_VERSION = "unknown";
    /**
     * Takes APP_VERSION's initial value; deviceInfo overwrites both fields when the package info
     * is found.
     */
    public static String APP_VERSION_SHORT = APP_VERSION;
    public static String USER_AGENT = "android app device unknown";

    public static Settings settings;
    public static Session session;
    /**
     * Log text returned by getDebugData.
     */
    public static String logData = "";

    public static String APP_CODE = DEBUG ? "callenor_dev" : "callenor";

    /**
     * Session and Settings are inner, non-static classes, so they need an App instance and are
     * created here rather than in static initializers.
     */
    public App() {
        settings = new Settings();
        session = new Session();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        // Runs before preferences are opened; it logs but never touches them.
        deviceInfo();
        preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
    }

    private void deviceInfo() {
        // From API 21, every supported ABI is joined with a trailing space each, for example
        // "arm64-v8a armeabi-v7a ". Older releases have only the single CPU_ABI.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for(int i=0; i < Build.SUPPORTED_ABIS.length; i++) {
                DEVICE_ABI += Build.SUPPORTED_ABIS[i] + " ";
            }
        } else {
            DEVICE_ABI = Build.CPU_ABI;
        }
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Date lastModDate = new Date(packageInfo.lastUpdateTime);
            SimpleDateFormat  dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            // The full version is the version name, a comma, and the last-update date in
            // day.month.year form.
            APP_VERSION = packageInfo.versionName + ", " + dateFormat.format(lastModDate);
            APP_VERSION_SHORT = packageInfo.versionName;
            // Reads DEVICE_ABI, so the ABI step above must run first. If the package lookup fails,
            // the default agent string stays.
            USER_AGENT = "Android app: " + DEVICE_ARCH + "/" + DEVICE_ABI + " " + DEVICE_MANUFACTURER + "/" + DEVICE_MODEL
                + ", android ver: " + DEVICE_ANDROID_VER
                + ", app ver: " + APP_VERSION;
        } catch (PackageManager.NameNotFoundException e) {
            error(e.toString());
        }
        try {
            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            // Fills the point with the default display's size in pixels. Any exception leaves both
            // dimensions at 0.
            display.getSize(size);
            DEVICE_WIDTH = size.x;
            DEVICE_HEIGHT = size.y;
        } catch (Exception e) {
            error(e);
        }

        log("Application create");
        log("DEBUG: " + (DEBUG ? "ON" : "OFF"));
        log("ABI: " + DEVICE_ARCH + "/" + DEVICE_ABI);
        log("DEVICE: " + DEVICE_MANUFACTURER + "/" + DEVICE_MODEL);
        log("DEVICE SIZE: " + DEVICE_WIDTH + "x" + DEVICE_HEIGHT);
        log("ANDROID_VER: " + DEVICE_ANDROID_VER);
        log("APP_VERSION: " + APP_VERSION);
        log("USER_AGENT: " + USER_AGENT);
    }
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        activityState(activity, "created");

    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityState(activity, "started");

    }

    @Override
    public void onActivityResumed(Activity activity) {
        activityState(activity, "resumed");

    }

    @Override
    public void onActivityPaused(Activity activity) {
        activityState(activity, "paused");

    }

    @Override
    public void onActivityStopped(Activity activity) {
        activityState(activity, "stopped");

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        activityState(activity, "saveInstance");
    }


    @Override
    public void onActivityDestroyed(Activity activity) {
        activityState(activity, "destroyed");

    }


    /**
     * Logs each lifecycle event with the activity's toString and a state word.
     */
    static void activityState (Activity activity, String state) {
        log("Activity state change " + activity.toString() + ": " + state);
    }

    /**
     * An exception gets its stack text appended. It is printed with printStackTrace instead of
     * Log. Other values go to Log.e when the type is "error", and to Log.d otherwise.
     */
    private static void _log(Object text, String type) {
        Exception exception = text instanceof Exception ? (Exception) text : null;
        String str = String.valueOf(text);
        if (exception != null) {
            str += "\nStack exception: \n" + Utils.exceptionToString(exception);
        }
        if (exception == null) {
            if (type.equals("error")) {
                Log.e(TAG, str);
            } else {
                Log.d(TAG, str);
            }
        } else {
            exception.printStackTrace();
        }
        // The size check comes before the append, so the last entry can pass the cap. At 102399
        // chars, any entry is still added in full.
        if (logData.length() < 100 * 1024) {
            logData += str + "\n";
        }
    }

    static void log(Object text) {
        _log(text, "");
    }

    static void log(String fmt, Object... args) {
        try {
            // A format mismatch is logged as an exception instead of being thrown to the caller.
            _log(String.format(fmt, args), "");
        } catch(Exception e) {
            log(e);
        }
    }

    static void error(Object text) {
        _log(text, "error");
    }

    static void error(String fmt, Object... args) {
        try {
            _log(String.format(fmt, args), "error");
        } catch(Exception e) {
            // A format failure here is logged at debug level through log, not as an error.
            log(e);
        }
    }

    /**
     * Matches the whole string, ignoring case: "ABC" matches "a.c", but "ABCD" does not, because
     * partial matches fail.
     */
    public static Boolean test(String val, String pattern) {
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(val);
        return m.matches();
    }

    public static void putSetting(String key, String val) {
        preferencesEditor.putString(key, val);
        // commit writes synchronously and blocks until the preference is stored.
        preferencesEditor.commit();
    }

    public static void putSettings(String key, JSONObject val) {
        preferencesEditor.putString(key, val.toString());
        preferencesEditor.commit();
    }

    public static String getSetting(String key) {
        // Returns null when the key was never stored.
        return preferences.getString(key, null);
    }

    /**
     * Returns an empty JSONObject when the key is missing, empty or unparsable, so callers never
     * receive null.
     */
    public static JSONObject getSettings(String key) {
        String val = preferences.getString(key, null);
        JSONObject res = new JSONObject();
        if (val != null && !val.isEmpty()) {
            try {
                res = new JSONObject(val);
            } catch(Exception e) {
                error(e);
            }
        }
        return res;
    }

    static String getDebugData() {
        return logData;
    }

    /**
     * Defaults read by Api: an empty id sends no session cookie, and an empty token adds no token
     * field.
     */
    public class Session {
        public String id = "";
        public String name = "callenor";
        public String token = "";
        public String tokenName = "_token";
        public JSONObject user = null;
    }

    public class Settings {
        public String domain, proto, port, uri, auth;
        public Settings() {
            domain = DEBUG ? "www.streamhub.example" : "streamhub.example";
            proto = "https";
            port = DEBUG ? "" : "";
            // Both branches give an empty port, so uri is proto, "://" and domain with no port
            // suffix.
            uri = proto + "://" + domain + (port == "80" || port == "" || port == "443" ? "" : ":" + port);
            auth = "";
        }
    }
    static final int FILECHOOSER_RESULTCODE = 1;

}
