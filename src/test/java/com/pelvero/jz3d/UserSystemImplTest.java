/*
 * Robolectric tests that drive the UserSystemImpl bridge through a real activity against the stub
 * SdkServer. They check the strings UnityPlayer.messages records and the dialogs shown. Helpers
 * start the activity and wait for the first message or error dialog, optionally logging in first
 * with tourist auto-login. Server-side effects are read from SdkServer.received and
 * SdkServer.orders.
 */
package com.pelvero.jz3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import com.sollarix.SdkTestBase;
import com.sollarix.csdk.ui.ProtocolDialog;
import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.ui.WebDialog;
import com.unity3d.player.UnityPlayer;
import com.velvonex.api.ChannelApi;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import stubserver.SdkServer;

public class UserSystemImplTest extends SdkTestBase {

    /**
     * Numbers are sent as JSON strings, as the bridge receives them from the game.
     */
    static final String ROLE = "{\"uServerId\":\"s1\",\"serverName\":\"一服\",\"roleId\":\"r1\",\"roleName\":\"勇者\",\"roleLevel\":\"12\","
            + "\"vipLevel\":\"1\",\"roleCreateTime\":\"1700000000\",\"serverTime\":\"1700000100\",\"remainGold\":\"50\","
            + "\"changeJobTimes\":\"0\",\"guildName\":\"\",\"fightCap\":\"9000\"}";
    /**
     * payMoney 600 with productCount "1". The purchase test copies this with a new orderId or
     * payExtra.
     */
    static final String ORDER = "{\"orderId\":\"cp1\",\"payMoney\":600,\"roleId\":\"r1\",\"roleName\":\"勇者\",\"serverId\":\"s1\","
            + "\"productId\":\"gem60\",\"productName\":\"60钻石\",\"productDesc\":\"钻石\",\"productCount\":\"1\",\"notifyURL\":\"https://cp/notify\"}";

    final UserSystemImpl bridge = UserSystemImpl.getInstance();
    ActivityController<GYBaseActivity> game;

    /**
     * Most recent bridge message. It fails if none was sent.
     */
    private static String last() {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    private void start() {
        game = Robolectric.buildActivity(GYBaseActivity.class).setup();
        // Either a bridge message or an AlertDialog counts as started, so the failed-init path
        // does not hang here.
        await(() -> !UnityPlayer.messages.isEmpty() || AlertDialog.class.isInstance(latestDialog()));
    }

    private void startAndLogin() throws Exception {
        // Set before start, so login finishes without user input.
        SdkServer.csdkConfig.put("touristAutoLogin", 1);
        start();
        bridge.login();
        await(() -> last().startsWith("SDKManager.OnLogin"));
    }

    @Test
    public void initSendsOnInitAndReportsEachRotationOnce() {
        SensorManager sensors = (SensorManager) SollaRix.getInstance().getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registered before start, so the SDK finds an accelerometer when it subscribes.
        shadowOf(sensors).addSensor(accelerometer);
        start();
        assertEquals("SDKManager.OnInit()", last());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0, 0}).build());
        // Two events at the same display rotation give one OnScreenRotated, so the total is OnInit
        // plus one report.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 9.8f, 0}).build());
        assertEquals("SDKManager.OnScreenRotated(3)", last());
        assertEquals(2, UnityPlayer.messages.size());
    }

    @Test
    public void initFailureShowsTheGamesDialog() {
        // With this game id set, init is expected to fail and show the dialog below instead of
        // sending OnInit.
        SollaRix.getInstance().setGameId(4242);
        start();
        assertTrue(UnityPlayer.messages.isEmpty());
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("初始化失败，请检查网络后重试", shadowOf(dialog).getMessage().toString());
        // Login after a failed init must send nothing.
        bridge.login();
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void loginSendsSessionAndLogoutSendsOnLogout() throws Exception {
        startAndLogin();
        // Strips "SDKManager.OnLogin(" and the closing ")" to leave the JSON payload.
        JSONObject login = new JSONObject(last().substring("SDKManager.OnLogin(".length(), last().length() - 1));
        assertEquals("velvonex", login.getString("type"));
        assertEquals("gyLogin", login.getString("url_type"));
        // The session id sent to the game is SollaRix's token.
        assertEquals(SollaRix.getInstance().getToken(), login.getJSONObject("phpReqParams").getString("session_id"));
        assertEquals("10086", login.getJSONObject("phpReqParams").getString("app_id"));
        bridge.logout();
        assertEquals("SDKManager.OnLogout()", last());
    }

    @Test
    public void failedLoginSendsCancelLogin() throws Exception {
        // With the stub service stopped, login fails and the game gets cancelLogin.
        SdkServer.serviceStopped = true;
        startAndLogin();
        assertEquals("SDKManager.OnLogin({\"type\":\"cancelLogin\"})", last());
    }

    @Test
    public void roleFlagsMapToStatusesAndOtherExtras() throws Exception {
        startAndLogin();
        // Sent in the order 101, 100, 102. The reports are sorted below because they may arrive
        // out of order, and they are expected to be dataTypes 1, 2 and 3.
        bridge.extraAPI(101, ROLE);
        bridge.extraAPI(100, ROLE);
        bridge.extraAPI(102, ROLE);
        await(() -> count("/report/c/r") == 3);
        // Locks the list while streaming it, since requests are added while the test runs.
        synchronized (SdkServer.received) {
            assertEquals("[1, 2, 3]", SdkServer.received.stream().filter(r -> "/report/c/r".equals(r.optString("path")))
                    .map(r -> r.optInt("dataType")).sorted().collect(java.util.stream.Collectors.toList()).toString());
        }
        bridge.extraAPI(103, "{\"jsonInfo\":{\"access_token\":\"at\",\"user_id\":\"u9\",\"unique_id\":\"q9\"}}");
        // Read by reflection because ChannelApi keeps userInfo private with no getter.
        Field userInfo = ChannelApi.class.getDeclaredField("userInfo");
        userInfo.setAccessible(true);
        assertTrue(userInfo.get(ChannelApi.getInstance()) != null);
        // Extra 107 with an empty body opens the privacy dialog.
        bridge.extraAPI(107, "");
        assertTrue(latestDialog() instanceof ProtocolDialog);
    }

    @Test
    public void purchaseOpensPayPageWithBuiltOrGivenExtra() throws Exception {
        startAndLogin();
        // The role is reported first, because the expected built extra, "r1_勇者_s1", is roleId,
        // roleName and serverId joined by underscores.
        bridge.extraAPI(100, ROLE);
        bridge.purchase(ORDER);
        await(() -> latestDialog() instanceof WebDialog);
        // Closing the pay page counts as a failed payment, which is logged as 支付失败 under tag jz3d.
        latestDialog().dismiss();
        await(() -> ShadowLog.getLogsForTag("jz3d").stream().anyMatch(l -> l.msg.equals("支付失败")));
        bridge.purchase(new JSONObject(ORDER).put("orderId", "cp2").put("payExtra", "given").toString());
        await(() -> SdkServer.orders.containsKey("cp2"));
        // Renaming the productDesc key means no order is created. A fixed sleep is used because
        // there is no event to await.
        bridge.purchase(new JSONObject(ORDER).put("orderId", "cp3").toString().replace("productDesc", "x"));
        Thread.sleep(300);
        synchronized (SdkServer.received) {
            // Exactly two order-create requests: the built extra for cp1 and "given" for cp2.
            assertEquals("[r1_勇者_s1, given]", SdkServer.received.stream().filter(r -> "/forder/sdk/create".equals(r.optString("path")))
                    .map(r -> r.optString("extra")).collect(java.util.stream.Collectors.toList()).toString());
        }
        assertFalse(SdkServer.orders.containsKey("cp3"));
    }

    @Test
    public void versionChannelAndExit() {
        start();
        assertEquals("3.2.0#1.09.0", bridge.getSDKVersion());
        assertEquals("1002", bridge.getChannel());
        // Var 1000 is the app id and var 1001 the channel.
        assertEquals("10086", bridge.getChannelVar(1000));
        assertEquals("1002", bridge.getChannelVar(1001));
        bridge.exitGame();
        // The right button of the exit dialog confirms, and the activity starts finishing.
        click(latestDialog(), "ffunc_dialog_right");
        assertTrue(game.get().isFinishing());
    }
}
