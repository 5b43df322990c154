package app.measure;

import android.app.job.JobParameters;
import android.content.Intent;

/**
 * Hooks a job service delegates to: intent handling, a scheduling check and job completion.
 */
public interface JobServiceBridge {

  void handleIntent(Intent i);

  boolean isJobScheduled(int jb);

  void finishJob(JobParameters jb, boolean u);

}
