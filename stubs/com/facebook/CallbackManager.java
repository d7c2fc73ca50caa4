/*
 * Stand-in for the Facebook SDK's CallbackManager (not served from Maven Central). The stand-in
 * login answers at once, so no activity result is left for it.
 */
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
