/*
 * Login outcome. On code 1000, SollaRix's message arrives as sessionId.
 */
package com.velvonex.core.callback;

public interface LoginListener {
    void onLoginSuccess(String sessionId);

    void onLoginFail(int failCode, String errorMsg);
}
