/*
 * The game activity passes each lifecycle callback and result callback to the SollaRix singleton,
 * and in onCreate it also starts the SDK through UserSystemImpl. Every override calls super first
 * and then forwards the same arguments.
 */
package com.pelvero.jz3d;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.sollarix.psdk.SollaRix;

/**
 * The game's main activity (Unity's player activity is not rebuilt): it forwards its lifecycle to
 * SollaRix and starts the SDK.
 */
public class GYBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SollaRix receives the activity before initSDK runs. Activity-bound calls, onCreate and
        // onResume, pass this activity.
        SollaRix.getInstance().onCreate(this);
        // Java picks initSDK(GYBaseActivity) for this call, because the static type of this is
        // GYBaseActivity.
        UserSystemImpl.getInstance().initSDK(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SollaRix.getInstance().onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SollaRix.getInstance().onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SollaRix.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SollaRix.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SollaRix.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SollaRix.getInstance().onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SollaRix.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result callbacks such as the file chooser's are forwarded here, so SollaRix can route
        // them onward.
        SollaRix.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SollaRix.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SollaRix.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
