/*
 * Declares stream start by URL and setup by camera id, plus an event listener whose callbacks do
 * nothing by default.
 */
package com.callenor.live;

public interface StreamInterface {

    public void startStream(String url);
    public void init(int cameraId);

    public class EventListener {
        public void onInit() {}
        public void onPublishStart() {}
        public void onPublishStop() {}
        public void onCameraOpen() {}
        public void onStreamFPS() {}
    }

}
