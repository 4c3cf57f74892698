/*
 * Stand-in for ijkplayer's example media controller
 * (tv.danmaku.ijk.media.example.widget.media.AndroidMediaController), which was never a library.
 */
package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.widget.MediaController;

public class AndroidMediaController extends MediaController {
    public AndroidMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }
}
