/*
 * Runs one encrypted JSON POST through TaskScheduler and turns the reply into ApiListener
 * callbacks. post shows the optional dialog and copies the caller's params. The background step
 * then builds the URL, adds the common fields from assembleParams, RSA-encrypts the JSON into a
 * content wrapper, sends it and decrypts the reply. onSuccess, onFail and onCancel each dismiss
 * the dialog and map the outcome to onResponse or onFailed. The extra object from the latest reply
 * is held in a static field and sent back as extMap on the next request, so all requests share
 * that state.
 */
package com.sollarix.csdk.contro;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.sollarix.psdk.SollaRix;
import com.sollarix.psdk.task.ApiListener;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.RsaUtil;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;
import com.sollarix.utils.async.Task;
import com.sollarix.utils.async.TaskScheduler;
import com.sollarix.utils.oaid.DeviceIdentifier;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiTask {

    private static final String RESPONSE_STATUS = "code";
    private static final String RESPONSE_MSG = "msg";
    private static final String RESPONSE_DATA = "data";
    private static final int RESPONSE_STATUS_OK = 0;
    private static final String TAG = ApiTask.class.getSimpleName();
    /**
     * Replaced by each successfully decrypted reply's extra object (null when the reply has none),
     * and echoed as extMap by assembleParams.
     */
    private static JSONObject extJson;

    /**
     * 发送POST请求以及处理**/
    public static void post(final Context context, final String url, Map<String, Object> param, final Dialog dialog, final ApiListener listener) {
        // Shown before the task is scheduled; each outcome callback below dismisses it if it is
        // still showing.
        if (dialog != null) dialog.show();

        // Copying into a fresh map keeps assembleParams' additions out of the caller's map and
        // allows a null param.
        final Map<String, Object> params = new ArrayMap<>();
        if (param != null) params.putAll(param);
        // 在子线程执行，而不是主线程
        TaskScheduler.execute(new Task<JSONObject>() {
            @Override
            public JSONObject doInBackground() throws InterruptedException {
                // 1、拼接URL
                String newUrl = url.startsWith("http") ? url : "https://fs.gameapi.example" + url;
                newUrl = newUrl.replaceFirst("fs", "zs");
                SDKLogger.d(TAG, "URL: " + newUrl);
                // 2、拼接请求参数
                assembleParams(context, params);
                String str = map2jsonStr(params);
                // Only the key names are logged, not the values.
                SDKLogger.d(TAG, "Request: " + params.keySet());
                // 3、加密解密
                try {
                    // The request body is {"content": encrypted JSON}, and the reply must have the
                    // same shape, with content decrypting to the real body. A null reply, a
                    // missing content key or any encryption, decryption or parse error returns
                    // null, which onSuccess reports as a -1 error.
                    String resp = SDKUtils.httpConnect(newUrl, "POST", "application/json",
                            "{\"content\":\"" + RsaUtil.rsaEncrypt(str) + "\"}");
                    if (resp == null) return null;
                    resp = RsaUtil.rsaDecrypt(new JSONObject(resp).getString("content"));
                    SDKLogger.d(TAG, "Response: " + resp);
                    JSONObject body = new JSONObject(resp);
                    extJson = body.optJSONObject("extra");
                    return body;
                } catch (Exception e) {
                    SDKLogger.d(TAG, "Exception: " + e.getLocalizedMessage());
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public void onSuccess(JSONObject body) {
                // 进度条消失
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                // Without a listener nothing is reported, and onCompleted is not called either.
                if (listener == null) {
                    return;
                }

                if (body != null) {
                    try {
                        // Code 0 is success and passes only the data object (null if it is
                        // missing) to onResponse. Any other code goes to onFailed with msg and
                        // data; for example, code 2006 arrives as onFailed(2006, msg, data). A
                        // missing code or msg, or a JSONException thrown by the listener's
                        // onResponse, falls to the catch and is reported as -2.
                        final int status = body.getInt(RESPONSE_STATUS);
                        if (status == RESPONSE_STATUS_OK) {
                            listener.onResponse(body.optJSONObject(RESPONSE_DATA));
                        } else {
                            listener.onFailed(status, body.getString(RESPONSE_MSG), body.optJSONObject(RESPONSE_DATA));
                        }
                    } catch ( JSONException e) {
                        SDKLogger.d(TAG, "Http response body wasn't json format!");
                        listener.onFailed(-2, ResourceHelper.getStringById(context, "ffunc_http_error"), null);
                        e.printStackTrace();
                    }
                } else {
                    SDKLogger.d(TAG, "Http connect exception or http code wasn't 200!");
                    // A null body after cancellation gets the cancel message; both branches use
                    // code -1.
                    if (isCanceled()) {
                        listener.onFailed(-1, "Api task was cancelled!", null);
                    } else {
                        listener.onFailed(-1, ResourceHelper.getStringById(context, "ffunc_http_error"), null);
                    }
                }
                // Runs after either branch of onSuccess, but never from onFail or onCancel.
                listener.onCompleted();
            }

            @Override
            public void onFail(Throwable t) {
                // 进度条消失
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                SDKLogger.d(TAG, "api task failed: " + t.getLocalizedMessage());
                if (listener == null) {
                    return;
                }
                // Unlike onSuccess, this path never calls onCompleted.
                listener.onFailed(-1, "Api task was failed!", null);
            }

            @Override
            public void onCancel() {
                // 进度条消失
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                if (listener == null) {
                    return;
                }
                listener.onFailed(-1, "Api task was cancelled!", null);
            }
        });
    }
    /**请求参数的拼接**/
    public static void assembleParams(Context context, Map<String, Object> param) {
        if (param == null) param = new ArrayMap<>();
        param.put("gameId", SollaRix.getInstance().getGameId());
        param.put("sdkTypeId", SollaRix.getInstance().getChannelParams().optInt("ffpSDKId", 1002));
        param.put("subChannelId", SollaRix.getInstance().getChannelId());
        param.put("idfa", SDKUtils.getUUID(context));
        param.put("imei", SDKUtils.getIMEI(context, true));
        param.put("androidId", SDKUtils.getAndroidID(context));
        // 取IMEI 第一优先 取不到则取OAID
        String deviceId = SDKUtils.getIMEI(context);
        param.put("deviceId", TextUtils.isEmpty(deviceId) ? DeviceIdentifier.getOAID() : deviceId);
        param.put("macAddress", SDKUtils.getMacAddress(context));
        param.put("model", SDKUtils.getModel());
        // release is "AND" plus the OS release, with "+Harmony" and its version appended on
        // HarmonyOS; for example, release 10 gives "AND10".
        if (SDKUtils.isHarmonyOs()) {
            param.put("release", "AND" + SDKUtils.getRelease() + "+Harmony" + SDKUtils.getHarmonyVersion());
        } else {
            param.put("release", "AND" + SDKUtils.getRelease());
        }
        // Fixed SDK version string, sent with every request.
        param.put("version", "5.3.0");
        param.put("session", SDKUtils.getSession());
        param.put("extra", param.containsKey("extra") ? param.get("extra") : "");
        param.put("extMap", extJson != null ? extJson.toString() : "");
    }
    /**
     * 将参数Map转化为JsonString**/
    public static String map2jsonStr(Map<String, Object> params) {
        // A null map yields an empty string, not "{}".
        if (params == null) return "";
        JSONObject jsonParams = new JSONObject(params);
        return jsonParams.toString();
    }

    /**
     * Joins key=value pairs with "&", URL-encoding values as UTF-8 but leaving keys as they are; a
     * null value becomes empty, and a value of "x y" becomes x+y. An empty map gives an empty
     * string, and the trailing "&" is removed with lastIndexOf.
     */
    public static String map2formStr(Map<String, Object> params) {
        if (params == null) return "";
        StringBuffer body = new StringBuffer();
        for (String key : params.keySet()) {
            String value = "";
            if (params.get(key) != null) {
                try {
                    value = URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
            body.append(key).append("=").append(value).append("&");
        }
        return body.length() == 0 ? "" : body.substring(0, body.lastIndexOf("&"));
    }
}
