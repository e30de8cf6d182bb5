/*
 * Connects the game's Unity side to a channel SDK through ChannelApi. Each entry point forwards a
 * request to ChannelApi, and the ChannelApi callbacks reply by sending named messages (OnInit,
 * OnLogin, OnLogout, OnScreenRotated) through UnityMessageSender. initSDK(GYBaseActivity) has to
 * run first, because its success callback sets the inherited mInited flag that login checks. The
 * inherited mActivity is used by the dialog, orientation, asset and exit code. Role uploads, the
 * token hand-off and the privacy screen arrive through extraAPI as integer flags with JSON
 * payloads. getSDKVersion joins the versions from two bundled asset configs.
 */
package com.pelvero.jz3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.view.OrientationEventListener;

import com.pelvero.jz3d.usersystem.UserSystemBase;
import com.pelvero.jz3d.utils.LanguageUtil;
import com.pelvero.jz3d.utils.LogUtil;
import com.pelvero.jz3d.utils.UtilsHelper;
import com.velvonex.api.ChannelApi;
import com.velvonex.base.bean.Order;
import com.velvonex.base.bean.Role;
import com.velvonex.base.bean.UserInfo;
import com.velvonex.core.callback.ExitListener;
import com.velvonex.core.callback.InitListener;
import com.velvonex.core.callback.LoginListener;
import com.velvonex.core.callback.LogoutListener;
import com.velvonex.core.callback.PayListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSystemImpl extends UserSystemBase {

    /**
     * getInstance creates this lazily on its first call and returns the same object on every later
     * call.
     */
    private static UserSystemImpl sInstance;
    // Channel upload status for extraAPI flags 100, 101 and 102
    private final int[] statusCodes = {2, 1, 3};

    public static UserSystemImpl getInstance() {
        if (null == sInstance) {
            sInstance = new UserSystemImpl();
        }
        return sInstance;
    }

    /**
     * This overload does nothing; the GYBaseActivity overload below does the channel setup.
     */
    @Override
    public void initSDK(Activity activity) {
    }

    @Override
    public void initSDK(GYBaseActivity act) {
        super.initSDK(act);
        LogUtil.LOGD("begin initSDK");

        ChannelApi api = ChannelApi.getInstance();
        api.init(act, new InitListener() {
            @Override
            public void initSuccess() {
                LogUtil.LOGD("init success channelId:%s appId:%s", getChannel(), api.getAppId());

                // The logout listener is registered only inside the init success callback, so
                // OnLogout can reach Unity only after initialisation has succeeded.
                api.setLogoutListener(new LogoutListener() {
                    @Override
                    public void onLogoutSuccess() {
                        LogUtil.LOGD("logout success.");

                        UnityMessageSender.sendToSdk("OnLogout");
                    }

                    @Override
                    public void onLogoutFail() {
                        LogUtil.LOGD("logout failed.");
                    }
                });
                // The listener fires on every sensor change. Only when the display rotation
                // differs from UtilsHelper.getScreenOri is the converted orientation sent to
                // Unity.
                OrientationEventListener listener = new OrientationEventListener(mActivity.getApplicationContext()) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        final int ori = mActivity.getWindowManager().getDefaultDisplay().getRotation();
                        if (UtilsHelper.getScreenOri() != ori) {
                            UnityMessageSender.sendToSdk("OnScreenRotated", String.valueOf(UtilsHelper.transferOrientation(ori)));
                        }
                    }
                };
                // If the device cannot detect orientation, the listener stays off and
                // OnScreenRotated is never sent.
                if (listener.canDetectOrientation()) {
                    listener.enable();
                } else {
                    listener.disable();
                }
                // The flag is set before OnInit is sent, so a login made in response to OnInit
                // passes the mInited check.
                mInited = true;
                UnityMessageSender.sendToSdk("OnInit");
            }

            @Override
            public void initFail(int failCode, String errorMsg) {
                LogUtil.LOGD("initSDK fail");
                // With mInited false, every later login call only logs and returns, without
                // contacting the channel.
                mInited = false;

                // The dialog is built on the UI thread. Confirming it finishes the activity if it
                // is not already finishing, asks the channel to exit, and then ends the process
                // with status 1.
                mActivity.runOnUiThread(() -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                            builder.setTitle(LanguageUtil.getString("gy_hint"));
                            builder.setMessage(LanguageUtil.getString("gy_init_failed"));
                            builder.setPositiveButton(LanguageUtil.getString("gy_confirm"), (dialog, which) -> {
                                dialog.dismiss();
                                if (!mActivity.isFinishing()) {
                                    mActivity.finish();
                                }
                                exitGame();
                                System.exit(1);
                            });
                            builder.create().show();
                        }
                );
            }
        });
    }

    @Override
    public void login() {
        // Without a successful init, login only logs; no OnLogin message is sent, so Unity gets no
        // reply.
        if (mInited) {
            LogUtil.LOGD("begin login");

            ChannelApi api = ChannelApi.getInstance();
            api.login(new LoginListener() {
                @Override
                public void onLoginSuccess(String sessionId) {
                    JSONObject jsonLoginInfo = new JSONObject();
                    try {
                        JSONObject loginOnGameServerReq = new JSONObject();
                        // The session id is URL-encoded as UTF-8, so for example "a+b/c" becomes
                        // "a%2Bb%2Fc".
                        loginOnGameServerReq.put("session_id", URLEncoder.encode(sessionId, "UTF-8"));
                        loginOnGameServerReq.put("app_id", api.getAppId());

                        jsonLoginInfo.put("type", "velvonex");
                        jsonLoginInfo.put("url_type", "gyLogin");
                        jsonLoginInfo.put("phpReqParams", loginOnGameServerReq);

                        LogUtil.LOGD("login success! sessionId:%s", sessionId);
                    } catch (JSONException | UnsupportedEncodingException e) {
                        LogUtil.LOGD("json exception, login failed!");
                        e.printStackTrace();
                    }
                    // This is sent even after a caught exception; in that case the JSON holds only
                    // the fields put before the failure, possibly none.
                    UnityMessageSender.sendToSdk("OnLogin", jsonLoginInfo.toString());
                }

                @Override
                public void onLoginFail(int failCode, String errorMsg) {
                    LogUtil.LOGD("login failed! failCode:%s", failCode);

                    JSONObject jsonLoginInfo = new JSONObject();
                    try {
                        // Every login failure reaches Unity as the same OnLogin message with type
                        // cancelLogin; failCode and errorMsg are only logged.
                        jsonLoginInfo.put("type", "cancelLogin");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    UnityMessageSender.sendToSdk("OnLogin", jsonLoginInfo.toString());
                }
            });
        } else {
            LogUtil.LOGD("SDK is not inited, can't do login.");
        }
    }

    @Override
    public void logout() {
        LogUtil.LOGD("begin logout");
        ChannelApi.getInstance().logout();
    }

    @Override
    public void purchase(String json) {
        try {
            // Each getString or getInt throws JSONException when its key is absent or the wrong
            // type. That jumps to the catch below, so no order reaches the channel unless all ten
            // fields are readable.
            JSONObject jsonObject = new JSONObject(json);
            String orderId = jsonObject.getString("orderId");
            int payMoney = jsonObject.getInt("payMoney");
            String roleId = jsonObject.getString("roleId");
            String roleName = jsonObject.getString("roleName");
            String serverId = jsonObject.getString("serverId");
            String productId = jsonObject.getString("productId");
            String productName = jsonObject.getString("productName");
            String productDesc = jsonObject.getString("productDesc");
            String productCount = jsonObject.getString("productCount");
            String notifyUrl = jsonObject.getString("notifyURL");

            LogUtil.LOGD("支付参数: %s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n",
                    orderId, payMoney, roleId, roleName, serverId, productId, productName, productDesc, productCount, notifyUrl);

            Order order = new Order();
            order.setMoney(payMoney);
            order.setCpOrderId(orderId);
            order.setProductId(productId);
            order.setProductName(productName);
            // productCount arrives as a string and is converted to an int here.
            order.setProductCount(Integer.parseInt(productCount));
            order.setProductDescription(productDesc);
            order.setNotifyUrl(notifyUrl);

            // Without payExtra, the extra data is roleId, roleName and serverId joined by
            // underscores; for example "1001", "Hero" and "s3" give "1001_Hero_s3".
            if (jsonObject.has("payExtra")) {
                order.setPayExtraData(jsonObject.getString("payExtra"));
            } else {
                order.setPayExtraData(String.format("%s_%s_%s", roleId, roleName, serverId));
            }

            // Both pay outcomes are only logged; no result message is sent to Unity from here.
            ChannelApi.getInstance().pay(order, new PayListener() {
                @Override
                public void paySuccess(String orderId) {
                    LogUtil.LOGD("支付成功");
                }

                @Override
                public void payFail() {
                    LogUtil.LOGD("支付失败");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void extraAPI(int flag, String msg) {
        LogUtil.LOGD("flag: %d, msg:%s", flag, msg);
        LogUtil.LOGE("flag: %d, msg:%s", flag, msg);
        // Flags 100 to 102 upload role data, 103 passes login tokens to the channel and 107 shows
        // the privacy screen. Any other flag is only logged.
        switch (flag) {
            case 100:
            case 101:
            case 102:
                try {
                    // All twelve keys are required; a missing key throws JSONException and nothing
                    // is uploaded.
                    JSONObject jsonObject = new JSONObject(msg);

                    String u_server_id = jsonObject.getString("uServerId");
                    String server_name = jsonObject.getString("serverName");
                    String role_id = jsonObject.getString("roleId");
                    String role_name = jsonObject.getString("roleName");
                    String role_level = jsonObject.getString("roleLevel");
                    String vip_level = jsonObject.getString("vipLevel");
                    String role_create_time = jsonObject.getString("roleCreateTime");
                    String role_update_time = jsonObject.getString("serverTime");
                    String balance = jsonObject.getString("remainGold");
                    String rebirth_level = jsonObject.getString("changeJobTimes");
                    String partyName = jsonObject.getString("guildName");
                    String combatPower = jsonObject.getString("fightCap");

                    Role role = new Role();

                    role.setServerId(u_server_id);
                    role.setServerName(server_name);
                    role.setRoleId(role_id);
                    role.setRoleName(role_name);
                    // These numeric fields arrive as strings: levels, VIP and balance are parsed
                    // to int, and the two times and combat power to long.
                    role.setRoleLevel(Integer.parseInt(role_level));
                    role.setRebirthLevel(Integer.parseInt(rebirth_level));
                    role.setVipLevel(Integer.parseInt(vip_level));
                    role.setBalance(Integer.parseInt(balance));
                    role.setPartyName(partyName);
                    role.setRoleCreateTime(Long.parseLong(role_create_time));
                    role.setRoleUpdateTime(Long.parseLong(role_update_time));
                    // The specific server id and server start time are always sent as an empty
                    // string and 0.
                    role.setSpecificServerId("");
                    role.setServerStartTime(0);
                    role.setCombatPower(Long.parseLong(combatPower));

                    // flag minus 100 indexes statusCodes, so 100 sends 2, 101 sends 1 and 102
                    // sends 3.
                    ChannelApi.getInstance().uploadRoleInfo(role, statusCodes[flag - 100]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case 103:
                try {
                    // For flag 103 the token fields sit in a nested object, e.g.
                    // {"jsonInfo":{"access_token":…,"user_id":…,"unique_id":…}}. A missing object
                    // or key throws, and no UserInfo is passed on.
                    JSONObject jsonObject = new JSONObject(msg).getJSONObject("jsonInfo");

                    String access_token = jsonObject.getString("access_token");
                    String user_id = jsonObject.getString("user_id");
                    String unique_id = jsonObject.getString("unique_id");

                    UserInfo userInfo = new UserInfo();
                    userInfo.setAccessToken(access_token);
                    userInfo.setUserId(user_id);
                    userInfo.setUniqueId(unique_id);

                    ChannelApi.getInstance().onLoginResponse(userInfo);
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 107:
                ChannelApi.getInstance().showPrivacy();
                break;
        }
    }

    @Override
    public String getSDKVersion() {
        // The result is the middleware version, then "#", then the channel config version. A
        // missing file or key leaves its side empty: "2.1#" when only the middleware gives a
        // version, "#" when neither does.
        String res = "";
        JSONObject middleware = getConfigJson("xc_jh_sdk/mkt_middleware_info.json");
        if (middleware != null) {
            res = middleware.optString("version", "");
        }
        res += "#";
        JSONObject config = getConfigJson("xc_jh_sdk/xc_channel_config.json");
        if (config != null) {
            res += config.optString("version", "");
        }

        return res;
    }

    /**
     * Lines are joined without separators, which JSON parsing tolerates. Any failure (missing
     * asset, read error, invalid JSON) is caught and returns null. This relies on mActivity being
     * set.
     */
    private JSONObject getConfigJson(String path) {
        JSONObject obj = null;
        try {
            StringBuilder builder = new StringBuilder();
            AssetManager as = mActivity.getApplicationContext().getAssets();
            BufferedReader bf = new BufferedReader(new InputStreamReader(as.open(path)));
            String line = "";
            while ((line = bf.readLine()) != null) {
                builder.append(line);
            }
            bf.close();
            obj = new JSONObject(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public String getChannel() {
        return ChannelApi.getInstance().getPackageId();
    }

    @Override
    public String getChannelVar(int varType) {
        // 1000 returns the app id, 1001 the channel package id, and any other value an empty
        // string.
        switch (varType) {
            case 1000:
                return ChannelApi.getInstance().getAppId();
            case 1001:
                return getChannel();
        }
        return "";
    }

    @Override
    public void exitGame() {
        // Only a confirmed exit finishes the activity; a cancel leaves the game running.
        ChannelApi.getInstance().exit(mActivity, new ExitListener() {
            @Override
            public void exitSuccess() {
                mActivity.finish();
            }

            @Override
            public void exitCancel() {

            }
        });
    }

}
