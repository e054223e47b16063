/*
 * Base for fragments that show other users. Subclasses receive loaded users and location changes,
 * and they report a chosen user through a listener taken from the host. The hosting context must
 * implement OnUserSelectedListener or onAttach throws a RuntimeException, and listener is null
 * from onDetach on.
 */
package com.mitenix.neearly.fragments;

import android.content.Context;
import android.location.Location;
import android.support.v4.app.Fragment;

import com.mitenix.neearly.model.OtherUser;

import java.util.List;

public abstract class BaseUsersFragment extends Fragment {

    protected OnUserSelectedListener listener;

    public interface OnUserSelectedListener {
        void onUserSelected(OtherUser user);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnUserSelectedListener) {
            listener = (OnUserSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnUserSelectedListener");
        }
    }


    // Releases the host listener
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public abstract void onUsersLoaded(final List<OtherUser> users);

    public abstract void onLocationChanged(Location location);

}
