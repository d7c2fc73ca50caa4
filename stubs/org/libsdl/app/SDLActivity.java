/*
 * Stand-in for the SDL engine's activity. The real one loads the native engine, which runs the
 * game and calls SDLMidiPlayer.play for its music; this one only holds the running game, shows
 * its name and passes the activity's pauses on to SDLMidiPlayer.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import net.evrolio.rgss.GameManager;

public class SDLActivity extends Activity {
    public static GameManager.Game mGame;
    public static boolean mBGMEnabled = true;

    private static SDLActivity mSingleton;

    public static SDLActivity get() {
        return mSingleton;
    }

    public GameManager.Game getGame() {
        return mGame;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mGame = GameManager.get().getGameByID(getIntent().getIntExtra("gameID", -1));

        SDLMidiPlayer.init(this);

        TextView view = new TextView(this);
        view.setText(mGame.name);
        setContentView(view);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDLMidiPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDLMidiPlayer.resume();
    }
}
