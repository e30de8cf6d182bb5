/*
 * Tests FunSDK.init against the test server. A good reply stores config in shared preferences and
 * LoginController and sets the Initialized status. An emulator check, an error reply and a reply
 * without a code each report 1001 in their own way. initWith builds an activity, calls init and
 * waits for the first onInit callback, which each test then reads from results.
 */
package com.sollarix.csdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.sollarix.SdkTestBase;
import com.sollarix.csdk.contro.LoginController;
import com.sollarix.csdk.ui.NormalDialog;
import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.SDKUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import stubserver.SdkServer;

public class FunSDKInitTest extends SdkTestBase {

    final List<String> results = new ArrayList<>();
    /**
     * Only onInit is recorded, as code and message joined by a colon, e.g. 1000:init success!.
     */
    final SDKListener listener = new SDKListener() {
        @Override
        public void onInit(int code, String msg) {
            results.add(code + ":" + msg);
        }

        @Override
        public void onLogin(int code, String msg) {
        }

        @Override
        public void onLogout() {
        }

        @Override
        public void onExit() {
        }
    };

    private Activity initWith() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FunSDK.getInstance().init(activity, listener);
        await(() -> !results.isEmpty());
        return activity;
    }

    @Test
    public void initStoresConfigAndReports() {
        Activity activity = initWith();
        assertEquals("1000:init success!", results.get(0));
        assertEquals("800012345", SDKUtils.getSP(activity, "customerQQ", ""));
        assertEquals("[86,852,853,886]", SDKUtils.getSP(activity, "areas", ""));
        assertFalse(SDKUtils.getSP(activity, "activeTime", "").isEmpty());
        assertEquals("", SDKUtils.getSP(activity, "aliPhoneAuthKey", ""));
        assertTrue(LoginController.getInstance().isVisitorOn());
        assertEquals("https://zs.gameapi.example/protocol.html", LoginController.getInstance().getProtocolUrl());
        assertEquals(FunSDK.Status.Initialized, FunSDK.getInstance().getStatus());
        // The behavior report is sent in the background after init, so it is awaited rather than
        // checked at once.
        await(() -> received("/user/sdk/behavior/report"));
    }

    @Test
    public void emulatorAnswerBlocksWithDialog() {
        // This system property makes the device read as an emulator, so the answer is
        // EMULATOR_DENIED and the status stays Default.
        ShadowSystemProperties.override("ro.kernel.qemu", "1");
        Activity activity = initWith();
        assertEquals("1001:EMULATOR_DENIED", results.get(0));
        assertEquals(FunSDK.Status.Default, FunSDK.getInstance().getStatus());
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof NormalDialog && dialog.isShowing());
        // Neither the back key nor the left button closes the dialog; the left button finishes the
        // activity instead.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        click(dialog, "ffunc_dialog_left");
        assertTrue(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedAnswerToastsAndReports1001() {
        // Game id 999 makes the server answer with an error message, which is both toasted and
        // passed to onInit.
        SollaRix.getInstance().setGameId(999);
        initWith();
        assertEquals("1001:游戏不存在", results.get(0));
        assertEquals("游戏不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyWithoutCodeGivesMinus2() throws Exception {
        // Replaces the init route with a reply whose encrypted content carries data but no code
        // field.
        SdkServer.server.createContext("/user/sdk/init", ex -> {
            try {
                // The body has the form {"content": encrypted JSON}.
                byte[] body = ("{\"content\":\"" + SdkServer.encrypt("{\"data\":{}}") + "\"}").getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        try {
            initWith();
        } finally {
            SdkServer.server.removeContext("/user/sdk/init");
        }
        assertEquals("1001:网络异常，请稍后重试", results.get(0));
    }
}
