/*
 * Reruns a task on a java.util.Timer, picking each delay from a threshold map keyed by how many
 * runs returned true, until cancel() or reloadMax. start is ignored while running; each firing
 * runs the task, counts it on true and schedules the next run.
 */
package com.callenor.live;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class Reloader {

    private Timer timer;
    private int reloadCounter = 0;
    private int reloadMax = 10000;
    private boolean started = false;
    private TreeMap<Integer, Integer> reloadTimeouts = new TreeMap<>();

    interface Task {
        boolean run();
    }

    public void setReloadTimeouts(TreeMap<Integer, Integer> arr)
    {
        reloadTimeouts = arr;
    }

    void start(Task callback)
    {
        if (started) return;
        _start(callback);
    }

    private void _start(final Task callback)
    {
        final int reloadTimeout = getReloadTimeout();
        // -1 comes only from an empty map, which stops retries at once.
        if (reloadTimeout == -1 || reloadCounter >= reloadMax) {
            cancel();
            return;
        }
        App.log("reload: %s", reloadTimeout);
        started = true;
        // The timer is reused across reschedules; cancel drops it, because a cancelled Timer
        // cannot schedule again.
        if (timer == null) timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's thread.
                if (callback.run()) reloadCounter++;
                _start(callback);
            }
        }, reloadTimeout);
    }

    void stop()
    {
    }

    void cancel()
    {
        App.log("reload cancel");
        if (timer != null) timer.cancel();
        timer = null;
        started = false;
        refresh();
    }

    void refresh()
    {
        reloadCounter = 0;
    }

    // picks the delay of the highest threshold not above the current counter
    private int getReloadTimeout()
    {
        int timeout = 0;
        if (reloadTimeouts.size() > 0)
            timeout = reloadTimeouts.get(reloadTimeouts.keySet().toArray()[0]);
        else
            timeout = -1;
        int count = reloadCounter;
        for(Map.Entry<Integer, Integer> kvp : reloadTimeouts.entrySet()) {
            int key = kvp.getKey();
            int value = kvp.getValue();
            App.log("reload count %s, timeout %s, counter %s", key, value, count);
            // Example with keys 0, 2, 4, 10, 20 and counter 5: keys 0, 2 and 4 match, so the delay
            // of key 4 wins, 5000.
            if (count >= key) timeout = value;
        }
        return timeout;
    }
}
