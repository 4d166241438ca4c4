/*
 * Sets up the data the update flow reads in tests. This covers a release channel whose id and
 * username come from PepeController, plus release messages that carry notes, a custom-emoji entity
 * and the package document. It also sets the package manager's answers about the installed app and
 * the downloaded package. putReleaseChannel fills the static maps on ConnectionsManager, and
 * setDevice registers signatures and archive info. watchCommittedSessions has to be called before
 * an install runs, or its commit is missed.
 */
package org.telegram.pepegram;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLoader;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

/**
 * The release channel in the server stand-in, and the device's answers about the installed app and
 * the downloaded package.
 */
public final class ReleaseFixture {

    /**
     * APK_ID ties each message's package document to its bytes in ConnectionsManager.files, and
     * STICKER_ID ties the custom-emoji entity to its document.
     */
    public static final long APK_ID = 9001;
    public static final long STICKER_ID = 9002;
    /**
     * Matches what GetReleaseChannelTagUseCase returns, so every release text ends with the tag
     * the feature expects.
     */
    public static final String TAG = "#release";

    public static TLRPC.TL_channel channel() {
        var channel = new TLRPC.TL_channel();
        // Read at call time, so a channel built after a config change follows the new id and name.
        channel.id = PepeController.releaseChannelId;
        channel.access_hash = 555;
        channel.username = PepeController.releaseChannelName;
        return channel;
    }

    public static TLRPC.Document apkDocument() {
        var document = new TLRPC.Document();
        document.id = APK_ID;
        document.dc_id = 2;
        document.mime_type = "application/vnd.android.package-archive";
        document.file_name = "update.apk";
        return document;
    }

    public static TLRPC.Message release(int id, String text) {
        var message = new TLRPC.Message();
        message.id = id;
        message.message = text;
        // Each release carries one custom-emoji entity pointing at STICKER_ID, whose document
        // putReleaseChannel registers.
        var emoji = new TLRPC.TL_messageEntityCustomEmoji();
        emoji.document_id = STICKER_ID;
        message.entities.add(emoji);
        message.media = new TLRPC.MessageMedia();
        // Every message gets its own document object, but all share APK_ID, so each release points
        // at the same package bytes.
        message.media.document = apkDocument();
        return message;
    }

    public static String releaseText(String version, String notSkipVersion) {
        // For example, releaseText("10.2.0", "5233") yields the notes and then version_name
        // 10.2.0, version_code 52400 and not_skip_version 5233, each on its own line, then the
        // tag; version_code is the same for every release.
        return "New build\n\nFaster chat loading.\n\nversion_name: " + version
            + "\nversion_code: 52400\nnot_skip_version: " + notSkipVersion + "\n\n" + TAG;
    }

    /** The channel, its messages, the sticker document and the package's bytes. */
    public static void putReleaseChannel(TLRPC.Message... messages) throws Exception {
        ConnectionsManager.chats.add(channel());
        // Messages are keyed by the release channel id and copied into an ArrayList, so the stored
        // list can still be changed.
        ConnectionsManager.messages.put(PepeController.releaseChannelId, new ArrayList<>(List.of(messages)));
        var sticker = new TLRPC.Document();
        sticker.id = STICKER_ID;
        ConnectionsManager.documents.put(STICKER_ID, sticker);
        ConnectionsManager.files.put(APK_ID, packageBytes());
    }

    /** The ids of the install sessions that get committed from now on, filled on the main looper. */
    public static List<Integer> watchCommittedSessions() {
        // The callback fills the list on the main looper, so a caller has to run that looper
        // before reading it.
        var committed = new ArrayList<Integer>();
        var installer = ApplicationLoader.applicationContext.getPackageManager().getPackageInstaller();
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int sessionId) { }
            @Override public void onBadgingChanged(int sessionId) { }
            @Override public void onActiveChanged(int sessionId, boolean active) { }
            @Override public void onProgressChanged(int sessionId, float progress) { }
            // Records every finished session, whether it succeeded or not.
            @Override public void onFinished(int sessionId, boolean success) {
                committed.add(sessionId);
            }
        }, new Handler(Looper.getMainLooper()));
        return committed;
    }

    /** The resources package that the build makes: an archive carrying this app's package name. */
    public static byte[] packageBytes() throws Exception {
        var config = new Properties();
        // The package path comes from test_config.properties on the classpath, under the
        // android_resource_apk key.
        try (InputStream in = ReleaseFixture.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        try (var in = new FileInputStream(config.getProperty("android_resource_apk"))) {
            return in.readAllBytes();
        }
    }

    public static byte[] certificate(String name) throws Exception {
        try (InputStream in = ReleaseFixture.class.getResourceAsStream("/certs/" + name + ".pem")) {
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            // Stripping the BEGIN and END lines and MIME-decoding the rest, which skips line
            // breaks, gives the certificate's binary bytes.
            return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        }
    }

    /**
     * The installed app is signed with the "app" certificate; the downloaded package carries the
     * given package name and certificate; installs and notifications are allowed as asked.
     */
    public static void setDevice(boolean installsAllowed, String packageName, String packageCertificate) throws Exception {
        var app = (Application) ApplicationLoader.applicationContext;
        var packageManager = shadowOf(app.getPackageManager());
        packageManager.setCanRequestPackageInstalls(installsAllowed);
        // The installed app is always signed with the app certificate, so any other name for
        // packageCertificate gives the downloaded package a mismatched signature.
        packageManager.getInternalMutablePackageInfo(app.getPackageName()).signatures =
            new Signature[] { new Signature(certificate("app")) };
        var archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = new Signature[] { new Signature(certificate(packageCertificate)) };
        // Archive info is keyed by the path FileLoader gives the fixture document, the same path
        // the download is written to, so checks on that file see this name and certificate.
        var path = FileLoader.getInstance(0).getPathToAttach(apkDocument(), true).getPath();
        packageManager.setPackageArchiveInfo(path, archive);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }
}
