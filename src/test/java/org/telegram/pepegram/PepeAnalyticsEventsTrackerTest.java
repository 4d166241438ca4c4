/*
 * Tests that PepeAnalyticsEventsTracker ties the analytics and Crashlytics user id to the current
 * account. It also checks that one update-status event is logged, carrying its status, version and
 * duration. Results are read back through the analytics instance's userId, collectionEnabled and
 * event fields. TestState.reset runs before each test, so flags and events from one test don't
 * reach the next.
 */
package org.telegram.pepegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;

@RunWith(RobolectricTestRunner.class)
public class PepeAnalyticsEventsTrackerTest {

    private FirebaseAnalytics analytics;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        analytics = FirebaseAnalytics.getInstance(ApplicationLoader.applicationContext);
    }

    @Test
    public void tracksTheUpdateStatusForTheAccount() {
        PepeAnalyticsEventsTracker.setCurrentAccount(42L);
        PepeAnalyticsEventsTracker.trackAppUpdateServiceStatus("completed_installed", "10.3.0", 1500);

        assertEquals("42", analytics.userId);
        assertTrue(analytics.collectionEnabled);
        assertEquals("42", FirebaseCrashlytics.getInstance().userId);
        assertEquals(List.of("pepe_app_update_service"), analytics.eventNames);
        var params = analytics.eventParams.get(0);
        assertEquals("completed_installed", params.getString("status"));
        assertEquals("10.3.0", params.getString("appVersion"));
        assertEquals(1500L, params.getLong("trackMs"));

        // Clearing the account with null is expected to drop the user id and turn collection off
        // again.
        PepeAnalyticsEventsTracker.setCurrentAccount(null);
        assertNull(analytics.userId);
        assertFalse(analytics.collectionEnabled);
    }

    @Test
    public void debugBuildSendsNothing() {
        // With the debug flag set nothing may reach analytics: collectionEnabled stays null,
        // meaning it was never set at all rather than set to false.
        BuildVars.DEBUG_VERSION = true;
        PepeAnalyticsEventsTracker.setCurrentAccount(42L);
        PepeAnalyticsEventsTracker.trackAppUpdateServiceStatus("install_failed", "10.3.0", 10);

        assertNull(analytics.userId);
        assertNull(analytics.collectionEnabled);
        assertTrue(analytics.eventNames.isEmpty());
    }
}
