/*
 * Adds a draggable floating button to the activity's window at construction. Touches move it only
 * after the finger leaves the touch slop, and a release snaps it to the nearer side. A tap, with
 * movement under the slop, either opens customer service directly when there is no account URL, or
 * shows the side panel and hides the button until the panel's dismiss listener shows it again.
 * removeAllWindow tears it down, and after that showFloat and hideFloat do nothing.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.sollarix.utils.ResourceHelper;

/**
 * 普通浮球：可拖动，松手贴边；点击打开账号页面板，面板关闭后浮球重新显示。
 */
public class FloatView extends AFloatView {

    private final String accountUrl;
    private final SideFragment sideFragment = new SideFragment();

    public FloatView(Activity activity, String accountUrl, String customerUrl) {
        this.mActivity = activity;
        this.accountUrl = accountUrl;
        this.mCustomerUrl = customerUrl;
        initFloatWindowManage();
        mParentView = LayoutInflater.from(mActivity).inflate(ResourceHelper.getIdByName(mActivity, "layout", "ffunc_float_view2"), null);
        // The window is added right away, so constructing a FloatView shows the button.
        wManager.addView(mParentView, wmParams);
        mParentView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "game_float_iv2")).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onFloatTouch(event);
                return true;
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("accountUrl", accountUrl);
        bundle.putString("customerUrl", customerUrl);
        sideFragment.setArguments(bundle);
        // This is the only path that makes the button visible again after a tap hides it.
        sideFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showFloat();
            }
        });
    }

    private void onFloatTouch(MotionEvent event) {
        // The slop is the threshold between a tap and a drag.
        int touchSlop = ViewConfiguration.get(mActivity).getScaledWindowTouchSlop();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xDownInScreen = xInScreen = event.getRawX();
                yDownInScreen = yInScreen = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // movedX and movedY are the change since the previous event, not since the finger
                // went down.
                movedX = event.getRawX() - xInScreen;
                movedY = event.getRawY() - yInScreen;
                xInScreen = event.getRawX();
                yInScreen = event.getRawY();
                // The window follows only once the finger is a slop away from the down point. With
                // a slop of 8 and a down x of 100, a move to 105 is not applied. A following move
                // to 110 shifts the window by 5.
                if (Math.abs(xInScreen - xDownInScreen) >= touchSlop || Math.abs(yInScreen - yDownInScreen) >= touchSlop) {
                    wmParams.x = (int) (wmParams.x + movedX);
                    wmParams.y = (int) (wmParams.y + movedY);
                    wManager.updateViewLayout(mParentView, wmParams);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release within the slop of the down point on both axes counts as a tap.
                if (Math.abs(event.getRawX() - xDownInScreen) < touchSlop && Math.abs(event.getRawY() - yDownInScreen) < touchSlop) {
                    // directContact returns true when accountUrl is empty. In that case it has
                    // already opened customer service, so no panel is shown.
                    if (!directContact(accountUrl)) {
                        // The account URL is used as the fragment's tag.
                        sideFragment.show(mActivity.getFragmentManager(), accountUrl);
                        hideFloat();
                    }
                } else {
                    // The release point picks the side. With a width of 1080, a raw x of 500 is
                    // left of 540, giving x = 0. A raw x of 700 gives x = 1081.
                    mHintLocation = event.getRawX() < screenWidth / 2f ? 1 : 2;
                    wmParams.x = mHintLocation == 1 ? 0 : screenWidth + 1;
                    wManager.updateViewLayout(mParentView, wmParams);
                }
                break;
        }
    }

    @Override
    public void showFloat() {
        if (mParentView != null) mParentView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideFloat() {
        if (mParentView != null) mParentView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void removeAllWindow() {
        // If the activity is finishing or destroyed, this returns without removing anything, and
        // mParentView stays set.
        if (mParentView == null || mActivity.isFinishing() || mActivity.isDestroyed()) return;
        if (sideFragment.isShow()) sideFragment.dismissAllowingStateLoss();
        wManager.removeViewImmediate(mParentView);
        // Cleared so that showFloat and hideFloat become no-ops.
        mParentView = null;
    }
}
