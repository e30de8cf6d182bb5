/*
 * Drives login by choosing between guest login, one-key third-party login, token re-login and the
 * saved-accounts dialog; each path's server answer ends in loginSuccess. loginSuccess merges the
 * answer into the stored UserBean and then runs a fixed chain: optional phone binding, then
 * optional real-name verification, then loginCompleted. loginCompleted sets the SDK status,
 * reports code 1000 with the token to the game's listener and creates the floating ball. The
 * current user and the list of open dialogs are singleton state, and destroy clears both.
 */
package com.sollarix.csdk.contro;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.ui.AccountsDialog;
import com.sollarix.csdk.ui.BaseDialog;
import com.sollarix.csdk.ui.MainLoginDialog;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.csdk.ui.PhoneBindDialog;
import com.sollarix.csdk.ui.ProtocolDialog;
import com.sollarix.csdk.ui.RealNameDialog;
import com.sollarix.csdk.ui.ToastUtil;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginController {
    /**
     * Volatile singleton, created inside the synchronized getInstance.
     */
    private static volatile LoginController mLogin;
    /**
     * Logged-in user: lazily loaded from the database's last login, replaced by loginSuccess and
     * cleared by destroy.
     */
    private UserBean currUser;
    /**
     * Dialogs tracked so removeAllDialog can close them before a new login starts; the list is
     * created lazily by getDialogs.
     */
    private List<BaseDialog> dialogs;

    /**
     * Set together by setVisitorOn. The first flag enables guest login, the second makes login()
     * use guest login when no user is stored, and the third shows ProtocolDialog before the guest
     * request.
     */
    private boolean visitorOn;
    private boolean visitorAutoLogin;
    private boolean visitorShowProtocol;

    private String protocolUrl;
    private JSONObject idVerifyReward;

    public synchronized static LoginController getInstance() {
        if (mLogin == null) {
            mLogin = new LoginController();
        }
        return mLogin;
    }


    /**
     * Returns null when no user was ever saved; login() treats that as a first login.
     */
    public UserBean getCurrUser() {
        if (currUser == null) {
            currUser = DBHelper.getInstance().getLastLoginUser();
        }
        return currUser;
    }

    public List<BaseDialog> getDialogs() {
        if (dialogs == null) {
            dialogs = new ArrayList<>();
        }
        return dialogs;
    }

    public void setVisitorOn(boolean visitorOn, boolean autoLogin, boolean visitorShowProtocol) {
        this.visitorOn = visitorOn;
        this.visitorAutoLogin = autoLogin;
        this.visitorShowProtocol = visitorShowProtocol;
    }

    public boolean isVisitorOn() {
        return visitorOn;
    }

    public String getProtocolUrl() {
        return protocolUrl;
    }

    public void setProtocolUrl(final String protocolUrl) {
        this.protocolUrl = protocolUrl;
    }

    public JSONObject getIdVerifyReward() {
        // Never returns null: when unset, a fresh empty object is returned and not stored.
        return idVerifyReward == null ? new JSONObject() : idVerifyReward;
    }

    public void setIdVerifyReward(final JSONObject idVerifyReward) {
        this.idVerifyReward = idVerifyReward;
    }

    /**
     * 登录接口
     */
    public void login(final Activity activity) {
        // Closes leftover dialogs first, so a new flow starts with none showing.
        removeAllDialog();
        if (getCurrUser() == null) {
            if (visitorOn && visitorAutoLogin) {
                guestLogin(activity, null);
            } else {
                ThirdLoginController.loginByOneKey(activity, null);
            }
        } else {
            // Token re-login runs only when the auto-login preference (default true) is on and the
            // SDK status is not Logouted. After an explicit logout, or with auto-login off, the
            // user picks an account from AccountsDialog.
            if (SDKUtils.getSP(activity, "isAutoLogin", true) && FunSDK.getInstance().getStatus().ordinal() != FunSDK.Status.Logouted.ordinal()) {
                ApiClient.token(activity, currUser.getToken(), new ApiListener() {
                    @Override
                    public void onResponse(JSONObject response) throws JSONException {
                        loginSuccess(activity, response);
                    }

                    @Override
                    public void onFailed(int code, String msg, JSONObject response) {
                        // A rejected stored token sends the user to the main login dialog to log
                        // in by hand.
                        new MainLoginDialog(activity, false, true).show();
                        showLoginFailedTips(activity, msg, response.optString("popupMsg"), response.optString("customerURL"));
                    }
                });
            } else {
                new AccountsDialog(activity).show();
            }
        }
    }

    /**
     * dialog is the login dialog that started the request, or null. Success dismisses it; on
     * failure with no dialog, the main login dialog is shown so the user has a way to retry.
     * context must be an Activity, because it is cast for loginSuccess.
     */
    public void guestLogin(final Context context, final BaseDialog dialog) {
        // With the protocol flag set, the request is sent only after agree; denial does nothing,
        // so login stays unfinished.
        if (visitorShowProtocol) {
            new ProtocolDialog(context, this.protocolUrl, new ProtocolDialog.ReadCallBack() {
                @Override
                public void agree() {
                    ApiClient.visitorLogin(context, new ApiListener() {
                        @Override
                        public void onResponse(JSONObject response) throws JSONException {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            loginSuccess((Activity) context, response);
                        }

                        @Override
                        public void onFailed(int code, String msg, JSONObject response) {
                            if (dialog == null) {
                                new MainLoginDialog(context, false, false).show();
                            }
                            showLoginFailedTips(context, msg, response.optString("popupMsg"), response.optString("customerURL"));
                        }
                    });
                }

                @Override
                public void denial() {

                }
            }).show();
        } else {
            ApiClient.visitorLogin(context, new ApiListener() {
                @Override
                public void onResponse(JSONObject response) throws JSONException {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    loginSuccess((Activity) context, response);
                }

                @Override
                public void onFailed(int code, String msg, JSONObject response) {
                    if (dialog == null) {
                        new MainLoginDialog(context, false, false).show();
                    }
                    showLoginFailedTips(context, msg, response.optString("popupMsg"), response.optString("customerURL"));
                }
            });
        }
    }

    /**
     * The answer of a login request made from a dialog: success closes the dialog and saves the
     * user; a failure shows the tips and, with no dialog to retry in, the main login dialog.
     */
    public ApiListener loginListener(final Activity activity, final BaseDialog dialog) {
        return new ApiListener() {
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                if (dialog != null) {
                    dialog.dismiss();
                }
                loginSuccess(activity, response);
            }

            @Override
            public void onFailed(int code, String msg, JSONObject response) {
                if (dialog == null) {
                    new MainLoginDialog(activity, false, false).show();
                }
                // The failure answer may be null; the empty fallback gives an empty customerURL,
                // so the tips fall back to a toast.
                JSONObject data = response == null ? new JSONObject() : response;
                showLoginFailedTips(activity, msg, data.optString("popupMsg"), data.optString("customerURL"));
            }
        };
    }

    //登录成功后保存用户信息
    public void loginSuccess(final Activity activity, final JSONObject response) throws JSONException {
        // An existing row for this userId is reused, so stored fields the answer lacks, such as an
        // earlier password, are kept; otherwise a new bean is built.
        currUser = DBHelper.getInstance().getUserById(response.getLong("userId"));
        if (currUser == null) {
            currUser = new UserBean();
        }
        // The getX calls throw JSONException if userId, token, userName, age or phone is missing,
        // which aborts before anything is saved.
        currUser.setUId(response.getLong("userId"));
        currUser.setToken(response.getString("token"));
        currUser.setUName(response.getString("userName"));
        // Stored in seconds, not milliseconds.
        currUser.setLastLoginTime(System.currentTimeMillis() / 1000);
        currUser.setAge(response.getInt("age"));

        String phone = response.getString("phone");
        if (!TextUtils.isEmpty(phone)) {
            // Prefixes the area code, defaulting to 86 when absent; for example phone "123"
            // becomes "86+123". An empty phone is stored as it is.
            phone = response.optInt("areaCode", 86) + "+" + phone;
        }
        currUser.setPhone(phone);

        // A non-empty password sets user type 1 and is also passed to bindPhone as its
        // isThirdParty flag. An empty one leaves the stored password and type unchanged.
        String pwd = response.optString("password");
        if (!pwd.equals("")) {
            currUser.setPwd(pwd);
            currUser.setUserType(1);
        }
        // Saved before binding and verification, so the user is stored even if those later steps
        // are never completed.
        DBHelper.getInstance().saveUser(currUser);
        bindPhone(activity, response, !pwd.equals(""));
    }

    /**
     * Without a contact URL, only errMsg is shown as a toast. With one, a dialog shows popUpMsg,
     * and its second button opens the contact dialog at that URL.
     */
    public static void showLoginFailedTips(Context context, String errMsg, String popUpMsg, final String contactUrl) {
        if (TextUtils.isEmpty(contactUrl)) {
            ToastUtil.showToast(context, errMsg, false, true);
        } else {
            new NormalDialog(context, popUpMsg, ResourceHelper.getStringById(context, "ffunc_cancel"),
                    null, ResourceHelper.getStringById(context, "ffunc_not_bind"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Floating.getInstance().getContactDialog().show(contactUrl);
                        }
                    }).show();
        }
    }

    private void bindPhone(final Activity activity, final JSONObject response, boolean isThirdParty) {
        // band == 1 asks for phone binding; verification continues once the bind dialog is
        // dismissed, however it closes.
        if (response.optInt("band") == 1) {
            new PhoneBindDialog(activity, isThirdParty, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    doVerifyUID(activity, response);
                }
            }).show();
        } else {
            doVerifyUID(activity, response);
        }
    }

    private void doVerifyUID(final Activity activity, final JSONObject response) {
        JSONObject antiAddiction = response.optJSONObject("antiAddiction");
        //age<=0，说明实名验证没有通过，且已开启实名验证，需要弹自动窗
        if (currUser.getAge() > 0 || antiAddiction == null || antiAddiction.optInt("isOpenedVerify") == 0) {
            loginCompleted(activity, response);
            return;
        }
        // antiAddicationMode 2 is passed to the dialog as its boolean flag.
        new RealNameDialog(activity, antiAddiction.optInt("antiAddicationMode") == 2,
                new RealNameDialog.VerifyCallBack() {
                    @Override
                    public void success(int age) {
                        currUser.setAge(age);
                        // Persisting the new age lets the next login skip verification.
                        DBHelper.getInstance().updateAge(currUser);
                        loginCompleted(activity, response);
                    }

                    @Override
                    public void fail(String msg) {
                        // A failed verification reports 1001 and never reaches loginCompleted, so
                        // the status is not set to Logined.
                        FunSDK.getInstance().getListener().onLogin(1001, msg);
                    }
                }).show();
    }

    private void loginCompleted(Activity activity, JSONObject response) {
        //登录成功后，对接入方进行回调
        ToastUtil.showAutoLoginToast(activity, currUser.getUName(), currUser.getPhoneNum());
        // The status is set before the callback, so the listener already sees Logined.
        FunSDK.getInstance().setStatus(FunSDK.Status.Logined);
        if (FunSDK.getInstance().getListener() != null) {
            FunSDK.getInstance().getListener().onLogin(1000, currUser.getToken());
        }
        // Without floatInfo no ball is created; a missing floatType defaults to 0, the plain ball.
        JSONObject floatInfo = response.optJSONObject("floatInfo");
        if (floatInfo != null) {
            Floating.getInstance().createFloat(activity, floatInfo.optInt("floatType", 0), floatInfo.optString("account"),
                    floatInfo.optString("customer"), floatInfo.optString("sidebar"));
        }
    }

    private void removeAllDialog() {
        // Every entry is removed from the list whether or not it is showing, so the list is empty
        // afterwards.
        Iterator<BaseDialog> iterator = getDialogs().iterator();
        while (iterator.hasNext()) {
            BaseDialog dialog = iterator.next();
            if (dialog != null && dialog.isShowing()) {
                //对话框的Context是ContextWrapper，需要取出其中的Activity判断状态
                Context ctx = ((ContextWrapper) dialog.getContext()).getBaseContext();
                if (ctx instanceof Activity) {
                    Activity activity = (Activity) ctx;
                    // Dismissal is skipped when the owning activity is finishing or destroyed; the
                    // entry is still dropped below.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        dialog.dismissNotRemove();
                    }
                } else {
                    dialog.dismissNotRemove();
                }
            }
            iterator.remove();
        }
    }

    public void destroy() {
        removeAllDialog();
        // getDialogs rebuilds the list on demand, and getCurrUser reloads the last login user from
        // the database on its next call.
        dialogs = null;
        currUser = null;
    }
}
