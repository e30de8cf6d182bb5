/*
 * Hex MD5 helpers: md5 turns bytes into a 32-character lower-case hex digest, and getPackageSign
 * applies it to the app's first signing certificate, returning "" when the lookup fails.
 */
package com.sollarix.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class SignUtils {

    /**
     * MD5 hex of the package's first signature; "" when the package carries none.
     */
    public static String getPackageSign(Context context) {
        try {
            Signature[] signs = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signs == null || signs.length == 0) return "";
            // Only signs[0] is hashed. Further signatures are ignored.
            return md5(signs[0].toByteArray());
        } catch (Exception e) {
            return "";
        }
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // Each byte becomes two lower-case hex digits, so 16 digest bytes give 32
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // An unavailable digest algorithm gives "" rather than an exception.
            return "";
        }
    }
}
