/*
 * Reports to Firebase. setCurrentAccount ties Analytics and Crashlytics to the signed-in account
 * id and switches Analytics collection on or off with it. trackAppUpdateServiceStatus logs one
 * event for each update status. Debug builds make no Firebase calls.
 */
package org.telegram.pepegram;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;

public abstract class PepeAnalyticsEventsTracker {

    public static void setCurrentAccount(Long id) {
        if (BuildVars.DEBUG_VERSION) {
            return;
        }
        final var analytics = FirebaseAnalytics.getInstance(ApplicationLoader.applicationContext);
        final var crashlytics = FirebaseCrashlytics.getInstance();

        // A null id clears the Analytics user id and turns collection off. A non-null id turns
        // collection on first, then sets the id as a decimal string on both Analytics and
        // Crashlytics.
        if (id == null) {
            FileLog.d("AnalyticsEventsTracker: Resetting user, disable analytics");
            analytics.setUserId(null);
            analytics.setAnalyticsCollectionEnabled(false);
        } else {
            FileLog.d("AnalyticsEventsTracker: Setting new user " + id + ", enable analytics");
            analytics.setAnalyticsCollectionEnabled(true);
            analytics.setUserId(String.valueOf(id));
            crashlytics.setUserId(String.valueOf(id));
        }
    }

    public static void trackAppUpdateServiceStatus(
        @NonNull String status,
        @NonNull String version,
        long trackMs
    ) {
        FileLog.d(
            "AnalyticsEventsTracker.trackAppUpdateServiceStatus: status=" + status
                + ", version=" + version
                + ", time=" + trackMs
        );
        // The log line above runs before this check, so debug builds still record the status
        // locally even though no event is sent.
        if (BuildVars.DEBUG_VERSION) {
            return;
        }
        final var analytics = FirebaseAnalytics.getInstance(ApplicationLoader.applicationContext);
        final var bundle = new Bundle();
        // Event pepe_app_update_service carries status, appVersion and trackMs.
        // internalLoadViaSession reports session failures here with status install_failed.
        bundle.putString("status", status);
        bundle.putString("appVersion", version);
        bundle.putLong("trackMs", trackMs);
        analytics.logEvent("pepe_app_update_service", bundle);
    }
}
