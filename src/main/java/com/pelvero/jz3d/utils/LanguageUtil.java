package com.pelvero.jz3d.utils;

import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.ResourceHelper;

/**
 * The app's string resource of that name.
 */
public class LanguageUtil {

    public static String getString(String name) {
        return ResourceHelper.getStringById(SollaRix.getInstance().getApplication(), name);
    }
}
