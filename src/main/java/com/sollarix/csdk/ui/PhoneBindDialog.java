/*
 * Lets the logged-in user bind a phone number in two steps: send asks the server for a code, and
 * submit calls bind with the phone, the code and the user's token. The dialog is dismissed only by
 * a successful bind or the close button. Both reach the same dismiss listener, so the caller's
 * flow continues either way. On success the user record is changed and saved before the dialog is
 * dismissed.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.contro.ApiClient;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.psdk.task.ApiListener;

import org.json.JSONObject;

/**
 * 绑定手机：发送验证码并绑定，或直接关闭；关闭后由 listener 继续登录流程。
 * A guest account (generated password) sees the tip that binding keeps the account.
 */
public class PhoneBindDialog extends BaseDialog {

    /**
     * Kept as an Activity because the API calls and ToastUtil take it, not the dialog itself.
     */
    private final Activity activity;

    public PhoneBindDialog(Activity activity, boolean isGuest, DialogInterface.OnDismissListener listener) {
        super(activity, false);
        this.activity = activity;
        setContentView("ffunc_phone_bind");
        view("ffunc_bind_tip").setVisibility(isGuest ? View.VISIBLE : View.GONE);
        setOnDismissListener(listener);
        view("ffunc_bind_send").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked here; the number's format is left to the server's
                // answer.
                if (TextUtils.isEmpty(text("ffunc_bind_phone"))) {
                    toast("请输入手机号");
                    return;
                }
                ApiClient.sendVCode(PhoneBindDialog.this.activity, 2, 86, text("ffunc_bind_phone"), new ApiListener() {
                    @Override
                    public void onResponse(JSONObject data) {
                        toast("验证码已发送");
                    }

                    @Override
                    public void onFailed(int code, String msg, JSONObject data) {
                        toast(msg);
                    }
                });
            }
        });
        view("ffunc_bind_submit").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bind();
            }
        });
        view("ffunc_bind_close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void bind() {
        // Read once into a final local, so the success callback stores the number that was
        // actually sent, even if the field changes while the request is running.
        final String phone = text("ffunc_bind_phone");
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(text("ffunc_bind_code"))) {
            toast("请输入手机号和验证码");
            return;
        }
        // The user object is captured before the request and changed in place on success. For
        // example, phone 12345 is saved as "86+12345", using the same 86 passed to the bind call.
        final UserBean user = LoginController.getInstance().getCurrUser();
        ApiClient.bind(activity, user.getToken(), 86, phone, text("ffunc_bind_code"), new ApiListener() {
            @Override
            public void onResponse(JSONObject data) {
                user.setPhone("86+" + phone);
                DBHelper.getInstance().saveUser(user);
                toast("绑定成功");
                dismiss();
            }

            @Override
            public void onFailed(int code, String msg, JSONObject data) {
                toast(msg);
            }
        });
    }

    private void toast(String msg) {
        ToastUtil.showToast(activity, msg, false, true);
    }
}
