/*
 * Drives SollaRix end to end under Robolectric against SdkServer, turning each GameListener
 * callback into a string in events so the assertions can compare the latest one. A test first sets
 * server or SDK state (SdkServer fields, game id, channel params) and then calls init, which waits
 * for the first callback. loginAsGuest adds tourist auto-login so that login finishes without a
 * tap. Dialogs are reached through ShadowDialog and clicked by resource id name. Private fields
 * are read or set by reflection where the SDK exposes no getter.
 */
package com.sollarix.psdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.sollarix.SdkTestBase;
import com.sollarix.csdk.FunSDK;
import com.sollarix.csdk.LaunchActivity;
import com.sollarix.csdk.contro.DBHelper;
import com.sollarix.csdk.contro.Floating;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.ui.AccountsDialog;
import com.sollarix.csdk.ui.ContactDialog;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.csdk.ui.PermiTipDialog;
import com.sollarix.csdk.ui.ProtoTipDialog;
import com.sollarix.csdk.ui.RealNameDialog;
import com.sollarix.psdk.bean.Payment;
import com.sollarix.psdk.bean.RoleInfo;
import com.sollarix.psdk.plugin.FunImpl;
import com.sollarix.psdk.ui.WebDialog;
import com.sollarix.utils.SDKUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubserver.SdkServer;

public class SollaRixTest extends SdkTestBase {

    /**
     * The callbacks in the order they arrived; last() reads the newest, and payAndClose compares
     * sizes to spot a new one.
     */
    final List<String> events = new ArrayList<>();
    /**
     * The same singleton the SDK code uses, so setters called on it before init change what init
     * does.
     */
    final SollaRix sdk = SollaRix.getInstance();
    Activity activity;

    /**
     * Each callback becomes its name followed by its arguments; for example, onLogin(1000, token)
     * becomes "login 1000 <token>", the exact form the assertions expect.
     */
    private final GameListener listener = new GameListener() {
        public void onInit(int code) {
            events.add("init " + code);
        }

        public void onLogin(int code, String msg) {
            events.add("login " + code + " " + msg);
        }

        public void onPay(int code, String msg) {
            events.add("pay " + code + " " + msg);
        }

        public void onLogout() {
            events.add("logout");
        }

        public void onExit() {
            events.add("exit");
        }

        public void onAntiAddiction(int age) {
            events.add("age " + age);
        }
    };

    /**
     * Throws IndexOutOfBoundsException on an empty list, so it is only called once init has
     * produced an event.
     */
    private String last() {
        return events.get(events.size() - 1);
    }

    /**
     * Waits for the first event, the init result ("init 1000" or "init 1001"), so later SDK calls
     * run on a finished init.
     */
    private void init() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.init(activity, listener);
        await(() -> !events.isEmpty());
    }

    private void loginAsGuest() throws Exception {
        // Set before init, so the flag is already on the server whenever the SDK reads its config.
        SdkServer.csdkConfig.put("touristAutoLogin", 1);
        init();
        sdk.login();
        // Success and failure both start with "login"; each test checks which one arrived.
        await(() -> last().startsWith("login"));
    }

    private static RoleInfo role(int dataType, String serverId, String roleId) {
        RoleInfo role = new RoleInfo();
        role.setDataType(dataType);
        role.setServerId(serverId);
        role.setRoleId(roleId);
        role.setRoleName("勇者");
        // A negative level; the role report test expects the server to receive it as roleLevel 0.
        role.setRoleLevel(-3);
        return role;
    }

    private static Payment payment(String orderId, int price) {
        Payment p = new Payment();
        p.setOrderId(orderId);
        p.setProductId("gem60");
        p.setProductName("60钻石");
        // The price is passed through unchanged; 0 makes pay refuse with "order amount error!".
        p.setProductPrice(price);
        p.setProductCount(1);
        return p;
    }

    @Test
    public void initRunsThroughTheProgramsPlugin() {
        init();
        assertEquals("init 1000", last());
        // The FunImpl that SollaRixApplication installed is kept, and getActivities() holds the
        // plugin itself.
        assertTrue(sdk.getChannelPlugin() instanceof FunImpl);
        assertTrue(sdk.getActivities().contains(sdk.getChannelPlugin()));
        assertEquals(FunSDK.Status.Initialized, FunSDK.getInstance().getStatus());
    }

    @Test
    public void initFailsForAnUnknownGame() {
        // SdkServer does not know game id 4242, so init reports 1001.
        sdk.setGameId(4242);
        init();
        assertEquals("init 1001", last());
    }

    @Test
    public void gatewaySwitchReplacesPluginOnlyForOtherIdsWithOddVersion() throws Exception {
        // ffpSDKId 1003 together with psdk config version 3, an odd number, makes init replace the
        // plugin; the reference taken before init is compared by identity.
        sdk.setChannelParams(new JSONObject().put("ffpSDKId", 1003));
        SdkServer.psdkConfig.put("version", 3);
        Object plugin = sdk.getChannelPlugin();
        init();
        assertNotSame(plugin, sdk.getChannelPlugin());
    }

    @Test
    public void loginVerifiesOnServerAndKeepsGatewayUserForOtherIdsWithEvenVersion() throws Exception {
        // Same ffpSDKId as above, but the version is left as it is, so the plugin stays. Login is
        // checked on the server, whose ftokens hold the returned token.
        sdk.setChannelParams(new JSONObject().put("ffpSDKId", 1003));
        loginAsGuest();
        assertEquals("login 1000 " + sdk.getToken(), last());
        assertTrue(SdkServer.ftokens.containsKey(sdk.getToken()));
        assertTrue(SDKUtils.getSP(activity, "isAgreedPrivacy", false));
        assertTrue(DBHelper.getInstance().getLastLoginUser().isThird());
    }

    @Test
    public void stoppedServiceShowsDialogThenFails() throws Exception {
        // The SDK shows an AlertDialog and reports the stop message as a login failure; the stored
        // user is not marked third-party.
        SdkServer.serviceStopped = true;
        loginAsGuest();
        assertEquals("login 1001 游戏已停止运营，感谢您的陪伴", last());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(DBHelper.getInstance().getLastLoginUser().isThird());
    }

    @Test
    public void accountCallsLifecycleAndExit() throws Exception {
        loginAsGuest();
        sdk.queryAntiAddiction();
        assertEquals("age 0", last());
        sdk.realNameRegister();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RealNameDialog);
        sdk.callMethod("showPrivacy");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Pausing hides the float view as INVISIBLE, not GONE, and resuming shows it again;
        // reflection reaches Floating.mFloatView and then AFloatView.mParentView.
        sdk.onPause();
        Field f = Floating.class.getDeclaredField("mFloatView");
        f.setAccessible(true);
        Field parent = com.sollarix.csdk.ui.AFloatView.class.getDeclaredField("mParentView");
        parent.setAccessible(true);
        android.view.View floatView = (android.view.View) parent.get(f.get(Floating.getInstance()));
        assertEquals(android.view.View.INVISIBLE, floatView.getVisibility());
        sdk.onResume(activity);
        assertEquals(android.view.View.VISIBLE, floatView.getVisibility());
        ContactDialog contact = Floating.getInstance().getContactDialog();
        contact.show("https://zs.gameapi.example/kefu");
        // The customer-service WebView is the first child of web_dia_container.
        WebView web = (WebView) ((android.widget.LinearLayout) contact.findViewById(com.sollarix.utils.ResourceHelper.getIdByName(activity, "id", "web_dia_container"))).getChildAt(0);
        // A one-element array, because the lambda below cannot assign a local variable.
        final android.net.Uri[][] picked = new android.net.Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> picked[0] = value, new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        });
        // The file chooser becomes an ACTION_GET_CONTENT request started for a result from the
        // game activity.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // A result with REQUEST_FILE, routed through the SDK, reaches the chooser callback with
        // the picked Uri.
        sdk.onActivityResult(ContactDialog.REQUEST_FILE, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://pic/1")));
        assertEquals("content://pic/1", picked[0][0].toString());
        Field lastLoginTime = FunSDK.class.getDeclaredField("lastLoginTime");
        lastLoginTime.setAccessible(true);
        // lastLoginTime is set to 0 before switchLogin, which then reports logout and shows
        // AccountsDialog.
        lastLoginTime.set(FunSDK.getInstance(), 0L);
        sdk.switchLogin();
        assertEquals("logout", last());
        assertTrue(latestDialog() instanceof AccountsDialog);
        // exit asks through a NormalDialog; its right button confirms, and only then does the
        // listener get "exit".
        sdk.exit();
        ((NormalDialog) ShadowDialog.getLatestDialog()).findViewById(com.sollarix.utils.ResourceHelper.getIdByName(activity, "id", "ffunc_dialog_right")).performClick();
        assertEquals("exit", last());
    }

    @Test
    public void roleReportIsSignedStartsOnlineTimeAndRefusalLogsOut() throws Exception {
        // the report's answer asks for ad tracking, and the game set no ad plugin
        SdkServer.adtType = 1;
        loginAsGuest();
        // With an empty serverId, no /report/c/r request reaches the server.
        sdk.submitRoleData(role(2, "", "r1"));
        assertFalse(received("/report/c/r"));
        // Clearing the server's tokens makes the next report refused, so the SDK logs out and
        // shows the expired-login toast.
        SdkServer.ftokens.clear();
        sdk.submitRoleData(role(2, "s1", "r1"));
        await(() -> last().equals("logout"));
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        // The refused report still reached the server, and the role bean keeps dataType 2.
        await(() -> received("/report/c/r"));
        assertEquals(2, FunSDK.getInstance().getRoleBean().getDataType());
        // Every report the server received carries roleLevel 0 (from -3) and the signed flag.
        SdkServer.received.stream().filter(r -> "/report/c/r".equals(r.optString("path")))
                .forEach(r -> assertTrue(r.optInt("roleLevel") == 0 && r.optBoolean("signed")));
    }

    @Test
    public void payRefusalsAndOrderChecks() throws Exception {
        loginAsGuest();
        // No role has been submitted yet, so pay has no role to pair with and refuses at once.
        sdk.pay(payment("o1", 600));
        assertEquals("pay 1001 pay params is null", last());
        sdk.submitRoleData(role(3, "s1", "r1"));
        // The checks run in this order: missing role, then empty order id or product name, then
        // amount.
        sdk.pay(payment("", 600));
        assertEquals("pay 1001 order id or product name is empty", last());
        sdk.pay(payment("o1", 0));
        assertEquals("pay 1001 order amount error!", last());
        // closed without opening a payment app: cancelled
        payAndClose("o1", false);
        assertEquals("pay 1001 订单已取消", last());
        // a payment app was opened, billing answers unpaid
        payAndClose("o2", true);
        assertEquals("pay 1001 订单未支付", last());
        // a test, and only a test, marks the order paid
        payAndClose("o3", true);
        assertEquals("pay 1000 o3", last());
    }

    private void payAndClose(String orderId, boolean openApp) throws Exception {
        // The count taken before pay lets the wait below react to a new event, not one already in
        // the list.
        int before = events.size();
        sdk.pay(payment(orderId, 600));
        await(() -> ShadowDialog.getLatestDialog() instanceof WebDialog && ShadowDialog.getLatestDialog().isShowing());
        WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
        if (openApp) {
            Field f = WebDialog.class.getDeclaredField("mWebView");
            f.setAccessible(true);
            WebView web = (WebView) f.get(dialog);
            // The page's WebViewClient takes the payment-app URL itself (true), which records that
            // an app was opened.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alipays://pay?orderNo=" + orderId));
            // The server order exists only once pay has run, so the paid flag is set here, after
            // the app link.
            if (orderId.equals("o3")) SdkServer.orders.get(orderId).put("paid", true);
        }
        // Closing the pay page triggers the result: cancelled when no app was opened, otherwise
        // the server's paid state.
        dialog.dismiss();
        await(() -> events.size() > before);
    }

    @Test
    public void launcherAsksPrivacyThenPermissionsAndKeepsSignatureCheck() {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Dialog proto = latestDialog();
        assertTrue(proto instanceof ProtoTipDialog);
        // Agreeing stores isAgreedPrivacy and leads to the permission dialog.
        click(proto, "ffunc_proto_agree");
        assertTrue(SDKUtils.getSP(sdk.getApplication(), "isAgreedPrivacy", false));
        Dialog permissions = latestDialog();
        assertTrue(permissions instanceof PermiTipDialog);
        try {
            // Confirming the permissions lets the launch go on to the signature check, which
            // throws "jks md5 verify failed" for this build.
            click(permissions, "ffunc_dialog_right");
            shadowOf(android.os.Looper.getMainLooper()).idle();
            fail("started without the maker's signature");
        } catch (RuntimeException e) {
            assertEquals("jks md5 verify failed", e.getMessage());
        }
        try {
            // A second launch, with privacy already agreed, fails the same check during setup.
            Robolectric.buildActivity(LaunchActivity.class).setup();
            fail("started without the maker's signature");
        } catch (RuntimeException e) {
            assertEquals("jks md5 verify failed", e.getMessage());
        }
    }

    @Test
    public void launcherPrivacyDenialEndsTheProcess() {
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Denial finishes the launcher and kills the process, and isAgreedPrivacy stays false.
        click(latestDialog(), "ffunc_proto_deny");
        assertTrue(launcher.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(SDKUtils.getSP(sdk.getApplication(), "isAgreedPrivacy", false));
    }
}
