package com.pelvero.jz3d.utils;

import android.view.Surface;

/**
 * Keeps the last screen rotation reported to the game, so a rotation is reported once.
 */
public class UtilsHelper {

    private static int screenOri = Surface.ROTATION_0;

    public static int getScreenOri() {
        return screenOri;
    }

    /**
     * Records the rotation as reported and gives Unity's ScreenOrientation value for it:
     * 1 portrait, 2 upside down, 3 landscape left, 4 landscape right.
     */
    public static int transferOrientation(int rotation) {
        screenOri = rotation;
        switch (rotation) {
            case Surface.ROTATION_90:
                return 3;
            case Surface.ROTATION_180:
                return 2;
            case Surface.ROTATION_270:
                return 4;
            default:
                return 1;
        }
    }
}
