package com.sollarix.utils;

import android.content.Context;

/**
 * Looks resources up by type and name in the app's package, so SDK code needs no R class.
 */
public class ResourceHelper {

    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getStringById(Context context, String name) {
        return context.getString(getIdByName(context, "string", name));
    }

    public static int getColorById(Context context, String name) {
        return context.getResources().getColor(getIdByName(context, "color", name));
    }
}
