/*
 * Holds app-wide settings in static fields and per-account state in up to four lazily created
 * instances. The static fields are loaded once from the "pepe_config" preferences file when the
 * class initializes. Each static setter, and saveCloudConfigs for the remote-config keys it
 * recognizes, updates the field and persists it straight away. Account 0's per-account file is
 * that same "pepe_config" file, so cleanup() on account 0 also erases the stored global values,
 * while the static fields keep their in-memory values.
 */
package org.telegram.pepegram;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BaseController;
import org.telegram.messenger.FileLog;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class PepeController extends BaseController {
    // One slot per account index 0–3, filled on first getInstance call for that index.
    private static volatile PepeController[] Instance = new PepeController[4];
    // A separate lock per slot, so creating one account's instance does not block another
    // account's.
    private static final Object[] lockObjects = new Object[4];
    static {
        for (int a = 0; a < 4; a++) {
            lockObjects[a] = new Object();
        }
        // Runs once per class load, so every static field has its stored or default value before
        // any static method is used; it needs ApplicationLoader.applicationContext to be set by
        // then.
        loadGlobalConfig();
    }

    // State
    public long lastRemoteConfigFetchTs;

    // Configs
    public static long emojiToolbarId;
    public static String appUpdateInfoUrl;
    public static String appUpdatePackageUrl;
    public static boolean autoAppUpdateEnabled;
    public static long releaseChannelId;
    public static String releaseChannelName;
    public static long lastCheckUpdateServiceTs;
    public static int pullChatsAction;
    public static long pullChatsActionTimeout;
    // Only read from preferences in loadGlobalConfig; no method here writes it.
    public static Set<String> togglesForceDisabled;

    // Preferences
    private final SharedPreferences userPreferences;

    // Sub configs
    public NewsfeedConfig newsfeedConfig;

    private PepeController(int instance) {
        super(instance);
        Context context = ApplicationLoader.applicationContext;
        // Account 0 reads and writes the same file as getGlobalPreferences(); account 2, for
        // example, uses "pepe_config2".
        if (currentAccount == 0) {
            userPreferences = context.getSharedPreferences("pepe_config", Context.MODE_PRIVATE);
        } else {
            userPreferences = context.getSharedPreferences("pepe_config" + currentAccount, Context.MODE_PRIVATE);
        }
        loadConfig();
        // Created after userPreferences is assigned, because its constructor reads from it.
        newsfeedConfig = new NewsfeedConfig();
    }

    // Only the stored values are cleared; the static fields keep their current values, since
    // loadGlobalConfig runs only in the static initializer.
    public static void clearGlobal() {
        getGlobalPreferences().edit().clear().apply();
    }

    // getInstance is lazy, so this also creates the instance of any account not yet loaded before
    // clearing it.
    public static void clearUsers() {
        for (int a = 0; a < 4; a++) {
            getInstance(a).cleanup();
        }
    }

    private static SharedPreferences getGlobalPreferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("pepe_config", Context.MODE_PRIVATE);
    }

    // Double-checked locking: the unsynchronized read serves the common case, and the second read
    // under the lock stops two threads from both constructing. num outside 0–3 throws
    // ArrayIndexOutOfBoundsException.
    public static PepeController getInstance(int num) {
        PepeController localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (lockObjects[num]) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new PepeController(num);
                }
            }
        }
        return localInstance;
    }

    private static void loadGlobalConfig() {
        SharedPreferences preferences = getGlobalPreferences();

        // Configs
        emojiToolbarId = preferences.getLong("emojiToolbarId", 5325684684544289988L);
        appUpdateInfoUrl = preferences.getString("appUpdateInfoUrl", "https://pepegram-updates.example/release.json");
        appUpdatePackageUrl = preferences.getString("appUpdatePackageUrl", "https://pepegram-updates.example/pepegram.apk");
        autoAppUpdateEnabled = preferences.getBoolean("autoAppUpdateEnabled", true);
        releaseChannelId = preferences.getLong("releaseChannelId", 2172511671L);
        releaseChannelName = preferences.getString("releaseChannelName", "pepegram_builds");
        lastCheckUpdateServiceTs = preferences.getLong("lastCheckUpdateServiceTs", 0L);
        pullChatsAction = preferences.getInt("pullChatsAction", 1);
        pullChatsActionTimeout = preferences.getLong("pullChatsActionTimeout", 1000L);
        togglesForceDisabled = preferences.getStringSet("togglesForceDisabled", new HashSet<>(5));
    }

    // Keys are expected to be Strings and values FirebaseRemoteConfigValue; keys not listed in the
    // switch are ignored. A bad entry (wrong type, null key or a value that can't be converted) is
    // logged and skipped while the other entries are still applied.
    public static void saveCloudConfigs(Map configs) {
        Set entries = configs.entrySet();
        SharedPreferences.Editor editor = getGlobalPreferences().edit();
        for (Object item : entries) {
            try {
                Map.Entry entry = (Map.Entry) item;
                switch ((String) entry.getKey()) {
                    case "emojiToolbarId": {
                        FirebaseRemoteConfigValue value = (FirebaseRemoteConfigValue) entry.getValue();
                        emojiToolbarId = value.asLong();
                        editor.putLong("emojiToolbarId", emojiToolbarId);
                        break;
                    }

                    case "appUpdateInfoUrl": {
                        FirebaseRemoteConfigValue value = (FirebaseRemoteConfigValue) entry.getValue();
                        appUpdateInfoUrl = value.asString();
                        editor.putString("appUpdateInfoUrl", appUpdateInfoUrl);
                        break;
                    }

                    case "appUpdatePackageUrl": {
                        FirebaseRemoteConfigValue value = (FirebaseRemoteConfigValue) entry.getValue();
                        appUpdatePackageUrl = value.asString();
                        editor.putString("appUpdatePackageUrl", appUpdatePackageUrl);
                        break;
                    }

                    case "releaseChannelId": {
                        FirebaseRemoteConfigValue value = (FirebaseRemoteConfigValue) entry.getValue();
                        releaseChannelId = value.asLong();
                        editor.putLong("releaseChannelId", releaseChannelId);
                        break;
                    }

                    case "releaseChannelName": {
                        FirebaseRemoteConfigValue value = (FirebaseRemoteConfigValue) entry.getValue();
                        releaseChannelName = value.asString();
                        editor.putString("releaseChannelName", releaseChannelName);
                        break;
                    }
                }
            } catch (Throwable e) {
                FileLog.e(e);
            }
        }
        // All accepted entries are committed together in one asynchronous write.
        editor.apply();
    }

    public static void setPullChatsAction(int action) {
        pullChatsAction = action;
        getGlobalPreferences().edit().putInt("pullChatsAction", action).apply();
    }

    public static void setPullChatsActionTimeout(long timeout) {
        pullChatsActionTimeout = timeout;
        getGlobalPreferences().edit().putLong("pullChatsActionTimeout", timeout).apply();
    }

    public static void toggleAutoAppUpdateEnabled() {
        autoAppUpdateEnabled = !autoAppUpdateEnabled;
        getGlobalPreferences().edit().putBoolean("autoAppUpdateEnabled", autoAppUpdateEnabled).apply();
    }

    // Stores wall-clock milliseconds since the epoch.
    public static void updateLastCheckUpdateServiceTs() {
        lastCheckUpdateServiceTs = System.currentTimeMillis();
        getGlobalPreferences().edit().putLong("lastCheckUpdateServiceTs", lastCheckUpdateServiceTs).apply();
    }

    // Clears only the stored values; lastRemoteConfigFetchTs and newsfeedConfig keep their
    // in-memory values.
    public void cleanup() {
        userPreferences
                .edit()
                .clear()
                .apply();
    }

    public void loadConfig() {
        // Main
        lastRemoteConfigFetchTs = userPreferences.getLong("lastRemoteConfigFetchTs", 0L);
    }

    public void updateLastRemoteConfigFetchTs() {
        lastRemoteConfigFetchTs = System.currentTimeMillis();
        userPreferences
                .edit()
                .putLong("lastRemoteConfigFetchTs", lastRemoteConfigFetchTs)
                .apply();
    }

    // Inner class reading the enclosing account's preferences once, at construction; later changes
    // to the file are not picked up.
    public class NewsfeedConfig {
        public boolean newsfeedEnabled;

        private NewsfeedConfig() {
            newsfeedEnabled = userPreferences.getBoolean("newsfeedEnabled", true);
        }
    }
}
