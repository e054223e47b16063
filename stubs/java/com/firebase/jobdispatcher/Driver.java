// Stand-in for Firebase JobDispatcher's Driver: the scheduling backend a FirebaseJobDispatcher
// uses. The app only hands one to the dispatcher, so it has no members here.
package com.firebase.jobdispatcher;

public interface Driver {
}
