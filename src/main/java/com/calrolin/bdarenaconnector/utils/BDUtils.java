/*
 * Helpers that the connector shares: lower-case hex MD5 of a string or of a file's bytes, the
 * app's package name and version, the device's Android id, a process-wide advertising id kept in a
 * static field, and display size and dp conversion read from a Context's resources. An unreadable
 * file or missing package info gives "" instead of an exception.
 */
package com.calrolin.bdarenaconnector.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.calrolin.bdarenaconnector.core.BDArenaConnectorCore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BDUtils {

    /**
     * Shared by the whole process; it stays "" until setAdvertisingIdentifier is called, and then
     * holds whatever that call passed.
     */
    private static String advertisingIdentifier = "";

    /**
     * Lower-case hex MD5 of the string's UTF-8 bytes.
     */
    public static String md5(String text) {
        MessageDigest digest = newMd5();
        // UTF-8 is fixed here, so the digest does not depend on the platform's default charset.
        digest.update(text.getBytes(StandardCharsets.UTF_8));
        return toHex(digest.digest());
    }

    /**
     * Lower-case hex MD5 of the file's bytes, or "" when it can't be read.
     */
    public static String md5FromFile(String path) {
        MessageDigest digest = newMd5();
        byte[] buffer = new byte[8192];
        try {
            InputStream in = new FileInputStream(path);
            try {
                int read;
                // read gives -1 at the end of the file; a missing file throws from the
                // constructor, and both that and a failed read end in the catch below.
                while ((read = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
            }
            finally {
                in.close();
            }
        }
        catch (IOException ex) {
            return "";
        }
        return toHex(digest.digest());
    }

    private static MessageDigest newMd5() {
        try {
            return MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException ex) {
            // Every Java platform must offer MD5, so this is raised unchecked instead of burdening
            // each caller.
            throw new IllegalStateException(ex);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // A negative byte is formatted as its unsigned value, so -1 gives "ff" and 10 gives
            // "0a"; the 16 bytes of an MD5 make 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException ex) {
            return "";
        }
    }

    /**
     * The device's Android id, read through the connector's context.
     */
    public static String getUniqueDeviceIdentifier() {
        Context context = BDArenaConnectorCore.getInstance().getContext();
        // Needs the connector core to have its context already.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The advertising id that the connector asked for at start, or "" until it came.
     */
    public static String getAdvertisingIdentifier() {
        return advertisingIdentifier;
    }

    public static void setAdvertisingIdentifier(String identifier) {
        advertisingIdentifier = identifier;
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float convertDpToPixel(float dp, Context context) {
        // Not rounded: 30 dp at density 2.0 gives 60.0 px, and at density 1.5 gives 45.0 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
