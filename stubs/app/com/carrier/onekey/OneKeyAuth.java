/*
 * Stand-in for the carrier's one-key phone-number sign-in service (not rebuilt here). The real
 * service reads the SIM's number over the mobile network and issues a one-time token that the
 * game's server exchanges for that number. This stand-in reads the line number the phone reports
 * and issues "onekey:<number>", which the server stand-in in stubs/server exchanges back.
 */
package com.carrier.onekey;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class OneKeyAuth {

    private final Context context;

    private OneKeyAuth(Context context) {
        this.context = context;
    }

    public static OneKeyAuth getInstance(Context context, String authKey) {
        return new OneKeyAuth(context);
    }

    public void getLoginToken(TokenListener listener) {
        String number = null;
        try {
            number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (SecurityException ignored) {
        }
        if (TextUtils.isEmpty(number)) {
            listener.onFail("未检测到本机号码，请使用其他方式登录");
        } else {
            listener.onSuccess("onekey:" + number);
        }
    }

    public interface TokenListener {
        void onSuccess(String token);

        void onFail(String msg);
    }
}
