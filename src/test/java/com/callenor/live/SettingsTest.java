/*
 * Checks that stream and app settings survive being written and read again. A click on the
 * settings screen's checkbox must store streamOnLaunch, so that a new AppSettings and a rebuilt
 * screen both see it. Fields that StreamSettings.save() writes must come back in a new instance.
 * The preview size must parse "WxH" text and fall back to 300 by 300. Each check reads through a
 * fresh object rather than the one that wrote.
 */
package com.callenor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void settingsScreenSavesStreamOnLaunch() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox box = activity.findViewById(R.id.streamOnLaunch);
        assertFalse(box.isChecked());
        box.performClick();
        // The flag is read from a new AppSettings, so passing shows the click stored it and did
        // not only tick the view.
        assertTrue(new AppSettings().streamOnLaunch);
        // A second activity built from scratch must start checked, which shows the screen loads
        // the stored value during setup.
        assertTrue(((CheckBox) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findViewById(R.id.streamOnLaunch)).isChecked());
    }

    @Test
    public void streamSettingsKeepTheirValues() {
        StreamSettings settings = new StreamSettings();
        settings.resolution = "1280x720";
        settings.connectionFast = true;
        settings.cameraId = 1;
        settings.save();
        StreamSettings loaded = new StreamSettings();
        assertEquals("1280x720", loaded.resolution);
        assertTrue(loaded.connectionFast);
        // cameraId is set as a field but read back through getCameraId(), so both paths must
        // agree.
        assertEquals(1, loaded.getCameraId());
    }

    @Test
    public void resolutionParsesWidthByHeightElseASquareOf300() {
        StreamSettings settings = new StreamSettings();
        settings.resolution = "1280x720";
        assertEquals(1280, settings.getWidthPreview());
        assertEquals(720, settings.getHeightPreview());
        // Empty text and text with no numbers around the x both give the 300 fallback for width
        // and height.
        for (String unusable : new String[] {"", "wide x high"}) {
            settings.resolution = unusable;
            assertEquals(300, settings.getWidthPreview());
            assertEquals(300, settings.getHeightPreview());
        }
    }
}
