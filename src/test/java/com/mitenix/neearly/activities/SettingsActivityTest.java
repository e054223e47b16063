/*
 * Robolectric tests drive SettingsActivity for a signed-in user: the push switch saves to the
 * server, logout clears the session and stops two services, and each menu item starts its target.
 * signedInSettings registers and signs in a fresh account before building the screen, and started
 * consumes one started activity per call, so successive calls see successive launches. The badge
 * test builds the screen without a signed-in user, stores messages, sets a bare current user, and
 * then posts a ChatEvent.
 */
package com.mitenix.neearly.activities;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.mitenix.neearly.Harness;
import com.mitenix.neearly.R;
import com.mitenix.neearly.chat.XmppHandler;
import com.mitenix.neearly.db.ContactDataSource;
import com.mitenix.neearly.dto.MeResponse;
import com.mitenix.neearly.events.ChatEvent;
import com.mitenix.neearly.utils.AppPrefs;
import com.mitenix.neearly.utils.LocationService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends Harness {

    /**
     * A user must be signed in first, because without a current user the screen finishes at once
     * (see the badge test).
     */
    private SettingsActivity signedInSettings() {
        signIn(register("Sue", newEmail("sue"), "secret", 'F', 25));
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * getNextStartedActivity removes the entry it returns, so each call sees the next launch in
     * order.
     */
    private static String started(ShadowActivity shadow) {
        return shadow.getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void pushSwitchIsSavedOnServer() {
        SettingsActivity settings = signedInSettings();
        SwitchCompat push = settings.findViewById(R.id.notificationsOpt1);
        // A new account starts with push enabled.
        assertTrue(push.isChecked());
        push.performClick();
        idleUntil("toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(settings.getString(R.string.myaccount_message_updated), ShadowToast.getTextOfLatestToast());
        // Both me() and the app's cached current user must show the change.
        assertFalse(me().pushEnabled);
        assertFalse(app.getCurrentUser().pushEnabled);
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        SettingsActivity settings = signedInSettings();
        // Started before the click, so the logout request's "done POST account/logout" entry is
        // recorded.
        List<String> requests = watchRequests();
        settings.findViewById(R.id.logoutButton).performClick();
        idleUntil("next screen", () -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), started(shadowOf(settings)));
        assertTrue(requests.contains("done POST account/logout"));
        assertTrue(new AppPrefs(app).getToken().isEmpty());
        // The API client drops its auth token as well as the saved one.
        assertFalse(api().hasAuthToken());
        List<String> stopped = new ArrayList<>();
        // Drains every stopped-service intent; contains is used below, so the order they stopped
        // in does not matter.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.contains(XmppHandler.class.getName()));
        assertTrue(stopped.contains(LocationService.class.getName()));
    }

    @Test
    public void itemsOpenTheirTargets() {
        SettingsActivity settings = signedInSettings();
        ShadowActivity shadow = shadowOf(settings);
        assertEquals("Version 1.0.3 (3)", ((TextView) settings.findViewById(R.id.versionText)).getText().toString());
        settings.findViewById(R.id.inviteButton).performClick();
        // Invite starts a chooser; the ACTION_SEND intent it offers is wrapped in EXTRA_INTENT.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        settings.findViewById(R.id.myAccountSettings).performClick();
        assertEquals(MyAccountActivity.class.getName(), started(shadow));
        settings.findViewById(R.id.toolbarBtnMessages).performClick();
        assertEquals(ConversationListActivity.class.getName(), started(shadow));
        // The two legal options and the version text each start an ACTION_VIEW intent.
        for (int id : new int[]{R.id.legalOpt1, R.id.legalOpt2, R.id.versionText}) {
            settings.findViewById(id).performClick();
            assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());
        }
    }

    @Test
    public void badgeCountsOnFromStoredUnreadTotal() {
        // With no current user the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(SettingsActivity.class).setup().get().isFinishing());
        ContactDataSource db = ContactDataSource.getInstance(app);
        // Two messages stored for one contact give the badge its starting count of 2.
        db.open();
        db.addMessage("amy@chat.example", true, 1, "hi");
        db.addMessage("amy@chat.example", true, 2, "there");
        db.close();
        // An empty MeResponse is enough for the screen to stay open.
        app.setCurrentUser(new MeResponse());
        TextView badge = Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findViewById(R.id.unreadMessagesBadgeText);
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        // After this event the badge must read 3; the update is awaited because it may not be
        // immediate.
        EventBus.getDefault().post(new ChatEvent("amy@chat.example", 3, "again"));
        idleUntil("badge", () -> badge.getText().toString().equals("3"));
    }
}
