/*
 * Measures CPU load by reading the aggregate cpu line of /proc/stat every two seconds on its own
 * scheduled thread and comparing it with the previous reading. Each difference becomes a
 * percentage stored as the current value and in a window of the last five for the average; the
 * getters and the sampler share these under the object's lock. The constructor starts sampling at
 * once; pause stops the thread and resume restarts it with an empty window and a fresh baseline.
 * Battery level is read separately from the sticky battery broadcast.
 */
package unique.packagename.calling;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Samples the device's CPU load from /proc/stat while a call runs, for the call statistics overlay.
 */
public class CpuMonitor {

    private static final String TAG = "CpuMonitor";
    private static final String PROC_STAT = "/proc/stat";
    private static final int SAMPLE_PERIOD_MS = 2000;
    private static final int AVERAGE_SAMPLES = 5;

    private final Context appContext;
    private final LinkedList<Integer> samples = new LinkedList<>();
    private ScheduledExecutorService executor;
    /**
     * -1 marks that no reading exists yet, so the first sample after a resume only records a
     * baseline.
     */
    private long lastTotal = -1;
    private long lastIdle;
    private int current;

    /**
     * True when the CPU times can be read; newer Android versions keep /proc/stat from apps.
     */
    public static boolean isSupported() {
        return readCpuTimes() != null;
    }

    public CpuMonitor(Context context) {
        appContext = context.getApplicationContext();
        resume();
    }

    public synchronized void pause() {
        if (executor != null) {
            // shutdownNow interrupts a sample in progress; resume then creates a new executor,
            // since a shut-down one cannot be reused.
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Starts sampling afresh; earlier samples are dropped.
     */
    public synchronized void resume() {
        pause();
        samples.clear();
        // Reset so the first sample after a pause does not measure across the paused span.
        lastTotal = -1;
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                sample();
            }
        }, 0, SAMPLE_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Load over the last sample period, in percent.
     */
    public synchronized int getCpuUsageCurrent() {
        return current;
    }

    /**
     * Load over the last few sample periods, in percent.
     */
    public synchronized int getCpuUsageAverage() {
        if (samples.isEmpty()) {
            return 0;
        }
        int sum = 0;
        for (int sample : samples) {
            sum += sample;
        }
        // Integer division truncates: samples 10 and 11 give 10.
        return sum / samples.size();
    }

    /**
     * Battery charge in percent, or -1 when unknown.
     */
    public int getBatteryLevel() {
        // A null receiver reads the sticky battery broadcast without registering anything.
        Intent battery = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Scaled to percent, e.g. level 150 of scale 200 gives 75; a missing level or a
        // non-positive scale gives -1.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    private void sample() {
        long[] times = readCpuTimes();
        if (times == null) {
            return;
        }
        synchronized (this) {
            long total = times[0];
            long idle = times[1];
            // total > lastTotal skips a sample when the counters did not advance, which also
            // avoids dividing by zero.
            if (lastTotal >= 0 && total > lastTotal) {
                // Busy share of the elapsed jiffies: total up by 200 and idle up by 150 gives 100
                // * (1 - 0.75) = 25 percent.
                current = (int) (100 * (1.0 - (double) (idle - lastIdle) / (total - lastTotal)));
                samples.add(current);
                if (samples.size() > AVERAGE_SAMPLES) {
                    samples.removeFirst();
                }
            }
            lastTotal = total;
            lastIdle = idle;
        }
    }

    /**
     * Total and idle jiffies from the "cpu" line of /proc/stat, or null when it cannot be read.
     */
    private static long[] readCpuTimes() {
        try (BufferedReader reader = new BufferedReader(new FileReader(PROC_STAT))) {
            String line = reader.readLine();
            if (line == null || !line.startsWith("cpu ")) {
                return null;
            }
            // fields[0] is the "cpu" label, so the total sums from index 1 on; a short or
            // malformed line ends up in the catch and yields null.
            String[] fields = line.trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < fields.length; i++) {
                total += Long.parseLong(fields[i]);
            }
            // idle plus iowait
            long idle = Long.parseLong(fields[4]) + (fields.length > 5 ? Long.parseLong(fields[5]) : 0);
            return new long[] {total, idle};
        } catch (IOException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
            Log.d(TAG, "Cannot read " + PROC_STAT + ": " + e);
            return null;
        }
    }
}
