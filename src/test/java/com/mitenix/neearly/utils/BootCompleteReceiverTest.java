/*
 * Checks the manifest wiring and smoke-runs two components. The package manager must resolve
 * BOOT_COMPLETED to BootCompleteReceiver, which then logs "Boot Complete received" once the main
 * looper runs. It must also resolve the JobDispatcher execute action to DispatchLocationService,
 * whose onRunJob is expected to return 0.
 */
package com.mitenix.neearly.utils;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boot receiver and job service. */
@RunWith(RobolectricTestRunner.class)
public class BootCompleteReceiverTest {

    @Test
    public void bootReceiverAndJobServiceAreDeclaredAndRun() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // get(0) takes the first matching receiver, so any other boot receiver resolved ahead of
        // this one fails the check.
        assertEquals(BootCompleteReceiver.class.getName(), pm.queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
        app.sendBroadcast(boot);
        // sendBroadcast only queues delivery on the main looper, and idling it runs onReceive
        // before the log is searched.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("Neearly").stream().anyMatch(l -> l.msg.equals("Boot Complete received")));

        // setPackage limits resolution to this app's own services.
        Intent job = new Intent("com.firebase.jobdispatcher.ACTION_EXECUTE").setPackage(app.getPackageName());
        assertEquals(DispatchLocationService.class.getName(), pm.resolveService(job, 0).serviceInfo.name);
        // The lambda supplies the job parameters, answering "location" from their single abstract
        // method.
        assertEquals(0, Robolectric.buildService(DispatchLocationService.class).create().get().onRunJob(() -> "location"));
    }
}
