/*
 * MIDlet entry point that creates the game Engine on first start. It then fills Engine's static
 * screen size, soft-key codes and watchdog settings from application properties, falling back to
 * device values or defaults. After that the layout is computed and the sound player gets its
 * loader. The sound loader and player are static, created when the class loads, over the shared
 * sound path list.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Hulk2 extends MIDlet {
    public static Engine game;
    public static String version;
    boolean started = false;
    static SoundPlayer soundPlayer = new SoundPlayer();
    static SoundLoader soundSources = new SoundLoader(SoundPaths.soundPaths);
    String property;

    protected final void startApp() {
        try {
            // startApp runs again on resume after a pause, so the flag limits setup to the first
            // call.
            if (!started) {
                started = true;
                game = new Engine(this);
                version = getAppProperty("MIDlet-Version");
                if (version == null) {
                    version = "";
                }
                // Needs game set, since missing sizes fall back to its getWidth and getHeight;
                // computeLayout runs only after sizes and keys are in place.
                loadSettings();
                Engine.computeLayout();
                soundPlayer.setLoader(soundSources);
            }
        } catch (Exception ex) {
            System.out.println("startApp exception: " + ex);
        }
    }

    public final void destroyApp(boolean unconditional) {
        Engine.running = false;
    }

    public final void pauseApp() {}

    /**
     * Each property is parsed as a decimal integer, and a missing or unparseable value takes its
     * fallback without affecting the others; soft keys default to -6 and -7, clear to -8.
     */
    public final void loadSettings() {
        try {
            property = getAppProperty("HO-WIDTH");
            if (property != null) {
                Engine.screenWidth = Integer.parseInt(property);
            } else {
                Engine.screenWidth = game.getWidth();
            }
        } catch (Exception ex) {
            Engine.screenWidth = game.getWidth();
        }
        try {
            property = getAppProperty("HO-HEIGHT");
            if (property != null) {
                Engine.screenHeight = Integer.parseInt(property);
            } else {
                Engine.screenHeight = game.getHeight();
            }
        } catch (Exception ex) {
            Engine.screenHeight = game.getHeight();
        }
        try {
            property = getAppProperty("HO-LSK");
            if (property != null) {
                Engine.keyLeftSoft = Integer.parseInt(property);
            } else {
                Engine.keyLeftSoft = -6;
            }
        } catch (Exception ex) {
            Engine.keyLeftSoft = -6;
        }
        try {
            property = getAppProperty("HO-RSK");
            if (property != null) {
                Engine.keyRightSoft = Integer.parseInt(property);
            } else {
                Engine.keyRightSoft = -7;
            }
        } catch (Exception ex) {
            Engine.keyRightSoft = -7;
        }
        try {
            property = getAppProperty("HO-CLR");
            if (property != null) {
                Engine.keyClear = Integer.parseInt(property);
            } else {
                Engine.keyClear = -8;
            }
        } catch (Exception ex) {
            Engine.keyClear = -8;
        }
        try {
            // A valid timeout turns the watchdog on; an unparseable one turns it off and keeps the
            // previous timeout.
            property = getAppProperty("HO-WATCHDOG");
            if (property != null) {
                Engine.pauseTimeoutMs = Integer.parseInt(property);
                Engine.watchdogOn = true;
            } else {
                Engine.watchdogOn = false;
            }
        } catch (Exception ex) {
            Engine.watchdogOn = false;
        }
    }
}
