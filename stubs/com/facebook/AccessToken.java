/*
 * Stand-in for the Facebook SDK's AccessToken (not served from Maven Central): the token of the
 * player that the stand-in LoginManager signed in, or none.
 */
package com.facebook;

public class AccessToken {
    private static AccessToken currentAccessToken;

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        currentAccessToken = token;
    }

    public String getUserId() {
        return userId;
    }
}
