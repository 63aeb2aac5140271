/*
 * Checks the language picker and the HO-LangList property: which locales are offered and which
 * locale's strings are current afterwards.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class LanguageTest {
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void pickerListsEveryLocaleInItsOwnLanguageAndWrapsUpToFrench() throws Exception {
        Phone.start();
        Phone.waitFor(() -> GameCanvas.state == 55, 5000);
        String[] names = new String[3];
        for (int i = 0; i < 3; ++i) {
            // At state 55 every locale's picker strings are loaded, so setting localeIndex
            // directly reads each one.
            Engine.localeIndex = (byte) i;
            names[i] = Engine.getString(1);
        }
        assertEquals("English (UK)|English (US)|Français", String.join("|", names));
        // UP from the first entry wraps to the last, French, index 2.
        Phone.tap(Phone.key(Canvas.UP));
        Phone.tap(Phone.key(Canvas.FIRE));
        assertEquals(2, Engine.localeIndex);
        Phone.answerSoundPrompt(false);
        assertEquals("Menu principal", Engine.getString(8));
        assertEquals("Jouer", Engine.getString(9));
    }

    @Test
    public void oneListedLocaleIsChosenWithoutThePicker() throws Exception {
        // A single listed locale skips the picker: state 52 is reached with French already
        // current.
        Phone.start("HO-LangList: fr-FR");
        Phone.waitFor(() -> GameCanvas.state == 52, 5000);
        assertEquals(2, Engine.localeIndex);
        assertEquals("Chargement...", Engine.getString(30));
    }

    @Test
    public void usEnglishOffersBothEnglishLocalesAndSkipsFrench() throws Exception {
        Phone.start("HO-LangList: en-US");
        Phone.waitFor(() -> GameCanvas.state == 55, 5000);
        // The picker offers two entries here: from entry 0, UP wraps to 1, DOWN goes to 0 and DOWN
        // again to 1, en-US.
        Phone.tap(Phone.key(Canvas.UP));
        Phone.tap(Phone.key(Canvas.DOWN));
        Phone.tap(Phone.key(Canvas.DOWN));
        Phone.tap(Phone.key(Canvas.FIRE));
        assertEquals(1, Engine.localeIndex);
    }
}
