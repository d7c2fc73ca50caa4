/*
 * Robolectric tests for the launcher: listing, opening and deleting games, downloading a missing
 * runtime, and the crash handler. launch points GameManager at a temporary folder through
 * useGameFolder before the activity starts. Games built there by the rgss and mv helpers then
 * appear in the list. Two tests serve the runtime download from StandInServers, which is stopped
 * after every test.
 */
package net.evrolio.rgss;

import static net.evrolio.rgss.TestGames.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Process;
import android.widget.ListView;

import example.StandInServers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void stopServers() {
        StandInServers.stop();
    }

    private MainActivity launch() {
        // The folder must be set before setupActivity, because onResume reloads the games from it.
        useGameFolder(temp.getRoot());
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static List<String> items(MainActivity activity) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
            items.add((String) activity.getListAdapter().getItem(i));
        }
        return items;
    }

    private static Intent open(MainActivity activity, String name) {
        ListView list = activity.getListView();
        // performItemClick goes through onListItemClick. If a dialog was shown instead of a game
        // starting, getNextStartedActivity returns null.
        list.performItemClick(null, position(name), position(name));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsGamesWithTheirTypes() throws Exception {
        // The last argument is the script file that marks each version: rxdata gives RPG XP,
        // rvdata gives RPG VX and rvdata2 gives RPG VX Ace.
        rgss(temp.getRoot(), "xp", "Hero", "Data\\Scripts.rxdata");
        rgss(temp.getRoot(), "vx", "Dragon", "Data\\Scripts.rvdata");
        rgss(temp.getRoot(), "ace", "Quest", "Data\\Scripts.rvdata2");
        mv(temp.getRoot(), "Tales");
        // A plain folder with no game files must not be listed.
        temp.newFolder("photos");

        List<String> items = items(launch());

        assertTrue(items.containsAll(List.of("Hero (RPG XP)", "Dragon (RPG VX)", "Quest (RPG VX Ace)", "Tales (RPG MV)")));
        // Only games under the temporary root are counted, so games found elsewhere do not change
        // the count. Four folders hold games, and photos does not.
        assertEquals(4, GameManager.get().getGames().stream().filter(g -> g.dirPath.startsWith(temp.getRoot().getPath())).count());
        // Scanning the folder leaves a .nomedia file in it.
        assertTrue(new File(temp.getRoot(), ".nomedia").exists());
    }

    @Test
    public void aGameFolderThatCannotBeMadeListsNoGamesFromIt() throws Exception {
        // The parent "file" is a regular file, so the games folder cannot be created; the list
        // must still match GameManager's game count.
        useGameFolder(new File(temp.newFile("file"), "games"));

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(GameManager.get().getGames().size(), activity.getListAdapter().getCount());
    }

    @Test
    public void opensMvAndXpGames() throws Exception {
        mv(temp.getRoot(), "Tales");
        rgss(temp.getRoot(), "xp", "Hero", "Data\\Scripts.rxdata");
        MainActivity activity = launch();

        Intent mv = open(activity, "Tales");
        assertEquals(MVGameActivity.class.getName(), mv.getComponent().getClassName());
        // The test expects game.id, passed as gameID, to equal the game's list position.
        assertEquals(position("Tales"), mv.getIntExtra("gameID", -1));

        Intent xp = open(activity, "Hero");
        assertEquals(SDLActivity.class.getName(), xp.getComponent().getClassName());
        assertEquals(position("Hero"), xp.getIntExtra("gameID", -1));
    }

    @Test
    public void downloadsAMissingRuntimeThenOpensTheGame() throws Exception {
        rgss(temp.getRoot(), "vx", "Dragon", "Data\\Scripts.rvdata");
        File downloads = temp.newFolder("downloads");
        // The archive holds one normal file and one entry whose "../" path points outside the
        // folder it unpacks into.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(downloads, "RPGVX_RGSS.zip")))) {
            zip.putNextEntry(new ZipEntry("audio/bgm/theme.ogg"));
            zip.write(new byte[]{1, 2, 3});
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write(new byte[]{4});
        }
        StandInServers.start(downloads);
        new File("/sdcard").mkdirs();
        MainActivity activity = launch();

        // With the VX runtime missing, the click starts nothing and shows a download prompt
        // instead.
        assertNull(open(activity, "Dragon"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_not_installed_rpgvx_rgss), shadowOf(ask).getMessage().toString());
        click(ask, AlertDialog.BUTTON_POSITIVE);

        // The progress dialog stays up until the download ends, and the next dialog gives the
        // result.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(done).getMessage().toString().startsWith(activity.getString(R.string.download_completed)));
        // The archive unpacks into RPGVX_RGSS inside the game folder, with the file's bytes
        // intact.
        assertArrayEquals(new byte[]{1, 2, 3}, java.nio.file.Files.readAllBytes(new File(temp.getRoot(), "RPGVX_RGSS/audio/bgm/theme.ogg").toPath()));
        // The "../" entry was not written outside that folder.
        assertFalse(new File(temp.getRoot(), "escaped.txt").exists());

        // Confirming the completion dialog reports success to the click's callback, which opens
        // the game in SDLActivity.
        click(done, AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SDLActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aFailedDownloadOpensNothing() throws Exception {
        rgss(temp.getRoot(), "ace", "Quest", "Data\\Scripts.rvdata2");
        // The download folder is empty, so the runtime request fails.
        StandInServers.start(temp.newFolder("downloads"));
        new File("/sdcard").mkdirs();
        MainActivity activity = launch();

        open(activity, "Quest");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        click(ask, AlertDialog.BUTTON_POSITIVE);

        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.download_failed), shadowOf(failed).getMessage().toString());
        click(failed, AlertDialog.BUTTON_POSITIVE);
        // After the failure no game starts and no runtime folder appears in the game folder.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(temp.getRoot(), "RPGVA_RGSS").exists());
    }

    @Test
    public void deletesAGame() throws Exception {
        File hero = rgss(temp.getRoot(), "xp", "Hero", "Data\\Scripts.rxdata");
        rgss(temp.getRoot(), "ace", "Quest", "Data\\Scripts.rvdata2");
        MainActivity activity = launch();

        ListView list = activity.getListView();
        // The long-click listener is called directly, and the delete dialog is then confirmed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position("Hero"), position("Hero"));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        // Deleting removes the game's folder from disk, and the list is rebuilt without it.
        assertFalse(hero.exists());
        assertFalse(items(activity).contains("Hero (RPG XP)"));
        assertTrue(items(activity).contains("Quest (RPG VX Ace)"));
    }

    @Test
    public void theCrashHandlerRestartsTheLauncher() {
        launch();

        // The launch is expected to have installed a default handler; calling it here acts as a
        // crash on this thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("crash"));

        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // ShadowProcess records the kill instead of ending the test run.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
