/*
 * Builds the request parameters for each user-SDK endpoint and passes them to ApiTask.post, which
 * adds the common device and game fields, sends the request and maps the reply to the listener.
 * Most calls add the activeTime saved from the init response; bind and getPopupInfo do not. The
 * calls that pass a BaseDialog have it shown by ApiTask while the request runs, while the others
 * run with no dialog. The CODE_ constants name server status codes, which ApiTask passes through
 * as the code of onFailed.
 */
package com.sollarix.csdk.contro;

import android.content.Context;
import android.util.ArrayMap;

import com.sollarix.csdk.ui.BaseDialog;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.CheckEmulatorUtil;
import com.sollarix.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Api Define
 */
public class ApiClient {

    public static final int CODE_TOKEN_ERROR = 2006;
    public static final int CODE_ANTI_LOGIN = 2117;
    public static final int CODE_ANTI_VERIFY = 2118;

    /**
     * Runs the system-property check and sends its result under "emulator", the matched entries as
     * a String array, and the check's value. activeTime is saved from this call's response in
     * FunSDK.init, so the very first run sends the empty default.
     */
    public static void init(final Context context, final ApiListener listener) {
        List<String> list = new ArrayList<>();
        CheckEmulatorUtil.CheckResult checkResult = CheckEmulatorUtil.readSysProperty(context, list);
        String[] devices = list.toArray(new String[list.size()]);
        Map<String, Object> param = new ArrayMap<>();
        param.put("emulator", checkResult.getResult());
        param.put("hardwareHitSerialId", devices);
        param.put("hardwareInfo", checkResult.getValue());
        param.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        ApiTask.post(context, "/user/sdk/init", param, null, listener);
    }

    public static void token(Context context, String token, ApiListener listener) {
        Map<String, Object> param = new ArrayMap<>();
        param.put("token", token);
        param.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        ApiTask.post(context, "/user/sdk/login/token", param, new BaseDialog(context, false), listener);
    }

    /**
     * The verification code goes under "vcode", and areaCode is sent as a number.
     */
    public static void smsLogin(Context context, int areaCode, String phone, String code, ApiListener listener) {
        Map<String, Object> param = new ArrayMap<>();
        param.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        param.put("areaCode", areaCode);
        param.put("phone", phone);
        param.put("vcode", code);
        ApiTask.post(context, "/user/sdk/login/code", param, new BaseDialog(context, false), listener);
    }

    public static void login(Context context, String uName, String pwd, ApiListener listener) {
        Map<String, Object> param = new ArrayMap<>();
        param.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        param.put("uname", uName);
        param.put("password", pwd);
        ApiTask.post(context, "/user/sdk/login/pwd", param, new BaseDialog(context, false), listener);
    }

    /**
     * The third-party credential is sent under "token" together with a numeric type; no dialog is
     * shown, so the caller handles its own progress UI.
     */
    public static void thirdLogin(Context context, int type, String data, ApiListener listener) {
        Map<String, Object> param = new ArrayMap<>();
        param.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        param.put("type", type);
        param.put("token", data);
        ApiTask.post(context, "/user/sdk/login/third", param, null, listener);
    }

    public static void visitorLogin(Context context, ApiListener listener) {
        Map<String, Object> param = new ArrayMap<>();
        param.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        ApiTask.post(context, "/user/sdk/login/tourist", param, new BaseDialog(context, false), listener);
    }

    /**
     * type is passed through unchanged; no dialog is shown while the code is sent.
     */
    public static void sendVCode(Context context, int type, int areaCode, String phone, ApiListener listener) {
        Map<String, Object> param = new ArrayMap<>();
        param.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        param.put("type", type);
        param.put("areaCode", areaCode);
        param.put("phone", phone);
        ApiTask.post(context, "/user/sdk/sms/send", param, null, listener);
    }

    /**
     * Unlike most calls, bind sends no activeTime; the token identifies the account that the phone
     * is bound to.
     */
    public static void bind(Context context, String token, int areaCode, String phone, String vCode, ApiListener listener) {
        Map<String, Object> param = new ArrayMap<>();
        param.put("token", token);
        param.put("areaCode", areaCode);
        param.put("phone", phone);
        param.put("vcode", vCode);
        ApiTask.post(context, "/user/sdk/phone/bind", param, new BaseDialog(context, false), listener);
    }

    public static void idVerify(Context context, String token, String realName, String idCard, ApiListener listener) {
        Map<String, Object> param = new ArrayMap<>();
        param.put("token", token);
        param.put("realName", realName);
        param.put("idCard", idCard);
        param.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        ApiTask.post(context, "/user/sdk/idCard/authentication", param, new BaseDialog(context, false), listener);
    }

    /**
     * Reporting stops once isCreatedRole is set by FunSDK.setRoleBean, so only steps before role
     * creation, such as init and login, are reported. With a null listener ApiTask drops the
     * result, so callers get no outcome.
     */
    public static void report(final Context context, int dataType, int status, final String message) {
        if (SDKUtils.getSP(context, "isCreatedRole", false)) return;
        Map<String, Object> param = new ArrayMap<>();
        param.put("activeTime", SDKUtils.getSP(context, "activeTime", ""));
        param.put("dataType", dataType);
        param.put("status", status);
        param.put("message", message);
        ApiTask.post(context, "/user/sdk/behavior/report", param, null, null);
    }

    /**
     * Uses a different path prefix from the user endpoints and sends no activeTime;
     * FunSDK.setRoleBean calls it for dataType 2.
     */
    public static void getPopupInfo(Context context, String token, String serverId, String roleId, ApiListener listener) {
        Map<String, Object> param = new ArrayMap<>();
        param.put("token", token);
        param.put("serverId", serverId);
        param.put("roleId", roleId);
        ApiTask.post(context, "/red-envelope/sdk/userPopupInfo", param, null, listener);
    }
}
