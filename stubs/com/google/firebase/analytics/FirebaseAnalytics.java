/*
 * Stand-in for the analytics SDK: keeps what it was given (user id, collection switch, events).
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public String userId;
    public Boolean collectionEnabled;
    public final ArrayList<String> eventNames = new ArrayList<>();
    public final ArrayList<Bundle> eventParams = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /**
     * The stub only keeps events in memory, whereas the SDK queues each event for upload to
     * Analytics.
     */
    public synchronized void logEvent(String name, Bundle params) {
        eventNames.add(name);
        eventParams.add(params);
    }
}
