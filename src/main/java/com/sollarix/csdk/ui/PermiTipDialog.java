/*
 * Shows a list of permissions through NormalDialog with only the right button, labelled from a
 * string resource. The dialog cannot be cancelled, so that button is the way to reach the dismiss
 * listener.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.sollarix.utils.ResourceHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 权限说明：列出每项权限的名称与用途，关闭后继续启动。
 */
public class PermiTipDialog extends NormalDialog {

    public PermiTipDialog(Activity activity, JSONArray permissions, DialogInterface.OnDismissListener listener) {
        super(activity, describe(permissions), null, null, ResourceHelper.getStringById(activity, "ffunc_over"), null);
        setCancelable(false);
        setOnDismissListener(listener);
    }

    /**
     * Entries that are not objects are skipped, and missing keys print as empty text. Two entries
     * give "A：x\nB：y\n", and trim removes the last newline.
     */
    private static String describe(JSONArray permissions) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < permissions.length(); i++) {
            JSONObject p = permissions.optJSONObject(i);
            if (p != null) sb.append(p.optString("name")).append("：").append(p.optString("desc")).append('\n');
        }
        return sb.toString().trim();
    }
}
