import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator's headless host, in this JVM, and presses its keys. */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /** The host's record stores: "memory" (gone with each start) or "file" (kept). */
    static String recordStore = "memory";

    /** Starts Hulk2 with the shipped descriptor plus the given lines, and waits for its loop. */
    static void start(String... jadLines) throws Exception {
        File jad = File.createTempFile("hulk2", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // MIDlet-1 names Hulk2 as the class to run; the caller's lines, such as HO-WATCHDOG,
        // follow these.
        out.write("MIDlet-Name: Hulk2\nMIDlet-Vendor: Example Studio\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Hulk2, , Hulk2\n");
        for (String line : jadLines) {
            out.write(line + "\n");
        }
        out.close();
        // The system class loader makes the game's statics the same ones the tests read and set.
        Headless.main(new String[] {"--rms", recordStore, "--appclassloader", "system",
            "--propertiesjad", jad.getPath(), "Hulk2"});
        waitFor(() -> GameCanvas.state == 51, 5000);
    }

    /** Ends the MIDlet the way the game does, so that the next start begins afresh. */
    static void stop() throws InterruptedException {
        // Taken before running goes false, so the wait can tell when the host has let go of this
        // MIDlet.
        Object midlet = Engine.midlet;
        Engine.running = false;
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 2000);
        // Reset so that no wait after the next start passes on a state left from this run.
        GameCanvas.state = 0;
    }

    static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            // Fails the test instead of looping forever; the condition is checked again every 5
            // ms.
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** A private field of GameCanvas or Engine, read as the screens read it. */
    static Object get(String name) {
        // GameCanvas is searched first, so a name declared in both classes reads the GameCanvas
        // field.
        for (Class<?> owner : new Class<?>[] {GameCanvas.class, Engine.class}) {
            try {
                java.lang.reflect.Field f = owner.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(null);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(name);
    }

    static int field(String name) {
        return ((Number) get(name)).intValue();
    }

    /** Paints the screen as the host would and tells whether a pixel of this colour shows. */
    static boolean shows(int rgb) {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(Engine.screenWidth, Engine.screenHeight);
        Hulk2.game.paint(image.getGraphics());
        int[] pixels = new int[Engine.screenWidth * Engine.screenHeight];
        image.getRGB(pixels, 0, Engine.screenWidth, 0, 0, Engine.screenWidth, Engine.screenHeight);
        for (int pixel : pixels) {
            // The alpha byte is masked off, so rgb is given as 0xRRGGBB.
            if ((pixel & 0xffffff) == rgb) {
                return true;
            }
        }
        return false;
    }

    static int key(int gameAction) {
        return Hulk2.game.getKeyCode(gameAction);
    }

    /** Presses and releases a key between two frames, then lets the game take it. */
    static void tap(int keyCode) throws InterruptedException {
        Hulk2.game.keyPressed(keyCode);
        Hulk2.game.keyReleased(keyCode);
        // The sleep lets the loop take the key before the caller asserts on what it did.
        Thread.sleep(150);
    }

    /** From a fresh start: picks the first locale, walks the intro, answers the sound prompt. */
    static void toMainMenu(boolean sound) throws InterruptedException {
        waitFor(() -> GameCanvas.state == 55, 5000);
        tap(key(Canvas.FIRE));
        answerSoundPrompt(sound);
    }

    static void answerSoundPrompt(boolean sound) throws InterruptedException {
        // Fifteen seconds covers the logo and splash, which StartTest shows take about eight.
        waitFor(() -> GameCanvas.state == 54, 15000);
        tap(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor(() -> GameCanvas.state == 1, 1000);
    }
}
