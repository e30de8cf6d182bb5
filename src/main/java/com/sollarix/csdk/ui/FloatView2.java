/*
 * Shows a draggable floating icon in a window added through the inherited window manager, with an
 * optional red dot and a side panel fragment, and tucks the icon half toward its edge once it sits
 * idle. A press restores the icon and its background and cancels the two-second mOutTimer; a drag
 * moves the window past the touch slop; a release either snaps it to the nearer side or, as a tap,
 * opens the panel unless directContact(sideUrl) returns true. Each path that leaves the icon shown
 * restarts mOutTimer, whose onFinish slides and fades the icon. hideFloat cancels the timer, and
 * the panel's dismiss listener calls showFloat, which restarts it.
 */
package com.sollarix.csdk.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.bean.RoleBean;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;

public class FloatView2 extends AFloatView {

    private static final String TAG = FloatView2.class.getSimpleName();

    private ImageView floatIV;
    private View redPoint;
    /**
     * True while the window is INVISIBLE; it guards showFloat and hideFloat so each acts only on a
     * real change.
     */
    private boolean isHided = false;
    private SideFragment sideFragment;
    private String accountUrl;
    private String sideUrl;
    private String tempUrl;

    public FloatView2(Activity mActivity, String accountUrl, String mCustomerUrl, String sideUrl) {
        this.mActivity = mActivity;
        this.accountUrl = accountUrl;
        this.mCustomerUrl = mCustomerUrl;
        this.sideUrl = sideUrl;
        initFloatWindowManage();
        initFloat();
        // initTimer must run before any touch or showFloat, since those call mOutTimer without a
        // null check; it also starts the first countdown.
        initTimer();
        initPop();
    }

    private void initFloat() {
        // 得到悬浮窗的布局并加入布局参数
        mParentView = LayoutInflater.from(mActivity).inflate(ResourceHelper.getIdByName(mActivity, "layout", "ffunc_float_view2"), null);
        floatIV = (ImageView) mParentView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "game_float_iv2"));
        // 添加悬浮窗的视图
        wManager.addView(mParentView, wmParams);

        // 点击事件
        floatIV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        floatEventDown(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        floatEventMove(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        floatEventUp(event);
                        break;
                }
                // 强制结束该事件
                return true;
            }
        });
    }

    private void floatEventDown(MotionEvent event) {
        // Clearing the animation undoes the filled-after slide and fade from the timer, putting
        // the icon back in full view.
        floatIV.clearAnimation();
        // Restores the background that onFinish removed.
        mParentView.setBackgroundResource(ResourceHelper.getIdByName(mActivity, "drawable", "ffunc_bg_float"));
        if (redPoint != null) {
            redPoint.setVisibility(View.GONE);
        }
        wManager.updateViewLayout(mParentView, wmParams);

        // Stops a pending tuck so the icon does not slide away while held.
        mOutTimer.cancel();

        xDownInScreen = event.getRawX();
        yDownInScreen = event.getRawY();
        xInScreen = xDownInScreen;
        yInScreen = yDownInScreen;
    }

    private void floatEventMove(MotionEvent event) {
        movedX = event.getRawX() - xInScreen;
        movedY = event.getRawY() - yInScreen;
        xInScreen = event.getRawX();
        yInScreen = event.getRawY();

        ViewConfiguration conf = ViewConfiguration.get(mActivity);
        int touchSlop = conf.getScaledWindowTouchSlop();

        // As in the move handler of the side view: no window movement until total travel from the
        // press reaches the slop.
        if (Math.abs(xInScreen - xDownInScreen) >= touchSlop || Math.abs(yInScreen - yDownInScreen) >= touchSlop) {
            wmParams.x = (int) (wmParams.x + movedX);
            wmParams.y = (int) (wmParams.y + movedY);
            wManager.updateViewLayout(mParentView, wmParams);
        }
    }

    private void floatEventUp(MotionEvent event) {
        // Recomputed as total travel from the press, overwriting the per-move deltas.
        movedX = event.getRawX() - xDownInScreen;
        movedY = event.getRawY() - yDownInScreen;

        ViewConfiguration conf = ViewConfiguration.get(mActivity);
        int touchSlop = conf.getScaledWindowTouchSlop();

        if (Math.abs(movedX) < touchSlop && Math.abs(movedY) < touchSlop) {
            // 移动的距离如果小于touchSlop
            // 则认为该次事件是一次点击事件
            if (!directContact(sideUrl)) {
                showPop();
                hideFloat();
            } else {
                mOutTimer.start();
            }
        } else {
            // 否则是一次移动事件
            //将浮动窗口移到边界位置
            if ((int) event.getRawX() < screenWidth / 2) {
                wmParams.x = 0;
                mHintLocation = 1;
            } else {
                wmParams.x = screenWidth + 1;
                mHintLocation = 2;
            }
            wManager.updateViewLayout(mParentView, wmParams);
            // Restarting after the snap tucks the icon two seconds after the drag ends.
            mOutTimer.start();
        }
        
    }

    private void initPop() {
        sideFragment = new SideFragment();
        Bundle bundle = new Bundle();
        bundle.putString("accountUrl", accountUrl);
        bundle.putString("customerUrl", mCustomerUrl);
        sideFragment.setArguments(bundle);
        sideFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showFloat();
            }
        });
    }

    private void showPop() {
        RoleBean roleBean = FunSDK.getInstance().getRoleBean();
        tempUrl = sideUrl;
        if (roleBean != null) {
            tempUrl = sideUrl + "&happy=1&roleId=" + roleBean.getRoleId() + "&serverId=" + roleBean.getServerId();
        }
        SDKLogger.d(TAG, "webUrl: " + tempUrl);
        sideFragment.show(mActivity.getFragmentManager(), tempUrl);
        if (mParentView != null && redPoint != null) {
            // Only the reference is dropped so the next createRedPoint finds the view again; the
            // dot's visibility is not changed here.
            redPoint = null;
        }
    }

    private void initTimer() {
        // Counts 2000 ms with ticks every 1000 ms that are ignored; only onFinish does work.
        mOutTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                // Skips the tuck when the activity is finishing or the icon reference is gone.
                if (mActivity.isFinishing() || floatIV == null) return;
                mParentView.setBackground(null);
                int width = floatIV.getWidth();
                AnimationSet as = new AnimationSet(true);
                TranslateAnimation ta;
                // Slides half the icon width toward its edge: a 48 px icon on side 1 moves to -24
                // px, on any other side to +24 px, and integer division turns a 49 px width into
                // 24.
                if (mHintLocation == 1) ta = new TranslateAnimation(0, -width/2, 0, 0);
                else ta = new TranslateAnimation(0, width/2, 0, 0);
                // With fillAfter set, the icon stays half transparent and offset until
                // floatEventDown clears the animation.
                AlphaAnimation aa = new AlphaAnimation(1, 0.5f);
                as.addAnimation(ta);
                as.addAnimation(aa);
                as.setInterpolator(new LinearInterpolator());
                as.setDuration(500);
                as.setFillAfter(true);
                floatIV.startAnimation(as);
            }
        };
        mOutTimer.start();
    }

    @Override
    public void showFloat() {
        if (mParentView != null && isHided) {
            // Showing again restarts the idle countdown; hideFloat cancels it so no tuck runs on a
            // hidden icon.
            mOutTimer.start();
            mParentView.setVisibility(View.VISIBLE);
            wManager.updateViewLayout(mParentView, wmParams);
            isHided = !isHided;
        }
    }

    @Override
    public void hideFloat() {
        if (mParentView != null && !isHided) {
            mOutTimer.cancel();
            mParentView.setVisibility(View.INVISIBLE);
            wManager.updateViewLayout(mParentView, wmParams);
            isHided = !isHided;
        }
    }

    public void createRedPoint() {
        if (mParentView == null) return;
        // Looked up on every call, because showPop and showPopByWin drop the reference.
        redPoint = mParentView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_red_point2"));
        showRedPoint();
    }

    private void showRedPoint() {
        if (redPoint == null) return;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(SDKUtils.dip2px(mActivity, 10), SDKUtils.dip2px(mActivity, 10));
        // Side 1 places the dot 20 dp from the left, side 2 aligns it 20 dp from the right, both 8
        // dp from the top; any other value leaves it top-left without margins.
        switch (mHintLocation) {
            case 1:
                layoutParams.topMargin = SDKUtils.dip2px(mActivity, 8);
                layoutParams.leftMargin = SDKUtils.dip2px(mActivity, 20);
                break;
            case 2:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                layoutParams.topMargin = SDKUtils.dip2px(mActivity, 8);
                layoutParams.rightMargin = SDKUtils.dip2px(mActivity, 20);
                break;
        }
        redPoint.setLayoutParams(layoutParams);
        redPoint.setBackgroundResource(ResourceHelper.getIdByName(mActivity, "drawable", "ffunc_red_point"));
        redPoint.setVisibility(View.VISIBLE);
    }

    public void showPopByWin(String url) {
        // An empty url opens sideUrl, a url not starting with "http" is appended to sideUrl, and
        // one starting with "http" is used as is; role parameters are then added unless "&roleId="
        // is already present.
        if (TextUtils.isEmpty(url) || !url.startsWith("http"))
            tempUrl = TextUtils.isEmpty(url) ? sideUrl : sideUrl + url;
        else
            tempUrl = url;
        RoleBean roleBean = FunSDK.getInstance().getRoleBean();
        if (roleBean != null && !tempUrl.contains("&roleId=")) {
            tempUrl = tempUrl + "&happy=1&roleId=" + roleBean.getRoleId() + "&serverId=" + roleBean.getServerId();
        }
        SDKLogger.d(TAG, "webUrl: " + tempUrl);
        sideFragment.show(mActivity.getFragmentManager(), tempUrl);
        if (mParentView != null && redPoint != null) {
            redPoint.setVisibility(View.GONE);
            redPoint = null;
        }
    }

    @Override
    public void removeAllWindow() {
        // The timer is cancelled before the activity check, so it stops even when the window is
        // left in place for a finishing activity.
        mOutTimer.cancel();
        if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mParentView is not nulled here, so showFloat and hideFloat still pass their null
                // checks afterwards.
                wManager.removeViewImmediate(mParentView);
            }
        });
    }
    
}
