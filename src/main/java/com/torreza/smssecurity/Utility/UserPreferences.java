/*
 * Keeps a few app flags and values in a private SharedPreferences file named "preference", one key
 * each. Getters return a default when a key is absent: an empty version, true for both first-time
 * flags, and 0 for the last fetch time. Setters write through apply, which updates the in-memory
 * values at once and saves to disk in the background.
 */
package com.torreza.smssecurity.Utility;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPreferences {
    private final String PREFERENCES_FILE = "preference";
    private SharedPreferences mPreferences;
    private Context mContext;

    private static final String APP_VERSION = "app_version";
    private static final String IS_FIRST_TIME_LAUNCH = "is_first_time_launch";
    private static final String IS_DEFAULT_FIRST_TIME = "is_default_first_time";
    private static final String LAST_FETCH = "last_fetch";

    public UserPreferences(Context context) {
        mContext = context;
        mPreferences = mContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public String getAppVersion() {
        return mPreferences.getString(APP_VERSION, "");
    }

    public void setAppVersion(String appVersion) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(APP_VERSION, appVersion);
        editor.apply();
    }


    /**
     * Reads true until setIsFirstTimeLaunch(false) has been stored, so a fresh install or cleared
     * app data counts as a first launch.
     */
    public boolean isFirstTimeLaunch() {
        return mPreferences.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

    public void setIsFirstTimeLaunch(boolean isFirstTime) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        editor.apply();
    }

    public boolean isDefaultFirstTime() {
        return mPreferences.getBoolean(IS_DEFAULT_FIRST_TIME, true);
    }

    public void setIsDefaultFirstTime(boolean isDefaultFirstTime) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(IS_DEFAULT_FIRST_TIME, isDefaultFirstTime);
        editor.apply();
    }

    /**
     * 0 means no fetch time has been stored yet; the unit is whatever value the caller passed to
     * setLastFetch.
     */
    public long getLastFetch() {
        return mPreferences.getLong(LAST_FETCH, 0);
    }

    public void setLastFetch(long lastFetch) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(LAST_FETCH, lastFetch);
        editor.apply();
    }
}
