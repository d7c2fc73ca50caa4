/*
 * Stand-in for the Facebook SDK (not served from Maven Central), with only the members the app
 * calls. There is nothing to set up for the stand-in login.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void setApplicationId(String id) {
    }

    public static void sdkInitialize(Context context) {
    }
}
