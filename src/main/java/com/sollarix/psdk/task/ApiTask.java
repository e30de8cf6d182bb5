/*
 * Sends API requests on a background task scheduler. The caller's parameters are copied, given
 * game, channel, device and session fields, turned into JSON, RSA-encrypted into a "content"
 * envelope and posted, and the response envelope is decrypted and parsed. post makes one attempt
 * and can show a Dialog, dismissing it when the task ends, while poll repeats the request until
 * the server reports status 0 or its attempts run out. Both hand the parsed result to an
 * ApiListener: status 0 goes to onResponse with the "data" object, and everything else goes to
 * onFailed. The "extra" object of the latest response parsed by post is kept statically and sent
 * back as "extMap" on every later request.
 */
package com.sollarix.psdk.task;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.RsaUtil;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;
import com.sollarix.utils.SecTool;
import com.sollarix.utils.async.Task;
import com.sollarix.utils.async.TaskScheduler;
import com.sollarix.utils.oaid.DeviceIdentifier;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiTask {
    private static final String TAG = ApiTask.class.getSimpleName();
    private static final String RESPONSE_STATUS = "code";
    private static final String RESPONSE_MSG = "msg";
    private static final String RESPONSE_DATA = "data";
    private static final int RESPONSE_STATUS_OK = 0;

    /**
     * Set by post from each parsed response and read by assembleParams, so each request echoes the
     * "extra" the previous post response returned; null gives an empty "extMap".
     */
    private static JSONObject extJson;

    /**
     * Makes one request. A non-null dialog is shown at once on the calling thread and dismissed in
     * whichever of onSuccess, onFail or onCancel runs. A null listener still gets the dialog
     * handled, but the result is dropped.
     */
    public static void post(final Context context,
                            final String url,
                            final Map<String, Object> params,
                            final Dialog dialog,
                            final ApiListener listener) {

        if (dialog != null) {
            dialog.show();
        }

        // Copying lets assembleParams add its fields to a private map, so the caller's map is left
        // unchanged and a null params still works.
        final Map<String, Object> requestParams = new ArrayMap<>();
        if (params != null) {
            requestParams.putAll(params);
        }
        TaskScheduler.execute(new Task<JSONObject>() {
            @Override
            public JSONObject doInBackground() throws InterruptedException {
                String u = url;
                // A relative path such as "/report/c/r" gets the default host prepended; a URL
                // already starting with "http" is used as given.
                if (!u.startsWith("http")) {
                    u = "https://fs.gamesdk.example" + u;
                }
                // the report endpoint is served from the "sbj" host
                if(Objects.equals("/report/c/r", url)) {
                    // replaceFirst changes only the first "fs" in the built URL, which is the
                    // host's leading label because the scheme contains none.
                    u = u.replaceFirst("fs", "sbj");
                }
                SDKLogger.d(TAG, "URL: " + u);
                // The fields are added here on the background thread, so the session and extJson
                // current at send time are used.
                assembleParams(context, requestParams);
                String request = map2jsonStr(requestParams);
                SDKLogger.d(TAG, "Request: " + request);

                try {
                    String requestBody;
                    String encrypt = RsaUtil.rsaEncrypt(request);
                    // Only the report endpoint adds a "sec" field, which SecTool derives from the
                    // encrypted content, and only when the channel's ffpSDKId is 1002 or absent
                    // (optInt defaults to 1002).
                    if(SollaRix.getInstance().getChannelParams().optInt("ffpSDKId",
                            1002) == 1002 && Objects.equals("/report/c/r", url)) {
                        SecTool secTool = new SecTool();
                        requestBody =  "{\"content\":\"" + encrypt + "\", " +
                                "\"sec\":\"" + secTool.enCode(context, encrypt)  + "\"}";
                    } else {
                        requestBody =  "{\"content\":\"" + encrypt + "\"}";
                    }
                    // A null body ends the attempt with a null result, which onSuccess reports as
                    // code -1.
                    String responseBody = SDKUtils.httpConnect(u, "POST", "application/json", requestBody);
                    if (responseBody == null) {
                        return null;
                    }
                    // Report responses are read as plain JSON, while every other endpoint returns
                    // an envelope whose "content" must be RSA-decrypted first.
                    if(!Objects.equals("/report/c/r", url)) {
                        JSONObject envelope = new JSONObject(responseBody);
                        responseBody = RsaUtil.rsaDecrypt(envelope.getString("content"));
                    }
                    SDKLogger.d(TAG, "Response: " + responseBody);
                    JSONObject result = new JSONObject(responseBody);
                    // Overwritten on every parsed response, including with null when "extra" is
                    // missing, which makes the next request send an empty "extMap".
                    ApiTask.extJson = result.optJSONObject("extra");
                    return result;
                } catch (Exception e) {
                    SDKLogger.d(TAG, "Exception: " + e.getLocalizedMessage());
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                // The dialog is closed before the listener check, so it closes even when no
                // listener was given.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (listener == null) {
                    return;
                }
                if (result != null) {
                    try {
                        // A body without "code", or a non-zero one without "msg", throws
                        // JSONException and is reported as -2. Status 0 passes only "data", which
                        // optJSONObject may make null.
                        int status = result.getInt(RESPONSE_STATUS);
                        if (status == RESPONSE_STATUS_OK) {
                            listener.onResponse(result.optJSONObject(RESPONSE_DATA));
                        } else {
                            String msg = result.getString(RESPONSE_MSG);
                            listener.onFailed(status, msg, result.optJSONObject(RESPONSE_DATA));
                        }
                    } catch (JSONException e) {
                        SDKLogger.d(TAG, "Http response body wasn't json format!");
                        listener.onFailed(-2, ResourceHelper.getStringById(context, "ffunc_http_error"), null);
                        e.printStackTrace();
                    }
                } else {
                    SDKLogger.d(TAG, "Http connect exception or http code wasn't 200!");
                    // A null result always gives -1; the message tells a cancelled task apart from
                    // a network or decryption failure.
                    if (isCanceled()) {
                        listener.onFailed(-1, "Api task was cancelled!", null);
                    } else {
                        listener.onFailed(-1, ResourceHelper.getStringById(context, "ffunc_http_error"), null);
                    }
                }
                // Reached after both branches of onSuccess, but never from onFail or onCancel.
                listener.onCompleted();
            }

            @Override
            public void onFail(Throwable t) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                SDKLogger.d(TAG, "api task failed: " + t.getLocalizedMessage());
                if (listener == null) {
                    return;
                }
                listener.onFailed(-1, "Api task was failed!", null);
            }

            @Override
            public void onCancel() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (listener == null) {
                    return;
                }
                listener.onFailed(-1, "Api task was cancelled!", null);

            }
        });
    }

    /**
     * Repeats the request up to times attempts, waiting second seconds between attempts, after an
     * optional first wait of delay seconds, and shows no dialog. For example, times=3, second=1,
     * delay=0 gives up to three posts about a second apart and stops at the first status 0.
     */
    public static void poll(final Context context,
                            final String url,
                            final Map<String, Object> params,
                            final ApiListener listener,
                            final int times,
                            final int second,
                            final int delay) {

        final Map<String, Object> requestParams = new ArrayMap<>();
        if (params != null) {
            requestParams.putAll(params);
        }
        TaskScheduler.execute(new Task<JSONObject>() {
            @Override
            public JSONObject doInBackground() throws InterruptedException {
                if (delay > 0) {
                    SDKLogger.d(TAG, "Delay: " + delay * 1000);
                    // If the sleep is interrupted, the task is cancelled and sends nothing.
                    Thread.sleep(delay * 1000L);
                }
                String u = url;
                if (!u.startsWith("http")) {
                    u = "https://fs.gamesdk.example" + u;
                }
                SDKLogger.d(TAG, "URL: " + u);
                assembleParams(context, requestParams);
                String request = map2jsonStr(requestParams);
                SDKLogger.d(TAG, "Request: " + request);
                // The body is encrypted once, so every attempt sends the same body with the
                // parameter values taken at this point.
                String requestBody = "{\"content\":\"" + RsaUtil.rsaEncrypt(request) + "\"}";
                JSONObject result = null;
                int count = 0;
                // A do-while loop makes at least one attempt even when times is 0 or negative.
                do {
                    SDKLogger.d(TAG, "RequestCount = " + count);
                    try {
                        String responseBody = SDKUtils.httpConnect(u, "POST", "application/json", requestBody);
                        if (responseBody != null) {
                            result = new JSONObject(responseBody);
                            // Unlike post, poll always expects the encrypted envelope and never
                            // updates extJson.
                            responseBody = result.getString("content");
                            responseBody = RsaUtil.rsaDecrypt(responseBody);
                            SDKLogger.d(TAG, "Response: " + responseBody);
                            result = new JSONObject(responseBody);
                            int status = result.getInt(RESPONSE_STATUS);
                            // A non-zero status does not stop the loop, but it leaves result
                            // holding that response so the last one can be returned.
                            if (status == RESPONSE_STATUS_OK) {
                                return result;
                            }
                        }
                    } catch (Exception e) {
                        // After an exception, result keeps its last value; if decryption failed,
                        // that is the outer envelope object parsed just above.
                        SDKLogger.d(TAG, "Exception: " + e.getLocalizedMessage());
                    }
                    count++;
                    // The wait is skipped after the final attempt; with times=3, it sleeps after
                    // attempts 1 and 2 only.
                    if (times - count > 0 && second > 0) {
                        SDKLogger.d(TAG, "Sleeping: " + second * 1000);
                        // A cancelled task makes no more attempts.
                        Thread.sleep(second * 1000L);
                    }
                } while (count < times);
                // After the attempts run out, this returns the last parsed non-OK response, or
                // null if no attempt produced JSON.
                return result;
            }

            @Override
            public void onSuccess(JSONObject result) {

                // Same result handling as post's onSuccess, without any dialog.
                if (listener == null) {
                    return;
                }
                if (result != null) {
                    try {
                        int status = result.getInt(RESPONSE_STATUS);
                        if (status == RESPONSE_STATUS_OK) {
                            listener.onResponse(result.optJSONObject(RESPONSE_DATA));
                        } else {
                            String msg = result.getString(RESPONSE_MSG);
                            listener.onFailed(status, msg, result.optJSONObject(RESPONSE_DATA));
                        }
                    } catch (JSONException e) {
                        SDKLogger.d(TAG, "Http response body wasn't json format!");
                        listener.onFailed(-2, ResourceHelper.getStringById(context, "ffunc_http_error"), null);
                        e.printStackTrace();
                    }
                } else {
                    SDKLogger.d(TAG, "Http connect exception or http code wasn't 200!");
                    if (isCanceled()) {
                        listener.onFailed(-1, "Api task was cancelled!", null);
                    } else {
                        listener.onFailed(-1, ResourceHelper.getStringById(context, "ffunc_http_error"), null);
                    }
                }
                listener.onCompleted();
            }

            @Override
            public void onFail(Throwable t) {
                SDKLogger.d(TAG, "api task failed: " + t.getLocalizedMessage());
                if (listener == null) {
                    return;
                }
                listener.onFailed(-1, "Api task was failed!", null);
            }

            @Override
            public void onCancel() {
                if (listener == null) {
                    return;
                }
                listener.onFailed(-1, "Api task was cancelled!", null);

            }
        });
    }

    /**
     * Writes the fields into the given map, replacing any caller keys of the same names, except
     * that "extra" is kept when present. A null map is swapped for a local one that is then
     * discarded, so the caller sees none of the added fields.
     */
    public static void assembleParams(Context context, Map<String, Object> params) {
        if (params == null) {
            params = new ArrayMap<>();
        }
        params.put("gameId", SollaRix.getInstance().getGameId());
        JSONObject channelParams = SollaRix.getInstance().getChannelParams();
        params.put("sdkTypeId", channelParams.optInt("ffpSDKId", 1002));
        params.put("subChannelId", SollaRix.getInstance().getChannelId());
        params.put("idfa", SDKUtils.getUUID(context));
        params.put("imei", SDKUtils.getIMEI(context, true));
        params.put("androidId", SDKUtils.getAndroidID(context));
        String deviceId = SDKUtils.getIMEI(context);
        // deviceId comes from the one-argument getIMEI, not the overload used for "imei", and
        // falls back to the OAID when that value is empty or null.
        params.put("deviceId", TextUtils.isEmpty(deviceId) ? DeviceIdentifier.getOAID() : deviceId);
        params.put("macAddress", SDKUtils.getMacAddress(context));
        params.put("model", SDKUtils.getModel());
        if (SDKUtils.isHarmonyOs()) {
            // For example, release "12" with Harmony version "2.0" gives "AND12+Harmony2.0"; other
            // systems give "AND12".
            params.put("release", "AND" + SDKUtils.getRelease() + "+Harmony" + SDKUtils.getHarmonyVersion());
        } else {
            params.put("release", "AND" + SDKUtils.getRelease());
        }
        params.put("version", "5.3.0");
        params.put("session", SDKUtils.getSession());
        // containsKey keeps an explicit null "extra" as null; only a missing key becomes "".
        params.put("extra", params.containsKey("extra") ? params.get("extra") : "");
        params.put("extMap", extJson == null ? "" : extJson.toString());
    }

    /**
     * A null map gives an empty string rather than "{}"; otherwise JSONObject turns the map's
     * entries into JSON.
     */
    public static String map2jsonStr(Map<String, Object> params) {
        if (params == null) {
            return "";
        }

        JSONObject json = new JSONObject(params);
        return json.toString();
    }

    /**
     * Builds a form string in which keys are appended as they are and values are passed through
     * String.valueOf and UTF-8 URL encoding; null values become empty. For example, a=1 and b="x
     * y" give "a=1&b=x+y", in the map's iteration order.
     */
    public static String map2formStr(Map<String, Object> params) {
        if (params == null) {
            return "";
        }
        String result = "";
        for (String k : params.keySet()) {
            String v = "";
            if (params.get(k) != null) {
                try {
                    v = URLEncoder.encode(String.valueOf(params.get(k)), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
            result += k + "=" + v + "&";
        }
        if (result.isEmpty()) {
            return "";
        }
        // Drops the trailing "&" left by the loop; an empty map already returned "" above.
        return result.substring(0, result.lastIndexOf("&"));
    }
}
