/*
 * Shows a draggable floating button in a window added through the inherited window manager,
 * together with a message-count bubble and a side panel fragment. Touches on the GIF icon pass
 * through floatEventDown, floatEventMove and floatEventUp. A release within the window touch slop
 * counts as a tap: unless directContact(sideUrl) returns true, it opens the panel via showPop and
 * hides the button. A longer drag snaps the button to the left or right edge and lays the bubble
 * out again for that side. The panel's dismiss listener calls showFloat, pairing with hideFloat
 * through the isHided flag, and removeAllWindow cancels the bubble animation and detaches the
 * window, nulling the view fields.
 */
package com.sollarix.csdk.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.bean.RoleBean;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;

public class FloatSideView extends AFloatView {

    public static final String TAG = AFloatView.class.getSimpleName();
    private TextView aBubble;
    private GifImageView gifView;
    /**
     * True while the button is INVISIBLE; showFloat and hideFloat flip it only when the state
     * really changes, so repeated calls do nothing.
     */
    private boolean isHided = false;
    private SideFragment sideFragment;
    private String accountUrl;
    private String sideUrl;
    /**
     * Last URL handed to the panel, rebuilt on every showPop or showPopByWin call.
     */
    private String tempUrl;
    /**
     * Kept so the next showBubble call or removeAllWindow can cancel the endlessly repeating
     * animation.
     */
    private AnimatorSet bubbleAnim;

    public FloatSideView(Activity mActivity, String accountUrl, String mCustomerUrl, String sideUrl) {
        this.mActivity = mActivity;
        this.accountUrl = accountUrl;
        this.mCustomerUrl = mCustomerUrl;
        this.sideUrl = sideUrl;
        // Order matters: initFloatWindowManage must prepare wManager and wmParams before initFloat
        // adds the view with them, and initPop runs last so sideFragment exists before any tap.
        initFloatWindowManage();
        initFloat();
        initPop();
    }

    private void initFloat() {
        // 得到悬浮窗的布局并加入布局参数
        mParentView = LayoutInflater.from(mActivity).inflate(ResourceHelper.getIdByName(mActivity, "layout", "ffunc_side_float_view"), null);
        gifView = (GifImageView) mParentView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "game_float_wv"));
        // 添加悬浮窗的视图
        wManager.addView(mParentView, wmParams);

        // 点击事件
        gifView.setOnTouchListener(new View.OnTouchListener() {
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
        // Any press hides the bubble; it comes back after a drag ends or when createBubble gets a
        // new count.
        if (aBubble != null) {
            aBubble.setVisibility(View.GONE);
        }
        xDownInScreen = event.getRawX();
        yDownInScreen = event.getRawY();
        // Seeds the last-position pair so the first ACTION_MOVE delta is measured from the press
        // point.
        xInScreen = xDownInScreen;
        yInScreen = yDownInScreen;
    }

    private void floatEventMove(MotionEvent event) {
        // Here movedX and movedY are deltas since the previous event, not since the press.
        movedX = event.getRawX() - xInScreen;
        movedY = event.getRawY() - yInScreen;
        xInScreen = event.getRawX();
        yInScreen = event.getRawY();

        ViewConfiguration conf = ViewConfiguration.get(mActivity);
        int touchSlop = conf.getScaledWindowTouchSlop();

        // The window follows only once total travel from the press reaches the slop, and deltas
        // seen before that are not applied: with slop 16 and a press at x=100, moves to 110 then
        // 120 shift the window by 0 then 10 px.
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
            // Lays the bubble out for the new side; returns at once if the bubble was never looked
            // up or was dropped by a panel opening.
            showBubble();
        }

    }

    @Override
    public void showFloat() {
        if (mParentView != null && isHided) {
            mParentView.setVisibility(View.VISIBLE);
            wManager.updateViewLayout(mParentView, wmParams);
            isHided = !isHided;
        }
    }

    @Override
    public void hideFloat() {
        if (mParentView != null && !isHided) {
            // INVISIBLE keeps the window at its position, so showFloat restores it in the same
            // place.
            mParentView.setVisibility(View.INVISIBLE);
            wManager.updateViewLayout(mParentView, wmParams);
            isHided = !isHided;
        }
    }

    /**
     * The bubble view is looked up lazily because showPop drops the reference. It is animated only
     * when the button is visible and the bubble is not already showing. Each showBubble call
     * replaces the previous animator.
     */
    public void createBubble(int msgNum) {
        // After removeAllWindow the parent view is null, so counts arriving then are ignored.
        if (mParentView == null) return;
        if (aBubble == null) {
            aBubble = (TextView) mParentView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_bubble"));
        }
        aBubble.setText(String.valueOf(msgNum));
        if (mParentView.getVisibility() == View.VISIBLE && aBubble.getVisibility() != View.VISIBLE) {
            showBubble();
        }
    }

    private void showBubble() {
        if (aBubble == null) return;
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(SDKUtils.dip2px(mActivity, 48), SDKUtils.dip2px(mActivity, 48));
        RelativeLayout.LayoutParams bubbleParams = new RelativeLayout.LayoutParams(SDKUtils.dip2px(mActivity, 10), SDKUtils.dip2px(mActivity, 10));
        // Side 1: icon at the start, bubble in the top-right with its pivot at its bottom-left
        // corner (0, 10 dp on a 10 dp bubble). Side 2 mirrors it: icon at the end, bubble in the
        // default top-left slot, pivot at its bottom-right corner. Any other value leaves both
        // views with unruled params and the bubble background unchanged.
        switch (mHintLocation) {
            case 1:
                iconParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                iconParams.topMargin = SDKUtils.dip2px(mActivity, 6);
                aBubble.setBackgroundResource(ResourceHelper.getIdByName(mActivity, "drawable", "ffunc_bubble_right"));

                bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                bubbleParams.topMargin = SDKUtils.dip2px(mActivity, 3);
                bubbleParams.rightMargin = SDKUtils.dip2px(mActivity, 3);
                aBubble.setPivotX(0f);
                aBubble.setPivotY(SDKUtils.dip2px(mActivity, 10));
                break;
            case 2:
                iconParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                iconParams.topMargin = SDKUtils.dip2px(mActivity, 6);
                aBubble.setBackgroundResource(ResourceHelper.getIdByName(mActivity, "drawable", "ffunc_bubble_left"));

                bubbleParams.topMargin = SDKUtils.dip2px(mActivity, 3);
                bubbleParams.leftMargin = SDKUtils.dip2px(mActivity, 3);
                aBubble.setPivotX(SDKUtils.dip2px(mActivity, 10));
                aBubble.setPivotY(SDKUtils.dip2px(mActivity, 10));
                break;
        }
        gifView.setLayoutParams(iconParams);
        aBubble.setLayoutParams(bubbleParams);
        aBubble.setVisibility(View.VISIBLE);

        // This loops until the next showBubble or removeAllWindow cancels it: 0.8 to 1.2 scale and
        // -15 to 15 degrees every 800 ms, then reversed.
        if (bubbleAnim != null) {
            bubbleAnim.cancel();
        }
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(aBubble, "scaleX", 0.8f, 1f, 1.2f);
        scaleX.setRepeatCount(ValueAnimator.INFINITE);
        scaleX.setRepeatMode(ValueAnimator.REVERSE);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(aBubble, "scaleY", 0.8f, 1f, 1.2f);
        scaleY.setRepeatCount(ValueAnimator.INFINITE);
        scaleY.setRepeatMode(ValueAnimator.REVERSE);
        ObjectAnimator rotation = ObjectAnimator.ofFloat(aBubble, "rotation", -15f, 0f, 15f);
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.setRepeatMode(ValueAnimator.REVERSE);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY, rotation);
        set.setDuration(800);
        set.start();
        bubbleAnim = set;
    }

    @Override
    public void removeAllWindow() {
        // When the activity is finishing or destroyed nothing is removed and the fields stay set.
        if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) return;
        // Fragment and window operations are posted to the UI thread, where view changes must
        // happen.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sideFragment != null && sideFragment.isShow()) {
                    // The state-loss-allowing variant avoids the exception FragmentManager throws
                    // when dismissing after the activity state is saved.
                    sideFragment.dismissAllowingStateLoss();
                }
                if (bubbleAnim != null) {
                    bubbleAnim.cancel();
                }
                wManager.removeViewImmediate(mParentView);
                // With these null, showFloat, hideFloat and createBubble do nothing afterwards.
                mParentView = null;
                gifView = null;
            }
        });
    }

    private void initPop() {
        // One fragment is built once and reused for every opening; its Bundle carries only the
        // account and customer URLs, while the panel URL goes in through each show call.
        sideFragment = new SideFragment();
        Bundle bundle = new Bundle();
        bundle.putString("accountUrl", accountUrl);
        bundle.putString("customerUrl", mCustomerUrl);
        sideFragment.setArguments(bundle);
        sideFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Brings the button back when the panel closes, undoing the hideFloat done on a
                // tap.
                showFloat();
            }
        });
    }

    private void showPop() {
        RoleBean roleBean = FunSDK.getInstance().getRoleBean();
        tempUrl = sideUrl;
        if (roleBean != null) {
            // Parameters are joined with '&', so sideUrl is expected to carry a query already:
            // role 7 on server 3 yields sideUrl + "&happy=1&roleId=7&serverId=3".
            tempUrl = sideUrl + "&happy=1&roleId=" + roleBean.getRoleId() + "&serverId=" + roleBean.getServerId();
        }
        SDKLogger.d(TAG, "webUrl: " + tempUrl);
        sideFragment.show(mActivity.getFragmentManager(), tempUrl);
        if (mParentView != null && aBubble != null) {
            aBubble.setVisibility(View.GONE);
            // Dropping the reference makes the next createBubble look the view up again.
            aBubble = null;
        }
    }

    public void showPopByWin(String url) {
        // An empty url opens sideUrl; one not starting with "http" (e.g. "&page=2") is appended to
        // sideUrl; anything starting with "http", including "https", is used as is.
        if (TextUtils.isEmpty(url) || !url.startsWith("http"))
            tempUrl = TextUtils.isEmpty(url) ? sideUrl : sideUrl + url;
        else
            tempUrl = url;
        RoleBean roleBean = FunSDK.getInstance().getRoleBean();
        // Role parameters are added once only: a URL already containing "&roleId=" is left alone.
        if (roleBean != null && !tempUrl.contains("&roleId=")) {
            tempUrl = tempUrl + "&happy=1&roleId=" + roleBean.getRoleId() + "&serverId=" + roleBean.getServerId();
        }
        SDKLogger.d(TAG, "webUrl: " + tempUrl);
        // Unlike a tap, this path does not hide the button, so the dismiss listener's showFloat
        // changes nothing unless the button was already hidden.
        sideFragment.show(mActivity.getFragmentManager(), tempUrl);
        if (mParentView != null && aBubble != null) {
            aBubble.setVisibility(View.GONE);
            aBubble = null;
        }
    }

}
