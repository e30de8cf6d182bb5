package com.sollarix.csdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.sollarix.csdk.contro.LoginController;
import com.sollarix.utils.ResourceHelper;

/**
 * Base of the SDK dialogs, tracked by LoginController while shown. Used alone it is the progress
 * dialog of a request.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, boolean cancelable) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(cancelable);
        if (getClass() == BaseDialog.class) {
            setContentView(new ProgressBar(context));
        }
    }

    protected void setContentView(String layout) {
        setContentView(ResourceHelper.getIdByName(getContext(), "layout", layout));
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(String id) {
        return (T) findViewById(ResourceHelper.getIdByName(getContext(), "id", id));
    }

    protected String text(String id) {
        return ((android.widget.TextView) view(id)).getText().toString().trim();
    }

    @Override
    public void show() {
        LoginController.getInstance().getDialogs().add(this);
        super.show();
    }

    @Override
    public void dismiss() {
        LoginController.getInstance().getDialogs().remove(this);
        super.dismiss();
    }

    /**
     * Dismisses without leaving LoginController's list, for callers that iterate over it.
     */
    public void dismissNotRemove() {
        super.dismiss();
    }
}
