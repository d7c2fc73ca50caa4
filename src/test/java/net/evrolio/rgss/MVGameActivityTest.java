/*
 * Robolectric tests for MVGameActivity, started in two ways. openFromList goes through the
 * launcher list, and the other way is a RUN_GAME_MV intent that carries gamePath, gameName and
 * gamePackageID. Games are built in a temporary folder by TestGames.mv. The tests read the WebView
 * placed first in R.id.root to check the loaded page and the user agent. They also cover
 * BaseActivity's chat panel, the analytics screen name and the back-press prompt.
 */
package net.evrolio.rgss;

import static net.evrolio.rgss.TestGames.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MVGameActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static WebView webView(MVGameActivity activity) {
        // This relies on the WebView being the first child of the root layout.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.root)).getChildAt(0);
    }

    private MVGameActivity openFromList(String name) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The click goes through MainActivity's own path, so the started intent carries gameID
        // just as in use; position maps a game name to its list index.
        main.getListView().performItemClick(null, position(name), position(name));
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(MVGameActivity.class, intent).setup().get();
    }

    @Test
    public void loadsTheGamesIndexPage() throws Exception {
        File tales = mv(temp.getRoot(), "Tales");
        File songs = mv(temp.getRoot(), "Songs");
        // Only Songs gets an .m4a file under www/audio/bgm. The test expects Tales, without one,
        // to use the "Chrome" user agent and Songs not to.
        FileUtils.writeByteArrayToFile(new File(songs, "www/audio/bgm/theme.m4a"), new byte[1]);
        useGameFolder(temp.getRoot());

        MVGameActivity activity = openFromList("Tales");
        assertEquals("file://" + tales.getAbsolutePath() + "/www/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals("Chrome", webView(activity).getSettings().getUserAgentString());
        // The first hit on the default tracker carries the activity's class name as the screen
        // name under the "&cd" key.
        assertEquals(MVGameActivity.class.getName(),
                ((MainApplication) activity.getApplication()).getDefaultTracker().sentHits.get(0).get("&cd"));

        assertNotEquals("Chrome", webView(openFromList("Songs")).getSettings().getUserAgentString());
    }

    @Test
    public void anotherAppStartsAGameWithChat() throws Exception {
        File tales = mv(temp.getRoot(), "Tales");
        // No gameID is passed; the game comes from gamePath, and gamePackageID turns the chat
        // panel on.
        Intent intent = new Intent("net.evrolio.rgss.RUN_GAME_MV").putExtra("gamePath", tales.getAbsolutePath())
                .putExtra("gameName", "Tales").putExtra("gamePackageID", "com.example.tales");

        MVGameActivity activity = Robolectric.buildActivity(MVGameActivity.class, intent).setup().get();
        assertEquals("file://" + tales.getAbsolutePath() + "/www/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // addContentView appends the panel, so it is the content view's last child.
        View chat = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, chat.getVisibility());
        // While the panel shows, enableSurface(false) has disabled the WebView, so the game takes
        // no input.
        assertFalse(webView(activity).isEnabled());

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.getItem(0);
        // The first menu item reads close_chat while chat is open and switches to open_chat after
        // each toggle.
        assertEquals(activity.getString(R.string.close_chat), item.getTitle().toString());

        activity.onOptionsItemSelected(item);
        assertEquals(activity.getString(R.string.open_chat), item.getTitle().toString());
        assertEquals(View.GONE, chat.getVisibility());
        assertTrue(webView(activity).isEnabled());

        activity.onOptionsItemSelected(item);
        assertEquals(activity.getString(R.string.close_chat), item.getTitle().toString());
        assertEquals(View.VISIBLE, chat.getVisibility());
    }

    @Test
    public void aGamePathThatIsNoGameFinishes() {
        // The temporary root holds no game files, so the activity finishes during setup.
        Intent intent = new Intent("net.evrolio.rgss.RUN_GAME_MV").putExtra("gamePath", temp.getRoot().getAbsolutePath());

        assertTrue(Robolectric.buildActivity(MVGameActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void backAsksToEndTheGame() throws Exception {
        mv(temp.getRoot(), "Tales");
        useGameFolder(temp.getRoot());
        MVGameActivity activity = openFromList("Tales");

        // Back does not leave at once; it shows an "End game?" dialog and the screen stays open.
        activity.onBackPressed();

        assertEquals("End game?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(activity.isFinishing());
    }
}
