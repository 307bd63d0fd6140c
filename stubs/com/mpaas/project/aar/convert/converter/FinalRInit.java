package com.mpaas.project.aar.convert.converter;

import android.content.Context;

/**
 * Stand-in for the scan SDK's resource id set-up, which maps the SDK's resources into the app's.
 * The stand-in SDK has no resources, so there is nothing to map.
 */
public class FinalRInit {

    public static void setR(Context context) {
    }
}
