/*
 * Keeps the list rows in the same order as GameManager.get().getGames(), and both click handlers
 * look a game up by list position. onResume reloads the games and rebuilds the adapter each time
 * the screen comes back, so the rows match what is on disk. A click first asks the game to check
 * its runtime and opens it either at once or from the callback. openGame chooses the screen by
 * game version and passes the game's id as the "gameID" extra.
 */
package net.evrolio.rgss;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;

/**
 * Launcher: lists the games that GameManager finds and opens, deletes or sets them up.
 */
public class MainActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs in onCreate, before onResume first reloads games, so GameManager is set up
        // before any list is built.
        GameManager.get().init(this);

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes getGames() directly; this works because showGames adds one
                // row per game, in order, with no header.
                final GameManager.Game game = GameManager.get().getGames().get(position);

                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.alert)
                        .setMessage("Delete " + game.name + "?")
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                GameManager.get().removeGame(game.id);
                                // After the removal the list is rebuilt from the current game list
                                // without a reload from disk.
                                showGames();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The game folder may have changed in Settings, or a download may have added a game.
        GameManager.get().reloadGames();
        showGames();
    }

    private void showGames() {
        List<String> items = new ArrayList<String>();
        for (GameManager.Game game : GameManager.get().getGames()) {
            items.add(game.name + " (" + game.getGameTypeString() + ")");
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final GameManager.Game game = GameManager.get().getGames().get(position);

        // When the check returns true the game opens at once. Otherwise openGame runs only if the
        // callback later reports success.
        if (game.checkGameRuntime(this, new ResultRunnable() {
            public void run(boolean success) {
                if (success) {
                    openGame(game);
                }
            }
        })) {
            openGame(game);
        }
    }

    private void openGame(GameManager.Game game) {
        // Only RPG_MV games go to MVGameActivity; every other version starts in SDLActivity.
        Class<?> activity = game.version == GameManager.Game.RPG_MV ? MVGameActivity.class : SDLActivity.class;
        startActivity(new Intent(this, activity).putExtra("gameID", game.id));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Settings");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item opens Settings, since the menu holds only the one entry added above.
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }
}
