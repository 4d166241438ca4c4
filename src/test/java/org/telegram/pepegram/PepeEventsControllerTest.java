/*
 * Tests the event-icon suggestions PepeEventsController makes. A seasonal event or the user's
 * birthday is offered during a window before it and remembered as the current suggestion. It is
 * hidden once its banner is closed or its launcher icon is enabled. State lives in the pepe_events
 * preferences, so helpers write it directly. Types 0 to 2 are the seasons and 3 is the birthday.
 */
package org.telegram.pepegram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LauncherIconController;

/**
 * Calendar reads the real clock, so the birthday, which the test places around today, drives the
 * window rules; the fixed seasons are checked against today's date.
 */
@RunWith(RobolectricTestRunner.class)
public class PepeEventsControllerTest {

    @Before
    public void setUp() throws Exception {
        TestState.reset();
    }

    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("pepe_events", Context.MODE_PRIVATE);
    }

    private static void setBirthdayInDays(int days) {
        var date = Calendar.getInstance();
        // Negative days place the birthday in the past, as the -1 case below uses.
        date.add(Calendar.DATE, days);
        var user = new TLRPC.UserFull();
        user.birthday = new TLRPC.TL_birthday();
        user.birthday.day = date.get(Calendar.DAY_OF_MONTH);
        // Calendar months count from 0 while the birthday month starts at 1, hence the +1.
        user.birthday.month = date.get(Calendar.MONTH) + 1;
        MessagesController.getInstance(0).fullUsers.put(UserConfig.getInstance(0).getClientUserId(), user);
    }

    /** The season whose window holds today, by the dates the feature announces, or null. */
    private static Integer seasonToday() {
        var today = Calendar.getInstance();
        int month = today.get(Calendar.MONTH) + 1;
        int day = today.get(Calendar.DAY_OF_MONTH);
        // Windows are half-open: January 5 to 18 gives 0, February 7 to 13 gives 1, and October 22
        // to month end gives 2.
        if (month == 1 && day >= 5 && day < 19) return 0;
        if (month == 2 && day >= 7 && day < 14) return 1;
        if (month == 10 && day >= 22) return 2;
        return null;
    }

    private static Integer suggestedType() {
        // Removing eventLastCheck forces a fresh pick instead of the stored suggestion; commit
        // finishes the removal before the lookup runs.
        prefs().edit().remove("eventLastCheck").commit();
        var desc = PepeEventsController.getEventIconInfo();
        return desc == null ? null : desc.type;
    }

    @Test
    public void suggestsTheComingBirthdayAndServesItForADay() {
        setBirthdayInDays(5);

        var desc = PepeEventsController.getEventIconInfo();

        assertEquals(3, desc.type);
        assertEquals("Your birthday", LocaleController.getString(desc.eventName));
        assertEquals(LauncherIconController.LauncherIcon.BIRTHDAY, desc.launcherIcon);
        assertEquals("\uD83C\uDF82", desc.emoticon);
        // With the user data gone, type 3 still comes back, so the stored suggestion is served
        // until the next check instead of being recomputed.
        MessagesController.getInstance(0).fullUsers.clear();
        assertEquals(3, PepeEventsController.getEventIconInfo().type);

        // The debug flag is expected to force a recompute, which now finds no birthday and falls
        // back to today's season, if any.
        BuildVars.DEBUG_VERSION = true;
        var recomputed = PepeEventsController.getEventIconInfo();
        assertEquals(seasonToday(), recomputed == null ? null : recomputed.type);
    }

    @Test
    public void windowsHoldOnlyTheDaysBeforeTheEvent() {
        assertEquals(seasonToday(), suggestedType());
        // A birthday 13 days ahead is offered, but one 20 days ahead or one day past is not, so
        // the window opens somewhere in between and closes on the day.
        setBirthdayInDays(13);
        assertEquals(Integer.valueOf(3), suggestedType());
        setBirthdayInDays(20);
        assertEquals(seasonToday(), suggestedType());
        setBirthdayInDays(-1);
        assertEquals(seasonToday(), suggestedType());
    }

    @Test
    public void closedBannerOrEnabledIconHidesTheEvent() {
        setBirthdayInDays(5);
        PepeEventsController.getEventIconInfo();
        // Element 0 of the suggestion holds the type and element 1 the event time, as the array
        // checks in later tests show.
        long eventTime = PepeEventsController.getEventCurrentSuggestion()[1];

        PepeEventsController.onEventIconBannerClosed();
        assertNull(PepeEventsController.getEventCurrentSuggestion());
        // After closing, type 3 is hidden now but may show again just past the event time, so
        // closing hides it only until the event.
        assertFalse(PepeEventsController.canEventBeShown(3, System.currentTimeMillis()));
        assertTrue(PepeEventsController.canEventBeShown(3, eventTime + 1));
        assertEquals(seasonToday(), suggestedType());

        PepeEventsController.resetPreferences();
        var context = ApplicationLoader.applicationContext;
        // After the reset, enabling the launcher component named after the birthday icon also
        // keeps the birthday from being suggested.
        context.getPackageManager().setComponentEnabledSetting(
            new ComponentName(context.getPackageName(), context.getPackageName() + ".BIRTHDAY"),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        assertEquals(seasonToday(), suggestedType());
    }

    @Test
    public void suggestionIsDroppedWhenARecomputeFindsNone() {
        setBirthdayInDays(5);
        PepeEventsController.getEventIconInfo();

        for (int type = 0; type < 4; type++) {
            // Hiding all four types until Long.MAX_VALUE leaves nothing to suggest, so the
            // recompute returns null, and the stored birthday suggestion is dropped too, as the
            // second null shows.
            prefs().edit().putLong("eventHiddenTill_" + type, Long.MAX_VALUE).commit();
        }
        assertNull(suggestedType());
        assertNull(PepeEventsController.getEventIconInfo());
    }

    @Test
    public void iconUpdateDropsOnlyItsOwnSuggestion() {
        setBirthdayInDays(5);
        PepeEventsController.getEventIconInfo();

        // Enabling a different icon leaves the birthday suggestion in place; only enabling the
        // birthday icon clears it.
        PepeEventsController.onIconUpdated(LauncherIconController.LauncherIcon.CHRISTMAS);
        assertEquals(3, PepeEventsController.getEventCurrentSuggestion()[0]);
        PepeEventsController.onIconUpdated(LauncherIconController.LauncherIcon.BIRTHDAY);
        assertNull(PepeEventsController.getEventCurrentSuggestion());
        assertNull(PepeEventsController.getEventIconInfo());
    }

    @Test
    public void malformedSuggestionIsDroppedAndResetClearsAll() {
        PepeEventsController.setCurrentEventSuggestion(2, 1234L);
        assertArrayEquals(new long[] { 2, 1234L }, PepeEventsController.getEventCurrentSuggestion());

        // Stores a hand-written value the controller cannot parse; marking the check as fresh
        // keeps the lookup on the stored path, where the bad value must be dropped and its key
        // removed.
        prefs().edit().putString("eventSuggestion", "2-1234").commit();
        PepeEventsController.updateEventLastCheck(System.currentTimeMillis());
        assertNull(PepeEventsController.getEventIconInfo());
        assertFalse(prefs().contains("eventSuggestion"));

        // Closing the banner with and without a current suggestion, then resetting, must leave the
        // file empty and the last check at 0.
        PepeEventsController.onEventIconBannerClosed();
        PepeEventsController.setCurrentEventSuggestion(1, 99L);
        PepeEventsController.onEventIconBannerClosed();
        PepeEventsController.resetPreferences();
        assertEquals("{}", prefs().getAll().toString());
        assertEquals(0L, PepeEventsController.getEventUpdateLastCheck());
    }
}
