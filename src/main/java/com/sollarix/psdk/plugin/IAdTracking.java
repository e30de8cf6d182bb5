package com.sollarix.psdk.plugin;

import java.util.Map;

/**
 * Ad-tracking plugin, handed in by the game through SollaRix.setAdtPlugin.
 */
public interface IAdTracking {
    void onActive(Map<String, Object> params);

    void onRegister(Map<String, Object> params);

    void agreedPrivacy();

    void onCustomEvent(Map<String, Object> params);

    void onPurchase(Map<String, Object> params);
}
