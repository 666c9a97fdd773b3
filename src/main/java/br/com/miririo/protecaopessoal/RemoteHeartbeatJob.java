/*
 * Runs a persisted job every 15 minutes on any network while the device is linked; each run
 * resumes lost-mode handling and sends a heartbeat. schedule does nothing when unlinked or when
 * the job is already pending, and cancel removes it through the shared JOB_ID.
 */
package br.com.miririo.protecaopessoal;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.TimeUnit;

public final class RemoteHeartbeatJob extends JobService {
  private static final int JOB_ID = 8707;

  static void schedule(Context context) {
    if (!SecurePrefs.isRemoteLinked(context)) return;
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    // Skipping a pending job keeps repeated schedule calls from resetting the period.
    if (scheduler == null || scheduler.getPendingJob(JOB_ID) != null) return;
    scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, RemoteHeartbeatJob.class))
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .setPeriodic(TimeUnit.MINUTES.toMillis(15))
      .setPersisted(true)
      .build());
  }

  static void cancel(Context context) {
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    if (scheduler != null) scheduler.cancel(JOB_ID);
  }

  @Override public boolean onStartJob(JobParameters jobParameters) {
    LostModeController.resume(this);
    RemoteDeviceManager.heartbeat(this);
    // False tells JobScheduler the work ended when this method returned.
    return false;
  }

  @Override public boolean onStopJob(JobParameters jobParameters) {
    // True asks the scheduler to retry the job if it is stopped early.
    return true;
  }
}
