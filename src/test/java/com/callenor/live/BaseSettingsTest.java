/*
 * Checks how BaseSettings saves and loads its subclasses' fields through App.putSetting and
 * App.getSettings under a name. Public fields go out and come back by name, non-public ones are
 * left alone, keys with no matching field or with a value of the wrong type are skipped while the
 * rest still load, and stored text that is not JSON reads as an empty object, leaving the
 * defaults.
 */
package com.callenor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseSettingsTest {
    static class Hidden extends BaseSettings {
        /**
         * Package-private, so it must neither be written by save() nor be set by loading.
         */
        int secret = 1;
        public int shown = 1;

        Hidden() {
            super("hidden");
            // Loading runs after the field initializers, so the loaded values are not overwritten
            // by the initial 1s.
            loadSettings();
        }
    }

    @Test
    public void loadSkipsUnknownAndMistypedKeysAndKeepsTheRest() {
        // cameraId gets a string, so it stays 0, while resolution and connectionFast still load
        // from the same object.
        App.putSetting("stream", "{\"unknown\": 1, \"cameraId\": \"one\", \"resolution\": \"640x480\", \"connectionFast\": true}");
        StreamSettings settings = new StreamSettings();
        assertEquals(0, settings.cameraId);
        assertEquals("640x480", settings.resolution);
        assertTrue(settings.connectionFast);
    }

    @Test
    public void nonPublicFieldsAreNeitherSavedNorLoaded() {
        Hidden hidden = new Hidden();
        hidden.secret = 2;
        hidden.shown = 2;
        hidden.save();
        assertFalse(App.getSettings("hidden").has("secret"));
        // The stored secret of 3 must not reach the new object, while shown does.
        App.putSetting("hidden", "{\"secret\": 3, \"shown\": 3}");
        Hidden loaded = new Hidden();
        assertEquals(1, loaded.secret);
        assertEquals(3, loaded.shown);
    }

    @Test
    public void unreadableStoredValueGivesDefaults() {
        App.putSetting("main", "{not json");
        // A length of 0 shows that getSettings gives an empty object for text it cannot parse.
        assertEquals(0, App.getSettings("main").length());
        assertFalse(new AppSettings().streamOnLaunch);
    }
}
