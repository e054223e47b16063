/*
 * Settings screen with a toolbar, an unread-message badge, a push-notification switch, and links
 * to account, invite, legal and logout actions. The badge is loaded from ContactDataSource on each
 * resume. After that it goes up by one for every ChatEvent posted on the EventBus while the
 * activity is in the foreground. Registering in onResume and unregistering in onPause keep those
 * two steps paired. The push switch sends the cached current user's profile to the server with the
 * new flag, and the cached user changes only after the server accepts it.
 */
package com.mitenix.neearly.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenix.neearly.Application;
import com.mitenix.neearly.R;
import com.mitenix.neearly.api.ApiClient;
import com.mitenix.neearly.dto.EmptyDto;
import com.mitenix.neearly.dto.MeProfileDetails;
import com.mitenix.neearly.model.MeUser;
import com.mitenix.neearly.db.ContactDataSource;
import com.mitenix.neearly.events.ChatEvent;
import com.mitenix.neearly.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends BaseActivity {

    private TextView unreadBadgeText;

    /**
     * The toolbar's up arrow acts as Back.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Events arrive on the main thread because the handler changes the badge view. Each event adds
     * one to the number shown; an empty badge counts as 0, so the first event shows 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatEvent(ChatEvent event) {
        long count = 0;
        if (!unreadBadgeText.getText().toString().isEmpty()) count = Long.valueOf(unreadBadgeText.getText().toString());
        AppUtils.setBadgeCount(unreadBadgeText, ++count);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        unreadBadgeText = findViewById(R.id.unreadMessagesBadgeText);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left);

        AppUtils.setupToolbarLogo(this, toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // action bar display options
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);


        ImageButton toolbarBtnMessages = findViewById(R.id.toolbarBtnMessages);
        toolbarBtnMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this,
                        ConversationListActivity.class);
                startActivity(intent);
            }
        });

        final Typeface font = ResourcesCompat.getFont(this, R.font.mont_medium);
        TextView versionText = findViewById(R.id.versionText);
        versionText.setTypeface(font);
        // The version label is filled from a format string resource that takes two arguments.
        versionText.setText(getString(R.string.settings_version, "1.0.3", 3));

        SwitchCompat pushSwitch = findViewById(R.id.notificationsOpt1);
        pushSwitch.setTypeface(font);
        final MeUser user = Application.getInstance().getCurrentUser();
        // With no cached user the screen closes, and the return stops the rest of onCreate before
        // the switch gets a listener.
        if(user==null) {
            finish();
            return;
        }
        // The initial state is set before the listener is attached, so setting it does not send an
        // update request.
        pushSwitch.setChecked(user.pushEnabled);
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                showLoading(true);
                // The cached name, email, gender and age are sent unchanged along with the new
                // push flag; the third argument is passed as null.
                ApiClient.getInstance(SettingsActivity.this).updateMe(
                        new MeProfileDetails(user.name, user.email, null, user.gender, user.age, isChecked),
                        new ApiClient.ResponseCallback<EmptyDto>() {
                            @Override
                            public void onSuccess(EmptyDto result) {
                                showLoading(false);
                                // The cached user is changed only here, after a successful
                                // response, and is stored back through Application.
                                user.pushEnabled = isChecked;
                                Application.getInstance().setCurrentUser(user);
                                Toast.makeText(SettingsActivity.this, R.string.myaccount_message_updated, Toast.LENGTH_SHORT).show();
                            }
                        },
                        new ApiClient.ErrorCallback() {
                            @Override
                            public void onError(ApiClient.ErrorType type, int httpCode, String error) {
                                showLoading(false);
                                Log.i("Neearly", "UpdateMe Error Response: " + type.toString() + " - " + httpCode + " - " + error);
                                Toast.makeText(SettingsActivity.this, "ERROR: " + error, Toast.LENGTH_LONG).show();
                            }
                        }
                );
            }
        });

    }

    /**
     * Logout and invite act at once and return. Every other known id builds an Intent, which the
     * single startActivity call at the end launches. Unknown ids are logged with their resource
     * name and ignored.
     */
    public void onItemClick(View view) {

        Intent intent;
        int id = view.getId();
        if(id==R.id.logoutButton) {
            logout();
            return;
        }else if(id==R.id.inviteButton) {
            AppUtils.shareInvite(this);
            return;
        }else if(id==R.id.myAccountSettings) {
            intent = new Intent(this, MyAccountActivity.class);
        }else if(id==R.id.legalOpt1 || id==R.id.legalOpt2) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData( Uri.parse("https://www.app.example/politica-de-privacidad/"));
        }else if(id==R.id.versionText) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData( Uri.parse("https://www.developer.example/"));
        }else {
            Log.d("Neearly", "Unhandled item " + getResources().getResourceName(id) + "(" + id + ") on settings page" );
            return;
        }
        startActivity(intent);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // ChatEvent delivery stops while the screen is not in the foreground; onResume registers
        // again.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Events posted while the screen was paused were never received, so the badge is reloaded
        // from the database here. The data source is opened only for this read and closed right
        // after.
        ContactDataSource dataSource = ContactDataSource.getInstance(this);
        dataSource.open();
        AppUtils.setBadgeCount(unreadBadgeText, dataSource.getUnreadTotal());
        dataSource.close();
        // Registering after the badge is set means new events add to the fresh total rather than
        // to a stale one.
        EventBus.getDefault().register(this);
    }
}
