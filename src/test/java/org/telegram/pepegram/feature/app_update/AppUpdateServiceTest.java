/*
 * Runs AppUpdateService as a job under Robolectric against the server and device set up by
 * ReleaseFixture, then checks what the job leaves behind: SharedConfig.pendingAppUpdate, the
 * package file at FileLoader's attach path, committed installer sessions and analytics statuses.
 * runJob starts the job and idles the main looper until the shadow reports the job finished. An
 * install's session commit can come after that, so tests that expect one also wait on
 * committedSessions. Statuses are read back from the analytics events as status@appVersion.
 */
package org.telegram.pepegram.feature.app_update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.SharedConfig;
import org.telegram.pepegram.ReleaseFixture;
import org.telegram.pepegram.TestState;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateServiceTest {

    /**
     * Comes from ReleaseFixture.watchCommittedSessions in each setUp; the tests count its entries
     * to see how many installs were committed.
     */
    private List<Integer> committedSessions;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        committedSessions = ReleaseFixture.watchCommittedSessions();
    }

    private void runJob() throws Exception {
        var service = Robolectric.buildService(AppUpdateService.class).create().get();
        // The job id is 100 and the extras are empty; every other argument is null, zero or false.
        var params = new JobParameters(null, null, 100, new PersistableBundle(), new Bundle(), null, 0,
            false, false, false, null, null, null);
        // A true return means the work carries on after onStartJob returns, so the job only ends
        // once jobFinished reaches the shadow.
        assertTrue(service.onStartJob(params));
        TestState.idleUntil(() -> shadowOf(service).getIsJobFinished());
    }

    private static List<String> trackedStatuses() {
        var statuses = new ArrayList<String>();
        for (Bundle params : FirebaseAnalytics.getInstance(ApplicationLoader.applicationContext).eventParams) {
            // A missing key turns into the text null here, so an event without appVersion reads as
            // status@null.
            statuses.add(params.getString("status") + "@" + params.getString("appVersion"));
        }
        return statuses;
    }

    private static File packageFile() {
        // This is the path FileLoader writes downloads to, so the tests can seed the package there
        // or read it back.
        return FileLoader.getInstance(0).getPathToAttach(ReleaseFixture.apkDocument(), true);
    }

    private static void setPendingUpdate() {
        var update = new TLRPC.TL_help_appUpdate();
        update.version = "10.4.0";
        update.document = ReleaseFixture.apkDocument();
        SharedConfig.pendingAppUpdate = update;
        // This pairs the pending update with a check time of now; the resume test relies on the
        // pair to show the job does not check the server again.
        SharedConfig.lastUpdateCheckTime = System.currentTimeMillis();
    }

    @Test
    public void jobChecksDownloadsAndInstallsTheRelease() throws Exception {
        ReleaseFixture.putReleaseChannel(ReleaseFixture.release(10, ReleaseFixture.releaseText("10.3.0", "5230")));
        ReleaseFixture.setDevice(true, "org.telegram.messenger", "app");

        runJob();
        // The job can report itself finished before the installer commits, so the test waits for
        // the commit on its own.
        TestState.idleUntil(() -> !committedSessions.isEmpty());

        assertEquals("10.3.0", SharedConfig.pendingAppUpdate.version);
        assertArrayEquals(ReleaseFixture.packageBytes(), Files.readAllBytes(packageFile().toPath()));
    }

    @Test
    public void channelWithoutReleaseCompletesEmpty() throws Exception {
        ReleaseFixture.putReleaseChannel();
        ReleaseFixture.setDevice(true, "org.telegram.messenger", "app");

        runJob();

        assertEquals(List.of("completed_empty@EMPTY!"), trackedStatuses());
        assertNull(SharedConfig.pendingAppUpdate);
        assertFalse(packageFile().exists());
    }

    @Test
    public void pendingUpdateResumesWhereItStopped() throws Exception {
        // The server holds no channel: a check would fail, so passing shows it was skipped.
        ReleaseFixture.setDevice(true, "org.telegram.messenger", "app");
        setPendingUpdate();
        // These three bytes are not the release package, so finding them unchanged after the job
        // shows the job used the existing file instead of downloading it.
        Files.write(packageFile().toPath(), new byte[] { 1, 2, 3 });
        runJob();
        TestState.idleUntil(() -> committedSessions.size() == 1);
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(packageFile().toPath()));

        assertTrue(packageFile().delete());
        // With the file deleted, the job has to download it, and the server now holds the package
        // bytes under the APK id for FileLoader to fetch.
        ConnectionsManager.files.put(ReleaseFixture.APK_ID, ReleaseFixture.packageBytes());
        runJob();
        TestState.idleUntil(() -> committedSessions.size() == 2);
        assertArrayEquals(ReleaseFixture.packageBytes(), Files.readAllBytes(packageFile().toPath()));
        // No check_update_failed status in either run shows that neither run tried the channel,
        // which is missing.
        assertFalse(trackedStatuses().toString().contains("check_update_failed"));
    }

    @Test
    public void failuresAreTrackedWithTheUpdatesVersion() throws Exception {
        setPendingUpdate();
        ReleaseFixture.setDevice(true, "org.telegram.messenger", "app");
        // With no channel and no package bytes on the server, the download fails, and the status
        // still carries the pending update's version.
        runJob();
        assertEquals(List.of("download_failed@10.4.0"), trackedStatuses());

        ReleaseFixture.putReleaseChannel();
        // Once the first setDevice argument is false, the job reports
        // install_permission_not_granted_failed.
        ReleaseFixture.setDevice(false, "org.telegram.messenger", "app");
        runJob();
        assertEquals("install_permission_not_granted_failed@10.4.0", trackedStatuses().get(1));

        // With app changed to other the install fails, and no installer session is left committed
        // or open afterwards.
        ReleaseFixture.setDevice(true, "org.telegram.messenger", "other");
        runJob();
        assertEquals("install_failed@10.4.0", trackedStatuses().get(2));
        assertTrue(committedSessions.isEmpty());
        assertTrue(ApplicationLoader.applicationContext.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
