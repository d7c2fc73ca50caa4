/*
 * Builds game folders on disk for tests and drives Robolectric's main looper. useGameFolder stores
 * the folder under the "game_folder" key of the "settings" preferences, and rgss and mv write the
 * marker files of the two game kinds into a subfolder. position then finds a listed game by name.
 * click and waitFor idle the main looper after acting, so work posted there runs before the caller
 * checks results.
 */
package net.evrolio.rgss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.robolectric.RuntimeEnvironment;

/** Game folders as the launcher finds them, and a wait for work that ends on the main thread. */
public class TestGames {
    public static void useGameFolder(File folder) {
        // commit() writes at once, so an activity set up right after this reads the new folder.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("game_folder", folder.getAbsolutePath()).commit();
    }

    public static File rgss(File folder, String dir, String title, String scripts) throws Exception {
        File game = new File(folder, dir);
        // writeStringToFile creates the game folder as needed; Game.ini is written in MS949 with
        // CRLF line ends.
        FileUtils.writeStringToFile(new File(game, "Game.ini"),
                "[Game]\r\nLibrary=RGSS.dll\r\nScripts=" + scripts + "\r\nTitle=" + title + "\r\n", "MS949");
        return game;
    }

    public static File mv(File folder, String dir) throws Exception {
        File game = new File(folder, dir);
        FileUtils.writeStringToFile(new File(game, "package.json"), "{\"name\": \"" + dir + "\"}", "UTF-8");
        FileUtils.writeStringToFile(new File(game, "www/index.html"), "<html></html>", "UTF-8");
        return game;
    }

    /**
     * Returns the game's id, which tests pass as the gameID extra, not a list index; the first
     * name match wins, and no match fails the test.
     */
    public static int position(String name) {
        for (GameManager.Game game : GameManager.get().getGames()) {
            if (game.name.equals(name)) {
                return game.id;
            }
        }
        throw new AssertionError("not listed: " + name);
    }

    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 seconds, idling the main looper between checks.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
