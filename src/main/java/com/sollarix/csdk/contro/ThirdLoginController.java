/*
 * Starts one-tap login. If no key is saved under aliPhoneAuthKey, or the token request fails, it
 * opens the main login dialog. Otherwise the token goes to ApiClient.thirdLogin with type 1, and
 * LoginController's listener handles the result with the given dialog.
 */
package com.sollarix.csdk.contro;

import android.app.Activity;
import android.text.TextUtils;

import com.carrier.onekey.OneKeyAuth;
import com.sollarix.csdk.ui.BaseDialog;
import com.sollarix.csdk.ui.MainLoginDialog;
import com.sollarix.csdk.ui.ToastUtil;
import com.sollarix.utils.SDKUtils;

/**
 * 一键登录：有一键登录密钥时经运营商取号得到 token，交服务器登录（type 1）；否则打开主登录框。
 */
public class ThirdLoginController {

    public static void loginByOneKey(final Activity activity, final BaseDialog dialog) {
        String key = SDKUtils.getSP(activity, "aliPhoneAuthKey", "");
        // A missing preference reads as the empty default, so it also opens the main dialog.
        if (TextUtils.isEmpty(key)) {
            new MainLoginDialog(activity, false, false).show();
            return;
        }
        OneKeyAuth.getInstance(activity, key).getLoginToken(new OneKeyAuth.TokenListener() {
            @Override
            public void onSuccess(String token) {
                ApiClient.thirdLogin(activity, 1, token, LoginController.getInstance().loginListener(activity, dialog));
            }

            @Override
            public void onFail(String msg) {
                // The failure message is shown before the fallback dialog opens.
                ToastUtil.showToast(activity, msg, false, true);
                new MainLoginDialog(activity, false, false).show();
            }
        });
    }
}
