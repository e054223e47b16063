/*
 * Main screen for nearby users, swapping a list fragment and a map fragment in one container.
 * Location arrives as EventBus events, is kept in lastLocation, is forwarded to the current
 * fragment and triggers loadNearbyUsers. The result of that load updates the count bar and fills
 * the fragment. Filter switches are saved to preferences on every toggle, but they only reach
 * userFilter and trigger a reload when the filter panel closes. The chat service stays bound for
 * the activity's life, chat events bump the unread badge only while resumed, and the fragment and
 * last location survive recreation.
 */
package com.mitenix.neearly.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenix.neearly.Application;
import com.mitenix.neearly.R;
import com.mitenix.neearly.api.ApiClient;
import com.mitenix.neearly.dto.OtherUserList;
import com.mitenix.neearly.dto.SeekingPreferences;
import com.mitenix.neearly.model.MeUser;
import com.mitenix.neearly.model.OtherUser;
import com.mitenix.neearly.chat.WeakServiceBinder;
import com.mitenix.neearly.chat.XmppHandler;
import com.mitenix.neearly.db.ContactDataSource;
import com.mitenix.neearly.events.ChatEvent;
import com.mitenix.neearly.fragments.BaseUsersFragment;
import com.mitenix.neearly.fragments.UserListFragment;
import com.mitenix.neearly.fragments.UsersMapFragment;
import com.mitenix.neearly.model2.ChatOptions;
import com.mitenix.neearly.utils.AppPrefs;
import com.mitenix.neearly.utils.AppUtils;
import com.mitenix.neearly.utils.LocationUpdater;
import com.mitenix.neearly.widgets.ArrowRefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UsersActivity extends BaseActivity
    implements CompoundButton.OnCheckedChangeListener, BaseUsersFragment.OnUserSelectedListener {

    /**
     * Request code matched in onRequestPermissionsResult to recognize the answer to the location
     * permission request.
     */
    private static final int PERMISSION_LOCATION_REQUEST = 5;

    /**
     * Preference store that the filter switches are loaded from at startup and that every toggle
     * writes to.
     */
    private AppPrefs filterManager;
    /**
     * Last known position: seeded from the stored user coordinates on first launch, replaced by
     * each location event and saved across recreation under "loc". Null means no position yet and
     * leads onStart to the first-location prompt.
     */
    private Location lastLocation;
    private ConstraintLayout infoBar, noUsersMessageLayout;
    private TextView nearbyUsersTextView, unreadBadgeText;
    private SwitchCompat maleSwitch, femaleSwitch;
    private RefreshLayout refreshContentLayout, refreshNoUsersLayout;
    /**
     * Last server result, kept so a fragment shown or resumed later can be filled without another
     * request; null until the first successful load.
     */
    private List<OtherUser> nearbyUsers;
    /**
     * Filter actually sent with requests; it can differ from the switches while the filter panel
     * is open.
     */
    private ChatOptions userFilter;
    /**
     * Set only while the bound service is connected; null before connection and after a
     * disconnect.
     */
    private XmppHandler chatHandler;

    /**
     * Only the service reference is kept here; the binding itself is released in onDestroy.
     */
    private final ServiceConnection chatConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The cast requires the service to return a WeakServiceBinder; any other binder type
            // throws here.
            WeakServiceBinder binder = (WeakServiceBinder) iBinder;
            chatHandler = (XmppHandler) binder.getReference();
            Log.d(TAG, "onServiceConnected(chat)");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            chatHandler = null;
            Log.d(TAG, "onServiceDisconnected(chat)");
        }
    };

    @Override
    public void onUserSelected(OtherUser user) {
        Log.d(TAG, "OnListFragmentInteraction: " + user);
        Intent intent = new Intent(this, ProfileActivity.class);
        // The selected user travels as the "user" extra, and REORDER_TO_FRONT brings an existing
        // ProfileActivity forward rather than creating a second one.
        intent.putExtra("user", user);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Serves both the first-location prompt and the GPS/permission error; the button click is
     * handled by the locationMsgButton case in onItemClick, which retries.
     */
    protected void showLocationMessage(CharSequence text, CharSequence btnText) {
        View layout = findViewById(R.id.locationMessageLayout);
        ((TextView) layout.findViewById(R.id.locationMsgTextView)).setText(text);
        ((Button) layout.findViewById(R.id.locationMsgButton)).setText(btnText);
        layout.setVisibility(View.VISIBLE);
    }

    protected void updateNearbyCount(int count) {
        Resources res = getResources();
        // The count picks the plural form and also fills its placeholder; the string holds HTML,
        // so it is parsed and set as spannable text.
        nearbyUsersTextView.setText(Html.fromHtml(res.getQuantityString(R.plurals.nearbyUsersAvailable, count, count)),
            TextView.BufferType.SPANNABLE);
        infoBar.setVisibility(View.VISIBLE);
        noUsersMessageLayout.setVisibility(count > 0 ? View.INVISIBLE : View.VISIBLE);
        // Exactly one pull-to-refresh layout is enabled: the content one when users exist, the
        // empty-message one when the count is zero; for example, count 0 disables content and
        // enables the empty layout.
        refreshContentLayout.setEnableRefresh(count > 0);
        refreshNoUsersLayout.setEnableRefresh(count <= 0);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's navigation icon opens settings instead of navigating up.
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        return super.onSupportNavigateUp();
    }

    public void loadNearbyUsers() {
        // Uses userFilter, not the switches, so toggles have no effect on the request until the
        // filter panel closes.
        ApiClient.getInstance(this).getNearbyUsers(
            new SeekingPreferences(userFilter.isMen(), userFilter.isWomen()),
            new ApiClient.ResponseCallback<OtherUserList>() {
                @Override
                public void onSuccess(OtherUserList users) {
                    // Hides the loading dialog raised by onCreate or by the location retry.
                    showLoading(false);
                    nearbyUsers = users;
                    updateNearbyCount(nearbyUsers.size());

                    // Casts whatever fragment sits in the container; the list is also cached in
                    // nearbyUsers for fragments attached later.
                    BaseUsersFragment fragment =
                        (BaseUsersFragment) getSupportFragmentManager().findFragmentById(R.id.container_body);
                    fragment.onUsersLoaded(nearbyUsers);

                    // Both layouts are finished because either one may have started the refresh.
                    refreshContentLayout.finishRefresh();
                    refreshNoUsersLayout.finishRefresh();
                }
            }, new ApiClient.ErrorCallback() {
                @Override
                public void onError(ApiClient.ErrorType error, int status, String msg) {
                    showLoading(false);
                    Log.i(TAG, "Get Nearby Error Response: " + error.toString() + " - " + status + " - " + msg);
                    Toast.makeText(UsersActivity.this, "ERROR: " + msg, Toast.LENGTH_LONG).show();
                    refreshContentLayout.finishRefresh();
                    refreshNoUsersLayout.finishRefresh();
                }
            });
    }

    protected void hideLocationMessage() {
        findViewById(R.id.locationMessageLayout).setVisibility(View.INVISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatEvent(ChatEvent event) {
        // The badge text holds the unread count and empty text counts as zero, so each chat event
        // raises it by one; for example, "3" becomes 4.
        long value = !unreadBadgeText.getText().toString().isEmpty() ?
            Long.valueOf(unreadBadgeText.getText().toString()) : 0;
        AppUtils.setBadgeCount(unreadBadgeText, value + 1);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Saves the state of both switches, not only the one toggled; userFilter is untouched
        // until the panel closes.
        filterManager.saveFilters(maleSwitch.isChecked(), femaleSwitch.isChecked());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_users);

        // Shown before any request starts; the load callbacks hide it, and so do the branches that
        // cannot use a location.
        showLoading(true);

        filterManager = new AppPrefs(this);
        infoBar = (ConstraintLayout) findViewById(R.id.infoBar);
        infoBar.setVisibility(View.GONE);
        noUsersMessageLayout = (ConstraintLayout) findViewById(R.id.noUsersMessageLayout);
        noUsersMessageLayout.setVisibility(View.INVISIBLE);
        nearbyUsersTextView = (TextView) findViewById(R.id.nearbyUsersTextView);
        unreadBadgeText = (TextView) findViewById(R.id.unreadMessagesBadgeText);
        maleSwitch = (SwitchCompat) findViewById(R.id.maleSwitch);
        maleSwitch.setOnCheckedChangeListener(this);
        femaleSwitch = (SwitchCompat) findViewById(R.id.femaleSwitch);
        femaleSwitch.setOnCheckedChangeListener(this);
        refreshContentLayout = (RefreshLayout) findViewById(R.id.refreshContentLayout);
        refreshNoUsersLayout = (RefreshLayout) findViewById(R.id.refreshNoUsersMessageLayout);
        // userFilter and the switches start out equal, which the panel-close comparison in
        // onItemClick relies on.
        userFilter = filterManager.getFilters();
        maleSwitch.setChecked(userFilter.isMen());
        femaleSwitch.setChecked(userFilter.isWomen());
        setupRefreshLayout(refreshNoUsersLayout);
        setupRefreshLayout(refreshContentLayout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        hideLocationMessage();

        ((ImageButton) findViewById(R.id.toolbarBtnMessages)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UsersActivity.this, ConversationListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });
        Log.d(TAG, "onCreate UsersActivity - " + savedInstanceState);

        BaseUsersFragment fragment;
        // On recreation the previous fragment and location come from the bundle written in
        // onSaveInstanceState, and no request is made here.
        if (savedInstanceState != null) {
            fragment = (BaseUsersFragment) getSupportFragmentManager().getFragment(savedInstanceState, "curfrag");
            lastLocation = savedInstanceState.getParcelable("loc");
            Log.d(TAG, "Restored instance state");
        } else {
            fragment = UserListFragment.newInstance();
            MeUser myself = Application.getInstance().getCurrentUser();
            // With stored coordinates a load starts at once; without them lastLocation stays null
            // and onStart shows the first-location prompt.
            if (myself.lat != null && myself.lng != null) {
                // The provider label only tags this location as built from the stored profile
                // coordinates.
                lastLocation = new Location("server");
                lastLocation.setLatitude(myself.lat);
                lastLocation.setLongitude(myself.lng);
                loadNearbyUsers();
            }

        }
        // Bound here and unbound in onDestroy, keeping the pair balanced over the activity's life.
        bindChatService();
        showFragment(fragment);
    }

    private void showFragment(BaseUsersFragment fragment) {
        if (fragment != null) {
            // Replacing without a back stack means switching between list and map never builds up
            // back entries; the cached location and users are then pushed so the new fragment
            // starts with current data.
            getSupportFragmentManager().beginTransaction().disallowAddToBackStack().replace(R.id.container_body, fragment).commit();
            if (lastLocation != null) {
                fragment.onLocationChanged(lastLocation);
            }
            if (nearbyUsers != null) {
                fragment.onUsersLoaded(nearbyUsers);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindChatService();
        Log.d(TAG, "onDestroy UsersActivity");
    }

    private void setupRefreshLayout(RefreshLayout layout) {
        // Load-more is turned off, so a pull only reloads the nearby list.
        layout.setRefreshHeader(new ArrowRefreshHeader(this));
        layout.setEnableLoadMore(false);
        layout.setEnableAutoLoadMore(false);
        layout.setEnableRefresh(true);
        layout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                loadNearbyUsers();
            }
        });
    }

    private void bindChatService() {
        bindService(new Intent(this, XmppHandler.class), chatConnection, Context.BIND_AUTO_CREATE);
    }

    // The binding made in onCreate is released whether or not the service ever connected.
    private void unbindChatService() {
        unbindService(chatConnection);
    }

    /**
     * Returns true only when GPS is enabled and AppUtils.requestPermissions reports success; with
     * GPS off it returns false without asking. Any system answer for this request code arrives in
     * onRequestPermissionsResult.
     */
    private boolean checkLocationPermissions() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.w(TAG, "GPS Provider NOT enabled");
        } else if (AppUtils.requestPermissions(this,
            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
            PERMISSION_LOCATION_REQUEST)) {
            return true;
        } else {
            Log.w(TAG, "Error no location permissions");
        }
        return false;
    }

    private void startLocationUpdates() {
        // Uses the same singleton that finishLogout stops, passing this activity.
        LocationUpdater.getInstance(this).startLocationUpdates(this);
    }
    //============ Events =============

    public void onItemClick(View view) {
        // Only the list and map cases set fragment; the other cases act in place and leave it
        // null.
        BaseUsersFragment fragment = null;
        switch (view.getId()) {
            // Retry from the location message: hide the message, show loading, then either start
            // updates or bring back the error message.
            case R.id.locationMsgButton:
                hideLocationMessage();
                showLoading(true);
                if (checkLocationPermissions()) {
                    startLocationUpdates();
                } else {
                    showLocationMessage(getText(R.string.location_gps_error_message), getText(R.string.location_gps_error_button));
                    showLoading(false);
                }
                break;
            case R.id.listMode:
                fragment = UserListFragment.newInstance();
                break;
            case R.id.mapMode:
                fragment = UsersMapFragment.newInstance();
                break;
            case R.id.inviteButton:
                AppUtils.shareInvite(this);
                break;
            case R.id.filtersButton:
                LinearLayout filtersLayout = (LinearLayout) findViewById(R.id.filtersLayout);
                // visible is true when the panel was hidden and is being opened. For example,
                // closing the panel after turning women on while userFilter still had women off
                // copies the switches into userFilter and reloads.
                boolean visible = filtersLayout.getVisibility() == View.INVISIBLE;
                filtersLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                // Reload only when the panel gets closed with changed filters
                if (!visible && (userFilter.isMen() != maleSwitch.isChecked() || userFilter.isWomen() != femaleSwitch
                    .isChecked())) {
                    userFilter.setMen(maleSwitch.isChecked());
                    userFilter.setWomen(femaleSwitch.isChecked());
                    loadNearbyUsers();
                }
                break;
        }
        if (fragment != null) {
            showFragment(fragment);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationEvent(Location location) {
        // A non-null location is stored even when no fragment is attached, but the fragment update
        // and reload happen only when a fragment is present.
        if (location != null) {
            Log.d(TAG, "Location Event received: " + location.toString());
            lastLocation = location;
            BaseUsersFragment fragment =
                (BaseUsersFragment) getSupportFragmentManager().findFragmentById(R.id.container_body);
            if (fragment != null) {
                fragment.onLocationChanged(location);
                loadNearbyUsers();
            }
        } else {
            // A null event stops the spinner and brings back the first-location prompt.
            Log.d(TAG, "Location Event received: NULL location!");
            showLoading(false);
            showLocationMessage(getText(R.string.location_first_message), getText(R.string.location_first_button));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_LOCATION_REQUEST) {
            // A single denied permission shows the error and returns; otherwise updates start. An
            // empty result array skips the loop and also starts updates.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    showLoading(false);
                    showLocationMessage(getText(R.string.location_gps_error_message), getText(R.string.location_gps_error_button));
                    return;
                }
            }

            hideLocationMessage();
            startLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with register in onResume, so chat and location events are handled only while in
        // the foreground; events posted while paused are not delivered here.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The badge is recomputed from the database on each resume, replacing the count built up
        // by onChatEvent.
        ContactDataSource ds = ContactDataSource.getInstance(this);
        ds.open();
        AppUtils.setBadgeCount(unreadBadgeText, ds.getUnreadTotal());
        ds.close();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState outState=" + outState);
        FragmentManager sfm = getSupportFragmentManager();
        BaseUsersFragment fragment = (BaseUsersFragment) sfm.findFragmentById(R.id.container_body);
        if (fragment != null) {
            sfm.putFragment(outState, "curfrag", fragment);
        }
        // lastLocation may be null and is then restored as null, which keeps onStart on its
        // first-location branch.
        outState.putParcelable("loc", lastLocation);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "UsersActivity onStart");
        // Hand the known location and users to fragments as they come back
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment frag) {
                super.onFragmentResumed(fm, frag);
                if (lastLocation != null) {
                    BaseUsersFragment fragment = (BaseUsersFragment) frag;
                    fragment.onLocationChanged(lastLocation);
                    if (nearbyUsers != null) {
                        fragment.onUsersLoaded(nearbyUsers);
                    }
                }
            }
        }, false);

        // With no location at all, the prompt is shown and the spinner stopped without asking for
        // permissions.
        if (lastLocation == null) {
            Log.d(TAG, "lastLocation == null - New register?");
            showLocationMessage(getText(R.string.location_first_message), getText(R.string.location_first_button));
            showLoading(false);
        } else if (checkLocationPermissions()) {
            hideLocationMessage();
            startLocationUpdates();
        } else {
            showLocationMessage(getText(R.string.location_gps_error_message), getText(R.string.location_gps_error_button));
            showLoading(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "UsersActivity onStop");
    }
}
