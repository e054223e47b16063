package com.mitenix.neearly.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.VolleyError;
import com.mitenix.neearly.ApiConfig;
import com.mitenix.neearly.R;
import com.mitenix.neearly.api.ApiClient;
import com.mitenix.neearly.api.CachedImageLoader;
import com.mitenix.neearly.model.OtherUser;
import com.mitenix.neearly.fragments.BaseUsersFragment;

import java.util.List;

/**
 * The UserCardAdapter manages and displays the discovered list of users in the user list discovery fragment
 */
public class UserCardAdapter extends RecyclerView.Adapter {

    // the application context
    private final Context context;
    // the on user selected listener, used to notify the subscriber when the user taps a user card
    private final BaseUsersFragment.OnUserSelectedListener listener;
    // the user location
    private final Location location;
    // the list of users discovered
    private final List<OtherUser> users;
    // the caching downloader
    private final CachedImageLoader imageCache;

    /**
     * Instantiates a new User card adapter.
     *
     * @param context  the context, used to inflate the layout for the views
     * @param location the location of the device
     * @param users    the users discovered, they will be used to create the user cards
     * @param listener the listener to notify when a user card is tapped
     */
    public UserCardAdapter(Context context,
                           Location location,
                           List<OtherUser> users,
                           BaseUsersFragment.OnUserSelectedListener listener) {
        this.context = context;
        // The image loader is shared through the ApiClient instance for this context.
        this.imageCache = ApiClient.getInstance(context).getImageLoader();
        this.location = location;
        this.users = users;
        this.listener = listener;
    }

    /**
     * Sets the placeholder for the profile picture if one is not available
     *
     * @param holder the holder to attach the picture to
     */
    private void setGenderPlaceholder(UserViewHolder holder) {
        // Guards against a holder that has not been bound to a user yet.
        if (holder != null && holder.user != null) {
            int imageId = -1;
            char gender = holder.user.gender;
            if (gender == 'M')
                imageId = R.drawable.avatar_boy_squared;
            else if (gender == 'F')
                imageId = R.drawable.avatar_girl_squared;

            // load a bitmap (placeholder)
            if (imageId != -1)
                holder.avatarImage.setImageResource(imageId);
        }
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Creates a new view holder for a user card.
     *
     * @param parent   The ViewGroup into which the new View will be added.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    /**
     * Displays the data at the specified position in the given holder.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindUser((UserViewHolder) holder, position);
    }

    /**
     * Binds the values to the user fields, and starts the download of the bitmap
     *
     * @param holder   the ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    public void bindUser(final UserViewHolder holder, int position) {
        // The user is stored on the holder so that the click listener reports the currently bound
        // user after recycling.
        holder.user = users.get(position);

        // Update User's name text
        holder.nameText.setText(holder.user.name);

        // Update User's age text
        holder.ageText.setText(String.valueOf(holder.user.age));

        // Update User's avatar image
        if (holder.user.mainPic != null) {

            // A recycled holder may get a response from an earlier bind; it is dropped unless the
            // holder still shows the user that it was asked for.
            final OtherUser user = holder.user;
            imageCache.get(ApiConfig.galleryUrl + "/" + holder.user.mainPic, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Log.d("Neearly", "onResponse: " + response.getRequestUrl() + " Immediate: " + isImmediate + " Bitmap: " + response.getBitmap());
                    Bitmap bitmap = response.getBitmap();
                    if (bitmap != null && holder.user == user)
                        holder.avatarImage.setImageBitmap(bitmap);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a load error the gender placeholder is shown instead.
                    if (holder.user == user)
                        setGenderPlaceholder(holder);
                }
            });
        } else {
            // Users without a main picture get the gender placeholder straight away; for any other
            // gender the old image stays.
            setGenderPlaceholder(holder);
        }

        // attach a listener
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    // Notify the listener that a user has been selected
                    listener.onUserSelected(holder.user);
                }
            }
        });
    }

    /**
     * Inflates a holder's view
     *
     * @param parent   the parent view
     * @param viewType the type
     * @return the view holder
     */
    public UserViewHolder inflateHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false keeps the card's layout params without adding it
        // twice.
        View view = LayoutInflater.from(context).inflate(
                R.layout.fragment_userlist, parent, false
        );
        return new UserViewHolder(view);
    }

    /**
     * The {@link RecyclerView.ViewHolder} used to bind the data to the UI
     */
    public class UserViewHolder extends RecyclerView.ViewHolder {

        // {@link OtherUser} corresponding to this view
        public OtherUser user;

        // the inflated card view
        final CardView cardView;
        // the inflated image view where the avatar of the user will be set
        public final ImageView avatarImage;
        // the inflated {@link TextView} to show the name of this user
        final TextView nameText;
        // the inflated {@link TextView} to show the age of this user
        final TextView ageText;

        UserViewHolder(View view) {
            super(view);
            // The root of fragment_userlist must be a CardView, or this cast throws.
            cardView = (CardView) view;
            // The card elevation is set to zero so that the cards show no shadow.
            cardView.setCardElevation(0.0f);
            avatarImage = (ImageView) view.findViewById(R.id.avatarImage);
            nameText = (TextView) view.findViewById(R.id.nameText);
            ageText = (TextView) view.findViewById(R.id.ageText);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + nameText.getText() + "'";
        }
    }
}
