/*
 * Connects the channel and lifecycle interfaces to FunSDK. init passes this object to
 * SollaRix.setActivity and installs one SDKListener. That listener forwards init, logout and exit
 * to the game listener. It sends failed logins straight to the game and successful ones into the
 * stored LoginCallBack for server verification. login must run before FunSDK reports a successful
 * login, because that path uses the callback it stores. Payment goes through a server-created
 * order and a WebDialog, and the floating ball follows pause and resume.
 */
package com.sollarix.psdk.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.ArrayMap;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.SDKListener;
import com.sollarix.csdk.bean.RoleBean;
import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.ui.ProtocolDialog;
import com.sollarix.csdk.ui.RealNameDialog;
import com.sollarix.csdk.ui.ToastUtil;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.psdk.task.ApiTask;
import com.sollarix.psdk.ui.WebDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The project's own channel plugin (SDK id 1002): runs the account SDK FunSDK and hands its
 * results up to the game's GameListener.
 */
public class FunImpl implements IChannel, IActivity {

    /**
     * Set by login and kept afterwards; a later login replaces it, and the success path of onLogin
     * reads it.
     */
    private LoginCallBack loginCallBack;

    /**
     * Looked up on every call rather than stored, so it always uses the main activity SollaRix
     * holds at that moment.
     */
    private Activity activity() {
        return SollaRix.getInstance().getMainActivity();
    }

    @Override
    public Map<String, Object> getInitParams() {
        return new ArrayMap<>();
    }

    @Override
    public void init() {
        SollaRix.getInstance().setActivity(this);
        FunSDK.getInstance().init(activity(), new SDKListener() {
            @Override
            public void onInit(int code, String msg) {
                SollaRix.getInstance().getListener().onInit(code);
            }

            @Override
            public void onLogin(int code, String msg) {
                // Any code other than 1000 (success, in the game listener's convention) goes to
                // the game unchanged; only success goes on to server verification.
                if (code != 1000) {
                    SollaRix.getInstance().getListener().onLogin(code, msg);
                    return;
                }
                UserBean user = LoginController.getInstance().getCurrUser();
                // On success, msg carries the FunSDK token. It is packed with the user's id, the
                // user's name and the callback's channel info into one JSON string.
                JSONObject info = new JSONObject();
                // put throws only for a null key or a non-finite number, and the keys here are
                // literals, so the exception is ignored.
                try {
                    info.put("token", msg);
                    info.put("userId", user.getUId());
                    info.put("userName", user.getUName());
                    info.put("channelInfo", loginCallBack.getChannelInfo());
                } catch (JSONException ignored) {
                }
                // The game's onLogin is not called on this path; the outcome is left to the
                // LoginCallBack.
                loginCallBack.doLoginVerify(info.toString());
            }

            @Override
            public void onLogout() {
                SollaRix.getInstance().getListener().onLogout();
            }

            @Override
            public void onExit() {
                SollaRix.getInstance().getListener().onExit();
            }
        });
    }

    @Override
    public void agreedPrivacy() {
    }

    @Override
    public void login(LoginCallBack callBack) {
        loginCallBack = callBack;
        FunSDK.getInstance().login();
    }

    @Override
    public void switchLogin() {
        // Logs out first so that FunSDK starts a fresh login. loginCallBack is not replaced, so
        // the callback from the last login call handles the result.
        FunSDK.getInstance().logout();
        FunSDK.getInstance().login();
    }

    @Override
    public void showAccountCenter(String param) {
        Floating.getInstance().openFloatByUrl(param);
    }

    @Override
    public void logout() {
        FunSDK.getInstance().logout();
    }

    @Override
    public void submitExtraData(RoleInfo info) {
        // Only dataType, serverId and roleId are copied; names and levels are not passed to
        // FunSDK.
        RoleBean role = new RoleBean();
        role.setDataType(info.getDataType());
        role.setServerId(info.getServerId());
        role.setRoleId(info.getRoleId());
        FunSDK.getInstance().setRoleBean(role);
    }

    @Override
    public void realNameRegister() {
        final UserBean user = LoginController.getInstance().getCurrUser();
        // The dialog is shown only when FunSDK reports Logined, and never forced, so its close
        // button is available. A verified age is stored on the user object and in the database; a
        // failure is ignored.
        if (FunSDK.getInstance().getStatus() != FunSDK.Status.Logined) return;
        new RealNameDialog(activity(), false, new RealNameDialog.VerifyCallBack() {
            @Override
            public void success(int age) {
                user.setAge(age);
                DBHelper.getInstance().updateAge(user);
            }

            @Override
            public void fail(String msg) {
            }
        }).show();
    }

    @Override
    public void queryAntiAddiction() {
        SollaRix.getInstance().getListener().onAntiAddiction(FunSDK.getInstance().getUserAge());
    }

    /**
     * Creates the order on the server and opens its pay page; the page's dialog reports the result.
     */
    @Override
    public void pay(RoleInfo role, final Payment payment) {
        // Packs the game's order fields, the role's server and role ids, and the SollaRix token
        // into one map. For example, two items at 600 fen each send productPrice 600 and
        // productCount 2.
        Map<String, Object> params = new ArrayMap<>();
        params.put("ftoken", SollaRix.getInstance().getToken());
        params.put("orderNo", payment.getOrderId());
        params.put("productId", payment.getProductId());
        params.put("productName", payment.getProductName());
        params.put("productDesc", payment.getProductDesc());
        params.put("productPrice", payment.getProductPrice());
        params.put("productCount", payment.getProductCount());
        params.put("serverId", role.getServerId());
        params.put("roleId", role.getRoleId());
        params.put("extra", payment.getExtra());
        ApiTask.post(activity(), "/forder/sdk/create", params, null, new ApiListener() {
            @Override
            public void onResponse(JSONObject data) throws JSONException {
                // getString throws JSONException when payUrl is missing, so no page opens in that
                // case.
                new WebDialog(activity(), payment, data.getString("payUrl")).show();
            }

            @Override
            public void onFailed(int code, String msg, JSONObject data) {
                ToastUtil.showToast(activity(), msg, false, true);
                // On failure, a toast is shown first and then 1001 is reported to the game.
                SollaRix.getInstance().getListener().onPay(1001, msg);
            }
        });
    }

    @Override
    public boolean hasExitUI() {
        return true;
    }

    @Override
    public void exit() {
        FunSDK.getInstance().exit();
    }

    /**
     * SollaRix.callMethod("showPrivacy"): the user agreement of the init answer.
     */
    public void showPrivacy(Object[] args) {
        // Both callbacks are empty, so agreeing or denying only closes the dialog; args are
        // ignored.
        new ProtocolDialog(activity(), LoginController.getInstance().getProtocolUrl(), new ProtocolDialog.ReadCallBack() {
            @Override
            public void agree() {
            }

            @Override
            public void denial() {
            }
        }).show();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
        // The floating ball is hidden while the activity is paused and shown again in onResume.
        Floating.getInstance().hideFloat();
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
        Floating.getInstance().showFloat();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to FunSDK without filtering by request code.
        FunSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
