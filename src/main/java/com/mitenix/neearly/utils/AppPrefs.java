/*
 * Wraps the default SharedPreferences of the given context for the session token, the push token,
 * the gender filters and a per-install id. Every write goes through a helper that calls apply(),
 * which updates the in-memory values at once and writes them to disk asynchronously, so a read
 * right after a write sees the new value. Filters read as true until they are saved, and getUid
 * generates and stores a random UUID on its first call so later calls return the same value.
 */
package com.mitenix.neearly.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mitenix.neearly.model2.ChatOptions;

import java.util.UUID;

public class AppPrefs {
    private Context context;
    private SharedPreferences prefs;

    public AppPrefs(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    protected void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    protected void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void saveFilters(boolean menFilter, boolean womenFilter) {
        putBoolean("filterMens", menFilter);
        putBoolean("filterWomans", womenFilter);
    }

    protected void removeValue(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    public void clearToken() {
        removeValue("token");
    }

    public void saveFbToken(String token) {
        putString("fbToken", token);
    }

    public String getToken() {
        // Returns "" rather than null when no session is stored, which is why callers test it with
        // TextUtils.isEmpty.
        return prefs.getString("token", "");
    }

    public void saveToken(String token) {
        putString("token", token);
    }

    public ChatOptions getFilters() {
        return new ChatOptions(prefs.getBoolean("filterMens", true), prefs.getBoolean("filterWomans", true));
    }

    public String getUid() {
        // A default of null separates "never generated" from a stored id. The first call writes a
        // fresh UUID, and each later call returns that stored value.
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            putString("uid", uid);
        }
        return uid;
    }
}
