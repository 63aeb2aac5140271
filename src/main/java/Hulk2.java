import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. Builds the game screen once, reads tuning values from application
 * properties, then wires the sound loader into the shared player.
 */
public class Hulk2 extends MIDlet {
    public static GameScreen game;
    public static String version;
    boolean started = false;
    static SoundPlayer soundPlayer = new SoundPlayer();
    static SoundLoader soundSources = new SoundLoader(SoundPaths.soundPaths);
    String property;

    protected final void startApp() {
        try {
            // startApp can be called again after a pause; the flag keeps the screen and settings
            // from being rebuilt on resume.
            if (!started) {
                started = true;
                game = new GameScreen(this);
                version = getAppProperty("MIDlet-Version");
                if (version == null) {
                    version = "";
                }
                // Settings must be read after the screen exists, because missing width and height
                // fall back to the screen's own size.
                loadSettings();
                // Layout depends on the width and height that loadSettings just stored.
                GameScreen.computeLayout();
                soundPlayer.setLoader(soundSources);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("startApp exception: ").append(ex).toString());
        }
    }

    public final void destroyApp(boolean unconditional) {
        GameScreen.running = false;
    }

    public final void pauseApp() {}

    /**
     * Each property is optional. A missing or non-numeric value falls back to a default, so a bad
     * entry never stops startup.
     */
    public final void loadSettings() {
        try {
            property = getAppProperty("HO-WIDTH");
            if (property != null) {
                GameScreen.screenWidth = Integer.parseInt(property);
            } else {
                GameScreen.screenWidth = game.getWidth();
            }
        } catch (Exception ex) {
            GameScreen.screenWidth = game.getWidth();
        }
        try {
            property = getAppProperty("HO-HEIGHT");
            if (property != null) {
                GameScreen.screenHeight = Integer.parseInt(property);
            } else {
                GameScreen.screenHeight = game.getHeight();
            }
        } catch (Exception ex) {
            GameScreen.screenHeight = game.getHeight();
        }
        try {
            property = getAppProperty("HO-LSK");
            if (property != null) {
                GameScreen.keyLeftSoft = Integer.parseInt(property);
            } else {
                // -6, -7 and -8 are the soft key and clear key codes used when the descriptor
                // gives none.
                GameScreen.keyLeftSoft = -6;
            }
        } catch (Exception ex) {
            GameScreen.keyLeftSoft = -6;
        }
        try {
            property = getAppProperty("HO-RSK");
            if (property != null) {
                GameScreen.keyRightSoft = Integer.parseInt(property);
            } else {
                GameScreen.keyRightSoft = -7;
            }
        } catch (Exception ex) {
            GameScreen.keyRightSoft = -7;
        }
        try {
            property = getAppProperty("HO-CLR");
            if (property != null) {
                GameScreen.keyMenu = Integer.parseInt(property);
            } else {
                GameScreen.keyMenu = -8;
            }
        } catch (Exception ex) {
            GameScreen.keyMenu = -8;
        }
        // Only the presence of this property turns pausing on. Without it, pauseTimeoutMs keeps
        // whatever value it already had.
        try {
            property = getAppProperty("HO-WATCHDOG");
            if (property != null) {
                GameScreen.pauseTimeoutMs = Integer.parseInt(property);
                GameScreen.paused = true;
            } else {
                GameScreen.paused = false;
            }
        } catch (Exception ex) {
            GameScreen.paused = false;
        }
    }
}
