/*
 * Provides the process-wide SDK facade that game code drives through init, login, role submission,
 * logout and exit, with outcomes reported through one SDKListener. init must come first: it stores
 * the Activity and listener, opens the database and sends the init request. Only a successful
 * response moves status to Initialized, which login requires. Login is then handed to
 * LoginController; nothing in this class sets Logined, so that status can only arrive through
 * setStatus, and logout later moves it to Logouted. The singleton, listener and Activity are
 * shared state that exit and the blocking init dialog clear by nulling mCenter, so the next
 * getInstance builds a fresh instance with status Default.
 */
package com.sollarix.csdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;

import com.sollarix.csdk.bean.RoleBean;
import com.sollarix.csdk.contro.ApiClient;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.ui.FirstWebDialog;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.csdk.ui.ToastUtil;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;
import com.sollarix.utils.SignUtils;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FunSDK {

    /**
     * Singleton slot; exit and the init error dialog set it to null, so a later getInstance
     * returns a new, uninitialized instance.
     */
    private static volatile FunSDK mCenter;
    private Activity mActivity;
    private SDKListener mListener;
    private RoleBean roleBean;
    /**
     * Compared by ordinal, so the checks in login, logout and getUserAge rely on the enum order
     * Default < Initialized < Logined < Logouted.
     */
    private Status status = Status.Default;//账号状态
    /**
     * Time of the last accepted login call, in whole seconds since the epoch; it starts at 0, so
     * the first call passes the 3-second throttle.
     */
    private long lastLoginTime;

    public static synchronized FunSDK getInstance() {
        if (mCenter == null) {
            mCenter = new FunSDK();
        }
        return mCenter;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public SDKListener getListener() {
        return mListener;
    }

    public RoleBean getRoleBean() {
        return roleBean;
    }

    /**
     * sdk初始化
     */
    public void init(final Activity activity, SDKListener listener) {
        // The listener is stored before the request because both async callbacks below call
        // mListener without a null check, so listener must be non-null.
        this.mActivity = activity;
        this.mListener = listener;
        DBHelper.getInstance().init(mActivity); // 初始化数据库
        ApiClient.init(activity, new ApiListener() {
            @Override
            public void onResponse(JSONObject data) {
                // Server config is saved to shared preferences in one batch: contact fields, login
                // app ids, the area-code list as JSON text, and activeTime, which most later
                // ApiClient requests send back.
                Map<String, String> map = new ArrayMap<>();
                map.put("customerQQ", data.optString("customerQQ"));
                map.put("customerURL", data.optString("customerURL"));
                map.put("customerTEL", data.optString("customerTEL"));
                map.put("wxOfficeNo", data.optString("wxOfficeNo"));
                // 仅指定签名的包保存一键登录密钥
                if (Objects.equals("c469544b845962c3fe042452fcf58077", SignUtils.getPackageSign(mActivity))) {
                    map.put("aliPhoneAuthKey", data.optString("aliPhoneAuthKey"));
                }
                map.put("wxAppId", data.optString("wxAppId"));
                JSONArray ja = data.optJSONArray("areaCode");
                // A missing areaCode array is stored as an empty string instead of being skipped.
                map.put("areas", ja == null ? "" : ja.toString());
                map.put("activeTime", data.optString("activeTime"));
                SDKUtils.saveSP(mActivity, map);
                // 游客功能
                LoginController.getInstance().setVisitorOn(data.optInt("tourist") == 1, data.optInt("touristAutoLogin") == 1, data.optInt("touristProtocol") == 1);
                LoginController.getInstance().setProtocolUrl(data.optString("protocolUrl"));
                LoginController.getInstance().setIdVerifyReward(data.optJSONObject("idCardCertReward"));
                // An empty errorCode means success, and only then does status become Initialized.
                // Any other value reports 1001 with that code and opens the blocking dialog built
                // from popupMsg and customerURL, leaving status unchanged, so login keeps
                // refusing.
                if (TextUtils.isEmpty(data.optString("errorCode"))) {
                    FunSDK.this.status = Status.Initialized;
                    mListener.onInit(1000, "init success!");
                    ApiClient.report(activity, 1, 1, "SDK初始化成功");
                } else {
                    mListener.onInit(1001, data.optString("errorCode"));
                    ApiClient.report(activity, 1, 0, "模拟器环境启动");
                    emulatorTip(data.optString("popupMsg"), data.optString("customerURL"));
                }
            }

            @Override
            public void onFailed(int code, String message, JSONObject extData) {
                // Network or server failure: the message is toasted, 1001 is reported to the game,
                // and a behaviour report with status 0 is sent; status is not changed.
                ToastUtil.showToast(mActivity, message, false, true);
                mListener.onInit(1001, message);
                ApiClient.report(activity, 1, 0, message);
            }
        });
    }

    /**
     * Builds a dialog that is neither cancelable nor dismissable. The first button tears the SDK
     * down (database, listener and singleton) and finishes the host Activity; the second opens the
     * contact dialog with contactUrl.
     */
    private void emulatorTip(String msg, final String contactUrl) {
        final NormalDialog dialog = new NormalDialog(mActivity, msg, ResourceHelper.getStringById(mActivity, "ffunc_exit_yes"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DBHelper.getInstance().destroy();
                        mListener = null;
                        mCenter = null;
                        mActivity.finish();
                    }
                },
                ResourceHelper.getStringById(mActivity, "ffunc_not_bind"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Floating.getInstance().getContactDialog().show(contactUrl);
                    }
                });
        dialog.setCancelable(false);
        dialog.setCanDismiss(false);
        dialog.show();
    }

    /**
     * 启动登录界面
     */
    public void login() {
        // The guards run in a fixed order: not initialized, then already logged in, then the
        // throttle. Logouted has the highest ordinal, so it passes the first guard and a user can
        // log in again after logout.
        if (status.ordinal() < Status.Initialized.ordinal()) {
            if (mListener != null) mListener.onLogin(1001, "not init success!");
            return;
        }
        if (status.ordinal() == Status.Logined.ordinal()) {
            if (mListener != null) mListener.onLogin(1001, "sdk is already logged in!");
            return;
        }
        // Calls less than 3 whole seconds after the last accepted one are refused. For example,
        // with the last call accepted at 1000 s, a call at 1002 s gives 2 < 3 and is refused,
        // while one at 1003 s passes. Refused calls do not move lastLoginTime.
        if (System.currentTimeMillis() / 1000 - lastLoginTime < 3) {
            if (mListener != null)
                mListener.onLogin(1001, "frequently call login!");
            return;
        }
        this.lastLoginTime = System.currentTimeMillis() / 1000;
        // Cleared so that getRoleBean returns null until the game submits a role for this new
        // login.
        roleBean = null;
        ApiClient.report(mActivity, 2, 1, "success");
        LoginController.getInstance().login(mActivity);
    }

    /**
     * 获取用户年龄（未登录时，返回0）
     */
    public int getUserAge() {
        // Returns 0 for every status except Logined, including Logouted; otherwise it reads the
        // age from LoginController's current user.
        if (status.ordinal() != Status.Logined.ordinal()) return 0;
        return LoginController.getInstance().getCurrUser().getAge();
    }

    /**
     * 提交角色信息
     */
    public void setRoleBean(RoleBean roleBean) {
        // The role is stored before the type check, so getRoleBean reflects it for any dataType.
        // roleBean must be non-null because its type is read directly.
        this.roleBean = roleBean;
        // dataType 1 and 2 both set isCreatedRole, which turns ApiClient.report into a no-op from
        // then on; only 2 also queries awards and asks the server for a popup.
        if (roleBean.getDataType() == 1) {
            SDKUtils.saveSP(getMainAct(), "isCreatedRole", true);
        } else if (roleBean.getDataType() == 2) {
            SDKUtils.saveSP(getMainAct(), "isCreatedRole", true);
            Floating.getInstance().queryAward();
            // Needs a logged-in current user for its token. popupUrl is read with getString, so a
            // missing key throws JSONException out of onResponse, and ApiTask turns that into
            // onFailed with code -2.
            ApiClient.getPopupInfo(getMainAct(), LoginController.getInstance().getCurrUser().getToken(),
                    roleBean.getServerId(), roleBean.getRoleId(), new ApiListener() {
                        @Override
                        public void onResponse(JSONObject data) throws JSONException {
                            final String popupUrl = data.getString("popupUrl");
                            if (!TextUtils.isEmpty(popupUrl)) {
                                // Posting to the main looper puts the dialog on the UI thread,
                                // 3000 ms after the response arrives.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 创建角色后的弹窗
                                        new FirstWebDialog(getMainAct(), popupUrl).show();
                                    }
                                }, 3000);
                            }
                        }
                    });
        }
    }

    /**
     * 注销账号
     */
    public void logout() {
        // Both Logined and Logouted pass this check, so a second logout still destroys the
        // controller and the floating view and calls onLogout again.
        if (status.ordinal() < Status.Logined.ordinal()) return;
        LoginController.getInstance().destroy();
        Floating.getInstance().destroyFloat();
        status = Status.Logouted;
        if (mListener != null) mListener.onLogout();
    }

    /**
     * 退出SDK释放占用的资源
     */
    public void exit() {
        // Does nothing until init has stored an Activity. The first button has no listener; only
        // the confirm button tears down login, the floating view and the database, calls onExit,
        // and then drops the listener and the singleton.
        if (mActivity == null) return;
        NormalDialog dialog = new NormalDialog(mActivity, ResourceHelper.getStringById(mActivity, "ffunc_exit_tips"),
                ResourceHelper.getStringById(mActivity, "ffunc_exit_no"),
                null,
                ResourceHelper.getStringById(mActivity, "ffunc_exit_yes"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoginController.getInstance().destroy();
                        Floating.getInstance().destroyFloat();
                        DBHelper.getInstance().destroy();
                        if (mListener != null) mListener.onExit();
                        mListener = null;
                        mCenter = null;
                    }
                });
        dialog.show();
    }

    public Activity getMainAct() {
        // Falls back to SDKUtils' current Activity when init has not stored one.
        if (mActivity != null) return mActivity;
        return SDKUtils.getCurActivity();
    }

    /**
     * 将Activity的结果转发给Floating
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Floating.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The declaration order is the ordinal order that the status checks compare against, so
     * reordering or inserting constants changes those checks.
     */
    public enum Status {
        Default, Initialized, Logined, Logouted
    }
}
