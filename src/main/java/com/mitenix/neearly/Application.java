/*
 * Process-wide Android Application that stores itself as a static singleton as soon as it is
 * constructed. It counts started and stopped activities to tell whether the app is in the
 * foreground. It holds the signed-in user and passes that user's email and name to crash
 * reporting. In onCreate it starts Crashlytics through Fabric, then makes HTTPS connections trust
 * a CA loaded from a raw resource.
 */
package com.mitenix.neearly;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.mitenix.neearly.model.MeUser;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Application extends android.app.Application {
    private static final String TAG = "Application";

    /**
     * Assigned in the constructor; until then getInstance throws IllegalStateException.
     */
    private static Application instance = null;

    private MeUser currentUser = null;
    /**
     * Created with no Looper argument, so it binds to the looper of the thread that constructs
     * this object, and post() runs work on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Activities started but not yet stopped; isForeground tracks whether this count is above
     * zero.
     */
    private AtomicInteger activityCount = new AtomicInteger();
    private boolean isForeground;

    public static Application getInstance() {
        if (null == instance) {
            throw new IllegalStateException();
        }
        return instance;
    }

    public Application() {
        instance = this;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // app went to foreground
                if (activityCount.incrementAndGet() > 0)
                    isForeground = true;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // app went to background
                if (activityCount.decrementAndGet() <= 0)
                    isForeground = false;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public void setCurrentUser(MeUser user) {
        // A null user throws NullPointerException on the next line, after currentUser has already
        // been overwritten.
        currentUser = user;
        Crashlytics.setUserEmail(user.email);
        Crashlytics.setUserName(user.name);
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void installIntermediateCa() {
        try {
            // Load the CA from a raw resource
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The finally block closes this stream even when certificate parsing throws.
            InputStream caInput = getResources().openRawResource(R.raw.neearly_intermediate_ca);
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with nulls creates an empty keystore, so it ends up holding only the single
            // entry added under the alias "ca".
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // The trust managers trust only chains that end at that one CA, not the platform's
            // default trust store.
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");

            // Null key managers mean no client certificate is offered, and null randomness selects
            // the default source; HttpsURLConnection instances created after the next line use
            // this factory.
            context.init(null, tmf.getTrustManagers(), null);
            // Tell the URLConnection to use a SocketFactory from our SSLContext
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            // Every failure is only logged, so the previous default socket factory stays in place
            // and startup continues.
            Log.e("Neearly", "Error registering Intermediate CA: " + e.getMessage());
            e.printStackTrace();
        } catch (KeyStoreException e) {
            Log.e("Neearly", "Error registering Intermediate CA: " + e.getMessage());
            e.printStackTrace();
        } catch (KeyManagementException e) {
            Log.e("Neearly", "Error registering Intermediate CA: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("Neearly", "Error registering Intermediate CA: " + e.getMessage());
            e.printStackTrace();
        } catch (CertificateException e) {
            Log.e("Neearly", "Error registering Intermediate CA: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public MeUser getCurrentUser() {
        return currentUser;
    }

    public boolean isForeground() {
        return isForeground;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // crash reporting
        CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
        Fabric.with(this, new Crashlytics.Builder().core(core).build());

        // Runs after crash reporting starts, and Application.onCreate runs before any activity is
        // created.
        installIntermediateCa();
    }
}
