package com.dalvovel.shop.keep_alive;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

/**
 * The keep-alive job. Each run starts both foreground services again and schedules the next run,
 * while the "location" flag that beginKeepAliveService sets and stopJob clears is on.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class KeepAliveJobService extends JobService {
    private static final String TAG = "KeepAliveJobService";
    private static final int JOB_ID = 1001;
    //两次任务的间隔
    private static final long INTERVAL = 60 * 1000;

    /**
     * Schedules the job: at once, or one interval from now when next is true.
     */
    public static void startJob(Context context, boolean next) {
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(context, KeepAliveJobService.class));
        if (next) {
            builder.setMinimumLatency(INTERVAL);
        } else {
            builder.setOverrideDeadline(0);
        }
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(builder.build());
    }

    public static void stopJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        boolean location = getSharedPreferences("hsps", Context.MODE_PRIVATE).getBoolean("location", false);
        Log.e(TAG, "保活任务执行, location=" + location);
        if (location) {
            startService(new Intent(this, LocalForegroundService.class));
            startService(new Intent(this, RemoteForegroundService.class));
            startJob(this, true);
        }
        // The work is done here, so the job is already finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
