package com.mitenix.neearly.a;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.mitenix.neearly.ApiConfig;
import com.mitenix.neearly.R;
import com.mitenix.neearly.api.ApiClient;
import com.mitenix.neearly.api.CachedImageLoader;

import java.util.List;

/**
 * The ProfileImagePagerAdapter is used to display the profile images of a user as pages
 */
public class ProfileImagePagerAdapter extends PagerAdapter {

    // the caching downloader
    private final CachedImageLoader imageCache;
    // the list of image paths
    private List<String> photoPaths;
    // the layout inflater
    private LayoutInflater inflater;

    /**
     * Instantiates a new ProfileImagePagerAdapter.
     *
     * @param context    the calling context
     * @param photoPaths the list of paths of the photos to attach to the pages of the view
     */
    public ProfileImagePagerAdapter(Context context, List<String> photoPaths) {
        imageCache = ApiClient.getInstance(context).getImageLoader();
        this.photoPaths = photoPaths;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Returns the number of associated pages.
     *
     * @return the number of pages
     */
    @Override
    public int getCount() {
        // Each path gives one page; an empty list means no pages.
        return photoPaths.size();
    }

    /**
     * Create the page for the given position and add it to the container.
     *
     * @param container The containing View in which the page will be shown.
     * @param position  The page position to be instantiated.
     * @return Returns the inflated page view.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // inflate the content view
        ViewGroup paginatedPhoto = (ViewGroup) inflater
                .inflate(R.layout.fragment_profile_img, container, false);

        final String photoPath = photoPaths.get(position);

        // Empty or null paths still get a page, just without a requested image.
        if (!TextUtils.isEmpty(photoPath)) {
            final NetworkImageView image = (NetworkImageView) paginatedPhoto.findViewById(R.id.profileImage);
            // The NetworkImageView issues the request for the page's image through the shared
            // cache.
            image.setImageUrl(ApiConfig.galleryUrl + "/" + photoPath, imageCache);
        }

        // attach the view to the container
        container.addView(paginatedPhoto);
        return paginatedPhoto;
    }

    /**
     * Remove a page for the given position from its container.
     *
     * @param container The containing View from which the page will be removed.
     * @param position  The page position to be removed.
     * @param object    The page view that was returned when the page was created.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view returned by the creating method, so it can be removed
        // directly.
        container.removeView((View) object);
    }

    /**
     * Determines whether a page View is associated with a specific key object
     * as returned when the page was created.
     *
     * @param view   Page View to check for association with object
     * @param object Object to check for association with view
     * @return Returns true if view is associated with the key object object.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key is the page view itself, so identity comparison is enough.
        return view == object;
    }
}
