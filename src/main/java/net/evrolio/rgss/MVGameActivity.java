/*
 * Runs an RPG MV game, which is an HTML game, by loading its www/index.html into an XWalkView that
 * fills the screen. The game comes either from a RUN_GAME_MV intent carrying a folder path, name
 * and package id, checked with parseGameInfo after initLite, or from a gameID looked up in
 * GameManager's current list. The back key asks before ending the whole process, and an options
 * item toggles the chat panel only for games started with a package id.
 */
package net.evrolio.rgss;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

import org.xwalk.core.XWalkView;

public class MVGameActivity extends BaseActivity {
    private View mSurface;

    private GameManager.Game game;

    /**
     * Initial zoom as a percentage that fits an 800-pixel-wide page to the screen width, e.g. a
     * 1280-pixel-wide display gives 1280 / 800 * 100 = 160.
     */
    private int getScale() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return (int) (display.getWidth() / 800d * 100d);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Reports a screen view under this class's name to the app's analytics tracker.
        Tracker t = ((MainApplication) getApplication()).getDefaultTracker();
        t.setScreenName(this.getClass().getName());
        t.send(new HitBuilders.AppViewBuilder().build());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.mv_game);

        Intent intent = this.getIntent();

        // Only the type from parseGameInfo is used on this path, while the name comes from the
        // intent; a folder it does not recognise ends the activity before any view is built.
        if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("net.evrolio.rgss.RUN_GAME_MV")) {
            GameManager.get().initLite(this);

            Pair<String, Integer> gameInfo = GameManager.get().parseGameInfo(new File(intent.getStringExtra("gamePath")));

            if (gameInfo == null) {
                finish();
                return;
            }

            this.gamePackageID = intent.getStringExtra("gamePackageID");

            game = new GameManager.Game(intent.getStringExtra("gameName"), intent.getStringExtra("gamePath"), gameInfo.second);

            Toast.makeText(this, "engine by games.example", Toast.LENGTH_LONG).show();
        } else {
            // Works only for ids assigned by GameManager's last scan, so the list must already
            // have been loaded.
            int gameID = this.getIntent().getIntExtra("gameID", -1);
            game = GameManager.get().getGameByID(gameID);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout.LayoutParams mySurfaceLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mySurfaceLayoutParam.weight = 1.0f;

        XWalkView xWalkWebView = new XWalkView(this, this);
        mSurface = xWalkWebView;

        // The user agent is set to "Chrome" only when no .m4a file exists anywhere under
        // www/audio.
        File audioDir = new File(game.dirPath + "/www/audio/");

        if (!hasM4AFiles(audioDir)) {
            xWalkWebView.setUserAgentString("Chrome");
        }

        xWalkWebView.getSettings().setJavaScriptEnabled(true);
        xWalkWebView.getSettings().setAllowFileAccess(true);
        xWalkWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        xWalkWebView.getSettings().setDatabaseEnabled(true);
        xWalkWebView.getSettings().setDomStorageEnabled(true);
        xWalkWebView.getSettings().setUseWideViewPort(true);
        xWalkWebView.getSettings().setLoadWithOverviewMode(true);
        xWalkWebView.getSettings().setLoadsImagesAutomatically(true);
        xWalkWebView.setVerticalScrollBarEnabled(false);
        xWalkWebView.setHorizontalScrollBarEnabled(false);
        xWalkWebView.getSettings().setSupportZoom(false);
        xWalkWebView.getSettings().setBuiltInZoomControls(false);
        xWalkWebView.setInitialScale(getScale());

        xWalkWebView.load("file://" + game.dirPath + "/www/index.html", null);
        ((LinearLayout) this.findViewById(R.id.root)).addView(xWalkWebView, mySurfaceLayoutParam);

        initChatPanel();
    }

    /**
     * Depth-first search through subfolders that stops at the first file whose name ends in .m4a
     * in any letter case.
     */
    private boolean hasM4AFiles(File target) {
        File[] files = target.listFiles();
        // Missing or unreadable directory: nothing to find
        if (files == null) {
            return false;
        }

        for (File file : files) {
            if (file.isDirectory() && hasM4AFiles(file)) {
                return true;
            } else if (file.isFile() && file.getName().toLowerCase().endsWith(".m4a")) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Yes ends the whole process with System.exit rather than finishing only this activity; No
        // just closes the dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("End game?");
        alertDialog.setMessage(R.string.msg_quit_game);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });

        alertDialog.setNegativeButton(R.string.no, null);

        alertDialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();

        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onPause() {
        Log.v("SDL", "onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.v("SDL", "onResume()");
        super.onResume();
    }

    /**
     * Enabling also gives the web view focus so it receives input again.
     */
    @Override
    protected void enableSurface(boolean enable) {
        if (enable) {
            mSurface.setEnabled(true);
            mSurface.requestFocus();
        } else {
            mSurface.setEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The chat item, id 0, exists only when gamePackageID was set, which onCreate does on the
        // RUN_GAME_MV path.
        if (this.gamePackageID != null) {
            menu.add(Menu.NONE, 0, Menu.NONE, R.string.close_chat);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                if (this.gamePackageID != null) {
                    // toggleChat reports whether the chat is now open, and the title then offers
                    // the opposite action.
                    if (!this.toggleChat()) {
                        item.setTitle(R.string.open_chat);
                    } else {
                        item.setTitle(R.string.close_chat);
                    }
                }
                break;
        }

        return false;
    }
}
