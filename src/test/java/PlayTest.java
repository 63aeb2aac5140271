/*
 * Drives real games from one MIDlet start that every test shares, reading the engine's private
 * fields through Phone to see the effect of each key. Key codes are looked up once the main menu
 * is reached. After each test, the demo, cheat and unlock flags are cleared and any running game
 * is quit, so the next test begins again at state 1. The tests cover loading, the level menu,
 * movement and combat, the in-game menu and pause, the high-score table, and clearing a level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Levels and play, from one start of the MIDlet; each test begins and ends on the main menu. */
public class PlayTest {
    private static int UP;
    private static int DOWN;
    private static int LEFT;
    private static int RIGHT;
    private static int FIRE;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMainMenu(false);
        UP = Phone.key(Canvas.UP);
        DOWN = Phone.key(Canvas.DOWN);
        LEFT = Phone.key(Canvas.LEFT);
        RIGHT = Phone.key(Canvas.RIGHT);
        FIRE = Phone.key(Canvas.FIRE);
    }

    @After
    public void backToTheMainMenu() throws Exception {
        // Tests set these flags directly, and they change what FIRE opens from the main menu, so
        // they are cleared before the next test.
        Engine.demoMode = false;
        Engine.cheatUnlocked = false;
        GameCanvas.unlockLevel = 0;
        if (Engine.gameState == 2) {
            // Quits a game that is still running: the right soft key, UP and FIRE reach the
            // confirmation at state 11, which the left soft key accepts.
            Phone.tap(Phone.RIGHT_SOFT);
            Phone.tap(UP);
            Phone.tap(FIRE);
            assertEquals(11, GameCanvas.state);
            Phone.tap(Phone.LEFT_SOFT);
        }
        Phone.waitFor(() -> GameCanvas.state == 1, 1000);
    }

    private static void play() throws Exception {
        Phone.tap(FIRE);
        Phone.waitFor(() -> Engine.gameState == 2, 3000);
    }

    private static int alive() {
        int alive = 0;
        for (int strength : (int[]) Phone.get("enemyStrength")) {
            alive += strength > 0 ? 1 : 0;
        }
        return alive;
    }

    @Test
    public void playLoadsLevelZeroStepByStepThenPlays() throws Exception {
        Phone.tap(FIRE);
        assertEquals(50, GameCanvas.state);
        assertEquals(0, Engine.levelIndex);
        int steps = 0;
        long end = System.currentTimeMillis() + 3000;
        while (Engine.gameState != 2) {
            assertTrue(System.currentTimeMillis() < end);
            // Samples the frame index 20 ms apart to check that loading moves at most one step per
            // sample instead of all at once; the highest index seen must be 12.
            int step = Phone.field("frameIndex");
            Thread.sleep(20);
            assertTrue(Phone.field("frameIndex") - step <= 1);
            steps = Math.max(steps, Phone.field("frameIndex"));
        }
        assertEquals(12, steps);
        assertArrayEquals(new int[] {2, 2, 2, 2}, (int[]) Phone.get("enemyStrength"));
    }

    @Test
    public void levelMenuStartsTheLevelOfTheRow() throws Exception {
        // With demo mode on and two levels unlocked, FIRE opens the level menu at state 9 instead
        // of starting level 0, and one DOWN from the first row picks level 2.
        Engine.demoMode = true;
        GameCanvas.unlockLevel = 2;
        Phone.tap(FIRE);
        assertEquals(9, GameCanvas.state);
        Phone.tap(DOWN);
        Phone.tap(FIRE);
        assertEquals(2, Engine.levelIndex);
        Phone.waitFor(() -> Engine.gameState == 2, 3000);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.tap(UP);
        Phone.tap(FIRE);
        Phone.tap(Phone.LEFT_SOFT);
        Engine.demoMode = false;
        // Without demo mode, the cheat flag alone still opens the level menu, and three DOWNs from
        // the first row pick level 3.
        Engine.cheatUnlocked = true;
        Phone.tap(FIRE);
        for (int row = 0; row < 3; ++row) {
            Phone.tap(DOWN);
        }
        Phone.tap(FIRE);
        assertEquals(3, Engine.levelIndex);
        Phone.waitFor(() -> Engine.gameState == 2, 3000);
    }

    @Test
    public void keysMoveAndPunchAndTouchingEnemiesTakeEnergy() throws Exception {
        play();
        int y = (Integer) Phone.get("heroY");
        Hulk2.game.keyPressed(UP);
        Thread.sleep(400);
        Hulk2.game.keyReleased(UP);
        assertTrue((Integer) Phone.get("heroY") < y - 10);
        int x = (Integer) Phone.get("heroX");
        Phone.tap(LEFT);
        assertTrue((Integer) Phone.get("heroX") < x);
        Phone.waitFor(() -> Engine.energy < 122880, 5000);
        assertEquals(0, Engine.score);
        // Punches until the first hit scores, and fails after 40 punches; that hit must give 200
        // and leave fewer than four enemies alive.
        for (int punches = 0; Engine.score == 0; ++punches) {
            assertTrue(punches < 40);
            Phone.tap(FIRE);
        }
        assertEquals(200, Engine.score);
        assertTrue(alive() < 4);
    }

    @Test
    public void inGameMenuContinuesTheSameMomentAndItsScreensComeBackToIt() throws Exception {
        play();
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(10, GameCanvas.state);
        int[] enemies = ((int[]) Phone.get("enemyY")).clone();
        Phone.tap(DOWN);
        Phone.tap(FIRE);
        assertEquals(3, GameCanvas.state);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(10, GameCanvas.state);
        // The menu keeps its cursor after a screen is closed, so one more DOWN reaches the third
        // row, state 13. Enemy positions must not change during the 300 ms spent on the menu.
        Phone.tap(DOWN);
        Phone.tap(FIRE);
        assertEquals(13, GameCanvas.state);
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(10, GameCanvas.state);
        Thread.sleep(300);
        assertArrayEquals(enemies, (int[]) Phone.get("enemyY"));
        Phone.tap(UP);
        Phone.tap(UP);
        Phone.tap(FIRE);
        assertEquals(2, Engine.gameState);
        // Losing the screen drops gameState to 1 and pauses the game; enemies hold still until the
        // left soft key resumes it.
        Hulk2.game.hideNotify();
        assertEquals(1, Engine.gameState);
        assertTrue(GameCanvas.paused);
        enemies = ((int[]) Phone.get("enemyY")).clone();
        Thread.sleep(200);
        assertArrayEquals(enemies, (int[]) Phone.get("enemyY"));
        Phone.tap(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Engine.gameState == 2, 500);
        assertFalse(GameCanvas.paused);
    }

    @Test
    public void aHighScoreIsNamedAndSavedALowOneIsShown() throws Exception {
        play();
        Engine.score = 4500;
        Engine.energy = 1;
        // An energy of 1 soon ends the game, and 4500 ranks second, so name entry opens on slot 1.
        Phone.waitFor(() -> GameCanvas.state == 5, 8000);
        assertEquals(1, GameCanvas.selectedSlot);
        // The cursor stops at the third letter, so three RIGHTs and a LEFT leave it on the second
        // letter. UP wraps A back to ?, and two DOWNs then step on to B, which gives ABA.
        Phone.tap(RIGHT);
        Phone.tap(RIGHT);
        Phone.tap(RIGHT);
        Phone.tap(LEFT);
        Phone.tap(UP);
        Phone.tap(DOWN);
        Phone.tap(DOWN);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(1, GameCanvas.state);
        assertEquals("AAA ABA BBB CCC DDD", MenusTest.names());
        RecordStore store = RecordStore.openRecordStore("hulksave", false);
        assertEquals("ABA", new String(store.getRecord(1), 12, 3, "ISO-8859-1"));
        store.closeRecordStore();
        // A fresh game's score does not reach the table, so the game ends on state 12, which FIRE
        // dismisses.
        play();
        Engine.energy = 1;
        Phone.waitFor(() -> GameCanvas.state == 12, 8000);
        Phone.tap(FIRE);
    }

    @Test
    public void clearingALevelUnlocksAndSavesTheNextAndStartsIt() throws Exception {
        play();
        Hulk2.game.keyPressed(UP);
        Thread.sleep(600);
        Hulk2.game.keyReleased(UP);
        for (int punches = 0; Engine.levelIndex == 0; ++punches) {
            assertTrue(punches < 100);
            // Energy is refilled before every punch so that contact with enemies cannot end the
            // game before the level is cleared.
            Engine.energy = 122880;
            Phone.tap(FIRE);
        }
        // 800 is four enemies at 200 each. Byte 2 of the saved record must equal the newly
        // unlocked level, 1, and level 1 must then open with three enemies alive.
        assertEquals(800, Engine.score);
        assertEquals(1, GameCanvas.unlockLevel);
        RecordStore store = RecordStore.openRecordStore("hulksave", false);
        assertEquals(1, store.getRecord(1)[2]);
        store.closeRecordStore();
        Phone.waitFor(() -> Engine.gameState == 2, 3000);
        assertEquals(3, alive());
    }
}
