/*
 * Shows other users as cards in a two-column grid. onCreateView sets up the RecyclerView with an
 * empty list. Each onUsersLoaded call replaces the adapter with one built from the given users,
 * the last stored location and the host's selection listener, and onLocationChanged only stores
 * the location for the next adapter.
 */
package com.mitenix.neearly.fragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitenix.neearly.R;
import com.mitenix.neearly.a.UserCardAdapter;
import com.mitenix.neearly.model.OtherUser;

import java.util.ArrayList;
import java.util.List;

public class UserListFragment extends BaseUsersFragment {

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public UserListFragment() {
    }

    public static UserListFragment newInstance() {
        return new UserListFragment();
    }

    private Location lastLocation;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_userlist_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            final Context context = view.getContext();
            final RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
            // The location may still be null at this point, and the adapter gets the listener that
            // onAttach stored.
            recyclerView.setAdapter(new UserCardAdapter(getContext(), lastLocation, new ArrayList<OtherUser>(), listener));
        }
        return view;
    }

    @Override
    public void onLocationChanged(Location location) {
        // An adapter that is already shown keeps the location it was built with until the next
        // onUsersLoaded call.
        lastLocation = location;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onUsersLoaded(List<OtherUser> users) {
        // When there is no view, before onCreateView or after the view is destroyed, the users are
        // not stored and are not shown later.
        View view = getView();
        if (view != null) {
            ((RecyclerView)view.findViewById(R.id.list)).setAdapter(new UserCardAdapter(getContext(), lastLocation, users, listener));
        }
    }


}
