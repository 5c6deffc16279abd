/*
 * Dialog fragment that shows CPU usage and memory limits from the shared PerformanceController and
 * lets the user change the CPU and memory targets with two seek bars. onCreate fetches the
 * controller and a main-looper Handler, onCreateView binds the views and starts a once-per-second
 * refresh task, and onDestroy stops the controller and removes the pending task. Seek-bar drags
 * write the new target to the controller at once and redraw the matching text without waiting for
 * the next tick.
 */
package app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import app.update.PerformanceController;

import app.res.LayoutIds;
import app.res.ViewIds;

/**
 * 性能监控界面Fragment
 */
public class StatsFragment extends DialogFragment {
    
    private TextView cpuText;
    private TextView memText;
    private SeekBar cpuSeek;
    private SeekBar memSeek;
    
    /**
     * Instance obtained from PerformanceController.getInstance; onDestroy calls stopAll on it.
     */
    private PerformanceController monitor;
    private Handler handler;
    private Runnable updateTask;
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        monitor = PerformanceController.getInstance(requireContext());
        handler = new Handler(Looper.getMainLooper());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_stats, container, false);

        bindViews(view);
        startPolling();

        return view;
    }

    //绑定和初始化View
    private void bindViews(View view){
        // 绑定视图
        cpuText = view.findViewById(ViewIds.cpu_usage_text);
        memText = view.findViewById(ViewIds.memory_text);
        cpuSeek = view.findViewById(ViewIds.cpu_seek_bar);
        memSeek = view.findViewById(ViewIds.memory_seek_bar);

        // 设置初始值
        cpuSeek.setProgress(monitor.getCpuTarget());
        memSeek.setProgress(monitor.getMemoryTarget());

        // 设置监听器
        cpuSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic progress changes arrive with fromUser false and are ignored, so
                // only drags update the controller target.
                if (fromUser) {
                    monitor.setCpuTarget(progress);
                    updateCpuText(monitor.getCpuUsage(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        memSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    monitor.setMemoryTarget(progress);
                    // The memory text depends only on the target percent, so the new progress is
                    // enough to redraw it.
                    updateMemText(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    // 开启并管理周期更新
    private void startPolling(){
        // 启动定时更新
        updateTask = new Runnable() {
            @Override
            public void run() {
                // Once the fragment is detached or being removed the task does not re-post, so the
                // loop ends itself even before onDestroy runs.
                if (isAdded() && !isRemoving()) {
                    // 更新CPU使用率
                    float usage = monitor.getCpuUsage();
                    updateCpuText(usage, monitor.getCpuTarget());
                    // 更新内存使用
                    updateMemText(monitor.getMemoryTarget());
                    // Re-posts itself one second later, which gives the 1 s refresh rate.
                    handler.postDelayed(this, 1000);
                }
            }
        };
        // The first run is posted rather than called directly, so it happens on a later main-loop
        // pass after onCreateView returns.
        handler.post(updateTask);
    }

    private void updateCpuText(float usage, int limit) {
        cpuText.setText(String.format(Locale.getDefault(),
                "CPU使用率: %.1f%% (限制: %d%%)", usage, limit));
    }
    
    private void updateMemText(int percent) {
        long total = monitor.getTotalMemoryMb();
        // The limit in MB is the target share of total memory with integer division: 7700 MB at 25
        // percent gives 7700 * 25 / 100 = 1925 MB.
        long limit = total * percent / 100;
        memText.setText(String.format(Locale.getDefault(),
                "总内存: %dMB (限制: %dMB)",
                total, limit));
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        monitor.stopAll();
        // Removing the pending callback stops the refresh loop; the null checks cover a destroy
        // before onCreate or onCreateView assigned these fields.
        if (handler != null && updateTask != null) {
            handler.removeCallbacks(updateTask);
        }
    }
}
