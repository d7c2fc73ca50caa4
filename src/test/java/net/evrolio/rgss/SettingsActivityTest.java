/*
 * Robolectric tests for SettingsActivity, opened from the launcher's menu with the game folder set
 * to a temporary root. The tests drive preferences mostly through their listeners rather than
 * their views, using the summary and change helpers. They then read back GameManager's preferences
 * or Utility.getPrefs. They cover summaries, stored changes, the DirectoryPicker round trip,
 * logout and the feedback mail.
 */
package net.evrolio.rgss;

import static net.evrolio.rgss.TestGames.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.facebook.AccessToken;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SettingsActivity open() {
        useGameFolder(temp.getRoot());
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Any menu item opens Settings, so a bare RoboMenuItem is enough.
        main.onOptionsItemSelected(new RoboMenuItem());
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String summary(SettingsActivity settings, String key) {
        return settings.findPreference(key).getSummary().toString();
    }

    private static void change(SettingsActivity settings, String key, Object value) {
        Preference preference = settings.findPreference(key);
        // The assertion fails unless the listener accepts the value.
        assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
    }

    @Test
    public void showsTheStoredSettings() {
        SettingsActivity settings = open();

        assertEquals("MS949", summary(settings, "default_charset"));
        assertEquals("65", summary(settings, "dpad_opacity"));
        assertEquals("1.0x", summary(settings, "dpad_scale"));
        assertEquals("0ms delay", summary(settings, "game_speed"));
        // Here the folder summary shows the stored path with a trailing slash.
        assertEquals(temp.getRoot().getPath() + "/", summary(settings, "game_folder"));
        assertEquals("A", summary(settings, "key_1"));
        assertEquals("S", summary(settings, "key_2"));
        assertEquals("Return", summary(settings, "key_3"));
        assertEquals("Escape", summary(settings, "key_4"));
        assertEquals("Login", settings.findPreference("logout").getTitle().toString());
        assertEquals(SettingsActivity.class.getName(),
                ((MainApplication) settings.getApplication()).getDefaultTracker().sentHits.get(0).get("&cd"));
    }

    @Test
    public void storesChangesInTheGameManagersPreferences() {
        SettingsActivity settings = open();
        SharedPreferences pref = GameManager.get().getPreferences();

        change(settings, "default_charset", "UTF-8");
        // Key values arrive as strings and are stored as ints. "44" becomes 44, which
        // Constants.Keys.toString names Space.
        change(settings, "key_1", "44");
        // The speed is stored as an int and shown as "20ms delay".
        change(settings, "game_speed", "20");
        Preference opacity = settings.findPreference("dpad_opacity");
        // The SeekBar is the second child of the layout that SeekBarPreference.onCreateView
        // builds, after the usual row.
        SeekBar bar = (SeekBar) ((ViewGroup) opacity.getView(null, new ListView(settings))).getChildAt(1);
        assertEquals(65, bar.getProgress());
        // A key press counts as a user change, so it reaches the change listener; with a maximum
        // of 100, one D-pad step moves the bar from 65 to 70.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));

        assertEquals("UTF-8", pref.getString("default_charset", null));
        assertEquals("UTF-8", summary(settings, "default_charset"));
        assertEquals(44, pref.getInt("key_1", 0));
        assertEquals("Space", summary(settings, "key_1"));
        assertEquals(20, pref.getInt("game_speed", 0));
        assertEquals("20ms delay", summary(settings, "game_speed"));
        assertEquals(70, pref.getInt("dpad_opacity", 0));
        assertEquals("70", summary(settings, "dpad_opacity"));
    }

    @Test
    public void picksTheGameFolder() throws Exception {
        SettingsActivity settings = open();
        File chosen = temp.newFolder("games");
        Preference folder = settings.findPreference("game_folder");
        folder.getOnPreferenceClickListener().onPreferenceClick(folder);
        // The click starts DirectoryPicker for a result, and that intent is reused to build the
        // picker.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;

        DirectoryPicker picker = Robolectric.buildActivity(DirectoryPicker.class, pick).setup().get();
        // Walks down one folder name at a time and skips the choose row at 0. Splitting the
        // absolute path from its first name assumes the picker starts at the file-system root.
        for (String name : chosen.getAbsolutePath().substring(1).split("/")) {
            ListView list = picker.getListView();
            int position = 1;
            while (!picker.getListAdapter().getItem(position).equals(name)) {
                position++;
            }
            list.performItemClick(null, position, position);
        }
        // Row 0 returns the folder now shown as chosenDir.
        picker.getListView().performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Hands the picker's result back to the settings screen, as onActivityResult would receive
        // it.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // GameManager keeps the path with a trailing slash, while the summary shows the chosen
        // path without one.
        assertEquals(chosen.getAbsolutePath() + "/", GameManager.get().getGamePath());
        assertEquals(chosen.getAbsolutePath(), summary(settings, "game_folder"));
    }

    @Test
    public void logsOutThenOpensLogin() {
        // Stores a logged-in Facebook session so that the logout entry shows the player's name.
        Utility.getPrefs(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("SNS_TYPE", "FACEBOOK").putString("SNS_ID", "FB_1").putString("SNS_NAME", "Alice")
                .putString("ACCESS_TOKEN", "token").putLong("PLAYER_ID", 1).commit();
        AccessToken.setCurrentAccessToken(new AccessToken("1"));
        SettingsActivity settings = open();
        Preference logout = settings.findPreference("logout");
        assertEquals("Logout (Alice)", logout.getTitle().toString());

        // The first click clears the login prefs and the Facebook token and renames the entry
        // Login. The second click, now logged out, opens LoginActivity.
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        assertTrue(Utility.getPrefs(settings).getAll().isEmpty());
        assertEquals("Login", logout.getTitle().toString());
        assertNull(AccessToken.getCurrentAccessToken());

        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendsFeedbackByMail() {
        SettingsActivity settings = open();
        Preference feedback = settings.findPreference("send_feedback");

        feedback.getOnPreferenceClickListener().onPreferenceClick(feedback);

        // Feedback goes through a chooser wrapping an ACTION_SEND mail to a fixed address, and the
        // body starts with the app name and version.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(settings.getString(R.string.app_name) + " v1.0"));
    }
}
