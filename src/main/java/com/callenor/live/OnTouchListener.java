/*
 * Turns drags into resize callbacks. Every move reports its offset from the last anchor through
 * onResize. Once the drag along the orientation's main axis reaches step pixels, the anchor
 * resets, and if that axis dominates, onResizeXY gets true for upward in portrait or leftward in
 * landscape, and false otherwise. Subclasses override the two no-op hooks.
 */
package com.callenor.live;

import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;

public class OnTouchListener implements View.OnTouchListener {


    protected float step = 10;
    private   float startX;
    private   float startY;

    protected float deltaX,deltaY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        boolean isPortrait = v.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            // Re-anchoring when a pointer is added or lifted keeps the pointer-0 coordinates from
            // jumping.
            case MotionEvent.ACTION_POINTER_UP: {
                startX = event.getX();
                startY = event.getY();

                break;
            }
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                deltaX = x - startX;
                deltaY = y - startY;
                boolean isY = deltaY > 0;
                boolean isX = deltaX > 0;
                boolean isMaxY = Math.abs(deltaY) > Math.abs(deltaX);
                boolean isMin = isPortrait ? Math.abs(deltaY) >= step : Math.abs(deltaX) >= step;

                // Called before any re-anchoring, so the deltas keep growing until step is
                // reached.
                onResize(deltaX,deltaY);

                if (isMin) {
                    startX = x;
                    startY = y;
                    // Example in portrait: dx=3 and dy=-12 give isMin and isMaxY true and isY
                    // false, so onResizeXY(true) is called.
                    if((isMaxY && isPortrait)||(!isMaxY && !isPortrait)) {
                        if((isPortrait && !isY)||(!isPortrait && !isX)) {
                            onResizeXY(true);
                        }else{
                            onResizeXY(false);
                        }
                    }
                }

                break;
            case MotionEvent.ACTION_UP: {
                break;
            }

        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    void  onResize(float dx,float dy){};
    void  onResizeXY(boolean isPlus){};
}
