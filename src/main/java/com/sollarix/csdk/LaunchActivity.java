/*
 * Serves as a launcher Activity that pins font scale to 1, goes fullscreen, and on first run gates
 * entry behind a privacy dialog and an optional permission explanation before handing off to the
 * game Activity named in its manifest meta-data. The privacy flag read in onCreate chooses between
 * the dialog path and going straight to startMain; declining kills the process. Each path that
 * continues ends in startMain, which checks the package signature for one SDK id, then starts the
 * configured Activity and finishes itself.
 */
package com.sollarix.csdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.sollarix.csdk.ui.PermiTipDialog;
import com.sollarix.csdk.ui.ProtoTipDialog;
import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.SDKUtils;
import com.sollarix.utils.SignUtils;

import java.util.Objects;

import org.json.JSONArray;

public class LaunchActivity extends Activity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(getConfigurationContext(newBase));
    }

    /**
     * Builds a configuration context with fontScale 1, so the system font-size setting does not
     * resize this Activity's text; it is applied in attachBaseContext, before the Activity uses
     * its resources.
     */
    private static Context getConfigurationContext(Context context) {
        Resources res = context.getResources();
        Configuration newConfig = res.getConfiguration();
        newConfig.fontScale = 1;//1 设置正常字体大小的倍数
        return context.createConfigurationContext(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * 设置为全面屏,支持挖孔屏等;实现沉浸式
         */
        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // The flags are ORed onto the current visibility so existing bits are kept;
        // IMMERSIVE_STICKY lets bars that are swiped in hide again.
        getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | uiFlags);
        // layoutInDisplayCutoutMode exists only from API 28 (P); SHORT_EDGES lets content draw
        // into the cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            this.getWindow().setAttributes(attributes);
        }
        // Once privacy was agreed, the dialog is skipped.
        boolean agreedPrivacy = SDKUtils.getSP(this, "isAgreedPrivacy", false);
        if (!agreedPrivacy) {
            //隐私协议
            privacyTips();
        } else {
            startMain();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1861 is the request code used for READ_PHONE_STATE below. startMain runs whether or not
        // the permission was granted, since grantResults is never read.
        if (requestCode == 1861) startMain();
    }

    private void privacyTips() {
        ProtoTipDialog dialog = new ProtoTipDialog(this, new ProtoTipDialog.ReadCallBack() {
            @Override
            public void agree() {
                SollaRix.getInstance().agreedPrivacy();
                // A missing or unparsable permissions.json is swallowed and treated like an empty
                // list, which skips the explanation dialog and goes straight to startMain.
                JSONArray data = null;
                try {
                    data = new JSONArray(SDKUtils.getAssetsFile(LaunchActivity.this, "sollarix/permissions/permissions.json"));
                } catch (Exception ignored) {
                }
                if (data == null || data.length() <= 0) {
                    startMain();
                    return;
                }
                PermiTipDialog dialog = new PermiTipDialog(LaunchActivity.this, data, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // READ_PHONE_STATE is requested only below Android 10 (Q) and only when
                        // not already held; in that case onRequestPermissionsResult continues the
                        // launch, otherwise the game starts as soon as the dialog is dismissed.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !SDKUtils.checkPermission(LaunchActivity.this, "android.permission.READ_PHONE_STATE")) {
                            SDKUtils.requestPermission(LaunchActivity.this, new String[]{"android.permission.READ_PHONE_STATE"}, 1861);
                        } else {
                            startMain();
                        }
                    }
                });
                dialog.show();
            }

            @Override
            public void denial() {
                // Declining finishes this Activity and kills the whole process, so the game never
                // starts.
                LaunchActivity.this.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    private void startMain() {
        // 校验包签名
        if (SollaRix.getInstance().getChannelParams().optInt("ffpSDKId", 1002) == 1002 &&
                !Objects.equals("c469544b845962c3fe042452fcf58077", SignUtils.getPackageSign(this))) {
            throw new RuntimeException("jks md5 verify failed");
        }
        try {
            // The target class comes from this Activity's main_activity meta-data. Missing
            // meta-data, a missing class name or an unknown class ends in the RuntimeException
            // below.
            Bundle metaData = this.getPackageManager().getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA).metaData;
            String mainActivity = metaData.getString("main_activity");
            Intent intent = new Intent(getApplicationContext(), Class.forName(mainActivity));
            startActivity(intent);
            // Zero-duration transitions hide the hand-off, and finish removes the launcher from
            // the back stack.
            overridePendingTransition(0, 0);
            finish();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }
}
