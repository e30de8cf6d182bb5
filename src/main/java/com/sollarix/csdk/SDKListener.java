package com.sollarix.csdk;

/**
 * Results of FunSDK: code 1000 is success, 1001 failure.
 */
public interface SDKListener {
    void onInit(int code, String msg);

    void onLogin(int code, String msg);

    void onLogout();

    void onExit();
}
