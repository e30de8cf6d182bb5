package com.sollarix.utils.oaid;

import android.app.Application;
import android.provider.Settings;

/**
 * Holds the phone's advertising id (OAID). register reads what the system settings offer after
 * the user agreed to the privacy terms; getOAID is "" where the phone offers none.
 */
public class DeviceIdentifier {

    private static String oaid = "";

    public static void register(Application application) {
        String id = Settings.Global.getString(application.getContentResolver(), "pps_oaid");
        oaid = id == null ? "" : id;
    }

    public static String getOAID() {
        return oaid;
    }
}
