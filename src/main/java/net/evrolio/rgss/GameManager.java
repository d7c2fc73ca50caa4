/*
 * Keeps the app-wide settings and the list of installed games, shared through the single instance
 * that get() returns. init or initLite must run first, since every other method reads
 * mPreferences. init also prepares the game folder and calls reloadGames, which rebuilds the list
 * by running parseGameInfo over each child of the game folder and of the download folder. Each
 * Game gets a sequential id that getGameByID and removeGame look up. Game.checkGameRuntime asks
 * the user to fetch a missing engine folder through downloadFile before a VX or VX Ace game can
 * start.
 */
package net.evrolio.rgss;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.evrolio.rgss.utils.DownloadFile;
import net.evrolio.rgss.utils.MyExceptionHandler;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class GameManager {
    /**
     * Filled only by reloadGames; getGames hands out this list itself, so callers see later
     * reloads and removals.
     */
    private ArrayList<Game> games = new ArrayList<GameManager.Game>();

    private static GameManager singleton = new GameManager();

    public static GameManager get() {
        return singleton;
    }

    private Context mContext;
    private SharedPreferences mPreferences;

    private GameManager() {
    }

    /**
     * Full start-up: fills in missing defaults, makes sure the game folder exists with a .nomedia
     * file in it, installs the crash handler, then scans for games. Errors in the folder step are
     * only logged, so the scan still runs when the folder could not be made.
     */
    public void init(Context context) {
        this.mContext = context;

        this.mPreferences = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Each default is written only when the key is absent; the numeric ones use -1 as the
        // "missing" sentinel, so a missing dpad_opacity becomes 65 while a saved 0 is kept.
        if (mPreferences.getString("default_charset", null) == null) {
            mPreferences.edit().putString("default_charset", "MS949").commit();
        }
        if (mPreferences.getInt("dpad_opacity", -1) == -1) {
            mPreferences.edit().putInt("dpad_opacity", 65).commit();
        }
        if (mPreferences.getFloat("dpad_scale", -1) < 0) {
            mPreferences.edit().putFloat("dpad_scale", 1).commit();
        }
        if (mPreferences.getInt("game_speed", -1) < 0) {
            mPreferences.edit().putInt("game_speed", 0).commit();
        }
        if (mPreferences.getString("game_folder", null) == null) {
            mPreferences.edit().putString("game_folder", "/sdcard/EvrolioRGSS/").commit();
        }


        String gameFolder = get().getGamePath();
        File dir = new File(gameFolder);

        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }

            try {
                if (File.class.getDeclaredMethod("setReadable") != null) {

                    dir.setReadable(true);
                    dir.setWritable(true, false);
                }
            } catch (NoSuchMethodException e) {

            }

            // This relies on getGamePath ending in a slash: a saved "/sdcard/Games" gives
            // "/sdcard/Games/.nomedia".
            File nomedia = new File(gameFolder + ".nomedia");

            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
        } catch (Exception e) {
            Log.w("EVROLIO_RGSS", e);
        }

        // Installed here and in initLite, so uncaught exceptions from any thread reach
        // MyExceptionHandler, which is given MainActivity as its target.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(context, MainActivity.class));

        reloadGames();
    }

    /**
     * Same defaults and crash handler as init, but the game folder is neither touched nor scanned,
     * so the game list stays as it was; MVGameActivity calls this when it is launched with a game
     * path.
     */
    public void initLite(Context context) {
        this.mContext = context;

        this.mPreferences = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);

        if (mPreferences.getString("default_charset", null) == null) {
            mPreferences.edit().putString("default_charset", "MS949").commit();
        }
        if (mPreferences.getInt("dpad_opacity", -1) == -1) {
            mPreferences.edit().putInt("dpad_opacity", 65).commit();
        }
        if (mPreferences.getFloat("dpad_scale", -1) < 0) {
            mPreferences.edit().putFloat("dpad_scale", 1).commit();
        }
        if (mPreferences.getInt("game_speed", -1) < 0) {
            mPreferences.edit().putInt("game_speed", 0).commit();
        }
        if (mPreferences.getString("game_folder", null) == null) {
            mPreferences.edit().putString("game_folder", "/sdcard/EvrolioRGSS/").commit();
        }

        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(context, MainActivity.class));
    }

    public List<Game> getGames() {
        return games;
    }

    public SharedPreferences getPreferences() {
        return mPreferences;
    }

    /**
     * Linear search that returns null when no game in the current list has the id; ids are
     * reassigned from 0 on every reload, so an id only means something for the list it came from.
     */
    public Game getGameByID(int id) {
        for (Game game : games) {
            if (game.id == id) {
                return game;
            }
        }

        return null;
    }

    /**
     * Deletes the game's folder before dropping the entry; breaking right after remove keeps the
     * for-each loop from stepping over the changed list. An unknown id does nothing.
     */
    public void removeGame(int id) {
        for (Game game : games) {
            if (game.id == id) {
                game.delete();
                games.remove(game);
                break;
            }
        }
    }

    /**
     * Builds a non-cancellable horizontal progress dialog with a 0 to 100 range and hands it, the
     * target name and the callback to DownloadFile, passing the URI, the expected MD5 and the size
     * as strings, so a size of 1048576 goes as "1048576".
     */
    public void downloadFile(Context context, String targetFilename, String downloadURI, String downloadCheckMD5, long downloadFileSize, ResultRunnable resultRunnable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.downloading_game));
        dialog.setIndeterminate(false);
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        new DownloadFile(dialog, targetFilename, resultRunnable).execute(downloadURI, downloadCheckMD5, downloadFileSize + "");
    }

    /**
     * For downloads with no checksum or known size: passes a null MD5 and a size of 0.
     */
    public void downloadFile(Context context, String targetFilename, String downloadURI, ResultRunnable resultRunnable) {
        downloadFile(context, targetFilename, downloadURI, null, 0, resultRunnable);
    }

    /**
     * Falls back to the built-in folder when the preference is missing, and the result always ends
     * in a slash so callers can append names directly, as checkGameRuntime does with the engine
     * folder names.
     */
    public String getGamePath() {
        String gamePath = mPreferences.getString("game_folder", "/sdcard/EvrolioRGSS/");

        if (!gamePath.endsWith("/")) {
            gamePath += "/";
        }

        return gamePath;
    }

    public void reloadGames() {
        // Ids restart at 0 and follow scan order: the game folder's entries first, then the
        // download folder's.
        Game.ID_GENERATOR = 0;

        games.clear();

        File gameDirs = new File(getGamePath());
        // listFiles gives null for a folder that could not be made or read.
        File[] gameFiles = gameDirs.listFiles();

        for (File gamePath : gameFiles != null ? gameFiles : new File[0]) {
            Pair<String, Integer> gameInfo = parseGameInfo(gamePath);

            if (gameInfo != null) {
                games.add(new Game(gameInfo.first, gamePath.getAbsolutePath(), gameInfo.second));
            }
        }

        File downloadDirs = new File("/sdcard/Download/");

        if (downloadDirs.exists()) {
            File[] downloadFiles = downloadDirs.listFiles();

            for (File gamePath : downloadFiles != null ? downloadFiles : new File[0]) {
                Pair<String, Integer> gameInfo = parseGameInfo(gamePath);

                if (gameInfo != null) {
                    games.add(new Game(gameInfo.first, gamePath.getAbsolutePath(), gameInfo.second));
                }
            }
        }
    }

    /**
     * Returns the title and engine type for a folder, or null when it is not recognised. A
     * Game.ini is read as properties in the default_charset encoding, and its Scripts entry picks
     * the type. Without one, a package.json with a name plus www/index.html marks an MV game,
     * titled by the folder name. Any exception, such as from a Game.ini with no Scripts entry,
     * ends in the empty catch and yields null.
     */
    public Pair<String, Integer> parseGameInfo(File gamePath) {
        try {
            String charset = mPreferences.getString("default_charset", null);
            File iniFile = new File(String.format("%s/Game.ini", gamePath.getAbsolutePath()));

            if (iniFile.exists()) {
                PropertiesConfiguration config = null;

                FileInputStream fStream = new FileInputStream(iniFile);

                try {
                    config = new PropertiesConfiguration();
                    config.setEncoding(charset);
                    config.load(new InputStreamReader(fStream, charset));
                } catch (Exception e) {
                    config = new PropertiesConfiguration();
                    config.setEncoding(charset);
                    config.load(new InputStreamReader(fStream, charset));
                } finally {
                    fStream.close();
                }

                String scriptsPath = (String) config.getProperty("Scripts");

                int gameType = Game.RPG_XP;

                // Compared case-insensitively on the extension: "Data/Scripts.rvdata2" gives VX
                // Ace, because it does not end in ".rvdata"; any other extension keeps the XP
                // default.
                if (scriptsPath.toLowerCase().endsWith(".rxdata")) {
                    gameType = Game.RPG_XP;
                } else if (scriptsPath.toLowerCase().endsWith(".rvdata")) {
                    gameType = Game.RPG_VX;
                } else if (scriptsPath.toLowerCase().endsWith(".rvdata2")) {
                    gameType = Game.RPG_VX_ACE;
                }

                return new Pair<String, Integer>((String) config.getProperty("Title"), gameType);
            } else {
                iniFile = new File(String.format("%s/package.json", gamePath.getAbsolutePath()));

                if (iniFile.exists()) {
                    JSONObject jsonObj = new JSONObject(FileUtils.readFileToString(iniFile, "UTF-8"));

                    // getString throws when "name" is missing, and the outer catch turns that into
                    // null; the name itself is not used as the title.
                    if (jsonObj.getString("name") != null) {
                        iniFile = new File(String.format("%s/www/index.html", gamePath.getAbsolutePath()));

                        if (iniFile.exists()) {
                            return new Pair<String, Integer>(gamePath.getName(), Game.RPG_MV);
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * One scanned game: its folder, display name and engine type, with the type kept in version as
     * one of the RPG_* constants.
     */
    public static class Game {
        public static final int RPG_XP = 1;
        public static final int RPG_VX = 2;
        public static final int RPG_VX_ACE = 3;
        public static final int RPG_MV = 4;

        public static final int PLAY_STORE = 10;
        public static final int WEB_VIEW = 11;

        /**
         * Shared counter behind id; reloadGames resets it, and every constructor call, including
         * ones made outside the scan, takes the next value.
         */
        private static int ID_GENERATOR = 0;

        public final int id;

        public String name;
        public String dirPath;

        public int version;

        /**
         * Final and set to 0 by the only constructor, so it stays 0.
         */
        public final long folderSize;

        public String details;

        public Game(String gameName, String dirPath, int gameType) {
            this.id = ID_GENERATOR++;

            this.name = gameName;
            this.dirPath = dirPath;
            this.version = gameType;
            this.folderSize = 0;
        }

        /**
         * Failures are logged rather than thrown, so removeGame still drops the entry when the
         * folder could not be deleted.
         */
        public void delete() {
            try {
                Utility.deleteFolder(dirPath);
            } catch (Exception e) {
                Log.w("EVROLIO_RGSS", e);
            }
        }

        /**
         * Unknown values fall back to the XP label, matching the XP default in parseGameInfo.
         */
        public String getGameTypeString() {
            switch (version) {
                case RPG_XP:
                    return "RPG XP";
                case RPG_VX:
                    return "RPG VX";
                case RPG_VX_ACE:
                    return "RPG VX Ace";
                case RPG_MV:
                    return "RPG MV";
            }

            return "RPG XP";
        }

        /**
         * Returns true when the game can start now. VX and VX Ace games need their engine folder
         * under the game path; when it is missing, a dialog is shown, false is returned at once,
         * and the outcome arrives later through callback: Yes downloads the folder with callback
         * as its result, No passes false. On the true path the callback is never called, and XP
         * and MV games always pass.
         */
        public boolean checkGameRuntime(final Context c, final ResultRunnable callback) {
            if (version == RPG_VX) {
                File file = new File(GameManager.get().getGamePath() + "RPGVX_RGSS/");
                if (!file.exists()) {
                    new AlertDialog.Builder(c)
                            .setTitle(R.string.alert)
                            .setMessage(R.string.msg_not_installed_rpgvx_rgss)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    GameManager.get().downloadFile(c, "RPGVX_RGSS", "https://downloads.example/RPGVX_RGSS.zip", callback);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (callback != null) {
                                        callback.run(false);
                                    }
                                }
                            })
                            .show();

                    return false;
                }
            } else if (version == RPG_VX_ACE) {
                File file = new File(GameManager.get().getGamePath() + "RPGVA_RGSS/");
                if (!file.exists()) {
                    new AlertDialog.Builder(c)
                            .setTitle(R.string.alert)
                            .setMessage(R.string.msg_not_installed_rpgva_rgss)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    GameManager.get().downloadFile(c, "RPGVA_RGSS", "https://downloads.example/RPGVA_RGSS.zip", callback);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (callback != null) {
                                        callback.run(false);
                                    }
                                }
                            })
                            .show();

                    return false;
                }
            }

            return true;
        }
    }
}
