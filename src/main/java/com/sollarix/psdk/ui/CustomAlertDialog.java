/*
 * Wraps a platform AlertDialog.Builder so callers can chain a message and two buttons, then call
 * create. The dialog ignores the back key and touches outside it, so the user must pick a button.
 */
package com.sollarix.psdk.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示框：消息与确定、取消按钮，不可取消。
 */
public class CustomAlertDialog {

    public static class Builder {
        private final AlertDialog.Builder builder;

        public Builder(Context context) {
            // setCancelable(false) is applied here rather than in create(), so every dialog built
            // from this Builder inherits it.
            builder = new AlertDialog.Builder(context).setCancelable(false);
        }

        public Builder setMsg(String msg) {
            builder.setMessage(msg);
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public AlertDialog create() {
            return builder.create();
        }
    }
}
