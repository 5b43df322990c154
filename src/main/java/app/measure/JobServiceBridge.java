/*
 * Declares hand-offs for a job service: intent handling, scheduled-job checks and finishing jobs.
 */
package app.measure;

import android.app.job.JobParameters;
import android.content.Intent;

public interface JobServiceBridge {

  void handleIntent(Intent intent);

  boolean isJobScheduled(int jobId);

  void finishJob(JobParameters params, boolean wantsReschedule);

}
