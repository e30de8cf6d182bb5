/*
 * Singleton bridge between the game's calls and the SollaRix SDK. init reads the channel config
 * asset and registers one GameListener with SollaRix. That listener turns SollaRix result codes
 * into calls on the listener field each flow last stored. login, pay and exit overwrite their
 * field before calling SollaRix, so only the latest listener of each kind hears the outcome. Code
 * 1000 means success everywhere.
 */
package com.velvonex.api;

import android.app.Activity;

import com.sollarix.psdk.GameListener;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;
import com.velvonex.base.bean.Order;
import com.velvonex.base.bean.Role;
import com.velvonex.base.bean.UserInfo;
import com.velvonex.core.callback.ExitListener;
import com.velvonex.core.callback.InitListener;
import com.velvonex.core.callback.LoginListener;
import com.velvonex.core.callback.LogoutListener;
import com.velvonex.core.callback.PayListener;

import org.json.JSONObject;

/**
 * Channel middleware: adapts the game bridge's calls onto SollaRix, and SollaRix's GameListener
 * results back onto the listener each call was given.
 */
public class ChannelApi {

    private static final String TAG = ChannelApi.class.getSimpleName();
    private static ChannelApi sInstance;
    /**
     * Starts as an empty object, so getAppId and getPackageId return "" when the asset could not
     * be parsed.
     */
    private JSONObject channelConfig = new JSONObject();
    private InitListener initListener;
    private LoginListener loginListener;
    private LogoutListener logoutListener;
    private PayListener payListener;
    private ExitListener exitListener;
    private UserInfo userInfo;

    public static synchronized ChannelApi getInstance() {
        if (sInstance == null) {
            sInstance = new ChannelApi();
        }
        return sInstance;
    }

    public void init(Activity activity, InitListener listener) {
        initListener = listener;
        try {
            // A missing asset makes getAssetsFile return null. That and malformed JSON both end in
            // the catch, leaving the previous config in place.
            channelConfig = new JSONObject(SDKUtils.getAssetsFile(activity, "xc_jh_sdk/xc_channel_config.json"));
        } catch (Exception e) {
            SDKLogger.e(TAG, "xc_channel_config.json unreadable: " + e);
        }
        SollaRix.getInstance().init(activity, new GameListener() {
            @Override
            public void onInit(int code) {
                // Any code other than 1000 reaches initFail with that code and a fixed message.
                if (code == 1000) {
                    initListener.initSuccess();
                } else {
                    initListener.initFail(code, "init failed");
                }
            }

            @Override
            public void onLogin(int code, String msg) {
                // Login results that arrive before any login call are dropped, because no listener
                // is set yet.
                if (loginListener == null) return;
                if (code == 1000) {
                    loginListener.onLoginSuccess(msg);
                } else {
                    loginListener.onLoginFail(code, msg);
                }
            }

            @Override
            public void onPay(int code, String msg) {
                if (payListener == null) return;
                if (code == 1000) {
                    payListener.paySuccess(msg);
                } else {
                    // payFail carries neither the code nor the message.
                    payListener.payFail();
                }
            }

            @Override
            public void onLogout() {
                // The logout listener is set only through setLogoutListener.
                if (logoutListener != null) logoutListener.onLogoutSuccess();
            }

            @Override
            public void onExit() {
                if (exitListener != null) exitListener.exitSuccess();
            }

            @Override
            public void onAntiAddiction(int age) {
                SDKLogger.d(TAG, "user age: " + age);
            }
        });
    }

    public String getAppId() {
        return channelConfig.optString("app_id");
    }

    public String getPackageId() {
        return channelConfig.optString("package_id");
    }

    public void setLogoutListener(LogoutListener listener) {
        logoutListener = listener;
    }

    public void login(LoginListener listener) {
        // The listener is stored before calling SollaRix, so it is in place when the result comes
        // back.
        loginListener = listener;
        SollaRix.getInstance().login();
    }

    public void logout() {
        SollaRix.getInstance().logout();
    }

    public void pay(Order order, PayListener listener) {
        payListener = listener;
        Payment payment = new Payment();
        // The game's own order id is sent as the SollaRix order id, and money is passed as the
        // price unchanged.
        payment.setOrderId(order.getCpOrderId());
        payment.setProductId(order.getProductId());
        payment.setProductName(order.getProductName());
        payment.setProductDesc(order.getProductDescription());
        payment.setProductPrice(order.getMoney());
        payment.setProductCount(order.getProductCount());
        payment.setExtra(order.getPayExtraData());
        SollaRix.getInstance().pay(payment);
    }

    /**
     * status is the SollaRix dataType: 1 create, 2 enter server, 3 level up.
     */
    public void uploadRoleInfo(Role role, int status) {
        RoleInfo info = new RoleInfo();
        // status goes through unchanged. Of the role's fields, only server, role, level and VIP
        // values are copied.
        info.setDataType(status);
        info.setServerId(role.getServerId());
        info.setServerName(role.getServerName());
        info.setRoleId(role.getRoleId());
        info.setRoleName(role.getRoleName());
        info.setRoleLevel(role.getRoleLevel());
        info.setVipLevel(role.getVipLevel());
        SollaRix.getInstance().submitRoleData(info);
    }

    /**
     * Keeps the user that the game server answered with after the game's own login.
     */
    public void onLoginResponse(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void showPrivacy() {
        // Reaches SollaRix by a method-name string rather than a typed call.
        SollaRix.getInstance().callMethod("showPrivacy");
    }

    public void exit(Activity activity, ExitListener listener) {
        // The Activity argument is not passed on. SollaRix exit takes none.
        exitListener = listener;
        SollaRix.getInstance().exit();
    }
}
