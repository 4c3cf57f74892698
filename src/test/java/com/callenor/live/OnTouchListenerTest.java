/*
 * Checks the drag steps of OnTouchListener through a subclass that records each call. Every move
 * reports onResize with the offset from the last step point, which starts at the down point. When
 * the offset along the orientation's axis reaches 12, a plus or minus step follows and the step
 * point moves to the current position. Portrait steps on vertical drags, plus for upward;
 * landscape steps on horizontal drags, plus for leftward.
 */
package com.callenor.live;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class OnTouchListenerTest {
    final List<String> calls = new ArrayList<>();
    final View view = new View(RuntimeEnvironment.getApplication());
    final OnTouchListener listener = new OnTouchListener() {
        @Override
        void onResize(float dx, float dy) {
            calls.add((int) dx + "," + (int) dy);
        }

        @Override
        void onResizeXY(boolean isPlus) {
            calls.add(isPlus ? "plus" : "minus");
        }
    };

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, with no meta state; only the action and position
        // vary.
        listener.onTouch(view, MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void portraitStepsOnVerticalDragsFromTheLastStep() {
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_MOVE, 3, -5);
        touch(MotionEvent.ACTION_MOVE, 3, -12);
        touch(MotionEvent.ACTION_MOVE, 3, 0);
        touch(MotionEvent.ACTION_MOVE, 40, 0);
        // (3,-12) is 12 up from the down point, so plus follows it; (3,0) is then 12 down from the
        // new point (3,-12), so minus; (40,0) moves only sideways, so it gives 37,0 with no step.
        assertEquals(List.of("3,-5", "3,-12", "plus", "0,12", "minus", "37,0"), calls);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeStepsOnHorizontalDrags() {
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_MOVE, -12, 2);
        touch(MotionEvent.ACTION_MOVE, 0, 2);
        touch(MotionEvent.ACTION_MOVE, 5, 40);
        // A move of 12 left gives plus, 12 right gives minus, and (5,40) from (0,2) gives no step
        // because the horizontal offset is only 5.
        assertEquals(List.of("-12,2", "plus", "12,0", "minus", "5,38"), calls);
    }
}
