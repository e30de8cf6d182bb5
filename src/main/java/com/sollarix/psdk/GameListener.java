package com.sollarix.psdk;

/**
 * What the game hears from SollaRix: code 1000 is success, 1001 failure.
 */
public interface GameListener {
    void onInit(int code);

    void onLogin(int code, String msg);

    void onPay(int code, String msg);

    void onLogout();

    void onExit();

    /** the logged-in user's age, 0 when unknown */
    void onAntiAddiction(int age);
}
