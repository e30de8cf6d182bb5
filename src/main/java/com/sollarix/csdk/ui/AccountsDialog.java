/*
 * Lists the accounts saved on this device, read from DBHelper newest first, as one button each. A
 * tap logs in with that account's saved token. The other-account button closes this dialog and
 * opens the main login dialog.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sollarix.csdk.bean.UserBean;
import com.sollarix.csdk.contro.ApiClient;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.LoginController;

/**
 * 账号列表：选择本机登录过的账号以其 token 登录，或切换到其他账号（主登录框）。
 */
public class AccountsDialog extends BaseDialog {

    public AccountsDialog(final Activity activity) {
        // The dialog is not cancelable, so the user must pick an account or choose another one.
        super(activity, false);
        setContentView("ffunc_accounts_dialog");
        LinearLayout list = view("ffunc_accounts_list");
        // The list is read once, when the dialog is built. Accounts saved later do not appear
        // until a new dialog is made.
        for (final UserBean user : DBHelper.getInstance().getUsers()) {
            Button item = new Button(activity);
            item.setText(user.getUName());
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing this dialog lets LoginController's listener act on it when the token
                    // login returns.
                    ApiClient.token(activity, user.getToken(), LoginController.getInstance().loginListener(activity, AccountsDialog.this));
                }
            });
            list.addView(item);
        }
        view("ffunc_accounts_other").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss also removes the dialog from LoginController's tracked list before the
                // next dialog opens.
                dismiss();
                new MainLoginDialog(activity, false, false).show();
            }
        });
    }
}
