/*
 * Checks MyFireBaseIdService.onTokenRefresh. The new push token is saved in default preferences
 * under "fbToken" in both tests. It is sent as PUT account/push only when a login token was saved;
 * without one, no request goes out.
 */
package com.mitenix.neearly.firebase;

import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mitenix.neearly.Harness;
import com.mitenix.neearly.utils.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Push token refresh. */
@RunWith(RobolectricTestRunner.class)
public class MyFireBaseIdServiceTest extends Harness {

    private void refresh() {
        // Creates the service, then calls onTokenRefresh directly, as the push library would.
        Robolectric.buildService(MyFireBaseIdService.class).create().get().onTokenRefresh();
    }

    private String savedPushToken() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("fbToken", null);
    }

    @Test
    public void savedLoginOrSignedInClientSendsTheRefreshedToken() throws Exception {
        // Saves a login token in preferences without signing in the client; refresh picks it up,
        // and afterwards the client holds a token.
        new AppPrefs(app).saveToken(register("Ida", newEmail("ida"), "secret", 'F', 33));
        List<String> requests = watchRequests();
        refresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), savedPushToken());
        assertEquals("PUT account/push", requests.get(0));
        idleUntil("push token accepted", () -> ShadowLog.getLogsForTag("Neearly").stream()
                .anyMatch(l -> l.msg.equals("Push token updated successfully")));
        assertTrue(api().hasAuthToken());
        refresh();
        // A second refresh sends the token again, giving two requests in total.
        assertEquals(2, Collections.frequency(requests, "PUT account/push"));
    }

    @Test
    public void tokenStaysLocalWithoutLogin() throws Exception {
        List<String> requests = watchRequests();
        refresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), savedPushToken());
        assertFalse(api().hasAuthToken());
        assertTrue(requests.isEmpty());
    }
}
