/*
 * Checks that the "hulksave" record store keeps game data across MIDlet starts, with Phone
 * switched to file-backed stores before any test runs. Each test puts a chosen record, or none, in
 * place after the host starts and before the intro is walked. It then reads back the single record
 * and compares it with the expected bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The "hulksave" store, kept by the host between starts. */
public class RecordsTest {
    /**
     * The record the game is expected to write when it falls back to its defaults; the
     * other-format test copies it and changes two of its bytes.
     */
    private static final byte[] DEFAULTS = {4, 0, 0, 'A', 'A', 'A',
        'A', 'A', 'A', (byte) 0x88, 0x13, 0, 'B', 'B', 'B', (byte) 0xa0, 0x0f, 0,
        'C', 'C', 'C', (byte) 0xb8, 0x0b, 0, 'D', 'D', 'D', (byte) 0xd0, 0x07, 0,
        'E', 'E', 'E', (byte) 0xe8, 0x03, 0};

    static {
        Phone.recordStore = "file";
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    /** Starts with the store holding record (or no store), and walks to the main menu. */
    private static void startWith(byte[] record) throws Exception {
        Phone.start();
        try {
            // Removes the store left by an earlier start; when no store exists, the exception is
            // ignored.
            RecordStore.deleteRecordStore("hulksave");
        } catch (Exception e) {
        }
        if (record != null) {
            RecordStore store = RecordStore.openRecordStore("hulksave", true);
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        }
        Phone.toMainMenu(false);
    }

    private static byte[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("hulksave", false);
        assertEquals(1, store.getNumRecords());
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void aMissingStoreOrAnotherFormatGivesTheDefaultsAndWritesThem() throws Exception {
        startWith(null);
        assertArrayEquals(DEFAULTS, saved());
        Phone.stop();
        byte[] other = DEFAULTS.clone();
        // With a first byte of 3 instead of 4, the record is treated as another format. The 4
        // placed in byte 2 is ignored, the unlocked level stays 0, and the defaults are written
        // over the record.
        other[0] = 3;
        other[2] = 4;
        startWith(other);
        assertEquals(0, GameCanvas.unlockLevel);
        assertArrayEquals(DEFAULTS, saved());
        assertEquals("AAA BBB CCC DDD EEE", MenusTest.names());
    }

    @Test
    public void soundUnlockedLevelNameAndTableSurviveARestart() throws Exception {
        startWith(null);
        GameCanvas.unlockLevel = 2;
        // With a level unlocked, DOWN and two FIREs from the main menu turn sound on.
        Phone.tap(Phone.key(Canvas.DOWN));
        Phone.tap(Phone.key(Canvas.FIRE));
        Phone.tap(Phone.key(Canvas.FIRE));
        assertTrue(GameCanvas.soundOn);
        // A score of 4500 takes second place; up from A wraps the first letter to ?, the last one.
        Engine.score = 4500;
        GameCanvas.checkHighScore();
        assertEquals(5, GameCanvas.state);
        Phone.tap(Phone.key(Canvas.UP));
        Phone.tap(Phone.LEFT_SOFT);
        Phone.stop();
        // Both values are cleared before the restart, so the checks below pass only if they were
        // loaded back from the store.
        GameCanvas.soundOn = false;
        GameCanvas.unlockLevel = 0;
        Phone.start();
        Phone.toMainMenu(false);
        byte[] data = saved();
        assertEquals("[4, 1, 2, 63, 65, 65]", Arrays.toString(Arrays.copyOf(data, 6)));
        assertEquals("AAA ?AA BBB CCC DDD", MenusTest.names());
        assertEquals("[5000, 4500, 4000, 3000, 2000]", Arrays.toString((int[]) Phone.get("slotScores")));
    }
}
