/*
 * Stand-in for the host app's Application class: it keeps the application context that the
 * feature set reads, and answers the build facts (application id, standalone build).
 */
package org.telegram.messenger;

import android.app.Application;
import android.content.Context;

public class ApplicationLoader extends Application {

    public static volatile Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
    }

    /**
     * The host loads its controllers here; the stand-in's controllers are created on first use,
     * so there is nothing left to load.
     */
    public static void postInitApplication() {
    }

    public static String getApplicationId() {
        return applicationContext.getPackageName();
    }

    /**
     * This build is the standalone one (not a store build), so the in-app updater is offered.
     */
    public static boolean isStandaloneBuild() {
        return true;
    }
}
