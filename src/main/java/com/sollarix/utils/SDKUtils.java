/*
 * Static helpers the SDK shares: string and boolean storage in one private preferences file, asset
 * reading, and permission checks. It also gathers device identifiers, each falling back to "" on
 * failure, makes blocking HTTP calls that return the body or null, and inspects the call stack.
 * The install id lives in preferences, while the session id lives only in memory for the process.
 */
package com.sollarix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sollarix.psdk.SollaRix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public class SDKUtils {

    private static final String SP_NAME = "sollarix_sdk";
    /**
     * Made once when the class loads, so every getSession call in one process returns the same
     * value, and a restart yields a new one.
     */
    private static final String SESSION = UUID.randomUUID().toString();

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * All entries go into one editor and one apply, so they are committed together. apply updates
     * memory at once and writes to disk in the background.
     */
    public static void saveSP(Context context, Map<String, String> map) {
        SharedPreferences.Editor editor = sp(context).edit();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    public static void saveSP(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static String getSP(Context context, String key, String def) {
        return sp(context).getString(key, def);
    }

    public static boolean getSP(Context context, String key, boolean def) {
        return sp(context).getBoolean(key, def);
    }

    /**
     * An asset's text, or null when it cannot be read.
     */
    public static String getAssetsFile(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // read returns -1 at the end of the stream, which ends the loop. Bytes are copied in
        // chunks of up to 4096.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The activity SollaRix last got in onCreate or onResume.
     */
    public static Activity getCurActivity() {
        return SollaRix.getInstance().getMainActivity();
    }

    public static boolean checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. Example: 10
        // dp at density 2.75 gives 27.5 + 0.5 = 28.0, so 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A random id made once per install and kept in shared preferences.
     */
    public static String getUUID(Context context) {
        String uuid = getSP(context, "uuid", "");
        // The empty default marks "never stored", so a fresh id is made and saved. Later calls
        // read it back until the app data is cleared.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            sp(context).edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public static String getIMEI(Context context) {
        return getIMEI(context, false);
    }

    /**
     * The first slot's IMEI, or with allSlots every slot's, joined by commas; "" without the
     * phone-state permission.
     */
    public static String getIMEI(Context context, boolean allSlots) {
        // Without the permission this returns "" at once, instead of letting the telephony call
        // throw.
        if (!checkPermission(context, "android.permission.READ_PHONE_STATE")) return "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            StringBuilder imei = new StringBuilder();
            // With allSlots false only slot 0 is read.
            int slots = allSlots ? tm.getPhoneCount() : 1;
            for (int i = 0; i < slots; i++) {
                String id = tm.getImei(i);
                // A comma is added only once something is already in the builder. Null slots leave
                // no gap: slot 0 null and slot 1 "B" give "B".
                if (id != null) imei.append(imei.length() > 0 ? "," : "").append(id);
            }
            return imei.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getMacAddress(Context context) {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            // A missing wlan0 interface or a null hardware address both end in "".
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null) return "";
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // %02X on a byte prints two upper-case hex digits, with negative bytes taken as
                // unsigned. Example: {0x0A, -1} becomes "0A:FF".
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getRelease() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isHarmonyOs() {
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            // String.valueOf turns a null brand into "null", which is not "harmony". Any
            // throwable, such as the class being absent, also yields false.
            return "harmony".equalsIgnoreCase(String.valueOf(buildEx.getMethod("getOsBrand").invoke(buildEx)));
        } catch (Throwable e) {
            return false;
        }
    }

    public static String getHarmonyVersion() {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            // Reads the property through the same reflective SystemProperties.get used by
            // CheckEmulatorUtil.
            return (String) props.getMethod("get", String.class).invoke(null, "hw_sc.build.platform.version");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * One id for the life of this process.
     */
    public static String getSession() {
        return SESSION;
    }

    /**
     * The body of a 200 answer; null for any other status or a connection error.
     */
    public static String httpConnect(String url, String method, String contentType, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            // Each timeout is 10 s, applied separately to connecting and to reading.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", contentType);
            // A null body sends nothing, so no output stream is opened.
            if (body != null) {
                conn.setDoOutput(true);
                // The output stream is closed before the response code is read, which finishes
                // sending the body.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Only exactly 200 counts. Any other status, even another 2xx, gives null without
            // reading the body.
            if (conn.getResponseCode() != 200) return null;
            try (InputStream in = conn.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            SDKLogger.d("SDKUtils", "httpConnect " + url + ": " + e);
            return null;
        } finally {
            // disconnect runs on every path, including the early null return and exceptions.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Whether a method of that name is on the current call stack.
     */
    public static boolean isCallOnCreate(String methodName) {
        // Only method names are compared, so a method of that name in any class, or this method
        // itself, counts as a match.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getMethodName().equals(methodName)) return true;
        }
        return false;
    }
}
