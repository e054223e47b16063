/*
 * Job service whose job does no work: onRunJob returns 0 at once.
 */
package com.mitenix.neearly.utils;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.SimpleJobService;

public class DispatchLocationService extends SimpleJobService {

    @Override
    public int onRunJob(JobParameters job) {
        return 0;
    }
}
