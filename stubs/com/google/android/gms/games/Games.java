/*
 * Stand-in for Google Play games (not served from Maven Central), with only the members the app
 * calls. The signed-in player is the device's local player.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
    public static final Object API = "Games.API";
    public static final Object SCOPE_GAMES = "https://www.googleapis.com/auth/games";

    public static final class Players {
        public static final String LOCAL_PLAYER_ID = "local_player";

        public static String getCurrentPlayerId(GoogleApiClient client) {
            return client.isConnected() ? LOCAL_PLAYER_ID : null;
        }
    }
}
