/*
 * Init outcome. A non-1000 SollaRix code is passed to initFail.
 */
package com.velvonex.core.callback;

public interface InitListener {
    void initSuccess();

    void initFail(int failCode, String errorMsg);
}
