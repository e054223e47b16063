package com.mitenix.neearly.a;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.VolleyError;
import com.mitenix.neearly.Application;
import com.mitenix.neearly.ApiConfig;
import com.mitenix.neearly.R;
import com.mitenix.neearly.api.ApiClient;
import com.mitenix.neearly.api.CachedImageLoader;
import com.mitenix.neearly.db.ContactStatus;
import com.mitenix.neearly.chat.XmppHandler;
import com.mitenix.neearly.model2.ConversationListEntry;
import com.mitenix.neearly.events.ContactChangedEvent;
import com.mitenix.neearly.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The ConversationListAdapter is used to display and manage elements in the conversation / contact list.
 * It specifically makes uses of a ListView
 */
public class ConversationListAdapter extends ArrayAdapter<ConversationListEntry> {

    // the activity used in this adapter
    private Activity activity;
    // the date format used to format the date of the last message received and shown in the conversation list
    private SimpleDateFormat dateFormat;
    // the caching downloader
    private final CachedImageLoader imageCache;

    /**
     * Instantiates a new {@link ConversationListEntry} adapter.
     *
     * @param activity the activity that manages the current view fragment
     * @param entries  the list of {@link ConversationListEntry} to show
     */
    public ConversationListAdapter(Activity activity, List<ConversationListEntry> entries) {
        // The layout id passed here is only the ArrayAdapter default; getView inflates its own
        // rows.
        super(activity, R.layout.element_contactlist, entries);
        imageCache = ApiClient.getInstance(activity).getImageLoader();
        this.activity = activity;
        this.dateFormat = new SimpleDateFormat(activity.getString(R.string.convlist_date_format));
    }

    /**
     * Get a View that displays the data at the specified position in the data set.
     * Chat requests get a view with accept / reject buttons, other entries show the last message.
     *
     * @param position    The position of the item within the adapter's data set of the item whose view
     *                    we want.
     * @param convertView The old view to reuse, if possible.
     * @param parent      The parent that this view will eventually be attached to.
     * @return A View corresponding to the data at the specified position within this adapter.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Position equal to getCount() passes this check and fails in getItem; only strictly
        // larger values return null.
        if (position > getCount()) {
            Log.w("Neearly", "Error, position " + position + " is less than chat list size " + getCount());
            return null;
        }

        View rowView;

        final ConversationListEntry entry = getItem(position);

        // Inflate the correct view based on whether this is a chat request or not
        LayoutInflater inflater = activity.getLayoutInflater();
        // Chat requests get a separate layout, and convertView is never reused, so every call
        // inflates a fresh row.
        if (entry.getStatus() == ContactStatus.AUTH_REQ_RECEIVED) {

            rowView = inflater.inflate(R.layout.element_chatrequest, null);

            TextView textAgeView = ((TextView) rowView.findViewById(R.id.item_text_age));

            // Update age text
            textAgeView.setText(String.valueOf(entry.getAge()));

            Button buttonAccept = ((Button) rowView.findViewById(R.id.acceptChatButton));
            buttonAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null status means the handler did not act; the entry is left unchanged and
                    // no event is posted.
                    ContactStatus status = XmppHandler.getInstance().addBuddy(entry);
                    if (status != null) {
                        entry.setStatus(status);

                        // Publish an event to update the view
                        ContactChangedEvent event = new ContactChangedEvent(entry);
                        // Listeners for ContactChangedEvent redraw the row; the adapter itself
                        // does not call notifyDataSetChanged.
                        EventBus.getDefault().post(event);
                    }
                }
            });

            Button buttonDeny = ((Button) rowView.findViewById(R.id.rejectChatButton));
            buttonDeny.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContactStatus status = XmppHandler.getInstance().rejectBuddy(entry);
                    if (status != null) {
                        entry.setStatus(status);

                        // Publish an event to update the view
                        ContactChangedEvent event = new ContactChangedEvent(entry);
                        EventBus.getDefault().post(event);
                    } else {
                        Log.w("Neearly", "Internal Error, Reject request on status " + entry.getStatus().name());
                    }
                }
            });

        } else {

            rowView = inflater.inflate(R.layout.element_contactlist, null);

            TextView textBodyView = ((TextView) rowView.findViewById(R.id.item_text_lastMessage));

            // Update last message text
            boolean typing = entry.isTyping();
            textBodyView.setText(typing ? "is typing ..." : entry.getLastMessageBody());

            // Update last message date
            long date = entry.getLastMessageDate();
            // A date of zero or less leaves the date text as the layout default.
            if (date > 0) {
                ((TextView) rowView.findViewById(R.id.item_text_lastMessageDate))
                        .setText(dateFormat.format(date));
            }

            // Update unread badge
            int unreadMsgs = entry.getUnreadMsgs();
            TextView textUnreadMsgs = ((TextView) rowView.findViewById(R.id.unreadMessagesBadgeText));
            // INVISIBLE rather than GONE keeps the badge's space so the row layout does not shift.
            textUnreadMsgs.setVisibility(unreadMsgs > 0 ? View.VISIBLE : View.INVISIBLE);
            if (unreadMsgs > 0)
                textUnreadMsgs.setText(String.valueOf(unreadMsgs));

        }

        /* Common logic */

        // Set place holder image
        final ImageView avatarView = (ImageView) rowView.findViewById(R.id.item_icon_contactlist);
        // Any gender other than 'M' or 'F' leaves the layout's default avatar.
        int imageId = -1;
        char gender = entry.getGender();
        if (gender == 'M')
            imageId = R.drawable.avatar_boy;
        else if (gender == 'F')
            imageId = R.drawable.avatar_girl;
        if (imageId != -1)
            avatarView.setImageBitmap(
                    AppUtils.circleCrop(
                            BitmapFactory.decodeResource(activity.getResources(), imageId),
                            100
                    )
            );

        // Set contact avatar
        String avatarUrl = entry.getAvatar();
        // The request is not cancelled if the row is discarded, so a late response still writes
        // into the old ImageView.
        if (avatarUrl != null)
            imageCache.get(ApiConfig.galleryUrl + "/" + avatarUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Log.d("Neearly", "onResponse: " + response.getRequestUrl() + " Immediate: " + isImmediate + " Bitmap: " + response.getBitmap());
                    final Bitmap bitmap = response.getBitmap();
                    if (bitmap != null)
                        try {
                            // The bitmap is posted to the main handler before it is cropped to a
                            // 100-pixel circle and set.
                            Application.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    avatarView.setImageBitmap(
                                            AppUtils.circleCrop(
                                                    bitmap,
                                                    100
                                            )
                                    );
                                }
                            });
                        } catch (IllegalArgumentException ex) {
                            Log.d("Neearly", "ConversationListAdapter setAvatarImage exception: " + ex.getMessage());
                        }
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

        ((TextView) rowView.findViewById(R.id.item_text_contactName))
                .setText(entry.getContactName());

        // return
        return rowView;
    }

}
