/*
 * Stand-in for the host app's per-account notification centre: observers by event id.
 */
package org.telegram.messenger;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationCenter {

    /**
     * Event ids are fixed numbers here, while the app's centre numbers its events from a running
     * counter.
     */
    public static final int fileLoaded = 1;
    public static final int fileLoadFailed = 2;

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    private static final NotificationCenter[] Instance = new NotificationCenter[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    private final HashMap<Integer, ArrayList<NotificationCenterDelegate>> observers = new HashMap<>();

    private NotificationCenter(int account) {
        currentAccount = account;
    }

    public static synchronized NotificationCenter getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new NotificationCenter(num);
        }
        return Instance[num];
    }

    public synchronized void addObserver(NotificationCenterDelegate observer, int id) {
        var list = observers.computeIfAbsent(id, key -> new ArrayList<>());
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public synchronized void removeObserver(NotificationCenterDelegate observer, int id) {
        var list = observers.get(id);
        if (list != null) {
            list.remove(observer);
        }
    }

    // Observers may remove themselves while they are notified, so a copy is walked.
    public void postNotificationName(int id, Object... args) {
        ArrayList<NotificationCenterDelegate> copy;
        synchronized (this) {
            var list = observers.get(id);
            copy = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        // Observers run on whichever thread posts, whereas the app's centre expects posting on the
        // UI thread.
        for (var observer : copy) {
            observer.didReceivedNotification(id, currentAccount, args);
        }
    }
}
