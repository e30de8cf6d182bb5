/*
 * Drives the account SDK's login flows end to end against the test server, through the dialogs
 * each flow opens. Each test checks the listener events, toasts, stored user in DBHelper and
 * server request counts. Server behaviour is chosen before init through SdkServer's config map,
 * user, token and SMS-code tables and flags. Tests that simulate a relaunch call
 * restartAccountSdk, clear events and init again, so only the database survives and the stored
 * user drives the next login.
 */
package com.sollarix.csdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;

import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.csdk.ui.AFloatView;
import com.sollarix.csdk.ui.FloatView;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.ui.AccountsDialog;
import com.sollarix.csdk.ui.MainLoginDialog;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.csdk.ui.PhoneBindDialog;
import com.sollarix.csdk.ui.ProtocolDialog;
import com.sollarix.csdk.ui.RealNameDialog;
import com.sollarix.csdk.ui.SideFragment;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.SdkServer;

public class LoginFlowTest extends FunSdkTestBase {

    @Test
    public void guestAutoLoginAfterProtocol() throws Exception {
        // With both flags on, login opens the protocol dialog first, and agreeing logs a guest in
        // without further input.
        SdkServer.csdkConfig.put("touristAutoLogin", 1).put("touristProtocol", 1);
        init();
        Dialog protocol = login();
        assertTrue(protocol instanceof ProtocolDialog);
        click(protocol, "ffunc_proto_agree");
        awaitLogin();
        String token = LoginController.getInstance().getCurrUser().getToken();
        assertEquals("login 1000 " + token, lastEvent());
        // The stored guest has user type 1 and a non-empty password.
        assertEquals(1, DBHelper.getInstance().getLastLoginUser().getUserType());
        assertFalse(DBHelper.getInstance().getLastLoginUser().getPwd().isEmpty());
        assertEquals(FunSDK.Status.Logined, FunSDK.getInstance().getStatus());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("欢迎回来，游客"));
        // The already-logged-in answer arrives during the call, so lastEventAfter reads it with no
        // wait.
        assertEquals("login 1001 sdk is already logged in!", lastEventAfter(() -> FunSDK.getInstance().login()));
    }

    /**
     * Runs r and returns the newest event at once, so it only sees callbacks made during the call.
     */
    private String lastEventAfter(Runnable r) {
        r.run();
        return lastEvent();
    }

    @Test
    public void protocolDenialDoesNothing() throws Exception {
        SdkServer.csdkConfig.put("touristAutoLogin", 1).put("touristProtocol", 1);
        init();
        click(login(), "ffunc_proto_deny");
        // The sleep and idle give any request time to appear; no tourist request and no new event
        // show that denial does nothing.
        Thread.sleep(300);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("init 1000", lastEvent());
        assertFalse(received("/user/sdk/login/tourist"));
    }

    @Test
    public void passwordLoginWrongThenLocked() throws Exception {
        SdkServer.addUser("alice", "secret1", "");
        init();
        Dialog main = login();
        assertTrue(main instanceof MainLoginDialog);
        type(main, "ffunc_login_account", "alice");
        type(main, "ffunc_login_password", "wrong");
        click(main, "ffunc_login_pwd_btn");
        // The first wrong password shows the server's error as a toast.
        await(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        click(main, "ffunc_login_pwd_btn");
        click(main, "ffunc_login_pwd_btn");
        // Three failed attempts reach the server. The fourth click brings up a NormalDialog, and
        // its right button leaves the dialog open with no login event.
        await(() -> count("/user/sdk/login/pwd") == 3);
        click(main, "ffunc_login_pwd_btn");
        await(() -> latestDialog() instanceof NormalDialog);
        click(latestDialog(), "ffunc_dialog_right");
        assertTrue(latestDialog().isShowing());
        assertEquals("init 1000", lastEvent());
    }

    @Test
    public void passwordLoginShowsFloatThatOpensAccountPanel() throws Exception {
        SdkServer.addUser("bob", "pw2", "13800000000");
        init();
        Dialog main = login();
        type(main, "ffunc_login_account", "bob");
        type(main, "ffunc_login_password", "pw2");
        click(main, "ffunc_login_pwd_btn");
        awaitLogin();
        assertTrue(lastEvent().startsWith("login 1000 "));
        assertFalse(main.isShowing());
        // The welcome toast shows the phone as 86+number, the area code joined by a plus sign.
        assertEquals("欢迎回来，bob（86+13800000000）", ShadowToast.getTextOfLatestToast());
        View floatIcon = findFloat();
        // A down and an up at the same point count as a tap on the float icon.
        floatIcon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        floatIcon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(activity.getMainLooper()).idle();
        // The panel fragment is tagged with the account URL for the current user id.
        SideFragment panel = (SideFragment) activity.getFragmentManager().findFragmentByTag("https://zs.gameapi.example/account?uid=" + LoginController.getInstance().getCurrUser().getUId());
        assertNotNull(panel);
        assertTrue(panel.isShow());
        // The float hides while the panel is open and comes back when it is dismissed.
        assertEquals(View.INVISIBLE, ((View) floatIcon.getParent()).getVisibility());
        panel.dismiss();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ((View) floatIcon.getParent()).getVisibility());
        assertTrue(FunSDK.getInstance().getUserAge() == 0);
        // Logout removes the float from its window parent and resets the user age to 0.
        FunSDK.getInstance().logout();
        assertEquals("logout", lastEvent());
        assertNull(((View) floatIcon.getParent()).getParent());
        assertEquals(0, FunSDK.getInstance().getUserAge());
    }

    /**
     * Reaches the icon by reflection: Floating.mFloatView must be a FloatView, and its mParentView
     * holds the game_float_iv2 view.
     */
    private View findFloat() throws Exception {
        Field floatView = Floating.class.getDeclaredField("mFloatView");
        floatView.setAccessible(true);
        Object view = floatView.get(Floating.getInstance());
        assertTrue(view instanceof FloatView);
        Field parent = AFloatView.class.getDeclaredField("mParentView");
        parent.setAccessible(true);
        return ((View) parent.get(view)).findViewById(ResourceHelper.getIdByName(activity, "id", "game_float_iv2"));
    }

    @Test
    public void smsLoginRefusesEmptyFieldsThenLogsIn() throws Exception {
        init();
        Dialog main = login();
        // Sending with no phone and logging in with no code are both refused locally by toast, so
        // no SMS or code request reaches the server.
        click(main, "ffunc_login_send");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        type(main, "ffunc_login_phone", "13900001111");
        click(main, "ffunc_login_code_btn");
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        assertFalse(received("/user/sdk/sms/send") || received("/user/sdk/login/code"));
        click(main, "ffunc_login_send");
        // SMS codes are keyed by area code and phone joined by a dash, while the stored user joins
        // them with a plus sign.
        await(() -> SdkServer.smsCodes.containsKey("86-13900001111"));
        type(main, "ffunc_login_code", SdkServer.smsCodes.get("86-13900001111"));
        click(main, "ffunc_login_code_btn");
        awaitLogin();
        assertTrue(lastEvent().startsWith("login 1000 "));
        assertEquals("86+13900001111", DBHelper.getInstance().getLastLoginUser().getPhoneNum());
    }

    @Test
    public void oneKeyLoginWithStoredKey() throws Exception {
        init();
        Map<String, String> key = new ArrayMap<>();
        key.put("aliPhoneAuthKey", "onekey-app-key");
        // Init leaves the one-key app key empty, so it is saved here. The phone-state permission
        // and line number give the one-key flow a number to use.
        SDKUtils.saveSP(activity, key);
        shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13700002222");
        login();
        awaitLogin();
        assertTrue(lastEvent().startsWith("login 1000 "));
        assertTrue(received("/user/sdk/login/third"));
    }

    @Test
    public void returnLoginByTokenRefusedTokenAndAccountsAfterLogout() throws Exception {
        SdkServer.csdkConfig.put("touristAutoLogin", 1);
        init();
        login();
        awaitLogin();
        String token = LoginController.getInstance().getCurrUser().getToken();
        FunSDK.getInstance().logout();
        Dialog accounts = login();
        // After logout, login lists the stored accounts; picking the first row logs the same user
        // in again with the same token.
        assertTrue(accounts instanceof AccountsDialog);
        ((android.view.ViewGroup) accounts.findViewById(ResourceHelper.getIdByName(activity, "id", "ffunc_accounts_list"))).getChildAt(0).performClick();
        awaitLogin();
        assertEquals("login 1000 " + token, lastEvent());
        FunSDK.getInstance().logout();
        accounts = login();
        // Choosing another account leaves the list for the main login dialog.
        click(accounts, "ffunc_accounts_other");
        assertTrue(latestDialog() instanceof MainLoginDialog);
        // a new process: the stored user logs in by token
        restartAccountSdk();
        events.clear();
        init();
        login();
        awaitLogin();
        assertEquals("login 1000 " + token, lastEvent());
        restartAccountSdk();
        events.clear();
        init();
        // With the token gone from the server, the token login fails: the main dialog opens and
        // the refusal is shown as a toast.
        SdkServer.tokens.remove(token);
        Dialog main = login();
        assertTrue(main instanceof MainLoginDialog);
        await(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bindPhoneThenRealNameBadAndGoodId() throws Exception {
        SdkServer.csdkConfig.put("touristAutoLogin", 1);
        // The two flags send a guest login through phone binding and then the real-name check
        // before onLogin.
        SdkServer.bindPhone = true;
        SdkServer.realNameVerify = true;
        init();
        Dialog bind = login();
        assertTrue(bind instanceof PhoneBindDialog);
        type(bind, "ffunc_bind_phone", "13600003333");
        click(bind, "ffunc_bind_send");
        await(() -> SdkServer.smsCodes.containsKey("86-13600003333"));
        type(bind, "ffunc_bind_code", SdkServer.smsCodes.get("86-13600003333"));
        click(bind, "ffunc_bind_submit");
        await(() -> latestDialog() instanceof RealNameDialog);
        assertEquals("86+13600003333", DBHelper.getInstance().getLastLoginUser().getPhoneNum());
        Dialog realName = latestDialog();
        type(realName, "ffunc_real_name", "张三");
        type(realName, "ffunc_real_id", "110101199003071234");
        click(realName, "ffunc_real_submit");
        awaitLogin();
        // This ID ends in 4 while its check digit is 3, so the server refuses it and login reports
        // 1001.
        assertEquals("login 1001 身份证信息有误，请重新输入", lastEvent());
        restartAccountSdk();
        events.clear();
        init();
        // After a relaunch the stored user, now bound, goes straight to the real-name dialog.
        realName = login();
        type(realName, "ffunc_real_name", "张三");
        type(realName, "ffunc_real_id", "11010119900307123" + checkDigit("11010119900307123"));
        click(realName, "ffunc_real_submit");
        awaitLogin();
        assertTrue(lastEvent().startsWith("login 1000 "));
        // The age comes from the birth digits in the ID and is stored on the user in DBHelper as
        // well.
        assertTrue(FunSDK.getInstance().getUserAge() >= 36);
        assertEquals(FunSDK.getInstance().getUserAge(), DBHelper.getInstance().getLastLoginUser().getAge());
    }

    /**
     * Computes the last character of an 18-character resident ID by the MOD 11-2 rule. Each of the
     * first 17 digits is multiplied by its weight, and the sum mod 11 picks a character from
     * 10X98765432. For 11010119900307123 the sum is 174, 174 % 11 = 9, and index 9 gives 3.
     */
    private static char checkDigit(String first17) {
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (first17.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(sum % 11);
    }

    @Test
    public void notInitThrottleAndExit() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Before init, login has no effect and the status stays Default.
        FunSDK.getInstance().login();
        assertEquals(FunSDK.Status.Default, FunSDK.getInstance().getStatus());
        init();
        FunSDK.getInstance().login();
        // Two direct calls skip the helper's throttle reset, so the second is rejected as too
        // frequent.
        FunSDK.getInstance().login();
        assertEquals("login 1001 frequently call login!", lastEvent());
        FunSDK sdk = FunSDK.getInstance();
        sdk.exit();
        Dialog exit = latestDialog();
        // The right button confirms exit: the exit event fires, FunSDK.getInstance returns a new
        // object and no last user stays in the database.
        click(exit, "ffunc_dialog_right");
        assertEquals("exit", lastEvent());
        assertTrue(FunSDK.getInstance() != sdk);
        assertNull(DBHelper.getInstance().getLastLoginUser());
    }
}
