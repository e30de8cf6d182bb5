/*
 * Sets up tests that need an initialized FunSDK. init builds an activity, registers a listener
 * that logs each callback as a short string in events, and waits for a successful init. login
 * clears the call throttle, calls FunSDK.login and waits for its outcome. lastEvent and awaitLogin
 * read the newest entry of events.
 */
package com.sollarix.csdk;

import android.app.Activity;
import android.app.Dialog;

import com.sollarix.SdkTestBase;
import com.sollarix.csdk.ui.BaseDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * FunSDK as the game starts it, recording what its listener hears.
 */
public abstract class FunSdkTestBase extends SdkTestBase {

    protected final List<String> events = new ArrayList<>();
    protected Activity activity;

    protected void init() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FunSDK.getInstance().init(activity, new SDKListener() {
            // Entries read "init <code>", "login <code> <msg>", "logout" or "exit", e.g. login
            // 1000 followed by the token.
            public void onInit(int code, String msg) {
                events.add("init " + code);
            }

            public void onLogin(int code, String msg) {
                events.add("login " + code + " " + msg);
            }

            public void onLogout() {
                events.add("logout");
            }

            public void onExit() {
                events.add("exit");
            }
        });
        await(() -> events.contains("init 1000"));
    }

    /** login() and wait for the dialog it opens or for its result */
    protected Dialog login() throws Exception {
        Field lastLoginTime = FunSDK.class.getDeclaredField("lastLoginTime");
        lastLoginTime.setAccessible(true);
        // Zeroing lastLoginTime lets back-to-back login calls pass the frequency check that
        // notInitThrottleAndExit runs into.
        lastLoginTime.set(FunSDK.getInstance(), 0L);
        int before = events.size();
        Dialog old = latestDialog();
        FunSDK.getInstance().login();
        // Done on a new callback or on a newly shown dialog of a BaseDialog subclass; a plain
        // BaseDialog does not count.
        await(() -> events.size() > before || (latestDialog() != old && latestDialog().isShowing()
                && latestDialog().getClass() != BaseDialog.class));
        return latestDialog();
    }

    protected String lastEvent() {
        return events.get(events.size() - 1);
    }

    protected void awaitLogin() {
        // Waits until the newest event is a login result, success or failure.
        await(() -> lastEvent().startsWith("login"));
    }
}
