/*
 * Checks which music the game selects when the sound prompt is answered each way, on a host that
 * has no sound device.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

public class SoundTest {
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void soundOnSelectsTheMenuMusicOnceAndAPauseStopsIt() throws Exception {
        Phone.start();
        Phone.toMainMenu(true);
        String[] found = new String[8];
        // All eight sound sources must resolve to their resource paths, in this order.
        for (int i = 0; i < 8; ++i) {
            found[i] = Hulk2.soundSources.getResolvedPath(i);
        }
        assertEquals("/theme.wav /thud.wav /explosion.wav /hulk_grunt.wav /punch.wav /hulk_transform.wav"
                + " /take_hit.wav /electric_zap.wav", String.join(" ", found));
        // This host has no sound device: no player could be made, so no music plays.
        assertFalse(SoundPlayer.musicLoaded);
        // Track 0 stays selected even though nothing loaded; hideNotify clears the selection to
        // -1, the same value it holds when sound is off.
        assertEquals(0, GameCanvas.currentTrack);
        Hulk2.game.hideNotify();
        assertEquals(-1, GameCanvas.currentTrack);
    }

    @Test
    public void soundOffSelectsNothing() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        assertEquals(-1, GameCanvas.currentTrack);
    }
}
