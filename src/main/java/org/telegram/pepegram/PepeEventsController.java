/*
 * Chooses a seasonal launcher-icon suggestion from a fixed table of event descriptions, a list of
 * yearly date windows and the current user's birthday. getEventIconInfo recomputes the choice at
 * most once per 24 hours (on every call in debug builds) and caches it in the "pepe_events"
 * preferences as "type:eventTimestamp". Between recomputes it returns the cached suggestion
 * without checking dates. Closing the banner hides that event type until its date, and switching
 * to the event's icon drops the suggestion.
 */
package org.telegram.pepegram;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LauncherIconController;

public abstract class PepeEventsController {

    /**
     * Keyed by event type 0–3; every type used in an EventIconInfo needs an entry here or the
     * lookups return null.
     */
    private static final SparseArray<EventIconDesc> defaultEventsDesc;
    static {
        defaultEventsDesc = new SparseArray<>();
        defaultEventsDesc.put(0, new EventIconDesc(0, R.string.PepegramEventChristmas, LauncherIconController.LauncherIcon.CHRISTMAS, "\uD83C\uDF84"));
        defaultEventsDesc.put(1, new EventIconDesc(1, R.string.PepegramEventValentine, LauncherIconController.LauncherIcon.VALENTINE, "\uD83D\uDC98"));
        defaultEventsDesc.put(2, new EventIconDesc(2, R.string.PepegramEventHalloween, LauncherIconController.LauncherIcon.HALLOWEEN, "\uD83C\uDF83"));
        defaultEventsDesc.put(3, new EventIconDesc(3, R.string.PepegramEventBirthday, LauncherIconController.LauncherIcon.BIRTHDAY, "\uD83C\uDF82"));
    }

    private static final ArrayList<EventIconInfo> defaultEventsIcons = new ArrayList<>();
    static {
        // Arguments are (type, day, 1-based month, days before): this window runs from 14 days
        // before 19 January up to 19 January.
        defaultEventsIcons.add(new EventIconInfo(0, 19, 1, 14)); // christmas
        defaultEventsIcons.add(new EventIconInfo(1, 14, 2, 7)); // valentine
        // Window from 22 October (10 days before 1 November) until 1 November.
        defaultEventsIcons.add(new EventIconInfo(2, 1, 11, 10)); // halloween
    }

    public static boolean canEventBeShown(int type, long now) {
        long hiddenTill = getEventPreferences().getLong("eventHiddenTill_" + type, 0);
        // With no stored value the limit is 0, so the event can be shown; it stays hidden while
        // now is at or before the stored time.
        return hiddenTill < now;
    }

    public static long[] getEventCurrentSuggestion() {
        String suggestion = getEventPreferences().getString("eventSuggestion", null);
        if (suggestion == null) {
            return null;
        }
        try {
            String[] parts = suggestion.split(":");
            // Any malformed value (missing ':' part or non-numeric text) lands in the catch, which
            // drops the stored suggestion and returns null.
            return new long[]{ Integer.parseInt(parts[0]), Long.parseLong(parts[1]) };
        } catch (Throwable e) {
            removeCurrentEventSuggestion();
            FileLog.e(e);
            return null;
        }
    }

    public static EventIconDesc getEventIconInfo() {
        // 86400000 ms is 24 hours.
        if (BuildVars.DEBUG_VERSION || System.currentTimeMillis() >= getEventUpdateLastCheck() + 86400000L) {
            long now = System.currentTimeMillis();
            // The check time is stored before the search, so a failure later in the search still
            // waits a full day before the next attempt.
            updateEventLastCheck(now);

            EventIconInfo info = null;

            ArrayList<EventIconInfo> allEvents = new ArrayList<>(defaultEventsIcons);
            // Uses only the already cached full profile of the selected account; if it isn't
            // loaded, no birthday window is added.
            TLRPC.UserFull user = MessagesController.getInstance(UserConfig.selectedAccount).getUserFull(UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId());
            if (user != null && user.birthday != null) {
                // Type 3 with a 14-day lead; it is added last, so it is evaluated after the fixed
                // events.
                allEvents.add(new EventIconInfo(3, user.birthday.day, user.birthday.month, 14));
            }

            Calendar systemCalendar = Calendar.getInstance();
            int year = systemCalendar.get(Calendar.YEAR);
            Calendar eventCalendar = Calendar.getInstance();
            Calendar startCheckCalendar = Calendar.getInstance();
            long timeDistance = 0;

            for (int i = 0; i < allEvents.size(); i++) {
                EventIconInfo eventInfo = allEvents.get(i);
                // Calendar months are 0-based, hence the -1.
                eventCalendar.set(year, eventInfo.eventMonth - 1, eventInfo.eventDay, 0, 0, 0);
                startCheckCalendar.set(year, eventInfo.eventMonth - 1, eventInfo.eventDay, 0, 0, 0);
                startCheckCalendar.add(Calendar.DATE, -eventInfo.eventBeforeDays);
                // A date already past this year moves to next year: on 20 January, the 19 January
                // event becomes next year's, with its window starting 5 January next year, so it
                // is not active.
                if (eventCalendar.before(systemCalendar)) {
                    eventCalendar.add(Calendar.YEAR, 1);
                    startCheckCalendar.add(Calendar.YEAR, 1);
                }
                // Both bounds are exclusive: on 25 October, Halloween's window (22 October to 1
                // November) is active.
                if (systemCalendar.after(startCheckCalendar) && systemCalendar.before(eventCalendar)) {
                    // Skips types the user hid and events whose launcher icon is already enabled.
                    if (canEventBeShown(eventInfo.type, now) &&
                            !LauncherIconController.isEnabled(defaultEventsDesc.get(eventInfo.type).launcherIcon)) {
                        // Keeps the first match, then replaces it with any earlier-dated event;
                        // the birthday (type 3) always replaces the current pick. timeDistance
                        // holds the chosen event's date in milliseconds, not a distance.
                        if (info == null || eventInfo.isImportantEvent() || eventCalendar.getTimeInMillis() < timeDistance) {
                            info = eventInfo;
                            timeDistance = eventCalendar.getTimeInMillis();
                        }
                    }
                }
            }

            if (info != null) {
                // The stored timestamp later serves as the hide-until time in
                // onEventIconBannerClosed.
                setCurrentEventSuggestion(info.type, timeDistance);
                return defaultEventsDesc.get(info.type);
            } else {
                // No event is active any more, so the cached branch must not serve the old one.
                removeCurrentEventSuggestion();
                return null;
            }
        } else {
            // Within the 24-hour gap the cached suggestion is returned even if its window has
            // since ended.
            long[] suggest = getEventCurrentSuggestion();
            if (suggest == null) {
                return null;
            }
            return defaultEventsDesc.get((int) suggest[0]);
        }
    }

    private static SharedPreferences getEventPreferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("pepe_events", Context.MODE_PRIVATE);
    }

    public static long getEventUpdateLastCheck() {
        return getEventPreferences().getLong("eventLastCheck", 0);
    }

    public static void onEventIconBannerClosed() {
        long[] suggestion = getEventCurrentSuggestion();
        if (suggestion == null) {
            return;
        }
        removeCurrentEventSuggestion();
        // Hides this type until its event date, so it becomes eligible again for the next year's
        // window.
        getEventPreferences()
                .edit()
                .putLong("eventHiddenTill_" + suggestion[0], suggestion[1])
                .apply();
    }

    public static void onIconUpdated(LauncherIconController.LauncherIcon launcherIcon) {
        long[] suggestion = getEventCurrentSuggestion();
        // The enabled icon is also skipped by the next recompute, since that check excludes icons
        // already enabled.
        if (suggestion != null && defaultEventsDesc.get((int) suggestion[0]).launcherIcon == launcherIcon) {
            removeCurrentEventSuggestion();
        }
    }

    public static void removeCurrentEventSuggestion() {
        getEventPreferences()
                .edit()
                .remove("eventSuggestion")
                .apply();
    }

    /**
     * Also clears eventLastCheck, so the next getEventIconInfo call recomputes at once.
     */
    public static void resetPreferences() {
        getEventPreferences()
                .edit()
                .clear()
                .apply();
    }

    public static void setCurrentEventSuggestion(int type, long timeDistance) {
        getEventPreferences()
                .edit()
                .putString("eventSuggestion", type + ":" + timeDistance)
                .apply();
    }

    public static void updateEventLastCheck(long ts) {
        getEventPreferences()
                .edit()
                .putLong("eventLastCheck", ts)
                .apply();
    }

    /**
     * Describes one yearly window: eventMonth is 1-based, and the window opens eventBeforeDays
     * days before eventDay.
     */
    public static class EventIconInfo {
        public int type;
        public int eventDay;
        public int eventMonth;
        public int eventBeforeDays;
        public EventIconInfo(int type, int eventDay, int eventMonth, int eventBeforeDays) {
            this.type = type;
            this.eventDay = eventDay;
            this.eventMonth = eventMonth;
            this.eventBeforeDays = eventBeforeDays;
        }

        public boolean isImportantEvent() {
            return type == 3;
        }
    }

    public static class EventIconDesc {
        public int type;
        /**
         * A string resource id, not text.
         */
        public int eventName;
        public LauncherIconController.LauncherIcon launcherIcon;
        public String emoticon;
        public EventIconDesc(int type, int eventName, LauncherIconController.LauncherIcon launcherIcon, String emoticon) {
            this.type = type;
            this.eventName = eventName;
            this.launcherIcon = launcherIcon;
            this.emoticon = emoticon;
        }
    }

}
