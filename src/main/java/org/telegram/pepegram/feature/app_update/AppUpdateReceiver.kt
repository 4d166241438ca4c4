/*
 * Handles the result broadcast of a package install session. It maps the session status to an
 * analytics label, posts an installed notification on success, and reports the label along with
 * the version and millisecond values carried in the intent extras. Devices below API 31 are logged
 * as errors and skipped without tracking.
 */
package org.telegram.pepegram.feature.app_update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

import org.telegram.messenger.FileLog
import org.telegram.pepegram.PepeAnalyticsEventsTracker
import org.telegram.pepegram.PepeAppUpdateUtils

class AppUpdateReceiver : BroadcastReceiver() {

    companion object {
        private const val EXTRA_TRACK_VERSION = "extra_track_version"
        private const val EXTRA_TRACK_MS = "extra_track_ms"
    }

    override fun onReceive(context: Context, intent: Intent) {
        FileLog.d("AppUpdateReceiver.onReceive: intent=$intent")

        // Returns before any tracking, so no analytics event is sent on these devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            FileLog.e(IllegalStateException("AppUpdateReceiver can't update app silently in foreground on devices < 31"))
            return
        }

        // Both extras come from the incoming intent; absent values become "unknown" and 0 and are
        // still passed to tracking.
        val trackVersion = intent.getStringExtra(EXTRA_TRACK_VERSION) ?: "unknown"
        val trackMs = intent.getLongExtra(EXTRA_TRACK_MS, 0)

        // A missing status yields STATUS_FAILURE and falls into the else branch, reported as
        // "install_failed" (-1 would read as STATUS_PENDING_USER_ACTION).
        val analyticsStatus = when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> {
                FileLog.d("AppUpdateReceiver.onReceive: STATUS_SUCCESS")
                // Only the success branch posts a notification; the other branches just log.
                PepeAppUpdateUtils.postAppInstalledNotification(context, trackVersion)
                "completed_installed"
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                FileLog.d("AppUpdateReceiver.onReceive: STATUS_PENDING_USER_ACTION")
                "install_failed_need_user_action"
            }
            else -> {
                FileLog.e(
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "Unknown error"
                )
                "install_failed"
            }
        }

        PepeAnalyticsEventsTracker.trackAppUpdateServiceStatus(
            analyticsStatus, trackVersion, trackMs
        )
    }

}
