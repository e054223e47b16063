/*
 * Shows another user's profile, received as the "user" extra: name, age, and a picture pager
 * filled from that user's server gallery. It also shows a bottom area chosen by the stored contact
 * status. onResume reads that status from ContactDataSource and registers for ContactChangedEvent,
 * and onPause unregisters, so status changes arrive only while the screen is in the foreground.
 * updateStatusLayout switches between the Message button, accept/reject buttons for a received
 * chat request, and a blocked notice. Accepting reuses onItemClick to open ConversationActivity.
 */
package com.mitenix.neearly.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mitenix.neearly.R;
import com.mitenix.neearly.a.ProfileImagePagerAdapter;
import com.mitenix.neearly.api.ApiClient;
import com.mitenix.neearly.dto.ProfilePics;
import com.mitenix.neearly.model.OtherUser;
import com.mitenix.neearly.chat.XmppHandler;
import com.mitenix.neearly.db.ContactDataSource;
import com.mitenix.neearly.db.ContactStatus;
import com.mitenix.neearly.model2.ContactEntry;
import com.mitenix.neearly.events.ContactChangedEvent;
import com.mitenix.neearly.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileActivity extends BaseActivity {
    /**
     * Backing list held by picturesAdapter; the gallery callbacks add to it and then notify the
     * adapter.
     */
    private List<String> pictureUrls;
    private ProfileImagePagerAdapter picturesAdapter;
    private ConstraintLayout chatRequestLayout, blockedRequestLayout;
    private Button sendButton;
    /**
     * Null when the intent lacked a "user" extra; the code that reads it either checks for null or
     * runs only after a non-null check.
     */
    private OtherUser contact;

    /**
     * Keeps exactly one of three areas visible. AUTH_REQ_RECEIVED shows the accept/reject buttons,
     * AUTH_REJECTED shows the blocked notice, and a null entry or any other status shows the
     * Message button.
     */
    private void updateStatusLayout(final ContactEntry contactEntry) {
        if (contactEntry != null) {
            switch (contactEntry.getStatus()) {
                case AUTH_REQ_RECEIVED:
                    sendButton.setVisibility(View.INVISIBLE);
                    chatRequestLayout.setVisibility(View.VISIBLE);
                    blockedRequestLayout.setVisibility(View.INVISIBLE);
                    // Set listeners
                    ((Button) chatRequestLayout.findViewById(R.id.acceptChatButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // addBuddy returns the new status, or null; on null the status is left
                            // unchanged and the layout stays as it is.
                            ContactStatus newStatus = XmppHandler.getInstance().addBuddy(contactEntry);
                            if (newStatus != null) {
                                contactEntry.setStatus(newStatus);
                                // Now that status has been changed, we can simulate button was pressed (to display Message button)
                                onItemClick(findViewById(R.id.sendButton));
                            }
                        }
                    });
                    ((Button) chatRequestLayout.findViewById(R.id.rejectChatButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On success the layout is redrawn for the returned status; on null
                            // only a warning is logged and the buttons stay.
                            ContactStatus newStatus = XmppHandler.getInstance().rejectBuddy(contactEntry);
                            if (newStatus != null) {
                                contactEntry.setStatus(newStatus);
                                updateStatusLayout(contactEntry);
                            } else {
                                Log.w("Neearly", String.format("Internal Error rejecting contact %1$s on status %2$s", contactEntry.getUsername(), contactEntry.getStatus().name()));
                            }
                        }
                    });
                    // Returning here keeps the default visibility block below from overriding this
                    // case.
                    return;
                case AUTH_REJECTED:
                    sendButton.setVisibility(View.INVISIBLE);
                    chatRequestLayout.setVisibility(View.INVISIBLE);
                    blockedRequestLayout.setVisibility(View.VISIBLE);
                    return;
            }
        }

        sendButton.setVisibility(View.VISIBLE);
        chatRequestLayout.setVisibility(View.INVISIBLE);
        blockedRequestLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        // The loading indicator is hidden by whichever gallery callback answers, or right away
        // when there is no intent.
        showLoading(true);

        sendButton = findViewById(R.id.sendButton);
        chatRequestLayout = findViewById(R.id.chatRequestLayout);
        blockedRequestLayout = findViewById(R.id.blockedRequestLayout);

        // Set up pager with static content (ie, profile images)
        pictureUrls = new ArrayList<>();
        // The adapter holds this list itself, so the callbacks add to it and then notify it
        // instead of building a new adapter.
        picturesAdapter = new ProfileImagePagerAdapter(this, pictureUrls);
        ViewPager viewPager = findViewById(R.id.pager);

        TabLayout tabLayout = findViewById(R.id.tabDots);
        // The second argument makes the dot tabs follow later adapter changes, so the dots update
        // when pictures are added.
        tabLayout.setupWithViewPager(viewPager, true);

        // Set up toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setElevation(0.0F);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        // Bring toolbarLayout to the front so it appears Over viewPager
        findViewById(R.id.toolbarLayout).bringToFront();

        // Get contact details from intent
        final Intent intent = getIntent();
        if (intent != null) {
            Log.d("NeearlyProfileActivity", "Intent received: " + intent);
            AppUtils.logExtras(intent);

            // OtherUser arrives as a Serializable extra under the key "user".
            contact = (OtherUser) intent.getSerializableExtra("user");
            if (contact != null) {
                ((TextView) findViewById(R.id.nameText)).setText(contact.name);
                ((TextView) findViewById(R.id.ageText)).setText(String.valueOf(contact.age));

                // The gallery is looked up by the contact's email.
                ApiClient.getInstance(this).getUserGallery(contact.email,
                        new ApiClient.ResponseCallback<ProfilePics>() {
                            @Override
                            public void onSuccess(ProfilePics result) {
                                showLoading(false);
                                // A null pics list leaves the pager empty.
                                if (result.pics != null) {
                                    pictureUrls.addAll(result.pics);
                                }
                                // The adapter change is posted to the UI thread, which makes the
                                // notify run on the main thread whatever thread the callback uses.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        picturesAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        },
                        new ApiClient.ErrorCallback() {
                            @Override
                            public void onError(ApiClient.ErrorType errorType, int statusCode, String errorMessage) {
                                showLoading(false);
                                // When the gallery request fails, the contact's single main
                                // picture is shown instead.
                                pictureUrls.add(contact.mainPic);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        picturesAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                );
                // The adapter is attached after the request starts; the callbacks only add to the
                // list and notify.
                viewPager.setAdapter(picturesAdapter);
            }
        } else {
            // Without an intent there is nothing to show, so the screen closes.
            showLoading(false);
            finish();
        }
    }

    public void onItemClick(View view) {
        switch (view.getId()) {
            case R.id.backButton:
                onBackPressed();
                break;
            // Also called directly after a chat request is accepted, to open the conversation with
            // the same "user" extra.
            case R.id.sendButton:
                if (contact != null) { // Contact may be missing from the intent
                    Intent intent = new Intent(this, ConversationActivity.class);
                    intent.putExtra("user", contact);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the register call in onResume, so events are delivered only between resume
        // and pause.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        EventBus.getDefault().register(this);

        // Retrieve current contact status
        ContactDataSource cds = ContactDataSource.getInstance(this);
        // The data source is opened only for this lookup and closed right after it.
        cds.open();
        // contact.email is used as the contact username; without the "user" extra there is no
        // stored status, and the Message button shows.
        ContactEntry contactEntry = contact != null ? cds.findContact(contact.email) : null;
        cds.close();
        updateStatusLayout(contactEntry);
    }

    /* EVENT BUS */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactChangedEvent(ContactChangedEvent ev) {
        Log.d("Neearly", "Profile::onContactChanged received: " + ev);
        // Only react to events for the displayed contact
        if (contact != null && ev.getContactEntry().getUsername().equals(contact.email)) {
            updateStatusLayout(ev.getContactEntry());
        }
    }


}
