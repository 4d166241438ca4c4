/*
 * Stand-in for the host app's launcher icon controller: an icon is enabled when its launcher
 * component (the package name plus the icon's name) is enabled in the package manager.
 */
package org.telegram.ui;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.telegram.messenger.ApplicationLoader;

public class LauncherIconController {

    public enum LauncherIcon {
        CHRISTMAS, VALENTINE, HALLOWEEN, BIRTHDAY
    }

    public static boolean isEnabled(LauncherIcon icon) {
        var context = ApplicationLoader.applicationContext;
        var component = new ComponentName(context.getPackageName(), context.getPackageName() + "." + icon.name());
        return context.getPackageManager().getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }
}
