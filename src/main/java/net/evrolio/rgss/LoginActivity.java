/*
 * Signs the player in with Google Play Games or Facebook, then registers that identity with the
 * app's server through login. Both routes end in login with a prefixed id, and the server's reply
 * is saved to the shared preferences. If the returned name is empty or still a generated "USER_"
 * name, the player is asked for one and it is sent back before handleSigned greets them and closes
 * the screen. Facebook results only arrive because onActivityResult forwards every result to
 * callbackManager.
 */
package net.evrolio.rgss;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.loopj.android.http.RequestParams;

import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class LoginActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code for the Google resolution screen; onActivityResult reconnects when it comes
     * back with this code.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 1004;

    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.login);

        // Built but not connected here; the first connect comes from the Google button.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();


        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        FacebookSdk.sdkInitialize(getApplicationContext());

        Button bt_google_play = findViewById(R.id.bt_google_play);
        Button bt_facebook = findViewById(R.id.bt_facebook);

        bt_google_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When already connected the id goes straight to login; otherwise connect() starts
                // and onConnected does the login once it succeeds.
                if (mGoogleApiClient.isConnected()) {

                    String googleId = Games.Players.getCurrentPlayerId(mGoogleApiClient);

                    // Ids are prefixed by network, so player id 123 becomes "GOOGLE_123", kept
                    // apart from the "FB_" ids sent for Facebook.
                    login("GOOGLE", "GOOGLE_"+googleId);
                } else {
                    mGoogleApiClient.connect();
                }
            }
        });

        bt_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests an empty list of extra read permissions; the result comes back through
                // onActivityResult to the callback registered below.
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList(new String[0]));
            }
        });

        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Reads the current global token rather than the one in loginResult; with
                        // no token the login stops without any message.
                        AccessToken token = AccessToken.getCurrentAccessToken();
                        if (token == null) {
                            return;
                        }

                        String userID = token.getUserId();

                        login("FACEBOOK", "FB_"+userID);
                    }

                    // Cancel and error are both ignored, which leaves the screen open for another
                    // try.
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException error) {

                    }
                });
    }

    @Override
    protected void onDestroy() {
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded first, because the Facebook callback is only triggered from
        // here.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // After the user handles a Google resolution, connect again unless a connection is already
        // under way or done.
        if (requestCode == REQUEST_CODE_RESOLVE_ERR) {
            if (mGoogleApiClient.isConnecting() || mGoogleApiClient.isConnected()) {
            } else {
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        String googleId = Games.Players.getCurrentPlayerId(mGoogleApiClient);

        login("GOOGLE", "GOOGLE_"+googleId);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A resolvable failure opens Google's resolution screen, and if that cannot be launched,
        // connect is retried directly; other failures are shown as a toast of the result's text.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
            } catch (IntentSender.SendIntentException e) {
                mGoogleApiClient.connect();
            }
        } else {
            Toast.makeText(this, connectionResult.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends action=login with the prefixed id. On failure nothing happens and the screen stays
     * open. On success, the name, access token and numeric player id from the reply are saved
     * together with the network and id; a reply missing any of them throws before apply, is
     * logged, and handleSigned is never reached.
     */
    public void login(final String snsType, final String snsID) {

        RequestParams params = new RequestParams();
        params.put("action", "login");
        params.put("snsID", snsID);

        MainApplication.httpGet(this, "https://api.example/ads/purchase", params, new MainApplication.RequestResult() {
            @Override
            public void onResult(boolean success, JSONObject result) {
                if (!success) return;

                try {
                    final SharedPreferences pref = Utility.getPrefs(LoginActivity.this.getApplicationContext());
                    pref.edit()
                            .putString("SNS_TYPE", snsType)
                            .putString("SNS_ID", snsID)
                            .putString("SNS_NAME", result.getString("name"))
                            .putString("ACCESS_TOKEN", result.getString("access_token"))
                            .putLong("PLAYER_ID", result.getLong("id"))
                            .apply();

                    // A blank name or one such as "USER_42" counts as unset; the typed name goes
                    // out with the access token just saved, and the name the server returns is
                    // stored before finishing.
                    if (StringUtils.isEmpty(result.getString("name")) || result.getString("name").startsWith("USER_")) {
                        MainApplication.showInputPopup(LoginActivity.this, "Your name?", new MainApplication.InputCallback() {
                            @Override
                            public void onDone(final String text) {
                                RequestParams params = new RequestParams();
                                params.put("action", "edit_name");
                                params.put("accessToken", pref.getString("ACCESS_TOKEN", ""));
                                params.put("name", text);
                                params.put("snsID", snsID);

                                MainApplication.httpGet(LoginActivity.this, "https://api.example/ads/purchase", params, new MainApplication.RequestResult() {
                                    @Override
                                    public void onResult(boolean success, JSONObject result) {
                                        if (!success) return;

                                        try {
                                            pref.edit()
                                                    .putString("SNS_NAME", result.getString("name"))
                                                    .apply();

                                            handleSigned();
                                        } catch (Exception e) {
                                            Log.w("EVROLIO_RGSS", e);
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        handleSigned();
                    }
                } catch (Exception e) {
                    Log.w("EVROLIO_RGSS", e);
                }
            }
        });

    }

    /**
     * Greets the player by the stored SNS_NAME and finishes the activity.
     */
    private void handleSigned() {
        SharedPreferences pref = Utility.getPrefs(this);
        Toast.makeText(this, MessageFormat.format(getString(R.string.welcome), pref.getString("SNS_NAME", "")), Toast.LENGTH_LONG).show();

        finish();
    }
}
