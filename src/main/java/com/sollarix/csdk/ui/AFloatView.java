package com.sollarix.csdk.ui;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.sollarix.csdk.contro.Floating;

/**
 * Common state of the floating buttons: a window of the game activity that the finger drags and
 * that snaps to the nearer edge (mHintLocation 1 left, 2 right).
 */
public abstract class AFloatView {

    protected Activity mActivity;
    protected String mCustomerUrl;
    protected View mParentView;
    protected WindowManager wManager;
    protected WindowManager.LayoutParams wmParams;
    protected float xDownInScreen;
    protected float yDownInScreen;
    protected float xInScreen;
    protected float yInScreen;
    protected float movedX;
    protected float movedY;
    protected int screenWidth;
    protected int mHintLocation = 1;
    protected CountDownTimer mOutTimer;

    protected void initFloatWindowManage() {
        wManager = mActivity.getWindowManager();
        screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
        wmParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.RGBA_8888);
        wmParams.gravity = Gravity.START | Gravity.TOP;
        wmParams.x = 0;
        wmParams.y = mActivity.getResources().getDisplayMetrics().heightPixels / 3;
    }

    /**
     * With no page to open, a tap goes straight to customer service. Returns whether it did.
     */
    protected boolean directContact(String url) {
        if (!TextUtils.isEmpty(url)) return false;
        Floating.getInstance().getContactDialog().show(mCustomerUrl);
        return true;
    }

    public abstract void showFloat();

    public abstract void hideFloat();

    public abstract void removeAllWindow();
}
