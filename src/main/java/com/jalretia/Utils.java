package com.jalretia;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Small static helpers shared by the signing, storage and deposit code.
 */
public class Utils {
    private static final String TAG = "Utils";

    /**
     * UTC time with milliseconds, e.g. 2025-01-08T14:03:07.120Z: the form the bank's server uses
     * for its own dates (QuickBalanceService.formatDate reads it).
     */
    public static String getTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The app's versionName from its manifest, or "" when it can't be read. */
    public static String getAppVersion() {
        Context context = BankingApplication.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            Log.errorThrowable(TAG, ex.getMessage(), ex);
            return "";
        }
    }

    public static String encodeHex(byte[] bytes) {
        return Hex.encodeHexString(bytes);
    }

    public static byte[] decodeHex(char[] hex) throws DecoderException {
        return Hex.decodeHex(hex);
    }

    /** Base64 on one line, so a signature can go into a JavaScript string or a JSON field. */
    public static String encodeBytes(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** A release build (not debuggable) talks to the production servers. */
    public static boolean isProduction() {
        return (BankingApplication.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }
}
