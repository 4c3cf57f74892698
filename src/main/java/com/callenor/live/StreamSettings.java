/*
 * Holds the stream options (preview resolution as "WxH", a fast-connection flag and a camera id)
 * under the "stream" settings name, and turns the resolution text into a preview width and height.
 */
package com.callenor.live;

class StreamSettings extends BaseSettings {
    public String resolution = "";
    public boolean connectionFast = false;
    public int cameraId = 0;

    StreamSettings() {
        super("stream");

        // Runs after the field defaults above are assigned, so the values it loads replace them
        // instead of being overwritten by them.
        loadSettings();
    }

    /**
     * Parses resolution "WxH" into {width, height}, e.g. "1280x720" gives {1280, 720}. Parse
     * errors are logged. Any result with a zero side, e.g. "1280x", becomes 300x300.
     */
    private int[] getPreviewResolution() {
        int[] resolution = {0, 0};
        if (!this.resolution.isEmpty()) {
            try {
                String[] list = this.resolution.split("x");
                if (list.length > 0) {
                    resolution[0] = Integer.parseInt(list[0]);
                    resolution[1] = Integer.parseInt(list[1]);
                }
            } catch (Exception e) {
                App.error(e);
            }
        }
        if (resolution[0] == 0 || resolution[1] == 0) {
            resolution[0] = 300;
            resolution[1] = 300;
        }

        return resolution;
    }

    /**
     * Each getter parses resolution afresh, so a change to the field shows up on the next call;
     * neither side is ever zero.
     */
    int getWidthPreview() {
        return getPreviewResolution()[0];
    }

    int getHeightPreview() {
        return getPreviewResolution()[1];
    }

    int getCameraId() {
        return cameraId;
    }
}
