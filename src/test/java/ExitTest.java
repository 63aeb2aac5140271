/*
 * Drives each route out of the game with key taps and checks GameCanvas.state, the prompt text,
 * pendingUrl and Engine.running. Each test starts the MIDlet afresh through chooseExit, which
 * reaches the exit prompt, state 8. Engine and GameCanvas hold their state in statics that outlive
 * a test, so @After puts the flags and pendingUrl back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The ways out of the game, each from a start of its own. */
public class ExitTest {
    @After
    public void stop() throws Exception {
        Engine.demoMode = false;
        Engine.buyUrl = null;
        Engine.hasMenuButton = false;
        Engine.appLabel = null;
        GameCanvas.pendingUrl = null;
        Phone.stop();
    }

    /**
     * From the main menu's first row, UP wraps to the last row, which FIRE opens.
     */
    private static void chooseExit() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.tap(Phone.key(Canvas.UP));
        Phone.tap(Phone.key(Canvas.FIRE));
        assertEquals(8, GameCanvas.state);
    }

    /**
     * The prompt as shown: the bytes from offset 4 on, with each byte 13 read as a space.
     */
    private static String text() {
        byte[] text = GameCanvas.textData.clone();
        for (int i = 0; i < text.length; ++i) {
            text[i] = text[i] == 13 ? (byte) ' ' : text[i];
        }
        return new String(text, 4, text.length - 4);
    }

    @Test
    public void noReturnsAndYesShowsTheClosingPromptThenTheTitleThenEnds() throws Exception {
        chooseExit();
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(1, GameCanvas.state);
        // No leads back to the main menu with the cursor still on row 5, the row that opened the
        // prompt.
        assertEquals(5, Phone.field("menuSelected"));
        Phone.tap(Phone.key(Canvas.FIRE));
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(14, GameCanvas.state);
        assertEquals(Engine.getString(112), text());
        Object midlet = Engine.midlet;
        // The closing prompt stays for at least 4.5 s, then gives way to state 51 within a further
        // second, and the MIDlet is replaced within 4.5 s more.
        Thread.sleep(4500);
        assertEquals(14, GameCanvas.state);
        Phone.waitFor(() -> GameCanvas.state == 51, 1000);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 4500);
        assertNull(GameCanvas.pendingUrl);
    }

    @Test
    public void withABuyUrlTheClosingPromptsBuyOpensIt() throws Exception {
        Engine.buyUrl = "http://localhost/buy";
        chooseExit();
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(Engine.getString(106), text());
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals("http://localhost/buy", GameCanvas.pendingUrl);
        // Buy clears running, so the loop's tail will open the URL.
        assertTrue(!Engine.running);
    }

    @Test
    public void inDemoModeYesGoesStraightToTheClosingTitle() throws Exception {
        chooseExit();
        // Set after the prompt is up, so it is read only when Yes is pressed.
        Engine.demoMode = true;
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(51, GameCanvas.state);
    }

    @Test
    public void theMenuButtonItemShowsAppLabelAndItsYesEndsAndOpensBuyUrl() throws Exception {
        Engine.hasMenuButton = true;
        Engine.buyUrl = "http://localhost/buy";
        chooseExit();
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.tap(Phone.key(Canvas.UP));
        // With hasMenuButton the sixth item is string 43, and its label is string 44.
        assertEquals(43, ((int[]) Phone.get("menuItems"))[5]);
        assertEquals(Engine.getString(44), Engine.appLabel);
        Phone.tap(Phone.key(Canvas.FIRE));
        assertEquals(2, GameCanvas.state);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(5, Phone.field("menuSelected"));
        Phone.tap(Phone.key(Canvas.FIRE));
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals("http://localhost/buy", GameCanvas.pendingUrl);
        assertTrue(!Engine.running);
    }
}
