/*
 * Plays one background audio track at a time through a single static MediaPlayer that all the
 * static methods share. play releases any current track through stop, then looks for the file
 * using a fixed list of extensions: first the name as given, then its Unicode NFD form, then
 * bundled runtime audio. It starts playback muted or at full volume according to
 * SDLActivity.mBGMEnabled. stop, pause, resume and setVolume act on the current player and do
 * nothing when there is none.
 */
package org.libsdl.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.text.Normalizer;

import net.evrolio.rgss.GameManager;
import net.evrolio.rgss.Utility;

class SDLMidiPlayer {
    /**
     * Null when nothing is loaded. Each play call replaces it, and stop releases and clears it.
     */
    private static MediaPlayer mediaPlayer;
    private static Context context;

    /**
     * Must be called before play, because the RPG XP fallback reads from this context's assets.
     */
    public static void init(Context context) {
        SDLMidiPlayer.context = context;
    }

    /**
     * Tried in this order, so an exact name with no extension wins over added ones. For example,
     * "Audio/BGM/Town" tries Town, Town.ogg, Town.wma and so on until one exists.
     */
    public static String[] availableExtensions = new String[]{"", ".ogg", ".wma", ".mp3", ".wav", ".mid"};

    public static void play(String filename, int loop) {
        SDLMidiPlayer.stop();
        if (filename == null)
            return;
        mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.setLooping(loop != 0);

            GameManager.Game game = SDLActivity.get().getGame();
            // Names starting with "/" are taken as absolute paths; others are joined to the game's
            // directory.
            String fileURI = filename.startsWith("/") ? filename : Utility.pathCombine(game.dirPath, filename);

            File tf = null;

            for (String extension : availableExtensions) {
                if (new File(fileURI + extension).exists()) {
                    tf = new File(fileURI + extension);
                    break;
                }
            }
            if (tf == null) {
                // The second pass retries with the name in NFD form, which matches files whose
                // names are stored on disk with precomposed characters split into decomposed
                // sequences.
                fileURI = filename.startsWith("/") ? filename : Utility.pathCombine(game.dirPath,
                        Normalizer.normalize(filename, Normalizer.Form.NFD));
                for (String extension : availableExtensions) {
                    if (new File(fileURI + extension).exists()) {
                        tf = new File(fileURI + extension);
                        break;
                    }
                }
            }
            // Falls back to bundled runtime audio, chosen by game version. RPG XP reads from app
            // assets; RPG VX uses RPGVX_RGSS and any other version uses RPGVA_RGSS, both under the
            // game path. Names are lowercased.
            if (tf == null) {
                String lowerName = filename.toLowerCase();

                if (SDLActivity.mGame.version == GameManager.Game.RPG_XP) {
                    AssetFileDescriptor afd = null;

                    for (String extension : availableExtensions) {
                        try {
                            // openFd throws for a missing asset, so the outer catch moves on to
                            // the next extension. The break is reached only after setDataSource
                            // succeeds.
                            afd = context.getAssets().openFd("RPGXP_RGSS/" + lowerName + extension);
                            try {
                                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                break;
                            } catch (Exception e) {

                            } finally {
                                // Closes each opened descriptor whether or not setDataSource
                                // succeeded.
                                afd.close();
                            }
                        } catch (Exception e) {

                        }
                    }

                    // afd is non-null once any asset has opened, even if setDataSource then
                    // failed, so this warning covers only names with no matching asset.
                    if (afd == null) {
                        Log.w("EVROLIO_RGSS", "Cannot find audio file : RPGXP_RGSS/" + lowerName);
                    }
                } else if (SDLActivity.mGame.version == GameManager.Game.RPG_VX) {
                    boolean ok = false;
                    for (String extension : availableExtensions) {
                        // getGamePath is concatenated directly, so it must end with a separator.
                        File file = new File(GameManager.get().getGamePath() + "RPGVX_RGSS/" + lowerName + extension);
                        if (file.exists()) {
                            mediaPlayer.setDataSource(file.getAbsolutePath());
                            ok = true;
                            break;
                        }
                    }

                    if (!ok) {
                        Log.w("EVROLIO_RGSS", "Cannot find audio file : RPGVX_RGSS/" + lowerName);
                    }
                } else {
                    boolean ok = false;
                    for (String extension : availableExtensions) {
                        File file = new File(GameManager.get().getGamePath() + "RPGVA_RGSS/" + lowerName + extension);
                        if (file.exists()) {
                            mediaPlayer.setDataSource(file.getAbsolutePath());
                            ok = true;
                            break;
                        }
                    }

                    if (!ok) {
                        Log.w("EVROLIO_RGSS", "Cannot find audio file : RPGVA_RGSS/" + lowerName);
                    }
                }
            } else {
                mediaPlayer.setDataSource(tf.getAbsolutePath());
            }

            // Every new track starts at full volume or muted according to the BGM setting,
            // replacing any level set earlier through setVolume.
            mediaPlayer.setVolume(SDLActivity.mBGMEnabled ? 1.0f : 0.0f, SDLActivity.mBGMEnabled ? 1.0f : 0.0f);
            // Any failure in lookup, setDataSource or prepare lands in the catch below and is only
            // logged. The unstarted player stays in mediaPlayer until the next stop.
            mediaPlayer.prepare();
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        } catch (Exception e) {
            Log.w("EVROLIO_RGSS", e);
        }
    }

    public static void stop() {
        // Release frees the player's native resources, and nulling the field makes repeated calls
        // do nothing.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public static void setVolume(float volume) {
        if (mediaPlayer != null)
            mediaPlayer.setVolume(volume, volume);
    }

    public static void resume() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * Exceptions from pause, such as the player not being in a pausable state, are logged rather
     * than thrown to the caller.
     */
    public static void pause() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        } catch (Exception e) {
            Log.w("EVROLIO_RGSS", e);
        }
    }
}
