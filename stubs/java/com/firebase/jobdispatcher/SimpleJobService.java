// Stand-in for Firebase JobDispatcher's SimpleJobService: a Service that runs each job with
// onRunJob.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class SimpleJobService extends Service {

    /** Runs the job; returns 0 on success, 1 to retry later, 2 for a failure not retried. */
    public abstract int onRunJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
