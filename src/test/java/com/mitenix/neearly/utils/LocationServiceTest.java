/*
 * Tests that location fixes are uploaded for the signed-in user and then posted on the default
 * EventBus. A Posted subscriber collects the posts. Fixes come either from LocationService, fed
 * through the shadow LocationManager, or from batches handed straight to
 * LocationUpdatesBroadcastReceiver. An upload is confirmed by signing in again and reading back
 * lat. A second fix with unchanged coordinates is expected to take the 304 path and still produce
 * a post.
 */
package com.mitenix.neearly.utils;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.mitenix.neearly.Harness;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Location tracking. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest extends Harness {

    /**
     * Latitude is drawn from [-50, 50) and longitude from [-170, 170). The receiver test's lat - 1
     * therefore stays a valid latitude, e.g. lat = -49.5 gives -50.5.
     */
    private final double lat = Math.random() * 100 - 50, lng = Math.random() * 340 - 170;

    /** Collects the locations posted on the EventBus. */
    public static class Posted {
        /**
         * Posted Location objects are kept by reference, so assertSame can tell whether the same
         * object was posted twice.
         */
        final List<Location> locations = new ArrayList<>();

        /**
         * EventBus dispatches by parameter type, so every Location posted on the default bus lands
         * here.
         */
        @Subscribe
        public void onLocation(Location location) {
            locations.add(location);
        }
    }

    /**
     * The subscriber must be registered before a fix is produced, because EventBus does not replay
     * ordinary (non-sticky) posts to later subscribers.
     */
    private Posted listen() {
        Posted posted = new Posted();
        EventBus.getDefault().register(posted);
        return posted;
    }

    /**
     * Stamps both the wall-clock time and the elapsed-realtime clock at creation. A fix built
     * after ShadowSystemClock.advanceBy therefore carries a later elapsed time than the one before
     * it.
     */
    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The service sends each fix, then posts it; a 304 re-posts the accepted fix; stopping ends the service. */
    @Test
    public void serviceSendsFixesThenPostsThem() {
        String token = register("Lou", newEmail("lou"), "secret", 'F', 33);
        signIn(token);
        // Both location permissions are granted before updates start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Starting updates is expected to start LocationService rather than deliver fixes itself,
        // so the started intent is captured and replayed.
        LocationUpdater.getInstance(app).startLocationUpdates(null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
        // a kill restarts the service with this same request
        assertEquals(Service.START_REDELIVER_INTENT,
                Robolectric.buildService(LocationService.class, start).create().get().onStartCommand(start, 0, 1));
        // Registered after the service is created but before the first simulated fix.
        Posted posted = listen();

        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix(lat, lng));
        idleUntil("posted fix", () -> posted.locations.size() == 1);
        // signIn returns the account as the backend now holds it. Its lat matching the simulated
        // latitude within 1e-9 shows the fix was sent before being posted.
        assertEquals(lat, signIn(token).lat, 1e-9);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));   // the request's fastest interval
        // Same coordinates as the stored ones. The backend's location handler answers 304 when lat
        // and lng both equal the stored values, so this drives the unchanged path.
        shadowOf(manager).simulateLocation(fix(lat, lng));
        idleUntil("re-posted fix", () -> posted.locations.size() == 2);
        // The second post is the very object posted first, not the newly simulated fix.
        assertSame(posted.locations.get(0), posted.locations.get(1));

        LocationUpdater.getInstance(app).stopLocationUpdates();
        // Stopping updates must also stop LocationService.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** The receiver sends the newest fix of a batch and posts it, also on a 304. */
    @Test
    public void receiverSendsNewestFixThenPostsIt() {
        String token = register("Max", newEmail("max"), "secret", 'M', 41);
        // Only the token is saved to preferences; neither signIn nor a service start comes before
        // the receiver call.
        new AppPrefs(app).saveToken(token);
        Posted posted = listen();
        // The batch lists an older fix one degree south, then the newest. With lat = 10 the batch
        // holds 9 and 10, and both the posted and stored latitude must be 10.
        Intent batch = new Intent("com.mitenix.neearly.PROCESS_LOC_UPDATES")
                .putExtra(LocationManager.KEY_LOCATIONS, new Location[]{fix(lat - 1, lng), fix(lat, lng)});
        // onReceive is called directly, so no broadcast or manifest resolution is involved.
        new LocationUpdatesBroadcastReceiver().onReceive(app, batch);
        idleUntil("posted fix", () -> posted.locations.size() == 1);
        assertEquals(lat, posted.locations.get(0).getLatitude(), 1e-9);
        assertEquals(lat, signIn(token).lat, 1e-9);

        // A single fix under KEY_LOCATION_CHANGED, with coordinates equal to the stored ones, gets
        // a 304 from the backend. It must still produce a second post.
        Intent same = new Intent("com.mitenix.neearly.PROCESS_LOC_UPDATES")
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, fix(lat, lng));
        new LocationUpdatesBroadcastReceiver().onReceive(app, same);
        idleUntil("fix posted on 304", () -> posted.locations.size() == 2);
    }
}
