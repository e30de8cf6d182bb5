/*
 * Payment outcome. On code 1000, SollaRix's message arrives as orderId.
 */
package com.velvonex.core.callback;

public interface PayListener {
    void paySuccess(String orderId);

    void payFail();
}
