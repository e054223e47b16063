/*
 * Shows the user's conversations as a list sorted newest first and keeps it current while the
 * screen is in the foreground. On each resume it reads the unread total and all entries from
 * ContactDataSource, refills the conversations list handed to the adapter, and redraws. Chat
 * events and contact changes arrive over EventBus only between onResume and onPause, and they edit
 * that same list in place. Tapping a row opens ConversationActivity for that contact. Each update
 * path re-sorts with ConversationComparator and then calls refreshListView.
 */
package com.mitenix.neearly.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitenix.neearly.Application;
import com.mitenix.neearly.R;
import com.mitenix.neearly.a.ConversationListAdapter;
import com.mitenix.neearly.model.OtherUser;
import com.mitenix.neearly.model2.ContactEntry;
import com.mitenix.neearly.model2.ConversationListEntry;
import com.mitenix.neearly.db.ContactDataSource;
import com.mitenix.neearly.events.ChatEvent;
import com.mitenix.neearly.events.ContactChangedEvent;
import com.mitenix.neearly.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConversationListActivity extends BaseActivity {

    private ListView listView;
    private TextView noMessagesText;
    /**
     * Built in onCreate over the conversations list; later updates mutate that list object and
     * never reassign it.
     */
    private ConversationListAdapter conversationAdapter;
    private List<ConversationListEntry> conversations;
    /**
     * Toolbar badge whose text doubles as the running unread count in onChatEvent, so it must hold
     * a plain number or be empty.
     */
    private TextView unreadBadgeText;

    /**
     * Sorts a fresh result from the database, then clears and refills the existing list in place,
     * so the list reference given to the adapter in onCreate stays current. Nothing is redrawn
     * here; callers follow with refreshListView.
     */
    private void reloadConversations() {
        List<ConversationListEntry> list = loadConversations();
        Collections.sort(list, new ConversationComparator());
        conversations.clear();
        conversations.addAll(list);
    }

    /**
     * Hands the redraw to the Application instance as a Runnable. An empty adapter hides the list
     * and shows the no-messages text; otherwise the two views are swapped back only when the list
     * is not already visible.
     */
    private void refreshListView() {
            Application.getInstance().post(new Runnable() {

                @Override
                public void run() {
                    conversationAdapter.notifyDataSetChanged();
                    if (conversationAdapter.isEmpty()) {
                        listView.setVisibility(View.INVISIBLE);
                        noMessagesText.setVisibility(View.VISIBLE);
                    } else if (listView.getVisibility() != View.VISIBLE) {
                        listView.setVisibility(View.VISIBLE);
                        noMessagesText.setVisibility(View.INVISIBLE);
                    }

                }
            });

    }

    /**
     * Opens the data source, reads every contact entry and closes it again, so each call costs a
     * full read.
     */
    private List<ConversationListEntry> loadConversations() {
        ContactDataSource db = ContactDataSource.getInstance(this);
        db.open();
        List<ConversationListEntry> list = db.getContacts();
        db.close();
        return list;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Treats the toolbar up arrow as a back press before letting the superclass handle
        // navigation.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_list);
        noMessagesText = (TextView) findViewById(R.id.noMessagesText);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left);
        AppUtils.setupToolbarLogo(this, toolbar);
        unreadBadgeText = (TextView) toolbar.findViewById(R.id.unreadMessagesBadgeText);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // Set up the conversation list
        conversations = new ArrayList<>();
        // The adapter receives this list reference; reloadConversations and both event handlers
        // depend on it staying the same object.
        conversationAdapter = new ConversationListAdapter(this, conversations);

        listView = (ListView) findViewById(R.id.contactListView);
        listView.setAdapter(conversationAdapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list is disabled while the intent is built and is re-enabled right after
                // startActivity returns.
                listView.setEnabled(false);

                ConversationListEntry conversationListEntry = conversationAdapter.getItem(position);
                // The two null arguments are left empty; only name, username, gender, age and
                // avatar come from the row.
                OtherUser otherUser = new OtherUser(conversationListEntry.getContactName(), conversationListEntry.getUsername(),
                        conversationListEntry.getGender(), conversationListEntry.getAge(), null, null,
                        conversationListEntry.getAvatar());

                Intent intent = new Intent(ConversationListActivity.this, ConversationActivity.class);
                // REORDER_TO_FRONT brings an already running ConversationActivity forward instead
                // of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("user", otherUser);
                startActivity(intent);
                listView.setEnabled(true);
            }

        });
        listView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves long presses unconsumed.
                return false;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the register call in onResume, so no events reach this activity while it is
        // paused.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // The badge is reset from the stored unread total on each resume, replacing any count
        // built up by onChatEvent, and the list is then reloaded to pick up changes made while
        // paused.
        ContactDataSource contactDB = ContactDataSource.getInstance(this);
        contactDB.open();
        AppUtils.setBadgeCount(unreadBadgeText, contactDB.getUnreadTotal());
        contactDB.close();

        reloadConversations();
        refreshListView();
    }

    /**
     * Runs on the main thread. The badge text is read as the current total, with empty meaning 0,
     * and raised by one, so "4" becomes 5.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatEvent(ChatEvent chatEvent) {
        // Update Badge
        long unreadTotal = !unreadBadgeText.getText().toString().isEmpty() ? Long.valueOf(unreadBadgeText.getText().toString()) : 0;

        AppUtils.setBadgeCount(unreadBadgeText, unreadTotal + 1);

        // Only the first entry whose username equals the event's peer gets the new body, the new
        // time and one more unread message. With no match the list is unchanged, but the badge has
        // still gone up; the re-sort then moves an updated row to the top by date.
        for (ConversationListEntry conversation : conversations) {
            if (conversation.getUsername().equals(chatEvent.getPeer())) {
                conversation.setLastMessageBody(chatEvent.getBody());
                conversation.setLastMessageDate(chatEvent.getTime());
                conversation.setUnreadMsgs(conversation.getUnreadMsgs() + 1);
                break;
            }
        }
        Collections.sort(conversations, new ConversationComparator());
        refreshListView();
    }

    /**
     * No thread mode is set, so EventBus delivers this on the thread that posted the event.
     */
    @Subscribe
    public void onContactChangedEvent(ContactChangedEvent event) {
        Log.d("Neearly", "onContactChangedEvent received: " + event);
        ContactEntry contactEntry = event.getContactEntry();

        // Retrieve the index of this changed contact
        int entryIndex = -1;
        for (int i = 0; i < conversationAdapter.getCount(); i++) {
            // A row matches only when both its id and its username equal those of the changed
            // contact.
            if (conversationAdapter.getItem(i).getId() == contactEntry.getId() && conversationAdapter.getItem(i).getUsername().equals(contactEntry.getUsername())) {
                entryIndex = i;
                break;
            }
        }

        // Process the changes
        switch (contactEntry.getStatus()) {
            // Any status other than the three listed below replaces the matching row or appends a
            // new one; placing the default label first does not change which branch runs.
            default:
                if (entryIndex >= 0) {
                    // Replace entry with changed entry
                    conversations.set(entryIndex, new ConversationListEntry(contactEntry, false, false));
                } else {
                    conversations.add(new ConversationListEntry(contactEntry, false, false));
                }
                break;
            // Rejected or initial contacts are dropped from the list; a contact that is not
            // already shown is simply ignored.
            case AUTH_REJECTED:
            case AUTH_FIRST_REJECT:
            case INITIAL:
                if (entryIndex >= 0) {
                    // Remove the entry of this contact
                    conversations.remove(entryIndex);
                }

                break;
        }

        // An empty list hides the ListView at once; otherwise a sort restores date order, since an
        // appended entry lands at the end.
        if(conversationAdapter.isEmpty()) {
            listView.setVisibility(View.INVISIBLE);
            noMessagesText.setVisibility(View.VISIBLE);
        } else {
            Collections.sort(conversations, new ConversationComparator());
        }

        refreshListView();
    }

    /**
     * Orders by last message date descending, then by contact name ascending. For dates 500 and
     * 300, compare returns -1, so the 500 entry comes first; equal dates fall back to
     * String.compareTo on the names.
     */
    private class ConversationComparator implements Comparator<ConversationListEntry> {

        @Override
        public int compare(ConversationListEntry o1, ConversationListEntry o2) {

            long date1 = o1.getLastMessageDate();
            long date2 = o2.getLastMessageDate();
            if (date1 < date2) {
                return 1;
            } else if (date1 > date2) {
                return -1;
            } else {
                return o1.getContactName().compareTo(o2.getContactName());
            }
        }
    }
}
