/*
 * Robolectric tests check which screen SplashActivity opens first. startFromSplash builds the
 * splash screen, runs the looper until it starts an activity, and returns that activity's class
 * name. The choice depends on whether a token is saved, whether the server accepts it, and whether
 * the account has an avatar.
 */
package com.mitenix.neearly.activities;

import android.content.Intent;

import com.mitenix.neearly.Harness;
import com.mitenix.neearly.utils.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's login check. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest extends Harness {

    private String startFromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        // The choice waits on a server check, so the looper is run until an activity has been
        // started.
        idleUntil("next screen", () -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void noSavedTokenOpensLogin() {
        assertEquals(LoginActivity.class.getName(), startFromSplash());
    }

    @Test
    public void savedTokenWithAvatarOpensUsers() throws Exception {
        String token = register("Ann", newEmail("ann"), "secret", 'F', 30);
        signIn(token);
        // Uploading a picture gives the account an avatar, so Users opens instead of Upload.
        upload(1);
        assertEquals(UsersActivity.class.getName(), startFromSplash());
    }

    @Test
    public void savedTokenWithoutAvatarOpensUpload() {
        // Only the token is saved; the splash screen fetches the user itself.
        new AppPrefs(app).saveToken(register("Bob", newEmail("bob"), "secret", 'M', 40));
        assertEquals(UploadProfilePicActivity.class.getName(), startFromSplash());
    }

    @Test
    public void rejectedTokenLogsOut() {
        // The server rejects this token, so the splash screen must clear it and open Login.
        new AppPrefs(app).saveToken("not-a-token");
        assertEquals(LoginActivity.class.getName(), startFromSplash());
        assertTrue(new AppPrefs(app).getToken().isEmpty());
    }
}
