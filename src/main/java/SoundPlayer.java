/*
 * Holds one MMAPI Player for music and up to seven for effects, built from paths and MIME types
 * that SoundLoader resolves. setLoader must come before loadAll, which loads music for index 0 and
 * effects for indices 1 to 7, leaving players[0] unused. Play and stop calls act only on existing
 * players, and every media exception is swallowed, so a failed sound stays silent.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer {

    SoundLoader loader;
    private Player players[] = new Player[8];
    private Player music;
    /**
     * Set by the last loadMusic; true only when a music player was created.
     */
    public static boolean musicLoaded = false;
    private boolean enabled = true;

    public final void setLoader(SoundLoader soundLoader) {
        loader = soundLoader;
    }

    public final void loadAll() {
        for (int i = 0; i < SoundLoader.getMusicCount(); ++i) {
            loadMusic(i);
        }

        for (int i = SoundLoader.getMusicCount(); i < SoundLoader.getMaxSounds(); ++i) {
            loadEffect(i);
        }
    }

    private void loadEffect(int index) {
        String resString = loader.resolvePath(index);

        if (resString == null) {
            players[index] = null;
            return;
        }
        // Any earlier player at this index is stopped and closed before it is replaced.
        if (players[index] != null) {
            try {
                players[index].stop();
                players[index].close();
                players[index] = null;
            } catch (Exception e) {
            }
        }
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream(resString);
            players[index] = Manager.createPlayer(in, loader.getMimeType(index));
            return;
        } catch (Exception e) {
            // If the resource was missing, in is null and this close throws into the empty catch.
            try {
                in.close();
            } catch (Exception ex) {
            }
            players[index] = null;
            return;
        }
    }

    private void loadMusic(int index) {
        String resString = null;
        if ((resString = loader.getResolvedPath(index)) == null) {
            musicLoaded = false;
            music = null;
            return;
        }
        if (music != null) {
            try {
                music.stop();
                music.close();
                music = null;
            } catch (Exception ex) {
            }
        }
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(resString);
            music = Manager.createPlayer(is, loader.getMimeType(index));
            musicLoaded = true;
            return;
        } catch (Exception e) {
            try {
                is.close();
            } catch (Exception ex) {
            }
            musicLoaded = false;
            music = null;
            return;
        }
    }

    public final void playEffect(int index) {
        startEffect(index);
    }

    private void startEffect(int index) {
        // An index of -1 means no sound; start realizes and prefetches an unrealized player before
        // playing.
        if (enabled && index != -1) {
            try {
                if (players[index] == null) {
                    return;
                }
                players[index].start();
            } catch (Exception e) {
            }
        }
    }

    private void stopEffect(int index) {
        if (players[index] == null) {
            return;
        }
        try {
            players[index].stop();
        } catch (Exception e) {
        }
    }

    public final void stopAllEffects() {

        // Runs over all eight slots; stopEffect skips empty ones.
        for (int i = 0; i < players.length; ++i) {
            stopEffect(i);
        }
        stopMusic();
    }

    public final void playMusic(int index, int loopCount) {
        // -1 loops forever; any other loopCount plays once.
        startMusic(index, loopCount == -1);
    }

    private void startMusic(int index, boolean repeatIndefinitely) {
        if (enabled && index != -1) {
            // Only index 0 is music, so higher indices are ignored.
            if (index >= SoundLoader.getMusicCount()) {
                return;
            }

            try {
                if (music == null) {
                    return;
                }

                music.setLoopCount(repeatIndefinitely ? -1 : 1);
                music.start();
            } catch (Exception e) {
            }
        }
    }

    private void stopMusic() {
        if (music != null) {
            try {
                music.stop();
            } catch (Exception ex) {
            }
        }
    }
}
