package com.torreza.smssecurity;

import android.app.Activity;
import android.app.Application;

/**
 * Keeps the activity that registered itself as showing, so SMSObserver can tell whether the inbox
 * is on screen.
 */
public class MyApp extends Application {
    private Activity currentActivity;

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }
}
