/*
 * On each pass the shared params map is refreshed in place by ApiTask.assembleParams and posted
 * RSA-encrypted inside a JSON content field. The content of the answer is then decrypted before
 * its code is read. The map is changed on this thread while the caller still holds it.
 */
package com.sollarix.psdk.task;

import android.os.Handler;

import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.RsaUtil;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * 在线时长上报：每分钟向服务器报告一次在线。A refusing answer (non-zero code) ends the loop and
 * hands the server's message to the handler; any other answer or error is retried on the next pass.
 */
public class PeriodicThread extends Thread {

    private static final String TAG = PeriodicThread.class.getSimpleName();
    private static final String URL = "https://fs.gamesdk.example/fuser/sdk/online";
    /**
     * 60,000 ms, counted after each request finishes, so passes are one minute plus the request
     * time apart.
     */
    private static final long INTERVAL = 60 * 1000L;
    private final Map<String, Object> params;
    private final Handler handler;

    public PeriodicThread(Map<String, Object> params, Handler handler) {
        this.params = params;
        this.handler = handler;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                ApiTask.assembleParams(SollaRix.getInstance().getMainActivity(), params);
                String resp = SDKUtils.httpConnect(URL, "POST", "application/json",
                        "{\"content\":\"" + RsaUtil.rsaEncrypt(ApiTask.map2jsonStr(params)) + "\"}");
                // A null response counts like an error: the loop does not stop and simply waits
                // for the next pass.
                if (resp != null) {
                    JSONObject body = new JSONObject(RsaUtil.rsaDecrypt(new JSONObject(resp).getString("content")));
                    SDKLogger.d(TAG, "Response: " + body);
                    if (body.getInt("code") != 0) {
                        // Posted as what 0 with the msg text as obj; the thread then returns
                        // without sleeping.
                        handler.sendMessage(handler.obtainMessage(0, body.getString("msg")));
                        return;
                    }
                }
            } catch (Exception e) {
                SDKLogger.d(TAG, "online report failed: " + e.getMessage());
            }
            try {
                sleep(INTERVAL);
            } catch (InterruptedException e) {
                // An interrupt during a request also ends the thread here, because sleep throws at
                // once when the flag is already set.
                return;
            }
        }
    }
}
