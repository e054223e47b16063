// Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher: schedules jobs through a Driver.
// The app only makes one, so it only keeps its driver.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        if (driver == null) {
            throw new NullPointerException("driver must not be null");
        }
        this.driver = driver;
    }
}
