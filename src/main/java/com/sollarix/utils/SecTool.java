package com.sollarix.utils;

import android.content.Context;

import java.nio.charset.StandardCharsets;

/**
 * Signs the encrypted role report: "sec" is the MD5 hex of the package name followed by the
 * encrypted content, which the server recomputes.
 */
public class SecTool {

    public String enCode(Context context, String content) {
        return SignUtils.md5((context.getPackageName() + content).getBytes(StandardCharsets.UTF_8));
    }
}
