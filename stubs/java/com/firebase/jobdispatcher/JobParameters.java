// Stand-in for Firebase JobDispatcher's JobParameters: what a running job was scheduled with.
package com.firebase.jobdispatcher;

public interface JobParameters {
    /** The job's unique tag. */
    String getTag();
}
