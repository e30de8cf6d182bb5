/*
 * Builds a message dialog with up to two buttons. The constructor fills the text and passes each
 * button to bind, which either hides it or wraps its listener. The wrapper reads canDismiss at
 * click time, so calling setCanDismiss after construction still affects both buttons.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A message with one or two buttons; a null text hides its button. A click runs its listener and
 * then closes the dialog, unless setCanDismiss(false).
 */
public class NormalDialog extends BaseDialog {

    private boolean canDismiss = true;

    public NormalDialog(Context context, String msg, String leftText, View.OnClickListener leftClick,
                        String rightText, View.OnClickListener rightClick) {
        super(context, true);
        setContentView("ffunc_normal_dialog");
        ((TextView) view("ffunc_dialog_msg")).setText(msg);
        bind((Button) view("ffunc_dialog_left"), leftText, leftClick);
        bind((Button) view("ffunc_dialog_right"), rightText, rightClick);
    }

    /**
     * The caller's listener runs before dismiss, so it sees the dialog still showing. Non-null
     * text with a null listener gives a button that only closes the dialog, and only when
     * canDismiss is true.
     */
    private void bind(Button button, String text, final View.OnClickListener click) {
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (click != null) click.onClick(v);
                if (canDismiss) dismiss();
            }
        });
    }

    public void setCanDismiss(boolean canDismiss) {
        this.canDismiss = canDismiss;
    }
}
