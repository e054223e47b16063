package com.mitenix.neearly.activities;

import android.content.ComponentName;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mitenix.neearly.Harness;
import com.mitenix.neearly.R;
import com.mitenix.neearly.a.UserCardAdapter;
import com.mitenix.neearly.chat.XmppHandler;
import com.mitenix.neearly.dto.CredentialsRequest;
import com.mitenix.neearly.dto.ProfileDraft;
import com.mitenix.neearly.fragments.BaseUsersFragment;
import com.mitenix.neearly.model.OtherUser;
import com.mitenix.neearly.utils.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Nearby users as a list and a map, and their filters. */
@RunWith(RobolectricTestRunner.class)
public class UsersActivityTest extends Harness {

    /** A random spot, so that the users placed around it are the nearest ones on the shared backend. */
    private final double lat = Math.random() * 100 - 50, lng = Math.random() * 340 - 170;

    /** Sets the position of the token's account through the app's location call. */
    private void place(String token, double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        AtomicBoolean done = new AtomicBoolean();
        // Requests run as the placed account for a moment, and the saved token is restored
        // afterwards.
        api().setAuthToken(token);
        api().sendLocation(new CredentialsRequest(location), r -> done.set(true),
                (type, code, message) -> fail("location failed: " + code + " " + message));
        // Waited for, so the position is stored before anyone searches near it.
        idleUntil("location", done::get);
        api().setAuthToken(new AppPrefs(app).getToken());
    }

    /** Registers a user dLat degrees north of the spot and returns the user's unique name. */
    private String nearby(String name, char gender, double dLat) {
        // Six characters of a random UUID keep the name unique on the shared backend, so card and
        // marker lookups match only this run's user.
        String unique = name + " " + UUID.randomUUID().toString().substring(0, 6);
        // Latitude is offset only; 0.001 degrees is about 111 m, which the map test's "11x meters
        // away" relies on.
        place(register(unique, newEmail("near"), "secret", gender, 25), lat + dLat, lng);
        return unique;
    }

    /** Opens the screen as a signed-in user whose server position is the spot. */
    private UsersActivity startAtSpot() {
        String token = register("Me", newEmail("me"), "secret", 'M', 30);
        place(token, lat, lng);
        signIn(token);
        // As on a device, the bind hands over the chat service's binder (its session is not started here).
        XmppHandler chat = Robolectric.buildService(XmppHandler.class).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XmppHandler.class), chat.onBind(null));
        return Robolectric.buildActivity(UsersActivity.class).setup().get();
    }

    private static String count(UsersActivity activity) {
        return text(activity.findViewById(android.R.id.content), R.id.nearbyUsersTextView);
    }

    /** "name, age" of the card at the position, or "" while it is not laid out. */
    private static String card(RecyclerView list, int position) {
        View card = list.getLayoutManager().findViewByPosition(position);
        // The empty string lets idleUntil poll until the card is laid out.
        return card == null ? "" : text(card, R.id.nameText) + ", " + text(card, R.id.ageText);
    }

    /** A finger dragged down from the top of the layout and released. */
    private static void pull(View layout) {
        long t = SystemClock.uptimeMillis();
        // Starts 10 px from the top and drags 590 px down, with 50 ms between events.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 600, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 600, 0));
    }

    /** Waits until the map shows a marker with that title, and returns it. */
    private static View marker(View root, String title) {
        ArrayList<View> found = new ArrayList<>();
        idleUntil("marker " + title, () -> {
            // The marker is matched on its content description; the list is filled only on a
            // match, so the first match is returned.
            root.findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /** How many nearby-users requests were queued among the watched ones. */
    private static int nearbyRequests(List<String> requests) {
        // Counts queued requests only; a finished request is recorded separately with a "done "
        // prefix.
        return Collections.frequency(requests, "POST users/nearby");
    }

    /** Users near the server position as cards, nearest first, with their count; a pull reloads. */
    @Test
    public void nearbyUsersShowAsCardsAndPullReloads() throws Exception {
        // Anna at 0.001 degrees and Bob at 0.002, so Anna is nearer and comes first.
        String anna = nearby("Anna", 'F', 0.001);
        String bob = nearby("Bob", 'M', 0.002);
        UsersActivity activity = startAtSpot();
        RecyclerView list = activity.findViewById(R.id.list);
        idleUntil("cards", () -> !card(list, 1).isEmpty());
        assertEquals(anna + ", 25", card(list, 0));
        assertEquals(bob + ", 25", card(list, 1));
        // The count is compared with the adapter size, since other backend users may also be near
        // the spot.
        assertEquals(list.getAdapter().getItemCount() + " people nearby", count(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.noUsersMessageLayout).getVisibility());

        // Carl at 0.0005 degrees is nearer than Anna, so after the reload he takes the first card.
        String carl = nearby("Carl", 'M', 0.0005);
        pull(activity.findViewById(R.id.refreshContentLayout));
        idleUntil("reload", () -> card(list, 0).equals(carl + ", 25"));

        // a failed reload ends the refresh too, so the next pull reloads again
        List<String> sent = watchRequests();
        // The server rejects this token, so the reload fails.
        api().setAuthToken("expired");
        pull(activity.findViewById(R.id.refreshContentLayout));
        idleUntil("failed reload", () -> sent.contains("done POST users/nearby"));
        pull(activity.findViewById(R.id.refreshContentLayout));
        // The second pull sent its own request, so the failed one had ended the refresh.
        assertEquals(2, nearbyRequests(sent));
        idleUntil("second failed reload", () -> sent.lastIndexOf("done POST users/nearby") > sent.indexOf("done POST users/nearby"));
    }

    /** A recycled card drops the late picture of the user that it showed before. */
    @Test
    public void recycledCardDropsTheEarlierUsersLatePicture() throws Exception {
        String email = newEmail("pia");
        signIn(register("Pia", email, "secret", 'F', 25));
        upload(1);
        AtomicReference<ProfileDraft> pia = new AtomicReference<>();
        api().getUserInfo(email, pia::set, (type, code, message) -> fail(message));
        idleUntil("info", () -> pia.get() != null);
        UsersActivity activity = startAtSpot();
        // Pia has a picture and Bo has none, so the holder first requests Pia's picture and then
        // must show Bo's default.
        UserCardAdapter adapter = new UserCardAdapter(activity, null, Arrays.asList(
                new OtherUser("Pia", email, 'F', (byte) 25, lat, lng, pia.get().mainPic),
                new OtherUser("Bo", newEmail("bo"), 'M', (byte) 25, lat, lng, null)), null);
        UserCardAdapter.UserViewHolder card = adapter.inflateHolder(activity.findViewById(R.id.list), 0);
        List<String> sent = watchRequests();
        adapter.bindUser(card, 0);
        // The holder is rebound to Bo before Pia's picture arrives.
        adapter.bindUser(card, 1);
        idleUntil("picture", () -> sent.stream().anyMatch(r -> r.startsWith("done GET gallery/")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // ImageLoader's batch delay
        // The late picture is dropped, and Bo keeps the male default avatar.
        assertEquals(R.drawable.avatar_boy_squared, shadowOf(card.avatarImage.getDrawable()).getCreatedFromResId());
    }

    /** With nobody to show the empty message appears, and only its layout takes the pull. */
    @Test
    public void noUsersShowsMessageThatTakesThePull() throws Exception {
        // With both gender filters off, nobody is shown.
        new AppPrefs(app).saveFilters(false, false);
        UsersActivity activity = startAtSpot();
        View message = activity.findViewById(R.id.noUsersMessageLayout);
        idleUntil("empty message", () -> message.getVisibility() == View.VISIBLE);
        assertEquals("0 people nearby", count(activity));

        List<String> sent = watchRequests();
        pull(activity.findViewById(R.id.refreshContentLayout));
        // While the message shows, the list's layout ignores the pull.
        assertEquals(0, nearbyRequests(sent));
        pull(activity.findViewById(R.id.refreshNoUsersMessageLayout));
        assertEquals(1, nearbyRequests(sent));
    }

    /** A marker per user; its info window shows name and distance and opens the profile. */
    @Test
    public void mapMarkerInfoWindowOpensProfile() {
        String anna = nearby("Anna", 'F', 0.001);
        UsersActivity activity = startAtSpot();
        activity.findViewById(R.id.mapMode).performClick();
        View root = activity.getWindow().getDecorView();
        View marker = marker(root, anna);
        // Markers are siblings, so their number must match the count text.
        int markers = ((ViewGroup) marker.getParent()).getChildCount();
        assertEquals(markers + " people nearby", count(activity));

        marker.performClick();
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, anna, View.FIND_VIEWS_WITH_TEXT);
        View info = (View) found.get(0).getParent();
        // 0.001 degrees of latitude is about 111 m, so the distance is 110–119 m.
        assertTrue(text(info, R.id.distanceText).matches("11\\d meters away"));
        ((View) info.getParent()).performClick();
        OtherUser shown = (OtherUser) shadowOf(activity).getNextStartedActivity().getSerializableExtra("user");
        assertEquals(anna, shown.name);

        // a user of no known gender gets the default marker
        BaseUsersFragment map = (BaseUsersFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        // A blank gender is known to neither gender, so this user still gets a marker.
        map.onUsersLoaded(Collections.singletonList(new OtherUser("Sam", newEmail("sam"), ' ', (byte) 25, lat, lng, null)));
        marker(root, "Sam");
    }

    /** Switches are saved at once; closing the panel reloads only after a change. */
    @Test
    public void filtersSavedAtOnceAndReloadOnlyOnChange() throws Exception {
        String anna = nearby("Anna", 'F', 0.001);
        String bob = nearby("Bob", 'M', 0.002);
        UsersActivity activity = startAtSpot();
        RecyclerView list = activity.findViewById(R.id.list);
        idleUntil("cards", () -> card(list, 0).startsWith(anna));
        List<String> sent = watchRequests();
        View button = activity.findViewById(R.id.filtersButton), panel = activity.findViewById(R.id.filtersLayout);

        button.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        button.performClick();
        // Opening and closing the panel without a change sends no reload, as the later count of 0
        // shows.
        assertEquals(View.INVISIBLE, panel.getVisibility());
        button.performClick();
        activity.findViewById(R.id.femaleSwitch).performClick();
        // The switch is saved as soon as it is flipped, before the panel closes and with no
        // request.
        assertFalse(new AppPrefs(app).getFilters().isWomen());
        assertEquals(0, nearbyRequests(sent));
        button.performClick();
        // Closing the panel after a change reloads once.
        assertEquals(1, nearbyRequests(sent));
        idleUntil("men only", () -> card(list, 0).startsWith(bob));
    }
}
