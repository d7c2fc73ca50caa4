/*
 * Stand-in for Google Play services' ConnectionResult (not served from Maven Central), with only
 * the members the app calls. The stand-in sign-in never fails, so nothing makes one.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("No resolution in the stand-in");
    }
}
