/*
 * The main login dialog. It reads its area codes from the saved areas JSON, defaulting to 86, and
 * shows the guest button only when LoginController reports visitor mode. Password and SMS logins
 * go through ApiClient with LoginController's listener bound to this dialog. Guest login goes to
 * LoginController, and sending a code only toasts the outcome. Each button first checks that its
 * fields are filled and toasts the first empty one.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.contro.ApiClient;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主登录框：账号密码登录、手机验证码登录（区号来自初始化保存的 areas），游客模式开启时可游客登录。
 * With fillLastUser the account field starts with the last user's name.
 */
public class MainLoginDialog extends BaseDialog {

    private final Activity activity;
    private final List<Integer> areas = new ArrayList<>();

    public MainLoginDialog(Context context, boolean cancelable, boolean fillLastUser) {
        super(context, cancelable);
        // The context must be an Activity, or this cast throws.
        this.activity = (Activity) context;
        setContentView("ffunc_main_login");
        // The current user's name is filled in only when fillLastUser is set and such a user
        // exists.
        UserBean last = LoginController.getInstance().getCurrUser();
        if (fillLastUser && last != null) {
            ((EditText) view("ffunc_login_account")).setText(last.getUName());
        }
        try {
            // A missing preference reads as an empty string, which fails to parse. Codes read
            // before a parse error are kept.
            JSONArray ja = new JSONArray(SDKUtils.getSP(context, "areas", ""));
            for (int i = 0; i < ja.length(); i++) areas.add(ja.getInt(i));
        } catch (Exception ignored) {
        }
        // The default applies only when nothing was parsed.
        if (areas.isEmpty()) areas.add(86);
        List<String> labels = new ArrayList<>();
        // Labels follow the order of areas, so a spinner position indexes straight into areas. For
        // example, [86, 852] gives "+86" and "+852".
        for (int area : areas) labels.add("+" + area);
        ((Spinner) view("ffunc_login_area")).setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels));
        view("ffunc_login_guest").setVisibility(LoginController.getInstance().isVisitorOn() ? View.VISIBLE : View.GONE);
        initClicks();
    }

    private void initClicks() {
        view("ffunc_login_pwd_btn").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The || stops at the first empty field, so only one hint is toasted. text()
                // trims, so a field with only spaces counts as empty.
                if (empty(text("ffunc_login_account"), "请输入账号") || empty(text("ffunc_login_password"), "请输入密码")) return;
                ApiClient.login(activity, text("ffunc_login_account"), text("ffunc_login_password"),
                        LoginController.getInstance().loginListener(activity, MainLoginDialog.this));
            }
        });
        view("ffunc_login_send").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (empty(text("ffunc_login_phone"), "请输入手机号")) return;
                // The SMS code request passes type 1 with the chosen area and phone number. Its
                // result only shows a toast.
                ApiClient.sendVCode(activity, 1, area(), text("ffunc_login_phone"), new ApiListener() {
                    @Override
                    public void onResponse(JSONObject data) {
                        ToastUtil.showToast(activity, "验证码已发送", false, true);
                    }

                    @Override
                    public void onFailed(int code, String msg, JSONObject data) {
                        ToastUtil.showToast(activity, msg, false, true);
                    }
                });
            }
        });
        view("ffunc_login_code_btn").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (empty(text("ffunc_login_phone"), "请输入手机号") || empty(text("ffunc_login_code"), "请输入验证码")) return;
                ApiClient.smsLogin(activity, area(), text("ffunc_login_phone"), text("ffunc_login_code"),
                        LoginController.getInstance().loginListener(activity, MainLoginDialog.this));
            }
        });
        view("ffunc_login_guest").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LoginController runs the guest login with this dialog.
                LoginController.getInstance().guestLogin(activity, MainLoginDialog.this);
            }
        });
    }

    /**
     * Maps the spinner's selected position back to the numeric code, for example position 1 of
     * [86, 852] gives 852.
     */
    private int area() {
        return areas.get(((Spinner) view("ffunc_login_area")).getSelectedItemPosition());
    }

    /**
     * Returns true and toasts the tip when the value is empty, so callers can stop early.
     */
    private boolean empty(String value, String tip) {
        if (!TextUtils.isEmpty(value)) return false;
        ToastUtil.showToast(activity, tip, false, true);
        return true;
    }
}
