/*
 * Supplies the video view and its width-to-height ratio for room sizing.
 */
package com.callenor.live;

import android.view.View;

public interface RoomInterface {

    View getVideoView();
    float getVideoCoef();

}
