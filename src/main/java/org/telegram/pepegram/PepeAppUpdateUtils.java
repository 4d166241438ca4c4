/*
 * Takes an update APK that FileLoader has already stored for the update document and checks it
 * with verifyPackage against the running app's package name and signing-certificate SHA-256. It
 * then installs it in one of two ways: installAppUpdate opens it for view, and
 * installAppUpdateViaSession streams it into a PackageInstaller session whose result is broadcast
 * to AppUpdateReceiver. Neither path installs unless verification passes, and session failures are
 * reported through PepeAnalyticsEventsTracker. The class also keeps a daily JobScheduler job (id
 * 100) for AppUpdateService in line with PepeController.autoAppUpdateEnabled, posts an
 * update-installed notification, and shortens version strings for display.
 */
package org.telegram.pepegram;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.pepegram.feature.app_update.AppUpdateReceiver;
import org.telegram.pepegram.feature.app_update.AppUpdateService;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;

public abstract class PepeAppUpdateUtils {

    /**
     * Copies until read returns -1, using an 8 KiB buffer. Neither stream is closed here, so the
     * caller owns both and handles syncing and closing.
     */
    private static void copyFiles(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8 * 1024];
        int length;
        while ((length = input.read(buffer)) != -1) {
            output.write(buffer, 0, length);
        }
    }

    /**
     * Builds the silent, auto-cancelling notification shown after an update. Its text passes
     * newVersion through getReadableVersionName, so 10.5.0 shows as 10.5. On API 26+ the channel
     * is created first, because a notification posted to a channel id that does not exist is not
     * shown.
     */
    private static Notification buildAppInstalledNotification(
        Context context,
        NotificationManager notificationManager,
        @NonNull String newVersion
    ) {
        FileLog.d("PepeAppUpdateUtils.buildAppInstalledNotification: newVersion=" + newVersion);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(notificationManager);
        }
        // This channel id must match the one created in createNotificationChannel.
        return new NotificationCompat.Builder(context, "pepegram_app_update")
            .setSilent(true)
            .setSmallIcon(R.drawable.notification_pepe)
            .setContentIntent(createAppUpdateNotificationPendingIntent(context))
            .setAutoCancel(true)
            .setContentTitle(LocaleController.getString(R.string.PepeAppUpdateNotifTitle))
            .setContentText(LocaleController.formatString(
                R.string.PepeAppUpdateNotifDesc,
                getReadableVersionName(newVersion)
            ))
            .build();
    }

    /**
     * Uses default importance but turns lights, vibration and sound off. Re-creating a channel
     * whose id already exists does not reset the settings the user has chosen for it.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(NotificationManager notificationManager) {
        final var name = LocaleController.getString(R.string.PepeAppUpdateNotifChannelName);
        final var notificationChannel = new NotificationChannel(
            "pepegram_app_update",
            name,
            NotificationManager.IMPORTANCE_DEFAULT
        );
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationChannel.setSound(null, null);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Tapping the notification opens LaunchActivity. FLAG_CANCEL_CURRENT cancels any earlier
     * matching PendingIntent with request code 0 before creating a new one.
     */
    private static PendingIntent createAppUpdateNotificationPendingIntent(
        Context context
    ) {
        return PendingIntent.getActivity(
            context,
            0,
            new Intent(context, LaunchActivity.class),
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
        );
    }

    /**
     * Describes the update job. Id 100 is shared with getPendingJob and cancel. The job survives
     * reboots and runs every 24 h (86,400,000 ms) with a 2 h (7,200,000 ms) flex window, only when
     * the device is idle, on an unmetered network, and with battery and storage not low.
     * tryCheckUpdateService compares a fresh build of this against the pending job, so changing
     * any setting here leads to a reschedule.
     */
    private static JobInfo.Builder createJobBuilder(Context context) {
        final var componentName = new ComponentName(context, AppUpdateService.class);
        final var builder = new JobInfo.Builder(100, componentName);
        builder.setPersisted(true);
        builder.setPeriodic(24 * 60 * 60 * 1000, 2 * 60 * 60 * 1000);
        builder.setRequiresDeviceIdle(true);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        builder.setRequiresBatteryNotLow(true);
        builder.setRequiresStorageNotLow(true);
        return builder;
    }

    @Nullable
    private static String[] getAppUpdateData(@NonNull String filePath) {
        var packageManager = ApplicationLoader.applicationContext.getPackageManager();
        try {
            final var packageInfo = packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
            final var certSignature = packageInfo.signatures[0].toByteArray();
            final var byteStream = new ByteArrayInputStream(certSignature);
            final var certFactory = CertificateFactory.getInstance("X509");
            final var certificate = (X509Certificate) certFactory.generateCertificate(byteStream);
            // The digest is taken over the DER encoding of the parsed certificate and hex-encoded
            // so verifyPackage can compare it as a string.
            final var sha256 = Utilities.computeSHA256(certificate.getEncoded());
            final var fingerprint = Utilities.bytesToHex(sha256);
            return new String[] {
                packageInfo.packageName,
                fingerprint
            };
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns false only when the downloaded file is missing. Otherwise it returns true at once
     * while verification runs on stageQueue, and the file is opened on the UI thread only if
     * verifyPackage throws nothing. A verification failure is only logged, so a true result does
     * not mean the install started.
     */
    public static boolean installAppUpdate(Activity context, TLRPC.TL_help_appUpdate appUpdate) {
        final var pathToAttach = FileLoader.getInstance(UserConfig.selectedAccount).getPathToAttach(appUpdate.document, true);
        if (!pathToAttach.exists()) {
            FileLog.d("PepeAppUpdateUtils.installAppUpdate: Package file not found " + pathToAttach.getPath());
            return false;
        }
        Utilities.stageQueue.postRunnable(() -> {
            try {
                verifyPackage(pathToAttach.getPath(), appUpdate.version);
                FileLog.d("PepeAppUpdateUtils.installAppUpdate: appUpdate was successfully verified");
                AndroidUtilities.runOnUIThread(() -> {
                    var document = appUpdate.document;
                    AndroidUtilities.openForView(
                        pathToAttach,
                        FileLoader.getDocumentFileName(document),
                        document.mime_type,
                        context,
                        null,
                        false
                    );
                });
            } catch (Throwable e) {
                FileLog.e("PepeAppUpdateUtils.installAppUpdate: Error while package verifying", e);
            }
        });
        return true;
    }

    /**
     * Unlike installAppUpdate, this verifies on the calling thread and throws when the file is
     * missing or a check fails. Only the copy into the installer session moves to globalQueue. The
     * bundle is passed to internalLoadViaSession and then to AppUpdateReceiver as extras.
     */
    public static void installAppUpdateViaSession(@NonNull Context context, @NonNull TLRPC.TL_help_appUpdate appUpdate, Bundle bundle) {
        final var pathToAttach = FileLoader.getInstance(UserConfig.selectedAccount).getPathToAttach(appUpdate.document, true);
        if (!pathToAttach.exists()) {
            throw new IllegalArgumentException("Package file not found: " + pathToAttach.getPath());
        }
        try {
            verifyPackage(pathToAttach.getPath(), appUpdate.version);
            FileLog.d("PepeAppUpdateUtils.installAppUpdateViaSession: appUpdate was successfully verified");
            // getUriForFile throws IllegalArgumentException when no FileProvider with this
            // authority covers the file's location; the catch below logs that and rethrows it.
            var apkUri = FileProvider.getUriForFile(
                context,
                ApplicationLoader.getApplicationId() + ".provider",
                pathToAttach
            );
            Utilities.globalQueue.postRunnable(() -> internalLoadViaSession(context, apkUri, bundle));
        } catch (Throwable e) {
            FileLog.e("PepeAppUpdateUtils.installAppUpdateViaSession: Error while package verifying and update uri resolving", e);
            throw e;
        }
    }

    /**
     * Streams the APK behind apkUri into a new full-install session and commits it; the install
     * result arrives later at AppUpdateReceiver. Any failure is caught here, reported as
     * install_failed with the bundle's tracking values, and the session is abandoned if it was
     * opened.
     */
    private static void internalLoadViaSession(Context context, Uri apkUri, Bundle bundle) {
        final var resolver = context.getContentResolver();
        final var installer = context.getPackageManager().getPackageInstaller();

        FileLog.d("PepeAppUpdateUtils.internalLoadViaSession: apkUri=" + apkUri.getPath());

        PackageInstaller.Session session = null;
        try (final var apkStream = resolver.openInputStream(apkUri)) {
            if (apkStream == null) {
                throw new IllegalArgumentException("Can't resolve stream from the file");
            }
            var documentFile = DocumentFile.fromSingleUri(context, apkUri);
            if (documentFile == null) {
                throw new IllegalArgumentException("Can't read file limit");
            }
            // openWrite receives this length as the total size so the installer can reserve space
            // up front; copyFiles still reads the stream to its end regardless.
            var fileSize = documentFile.length();
            var sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Asks the installer to skip its confirmation prompt. The platform grants this only
            // under its own conditions, so the result broadcast can still report that user action
            // is pending.
            sessionParams.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);

            var sessionId = installer.createSession(sessionParams);
            session = installer.openSession(sessionId);

            FileLog.d("PepeAppUpdateUtils.internalLoadViaSession: coping file to session output stream");

            // Writes the APK as a single entry named PEPEGRAM_UPDATE at offset 0. fsync comes
            // before close so the bytes are on disk when the session commits.
            final var sessionOutputStream = session.openWrite("PEPEGRAM_UPDATE", 0, fileSize);
            copyFiles(apkStream, sessionOutputStream);
            session.fsync(sessionOutputStream);
            sessionOutputStream.close();

            FileLog.d("PepeAppUpdateUtils.internalLoadViaSession: commiting session for package update");

            // The outcome is delivered through the broadcast PendingIntent; closing the session
            // after commit only releases this handle.
            session.commit(createPendingIntentForSessionInstaller(context, bundle).getIntentSender());
            session.close();
        } catch (Throwable e) {
            // Falls back to 0 and unknown when the bundle lacks the tracking extras.
            var trackMs = bundle.getLong("extra_track_ms", 0);
            var version = bundle.getString("extra_track_version", "unknown");
            PepeAnalyticsEventsTracker.trackAppUpdateServiceStatus(
                "install_failed",
                version,
                trackMs
            );
            FileLog.e(e);
            // A session left open keeps its staged bytes; abandoning it also drops its write stream.
            if (session != null) {
                session.abandon();
            }
        }
    }

    /**
     * Targets AppUpdateReceiver with the caller's bundle as extras. FLAG_MUTABLE lets
     * PackageInstaller add its status extras to the intent. With FLAG_UPDATE_CURRENT, a later call
     * with request code 100 replaces the extras on the existing PendingIntent.
     */
    private static PendingIntent createPendingIntentForSessionInstaller(Context context, Bundle bundle) {
        var intent = new Intent(context, AppUpdateReceiver.class);
        intent.putExtras(bundle);
        return PendingIntent.getBroadcast(
            context,
            100,
            intent,
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * True only on API 26+ in a standalone build; otherwise tryCheckUpdateService and
     * stopUpdateService return false without touching JobScheduler.
     */
    public static boolean isAutoAppUpdateFeatureAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ApplicationLoader.isStandaloneBuild();
    }

    /**
     * Posts nothing when POST_NOTIFICATIONS is not granted or no NotificationManager is returned.
     * The fixed id 500 makes a later post replace the previous update notification instead of
     * stacking.
     */
    public static void postAppInstalledNotification(Context context, @NonNull String newVersion) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        var notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        notificationManager.notify(500, buildAppInstalledNotification(context, notificationManager, newVersion));
    }

    // Drops a ".0" patch number from "x.y.0[-suffix]", keeping the suffix; other forms are returned unchanged.
    public static String getReadableVersionName(String version) {
        String baseVersion;
        String extension;
        // Splits at the first hyphen, so 10.5.0-beta-2 gives base 10.5.0 and extension -beta-2.
        if (version.contains("-")) {
            var hyphenIndex = version.indexOf("-");
            baseVersion = version.substring(0, hyphenIndex);
            extension = version.substring(hyphenIndex);
        } else {
            extension = "";
            baseVersion = version;
        }

        var finalVersion = baseVersion.split("\\.");

        // Example: 10.5.0-beta splits into [10, 5, 0] and returns 10.5-beta, while 10.5 (two
        // parts) and 10.5.1 are returned as given.
        if (finalVersion.length != 3) {
            return version;
        }
        if ("0".equals(finalVersion[2])) {
            return finalVersion[0] + "." + finalVersion[1] + extension;
        } else {
            return version;
        }
    }

    /**
     * JobScheduler.schedule replaces any job already registered with the same id, so this call
     * serves both first scheduling and rescheduling.
     */
    private static void launchUpdateService(JobScheduler scheduler, Context context) {
        scheduler.schedule(createJobBuilder(context).build());
    }

    /**
     * Brings the job in line with PepeController.autoAppUpdateEnabled and returns true only when
     * it has just scheduled or rescheduled. The checks run in order: enabled with no pending job
     * schedules; enabled with a pending job that does not equal a fresh createJobBuilder build
     * reschedules; disabled with a pending job cancels it. Cancelling, no change, an unavailable
     * feature and any thrown error all return false.
     */
    public static boolean tryCheckUpdateService() {
        if (!isAutoAppUpdateFeatureAvailable()) {
            return false;
        }
        var context = ApplicationLoader.applicationContext;
        try {
            var scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            var pendingJob = scheduler.getPendingJob(100);
            if (PepeController.autoAppUpdateEnabled && pendingJob == null) {
                FileLog.d("PepeAppUpdateUtils.tryCheckUpdateService: job not exists but auto-update setting is on => schedule service");
                launchUpdateService(scheduler, context);
                return true;
            }
            var jobInfo = createJobBuilder(context).build();
            if (PepeController.autoAppUpdateEnabled && !jobInfo.equals(pendingJob)) {
                FileLog.d("PepeAppUpdateUtils.tryCheckUpdateService: auto-update setting is on but job is not actual => reschedule service again with new job version");
                launchUpdateService(scheduler, context);
                return true;
            }
            if (!PepeController.autoAppUpdateEnabled && pendingJob != null) {
                FileLog.d("PepeAppUpdateUtils.tryCheckUpdateService: auto-update setting is off but job exists => cancel update service");
                stopUpdateService();
                return false;
            }
            FileLog.d("PepeAppUpdateUtils.tryCheckUpdateService: nothing change => pendingJob=" + (pendingJob != null) + ", autoAppUpdateEnabled=" + PepeController.autoAppUpdateEnabled);
        } catch (Throwable e) {
            FileLog.e(e);
        }
        return false;
    }

    /**
     * Cancels job 100 and returns true. When the feature is unavailable it returns false without
     * cancelling anything.
     */
    private static boolean stopUpdateService() {
        if (isAutoAppUpdateFeatureAvailable()) {
            var context = ApplicationLoader.applicationContext;
            var scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.cancel(100);
            return true;
        }
        return false;
    }

    /**
     * Compares the installed versionCode divided by 10 (integer division) with newVerInt. For
     * example, versionCode 12345 gives 1234, so newVerInt 1235 returns true and 1234 returns
     * false. Any error reading the package info is logged and yields false.
     */
    public static boolean checkCannotSkipVersion(int newVerInt) {
        try {
            var curVerInt = ApplicationLoader.applicationContext.getPackageManager().getPackageInfo(ApplicationLoader.applicationContext.getPackageName(), 0).versionCode / 10;
            return curVerInt < newVerInt;
        } catch (Throwable e) {
            FileLog.e(e);
            return false;
        }
    }

    /**
     * Throws IllegalArgumentException, with version in the message, unless the APK's metadata can
     * be read, its package name equals this app's, and its certificate fingerprint equals the
     * running app's. Both install paths call this before the file is used.
     */
    private static void verifyPackage(String filePath, String version) {
        final var metadata = getAppUpdateData(filePath);
        if (metadata == null) {
            throw new IllegalArgumentException("Can't retrieve metadata from the apk file: " + version);
        }
        final var actualPackageName = ApplicationLoader.applicationContext.getPackageName();
        final var givenPackageName = metadata[0];
        if (!actualPackageName.equals(givenPackageName)) {
            throw new IllegalArgumentException("App update package name '" + givenPackageName + "' is invalid: " + version);
        }
        final var expectedFingerprint = AndroidUtilities.getCertificateSHA256Fingerprint();
        final var givenFingerprint = metadata[1];
        // This is an exact string comparison, so both fingerprints must use the same hex encoding.
        if (!expectedFingerprint.equals(givenFingerprint)) {
            throw new IllegalArgumentException("App update fingerprint '" + givenFingerprint + "' is invalid: " + version);
        }
    }
}
