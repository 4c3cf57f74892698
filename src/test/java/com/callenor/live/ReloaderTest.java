/*
 * Checks the delays of Reloader: the table maps a count of successful runs to the delay before the
 * next run, and the entry used has the highest threshold not above that count. Failed runs leave
 * the delay as it was, cancel stops further runs and resets the count, and an empty table runs
 * nothing.
 */
package com.callenor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReloaderTest {
    /**
     * Tasks run off the test thread, so the list must allow writes and reads from different
     * threads.
     */
    final List<Long> runs = new CopyOnWriteArrayList<>();

    Reloader reloader(int... thresholdsAndDelays) {
        TreeMap<Integer, Integer> table = new TreeMap<>();
        // Arguments come in pairs of threshold and delay in milliseconds.
        for (int i = 0; i < thresholdsAndDelays.length; i += 2) table.put(thresholdsAndDelays[i], thresholdsAndDelays[i + 1]);
        Reloader reloader = new Reloader();
        reloader.setReloadTimeouts(table);
        return reloader;
    }

    Reloader.Task task(final boolean result) {
        return () -> {
            runs.add(System.currentTimeMillis());
            return result;
        };
    }

    void waitRuns(int count) throws InterruptedException {
        // Polls every 10 ms for up to 500 rounds, about 5 seconds, before failing.
        for (int i = 0; i < 500 && runs.size() < count; i++) Thread.sleep(10);
        assertTrue(runs.size() >= count);
    }

    long gap(int run) {
        return runs.get(run) - runs.get(run - 1);
    }

    @Test
    public void delayIsTheHighestThresholdsNotAboveTheSuccessfulRuns() throws Exception {
        Reloader reloader = reloader(0, 20, 2, 400);
        reloader.start(task(true));
        reloader.start(task(true));
        waitRuns(3);
        Thread.sleep(50);
        reloader.cancel();
        // With 0→20 and 2→400, the gap after one success uses 20 ms and the gap after two uses 400
        // ms.
        assertTrue(gap(1) < 400);
        assertTrue(gap(2) >= 400);
        Thread.sleep(450);
        // No run may follow the cancel within 450 ms, which is longer than either delay.
        assertEquals(3, runs.size());
    }

    @Test
    public void failedRunsKeepTheDelayAndCancelStartsAgainFromTheFirst() throws Exception {
        Reloader reloader = reloader(0, 20, 1, 400);
        reloader.start(() -> {
            runs.add(System.currentTimeMillis());
            // Only the third run succeeds, so after the first two the count stays below 1.
            return runs.size() == 3;
        });
        waitRuns(3);
        Thread.sleep(50);
        reloader.cancel();
        // Both gaps follow failures, so both keep the 20 ms delay rather than 400.
        assertTrue(gap(1) < 400 && gap(2) < 400);

        runs.clear();
        long restart = System.currentTimeMillis();
        reloader.start(task(true));
        waitRuns(1);
        Thread.sleep(50);
        reloader.cancel();
        // After cancel, the count is back at 0, so the first run comes well within 400 ms.
        assertTrue(runs.get(0) - restart < 400);
    }

    @Test
    public void emptyTableRunsNothing() throws Exception {
        reloader().start(task(true));
        Thread.sleep(100);
        assertEquals(0, runs.size());
    }
}
