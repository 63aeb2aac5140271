/*
 * Checks how the game pauses, with a fresh MIDlet started through Phone in each test and stopped
 * afterwards. One test pauses the main menu through the host's hideNotify; the other gives the
 * watchdog a 250 ms limit in the descriptor and expects it to pause the game when a frame stalls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PauseTest {
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void hideNotifyOnAMenuShowsThePausedOverlayAndSelectResumes() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Hulk2.game.hideNotify();
        assertTrue(GameCanvas.paused);
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue(GameCanvas.paused);
        Phone.tap(Phone.LEFT_SOFT);
        assertFalse(GameCanvas.paused);
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void watchdogPausesWhenAFrameStalls() throws Exception {
        Phone.start("HO-WATCHDOG: 250");
        Phone.toMainMenu(false);
        Thread.sleep(500);
        assertFalse(GameCanvas.paused);
        // Holding Engine's class monitor for 600 ms, well past the 250 ms limit, stalls a frame;
        // the half-second run before it shows that the watchdog stays quiet while frames keep
        // coming.
        synchronized (Engine.class) {
            Thread.sleep(600);
        }
        Phone.waitFor(() -> GameCanvas.paused, 1000);
    }
}
