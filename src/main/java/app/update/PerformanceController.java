/*
 * Singleton over the "performance" preferences and ActivityManager. It stores CPU and memory
 * targets as percent values defaulting to 100, and measures this process's CPU use between
 * consecutive getCpuUsage calls. The sampling fields are shared state guarded by the instance
 * lock, so stopAll and getCpuUsage from different threads see consistent pairs of times.
 */
package app.update;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.os.SystemClock;

/**
 * CPU and memory figures for the performance panel, and the targets set there (percent, stored).
 */
public class PerformanceController {
    private static PerformanceController instance;

    private final SharedPreferences prefs;
    private final ActivityManager activityManager;
    /**
     * The previous CPU sample; -1 when none has been taken since the last stopAll.
     */
    private long lastCpuTime = -1;
    /**
     * Milliseconds since boot at the moment lastCpuTime was taken.
     */
    private long lastSampleTime;
    /**
     * Returned again whenever a call cannot compute a new figure.
     */
    private float lastUsage;

    private PerformanceController(Context context) {
        prefs = context.getSharedPreferences("performance", Context.MODE_PRIVATE);
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static synchronized PerformanceController getInstance(Context context) {
        if (instance == null) {
            // Built from the application context of the first caller; contexts passed by later
            // callers are ignored.
            instance = new PerformanceController(context.getApplicationContext());
        }
        return instance;
    }

    public int getCpuTarget() {
        return prefs.getInt("cpu_target", 100);
    }

    public void setCpuTarget(int percent) {
        // The value is not range-checked. apply writes to disk in the background, but later reads
        // in the process already see it.
        prefs.edit().putInt("cpu_target", percent).apply();
    }

    public int getMemoryTarget() {
        return prefs.getInt("memory_target", 100);
    }

    public void setMemoryTarget(int percent) {
        prefs.edit().putInt("memory_target", percent).apply();
    }

    /**
     * This process's share of all cores since the previous call, in percent. The first call after
     * stopAll gives 0.
     */
    public synchronized float getCpuUsage() {
        long cpuTime = Process.getElapsedCpuTime();
        long now = SystemClock.elapsedRealtime();
        // Skipped on the first sample and when no time has passed, which keeps the last figure and
        // avoids dividing by zero.
        if (lastCpuTime >= 0 && now > lastSampleTime) {
            int cores = Runtime.getRuntime().availableProcessors();
            // CPU ms divided by wall ms times cores. For example, 400 ms of CPU over 1000 ms on 4
            // cores gives 100*400/(1000*4) = 10%. The leading 100f makes the division a float one.
            lastUsage = 100f * (cpuTime - lastCpuTime) / ((now - lastSampleTime) * cores);
        }
        lastCpuTime = cpuTime;
        lastSampleTime = now;
        return lastUsage;
    }

    public long getTotalMemoryMb() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        // Bytes to MiB, rounding down, so 8589934592 gives 8192.
        return info.totalMem / (1024 * 1024);
    }

    /**
     * Ends the CPU sampling; the next getCpuUsage starts a new one.
     */
    public synchronized void stopAll() {
        // lastSampleTime is left as it is; the -1 alone makes the next call only take a sample.
        lastCpuTime = -1;
        lastUsage = 0;
    }
}
