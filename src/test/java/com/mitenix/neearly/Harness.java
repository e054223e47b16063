package com.mitenix.neearly;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.mitenix.neearly.api.ApiClient;
import com.mitenix.neearly.api.RequestManager;
import com.mitenix.neearly.chat.XmppHandler;
import com.mitenix.neearly.db.ContactDataSource;
import com.mitenix.neearly.dto.BodyRequest;
import com.mitenix.neearly.dto.MeResponse;
import com.mitenix.neearly.utils.AppPrefs;
import com.mitenix.neearly.utils.LocationUpdater;
import com.mitenix.neearly.utils.NotificationHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup for the Robolectric tests: fresh process-wide singletons per test, waiting on the
 * real servers while the main looper runs, and accounts made through the app's own ApiClient.
 */
public abstract class Harness {

    protected Application app;

    @Before
    public void resetProcessState() throws Exception {
        // Each cleared instance field makes the next getInstance build a fresh singleton for this
        // test.
        for (Class<?> c : new Class<?>[]{ApiClient.class, ContactDataSource.class, NotificationHelper.class,
                LocationUpdater.class, XmppHandler.class}) {
            setStatic(c, "instance", null);
        }
        // A new default EventBus drops subscribers left over from the last test.
        setStatic(EventBus.class, "defaultInstance", null);
        // FileProvider keeps its roots per authority in a static map; each test has a new data dir.
        ((Map<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
        // Robolectric gives each test a new Application, so it is fetched after the reset.
        app = (Application) RuntimeEnvironment.getApplication();
    }

    protected static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until done answers true; servers answer on other threads meanwhile. */
    public static void idleUntil(String what, BooleanSupplier done) {
        // Allows 20 seconds for the servers to answer before failing.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Responses are delivered as main-looper tasks, which run only during idle(). The
            // check follows the idle pass so it sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // Gives the network threads time between passes instead of spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The text of the TextView with that id under root. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String newEmail(String name) {
        // A dot, the first eight characters of a random UUID and a fixed domain. Each run
        // registers a new account, so earlier accounts on the server never collide.
        return name + "." + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
    }

    protected ApiClient api() {
        return ApiClient.getInstance(app);
    }

    /** Registers through the app's register call and returns the account's token. */
    protected String register(String name, String email, String password, char gender, int age) {
        AtomicReference<String> token = new AtomicReference<>();
        // The byte cast wraps ages above 127; for example, 200 becomes -56.
        api().register(new BodyRequest(name, email, password, gender, (byte) age),
                response -> token.set(response.token),
                (type, code, message) -> fail("register failed: " + type + " " + code + " " + message));
        idleUntil("register", () -> token.get() != null);
        return token.get();
    }

    /** Saves the token as a login does, and loads the current user as the login check does. */
    protected MeResponse signIn(String token) {
        // The token is stored and set on the client before getMe, so the request carries it.
        new AppPrefs(app).saveToken(token);
        api().setAuthToken(token);
        AtomicReference<MeResponse> me = new AtomicReference<>();
        api().getMe(me::set, (type, code, message) -> fail("me failed: " + type + " " + message));
        idleUntil("me", () -> me.get() != null);
        // The app's current user is the one the server returned, as after a real login.
        app.setCurrentUser(me.get());
        return me.get();
    }

    /** A solid JPEG in the cache folder, as a camera or the crop step would leave it. */
    protected File pictureFile(String name, int color, int size) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Uploads a picture to a gallery slot through the app's upload call. */
    protected void upload(int slot) throws Exception {
        // Each slot gets its own file and colour; slot 2 is slot2.jpg in rgb(80, 120, 200).
        File file = pictureFile("slot" + slot + ".jpg", Color.rgb(40 * slot, 120, 200), 64);
        AtomicReference<String> done = new AtomicReference<>();
        api().uploadImage(file, slot, done::set, (type, code, message) -> fail("upload failed: " + message));
        idleUntil("upload", () -> done.get() != null);
    }

    /** The current user as the server has it now, read through the app's call. */
    protected MeResponse me() {
        AtomicReference<MeResponse> me = new AtomicReference<>();
        api().getMe(me::set, (type, code, message) -> fail("me failed: " + type + " " + message));
        idleUntil("me", () -> me.get() != null);
        return me.get();
    }

    /** Logs each request the app's queue takes as e.g. "PUT account/push", and "done PUT account/push" once over. */
    protected List<String> watchRequests() throws Exception {
        // The request queue is only reachable through ApiClient's private field.
        Field f = ApiClient.class.getDeclaredField("requestManager");
        f.setAccessible(true);
        // Synchronized because the listener is called on Volley's threads while the test reads the
        // list.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        ((RequestManager) f.get(api())).getQueue().addRequestEventListener((request, event) -> {
            // The index follows Volley's method numbers 0 to 3. The path after /v1/ is kept, so
            // ".../v1/account/push" logs as "account/push".
            String name = new String[]{"GET", "POST", "PUT", "DELETE"}[request.getMethod()] + " "
                    + request.getUrl().substring(request.getUrl().indexOf("/v1/") + 4);
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                seen.add(name);
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                seen.add("done " + name);
            }
        });
        return seen;
    }
}
