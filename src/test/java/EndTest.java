/*
 * Checks how Engine's frame loop ends. With running cleared, the loop exits, opens
 * GameCanvas.pendingUrl through platformRequest when one is set, then calls notifyDestroyed. The
 * emulator's messages and log lines are collected in said, and each check waits for a text to
 * appear there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.log.Logger;

public class EndTest {
    /**
     * Static and filled by listeners registered once, so both tests share it; the second clears it
     * first.
     */
    private static final List<String> said = new ArrayList<>();

    static {
        Message.addListener((level, title, text, error) -> said.add(text));
        Logger.addAppender(event -> said.add(event.getMessage()));
    }

    @Test
    public void whenRunningFallsTheLoopOpensThePendingUrlThenEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.waitFor(() -> GameCanvas.state == 55, 5000);
        // Set before running falls, since run reads pendingUrl only after its loop exits.
        GameCanvas.pendingUrl = "http://localhost/more";
        Engine.running = false;
        Phone.waitFor(() -> said.contains("notifyDestroyed"), 2000);
        Phone.waitFor(() -> said.toString().contains("following URL: http://localhost/more"), 2000);
        GameCanvas.pendingUrl = null;
    }

    @Test
    public void destroyAppStopsTheLoop() throws Exception {
        said.clear();
        GameCanvas.state = 0;
        Phone.start();
        ((Hulk2) Engine.midlet).destroyApp(true);
        Phone.waitFor(() -> said.contains("notifyDestroyed"), 2000);
        int frames = Engine.frameCounter;
        Thread.sleep(300);
        // frameCounter grows once per loop pass, so no change over 300 ms means the loop has
        // stopped.
        assertEquals(frames, Engine.frameCounter);
        // pendingUrl was put back to null, so no platformRequest is made.
        assertTrue(said.toString().indexOf("URL") < 0);
    }
}
