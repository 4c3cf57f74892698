/*
 * Each timer run logs, then posts to the UI thread a step that sets the shared matrix to the
 * current angle and raises that angle by one degree.
 */
package com.callenor.live;

import android.graphics.Matrix;

import java.util.TimerTask;

class RotateTask extends TimerTask {

  final StreamActivity activity;
  final Matrix matrix;
  float angle = 0;

  RotateTask(StreamActivity activity, Matrix matrix) {
    this.activity = activity;
    this.matrix = matrix;
  }

  @Override
  public void run() {

    App.log("rotate");

    // advance the rotation by one degree on the UI thread
    activity.runOnUiThread(new Runnable() {
      public void run() {
        matrix.setRotate(angle);
        angle++;
      }
    });

  }
}
