/*
 * Stand-in for the host app's Android helpers: display metrics, colours, the UI thread, opening a
 * file for view and the installed app's signing-certificate fingerprint.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class AndroidUtilities {

    public static float density = 1;
    public static Point displaySize = new Point();

    static {
        var metrics = Resources.getSystem().getDisplayMetrics();
        density = metrics.density;
        displaySize.set(metrics.widthPixels, metrics.heightPixels);
    }

    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        return (int) Math.ceil(density * value);
    }

    public static float dpf2(float value) {
        return density * value;
    }

    public static float lerp(float a, float b, float f) {
        return a + f * (b - a);
    }

    public static Typeface bold() {
        return Typeface.DEFAULT_BOLD;
    }

    // Scales the colour's red, green and blue by the factor and keeps its alpha.
    public static int darkerColor(int color, float factor) {
        return Color.argb(
            Color.alpha(color),
            (int) (Color.red(color) * factor),
            (int) (Color.green(color) * factor),
            (int) (Color.blue(color) * factor)
        );
    }

    public static void runOnUIThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Starts a view intent for the file, shared through the app's FileProvider with its mime type.
     */
    public static void openForView(File file, String fileName, String mimeType, Activity activity, Object resourcesProvider, boolean restrict) {
        var uri = FileProvider.getUriForFile(activity, ApplicationLoader.getApplicationId() + ".provider", file);
        var intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * SHA-256 of the installed app's first signing certificate, as upper-case hex; empty when it
     * can't be read.
     */
    public static String getCertificateSHA256Fingerprint() {
        try {
            var packageManager = ApplicationLoader.applicationContext.getPackageManager();
            var packageInfo = packageManager.getPackageInfo(ApplicationLoader.getApplicationId(), PackageManager.GET_SIGNATURES);
            var stream = new ByteArrayInputStream(packageInfo.signatures[0].toByteArray());
            var certificate = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(stream);
            return Utilities.bytesToHex(Utilities.computeSHA256(certificate.getEncoded()));
        } catch (Throwable e) {
            FileLog.e(e);
            return "";
        }
    }
}
