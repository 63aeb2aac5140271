/*
 * Starts the MIDlet once for the whole class and reaches the main menu. Each test then opens one
 * row, checks GameCanvas.state and fields read through Phone, and leaves the game where @After can
 * wait for state 1 and walk the cursor back to row 0. Each test must therefore end on the main
 * menu, or the next one starts from the wrong screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the screens it opens, from one start of the MIDlet. */
public class MenusTest {
    /**
     * The color expected on screen while a row is selected.
     */
    private static final int HIGHLIGHT = 0x80c040;
    private static int UP;
    private static int DOWN;
    private static int FIRE;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        UP = Phone.key(Canvas.UP);
        DOWN = Phone.key(Canvas.DOWN);
        FIRE = Phone.key(Canvas.FIRE);
        Phone.toMainMenu(false);
    }

    @After
    public void backToTheMainMenu() throws Exception {
        Phone.waitFor(() -> GameCanvas.state == 1, 7000);
        // UP moves the cursor back to row 0 before the next test.
        while (Phone.field("menuSelected") != 0) {
            Phone.tap(UP);
        }
    }

    /**
     * Moves the cursor down to the row, then FIRE opens that row's screen.
     */
    private static void open(int row) throws Exception {
        while (Phone.field("menuSelected") != row) {
            Phone.tap(DOWN);
        }
        Phone.tap(FIRE);
    }

    @Test
    public void cursorWrapsAtBothEndsAndTheWindowScrollsWithIt() throws Exception {
        int rows = Phone.field("visibleRows");
        // Fewer visible rows than the six items, so the window has to scroll.
        assertTrue(rows < 6);
        for (int row = 1; row < 6; ++row) {
            Phone.tap(DOWN);
            assertEquals(row, Phone.field("menuSelected"));
            // The window scrolls only once the cursor passes its bottom row: with 4 rows, rows 1
            // to 3 keep scroll 0, row 4 gives 1 and row 5 gives 2.
            assertEquals(Math.max(0, row - rows + 1), Phone.field("menuScroll"));
            assertTrue(Phone.shows(HIGHLIGHT));
        }
        // DOWN on the last row wraps to row 0 and the window goes back to the top.
        Phone.tap(DOWN);
        assertEquals(0, Phone.field("menuSelected"));
        assertEquals(0, Phone.field("menuScroll"));
        Phone.tap(UP);
        assertEquals(5, Phone.field("menuSelected"));
        // UP on row 0 wraps to row 5 with the last row at the window's bottom; moving up inside
        // the window leaves scroll as it is.
        assertEquals(6 - rows, Phone.field("menuScroll"));
        Phone.tap(UP);
        assertEquals(4, Phone.field("menuSelected"));
        assertEquals(6 - rows, Phone.field("menuScroll"));
        // Row 4 opens state 7, and the right soft key closes it again.
        Phone.tap(FIRE);
        assertEquals(7, GameCanvas.state);
        Phone.tap(Phone.RIGHT_SOFT);
    }

    @Test
    public void optionsFlipsTheSoundAndResetAsksFirst() throws Exception {
        open(1);
        assertEquals(3, GameCanvas.state);
        // Each FIRE on the first option flips the sound: on it plays track 0 and shows item 28,
        // off it has track -1 and shows item 29.
        Phone.tap(FIRE);
        assertTrue(GameCanvas.soundOn);
        assertEquals(0, GameCanvas.currentTrack);
        assertEquals(28, menuItems()[0]);
        Phone.tap(FIRE);
        assertFalse(GameCanvas.soundOn);
        assertEquals(-1, GameCanvas.currentTrack);
        assertEquals(29, menuItems()[0]);
        Phone.tap(DOWN);
        Phone.tap(FIRE);
        // The second option asks first in state 15; the right soft key returns to options on the
        // same row, and again to the main menu on row 1.
        assertEquals(15, GameCanvas.state);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(3, GameCanvas.state);
        assertEquals(1, Phone.field("menuSelected"));
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(1, GameCanvas.state);
        assertEquals(1, Phone.field("menuSelected"));
    }

    static String names() {
        StringBuilder names = new StringBuilder();
        for (char[] name : (char[][]) Phone.get("slotNames")) {
            names.append(names.length() > 0 ? " " : "").append(name);
        }
        return names.toString();
    }

    private static int[] menuItems() {
        return (int[]) Phone.get("menuItems");
    }

    @Test
    public void highScoresShowTheTableAndBackReturns() throws Exception {
        open(2);
        assertEquals(4, GameCanvas.state);
        // No slot is marked when the table is opened from the menu.
        assertEquals(-1, GameCanvas.selectedSlot);
        // The table as the start leaves it: five scores falling by 1000, each with a three-letter
        // name.
        assertEquals("[5000, 4000, 3000, 2000, 1000]", java.util.Arrays.toString((int[]) Phone.get("slotScores")));
        assertEquals("AAA BBB CCC DDD EEE", names());
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.field("menuSelected"));
    }

    @Test
    public void helpTopicScrollsWhereTextIsHiddenAndBackKeepsTheTopic() throws Exception {
        open(3);
        assertEquals(13, GameCanvas.state);
        Phone.tap(FIRE);
        assertEquals(6, GameCanvas.state);
        int top = Phone.field("scrollPos");
        // scrollPos starts above scrollMax and falls as the text scrolls, so only the down arrow
        // is shown at first.
        assertTrue(Phone.field("scrollMax") < top);
        assertEquals("false true", scrollArrows());
        // Pressed and released directly, so DOWN stays held across frames until keyReleased.
        Hulk2.game.keyPressed(DOWN);
        Phone.waitFor(() -> Phone.field("scrollPos") <= Phone.field("scrollMax"), 3000);
        Hulk2.game.keyReleased(DOWN);
        // A release takes effect only after the next update, so a frame is let through before the
        // arrows are read.
        Thread.sleep(100);
        assertEquals("true false", scrollArrows());
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(13, GameCanvas.state);
        assertEquals(0, Phone.field("menuSelected"));
        Phone.tap(Phone.RIGHT_SOFT);
    }

    /** Which scroll arrows the text screen draws: up, then down. */
    private static String scrollArrows() {
        // Phone.shows is called first; its answer is not used.
        Phone.shows(0);
        return Phone.get("canScrollUp") + " " + Phone.get("canScrollDown");
    }

    @Test
    public void aboutWaitsThenScrollsFasterWithDownAndReturnsAfterTheEnd() throws Exception {
        open(4);
        assertEquals(7, GameCanvas.state);
        // The about text carries the version string.
        assertTrue(new String(GameCanvas.textData, "ISO-8859-1").contains("1.0.0"));
        int top = Phone.field("scrollPos");
        // The text holds still for at least 2.5 s, then starts scrolling within another second.
        Thread.sleep(2500);
        assertEquals(top, Phone.field("scrollPos"));
        Thread.sleep(1000);
        assertTrue(Phone.field("scrollPos") < top);
        int before = Phone.field("scrollPos");
        Thread.sleep(500);
        int slow = before - Phone.field("scrollPos");
        Hulk2.game.keyPressed(DOWN);
        before = Phone.field("scrollPos");
        Thread.sleep(500);
        int fast = before - Phone.field("scrollPos");
        Hulk2.game.keyReleased(DOWN);
        // Holding DOWN more than doubles the distance scrolled in 500 ms.
        assertTrue(fast > 2 * slow);
        // Once the end is reached the screen stays for 2.5 s, then returns to the menu within one
        // more second.
        Phone.waitFor(() -> Phone.field("scrollPos") <= Phone.field("scrollMax"), 8000);
        Thread.sleep(2500);
        assertEquals(7, GameCanvas.state);
        Phone.waitFor(() -> GameCanvas.state == 1, 1000);
        // Opened again, the right soft key leaves at once.
        open(4);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(1, GameCanvas.state);
    }
}
