package com.pelvero.jz3d;

import com.unity3d.player.UnityPlayer;

/**
 * Sends the SDK's results to the game scripts' "SDKManager" object.
 */
public class UnityMessageSender {

    private static final String GAME_OBJECT = "SDKManager";

    public static void sendToSdk(String method) {
        sendToSdk(method, "");
    }

    public static void sendToSdk(String method, String msg) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, msg);
    }
}
