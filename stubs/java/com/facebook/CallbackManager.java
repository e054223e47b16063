// Stand-in for the Facebook SDK's CallbackManager: routes activity results to Facebook callbacks.
// Login here completes without a Facebook activity, so no activity result is ever Facebook's.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** Returns true when the result belonged to a Facebook operation and was handled. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Always false here, unlike the SDK's manager, which handles the results of its own
            // login requests.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
