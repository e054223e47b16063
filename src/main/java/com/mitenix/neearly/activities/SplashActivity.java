/*
 * Launch screen that logs any intent extras for debugging, then passes the token saved in AppPrefs
 * to the inherited checkLogin.
 */
package com.mitenix.neearly.activities;

import android.os.Bundle;
import android.util.Log;

import com.mitenix.neearly.R;
import com.mitenix.neearly.utils.AppPrefs;

public class SplashActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Log.d("Neearly", "Splash Intent Extras: " + getIntent().getExtras());
        Bundle bundle = getIntent().getExtras();
        // getExtras returns null when the app is started without extras; the check skips the loop
        // in that case.
        if(bundle!=null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                Log.d("Neearly", String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
            }
        }

        AppPrefs appPrefs = new AppPrefs(getApplicationContext());
        final String token = appPrefs.getToken();
        checkLogin(token);
    }

}
