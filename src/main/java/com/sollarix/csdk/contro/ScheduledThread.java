/*
 * Runs a background poller that asks the server for award tips. Each round builds a request from
 * the current user's token, the role's server and role ids and the common parameters, RSA-encrypts
 * it into a content field, posts it, decrypts the reply and sends the data object as JSON text to
 * the handler. Rounds repeat with random pauses of 300 to 359 seconds until the server's strategy
 * is -1 or 1, or until interrupt() clears the loop flag. The caller's handler decides what to do
 * with each result.
 */
package com.sollarix.csdk.contro;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.sollarix.csdk.FunSDK;
import com.sollarix.utils.RsaUtil;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 轮询查询奖励线程
 */
public class ScheduledThread extends Thread {

    private static final String TAG = ScheduledThread.class.getSimpleName();

    /**
     * Receives one message for each successful round.
     */
    private Handler mHandler;

    /**
     * Loop flag, separate from Thread.isAlive(); it is volatile because interrupt() writes it from
     * another thread.
     */
    private volatile boolean isAlive = true;

    public ScheduledThread(Handler handler) {
        super();
        mHandler = handler;
        setUncaughtExceptionHandler(new ErrHandler());
    }

    @Override
    public void run() {
        do {
            try {
                String url = "https://fs.game-service.example/red-envelope/sdk/tips";
                // The address used is the literal with its first "fs" replaced by "zs".
                url = url.replaceFirst("fs", "zs");
                SDKLogger.d(TAG, "URL: " + url);
                Map<String, Object> params = new ArrayMap<>();
                // Token and role ids are read afresh each round, so a later login or role change
                // is picked up by the next request.
                params.put("token", LoginController.getInstance().getCurrUser().getToken());
                params.put("serverId", FunSDK.getInstance().getRoleBean().getServerId());
                params.put("roleId", FunSDK.getInstance().getRoleBean().getRoleId());
                ApiTask.assembleParams(FunSDK.getInstance().getMainAct(), params);
                String plainTextReq = ApiTask.map2jsonStr(params);
                // Logs only the parameter keys, not their values.
                SDKLogger.d(TAG, "Request params: " + params.keySet());
                // The encrypted request is wrapped as the content field of a JSON object; the
                // reply is expected in the same shape.
                String simpleReq = "{\"content\":\"" + RsaUtil.rsaEncrypt(plainTextReq) + "\"}";
                String responseStr = SDKUtils.httpConnect(url, "POST", "application/json", simpleReq);
                // An empty body counts as a failed round.
                if (TextUtils.isEmpty(responseStr)) {
                    throw new IOException("response body is null");
                }
                JSONObject simpleResponse = new JSONObject(responseStr);
                String plainTextRes = RsaUtil.rsaDecrypt(simpleResponse.getString("content"));
                SDKLogger.d(TAG, "Response: " + plainTextRes);
                JSONObject response = new JSONObject(plainTextRes);
                // A non-zero code takes the failure path: no message is sent, and the round is
                // retried after the sleep.
                if (response.getInt("code") != 0) {
                    throw new JSONException("content code != 0");
                }
                JSONObject data = response.getJSONObject("data");
                // The message is sent before the strategy is read, so the final round's data still
                // reaches the handler.
                Message msg = mHandler.obtainMessage();
                msg.obj = data.toString();
                mHandler.sendMessage(msg);
                int strategy = data.getInt("queryAwardStrategy");
                // -1 or 1 stops polling and any other value continues; a missing strategy key
                // throws after the message was sent, so polling continues.
                if (strategy == -1 || strategy == 1) {
                    isAlive = false;
                }
            } catch (Exception e) {
                // Any error, such as no logged-in user or no role yet, is retried after the sleep.
            } finally {
                // Runs after both success and failure; once the flag is cleared, sleep returns at
                // once, so a stopping round ends without a pause.
                sleep();
            }
        } while (isAlive);
    }

    private void sleep() {
        if (!isAlive) {
            return;
        }
        // Range is 300 to 359 seconds; for example a random value of 0.5 gives 330.
        int seconds = (int) (Math.random() * 60 + 300);
        SDKLogger.d(TAG, String.format("ScheduledThread sleep %ss ......", seconds));
        try {
            // An interrupt wakes this sleep; the exception is swallowed, and the loop condition
            // then sees the cleared flag.
            sleep(seconds * 1000L);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void interrupt() {
        // The loop flag is cleared before the interrupt wakes the sleep, so the woken loop stops,
        // and an interrupt that lands outside sleep still stops the loop.
        isAlive = false;
        super.interrupt();
        SDKLogger.d(TAG, "ScheduledThread interrupted");
    }

    static class ErrHandler implements UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            ex.printStackTrace();
            thread.start();//失败后重新启动线程
        }
    }
}
