package com.sollarix.psdk.task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of an ApiTask request: onResponse gets the "data" of a code 0 answer, onFailed the code,
 * message and data of any other outcome, and onCompleted follows a parsed answer.
 */
public abstract class ApiListener {

    public abstract void onResponse(JSONObject data) throws JSONException;

    public void onFailed(int code, String msg, JSONObject data) {
    }

    public void onCompleted() {
    }
}
