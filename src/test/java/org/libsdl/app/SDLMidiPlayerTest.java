package org.libsdl.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import net.evrolio.rgss.MainActivity;
import net.evrolio.rgss.TestGames;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SDLMidiPlayerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void playsTheGamesMusicThroughTheEngine() throws Exception {
        File game = TestGames.rgss(temp.getRoot(), "vx", "Dragon", "Data\\Scripts.rvdata");
        File town = new File(game, "Audio/BGM/Town.ogg");
        // This track lies outside the game, under RPGVX_RGSS in the games folder, in lower case
        // and as .mid.
        File battle = new File(temp.getRoot(), "RPGVX_RGSS/audio/bgm/battle1.mid");
        FileUtils.writeByteArrayToFile(town, new byte[1]);
        FileUtils.writeByteArrayToFile(battle, new byte[1]);
        TestGames.useGameFolder(temp.getRoot());
        Robolectric.setupActivity(MainActivity.class);

        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Giving every data source empty media info lets the shadow players prepare and start for
        // any file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ActivityController<SDLActivity> engine = Robolectric.buildActivity(SDLActivity.class,
                new Intent().putExtra("gameID", TestGames.position("Dragon"))).setup();

        // The track is requested without its extension and relative to the game folder.
        SDLMidiPlayer.play("Audio/BGM/Town", 1);
        ShadowMediaPlayer found = shadowOf(players.get(0));
        assertEquals(DataSource.toDataSource(town.getAbsolutePath()), found.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, found.getState());
        assertTrue(players.get(0).isLooping());
        assertEquals(1.0f, found.getLeftVolume(), 0);

        engine.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, found.getState());
        engine.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, found.getState());

        // The file on disk is named in NFD while the request keeps the literal as written, so the
        // lookup must match across normalization forms.
        File decomposed = new File(game, Normalizer.normalize("Audio/BGM/Café.ogg", Normalizer.Form.NFD));
        FileUtils.writeByteArrayToFile(decomposed, new byte[1]);
        SDLMidiPlayer.play("Audio/BGM/Café", 1);
        assertEquals(DataSource.toDataSource(decomposed.getAbsolutePath()), shadowOf(players.get(1)).getDataSource());

        SDLActivity.mBGMEnabled = false;
        // "Battle1" differs in case from battle1.mid and is absent from the game, so the player is
        // taken from RPGVX_RGSS.
        SDLMidiPlayer.play("Audio/BGM/Battle1", 0);
        // mBGMEnabled is static, so it is restored at once for later tests in the same JVM.
        SDLActivity.mBGMEnabled = true;
        ShadowMediaPlayer fallback = shadowOf(players.get(2));
        // Starting the new track leaves the first player in END.
        assertEquals(ShadowMediaPlayer.State.END, found.getState());
        assertEquals(DataSource.toDataSource(battle.getAbsolutePath()), fallback.getDataSource());
        assertFalse(players.get(2).isLooping());
        assertEquals(0.0f, fallback.getLeftVolume(), 0);
    }
}
