/*
 * Draws text with the game's own fonts into a 240 by 120 off-screen image and measures the box of
 * lit pixels. This checks anchoring, accented and unknown characters, wrapping, and that the clip
 * is put back. The MIDlet is started once and left at the state where Phone.toMainMenu would pick
 * a locale; the tests then call the drawing methods directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The fonts the MIDlet loads at its start, drawing as the screens ask them to. */
public class TextTest {
    private static Image image;
    private static Graphics g;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.waitFor(() -> GameCanvas.state == 55, 5000);
        image = Image.createImage(240, 120);
        g = image.getGraphics();
    }

    private static void clear() {
        g.setClip(0, 0, 240, 120);
        g.setColor(0);
        g.fillRect(0, 0, 240, 120);
    }

    /** Left, top, right and bottom of the lit pixels, ends inclusive. */
    private static int[] lit() {
        // The box starts inverted, so a blank image gives {240, 120, -1, -1}. A pixel counts as
        // lit when its lowest, blue byte is above 128.
        int[] box = {240, 120, -1, -1};
        int[] row = new int[240];
        for (int y = 0; y < 120; ++y) {
            image.getRGB(row, 0, 240, 0, y, 240, 1);
            for (int x = 0; x < 240; ++x) {
                if ((row[x] & 0xff) > 128) {
                    box = new int[] {Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
                }
            }
        }
        return box;
    }

    private static int[] drawn(String text, int x, int y, int anchor) {
        clear();
        GameCanvas.drawText(g, text, x, y, anchor, 0);
        return lit();
    }

    @Test
    public void textIsAnchoredAsAsked() {
        int[] left = drawn("Paused", 20, 30, Graphics.TOP | Graphics.LEFT);
        int width = left[2] - left[0];
        // A TOP|LEFT string may start up to 2 pixels right of its x, and it must be more than 30
        // pixels wide.
        assertTrue(width > 30 && left[0] >= 20 && left[0] <= 22 && left[1] >= 30);
        int[] right = drawn("Paused", 200, 30, Graphics.TOP | Graphics.RIGHT);
        assertTrue(right[2] <= 200 && right[2] >= 196);
        int[] centre = drawn("Paused", 120, 60, Graphics.BOTTOM | Graphics.HCENTER);
        // Left plus right within 3 of 240 puts the midpoint within 1.5 pixels of x = 120. With
        // BOTTOM, the lowest lit pixel lies above y = 60 but within 15 pixels of it.
        assertTrue(Math.abs(centre[0] + centre[2] - 240) <= 3);
        assertTrue(centre[3] < 60 && centre[3] > 45);
    }

    @Test
    public void frenchAccentsAreDrawnAndUnknownCharactersAreNot() {
        // Anchor 20 is TOP|LEFT. The accent raises the top of é above the top of e while the
        // bottom stays the same, and the euro sign draws nothing at all.
        int[] plain = drawn("e", 50, 30, 20);
        int[] acute = drawn("é", 50, 30, 20);
        assertEquals(plain[3], acute[3]);
        assertTrue(acute[1] < plain[1]);
        assertArrayEquals(new int[] {240, 120, -1, -1}, drawn("€", 50, 30, 20));
    }

    @Test
    public void longTextWrapsToTheWidthAndAOneLineBoxStillShows() {
        String text = Engine.getString(1) + " and some more words that cannot fit on one line of a phone";
        GameCanvas.setText(text, 176, 2);
        assertTrue(GameCanvas.textLines >= 3);
        clear();
        GameCanvas.drawWrappedText(g, 88, 0, 0, GameCanvas.textLines, 2);
        int[] box = lit();
        // Wrapped to 176 pixels, the text stays inside that width and reaches at least the third
        // line.
        assertTrue(box[0] >= 0 && box[2] < 176);
        assertTrue(box[3] >= 2 * GameCanvas.lineGap);
        // The text box clip is the font's own: the caller's clip is back once the text is drawn.
        assertEquals(120, g.getClipHeight());
        GameCanvas.setText("Enable sound?", 176, 0);
        assertEquals(1, GameCanvas.textLines);
        clear();
        GameCanvas.drawWrappedText(g, 88, 10, 0, 1, 0);
        assertFalse(lit()[2] < 0);
    }
}
