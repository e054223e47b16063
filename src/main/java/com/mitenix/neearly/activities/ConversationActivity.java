package com.mitenix.neearly.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.VolleyError;
import com.mitenix.neearly.ApiConfig;
import com.mitenix.neearly.R;
import com.mitenix.neearly.a.MessageAdapter;
import com.mitenix.neearly.api.ApiClient;
import com.mitenix.neearly.api.CachedImageLoader;
import com.mitenix.neearly.model.OtherUser;
import com.mitenix.neearly.db.ContactDataSource;
import com.mitenix.neearly.db.ContactStatus;
import com.mitenix.neearly.chat.XmppHandler;
import com.mitenix.neearly.model2.ContactEntry;
import com.mitenix.neearly.model.ChatMessage;
import com.mitenix.neearly.events.ChatEvent;
import com.mitenix.neearly.events.ContactChangedEvent;
import com.mitenix.neearly.events.NamedLocation;
import com.mitenix.neearly.utils.AppUtils;

import java.util.ArrayList;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * The ConversationActivity is the class used to manage the display of the messages in a conversation window and
 * manages the sending and receiving of messages
 */
public class ConversationActivity extends BaseActivity {

    // the random generator
    private final Random random = new Random();
    // the list of chat messages to display
    private ArrayList<ChatMessage> messages;
    // the message input EditText
    private EditText messageInput;
    // the message send button
    private ImageButton sendButton;
    // the caching downloader
    private CachedImageLoader imageCache;
    // the custom adapter for the ListView of messages
    private MessageAdapter messageAdapter;
    // the remote contact to which we are chatting
    private ContactEntry remoteContact;


    /**
     * Shows a message about the authorization state of the remote contact
     *
     * @param msg         the message
     * @param buttonLabel the label of the message button
     */
    private void showLocationMessage(String msg, String buttonLabel) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.locationMessageLayout);
        ((TextView) (layout.findViewById(R.id.msgTextView)))
                .setText(Html.fromHtml(msg), TextView.BufferType.SPANNABLE);
        ((Button) findViewById(R.id.msgButton)).setText(buttonLabel);
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * reload all the messages from the remote peer from the SqlLite database
     */
    private void reloadMessages() {
        // Hydrate the messages adapter
        messages.clear();

        // Load messages from db
        ContactDataSource dataSource = ContactDataSource.getInstance(ConversationActivity.this);
        // open and close bracket every data-source use in this class; they are never held across
        // calls.
        dataSource.open();
        // Rows loaded from the database pass the peer's name as the ChatMessage user; the field is
        // not used for display here.
        for (com.mitenix.neearly.model2.ChatMessage m : dataSource.findMessages(remoteContact.getId()))
            messages.add(new ChatMessage(String.valueOf(m.getId()), String.valueOf(m.getPeer()), m.isMine(), m.getTimestamp(), m.getBody(), "TEXT"));

        // Reset unread msg counter
        dataSource.setUnreadCount(remoteContact.getId(), 0);
        dataSource.close();
    }

    /**
     * Load the remoteContact's avatar to display both in the view and in the top left corner of the screen
     */
    private void loadAvatar() {

        final ImageView toolbarAvatar = (ImageView) findViewById(R.id.toolbarAvatarImage);    // Used in the toolbar bar
        final ImageView avatarView = (ImageView) findViewById(R.id.avatarImageView);       // Used in the empty state of conversation (w/ contact's info)

        // Set contact avatar
        String avatarUrl = remoteContact.getAvatar();
        if (avatarUrl != null) {
            imageCache.get(ApiConfig.galleryUrl + "/" + avatarUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap bitmap = response.getBitmap();
                    if (bitmap != null)
                        try {
                            Bitmap roundAvatar = AppUtils.circleCrop(bitmap, 100);
                            toolbarAvatar.setImageBitmap(roundAvatar);
                            avatarView.setImageBitmap(roundAvatar);
                        } catch (IllegalArgumentException ex) {
                            Log.d("Neearly", "mainPic setImageBitmap exception: " + ex.getMessage());
                        }
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        } else {
            // An unknown gender leaves imageId at -1 and keeps the layout's default avatars.
            int imageId = -1;
            char gender = remoteContact.getGender();
            if (gender == 'M')
                imageId = R.drawable.avatar_boy;
            else if (gender == 'F')
                imageId = R.drawable.avatar_girl;
            if (imageId == -1)
                return;
            Bitmap roundAvatar = AppUtils.circleCrop(
                    BitmapFactory.decodeResource(getResources(), imageId),
                    100
            );
            toolbarAvatar.setImageBitmap(roundAvatar);
            avatarView.setImageBitmap(roundAvatar);
        }
    }

    /**
     * Starts the process of sending a chat message via the XMPP impl
     */
    private void sendMessage() {
        // Get the message body
        String msg = messageInput.getEditableText().toString();
        // Empty input is ignored, so no contact status change or event is sent.
        if (!TextUtils.isEmpty(msg)) {

            /*
             * Add friend automatically (if this is the first time that we reach out to this buddy), send an auth request, and update the status for the remoteContact
            */
            ContactStatus status = XmppHandler.getInstance().addBuddy(remoteContact);
            if (status != null) {
                if (remoteContact.getStatus() != status) {
                    remoteContact.setStatus(status);
                    updateInputState();
                }
            } else
                Log.w("Neearly", "Error, got getStatus null for contact " + remoteContact.getUsername());

            // Clear the input
            messageInput.setText("");

            // fake the id for this message
            int id = random.nextInt(1000);
            // get the current time
            long msgTime = System.currentTimeMillis();

            // Create message model
            ChatMessage cm = new ChatMessage(
                    String.valueOf(id),
                    remoteContact.getUsername(),
                    true /* mine */,
                    msgTime,
                    msg,
                    "TEXT"
            );

            // Add model to the Adapter
            messageAdapter.addMessage(cm);
            // notify the adapter
            messageAdapter.notifyDataSetChanged();

            // Publish the sent message on the event bus
            EventBus.getDefault().post(
                    new NamedLocation(remoteContact.getUsername(),
                            msgTime, msg));

        }
    }

    /**
     * Update the state of the input elements based on the auth status of the remote contact
     */
    private void updateInputState() {
        // Only the pending states change the button to "back"; the others keep the "ok" label.
        int buttonTextId = R.string.conv_button_ok;
        String msg;

        // A null status throws here, because a switch on an enum dereferences it.
        switch (remoteContact.getStatus()) {
            case AUTH_REQ_SENT:
            case AUTH_2NDREQ_SENT:
                messageInput.setEnabled(false);
                sendButton.setEnabled(false);
                // and hide the keyboard
                AppUtils.hideKeyboard(this);
                msg = getString(R.string.conv_auth_pending, remoteContact.getContactName());
                buttonTextId = R.string.conv_button_back;
                break;
            case AUTH_REJECTED:
                messageInput.setEnabled(false);
                sendButton.setEnabled(false);
                // and hide the keyboard
                AppUtils.hideKeyboard(this);
                msg = getString(R.string.conv_auth_rejected, remoteContact.getContactName());
                break;
            case AUTH_FIRST_REJECTED:
                messageInput.setEnabled(false);
                sendButton.setEnabled(false);
                // and hide the keyboard
                AppUtils.hideKeyboard(this);
                msg = getString(R.string.conv_auth_first_rejected,
                        remoteContact.getContactName(),
                        remoteContact.getContactName()
                );
                break;
            // FRIEND and INITIAL return early and never reach showLocationMessage.
            case FRIEND:
            case INITIAL:
                // first time that we try to contact him/her
                messageInput.setEnabled(true);
                sendButton.setEnabled(true);
                hideLocationMessage();
                return;
            default:
                return;
        }
        showLocationMessage(msg, getString(buttonTextId));
    }

    /**
     * Hide location message hide the both the location message (if shown) and the approve button.
     */
    private void hideLocationMessage() {
        ((LinearLayout) findViewById(R.id.locationMessageLayout)).setVisibility(View.INVISIBLE);

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /*
     * Subscribers, Event and Bus related code
     */

    /**
     * This is the subscriber that receives the messages published on the event bus.
     * The adapter refresh is posted to the UI thread.
     *
     * @param event the {@link ChatEvent} event
     */
    @Subscribe
    public void onChatEvent(final ChatEvent event) {
        // A chat message belongs to this conversation only if its peer equals the contact's
        // username.
        if (event.getPeer().equals(remoteContact.getUsername())) {
            // Reset unread msg counter
            ContactDataSource dataSource = ContactDataSource.getInstance(ConversationActivity.this);
            dataSource.open();
            // The chat is open on screen, so incoming messages for it are counted as read straight
            // away.
            dataSource.setUnreadCount(remoteContact.getId(), 0);
            dataSource.close();

            // The message is coming from this chat
            final ChatMessage cm = new ChatMessage(
                    String.valueOf(0),
                    event.getPeer(),
                    false /* mine */,
                    event.getTime(),
                    event.getBody(),
                    "TEXT"
            );
            // The list is changed on the UI thread together with the notify, so the adapter never
            // sees a size mismatch.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageAdapter.addMessage(cm);
                    messageAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactChangedEvent(ContactChangedEvent event) {
        Log.d("Neearly", "Conversation::onContactChanged received: " + event);
        // basic check that the event is about this contact
        if (event.getContactEntry().getId() == remoteContact.getId() &&
                event.getContactEntry().getUsername().equals(remoteContact.getUsername())) {
            // Update model
            remoteContact = event.getContactEntry();
            // Update UI
            updateInputState();
        }


    }

    /**
     * Performs initial initialisation of the activity
     *
     * @param savedInstanceState the bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        imageCache = ApiClient.getInstance(this).getImageLoader();

        // Get views
        messageInput = (EditText) findViewById(R.id.messageText);
        sendButton = (ImageButton) findViewById(R.id.sendButton);
        ListView listView = (ListView) findViewById(R.id.messageListView);
        // clear the list view divider
        listView.setDivider(null);

        // Scroll down as long as we're at the end
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // Together with transcript mode, this keeps the newest message at the bottom in view.
        listView.setStackFromBottom(true);

        // Set a Message Adapter with empty values
        messages = new ArrayList<>();
        messageAdapter = new MessageAdapter(this, messages);
        listView.setAdapter(messageAdapter);

        // Set Go Back button
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left);
        setSupportActionBar(toolbar);

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // Set on toolbar menu click
        ImageButton menuButton = (ImageButton) findViewById(R.id.toolbarBtnMenu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ConversationActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        // Get Intent and it's extra data
        Intent intent = getIntent();
        if (intent != null) {
            Log.d("NeearlyChatActivity", "Intent received: " + intent);
            AppUtils.logExtras(intent);

            OtherUser user = (OtherUser) intent.getSerializableExtra("user");
            if (user != null) {
                // Update window title
                ((TextView) findViewById(R.id.toolbarTitle)).setText(user.name);

                // Add contact to the DB if it doesn't exist already (from newly met user on API request)
                ContactDataSource dataSource = ContactDataSource.getInstance(ConversationActivity.this);
                dataSource.open();
                ContactEntry contactEntry;
                // if contact entry doesn't exists yet
                if (!dataSource.contactExists(user.email))
                    contactEntry = dataSource.addContact(user.email, user.name, user.mainPic, user.gender, user.age);
                else {
                    // the contact exists but we need to update it's latest details that come from the app
                    dataSource.updateContact(user.email, user.name, user.mainPic, user.gender, user.age);
                    // we should optimize this by direct update and then returning the contact entry
                    contactEntry = dataSource.findContact(user.email);
                }
                // assign the contact entry to the local variable for further reference
                remoteContact = contactEntry;
                dataSource.close();

                // do a last check
                if (remoteContact == null) {
                    Log.w("Neearly", "Conversation Activity launched but remoteContact is null for " + user.email);
                    finish();
                    return;
                }

                // Load avatar
                loadAvatar();

                // block or allow user's input depending on the contact status
                updateInputState();
            } else {
                // Without a user there is no conversation to show
                finish();
            }
        }
    }

    /**
     * Click callback, attached by the xml
     *
     * @param view the view which the user clicked
     */
    public void onItemClick(View view) {
        switch (view.getId()) {
            case R.id.msgButton:
                switch (remoteContact.getStatus()) {
                    case AUTH_REQ_SENT:
                    case AUTH_2NDREQ_SENT:
                    case AUTH_REJECTED:
                        // Return to the user list fragment
                        onBackPressed();
                        return;
                    // After a first rejection the user may try again; the input is enabled and so
                    // is the send button below.
                    case AUTH_FIRST_REJECTED:
                        // Clear out that we rejected and remove box
                        hideLocationMessage();
                        // Enable input
                        messageInput.setEnabled(true);
                        break;
                    default:
                        Log.i("Neearly", "Unhandled status on msg button click: " + remoteContact.getStatus().name());
                        return;
                }
                // enable send button
                sendButton.setEnabled(true);
                break;
            case R.id.sendButton:
                // Prevent duplicate sending
                sendButton.setEnabled(false);
                // send the message we typed
                sendMessage();
                // enable send button again
                sendButton.setEnabled(true);
                break;
        }
    }

    /**
     * unegister from the eventbus when we leave this activity
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering on pause means chat events that arrive while in the background only reach
        // the database, and are shown by the reload in onResume.
        EventBus.getDefault().unregister(this);
        Log.d("Neearly", "ConversationActivity paused");
    }

    /**
     * Register on the eventbus and reload the messages when resumed
     */
    @Override
    protected void onResume() {
        super.onResume();

        // An intent without a user finished the activity in onCreate, so remoteContact is set.
        Log.d("Neearly", "Setting up chat receiver for " + remoteContact.getUsername());
        EventBus.getDefault().register(ConversationActivity.this);
        // reload all the messages from the SqlLite database
        reloadMessages();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // notify the message adapter that data has changed
                messageAdapter.notifyDataSetChanged();
            }
        });
    }

}
