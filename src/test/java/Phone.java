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

    /** Starts Hulk2 with the shipped descriptor plus the given lines, and waits for its loop. */
    static void start(String... jadLines) throws Exception {
        File jad = File.createTempFile("hulk2", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Hulk2\nMIDlet-Vendor: Example Studio\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Hulk2, , Hulk2\n");
        for (String line : jadLines) {
            out.write(line + "\n");
        }
        out.close();
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "Hulk2"});
        waitFor(() -> GameCanvas.state == 51, 5000);
    }

    /** Ends the MIDlet the way the game does, so that the next start begins afresh. */
    static void stop() throws InterruptedException {
        Object midlet = Engine.midlet;
        Engine.running = false;
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 2000);
        GameCanvas.state = 0;
    }

    static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static int key(int gameAction) {
        return Hulk2.game.getKeyCode(gameAction);
    }

    /** Presses and releases a key between two frames, then lets the game take it. */
    static void tap(int keyCode) throws InterruptedException {
        Hulk2.game.keyPressed(keyCode);
        Hulk2.game.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** From a fresh start: picks the first locale, walks the intro, answers the sound prompt. */
    static void toMainMenu(boolean sound) throws InterruptedException {
        waitFor(() -> GameCanvas.state == 55, 5000);
        tap(key(Canvas.FIRE));
        answerSoundPrompt(sound);
    }

    static void answerSoundPrompt(boolean sound) throws InterruptedException {
        waitFor(() -> GameCanvas.state == 54, 15000);
        tap(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor(() -> GameCanvas.state == 1, 1000);
    }
}
