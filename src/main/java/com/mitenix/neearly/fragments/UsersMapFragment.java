/*
 * Shows other users as markers on a Google map and reports a user when the info window of their
 * marker is tapped. The map arrives asynchronously: onCreateView requests it, and until onMapReady
 * runs, onLocationChanged and onUsersLoaded only store their arguments in userLocation and users,
 * which onMapReady then replays. Each user gets a marker tagged with the user object, first with a
 * gender placeholder icon and later with the loaded avatar. The info window reads that tag to show
 * the distance from the stored location, and the stored location is kept across recreation through
 * the instance state.
 */
package com.mitenix.neearly.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mitenix.neearly.ApiConfig;
import com.mitenix.neearly.R;
import com.mitenix.neearly.api.ApiClient;
import com.mitenix.neearly.api.CachedImageLoader;
import com.mitenix.neearly.model.BaseUser;
import com.mitenix.neearly.model.OtherUser;
import com.mitenix.neearly.utils.AppUtils;

import java.util.List;

public class UsersMapFragment extends BaseUsersFragment implements GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {

    /**
     * Null until onMapReady, and the methods below check it before using the map.
     */
    private GoogleMap map;
    /**
     * Last non-null location received, or the one restored in onCreate, used to center the camera
     * and to compute the info-window distance.
     */
    private Location userLocation;
    /**
     * Latest user list, kept so onMapReady can draw markers for a list that arrived earlier; it is
     * not saved in the instance state.
     */
    private List<OtherUser> users;
    private final CachedImageLoader imageCache;

    /**
     * Builds a marker titled with the user's name at their coordinates, and the info window later
     * shows that title as the name.
     */
    private MarkerOptions createMarkerOptions(BaseUser user) {
        final MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.title(user.name);
        markerOptions.position(new LatLng(user.lat, user.lng));

        // Get the user avatar. Immediately show a placeholder while we load the real one
        int avatarRes;
        switch (user.gender) {
            case 'M':
                avatarRes = R.drawable.avatar_boy;
                break;
            case 'F':
                avatarRes = R.drawable.avatar_girl;
                break;
            // Minus one names no resource, so genders other than M and F keep the default marker
            // icon.
            default:
                avatarRes = -1;
                break;
        }
        if (avatarRes != -1)
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(AppUtils.circleCrop(BitmapFactory.decodeResource(getResources(), avatarRes), 100)));
        return markerOptions;

    }

    public UsersMapFragment() {
        imageCache = ApiClient.getInstance(getContext()).getImageLoader();
    }

    public static UsersMapFragment newInstance() {
        return new UsersMapFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_users_map, container, false);

        SupportMapFragment mapFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The SupportMapFragment comes from this fragment's inflated layout through the child
        // fragment manager, and getMapAsync calls onMapReady later, so the map is not usable when
        // this method returns.
        mapFrag.getMapAsync(this);

        return view;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null locations are ignored and leave the stored location in place.
        if (location != null) {
            userLocation = location;
            // A disabled my-location layer is taken as the sign of a first fix, so the camera is
            // centered at zoom 15 once and later locations only update userLocation. If enabling
            // the layer throws SecurityException, the layer stays off, so the next location tries
            // again and recenters the camera.
            if (map != null && !map.isMyLocationEnabled()) {
                try {
                    map.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    Log.d("Neearly", "Exception while setting my location on map: " + e.getMessage());
                }
                final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap mapObject) {
        Log.d("Neearly", "Map ready callback called");
        map = mapObject;
        map.setOnInfoWindowClickListener(this);

        // Returning null from getInfoWindow keeps the default window frame and makes the map call
        // getInfoContents for the inner view.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            // Shows the user's name and, once the own location is known, the distance to them
            @Override
            public View getInfoContents(Marker marker) {
                View view = getLayoutInflater().inflate(R.layout.element_markerinfo, null);
                ((TextView)view.findViewById(R.id.nameText)).setText(marker.getTitle());
                TextView distance = ((TextView) view.findViewById(R.id.distanceText));
                if (userLocation != null) {
                    // The tag is the OtherUser that onUsersLoaded set on this marker.
                    BaseUser user = (BaseUser) marker.getTag();
                    // This Location only carries the user's coordinates so that distanceTo can
                    // return the distance in meters.
                    Location userPosition = new Location("");
                    userPosition.setLatitude(user.lat);
                    userPosition.setLongitude(user.lng);
                    final float distanceMeters = userLocation.distanceTo(userPosition);
                    Resources res = getResources();
                    // The distance is truncated to whole meters and used both to pick the plural
                    // form and as the format argument, so 1234.7 m shows as 1234.
                    distance.setText(res.getQuantityString(R.plurals.nearbyDistanceMeters, (int)distanceMeters, (int)distanceMeters));
                } else {
                    distance.setVisibility(View.GONE);
                }
                return view;
            }

        });

        // Replays state that arrived before the map existed: a stored location now turns on the
        // my-location layer and centers the camera, and stored users become markers.
        if (userLocation != null) {
            onLocationChanged(userLocation);
        }
        if (users != null) {
            onUsersLoaded(users);
        }
    }

    // Reports the user attached to the marker
    @Override
    public void onInfoWindowClick(Marker marker) {
        // onUsersLoaded tags each marker it adds with its OtherUser, so the cast holds for those
        // markers.
        listener.onUserSelected((OtherUser) marker.getTag());
    }

    @Override
    public void onUsersLoaded(List<OtherUser> users) {
        // Stored before the map check so that onMapReady can draw this list if the map is not
        // ready yet.
        this.users = users;
        if (map != null) {
            Log.d("Neearly", "updateUsers called");
            // Removing all markers first makes each call replace the previous set instead of
            // adding to it.
            map.clear();
            for (final OtherUser user : users) {
                final Marker marker = map.addMarker(createMarkerOptions(user));
                marker.setTag(user);
                // The avatar URL is the gallery base URL, a slash and mainPic, and users without a
                // mainPic keep the placeholder.
                if (user.mainPic != null) {
                    imageCache.get(ApiConfig.galleryUrl + "/" + user.mainPic, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            Log.d("Neearly", "onResponse: " + response.getRequestUrl() + " Immediate: " + isImmediate + " Bitmap: " + response.getBitmap());
                            final Bitmap avatarBitmap = response.getBitmap();
                            // A response without a bitmap leaves the current icon in place, and
                            // the captured marker makes the icon land on the marker made for this
                            // user.
                            if (avatarBitmap != null) {
                                try {
                                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(AppUtils.circleCrop(avatarBitmap, 100)));
                                } catch (IllegalArgumentException e) {
                                    // A failing setIcon is only logged, and the marker keeps its
                                    // current icon.
                                    Log.d("Neearly", "setIcon exception: " + e.getMessage());
                                }
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Ignore, we won't fetch the avatar in this case. Keep the placeholder.
                        }

                    });
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The location is saved once known, also when it arrived before the map was ready.
        if (userLocation != null) {
            // Stored under "loc", the key onCreate reads back.
            outState.putParcelable("loc", userLocation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored before the map exists, and onMapReady applies it later. The users field
            // starts out null again after recreation.
            userLocation = savedInstanceState.getParcelable("loc");
        }
    }
}
