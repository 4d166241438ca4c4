package org.telegram.pepegram;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.pepegram.feature.app_update.AppUpdateReceiver;

/**
 * The start: does the host app's part (a logged-in account, the release channel on the server,
 * the device's state, JobScheduler starting the job, the system finishing the install session)
 * and lets the feature set do the rest. Run it with
 * mvn -B -q test -Dtest=AppUpdateExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateExample {

    @Test
    public void run() throws Exception {
        Context context = ApplicationLoader.applicationContext;
        UserConfig.getInstance(UserConfig.selectedAccount).clientUserId = 777;

        boolean scheduled = PepeAppUpdateUtils.tryCheckUpdateService();
        var scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        var job = scheduler.getPendingJob(100);
        System.out.println("Update job scheduled: " + scheduled + " (job " + job.getId() + ", " + job.getService().getClassName() + ")");

        ReleaseFixture.putReleaseChannel(
            ReleaseFixture.release(41, ReleaseFixture.releaseText("10.2.0", "5233")),
            ReleaseFixture.release(42, ReleaseFixture.releaseText("10.4.0-beta", "5235")));
        ReleaseFixture.setDevice(true, context.getPackageName(), "app");
        var committed = ReleaseFixture.watchCommittedSessions();

        // JobScheduler starts the scheduled service when the job's constraints hold.
        var serviceClass = Class.forName(job.getService().getClassName()).asSubclass(JobService.class);
        var service = Robolectric.buildService(serviceClass).create().get();
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), new Bundle(), null, 0,
            false, false, false, null, null, null));
        TestState.idleUntil(() -> shadowOf(service).getIsJobFinished() && !committed.isEmpty());

        var update = SharedConfig.pendingAppUpdate;
        System.out.println("Pending update: " + update.version + ", flags " + update.flags
            + ", can_not_skip " + update.can_not_skip + ", notes \"" + update.text + "\"");
        System.out.println("Install session committed: " + committed);

        // The system reports the session's outcome to the status receiver.
        var status = PendingIntent.getBroadcast(context, 100, new Intent(context, AppUpdateReceiver.class),
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
        var outcome = new Intent()
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, committed.get(0))
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        status.send(context, 0, outcome);
        var notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        TestState.idleUntil(() -> notifications.getNotification(500) != null);

        var extras = notifications.getNotification(500).extras;
        System.out.println("Notification: " + extras.getCharSequence("android.title") + " - " + extras.getCharSequence("android.text"));
        List<String> tracked = new ArrayList<>();
        for (Bundle event : FirebaseAnalytics.getInstance(context).eventParams) {
            tracked.add(event.getString("status") + " (" + event.getString("appVersion") + ", " + event.getLong("trackMs") + " ms)");
        }
        // Robolectric's own commit also reports once, with no status: that one tracks install_failed.
        System.out.println("Tracked statuses: " + tracked);
    }
}
