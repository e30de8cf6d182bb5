/*
 * This is the set of calls the game scripts make on the SDK side: init, login, logout, purchase,
 * role data through extraAPI, channel queries and exit. Subclasses implement them and share the
 * stored activity and init flag.
 */
package com.pelvero.jz3d.usersystem;

import android.app.Activity;

import com.pelvero.jz3d.GYBaseActivity;

/**
 * What the game's Unity scripts call on the SDK side.
 */
public abstract class UserSystemBase {

    protected Activity mActivity;
    protected boolean mInited;

    public abstract void initSDK(Activity activity);

    /**
     * Java picks this overload over initSDK(Activity) for any argument whose static type is
     * GYBaseActivity. It only stores the activity.
     */
    public void initSDK(GYBaseActivity act) {
        mActivity = act;
    }

    public abstract void login();

    public abstract void logout();

    public abstract void purchase(String json);

    public abstract void extraAPI(int flag, String msg);

    public abstract String getSDKVersion();

    public abstract String getChannel();

    public abstract String getChannelVar(int varType);

    public abstract void exitGame();
}
