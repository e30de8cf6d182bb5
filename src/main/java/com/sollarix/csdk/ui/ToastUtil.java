/*
 * Toast helpers; each call builds and shows a new Toast, so repeated calls queue separate toasts.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {

    public static void showToast(Context context, String msg, boolean longTime, boolean center) {
        Toast toast = Toast.makeText(context, msg, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        if (center) toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 登录成功提示：欢迎回来，账号（手机号）
     */
    public static void showAutoLoginToast(Context context, String uName, String phoneNum) {
        String msg = "欢迎回来，" + uName;
        // Without a phone the text is just the welcome and the name; with one, the number follows
        // in full-width brackets. The toast is short and uses the default position.
        if (!TextUtils.isEmpty(phoneNum)) msg += "（" + phoneNum + "）";
        showToast(context, msg, false, false);
    }
}
