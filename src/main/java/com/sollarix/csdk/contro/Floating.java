/*
 * Keeps one process-wide floating ball, along with the award-polling thread and contact dialog
 * that belong to it. createFloat first tears down any previous ball and its poller, then picks a
 * view variant. showFloat, hideFloat, openFloatByUrl and queryAward do nothing until a view
 * exists. queryAward starts a ScheduledThread whose results arrive on a main-looper Handler and,
 * for the side-bar view only, become a bubble count. destroyFloat drops the view and stops the
 * poller, so calling createFloat again is how a ball is replaced.
 */
package com.sollarix.csdk.contro;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.ui.AFloatView;
import com.sollarix.csdk.ui.ContactDialog;
import com.sollarix.csdk.ui.FloatSideView;
import com.sollarix.csdk.ui.FloatView;
import com.sollarix.csdk.ui.FloatView2;
import com.sollarix.utils.SignUtils;

import java.util.Objects;

import org.json.JSONObject;

public class Floating {

    /**
     * Lazily created singleton; getInstance is synchronized so concurrent first calls share one
     * instance.
     */
    private static Floating sFloat;

    /**
     * Current ball view, null before createFloat and after destroyFloat; every method checks it
     * before use.
     */
    protected AFloatView mFloatView;

    /**
     * Poller started by queryAward; at most one is kept, because an earlier one is interrupted
     * before a new one is stored.
     */
    private ScheduledThread sThread;

    /**
     * Reused only while it is still showing, so onActivityResult reaches the dialog the user
     * actually sees.
     */
    private ContactDialog cDialog;

    public static String qiyuChatUrl = "";

    public static long qiyuCloseTime = 0;

    /**
     * 获取实例
     */
    public synchronized static Floating getInstance() {
        if (sFloat == null) {
            sFloat = new Floating();
            return sFloat;
        }
        return sFloat;

    }

    /**
     * 创建浮球，签名不符或没有侧边栏时使用普通浮球
     */
    public void createFloat(Activity activity, int type, String account, String customer, String sidebar) {
        // Removing the old windows and stopping polling first keeps two balls or two pollers from
        // existing at once.
        destroyFloat();
        // Appended with "&", so customer is expected to already carry a query part; for example
        // "a?x=1" becomes "a?x=1&sdkVersion=5.3.0".
        customer = customer + "&sdkVersion=5.3.0";
        // Falls back to the plain ball (type 0) when no sidebar is given or the app's package
        // signature differs from the fixed value; for example type 1 with an empty sidebar still
        // builds a FloatView.
        if (TextUtils.isEmpty(sidebar) || !Objects.equals("c469544b845962c3fe042452fcf58077", SignUtils.getPackageSign(activity))) {
            type = 0;
        }
        // Type 1 builds the side view and type 2 builds FloatView2; any other value, including 0,
        // builds the plain FloatView, which receives no sidebar.
        switch (type) {
            case 1:
                mFloatView = new FloatSideView(activity, account, customer, sidebar);
                break;
            case 2:
                mFloatView = new FloatView2(activity, account, customer, sidebar);
                break;
            default:
                mFloatView = new FloatView(activity, account, customer);
                break;
        }
    }

    /**
     * 显示浮球
     */
    public void showFloat() {
        if (mFloatView != null) {
            mFloatView.showFloat();
        }
    }

    /**
     * 开始轮询查询奖励信息
     */
    public void queryAward() {
        if (mFloatView == null) {
            return;
        }
        // This is Thread.isAlive, not the poller's own loop flag; a running poller is stopped
        // before the new one replaces it.
        if (sThread != null && sThread.isAlive()) {
            sThread.interrupt();
            sThread = null;
        }
        // The Handler is bound to the main looper, so network work stays on the poller while
        // message handling and view updates run on the UI thread.
        sThread = new ScheduledThread(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // msg.obj holds the data object as JSON text; a bad payload or a missing
                    // awardNum throws and is swallowed, so no bubble appears.
                    JSONObject jb = new JSONObject((String) msg.obj);
                    if (jb.getInt("awardNum") <= 0) {
                        return;
                    }
                    // Only the side-bar variant shows award bubbles; the other views ignore
                    // awards.
                    if (mFloatView != null && mFloatView instanceof FloatSideView) {
                        ((FloatSideView) mFloatView).createBubble(jb.getInt("awardNum"));
                    }
                } catch (Exception e) {
                }
            }
        });
        sThread.start();
    }

    /**
     * 按url打开浮窗弹窗
     */
    public void openFloatByUrl(String url) {
        if (mFloatView == null) {
            return;
        }
        // Only the two sidebar variants open a popup; the plain FloatView ignores the url.
        if (mFloatView instanceof FloatSideView) {
            ((FloatSideView) mFloatView).showPopByWin(url);
        }
        if (mFloatView instanceof FloatView2) {
            ((FloatView2) mFloatView).showPopByWin(url);
        }
    }

    /**
     * 隐藏浮球
     */
    public void hideFloat() {
        if (mFloatView != null) {
            mFloatView.hideFloat();
        }
    }

    /**
     * 获取联系客服弹窗
     */
    public ContactDialog getContactDialog() {
        // A new dialog is built on the SDK's main activity when none exists or the previous one is
        // no longer showing.
        if (cDialog == null || !cDialog.isShowing()) {
            cDialog = new ContactDialog(FunSDK.getInstance().getMainAct());
        }
        return cDialog;
    }

    /**
     * activityForResult回调
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are forwarded only while the dialog is showing; otherwise they are
        // dropped.
        if (cDialog != null && cDialog.isShowing()) {
            cDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 销毁浮球
     */
    public void destroyFloat() {
        if (mFloatView != null) {
            mFloatView.removeAllWindow();
        }
        mFloatView = null;
        if (sThread != null) {
            sThread.interrupt();
        }
        sThread = null;
    }
}
