package com.mitenix.neearly.utils;

import com.firebase.jobdispatcher.r;
import com.firebase.jobdispatcher.y;

/**
 * Job service whose job method returns 0 without doing any work.
 */
public class DispatchLocationService extends y {

    @Override
    public int c(r job) {
        return 0;
    }
}
