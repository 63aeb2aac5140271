/*
 * Times the walk from a fresh start to the main menu and checks the descriptor overrides. It then
 * turns the screen to 220 by 176 and checks the new layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test
    public void startWalksTitleLanguageLogoSplashAndSoundPromptToTheMainMenu() throws Exception {
        long started = System.currentTimeMillis();
        Phone.start("HO-HEIGHT: tall", "HO-RSK: -22");
        // A bad value falls back to the screen's own size, a missing one to the default key code.
        assertEquals(Hulk2.game.getHeight(), Engine.screenHeight);
        assertEquals(Hulk2.game.getWidth(), Engine.screenWidth);
        assertEquals(-6, Engine.keyLeftSoft);
        assertEquals(-22, Engine.keyRightSoft);
        Phone.waitFor(() -> GameCanvas.state == 55, 5000);
        // At least 2 s pass before the state that Phone.toMainMenu waits on. After FIRE, the next
        // two states come no sooner than 4.9 s and 7.9 s after the press.
        assertTrue(System.currentTimeMillis() - started >= 2000);
        Phone.tap(Phone.key(Canvas.FIRE));
        assertEquals(52, GameCanvas.state);
        long logo = System.currentTimeMillis();
        Phone.waitFor(() -> GameCanvas.state == 53, 8000);
        assertTrue(System.currentTimeMillis() - logo >= 4900);
        Phone.waitFor(() -> GameCanvas.state == 54, 5000);
        assertTrue(System.currentTimeMillis() - logo >= 7900);
        // -22 is the right soft key set by HO-RSK, so this answers no to sound.
        Phone.tap(-22);
        Phone.waitFor(() -> GameCanvas.state == 1, 1000);
        assertFalse(GameCanvas.soundOn);
        // The screen turns: laid out again, wider than tall, and one update hears of it.
        int scrollMax = Phone.field("scrollMax");
        Hulk2.game.sizeChanged(220, 176);
        assertTrue(Engine.layoutFlipped);
        assertEquals(110, Engine.halfViewWidth);
        assertEquals(220, Engine.backBuffer.getWidth());
        Thread.sleep(300);
        // One update after the turn, scrollMax shrinks by three line gaps for the 176-pixel-high
        // screen.
        assertEquals(scrollMax - 3 * GameCanvas.lineGap, Phone.field("scrollMax"));
    }
}
