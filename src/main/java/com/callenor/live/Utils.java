/*
 * Small static helpers for stack-trace text, one-shot timers, permission results, percentages and
 * case-insensitive regex matching.
 */
package com.callenor.live;

import android.content.pm.PackageManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

class Utils {
    /**
     * Builds one line per stack frame, e.g. "Foo.java, com.x.Foo.run:42". The exception's type and
     * message are not included, and an empty trace gives an empty string.
     */
    static String exceptionToString(Exception ex) {
        String text = "";
        StackTraceElement[] stackTrace = ex.getStackTrace();
        for (int i = 0; i < stackTrace.length; i++) {
            StackTraceElement trace = stackTrace[i];
            text += trace.getFileName()+", "+trace.getClassName()+"."+trace.getMethodName()+":"+trace.getLineNumber()+"\n";
        }
        return text;
    }

    /**
     * Each call starts a new Timer thread that runs the task once after timeout milliseconds; the
     * returned Timer lets the caller cancel it.
     */
    static Timer timeout(TimerTask task, int timeout) {
        Timer timer = new Timer();
        timer.schedule(task, timeout);
        return timer;
    }

    static boolean verifyPermissions(int[] grantResults) {
        // An empty result array counts as not granted.
        if (grantResults.length < 1) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    static float getPercent(int total, int percent) {
        return getPercent((float) total, percent);
    }

    /**
     * Float arithmetic keeps fractions: total 5 and percent 30 give 1.5, where integer division
     * would give 1.
     */
    static float getPercent(float total, int percent) {
        return total * percent / 100;
    }

    public static Boolean test(String str, String patt) {
        Pattern pattern = Pattern.compile(patt, Pattern.CASE_INSENSITIVE);
        return pattern.matcher(str).matches();
    }

}
