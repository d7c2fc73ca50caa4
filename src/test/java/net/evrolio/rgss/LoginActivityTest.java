/*
 * Robolectric tests for LoginActivity against StandInServers, a local account service. Each test
 * clicks a sign-in button and then waits with waitFor for a dialog, toast or log entry, because
 * the requests are asynchronous. It then checks what Utility.getPrefs stored and whether the
 * screen finished. The third test never starts the servers, to show that a failed request stores
 * nothing.
 */
package net.evrolio.rgss;

import static net.evrolio.rgss.TestGames.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.google.android.gms.games.Games;

import example.StandInServers;

import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void stopServers() {
        // Runs after every test, pass or fail, so servers started by one test do not carry into
        // the next.
        StandInServers.stop();
    }

    private static JSONObject account(String query) throws Exception {
        // Reads the account service's reply to the given query as a JSON object, so a test can
        // check or set server state without going through the app.
        try (InputStream in = new URL("https://api.example/ads/purchase?" + query).openStream()) {
            return new JSONObject(IOUtils.toString(in, "UTF-8"));
        }
    }

    @Test
    public void aNewGooglePlayerIsAskedForAName() throws Exception {
        StandInServers.start(temp.getRoot());
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

        activity.findViewById(R.id.bt_google_play).performClick();
        // The login request is asynchronous, so the name prompt appears only after a wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("Alice");
        click(ask, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.getLatestToast() != null);

        SharedPreferences pref = Utility.getPrefs(activity);
        assertEquals("GOOGLE", pref.getString("SNS_TYPE", null));
        // The stored id is the platform prefix plus the local player id, the same key the server
        // is queried with below.
        assertEquals("GOOGLE_" + Games.Players.LOCAL_PLAYER_ID, pref.getString("SNS_ID", null));
        assertEquals("Alice", pref.getString("SNS_NAME", null));
        // The first account a fresh server creates gets player id 1.
        assertEquals(1, pref.getLong("PLAYER_ID", 0));
        assertEquals("Alice", account("action=login&snsID=GOOGLE_" + Games.Players.LOCAL_PLAYER_ID).getString("name"));
        // The token the app stored must match the one the server gives for this player's login.
        assertEquals(account("action=login&snsID=GOOGLE_" + Games.Players.LOCAL_PLAYER_ID).getString("access_token"),
                pref.getString("ACCESS_TOKEN", null));
        assertEquals("Welcome, Alice!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aKnownFacebookPlayerIsWelcomedByName() throws Exception {
        StandInServers.start(temp.getRoot());
        String snsID = "FB_" + LoginManager.LOCAL_USER_ID;
        // The player is logged in and renamed on the server beforehand, so the app meets a known
        // account named Bob.
        String token = account("action=login&snsID=" + snsID).getString("access_token");
        account("action=edit_name&accessToken=" + token + "&name=Bob&snsID=" + snsID);
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

        activity.findViewById(R.id.bt_facebook).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        // A known player gets no name prompt, only the welcome toast.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Welcome, Bob!", ShadowToast.getTextOfLatestToast());
        assertEquals("FACEBOOK", Utility.getPrefs(activity).getString("SNS_TYPE", null));
        assertEquals("Bob", Utility.getPrefs(activity).getString("SNS_NAME", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nothingIsStoredWhileTheAccountServerIsDown() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

        activity.findViewById(R.id.bt_google_play).performClick();
        // No servers run here, so the request fails, and the log entry under EVROLIO_RGSS is the
        // only sign of it to wait for.
        waitFor(() -> !ShadowLog.getLogsForTag("EVROLIO_RGSS").isEmpty());

        assertTrue(Utility.getPrefs(activity).getAll().isEmpty());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());
    }
}
