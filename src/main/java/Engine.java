import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The game screen: owns the frame loop, the key state, the screen layout, the strings, the
 * sprite table and the play screen. GameCanvas runs the menus while gameState is 1; play runs
 * while it is 2.
 */
public final class Engine extends Canvas implements Runnable {
    /**
     * Target length of a frame; the loop sleeps whatever the update and paint leave of it, so the
     * game runs at up to 20 frames a second.
     */
    private static final int FRAME_MS = 50;
    // Ids of the strings the language picker draws before a locale is chosen.
    private static final int[] PICKER_STRINGS = {1, 2};
    /**
     * Every locale's array holds ids 0 to 112; a line in the language file with a higher id throws
     * and ends the reading of that file.
     */
    private static final int STRING_COUNT = 113;

    public static MIDlet midlet;
    /**
     * Cleared from other threads; the loop finishes its frame, opens any pending URL and ends the
     * MIDlet.
     */
    public static volatile boolean running;
    public static boolean repaintNeeded;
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
    public static int keyClear;
    /**
     * The four key sets are only touched under the Engine.class lock: the static synchronized
     * methods and the synchronized blocks take the same monitor.
     */
    private static int pressedKeys;
    private static int heldKeys;
    private static int releasedKeys;
    // The releases that came before this frame's update, applied after it.
    private static int releasing;

    /**
     * When on, a gap of more than pauseTimeoutMs between frame starts pauses the game as
     * hideNotify would.
     */
    public static boolean watchdogOn;
    public static int pauseTimeoutMs;

    /**
     * The order matches the language file's columns after the id, and localeIndex indexes it.
     */
    public static final String[] localeCodes = {"en-GB", "en-US", "fr-FR"};
    public static byte localeIndex;
    /**
     * One array per locale, null until loadLanguage reads into it; loadLocale drops all but the
     * current one.
     */
    private static String[][] strings = new String[localeCodes.length][];

    private static short[] charData;
    private static Graphics graphics;
    private static int[] angleTable;
    private static int randomSeed = (int) System.currentTimeMillis();

    // Play: the sprite table ids of the hero and of each enemy kind, a kind being the index of its
    // image in GameCanvas.images: rifle, tank, turrets, helicopter, blonsky, abomination.
    private static final int HERO = 0;
    /**
     * Level data names a kind by this image index; loadLevel looks the value up here.
     */
    private static final int[] KIND_IMAGES = {8, 14, 15, 16, 17, 18};
    /**
     * Table ids 8 apart: room for one frame per kind, the count and six numbers. The hero at 0 has
     * two frames, 13 shorts.
     */
    private static final int[] KIND_SPRITES = {16, 24, 32, 40, 48, 56};
    /**
     * Punches a kind takes; a kill scores this times 100, so 200 for a rifle.
     */
    private static final int[] KIND_STRENGTH = {2, 6, 4, 5, 8, 12};
    // Pixels a frame, in 1/256ths.
    private static final int[] KIND_SPEED = {256, 128, 64, 320, 192, 160};
    private static final int[] KIND_COLORS = {0xc0c080, 0x708030, 0x808080, 0x304050, 0xb05030, 0x90a060};
    /**
     * 120 << 10, as the bar divides energy >> 10 by 120. At TOUCH_DAMAGE a frame, one touching
     * enemy empties it in 960 frames, 48 seconds.
     */
    static final int ENERGY_FULL = 122880;
    /**
     * Taken each frame for each enemy whose box overlaps the hero's.
     */
    private static final int TOUCH_DAMAGE = 128;
    /**
     * Whole pixels a frame; the hero's position has no fraction, unlike the enemies'.
     */
    private static final int HERO_SPEED = 3;
    private static final int PUNCH_REACH = 6;
    /**
     * SOFT_KEYS is both soft keys; each set below pairs a game action with a keypad digit: FIRE 5,
     * UP 2, DOWN 8, LEFT 4, RIGHT 6.
     */
    static final int SOFT_KEYS = 1 << 21 | 1 << 19;
    private static final int FIRE_KEYS = 1 << 12 | 1 << 5;
    static final int UP_KEYS = 1 << 13 | 1 << 2;
    static final int DOWN_KEYS = 1 << 15 | 1 << 8;
    static final int LEFT_KEYS = 1 << 16 | 1 << 4;
    static final int RIGHT_KEYS = 1 << 14 | 1 << 6;
    private static int[] enemyKind;
    // In 1/256ths of a pixel.
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemyStrength;
    /**
     * The hero's drawing point in whole pixels, kept so that half its frame-0 box stays on screen
     * and below the bar.
     */
    private static int heroX;
    private static int heroY;
    private static boolean heroLeft;
    /**
     * Frames left to show the punching frame; a punch sets it to 4, 200 ms.
     */
    private static int punchTime;

    public static boolean demoMode;
    public static boolean cheatUnlocked;
    public static boolean hasExitButton;
    public static boolean hasMenuButton;
    public static String buyUrl;
    public static String appLabel;
    public static int score;
    public static int energy;
    public static int levelIndex;

    /**
     * The loop thread starts at once but waits until computeLayout has made backGraphics.
     */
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
            GameCanvas.start();
            while (running) {
                currentTime = System.currentTimeMillis();
                if (watchdogOn && currentTime - frameStartTime > pauseTimeoutMs) {
                    hideNotify();
                }
                frameStartTime = currentTime;
                ++frameCounter;
                // Releases that came in before this update; any that come during it wait in
                // releasedKeys for the next frame.
                synchronized (Engine.class) {
                    releasing = releasedKeys;
                    releasedKeys = 0;
                }
                if (gameState == 1) {
                    GameCanvas.update();
                } else if (gameState == 2) {
                    updatePlay();
                }
                // A size change is seen by one update only.
                layoutChanged = false;
                // Held bits go only after the update has read them, so a press and release between
                // two frames still reads as held once.
                synchronized (Engine.class) {
                    heldKeys &= ~releasing;
                    releasing = 0;
                }
                // serviceRepaints waits for paint, so the frame drawn is the state this update
                // left and the sleep below allows for the paint's time.
                if (repaintNeeded) {
                    repaintNeeded = false;
                    repaint();
                    serviceRepaints();
                }
                // The frame's remainder, at least 1 ms: a 30 ms frame sleeps 20, a 70 ms frame
                // sleeps 1.
                long rest = FRAME_MS - (System.currentTimeMillis() - currentTime);
                Thread.sleep(rest > 1 ? rest : 1);
            }
            // The URL is opened only after the loop has stopped, just before the MIDlet ends.
            if (GameCanvas.pendingUrl != null) {
                midlet.platformRequest(GameCanvas.pendingUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after a normal end and after any exception alike.
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        // Nothing is painted before the first layout.
        if (backGraphics == null) {
            return;
        }
        // Kept for drawSpriteSheet, which draws on the Graphics of the paint in progress.
        graphics = g;
        if (gameState == 2) {
            paintPlay(g);
        } else {
            GameCanvas.paint(g);
        }
    }

    /** Play hands over to the menus first, so that they show the paused overlay. */
    protected void hideNotify() {
        // Called by the system and by the loop's watchdog; in both the menus take over from play.
        if (gameState == 2) {
            gameState = 1;
        }
        GameCanvas.pause();
    }

    protected void sizeChanged(int w, int h) {
        // Sizes before the first layout are left to it, and an unchanged size does nothing;
        // layoutChanged tells the next update.
        if (backGraphics != null && (w != screenWidth || h != screenHeight)) {
            screenWidth = w;
            screenHeight = h;
            computeLayout();
            layoutChanged = true;
        }
    }

    public static void computeLayout() {
        // For 240 by 320: 120, 160, not flipped.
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
        // The soft and clear keys return their bit alone, even where the device also maps them to
        // a game action.
        if (keyCode == keyLeftSoft) {
            return 1 << 21;
        }
        if (keyCode == keyRightSoft) {
            return 1 << 19;
        }
        if (keyCode == keyClear) {
            return 1 << 20;
        }
        int bits = 0;
        // A digit can also carry a game action bit, as 5 with FIRE on devices that map it so.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            bits = 1 << (keyCode - KEY_NUM0);
        }
        // getGameAction throws IllegalArgumentException for a code that is no key; the digit bit,
        // if any, is kept.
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
            // A press stays in pressedKeys until consumed or cleared, however many frames pass.
            pressedKeys |= bits;
            heldKeys |= bits;
            // A release then a press before the next frame, or during its update, leaves the key
            // held.
            releasedKeys &= ~bits;
            releasing &= ~bits;
        }
    }

    /** A release takes effect after the update that follows it, so a quick tap reads as held once. */
    protected void keyReleased(int keyCode) {
        int bits = keyBits(keyCode);
        synchronized (Engine.class) {
            // heldKeys is not touched here; the loop clears the bit after the next update.
            releasedKeys |= bits;
        }
    }

    /** True once per press of any key in mask; the press is used up. */
    public static synchronized boolean consumePressed(int mask) {
        if ((pressedKeys & mask) != 0) {
            // Clears every bit of mask, so one call uses up a press of either key of a pair.
            pressedKeys &= ~mask;
            return true;
        }
        return false;
    }

    public static synchronized boolean isHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    /**
     * Used on entering play, so no press or hold from the menus carries into the level.
     */
    public static synchronized void clearInput() {
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
        releasing = 0;
    }

    /**
     * Null for an id the file did not give.
     */
    public static String getString(int id) {
        return strings[localeIndex][id];
    }

    /**
     * Reads the strings of one locale from a language file (a line per id: the id, then one
     * column per locale, tab separated, with \n for a line break) and makes that locale current.
     * ids limits which strings are read; null reads them all.
     */
    public static void loadLanguage(String path, int[] ids, int locale) {
        // An array made earlier is kept, so the strings read for the picker stay beside the rest.
        if (strings[locale] == null) {
            strings[locale] = new String[STRING_COUNT];
        }
        try {
            InputStream is = Engine.class.getResourceAsStream(path);
            // getResourceAsStream gives null for a missing file and the reader then throws; the
            // locale is still made current.
            InputStreamReader in = new InputStreamReader(is, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = in.read();
                // A line ends at \n; a blank one is skipped, and a last line with no newline is
                // still read when the stream ends.
                if (c != -1 && c != '\n') {
                    line.append((char) c);
                } else if (line.length() > 0) {
                    readString(line.toString(), ids, locale);
                    line.setLength(0);
                }
            } while (c != -1);
            in.close();
        } catch (Exception e) {
            System.out.println("loadLanguage: " + e);
        }
        localeIndex = (byte) locale;
    }

    private static void readString(String line, int[] ids, int locale) {
        int tab = line.indexOf('\t');
        // A line with no tab throws here and ends the file's reading.
        int id = Integer.parseInt(line.substring(0, tab));
        if (ids != null) {
            int i = ids.length;
            // Linear search of ids from the end.
            while (--i >= 0 && ids[i] != id) {
            }
            if (i < 0) {
                return;
            }
        }
        // Skips locale more tabs: for locale 2 on "8\tA\tB\tC" the text is C.
        for (int column = 0; column < locale; ++column) {
            tab = line.indexOf('\t', tab + 1);
        }
        int end = line.indexOf('\t', tab + 1);
        String text = line.substring(tab + 1, end < 0 ? line.length() : end);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            // The two characters \ and n become a line break; \r is dropped, so files with CRLF
            // line ends read the same.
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
        // Asks the VM to reclaim the dropped arrays now.
        System.gc();
    }

    /**
     * Reads the sprite table: a line per sprite, its id, then for each frame the region in its
     * image (x, y, width, height) and where that region's corner sits from the drawing point.
     * charData[id] holds the frame count, the six numbers of each frame follow it. The language
     * picker's strings of every locale are read here too, before any locale is chosen.
     */
    public static void loadCharData() {
        int[][] lines = readNumbers("/chardata");
        short[] table = new short[0];
        for (int n = 0; n < lines.length; ++n) {
            int[] numbers = lines[n];
            int id = numbers[0];
            // The table grows to fit the highest line read, so lines may come in any order; gaps
            // stay zero.
            if (table.length < id + numbers.length) {
                short[] grown = new short[id + numbers.length];
                System.arraycopy(table, 0, grown, 0, table.length);
                table = grown;
            }
            // A line "16 0 0 20 30 -10 -30" gives table[16] = 1 frame and table[17] to table[22]
            // the six numbers.
            table[id] = (short) ((numbers.length - 1) / 6);
            for (int i = 1; i < numbers.length; ++i) {
                // Values outside the short range wrap.
                table[id + i] = (short) numbers[i];
            }
        }
        charData = table;
        // Read in the order 2, 1, 0, so locale 0 is current when this returns.
        for (int i = localeCodes.length - 1; i >= 0; --i) {
            loadLanguage("/language", PICKER_STRINGS, i);
        }
    }

    /** A text resource of whole numbers split by blanks: one array per line that holds any. */
    private static int[][] readNumbers(String path) {
        // A missing file or a token that is no number ends the reading; the lines parsed before it
        // are returned, none for a missing file.
        int[][] lines = new int[0][];
        try {
            InputStream is = Engine.class.getResourceAsStream(path);
            StringBuffer text = new StringBuffer();
            int c;
            while ((c = is.read()) != -1) {
                // Each byte becomes one char, with no decoding.
                text.append((char) c);
            }
            is.close();
            String all = text.toString();
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                int[] numbers = parseNumbers(all.substring(start, end));
                start = end + 1;
                if (numbers.length > 0) {
                    int[][] grown = new int[lines.length + 1][];
                    System.arraycopy(lines, 0, grown, 0, lines.length);
                    grown[lines.length] = numbers;
                    lines = grown;
                }
            }
        } catch (Exception e) {
            System.out.println("readNumbers " + path + ": " + e);
        }
        return lines;
    }

    private static int[] parseNumbers(String line) {
        // A line of n characters holds at most n numbers.
        int[] found = new int[line.length()];
        int count = 0;
        int i = 0;
        while (i < line.length()) {
            // Anything at or below a space separates, tabs and \r included.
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
        // Frame f starts at id + 1 + 6f, so the hero's frame 1 is at 7. The frame number is not
        // checked against the count.
        int at = id + 1 + 6 * frame;
        int w = charData[at + 2];
        int h = charData[at + 3];
        // Flipping mirrors the box about x: an offset of -5 and a width of 20 spans x-5 to x+15,
        // flipped x-15 to x+5.
        int left = x + (flip ? -charData[at + 4] - w : charData[at + 4]);
        int top = y + charData[at + 5];
        // Draws on the Graphics stored by paint, so this is only for use within paint.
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
            // Steps of 5.625 degrees: entry 16 is 256, entry 48 is -256; the cast truncates toward
            // zero.
            angleTable[i] = (int) (Math.sin(i * Math.PI / 32) * 256);
        }
    }

    public static int nextRandom() {
        // int overflow wraps; the result takes bits 16 to 30, 0 to 32767.
        randomSeed = randomSeed * 1103515245 + 12345;
        return (randomSeed >>> 16) & 0x7fff;
    }

    /** Places the enemies of the level from its data: a line per enemy, its kind, x and y in percent. */
    public static void loadLevel() {
        int[][] lines = readNumbers("/level" + levelIndex);
        enemyKind = new int[lines.length];
        enemyX = new int[lines.length];
        enemyY = new int[lines.length];
        enemyStrength = new int[lines.length];
        for (int i = 0; i < lines.length; ++i) {
            // A kind not in KIND_IMAGES runs the search below zero and throws.
            int kind = KIND_IMAGES.length;
            while (KIND_IMAGES[--kind] != lines[i][0]) {
            }
            enemyKind[i] = kind;
            // Percent of the screen to 1/256ths: x 50 on a 240 wide screen is 120 pixels, 30720. A
            // y of 0 is just under the bar.
            enemyX[i] = lines[i][1] * screenWidth / 100 << 8;
            enemyY[i] = GameCanvas.fontHeight + lines[i][2] * (screenHeight - GameCanvas.fontHeight) / 100 << 8;
            enemyStrength[i] = KIND_STRENGTH[kind];
        }
        heroX = halfViewWidth;
        // Bottom edge at frame 0's height; updatePlay's clamp then settles it.
        heroY = screenHeight - charData[HERO + 4];
        heroLeft = false;
        punchTime = 0;
    }

    public static void enterLevel() {
        gameState = 2;
        clearInput();
        repaintNeeded = true;
    }

    /** Goes on with the level: its loading is done, so its loading state leads back into play. */
    public static void beginPlay() {
        GameCanvas.state = 50;
        enterLevel();
    }

    private static void updatePlay() {
        repaintNeeded = true;
        if (consumePressed(SOFT_KEYS)) {
            GameCanvas.showGameMenu(22);
            // The menu takes this frame; nothing else moves.
            return;
        }
        // Up wins over down and left over right when both are held.
        if (isHeld(UP_KEYS)) {
            heroY -= HERO_SPEED;
        } else if (isHeld(DOWN_KEYS)) {
            heroY += HERO_SPEED;
        }
        if (isHeld(LEFT_KEYS)) {
            heroX -= HERO_SPEED;
            heroLeft = true;
        } else if (isHeld(RIGHT_KEYS)) {
            heroX += HERO_SPEED;
            heroLeft = false;
        }
        int heroW = charData[HERO + 3];
        int heroH = charData[HERO + 4];
        // Keeps half the hero's width inside the screen and half its height under the bar: 240
        // wide with a 20 wide hero gives x 10 to 230.
        heroX = Math.max(heroW >> 1, Math.min(screenWidth - (heroW >> 1), heroX));
        heroY = Math.max(GameCanvas.fontHeight + (heroH >> 1), Math.min(screenHeight - (heroH >> 1), heroY));
        // Counted down before a new punch sets it, so the punching frame shows for 4 frames.
        if (punchTime > 0) {
            --punchTime;
        }
        // One hit per press; holding FIRE does not punch again.
        boolean punch = consumePressed(FIRE_KEYS);
        if (punch) {
            punchTime = 4;
        }
        int alive = 0;
        for (int i = 0; i < enemyKind.length; ++i) {
            if (enemyStrength[i] <= 0) {
                continue;
            }
            int kind = enemyKind[i];
            int w = charData[KIND_SPRITES[kind] + 3];
            int h = charData[KIND_SPRITES[kind] + 4];
            int x = enemyX[i] >> 8;
            int y = enemyY[i] >> 8;
            int dx = heroX - x;
            int dy = heroY - y;
            // A punch hits every enemy within reach of the hero's box.
            if (punch && Math.abs(dx) <= ((w + heroW) >> 1) + PUNCH_REACH
                    && Math.abs(dy) <= ((h + heroH) >> 1) + PUNCH_REACH) {
                // A kill is skipped from here: it neither counts as alive nor touches the hero
                // this frame.
                if (--enemyStrength[i] == 0) {
                    score += KIND_STRENGTH[kind] * 100;
                    GameCanvas.playEffect(2);
                    continue;
                }
                GameCanvas.playEffect(4);
            }
            ++alive;
            // Strictly overlapping boxes cost energy each frame, and the enemy stays put.
            if (Math.abs(dx) < (w + heroW) >> 1 && Math.abs(dy) < (h + heroH) >> 1) {
                energy -= TOUCH_DAMAGE;
            } else {
                // The table's direction nearest to the hero's.
                int best = 0;
                // Largest dot product of (cos, sin) with (dx, dy); y grows downward, so entry 16
                // points down. Ties keep the lower index.
                for (int a = 1; a < 64; ++a) {
                    if (angleTable[(a + 16) & 63] * dx + angleTable[a] * dy
                            > angleTable[(best + 16) & 63] * dx + angleTable[best] * dy) {
                        best = a;
                    }
                }
                // A rifle with the hero straight right takes entry 0 and moves 256 * 256 >> 8 =
                // 256, one pixel.
                enemyX[i] += KIND_SPEED[kind] * angleTable[(best + 16) & 63] >> 8;
                enemyY[i] += KIND_SPEED[kind] * angleTable[best] >> 8;
            }
        }
        // Energy is tested first, so losing the last energy on the frame the last enemy falls ends
        // the game there.
        if (energy <= 0) {
            energy = 0;
            GameCanvas.checkHighScore();
        } else if (alive == 0) {
            // Winning the last level ends the run through the high score check, as a loss does.
            if (levelIndex + 1 < GameCanvas.levelNames.length) {
                ++levelIndex;
                // unlockLevel only grows.
                if (levelIndex > GameCanvas.unlockLevel) {
                    GameCanvas.unlockLevel = (byte) levelIndex;
                }
                GameCanvas.saveRecords();
                GameCanvas.startLevel();
            } else {
                GameCanvas.checkHighScore();
            }
        }
    }

    private static void paintPlay(Graphics g) {
        clipToScreen(g);
        // Image 5's top-left 24 by 24 tiles the screen; without it a flat fill.
        Image tiles = GameCanvas.images[5];
        if (tiles == null) {
            g.setColor(0x605040);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            for (int y = 0; y < screenHeight; y += 24) {
                for (int x = 0; x < screenWidth; x += 24) {
                    g.drawRegion(tiles, 0, 0, 24, 24, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        for (int i = 0; i < enemyKind.length; ++i) {
            if (enemyStrength[i] > 0) {
                int kind = enemyKind[i];
                // Enemies face the hero: mirrored when the hero is to their left.
                drawSpriteSheet(KIND_SPRITES[kind], enemyX[i] >> 8, enemyY[i] >> 8, 0, KIND_IMAGES[kind],
                        heroX < enemyX[i] >> 8, KIND_COLORS[kind]);
            }
        }
        // Frame 1 while punching; mirrored when last moving left.
        drawSpriteSheet(HERO, heroX, heroY, punchTime > 0 ? 1 : 0, 10, heroLeft, 0x40b040);
        // The bar: energy on the left, the score on the right.
        clipToScreen(g);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, GameCanvas.fontHeight);
        g.setColor(0xe02020);
        // Up to half the screen less margins: 240 wide at half energy, 61440 >> 10 = 60, gives 116
        // * 60 / 120 = 58 pixels.
        g.fillRect(2, 2, (halfViewWidth - 4) * (energy >> 10) / (ENERGY_FULL >> 10), GameCanvas.fontHeight - 4);
        GameCanvas.drawText(g, Integer.toString(score), screenWidth - 2, 0, Graphics.TOP | Graphics.RIGHT, 1);
    }
}
