/*
 * Tests PepeController's persisted settings: the defaults after TestState.reset, the import of
 * remote config values, setters and toggles, and per-account storage. Global values go to the
 * pepe_config shared preferences file. Account 0 also writes its own values to pepe_config, while
 * account n uses pepe_config followed by n. Each test reads those files directly, so both the
 * static fields and their stored copies are checked.
 */
package org.telegram.pepegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;

@RunWith(RobolectricTestRunner.class)
public class PepeControllerTest {

    @Before
    public void setUp() throws Exception {
        TestState.reset();
    }

    private static SharedPreferences prefs(String name) {
        return ApplicationLoader.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void defaultsWhenNothingIsStored() {
        assertEquals(5325684684544289988L, PepeController.emojiToolbarId);
        assertEquals("https://pepegram-updates.example/pepegram.apk", PepeController.appUpdatePackageUrl);
        assertTrue(PepeController.autoAppUpdateEnabled);
        assertEquals(2172511671L, PepeController.releaseChannelId);
        assertEquals("pepegram_builds", PepeController.releaseChannelName);
        assertEquals(1, PepeController.pullChatsAction);
        assertEquals(1000L, PepeController.pullChatsActionTimeout);
        assertEquals(0L, PepeController.getInstance(0).lastRemoteConfigFetchTs);
        assertTrue(PepeController.getInstance(0).newsfeedConfig.newsfeedEnabled);
    }

    @Test
    public void saveCloudConfigsKeepsKnownKeysAndSkipsBadOnes() {
        // LinkedHashMap keeps insertion order, so bad entries sit between good ones;
        // appUpdatePackageUrl, put after them, is still saved, so one bad value does not stop the
        // rest.
        Map<Object, Object> configs = new LinkedHashMap<>();
        configs.put("emojiToolbarId", new FirebaseRemoteConfigValue("42"));
        configs.put("appUpdateInfoUrl", new FirebaseRemoteConfigValue("https://info"));
        // An unparsable number is expected to be skipped; the second batch below is what sets
        // releaseChannelId to 99.
        configs.put("releaseChannelId", new FirebaseRemoteConfigValue("not a number"));
        configs.put("unknownKey", new FirebaseRemoteConfigValue("x"));
        // A value that is not a FirebaseRemoteConfigValue is skipped as well.
        configs.put("releaseChannelName", "a plain string, not a remote value");
        configs.put("appUpdatePackageUrl", new FirebaseRemoteConfigValue("https://apk"));
        PepeController.saveCloudConfigs(configs);
        // The second batch holds only two keys, yet emojiToolbarId and both URLs keep their
        // first-batch values, so a later call adds to the stored set instead of replacing it.
        configs.clear();
        configs.put("releaseChannelName", new FirebaseRemoteConfigValue("builds"));
        configs.put("releaseChannelId", new FirebaseRemoteConfigValue("99"));
        PepeController.saveCloudConfigs(configs);

        assertEquals(42L, PepeController.emojiToolbarId);
        assertEquals("https://info", PepeController.appUpdateInfoUrl);
        assertEquals("https://apk", PepeController.appUpdatePackageUrl);
        assertEquals("builds", PepeController.releaseChannelName);
        assertEquals(99L, PepeController.releaseChannelId);
        var stored = prefs("pepe_config");
        assertEquals(42L, stored.getLong("emojiToolbarId", 0));
        assertEquals("https://info", stored.getString("appUpdateInfoUrl", null));
        assertEquals("https://apk", stored.getString("appUpdatePackageUrl", null));
        assertEquals("builds", stored.getString("releaseChannelName", null));
        assertEquals(99L, stored.getLong("releaseChannelId", 0));
        assertFalse(stored.contains("unknownKey"));
    }

    @Test
    public void settersAndTogglePersist() {
        PepeController.setPullChatsAction(2);
        PepeController.setPullChatsActionTimeout(2500);
        PepeController.toggleAutoAppUpdateEnabled();
        PepeController.updateLastCheckUpdateServiceTs();

        var stored = prefs("pepe_config");
        assertEquals(2, stored.getInt("pullChatsAction", -1));
        assertEquals(2500L, stored.getLong("pullChatsActionTimeout", -1));
        assertFalse(PepeController.autoAppUpdateEnabled);
        assertFalse(stored.getBoolean("autoAppUpdateEnabled", true));
        // The timestamp is compared with its stored copy rather than a clock reading, so the test
        // does not depend on timing.
        assertEquals(PepeController.lastCheckUpdateServiceTs, stored.getLong("lastCheckUpdateServiceTs", -1));

        // clearGlobal is expected to remove the stored keys from pepe_config.
        PepeController.clearGlobal();
        assertFalse(prefs("pepe_config").contains("pullChatsAction"));
    }

    @Test
    public void accountsUseTheirOwnFiles() {
        PepeController.getInstance(0).updateLastRemoteConfigFetchTs();
        // The flag is written to account 2's file before that controller is first fetched, so
        // getInstance(2) must load it from there, while account 0 keeps the default true.
        prefs("pepe_config2").edit().putBoolean("newsfeedEnabled", false).apply();
        var second = PepeController.getInstance(2);
        second.updateLastRemoteConfigFetchTs();

        assertEquals(PepeController.getInstance(0).lastRemoteConfigFetchTs, prefs("pepe_config").getLong("lastRemoteConfigFetchTs", -1));
        assertEquals(second.lastRemoteConfigFetchTs, prefs("pepe_config2").getLong("lastRemoteConfigFetchTs", -1));
        assertFalse(second.newsfeedConfig.newsfeedEnabled);
        assertTrue(PepeController.getInstance(0).newsfeedConfig.newsfeedEnabled);

        // clearUsers must wipe per-account keys from both files, including account 0's key in the
        // shared pepe_config file.
        PepeController.clearUsers();
        assertFalse(prefs("pepe_config2").contains("lastRemoteConfigFetchTs"));
        assertFalse(prefs("pepe_config").contains("lastRemoteConfigFetchTs"));
    }
}
