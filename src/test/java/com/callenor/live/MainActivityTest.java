package com.callenor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithToolbarDrawerAndPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        assertNotNull((DrawerLayout) activity.findViewById(R.id.drawer_layout));
        Www www = activity.findViewById(R.id.streamsWww);
        WebView page = (WebView) www.getChildAt(0);
        assertEquals(App.settings.uri + "/streams", shadowOf(page).getLastLoadedUrl());
    }
}
