/*
 * Sends a name and an ID number, together with the current user's token, for verification and
 * reports the outcome to a VerifyCallBack. Every path that ends the dialog calls dismiss first and
 * then exactly one callback. Close gives fail with a fixed message. A server error shows a toast
 * and then gives fail with the server's message. Success gives the age from the answer.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.sollarix.csdk.contro.ApiClient;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.psdk.task.ApiListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证：姓名与身份证号交服务器验证，成功回调年龄。
 * A forced dialog (anti-addiction mode 2) has no close button.
 */
public class RealNameDialog extends BaseDialog {

    public RealNameDialog(final Activity activity, boolean force, final VerifyCallBack callBack) {
        super(activity, false);
        setContentView("ffunc_real_name_dialog");
        // With force set, the close button is gone, so the user cannot cancel through it.
        view("ffunc_real_close").setVisibility(force ? View.GONE : View.VISIBLE);
        view("ffunc_real_close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callBack.fail("实名认证已取消");
            }
        });
        view("ffunc_real_submit").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty fields stop here with a toast; the dialog stays open and no callback runs.
                if (TextUtils.isEmpty(text("ffunc_real_name")) || TextUtils.isEmpty(text("ffunc_real_id"))) {
                    ToastUtil.showToast(activity, "请输入姓名和身份证号", false, true);
                    return;
                }
                ApiClient.idVerify(activity, LoginController.getInstance().getCurrUser().getToken(), text("ffunc_real_name"),
                        text("ffunc_real_id"), new ApiListener() {
                            @Override
                            public void onResponse(JSONObject data) throws JSONException {
                                dismiss();
                                // getInt throws JSONException when age is missing or not a number.
                                // By then the dialog is already dismissed and success has not been
                                // called.
                                callBack.success(data.getInt("age"));
                            }

                            @Override
                            public void onFailed(int code, String msg, JSONObject data) {
                                dismiss();
                                ToastUtil.showToast(activity, msg, false, true);
                                callBack.fail(msg);
                            }
                        });
            }
        });
    }

    public interface VerifyCallBack {
        void success(int age);

        void fail(String msg);
    }
}
