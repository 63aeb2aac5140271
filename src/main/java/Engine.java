import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The game screen: owns the frame loop, the key state, the screen layout, the strings and the
 * sprite table. GameCanvas runs the menus on top of it while gameState is 1.
 */
public final class Engine extends Canvas implements Runnable {
    private static final int FRAME_MS = 50;
    // Ids of the strings the language picker draws before a locale is chosen.
    private static final int[] PICKER_STRINGS = {1, 2};
    private static final int STRING_COUNT = 113;

    public static MIDlet midlet;
    public static volatile boolean running;
    public static boolean firstFrame;
    public static int gameState;
    public static long currentTime;
    public static long frameStartTime;
    public static int frameCounter;

    public static int screenWidth;
    public static int screenHeight;
    public static int halfViewWidth;
    public static int halfViewHeight;
    public static boolean layoutFlipped;
    public static boolean layoutChanged;
    public static Image backBuffer;
    // Set last by computeLayout: the loop starts once it is there.
    public static volatile Graphics backGraphics;

    public static int keyLeftSoft;
    public static int keyRightSoft;
    public static int keyMenu;
    private static int pressedKeys;
    private static int heldKeys;
    private static int releasedKeys;

    public static boolean paused;
    public static int pauseTimeoutMs;

    public static final String[] localeCodes = {"en-GB", "en-US", "fr-FR"};
    public static byte localeIndex;
    private static String[][] strings = new String[localeCodes.length][];

    private static short[] charData;
    private static Graphics graphics;
    private static int[] angleTable;
    private static int randomSeed = (int) System.currentTimeMillis();

    public static boolean demoMode;
    public static boolean cheatUnlocked;
    public static boolean hasExitButton;
    public static boolean hasMenuButton;
    public static String buyUrl;
    public static String appLabel;
    public static int score;
    public static int energy;
    public static int levelIndex;

    public Engine(MIDlet owner) {
        midlet = owner;
        running = true;
        setFullScreenMode(true);
        Display.getDisplay(owner).setCurrent(this);
        new Thread(this).start();
    }

    public void run() {
        try {
            // Nothing is drawn or updated before Hulk2 has stored the settings and laid out.
            while (backGraphics == null && running) {
                Thread.sleep(FRAME_MS);
            }
            currentTime = System.currentTimeMillis();
            GameCanvas.cancelLoading();
            while (running) {
                currentTime = System.currentTimeMillis();
                if (paused && currentTime - frameStartTime > pauseTimeoutMs) {
                    hideNotify();
                }
                frameStartTime = currentTime;
                ++frameCounter;
                if (gameState == 1) {
                    GameCanvas.update();
                }
                layoutChanged = false;
                synchronized (Engine.class) {
                    heldKeys &= ~releasedKeys;
                    releasedKeys = 0;
                }
                if (firstFrame) {
                    firstFrame = false;
                    repaint();
                    serviceRepaints();
                }
                long rest = FRAME_MS - (System.currentTimeMillis() - currentTime);
                Thread.sleep(rest > 1 ? rest : 1);
            }
            if (GameCanvas.pendingLanguage != null) {
                midlet.platformRequest(GameCanvas.pendingLanguage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        if (backGraphics == null) {
            return;
        }
        graphics = g;
        GameCanvas.paint(g);
    }

    protected void hideNotify() {
        GameCanvas.pause();
    }

    protected void sizeChanged(int w, int h) {
        if (backBuffer != null && (w != screenWidth || h != screenHeight)) {
            screenWidth = w;
            screenHeight = h;
            computeLayout();
            layoutChanged = true;
        }
    }

    public static void computeLayout() {
        halfViewWidth = screenWidth >> 1;
        halfViewHeight = screenHeight >> 1;
        // A screen wider than tall uses the _rotate art.
        layoutFlipped = screenWidth > screenHeight;
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
    }

    public static void clipToScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // Key bits: digits 0-9 are bits 0-9, FIRE, UP, RIGHT, DOWN, LEFT bits 12-16, the right soft
    // key bit 19, the clear key bit 20 and the left soft key bit 21.
    private int keyBits(int keyCode) {
        if (keyCode == keyLeftSoft) {
            return 1 << 21;
        }
        if (keyCode == keyRightSoft) {
            return 1 << 19;
        }
        if (keyCode == keyMenu) {
            return 1 << 20;
        }
        int bits = 0;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            bits = 1 << (keyCode - KEY_NUM0);
        }
        try {
            switch (getGameAction(keyCode)) {
                case FIRE:
                    bits |= 1 << 12;
                    break;
                case UP:
                    bits |= 1 << 13;
                    break;
                case RIGHT:
                    bits |= 1 << 14;
                    break;
                case DOWN:
                    bits |= 1 << 15;
                    break;
                case LEFT:
                    bits |= 1 << 16;
                    break;
            }
        } catch (Exception e) {
        }
        return bits;
    }

    protected void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        synchronized (Engine.class) {
            pressedKeys |= bits;
            heldKeys |= bits;
            releasedKeys &= ~bits;
        }
    }

    /** A release takes effect after the next update, so a quick tap still reads as held once. */
    protected void keyReleased(int keyCode) {
        int bits = keyBits(keyCode);
        synchronized (Engine.class) {
            releasedKeys |= bits;
        }
    }

    /** True once per press of any key in mask; the press is used up. */
    public static synchronized boolean consumePressed(int mask) {
        if ((pressedKeys & mask) != 0) {
            pressedKeys &= ~mask;
            return true;
        }
        return false;
    }

    public static synchronized boolean isHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    public static synchronized void clearInput() {
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
    }

    public static String getString(int id) {
        return strings[localeIndex][id];
    }

    /**
     * Reads the strings of one locale from a language file (a line per id: the id, then one
     * column per locale, tab separated, with \n for a line break) and makes that locale current.
     * ids limits which strings are read; null reads them all.
     */
    public static void loadBabble(String path, int[] ids, int locale) {
        if (strings[locale] == null) {
            strings[locale] = new String[STRING_COUNT];
        }
        try {
            InputStream is = Engine.class.getResourceAsStream(path);
            InputStreamReader in = new InputStreamReader(is, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = in.read();
                if (c != -1 && c != '\n') {
                    line.append((char) c);
                } else if (line.length() > 0) {
                    readString(line.toString(), ids, locale);
                    line.setLength(0);
                }
            } while (c != -1);
            in.close();
        } catch (Exception e) {
            System.out.println("loadBabble: " + e);
        }
        localeIndex = (byte) locale;
    }

    private static void readString(String line, int[] ids, int locale) {
        int tab = line.indexOf('\t');
        int id = Integer.parseInt(line.substring(0, tab));
        if (ids != null) {
            int i = ids.length;
            while (--i >= 0 && ids[i] != id) {
            }
            if (i < 0) {
                return;
            }
        }
        for (int column = 0; column < locale; ++column) {
            tab = line.indexOf('\t', tab + 1);
        }
        int end = line.indexOf('\t', tab + 1);
        String text = line.substring(tab + 1, end < 0 ? line.length() : end);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                out.append('\n');
                ++i;
            } else if (ch != '\r') {
                out.append(ch);
            }
        }
        strings[locale][id] = out.toString();
    }

    /** The locale is chosen for good: the other locales' strings, read for the picker, go. */
    public static void loadLocale() {
        for (int i = 0; i < strings.length; ++i) {
            if (i != localeIndex) {
                strings[i] = null;
            }
        }
        System.gc();
    }

    /**
     * Reads the sprite table: a line per sprite, its id, then for each frame the region in its
     * image (x, y, width, height) and where that region's corner sits from the drawing point.
     * charData[id] holds the frame count, the six numbers of each frame follow it. The language
     * picker's strings of every locale are read here too, before any locale is chosen.
     */
    public static void loadCharData() {
        try {
            InputStream is = Engine.class.getResourceAsStream("/chardata");
            StringBuffer text = new StringBuffer();
            int c;
            while ((c = is.read()) != -1) {
                text.append((char) c);
            }
            is.close();
            String all = text.toString();
            short[] table = new short[0];
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                int[] numbers = parseNumbers(all.substring(start, end));
                start = end + 1;
                if (numbers.length == 0) {
                    continue;
                }
                int id = numbers[0];
                if (table.length < id + numbers.length) {
                    short[] grown = new short[id + numbers.length];
                    System.arraycopy(table, 0, grown, 0, table.length);
                    table = grown;
                }
                table[id] = (short) ((numbers.length - 1) / 6);
                for (int i = 1; i < numbers.length; ++i) {
                    table[id + i] = (short) numbers[i];
                }
            }
            charData = table;
        } catch (Exception e) {
            System.out.println("loadCharData: " + e);
        }
        for (int i = localeCodes.length - 1; i >= 0; --i) {
            loadBabble("/language", PICKER_STRINGS, i);
        }
    }

    private static int[] parseNumbers(String line) {
        int[] found = new int[line.length()];
        int count = 0;
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) <= ' ') {
                ++i;
            }
            int start = i;
            while (i < line.length() && line.charAt(i) > ' ') {
                ++i;
            }
            if (i > start) {
                found[count++] = Integer.parseInt(line.substring(start, i));
            }
        }
        int[] numbers = new int[count];
        System.arraycopy(found, 0, numbers, 0, count);
        return numbers;
    }

    /**
     * Draws one frame of a sprite from the table at (x, y), mirrored when flip is set. A missing
     * image draws the frame as a flat box in color.
     */
    public static void drawSpriteSheet(int id, int x, int y, int frame, int image, boolean flip, int color) {
        int at = id + 1 + 6 * frame;
        int w = charData[at + 2];
        int h = charData[at + 3];
        int left = x + (flip ? -charData[at + 4] - w : charData[at + 4]);
        int top = y + charData[at + 5];
        Image img = GameCanvas.images[image];
        if (img == null) {
            graphics.setColor(color);
            graphics.fillRect(left, top, w, h);
        } else {
            graphics.drawRegion(img, charData[at], charData[at + 1], w, h,
                    flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Sine of 64 directions round the circle, in 1/256ths; the cosine is 16 entries on. */
    public static void initAngleTable() {
        angleTable = new int[64];
        for (int i = 0; i < 64; ++i) {
            angleTable[i] = (int) (Math.sin(i * Math.PI / 32) * 256);
        }
    }

    public static int nextRandom() {
        randomSeed = randomSeed * 1103515245 + 12345;
        return (randomSeed >>> 16) & 0x7fff;
    }

    public static void loadLevel() {
    }

    public static void enterLevel() {
    }

    public static void beginPlay() {
    }
}
