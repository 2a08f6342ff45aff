/*
 * Runs one background refresh. onStartJob hands sync and then poll to the AccountClient.IO
 * executor and returns true, so the job stays active until jobFinished is called; a failure is
 * only logged and never rescheduled.
 */
package tr.com.pririza.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

/** Background job that syncs the account and polls for notices. */
public final class NoticeJob extends JobService {

  @Override
  public boolean onStartJob(JobParameters params) {
    AccountClient.IO.execute(
        () -> {
          try {
            AccountClient client = new AccountClient(this);
            client.sync();
            client.poll(true);
          } catch (Exception e) {
            Log.w("ZincirNotice", "Background notice refresh failed", e);
          }
          jobFinished(params, false);
        });
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    return true;
  }
}
