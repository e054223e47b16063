/*
 * Logs each broadcast it receives and does nothing else; no work is started from here.
 */
package com.mitenix.neearly.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Neearly", "Boot Complete received");

    }
}
