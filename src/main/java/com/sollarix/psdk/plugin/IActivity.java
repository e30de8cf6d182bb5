/*
 * Lifecycle hooks named after the host Activity's callbacks, with matching parameters for the
 * intent, result, configuration and permission cases. An implementer may leave any of them empty.
 */
package com.sollarix.psdk.plugin;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * The host activity's lifecycle, forwarded by SollaRix to each registered plugin.
 */
public interface IActivity {
    void onCreate();

    void onStart();

    void onPause();

    void onRestart();

    void onResume();

    void onStop();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
