/*
 * Stand-in for the host app's shared config: the pending app update and the last update check
 * time. An offered update is kept only when its version is newer than the installed one.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class SharedConfig {

    public static volatile TLRPC.TL_help_appUpdate pendingAppUpdate;
    public static volatile long lastUpdateCheckTime;

    public static boolean setNewAppVersionAvailable(TLRPC.TL_help_appUpdate update) {
        String installed;
        try {
            var context = ApplicationLoader.applicationContext;
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
        if (update.version == null || compareVersions(update.version, installed) <= 0) {
            return false;
        }
        pendingAppUpdate = update;
        return true;
    }

    // Compares "x.y.z[-suffix]" by its numeric parts; the suffix is not compared.
    private static int compareVersions(String a, String b) {
        String[] first = a.split("-")[0].split("\\.");
        String[] second = b.split("-")[0].split("\\.");
        for (int i = 0; i < Math.max(first.length, second.length); i++) {
            int x = i < first.length ? Integer.parseInt(first[i].trim()) : 0;
            int y = i < second.length ? Integer.parseInt(second[i].trim()) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }
}
