/*
 * Exercises the app-update helpers: scheduling and cancelling the periodic update job with id 100,
 * AppUpdateReceiver's handling of install results, the shortening of version names, and the manual
 * install of a downloaded package. Each test starts from TestState.reset. Receiver tests read
 * their outcomes back from the recorded analytics events and from notification id 500. Install
 * tests use ReleaseFixture to set the package manager's answers and write the package file to the
 * path FileLoader gives for its document.
 */
package org.telegram.pepegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.Utilities;
import org.telegram.pepegram.feature.app_update.AppUpdateReceiver;
import org.telegram.pepegram.feature.app_update.AppUpdateService;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
public class PepeAppUpdateUtilsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        app = (Application) ApplicationLoader.applicationContext;
    }

    private JobScheduler scheduler() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void schedulesThePeriodicUpdateJob() {
        assertTrue(PepeAppUpdateUtils.tryCheckUpdateService());

        JobInfo job = scheduler().getPendingJob(100);
        assertEquals(AppUpdateService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        // 24 * 60 * 60 * 1000 ms is one day, the expected period.
        assertEquals(24 * 60 * 60 * 1000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
        assertTrue(job.isRequireDeviceIdle());
        assertTrue(job.isRequireBatteryNotLow());
        assertTrue(job.isRequireStorageNotLow());
    }

    @Test
    public void reschedulesOnlyWhenTheJobChangedAndCancelsWhenTurnedOff() {
        assertTrue(PepeAppUpdateUtils.tryCheckUpdateService());
        JobInfo first = scheduler().getPendingJob(100);
        // A second call with an unchanged job returns false and leaves the very same JobInfo
        // object pending, which the identity check proves.
        assertFalse(PepeAppUpdateUtils.tryCheckUpdateService());
        assertTrue(first == scheduler().getPendingJob(100));

        // Replacing job 100 with a one-shot job makes the pending job differ from the wanted one,
        // so the next call schedules the periodic job again and returns true.
        scheduler().schedule(new JobInfo.Builder(100, new ComponentName(app, AppUpdateService.class)).setMinimumLatency(1).build());
        assertTrue(PepeAppUpdateUtils.tryCheckUpdateService());
        assertTrue(scheduler().getPendingJob(100).isPeriodic());

        // Auto-update starts enabled after reset, so this toggle turns it off; the call must then
        // return false and cancel the pending job.
        PepeController.toggleAutoAppUpdateEnabled();
        assertFalse(PepeAppUpdateUtils.tryCheckUpdateService());
        assertNull(scheduler().getPendingJob(100));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Broadcasts an install result with the tracked version and duration extras and waits until
     * the analytics event count grows past its size after sending. It then returns every recorded
     * event as status@version@ms. Events pile up across calls, so callers pick a result by its
     * position.
     */
    private List<String> sendInstallStatus(int status) throws Exception {
        var intent = new Intent(app, AppUpdateReceiver.class)
            .putExtra("extra_track_version", "10.2.0-beta")
            .putExtra("extra_track_ms", 1500L)
            .putExtra(PackageInstaller.EXTRA_STATUS, status);
        app.sendBroadcast(intent);
        var analytics = FirebaseAnalytics.getInstance(app);
        int before = analytics.eventParams.size();
        TestState.idleUntil(() -> analytics.eventParams.size() > before);
        var statuses = new ArrayList<String>();
        for (Bundle params : analytics.eventParams) {
            statuses.add(params.getString("status") + "@" + params.getString("appVersion") + "@" + params.getLong("trackMs"));
        }
        return statuses;
    }

    @Test
    public void successfulInstallPostsTheUpdatedNotification() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // The raw 10.2.0-beta goes to analytics, while the notification text shows the shortened
        // 10.2-beta.
        assertEquals(List.of("completed_installed@10.2.0-beta@1500"), sendInstallStatus(PackageInstaller.STATUS_SUCCESS));

        var notification = notifications().getNotification(500);
        assertEquals("pepegram_app_update", notification.getChannelId());
        assertEquals("The app was updated to version 10.2-beta", notification.extras.getCharSequence("android.text").toString());
    }

    @Test
    public void otherInstallStatusesPostNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // First broadcast lands at index 0 and the second at index 1, because events accumulate;
        // neither status posts a notification.
        assertEquals("install_failed_need_user_action@10.2.0-beta@1500",
            sendInstallStatus(PackageInstaller.STATUS_PENDING_USER_ACTION).get(0));
        assertEquals("install_failed@10.2.0-beta@1500",
            sendInstallStatus(PackageInstaller.STATUS_FAILURE_CONFLICT).get(1));
        assertEquals(0, notifications().size());

        // Without the notification permission a success is still tracked but posts nothing.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("completed_installed@10.2.0-beta@1500", sendInstallStatus(PackageInstaller.STATUS_SUCCESS).get(2));
        assertEquals(0, notifications().size());
    }

    @Test
    public void readableVersionDropsOnlyAZeroPatch() {
        // Only a trailing .0 patch is dropped: 10.2.0-beta becomes 10.2-beta, 10.2.3 keeps its
        // patch, and a two-part 10.2 is left as is.
        assertEquals("10.2-beta", PepeAppUpdateUtils.getReadableVersionName("10.2.0-beta"));
        assertEquals("10.2", PepeAppUpdateUtils.getReadableVersionName("10.2.0"));
        assertEquals("10.2.3", PepeAppUpdateUtils.getReadableVersionName("10.2.3"));
        assertEquals("10.2", PepeAppUpdateUtils.getReadableVersionName("10.2"));
    }

    /** Installs the downloaded package by hand; answers the started activity's intent, or null. */
    private Intent installManually(boolean downloaded) throws Exception {
        var update = new TLRPC.TL_help_appUpdate();
        update.version = "10.3.0";
        update.document = ReleaseFixture.apkDocument();
        // Writing to the attach path FileLoader gives for the document puts the bytes where
        // setDevice registered the archive info, so package checks on that file see the fixture's
        // name and certificate.
        if (downloaded) {
            Files.write(FileLoader.getInstance(0).getPathToAttach(update.document, true).toPath(), ReleaseFixture.packageBytes());
        }
        var activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // A false return means the helper refused to start the install, so there is no activity to
        // read.
        if (!PepeAppUpdateUtils.installAppUpdate(activity, update)) {
            return null;
        }
        var verified = new boolean[1];
        // The flag runs only after work already queued on stageQueue, so waiting for it and then
        // idling the main looper lets any work handed back to the main thread finish before the
        // started activity is read.
        Utilities.stageQueue.postRunnable(() -> verified[0] = true);
        TestState.idleUntil(() -> verified[0]);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void manualInstallOpensTheVerifiedPackage() throws Exception {
        ReleaseFixture.setDevice(true, app.getPackageName(), "app");

        var intent = installManually(true);

        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The expected URI follows the fixture document's dc_id 2 and id 9001 with the apk
        // extension.
        assertEquals("content://org.telegram.messenger.provider/attach/2_9001.apk", intent.getData().toString());
        // Reading the content URI back must give as many bytes as the fixture package, showing the
        // provider serves the written file.
        try (var in = app.getContentResolver().openInputStream(intent.getData())) {
            assertEquals(ReleaseFixture.packageBytes().length, in.readAllBytes().length);
        }
    }

    @Test
    public void manualInstallRefusesMissingOrForeignPackages() throws Exception {
        ReleaseFixture.setDevice(true, app.getPackageName(), "app");
        // Three refusals in turn: no file written, a package signed with the other certificate,
        // and a package whose name differs from this app's.
        assertNull(installManually(false));

        ReleaseFixture.setDevice(true, app.getPackageName(), "other");
        assertNull(installManually(true));

        ReleaseFixture.setDevice(true, "org.example.other", "app");
        assertNull(installManually(true));
    }
}
