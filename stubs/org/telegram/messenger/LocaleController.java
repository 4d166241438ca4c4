/*
 * Stand-in for the host app's localisation: strings come from the app's resources.
 */
package org.telegram.messenger;

public class LocaleController {

    public static String getString(int res) {
        return ApplicationLoader.applicationContext.getString(res);
    }

    public static String formatString(int res, Object... args) {
        return ApplicationLoader.applicationContext.getString(res, args);
    }
}
