/*
 * Tests the in-game float views and what setRoleBean triggers, using a guest logged in through
 * loggedIn. useFloat destroys the current float and puts a chosen view into Floating by
 * reflection, so FloatSideView and FloatView2 can be tested directly. poller reads the polling
 * thread Floating starts. The touch helpers send down, move and up events to a handle, and
 * panelShown idles the main looper and finds the SideFragment tagged with a URL.
 */
package com.sollarix.csdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.FunSdkTestBase;
import com.sollarix.csdk.bean.RoleBean;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import stubserver.SdkServer;

public class FloatsTest extends FunSdkTestBase {

    /**
     * Base panel URL; the role and tab parameters in the expected tags are appended to it.
     */
    static final String SIDEBAR = "https://zs.gameapi.example/sidebar?uid=1";

    private void loggedIn() throws Exception {
        SdkServer.csdkConfig.put("touristAutoLogin", 1);
        init();
        login();
        awaitLogin();
    }

    private static RoleBean role(int dataType, String serverId, String roleId) {
        RoleBean role = new RoleBean();
        role.setDataType(dataType);
        role.setServerId(serverId);
        role.setRoleId(roleId);
        return role;
    }

    /** the float the maker's signature would pick, built directly (behind the check) */
    private <T extends AFloatView> T useFloat(T view) throws Exception {
        Floating.getInstance().destroyFloat();
        Field f = Floating.class.getDeclaredField("mFloatView");
        f.setAccessible(true);
        f.set(Floating.getInstance(), view);
        return view;
    }

    private static Thread poller() throws Exception {
        Field f = Floating.class.getDeclaredField("sThread");
        f.setAccessible(true);
        return (Thread) f.get(Floating.getInstance());
    }

    private View find(AFloatView view, String id) {
        return view.mParentView.findViewById(ResourceHelper.getIdByName(activity, "id", id));
    }

    /**
     * A down at (10, 300), a move to (toX, 320) and an up there, 10 ms apart, count as a drag to
     * toX.
     */
    private static void drag(View handle, float toX) {
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 320, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 320, 0));
    }

    /**
     * Down and up at one point, then idling the main looper so the posted click runs.
     */
    private void tap(View handle) {
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 300, 0));
        shadowOf(activity.getMainLooper()).idle();
    }

    private boolean panelShown(String url) {
        shadowOf(activity.getMainLooper()).idle();
        SideFragment panel = (SideFragment) activity.getFragmentManager().findFragmentByTag(url);
        return panel != null && panel.isShow();
    }

    @Test
    public void newRoleStoresFlagAndDropsLaterReports() throws Exception {
        init();
        await(() -> received("/user/sdk/behavior/report"));
        // Data type 1 stores isCreatedRole; after that, login sends no further behavior report
        // within 300 ms.
        FunSDK.getInstance().setRoleBean(role(1, "s1", "r1"));
        assertTrue(SDKUtils.getSP(activity, "isCreatedRole", false));
        long reports = count("/user/sdk/behavior/report");
        login();
        Thread.sleep(300);
        assertEquals(reports, count("/user/sdk/behavior/report"));
    }

    @Test
    public void enteringServerShowsAwardBubbleAndPopup() throws Exception {
        loggedIn();
        // With awardNum 3, the bubble shows the text 3 once a role enters a server with data type
        // 2.
        SdkServer.awardNum = 3;
        FloatSideView side = useFloat(new FloatSideView(activity, "acc", "kefu?a=1", SIDEBAR));
        FunSDK.getInstance().setRoleBean(role(2, "s1", "r1"));
        View bubble = find(side, "float_bubble");
        await(() -> bubble.getVisibility() == View.VISIBLE);
        assertEquals("3", ((TextView) bubble).getText().toString());
        Thread thread = poller();
        // The poller thread ends after the award answer, and idling 3000 ms of looper time then
        // shows a new FirstWebDialog popup.
        await(() -> !thread.isAlive());
        Dialog before = latestDialog();
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertTrue(latestDialog() instanceof FirstWebDialog && latestDialog() != before);
        // the same role again: the popup URL is empty and nothing shows
        before = latestDialog();
        FunSDK.getInstance().setRoleBean(role(2, "s1", "r1"));
        // A second popup request is made, yet after the wait no new dialog shows.
        await(() -> count("/red-envelope/sdk/userPopupInfo") == 2);
        Thread.sleep(100);
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals(before, latestDialog());
    }

    @Test
    public void noAwardShowsNothingAndPollingGoesOnUntilDestroyed() throws Exception {
        loggedIn();
        // With awardStrategy 0 the bubble stays GONE. The poller stays alive until destroyFloat,
        // which also clears mParentView.
        SdkServer.awardStrategy = 0;
        FloatSideView side = useFloat(new FloatSideView(activity, "acc", "kefu?a=1", SIDEBAR));
        View bubble = find(side, "float_bubble");
        FunSDK.getInstance().setRoleBean(role(2, "s1", "r1"));
        await(() -> count("/red-envelope/sdk/tips") == 1);
        Thread.sleep(200);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.GONE, bubble.getVisibility());
        Thread thread = poller();
        assertTrue(thread.isAlive());
        Floating.getInstance().destroyFloat();
        thread.join(2000);
        assertFalse(thread.isAlive());
        shadowOf(activity.getMainLooper()).idle();
        assertNull(side.mParentView);
    }

    private static int animations() throws Exception {
        // AnimationHandler is a hidden platform class, so its count of running animations is read
        // by reflection.
        return (int) Class.forName("android.animation.AnimationHandler").getMethod("getAnimationCount").invoke(null);
    }

    @Test
    public void sideViewDragsSnapsAndTapOpensPanelWithRole() throws Exception {
        loggedIn();
        int animationsBefore = animations();
        FunSDK.getInstance().setRoleBean(role(3, "s9", "r7"));
        FloatSideView side = useFloat(new FloatSideView(activity, "acc", "kefu?a=1", SIDEBAR));
        View gif = find(side, "game_float_wv");
        drag(gif, side.screenWidth - 5);
        // A drop 5 pixels short of the right edge snaps past it: x becomes screenWidth + 1, e.g.
        // 1081 for a width of 1080, and mHintLocation becomes 2.
        assertEquals(side.screenWidth + 1, side.wmParams.x);
        assertEquals(2, side.mHintLocation);
        side.createBubble(5);
        // another drag to the edge replaces the bubble's endless animation
        drag(gif, side.screenWidth - 5);
        // The bubble stays visible after its animation is replaced.
        assertEquals(animationsBefore + 1, animations());
        assertEquals(View.VISIBLE, find(side, "float_bubble").getVisibility());
        tap(gif);
        // The tap opens the sidebar URL with happy=1 appended, plus the role and server ids from
        // the last setRoleBean.
        String url = SIDEBAR + "&happy=1&roleId=r7&serverId=s9";
        assertTrue(panelShown(url));
        assertEquals(View.INVISIBLE, side.mParentView.getVisibility());
        ((SideFragment) activity.getFragmentManager().findFragmentByTag(url)).dismiss();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.VISIBLE, side.mParentView.getVisibility());
        // the pay page's toFloatWin: a relative URL extends the sidebar URL
        Floating.getInstance().openFloatByUrl("&tab=gift");
        // The tab parameter sits before happy and the role parameters in the expected tag.
        assertTrue(panelShown(SIDEBAR + "&tab=gift&happy=1&roleId=r7&serverId=s9"));
    }

    @Test
    public void floatView2TucksShowsRedPointAndOpensAbsoluteUrl() throws Exception {
        loggedIn();
        FloatView2 view2 = useFloat(new FloatView2(activity, "acc", "kefu?a=1", SIDEBAR));
        View icon = find(view2, "game_float_iv2");
        // A drop at x = 5 near the left edge snaps to x = 0 with mHintLocation 1, and 2100 ms
        // later the icon carries an animation.
        drag(icon, 5);
        assertEquals(0, view2.wmParams.x);
        assertEquals(1, view2.mHintLocation);
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertNotNull(icon.getAnimation());
        view2.createRedPoint();
        assertEquals(View.VISIBLE, find(view2, "float_red_point2").getVisibility());
        // hideFloat and showFloat switch the root between INVISIBLE and VISIBLE without removing
        // it.
        Floating.getInstance().hideFloat();
        assertEquals(View.INVISIBLE, view2.mParentView.getVisibility());
        Floating.getInstance().showFloat();
        assertEquals(View.VISIBLE, view2.mParentView.getVisibility());
        // an absolute URL that already names a role stands as given
        Floating.getInstance().openFloatByUrl("https://zs.gameapi.example/gift?a=1&roleId=1");
        assertTrue(panelShown("https://zs.gameapi.example/gift?a=1&roleId=1"));
        View parent = view2.mParentView;
        Floating.getInstance().destroyFloat();
        shadowOf(activity.getMainLooper()).idle();
        // destroyFloat detaches the root view from its window parent.
        assertNull(parent.getParent());
    }
}
