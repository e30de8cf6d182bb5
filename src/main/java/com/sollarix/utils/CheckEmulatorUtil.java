/*
 * Reads a fixed set of system properties through reflection on the hidden SystemProperties class.
 * Each value is tested against a marker pattern. Keys that match are appended to the caller's
 * list, and a CheckResult reports a 0/1 flag plus a trace of every key and value read.
 */
package com.sollarix.utils;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Emulator check on system properties: each property whose value matches an emulator marker is
 * a hit and is added to the caller's list.
 */
public class CheckEmulatorUtil {

    /**
     * Each row holds a property key and a regex alternation. The alternation is wrapped as
     * .*(...).* and tested against the lower-cased value.
     */
    private static final String[][] MARKERS = {
            {"ro.kernel.qemu", "1"},
            {"ro.hardware", "goldfish|ranchu|vbox86"},
            {"ro.product.model", "sdk|emulator"},
            {"ro.product.device", "generic"},
    };

    public static CheckResult readSysProperty(Context context, List<String> hits) {
        StringBuilder value = new StringBuilder();
        for (String[] marker : MARKERS) {
            String prop = getProperty(marker[0]);
            // The trace keeps every key, including ones that read as "", for example
            // "ro.kernel.qemu=;ro.hardware=ranchu;...".
            value.append(marker[0]).append('=').append(prop).append(';');
            // Example: ro.hardware "ranchu" matches ".*(goldfish|ranchu|vbox86).*", and
            // ro.product.device "generic_x86" matches ".*(generic).*".
            if (prop.toLowerCase().matches(".*(" + marker[1] + ").*")) {
                hits.add(marker[0]);
            }
        }
        // The flag tests the whole list, so entries the caller put in beforehand also yield 1.
        return new CheckResult(hits.isEmpty() ? 0 : 1, value.toString());
    }

    /**
     * A failed reflective call or a null value gives "", which matches no marker pattern.
     */
    private static String getProperty(String key) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }

    public static class CheckResult {
        private final int result;
        private final String value;

        CheckResult(int result, String value) {
            this.result = result;
            this.value = value;
        }

        /** 1 when any emulator marker was found, else 0 */
        public int getResult() {
            return result;
        }

        public String getValue() {
            return value;
        }
    }
}
