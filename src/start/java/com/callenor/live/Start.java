/*
 * Runs the app's launcher activity under Robolectric and reports what it shows. main hands the
 * class to JUnitCore, prints each failure's trace and exits with 0 or 1. The single test asks the
 * package manager for the launch intent, builds that activity through its lifecycle, then prints
 * its class, toolbar title and drawer items. It then walks the decor view tree for page URLs and
 * buttons, and finally draws the decor view into a bitmap saved as target/main.png.
 */
package com.callenor.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host here, Robolectric: the site stand-in first (stubs/server), then the
 * app, created from the manifest and pointed at the stand-in, and its launcher activity as Android
 * would. What the screen shows is printed and saved as target/main.png. The README's start
 * command runs it; the tests do not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * A JUnit rule wraps start() both under a test runner and when main runs the class, because
     * JUnitCore goes through the same runner.
     */
    @Rule
    public final Site site = new Site();

    public static void main(String[] args) {
        // Going through JUnitCore, not calling start() directly, lets the RobolectricTestRunner
        // named above set up the Android environment and apply the rule.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status lets a shell command tell a failed start from a good one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        System.out.println("Site stand-in: " + App.settings.uri);

        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the package declares no launcher activity,
        // and the next line would then throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() drives create, start, postCreate, resume and visible, so the views are laid out
        // and sized before they are printed and drawn.
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        // This needs the cast above to succeed, so the launcher must be an AppCompatActivity with
        // a support action bar.
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        // The launcher layout must contain a NavigationView with the id nav_view, or this line
        // throws.
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("Drawer item: " + drawer.getItem(i).getTitle());
        }
        // Starting from the decor view takes in the toolbar and drawer as well as the content.
        View root = activity.getWindow().getDecorView();
        print(root);

        // The size comes from the layout pass that setup() ran; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream fails if
        // target does not exist there.
        File png = new File("target/main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved: " + png.getAbsolutePath());
    }

    /** Prints the page views' addresses and the buttons, each visible or hidden. */
    private static void print(View view) {
        // Depth-first and parent before children, so lines come out in view-tree order.
        if (view instanceof WebView) {
            // The shadow reports the last URL passed to the WebView for loading.
            System.out.println("Page loads: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof Button || (view instanceof ImageView && view.isClickable())) {
            // The resource entry name is used when the view has an id; otherwise the content
            // description, which String.valueOf prints as "null" when unset.
            String name = view.getId() == View.NO_ID
                    ? String.valueOf(view.getContentDescription()) : view.getResources().getResourceEntryName(view.getId());
            String text = view instanceof Button ? " \"" + ((Button) view).getText() + "\"" : "";
            // isShown is false if this view or any ancestor is not visible, so a button inside a
            // closed drawer prints as hidden.
            System.out.println("Button " + name + text + ": " + (view.isShown() ? "visible" : "hidden"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
