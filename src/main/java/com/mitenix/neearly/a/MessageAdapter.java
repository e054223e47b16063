package com.mitenix.neearly.a;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitenix.neearly.R;
import com.mitenix.neearly.model.ChatMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * This is the adapter used to bind the messages in the {@link android.widget.ListView} and {@link LinearLayout} and show them as bubbles in the chat window
 */
public class MessageAdapter extends BaseAdapter {

    // the ArrayList to hold the messages
    private final ArrayList<ChatMessage> messages;
    // the layout inflater
    private static LayoutInflater inflater = null;
    // the date format used to format the message date
    private final SimpleDateFormat dateFormat;

    /**
     * Instantiates a new Message adapter.
     *
     * @param context  the context, used to get the system service
     * @param messages the messages to show
     */
    public MessageAdapter(AppCompatActivity context,
                          ArrayList<ChatMessage> messages) {
        super();
        this.messages = messages;
        // The inflater is static, so every instance overwrites it with the service of the most
        // recently created adapter's context.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Example output: "05/03/2024 14:07". The pattern has no locale argument, so the default
        // locale is used.
        this.dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    }

    /**
     * Add message to the messages list
     *
     * @param message the message to add
     */
    public void addMessage(ChatMessage message) {
        this.messages.add(message);
    }

    /**
     * Gets the count of messages to display
     *
     * @return the count of messages to display
     */
    @Override
    public int getCount() {
        return messages.size();
    }

    /**
     * Gets the item that matches the position specified
     *
     * @param position the position of the message to show
     * @return the position itself
     */
    @Override
    public Object getItem(int position) {
        // Returns the position as an Integer, not the ChatMessage; callers must read the message
        // from the list.
        return position;
    }

    /**
     * Gets the ID associated to a message
     *
     * @param position the position of the {@link ChatMessage}
     * @return the ID associated to the {@link ChatMessage}
     */
    @Override
    public long getItemId(int position) {
        // The id is the position, so it shifts whenever messages are inserted before it; stable
        // ids cannot be relied on.
        return position;
    }

    /**
     * Get's the view to inflate for a certain position of the ListView.
     *
     * @param position    the position of the item to return
     * @param convertView the old view to reuse, if possible
     * @param parent      the parent that this view will be attached to
     * @return the configured inflated {@link LinearLayout} view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The message is read before the view is checked, so an out-of-range position throws here.
        final ChatMessage message = messages.get(position);

        // Recycled views keep every property set below, so each branch must reset gravity,
        // background and colour.
        if (convertView == null) {
            convertView = inflater
                    .inflate(R.layout.element_chatbubble, null);
        }

        TextView txtMessage = (TextView) convertView
                .findViewById(R.id.message_text);
        TextView txtDate = (TextView) convertView.findViewById(R.id.message_date);

        // Forced visible because a recycled bubble may arrive in any visibility state.
        txtMessage.setVisibility(View.VISIBLE);

        txtMessage.setText(message.getBody());
        txtDate.setText(dateFormat.format(message.getTimestamp()));

        LinearLayout layoutBase = (LinearLayout) convertView
                .findViewById(R.id.bubble_layout);

        LinearLayout layoutParent = (LinearLayout) convertView
                .findViewById(R.id.bubble_layout_parent);

        int color;
        // Both branches set background, gravity and colour so that nothing carries over from a
        // recycled bubble.
        if (message.isMine()) {
            // this message was sent by us so let's create a basic bubble display
            layoutBase.setBackgroundResource(R.drawable.msg_sent);
            layoutParent.setGravity(Gravity.RIGHT);
            color = Color.WHITE;
        } else {
            layoutParent.setGravity(Gravity.LEFT);
            // this message was sent by the other user
            layoutBase.setBackgroundResource(R.drawable.msg_rcvd);
            color = layoutParent.getResources().getColor(R.color.colorText);
        }
        txtMessage.setTextColor(color);

        return convertView;
    }

}
