package org.telegram.pepegram;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;

/**
 * Robolectric gives each test a new application but keeps the classes' static state: this puts
 * the host stand-ins and the feature set's static config back to a fresh start.
 */
public final class TestState {

    public static void reset() throws Exception {
        ConnectionsManager.chats.clear();
        ConnectionsManager.messages.clear();
        ConnectionsManager.documents.clear();
        ConnectionsManager.files.clear();
        for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
            MessagesController.getInstance(a).getChats().clear();
            MessagesController.getInstance(a).fullUsers.clear();
            MessagesStorage.getInstance(a).chats.clear();
            MessagesStorage.getInstance(a).animatedEmoji.clear();
            UserConfig.getInstance(a).clientUserId = 0;
        }
        UserConfig.selectedAccount = 0;
        UserConfig.getInstance(0).clientUserId = 777;
        SharedConfig.pendingAppUpdate = null;
        SharedConfig.lastUpdateCheckTime = 0;
        BuildVars.DEBUG_VERSION = false;
        var analytics = FirebaseAnalytics.getInstance(ApplicationLoader.applicationContext);
        analytics.eventNames.clear();
        analytics.eventParams.clear();
        analytics.userId = null;
        analytics.collectionEnabled = null;

        // FileProvider keeps each authority's roots, which point into the previous test's folders.
        var roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();

        var instances = PepeController.class.getDeclaredField("Instance");
        instances.setAccessible(true);
        instances.set(null, new PepeController[4]);
        var load = PepeController.class.getDeclaredMethod("loadGlobalConfig");
        load.setAccessible(true);
        load.invoke(null);
    }

    /** Runs the main looper until the condition holds; other queues run on their own threads. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
