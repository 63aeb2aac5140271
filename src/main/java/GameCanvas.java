/*
 * Runs the game's front end as a state machine kept in static fields. It covers the splash and
 * intro, language choice, menus, help, credits, score table, level loading and exit screens.
 * update() reads key presses through Engine, moves menu cursors and calls the show methods, which
 * go through setState to reset labels, menu rows and the state timer before filling in their own
 * menu or text. Text screens share one wrapped byte buffer, filled by setText and drawn by
 * drawWrappedText, and scrolled between scrollPos and scrollMax. Settings and a five-entry score
 * table are kept in a record store through loadRecords and saveRecords. Images are loaded on
 * demand into a shared array indexed like IMAGE_NAMES.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Every member is static, so there is exactly one front-end state for the whole program, and
 * callers reach it through the class name.
 */
public final class GameCanvas implements SoundPaths {
   /**
    * Index into languageEnabled of the highlighted language in state 55. The key handling in
    * update moves it past disabled entries, so it always rests on an enabled one.
    */
   private static int languageCursor;
   /**
    * One flag per entry of Engine.localeCodes, filled by detectLanguages before state 55 is
    * entered.
    */
   private static boolean[] languageEnabled;
   /**
    * Number of enabled languages. paint uses it only to centre the list vertically.
    */
   private static int languageCount;
   /**
    * Track last started by playMusic. stopSound sets it back to -1, so the next playMusic call
    * starts music again even for the same track number.
    */
   public static int currentTrack = -1;
   /**
    * Copied from SoundPlayer.musicLoaded during state 53. When false, menu cursor moves play
    * effect 1 instead, and playMusic records the track without starting it.
    */
   private static boolean musicAvailable;
   /**
    * Saved at byte 2 of the record. showLevelMenu offers a third level row once it reaches 3, and
    * in demo mode a value above 1 sends the first main-menu row to the level list.
    */
   static byte unlockLevel;
   public static boolean langChanged = false;
   /**
    * Logo jitter amplitude for state 52. update sets it to 24 on each one-second step and every
    * paint lowers it by 3.
    */
   private static int shakeTime;
   /**
    * Position in the name alphabet of the character being edited, or -1 when that character is not
    * in the alphabet.
    */
   static int charCursor;
   /**
    * Score-table row being edited. showScoreTable(false) sets it to -1 so paint draws every row
    * plainly.
    */
   static int selectedSlot;
   static boolean soundOn;
   /**
    * Five three-character names, kept in the same order as slotScores.
    */
   private static char[][] slotNames = new char[5][3];
   /**
    * Five scores in descending order. checkHighScore keeps that order when it inserts a new score.
    */
   private static int[] slotScores = new int[5];
   /**
    * Initials last confirmed in name entry. checkHighScore copies them into a new entry as its
    * starting value.
    */
   private static char[] currentName = new char[3];
   /**
    * Step counter reused by several states: the load step in state 50, the logo frame in 52, and a
    * run-once flag in 53.
    */
   private static short frameIndex;
   /**
    * Resource base names. loadImage adds a leading "/" and ".png", and each position doubles as
    * the slot in images.
    */
   private static final String[] IMAGE_NAMES = new String[]{"splash", "handsonlogo", "marvelpunch", "banner", "menubg", "level_", "menubartop", "menubarbot", "rifle", "hud", "hulk", "particles", "explosion", "energy", "tank", "turrets", "helicopter_02", "blonsky", "abomination", "rock", "option_panel", "soundeffects", "rocket_01", "bomb", "splash_rotate", "menubg_rotate", "menubartop_rotate", "menubarbot_rotate", "option_panel_rotate"};
   private static final int IMAGE_COUNT = IMAGE_NAMES.length;
   /**
    * Filled lazily by loadImage and set back to null to free memory. Draw code checks for null and
    * falls back to flat colour fills.
    */
   public static Image[] images;
   // Per-level loading steps: image indices, 127 loads the level data, 5 loads the level tile set.
   private static final byte[][] LOAD_STEPS;
   /**
    * Engine.currentTime when the current screen began, or when its latest timed step began. All
    * timeouts measure from it.
    */
   public static long stateTime;
   /**
    * Current screen. Values from 50 to 55 cover level loading, the title, intro, setup and
    * language choice. playMusic and pause treat them differently from the menu screens below 50.
    */
   public static int state;
   /**
    * Index into menuItems of the highlighted row. In name entry it is reused as the character
    * position 0 to 2.
    */
   private static int menuSelected;
   /**
    * Index of the first menu row on screen. moveCursor and centerMenuScroll keep the selection
    * inside the shown window.
    */
   private static int menuScroll;
   /**
    * String id drawn as the screen heading, or -1 for no heading.
    */
   private static int titleKey;
   /**
    * Menu rows that fit on screen, at most 5. computeLayout sets it once in state 53. It stays 0
    * until then, so menus only work after that state has run.
    */
   private static int visibleRows;
   /**
    * Font files in font-index order: index 0 is used for highlighted rows and headings, 1 for
    * small text, 2 for body text.
    */
   private static final String[] FONT_FILES;
   public static BitmapFont[] fonts;
   /**
    * Default line height of font 1, set by loadFonts.
    */
   public static int fontHeight;
   /**
    * Leading returned by font 2 after setLeading(3). It is used as the line step of wrapped text
    * and in the scroll limits.
    */
   public static int lineGap;
   /**
    * Default line height of font 0. It sets the row pitch of menus and lists.
    */
   public static int rowHeight;
   /**
    * Number of wrapped lines produced by the last setText call.
    */
   public static int textLines;
   /**
    * Box width passed to drawBytes when wrapped text is drawn.
    */
   static int textBoxWidth;
   /**
    * Gate for drawText and drawWrappedText: when false, both calls draw nothing.
    */
   public static boolean visible;
   /**
    * String ids of the current menu rows, with 43 standing for Engine.appLabel. null means the
    * screen has no menu, and setState always clears it.
    */
   private static int[] menuItems;
   /**
    * Y position of the top of the wrapped text. It falls as the text scrolls down and starts at
    * headerHeight + 4.
    */
   private static int scrollPos;
   /**
    * Lowest value scrollPos may reach. It is the screen height minus the header and the text
    * height, so long text gives a negative value.
    */
   private static int scrollMax;
   /**
    * Set by drawGame on each paint. update only scrolls when it is true.
    */
   private static boolean scrollable;
   private static boolean canScrollUp;
   private static boolean canScrollDown;
   /**
    * Soft-key labels drawn by drawFooter, or null for none.
    */
   private static String leftLabel;
   private static String rightLabel;
   /**
    * Set together with Engine.running = false when leaving to open Engine.buyUrl.
    */
   public static String pendingUrl;
   /**
    * True when the title was shown with the notice. State 51 then ends the program after 3.5 s
    * instead of going on to language detection.
    */
   private static boolean fromTitle;
   static String[] levelNames;
   /**
    * Height of the top bar image, or rowHeight + 2 without it. It sets the fallback bars and the
    * text scroll limits.
    */
   private static int headerHeight;
   /**
    * True once the in-game menu has been shown. Options and help then return to that menu, and
    * options leave out the reset row.
    */
   private static boolean hasPlayed;
   /**
    * Help topic to reselect when a topic page is closed.
    */
   private static int savedCursor;
   static boolean paused;
   /**
    * Level numbers for the rows of the limited level list: row 0, 1, 2 give levels 0, 2, 3.
    */
   private static int[] menuLevels;
   /**
    * Makes the font and character-data loading in state 51 run only once.
    */
   private static boolean languageChosen;
   /**
    * Text bytes from the last setText call. Every wrapped-text screen draws from this one buffer.
    */
   protected static byte[] textData;

   /**
    * Entry point of the front end. It shows the title without the notice, which enters state 51
    * with fromTitle false, so that state goes on to language detection after 2 s.
    */
   public static void start() {
      paused = false;
      showTitle(false);
   }

   /**
    * Loads the fonts once, guarded by fonts[0] being null. The metric setup depends on the font
    * order in FONT_FILES.
    */
   private static void loadFonts() {
      if (fonts[0] == null) {
         for(int i = 0; i < FONT_FILES.length; ++i) {
            fonts[i] = new BitmapFont(FONT_FILES[i]);
         }

         fonts[1].setLeading(1);
         fonts[1].setSpacing(-1);
         lineGap = fonts[2].setLeading(3);
         fontHeight = fonts[1].getDefaultLineHeight();
         rowHeight = fonts[0].getDefaultLineHeight();
      }
   }

   public static void update() {
      // On a layout change, scrollMax moves by three line gaps and scrollPos is clamped so it is
      // never below the new limit. For example, lineGap 10 shifts the limit by 30 pixels.
      if (Engine.layoutChanged) {
         visible = true;
         Engine.repaintNeeded = true;
         if (!Engine.layoutFlipped) {
            scrollMax += 3 * lineGap;
         } else {
            scrollMax -= 3 * lineGap;
         }

         if (scrollPos < scrollMax) {
            scrollPos = scrollMax;
         }
      }

      // While paused, only the key mask 2097152 is handled. It ends the pause and restarts track
      // 0. All other input waits until the pause is over.
      if (paused) {
         visible = true;
         Engine.repaintNeeded = true;
         if (Engine.consumePressed(2097152)) {
            paused = false;
            if (musicAvailable) {
               playMusic(0);
               return;
            }
         }

      } else if (state == 55) {
         // Both do-while loops wrap around and skip disabled languages. They end only because
         // detectLanguages leaves at least one entry enabled whenever localeCodes is non-empty.
         int length = languageEnabled.length;
         if (Engine.consumePressed(Engine.UP_KEYS)) {
            do {
               --languageCursor;
               if (languageCursor < 0) {
                  languageCursor = length - 1;
               }
            } while(!languageEnabled[languageCursor]);

            Engine.repaintNeeded = true;
            visible = true;
         } else if (Engine.consumePressed(Engine.DOWN_KEYS)) {
            do {
               ++languageCursor;
               if (languageCursor >= length) {
                  languageCursor = 0;
               }
            } while(!languageEnabled[languageCursor]);

            Engine.repaintNeeded = true;
            visible = true;
         } else if (Engine.consumePressed(2101280)) {
            Engine.loadLanguage("/language", null, languageCursor);
            startIntro();
         }

      } else {
         // Runs before the switch so the state handlers below act on the selection after this
         // frame's up or down move.
         moveCursor();
         switch (state) {
            case 1:
               // Outside demo mode, the main menu repaints every frame so the blinking footer text
               // in drawFooter keeps animating.
               if (!Engine.demoMode) {
                  visible = true;
                  Engine.repaintNeeded = true;
               }

               if (Engine.consumePressed(2101280)) {
                  int item;
                  // Rows hold string ids, so each branch matches the id shown on the row: 9 play,
                  // 10 options, 11 scores, 12 help, 13 credits, 14 the quit prompt, 43 the buy
                  // prompt.
                  if ((item = menuItems[menuSelected]) == 9) {
                     // Without the cheat, the full game always starts at level 0. Demo mode goes
                     // to the level list only once unlockLevel is above 1.
                     if (!Engine.cheatUnlocked && (!Engine.demoMode || unlockLevel <= 1)) {
                        Engine.levelIndex = 0;
                        startLevel();
                     } else {
                        showLevelMenu();
                     }
                  } else if (item == 10) {
                     showOptions(0);
                  } else if (item == 11) {
                     showScoreTable(false);
                  } else if (item == 12) {
                     showHelp(0);
                  } else if (item == 13) {
                     showCredits();
                  } else if (item == 14) {
                     setText(Engine.getString(34), Engine.screenWidth, 0);
                     setState(8, 18, 19, 4);
                  } else if (item == 43) {
                     showBuyPrompt();
                  }
               }
               break;
            case 2:
               // Buy prompt: one key returns to the main menu on the buy row. The other ends the
               // program and leaves Engine.buyUrl in pendingUrl.
               if (Engine.consumePressed(524288)) {
                  showMainMenu(43);
               } else if (Engine.consumePressed(2097152)) {
                  Engine.running = false;
                  pendingUrl = Engine.buyUrl;
               }
               break;
            case 3:
               if (Engine.consumePressed(524288)) {
                  // Options returns to whichever menu opened it, chosen by hasPlayed.
                  if (hasPlayed) {
                     showGameMenu(10);
                  } else {
                     showMainMenu(10);
                  }
               } else if (Engine.consumePressed(2101280)) {
                  switch (menuSelected) {
                     case 0:
                        Engine.repaintNeeded = true;
                        visible = true;
                        // The sound toggle changes the row's string id in place (28 on, 29 off)
                        // and saves at once, so the setting survives even if the program ends on
                        // this screen.
                        soundOn = !soundOn;
                        if (soundOn) {
                           playMusic(0);
                           menuItems[0] = 28;
                        } else {
                           stopSound();
                           menuItems[0] = 29;
                        }

                        saveRecords();
                        break;
                     case 1:
                        // Row 1 is the reset row, shown only before play. It opens the
                        // confirmation screen in state 15.
                        setText(Engine.getString(110), Engine.screenWidth, 0);
                        setState(15, 18, 19, 109);
                  }
               }
               break;
            case 4:
            case 5:
               handleNameEntry();
               break;
            case 6:
               if (Engine.consumePressed(524288)) {
                  showHelp(savedCursor);
               }
               break;
            case 7:
               updateCredits();
               break;
            case 8:
               if (Engine.consumePressed(524288)) {
                  showMainMenu(14);
               } else if (Engine.consumePressed(2097152)) {
                  if (Engine.demoMode) {
                     showTitle(true);
                  } else {
                     showExitScreen();
                  }
               }
               break;
            case 9:
               if (Engine.consumePressed(524288)) {
                  showMainMenu(9);
               } else if (Engine.consumePressed(2101280)) {
                  // The unlocked list maps menu rows straight to levels. Otherwise menuLevels
                  // maps the rows 0, 1, 2 to levels 0, 2, 3.
                  if (Engine.cheatUnlocked) {
                     Engine.levelIndex = menuSelected;
                  } else {
                     Engine.levelIndex = menuLevels[menuSelected];
                  }

                  // Frees memory before the level loader starts filling images.
                  System.gc();
                  startLevel();
               }
               break;
            case 10:
               if (Engine.consumePressed(2101280)) {
                  int item;
                  if ((item = menuItems[menuSelected]) == 10) {
                     showOptions(0);
                  } else if (item == 12) {
                     showHelp(0);
                  } else if (item == 22) {
                     // Row 22 hands control back to the running game through Engine.beginPlay.
                     Engine.beginPlay();
                  } else if (item == 23) {
                     setState(11, 18, 19, 23);
                     setText(Engine.getString(81), Engine.screenWidth, 0);
                  }
               }
               break;
            case 11:
               if (Engine.consumePressed(524288)) {
                  showGameMenu(23);
               } else if (Engine.consumePressed(2097152)) {
                  showMainMenu(9);
               }
               break;
            case 12:
               if (Engine.consumePressed(2101280)) {
                  showMainMenu(9);
               }
               break;
            case 13:
               if (Engine.consumePressed(524288)) {
                  System.gc();
                  if (hasPlayed) {
                     showGameMenu(12);
                  } else {
                     showMainMenu(12);
                  }
               } else if (Engine.consumePressed(2101280)) {
                  savedCursor = menuSelected;
                  showHelpTopic(menuSelected);
               }
               break;
            case 14:
               // Exit screen: when a buy URL exists, the mask 2097152 leaves for it. Otherwise it
               // returns to the title with the notice after 5 s or on a key press.
               if (Engine.consumePressed(2097152) && Engine.buyUrl != null) {
                  Engine.running = false;
                  pendingUrl = Engine.buyUrl;
               } else if (Engine.currentTime - stateTime > 5000L || Engine.consumePressed(524288)) {
                  showTitle(true);
               }
               break;
            case 15:
               if (Engine.consumePressed(524288)) {
                  showOptions(1);
               } else if (Engine.consumePressed(2097152)) {
                  resetRecords();
                  saveRecords();
                  showOptions(1);
               }
               break;
            case 50:
               Engine.repaintNeeded = true;
               visible = true;
               // One LOAD_STEPS entry runs per update, so the progress bar repaints between steps.
               // Level 1 has 10 steps, and its seventh step, 127, loads the level data. After the
               // last step, Engine.enterLevel takes over.
               if (frameIndex < LOAD_STEPS[Engine.levelIndex].length) {
                  byte step;
                  if ((step = LOAD_STEPS[Engine.levelIndex][frameIndex]) == 127) {
                     Engine.loadLevel();
                  } else if (step == 5) {
                     // The old tile set is dropped and collected first, so two tile sets are never
                     // held at once. If the file is missing, images[5] stays null and loading goes
                     // on.
                     if (images[5] != null) {
                        images[5] = null;
                        System.gc();
                     }

                     try {
                        // The file name comes from levelNames. Level 2, for example, reads
                        // "/campus24x24.png".
                        images[5] = Image.createImage("/" + levelNames[Engine.levelIndex] + "24x24.png");
                     } catch (Exception e) {
                     }
                  } else {
                     loadImage(step);
                  }

                  ++frameIndex;
               } else {
                  Engine.enterLevel();
               }
               break;
            case 51:
               // State 51 is the first state that needs text, so fonts and character data are
               // loaded here.
               if (!languageChosen) {
                  loadFonts();
                  Engine.loadCharData();
                  languageChosen = true;
               }

               // consumePressed runs first in each condition, so the key is consumed even when the
               // other conditions fail.
               if (Engine.consumePressed(2097152) && fromTitle && Engine.hasExitButton && Engine.demoMode) {
                  Engine.running = false;
                  pendingUrl = Engine.buyUrl;
               } else if (Engine.consumePressed(524288) && fromTitle && Engine.hasExitButton && Engine.demoMode) {
                  Engine.running = false;
               }

               if (fromTitle) {
                  if (Engine.currentTime - stateTime > 3500L) {
                     Engine.running = false;
                  }
               } else if (Engine.currentTime - stateTime > 2000L) {
                  int detected;
                  if ((detected = detectLanguages()) >= 0) {
                     Engine.loadLanguage("/language", null, detected);
                     startIntro();
                  } else {
                     for(languageCursor = 0; !languageEnabled[languageCursor]; ++languageCursor) {
                     }

                     paused = false;
                     state = 55;
                     Engine.repaintNeeded = true;
                     visible = true;
                  }
               }
               break;
            case 52:
               Engine.repaintNeeded = true;
               // The logo advances one frame per second. Frames 1 to 4 restart the shake, frame 4
               // also loads both splash images, and at 5 the state moves on to 53 with frameIndex
               // back at 0.
               if (Engine.currentTime - stateTime > 1000L) {
                  stateTime = Engine.currentTime;
                  ++frameIndex;
                  if (frameIndex < 5) {
                     shakeTime = 24;
                     if (frameIndex == 4) {
                        loadImage(0);
                        loadImage(24);
                     }
                  } else {
                     state = 53;
                     stateTime = Engine.currentTime;
                     Engine.repaintNeeded = true;
                     frameIndex = 0;
                  }
               }
               break;
            case 53:
               // The first update of state 53 does all setup work once, with frameIndex as the
               // run-once flag. Later updates wait 3 s, free the logo images 0 to 2, and show the
               // info screen.
               if (frameIndex == 0) {
                  Engine.loadLocale();
                  Engine.initAngleTable();
                  loadRecords();
                  // Sounds must be loaded before musicLoaded is read on the next line.
                  Hulk2.soundPlayer.loadAll();
                  musicAvailable = SoundPlayer.musicLoaded;
                  loadImage(4);
                  loadImage(6);
                  loadImage(7);
                  loadImage(20);
                  loadImage(25);
                  loadImage(26);
                  loadImage(27);
                  loadImage(28);
                  computeLayout();
                  ++frameIndex;
               } else if (Engine.currentTime - stateTime > 3000L) {
                  images[2] = null;
                  images[0] = null;
                  images[1] = null;
                  System.gc();
                  showInfo();
               }
               break;
            case 54:
               // Any soft key leaves this screen. Sound is switched on only if a key in the mask
               // 2101280 is held at that moment.
               if (Engine.consumePressed(Engine.SOFT_KEYS)) {
                  soundOn = Engine.isHeld(2101280);
                  showMainMenu(9);
               }
         }

         // Scrolls 8 pixels per update while a key is held. The canScroll flags come from the
         // previous drawGame call, so scrolling stops one frame after a limit is crossed.
         if (scrollable) {
            if (canScrollDown && Engine.isHeld(Engine.DOWN_KEYS)) {
               scrollPos -= 8;
               Engine.repaintNeeded = true;
               visible = true;
            } else if (canScrollUp && Engine.isHeld(Engine.UP_KEYS)) {
               scrollPos += 8;
               Engine.repaintNeeded = true;
               visible = true;
            }
         }

      }
   }

   private static void showBuyPrompt() {
      setState(2, 18, 19, -1);
      setText(Engine.getString(26), Engine.screenWidth, 0);
   }

   public static void paint(Graphics g) {
      Engine.clipToScreen(g);
      if (paused) {
         drawScreen(g);
         // The paused overlay draws the normal screen, with no menu or heading, plus string 21
         // centred vertically.
         drawText(g, Engine.getString(21), Engine.halfViewWidth, Engine.screenHeight - rowHeight >> 1, 17, 0);
      } else if (state == 55) {
         g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
         g.setColor(1060896);
         g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
         // The language rows are spaced rowHeight + 2 apart and centred as a block. With a height
         // of 160, rowHeight 12 and 5 languages: (160 - 12 - 70) >> 1 = 39. A negative result is
         // clamped to 0.
         int step = rowHeight + 2;
         int length = languageEnabled.length;
         int y;
         if ((y = Engine.screenHeight - rowHeight - step * languageCount >> 1) < 0) {
            y = 0;
         }

         for(int i = 0; i < length; ++i) {
            if (languageEnabled[i]) {
               if (i == languageCursor) {
                  g.setColor(8437824);
                  g.fillRect(0, y - 1, Engine.screenWidth, rowHeight + 2);
               }

               // localeIndex is switched for each row so every language's name, string 1, appears
               // in that language. It is then set to the cursor so the footer text is in the
               // highlighted language.
               Engine.localeIndex = (byte)i;
               drawText(g, Engine.getString(1), Engine.halfViewWidth, y, 17, 0);
               y += step;
            }
         }

         Engine.localeIndex = (byte)languageCursor;
         if (Engine.layoutFlipped) {
            drawText(g, Engine.getString(2), Engine.screenWidth - 1, Engine.screenHeight - 1, 40, 2);
         } else {
            drawText(g, Engine.getString(2), 1, Engine.screenHeight - 1, 36, 2);
         }
      } else {
         switch (state) {
            case 1:
            case 3:
            case 9:
            case 10:
            case 13:
               drawScreen(g);
               break;
            case 2:
            case 8:
            case 11:
            case 15:
            case 54:
               drawScreen(g);
               // Wrapped text is centred vertically from textLines rows of rowHeight each.
               drawWrappedText(g, Engine.halfViewWidth, Engine.screenHeight - textLines * rowHeight >> 1, 0, textLines, 0);
               break;
            case 4:
            case 5:
               drawScreen(g);
               // Five score rows are centred using a rowHeight + 2 pitch, but each row actually
               // advances lineGap + 4. The flipped layout shifts the rows down 16 pixels.
               int rowY = Engine.screenHeight - 5 * (rowHeight + 2) >> 1;
               int margin = Engine.screenWidth >> 4;
               if (Engine.layoutFlipped) {
                  rowY += 16;
               }

               for(int slot = 0; slot < 5; ++slot) {
                  if (slot != selectedSlot) {
                     drawText(g, String.valueOf(slotNames[slot]), margin, rowY, 20, 2);
                     drawText(g, String.valueOf(slotScores[slot]), Engine.screenWidth - margin, rowY, 24, 2);
                  } else {
                     int charX = margin;
                     int charStep = textWidth("W", 0) + 2;
                     drawText(g, String.valueOf(slotScores[slot]), Engine.screenWidth - margin, rowY, 24, 2);

                     for(int pos = 0; pos < 3; ++pos) {
                        // The edited character is hidden while bit 4 of frameCounter is clear, so
                        // it blinks in blocks of four frames.
                        if (pos != menuSelected || (Engine.frameCounter & 4) != 0) {
                           drawText(g, String.valueOf(slotNames[selectedSlot][pos]), charX, rowY, 20, 2);
                        }

                        if (pos == menuSelected) {
                           Engine.clipToScreen(g);
                           // Small arrows above and below the edited character.
                           int arrowX = charX + 3;

                           for(int row = 0; row < 4; ++row) {
                              g.setColor(16777215);
                              g.fillRect(arrowX - row, rowY - 5 + row, (row << 1) + 1, 1);
                              g.setColor(16777215);
                              g.fillRect(arrowX - row, rowY + lineGap + 1 - row, (row << 1) + 1, 1);
                           }
                        }

                        charX += charStep;
                     }
                  }

                  rowY += lineGap + 4;
               }
               break;
            case 6:
            case 14:
            case 56:
               drawGame(g, true);
               break;
            case 7:
               drawGame(g, false);
               if (scrollPos > scrollMax) {
                  drawDownArrow(g, Engine.screenHeight - 2);
               }
               break;
            case 12:
               drawScreen(g);
               drawText(g, Engine.getString(15), Engine.halfViewWidth, Engine.halfViewHeight - 4, 33, 0);
               drawText(g, Integer.toString(Engine.score), Engine.halfViewWidth, Engine.halfViewHeight + 4, 17, 0);
               break;
            case 50:
               int barHeight = Engine.screenHeight / 20;
               int barY = Engine.screenHeight - barHeight >> 1;
               int progress;
               int barWidth;
               // The bar width is in fixed point with 10 fraction bits. A width of 128 with 10
               // steps gives (112 << 10) / 10 = 11468, and step 5 gives 57340 >> 10 = 55 pixels.
               // On the last step the bar is forced to the full 112.
               if ((barWidth = (progress = ((Engine.screenWidth - 16 << 10) / LOAD_STEPS[Engine.levelIndex].length) * frameIndex) >> 10) > Engine.screenWidth - 16 || frameIndex == LOAD_STEPS[Engine.levelIndex].length) {
                  barWidth = Engine.screenWidth - 16;
               }

               drawScreen(g);
               g.setColor(16770075);
               g.drawRect(7, barY - 1, Engine.screenWidth - 15, barHeight + 1);
               g.setColor(16777215);
               g.fillRect(8, barY, barWidth, barHeight);
               break;
            case 51:
               g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
               // Shows the back buffer that showTitle drew: the logo, plus the notice and labels
               // when fromTitle is set.
               g.drawImage(Engine.backBuffer, 0, 0, 20);
               break;
            case 52:
               Engine.clipToScreen(g);
               g.setColor(0);
               g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
               int logoX = Engine.halfViewWidth;
               int logoY = Engine.halfViewHeight - 12;
               if (shakeTime > 0) {
                  // The offset is nextRandom() % (shakeTime / 2) minus shakeTime / 4. Starting at
                  // 24 and dropping by 3 lands exactly on 0, so the divisor is at least 1 whenever
                  // this runs.
                  logoX += Engine.nextRandom() % (shakeTime >> 1) - (shakeTime >> 2);
                  logoY += Engine.nextRandom() % (shakeTime >> 1) - (shakeTime >> 2);
                  shakeTime -= 3;
               }

               short frame;
               // frameIndex reaches 5 just before the state changes, so the frame is clamped to
               // the sheet's range of 0 to 4.
               if ((frame = frameIndex) < 0) {
                  frame = 0;
               } else if (frame > 4) {
                  frame = 4;
               }

               Engine.drawSpriteSheet(3408, logoX, logoY, frame, 2, false, -1);
               break;
            case 53:
               Engine.clipToScreen(g);
               g.setColor(0);
               g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
               if (images[0] != null) {
                  if (Engine.layoutFlipped) {
                     g.drawImage(images[24], Engine.halfViewWidth, Engine.screenHeight >> 1, 3);
                  } else {
                     g.drawImage(images[0], Engine.halfViewWidth, Engine.screenHeight >> 1, 3);
                  }
               } else {
                  // Until the splash image loads, a text fallback is drawn and another repaint is
                  // requested.
                  Engine.repaintNeeded = true;
                  visible = true;
                  drawText(g, Engine.getString(30), Engine.halfViewWidth, Engine.halfViewHeight, 17, 2);
               }
         }
      }

      Engine.clipToScreen(g);
   }

   private static void showInfo() {
      setState(54, 18, 19, -1);
      setText(Engine.getString(104), Engine.screenWidth, 0);
   }

   /**
    * Works out visibleRows from a fixed 240-pixel height, less two header bars and margins. With
    * headerHeight 20 and rowHeight 12 there are 172 pixels, and each row costs 16. That would fit
    * far more, so the cap of 5 decides.
    */
   private static void computeLayout() {
      if (images[6] != null) {
         headerHeight = images[6].getHeight();
      } else {
         headerHeight = rowHeight + 2;
      }

      for(int space = 240 - (headerHeight << 1) - 12 - (4 + rowHeight); space > 1 && visibleRows < 5; space -= 4) {
         if ((space -= rowHeight) > 1) {
            ++visibleRows;
         }
      }

   }

   /**
    * Up and down wrap around the list and keep the selected row inside the window of visibleRows.
    * Wrapping up from row 0 of a 7-row menu with 5 visible selects row 6 and scrolls to 2.
    */
   private static void moveCursor() {
      int length;
      if (menuItems != null && (length = menuItems.length) > 1) {
         if (Engine.consumePressed(Engine.DOWN_KEYS)) {
            if (!musicAvailable) {
               playEffect(1);
            }

            Engine.repaintNeeded = true;
            visible = true;
            if (menuSelected == length - 1) {
               menuSelected = 0;
               menuScroll = 0;
            } else {
               ++menuSelected;
               if (menuSelected - menuScroll >= visibleRows) {
                  ++menuScroll;
               }
            }
         } else if (Engine.consumePressed(Engine.UP_KEYS)) {
            if (!musicAvailable) {
               playEffect(1);
            }

            Engine.repaintNeeded = true;
            visible = true;
            if (menuSelected == 0) {
               menuSelected = length - 1;
               menuScroll = length - visibleRows;
               if (menuScroll < 0) {
                  menuScroll = 0;
               }
            } else {
               --menuSelected;
               if (menuSelected < menuScroll) {
                  --menuScroll;
               }
            }
         }
      }

   }

   /**
    * Draws the visible rows centred on the screen, rowHeight + 4 apart. The selected row gets the
    * option panel image, or a filled bar without it, and is drawn in font 0 lifted 2 pixels. Rows
    * with id 43 show Engine.appLabel.
    */
   private static void drawMenu(Graphics g) {
      int centerX = Engine.halfViewWidth;
      int rows;
      if ((rows = visibleRows) > menuItems.length) {
         rows = menuItems.length;
      }

      int y = Engine.screenHeight - (rows - 1) * (4 + rowHeight) >> 1;
      // The arrows are drawn for any menu with more than one row, whether or not it scrolls.
      if (menuItems.length > 1) {
         drawUpArrow(g, y - rowHeight - 6);
      }

      for(int row = 0; row < rows; ++row) {
         int item = row + menuScroll;
         Engine.clipToScreen(g);
         int fontIndex = 2;
         int offset = 0;
         if (item == menuSelected) {
            if (images[20] != null) {
               if (Engine.layoutFlipped) {
                  g.drawImage(images[28], Engine.halfViewWidth, y, 3);
               } else {
                  g.drawImage(images[20], Engine.halfViewWidth, y, 3);
               }
            } else {
               int highlight = rowHeight + 4;
               g.setColor(8437824);
               g.fillRect(0, y - (highlight >> 1), Engine.screenWidth, highlight);
            }

            fontIndex = 0;
            offset = 2;
         }

         drawText(g, menuItems[item] == 43 ? Engine.appLabel : Engine.getString(menuItems[item]), centerX, y - offset, 3, fontIndex);
         y += 4 + rowHeight;
      }

      if (menuItems.length > 1) {
         drawDownArrow(g, y);
      }

   }

   /**
    * In state 5, left and right move between the three positions and rebuild charCursor from the
    * character found there. Up and down step through the alphabet with wraparound and write the
    * result back. Confirming saves and returns to the main menu. State 4 only views the table.
    */
   private static void handleNameEntry() {
      if (state == 5) {
         visible = true;
         Engine.repaintNeeded = true;
         if (Engine.consumePressed(Engine.LEFT_KEYS) && menuSelected > 0) {
            --menuSelected;
            // indexOf returns -1 for a character outside the alphabet. A later up press then wraps
            // to the last character and a down press goes to the first.
            charCursor = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.*!?".indexOf(slotNames[selectedSlot][menuSelected]);
         } else if (Engine.consumePressed(Engine.RIGHT_KEYS) && menuSelected < 2) {
            ++menuSelected;
            charCursor = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.*!?".indexOf(slotNames[selectedSlot][menuSelected]);
         } else if (Engine.consumePressed(2097152)) {
            currentName[0] = slotNames[selectedSlot][0];
            currentName[1] = slotNames[selectedSlot][1];
            currentName[2] = slotNames[selectedSlot][2];
            saveRecords();
            showMainMenu(9);
         } else if (Engine.consumePressed(Engine.UP_KEYS)) {
            if (charCursor > 0) {
               --charCursor;
            } else {
               charCursor = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.*!?".length() - 1;
            }

            slotNames[selectedSlot][menuSelected] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.*!?".charAt(charCursor);
         } else if (Engine.consumePressed(Engine.DOWN_KEYS)) {
            if (charCursor < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.*!?".length() - 1) {
               ++charCursor;
            } else {
               charCursor = 0;
            }

            slotNames[selectedSlot][menuSelected] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.*!?".charAt(charCursor);
         }
      } else if (Engine.consumePressed(524288)) {
         showMainMenu(11);
      }

   }

   /**
    * Row 0 shows the current sound setting. The reset row, 109, is left out once the game menu has
    * been used.
    */
   private static void showOptions(int cursor) {
      setState(3, 3, 17, 10);
      if (hasPlayed) {
         menuItems = new int[]{soundOn ? 28 : 29};
      } else {
         menuItems = new int[]{soundOn ? 28 : 29, 109};
      }

      menuSelected = cursor;
      centerMenuScroll();
   }

   /**
    * Editing opens state 5 at position 0 of selectedSlot. Viewing clears selectedSlot so no row is
    * drawn as being edited.
    */
   private static void showScoreTable(boolean editing) {
      if (editing) {
         setState(5, 22, -1, 82);
         charCursor = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.*!?".indexOf(slotNames[selectedSlot][0]);
         menuSelected = 0;
      } else {
         selectedSlot = -1;
         setState(4, -1, 17, 11);
      }
   }

   /**
    * Common start of every screen. It clears the menu and scrolling, clears input so the key that
    * opened this screen is not handled again, and turns the label ids into strings, with -1
    * meaning none. Callers fill menuItems and text only after this call.
    */
   private static void setState(int newState, int leftKey, int rightKey, int title) {
      Engine.repaintNeeded = true;
      visible = true;
      scrollable = false;
      menuItems = null;
      System.gc();
      titleKey = title;
      state = newState;
      Engine.clearInput();
      Engine.gameState = 1;
      if (leftKey == -1) {
         leftLabel = null;
      } else {
         leftLabel = Engine.getString(leftKey);
      }

      if (rightKey == -1) {
         rightLabel = null;
      } else {
         rightLabel = Engine.getString(rightKey);
      }

      stateTime = Engine.currentTime;
      menuScroll = 0;
   }

   /**
    * Restarts Engine's frame timing from now and drops pending input.
    */
   private static void resetTimer() {
      menuItems = null;
      Engine.frameStartTime = System.currentTimeMillis();
      Engine.clearInput();
   }

   /**
    * Enters state 50 with frameIndex at 0, so the loader starts at the first step of
    * Engine.levelIndex.
    */
   public static void startLevel() {
      stopSound();
      setState(50, -1, -1, 35);
      resetTimer();
      frameIndex = 0;
   }

   /**
    * Topic 2 joins several strings and adds the application label with a demo or full-game string
    * when a menu button exists. The scroll limit lets the last line reach the bottom: with a
    * height of 160, header 20 and 30 lines of gap 10, scrollMax = 136 - 300 = -164.
    */
   private static void showHelpTopic(int topic) {
      setState(6, -1, 17, 12);
      String text = "";
      switch (topic) {
         case 0:
            text = Engine.getString(94);
            break;
         case 1:
            text = Engine.getString(36);
            break;
         case 2:
            text = Engine.getString(95);
            text = text + Engine.getString(96);
            text = text + Engine.getString(97);
            if (Engine.hasMenuButton) {
               text = text + "\n\n" + Engine.appLabel + Engine.getString(Engine.demoMode ? 99 : 103);
            }

            text = text + Engine.getString(98);
      }

      setText(text, Engine.screenWidth - 4, 2);
      scrollPos = headerHeight + 4;
      scrollMax = -(textLines * lineGap) + (Engine.screenHeight - headerHeight - 4);
   }

   /**
    * The game menu opens on the given row id, or on row 0 if that id is not in the list.
    */
   static void showGameMenu(int item) {
      setState(10, 3, -1, 21);
      menuItems = new int[]{22, 10, 12, 23};
      menuSelected = indexOfItem(item);
      centerMenuScroll();
      hasPlayed = true;
   }

   /**
    * Draws a scrolling text page with its heading and footer over the backdrop. It records whether
    * scrolling is allowed and works out the arrow flags that update relies on.
    */
   private static void drawGame(Graphics g, boolean scrollEnabled) {
      scrollable = scrollEnabled;
      int x = Engine.halfViewWidth;
      int y = scrollPos;
      Engine.clipToScreen(g);
      drawBackdrop(g);
      visible = true;
      Engine.repaintNeeded = true;
      drawWrappedText(g, x, y, 0, textLines, 2);
      drawHeaderImages(g);
      if (state == 14) {
         drawText(g, Engine.appLabel, Engine.halfViewWidth, 2, 17, 0);
      } else if (titleKey != -1) {
         drawText(g, Engine.getString(titleKey), Engine.halfViewWidth, 2, 17, 0);
      }

      drawFooter(g);
      if (scrollable) {
         // Text starts at headerHeight + 4, so the up arrow shows once the text has moved at least
         // 3 pixels up.
         canScrollUp = scrollPos < headerHeight + 2;
         canScrollDown = scrollPos > scrollMax;
         if (canScrollUp) {
            drawUpArrow(g, Engine.screenHeight - 12 - 2);
         }

         if (canScrollDown) {
            drawDownArrow(g, Engine.screenHeight - 2);
         }
      }

   }

   /**
    * Draws a six-row triangle, 1 to 11 pixels wide, pointing up from startY, with a grey line
    * under its base.
    */
   private static void drawUpArrow(Graphics g, int startY) {
      g.setColor(16777215);

      for(int h = 0; h < 6; ++h) {
         g.fillRect(Engine.halfViewWidth - h, startY + h, (h << 1) + 1, 1);
      }

      g.setColor(6316128);
      g.fillRect(Engine.halfViewWidth - 5, startY + 6, 11, 1);
   }

   /**
    * Mirror of drawUpArrow: the triangle points down to baseY, with the grey line above its base.
    */
   private static void drawDownArrow(Graphics g, int baseY) {
      g.setColor(16777215);

      for(int h = 0; h < 6; ++h) {
         g.fillRect(Engine.halfViewWidth - h, baseY - h, (h << 1) + 1, 1);
      }

      g.setColor(6316128);
      g.fillRect(Engine.halfViewWidth - 5, baseY - 6, 11, 1);
   }

   /**
    * Returning here resets the score and energy and clears hasPlayed, so options and help return
    * here afterwards. The menu has 6 rows, or 7 with a menu button: 9, 10, 11, 12, 13, 43, 14,
    * with 14 always last.
    */
   private static void showMainMenu(int item) {
      setState(1, 3, -1, 8);
      Engine.score = 0;
      Engine.energy = Engine.ENERGY_FULL;
      hasPlayed = false;
      int count = 6;
      int index = 0;
      if (Engine.appLabel == null) {
         Engine.appLabel = Engine.getString(Engine.demoMode ? 43 : 44);
      }

      if (Engine.hasMenuButton) {
         ++count;
      }

      menuItems = new int[count];
      menuItems[index++] = 9;
      menuItems[index++] = 10;
      menuItems[index++] = 11;
      menuItems[index++] = 12;
      menuItems[index++] = 13;
      if (Engine.hasMenuButton) {
         menuItems[index++] = 43;
      }

      menuItems[index] = 14;
      menuSelected = indexOfItem(item);
      centerMenuScroll();
      Engine.gameState = 1;
      playMusic(0);
   }

   /**
    * Centres the selection when the menu does not fit. With 7 rows, 5 visible and row 6 selected:
    * 6 - 2 = 4, and 4 + 5 > 7 clamps it to 2.
    */
   private static void centerMenuScroll() {
      int length;
      if ((length = menuItems.length) <= visibleRows) {
         menuScroll = 0;
      } else {
         menuScroll = menuSelected - (visibleRows >> 1);
         if (menuScroll < 0) {
            menuScroll = 0;
         } else if (menuScroll + visibleRows > length) {
            menuScroll = length - visibleRows;
         }
      }

   }

   /**
    * Linear search for a row id. It returns 0 when the id is missing, and menuItems must not be
    * empty.
    */
   private static int indexOfItem(int item) {
      int index = 0;

      while (menuItems[index] != item) {
         ++index;
         if (index >= menuItems.length) {
            return 0;
         }
      }

      return index;
   }

   /**
    * Converts the text to font bytes and wraps it to at most 240 pixels. It replaces textData and
    * textLines for every wrapped-text screen.
    */
   public static void setText(String text, int width, int fontIndex) {
      textData = fonts[fontIndex].toBytes(text);
      if (width > 240) {
         width = 240;
      }

      textLines = fonts[fontIndex].wrap(textData, width);
   }

   /**
    * The full game adds string 108 to the credits. Scroll limits are set as on the help pages.
    */
   private static void showCredits() {
      String text = Engine.getString(111) + " " + Hulk2.version + "\n\n";
      if (!Engine.demoMode) {
         text = text + Engine.getString(108) + "\n\n";
      }

      text = text + Engine.getString(0);
      setState(7, -1, 17, 13);
      setText(text, Engine.screenWidth - 2, 2);
      scrollPos = headerHeight + 4;
      scrollMax = -(textLines * lineGap) + (Engine.screenHeight - headerHeight - 4);
   }

   /**
    * The credits wait 3 s and then scroll 1 pixel per update, or 4 while down is held. Holding
    * down earlier cuts the wait short. After reaching scrollMax they wait 3 s more and return to
    * the main menu.
    */
   private static void updateCredits() {
      if (Engine.consumePressed(524288)) {
         System.gc();
         showMainMenu(13);
      } else if (scrollPos > scrollMax) {
         if (Engine.currentTime - stateTime > 3000L) {
            if (Engine.isHeld(Engine.DOWN_KEYS)) {
               scrollPos -= 4;
            } else {
               --scrollPos;
            }

            if (scrollPos <= scrollMax) {
               stateTime = Engine.currentTime;
            } else {
               Engine.repaintNeeded = true;
               visible = true;
            }
         } else if (Engine.isHeld(Engine.DOWN_KEYS)) {
            // Backdating stateTime makes the 3 s wait count as already over.
            stateTime = Engine.currentTime - 3000L;
         }
      } else if (Engine.currentTime - stateTime > 3000L) {
         System.gc();
         showMainMenu(13);
      }

   }

   /**
    * Draws the logo into Engine's back buffer and frees it right away. State 51 then only blits
    * that buffer. Without the notice, frameCounter is reset.
    */
   private static void showTitle(boolean withCopyright) {
      fromTitle = withCopyright;
      loadImage(1);
      Engine.backGraphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
      Engine.backGraphics.setColor(0);
      Engine.backGraphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
      Engine.backGraphics.drawImage(images[1], Engine.halfViewWidth, Engine.halfViewHeight, 3);
      images[1] = null;
      setState(51, -1, -1, -1);
      if (withCopyright) {
         stopSound();
         // The notice is wrapped into textData so drawWrappedText can render it into the back
         // buffer.
         setText("(c) 2008 Example Studio, Inc.", Engine.screenWidth - 2, 2);
         Engine.backGraphics.setColor(16777215);
         Engine.backGraphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
         drawWrappedText(Engine.backGraphics, Engine.halfViewWidth, 1, 0, textLines, 2);
         Engine.backGraphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
         drawText(Engine.backGraphics, "www.studio.example", Engine.halfViewWidth, Engine.screenHeight - lineGap, 33, 2);
         // The demo exit labels are drawn into the buffer on the side the layout calls for.
         if (Engine.hasExitButton && Engine.demoMode) {
            if (Engine.layoutFlipped) {
               drawText(Engine.backGraphics, Engine.appLabel, Engine.screenWidth - 1, Engine.screenHeight, 40, 2);
               drawText(Engine.backGraphics, Engine.getString(14), Engine.screenWidth - 1, 30, 24, 2);
            } else {
               drawText(Engine.backGraphics, Engine.appLabel, 1, Engine.screenHeight, 36, 2);
               drawText(Engine.backGraphics, Engine.getString(14), Engine.screenWidth - 1, Engine.screenHeight, 40, 2);
            }
         }
      } else {
         Engine.frameCounter = 0;
      }

   }

   /**
    * Starts the logo intro in state 52 and loads the logo sheet image.
    */
   private static void startIntro() {
      state = 52;
      stateTime = Engine.currentTime;
      loadImage(2);
      frameIndex = 0;
      Engine.repaintNeeded = true;
   }

   /**
    * Loads an image once and reports success. Index 0 first tries a folder chosen by screen height
    * and then falls back to the root. On failure the slot stays null and the method returns false.
    */
   private static boolean loadImage(int index) {
      if (images[index] == null) {
         try {
            if (index == 0) {
               String folder;
               if (Engine.screenHeight > 128) {
                  folder = "128x160/";
               } else {
                  folder = "128x128/";
               }

               try {
                  images[index] = Image.createImage("/" + folder + IMAGE_NAMES[index] + ".png");
               } catch (Exception e) {
                  images[index] = Image.createImage("/" + IMAGE_NAMES[index] + ".png");
               }
            } else {
               images[index] = Image.createImage("/" + IMAGE_NAMES[index] + ".png");
            }

            return true;
         } catch (Exception e) {
            return false;
         }
      } else {
         return true;
      }
   }

   /**
    * Shared menu-screen draw: backdrop, bars and footer, then the heading and menu unless paused.
    */
   private static void drawScreen(Graphics g) {
      drawBackdrop(g);
      drawHeaderImages(g);
      drawFooter(g);
      if (!paused) {
         // The buy prompt draws the application label at y = -8 instead of the title string.
         if (state == 2) {
            drawText(g, Engine.appLabel, Engine.halfViewWidth, -8, 17, 0);
         } else if (titleKey != -1) {
            drawText(g, Engine.getString(titleKey), Engine.halfViewWidth, 2, 17, 0);
         }

         if (menuItems != null) {
            drawMenu(g);
         }
      }

   }

   /**
    * Centres the top and bottom bar images horizontally, using the rotated set when the layout is
    * flipped. Without images it fills headerHeight-tall bars.
    */
   private static void drawHeaderImages(Graphics g) {
      Engine.clipToScreen(g);
      if (images[7] != null) {
         int x;
         if (Engine.layoutFlipped) {
            x = images[27].getWidth();
            x = (Engine.screenWidth - x) / 2;
            g.drawImage(images[27], x, Engine.screenHeight, 36);
            g.drawImage(images[26], x, 0, 20);
         } else {
            x = images[7].getWidth();
            x = (Engine.screenWidth - x) / 2;
            g.drawImage(images[7], x, Engine.screenHeight, 36);
            g.drawImage(images[6], x, 0, 20);
         }
      } else {
         g.setColor(32768);
         g.fillRect(0, 0, Engine.screenWidth, headerHeight);
         g.fillRect(0, Engine.screenHeight - headerHeight, Engine.screenWidth, headerHeight);
      }

   }

   /**
    * Centres the backdrop image, or fills the screen with a flat colour when it is missing.
    */
   private static void drawBackdrop(Graphics g) {
      Engine.clipToScreen(g);
      if (images[4] != null) {
         int x;
         int y;
         int w;
         int h;
         if (Engine.layoutFlipped) {
            w = images[25].getWidth();
            h = images[25].getHeight();
            x = (Engine.screenWidth - w) / 2;
            y = (Engine.screenHeight - h) / 2;
            g.drawImage(images[25], x, y, 20);
         } else {
            w = images[4].getWidth();
            h = images[4].getHeight();
            x = (Engine.screenWidth - w) / 2;
            y = (Engine.screenHeight - h) / 2;
            g.drawImage(images[4], x, y, 20);
         }
      } else {
         g.setColor(1060896);
         g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
      }

   }

   /**
    * The labels sit centred in the bottom bar. In the flipped layout the left label goes to the
    * bottom right and the right label to the top right.
    */
   private static void drawFooter(Graphics g) {
      int pad = Engine.screenWidth / 24;
      int y = Engine.screenHeight - (headerHeight - lineGap >> 1);
      if (paused) {
         if (Engine.layoutFlipped) {
            drawText(g, Engine.getString(22), Engine.screenWidth - pad, y, 40, 2);
         } else {
            drawText(g, Engine.getString(22), pad, y, 36, 2);
         }
      } else {
         if (Engine.layoutFlipped) {
            if (leftLabel != null) {
               drawText(g, leftLabel, Engine.screenWidth - pad, y, 40, 2);
            }

            if (rightLabel != null) {
               drawText(g, rightLabel, Engine.screenWidth - pad, headerHeight - lineGap >> 1, 24, 2);
            }
         } else {
            if (leftLabel != null) {
               drawText(g, leftLabel, pad, y, 36, 2);
            }

            if (rightLabel != null) {
               drawText(g, rightLabel, Engine.screenWidth - pad, y, 40, 2);
            }
         }

         // Outside demo mode, the main menu blinks string 108 in the middle of the footer.
         if (!Engine.demoMode && state == 1 && (Engine.frameCounter & 4) == 0) {
            drawText(g, Engine.getString(108), Engine.halfViewWidth, y, 33, 2);
         }

      }
   }

   /**
    * The cheat list maps rows straight to levels. The limited lists are read through menuLevels,
    * so with unlockLevel below 3 the rows give levels 0 and 2.
    */
   private static void showLevelMenu() {
      setState(9, 3, 17, 3);
      menuSelected = 0;
      if (Engine.cheatUnlocked) {
         menuItems = new int[]{38, 45, 48, 39, 47};
      } else if (unlockLevel < 3) {
         menuItems = new int[]{38, 48};
      } else {
         menuItems = new int[]{38, 48, 39};
      }

   }

   /**
    * Reads record 1 as: a format marker of 4, the sound flag, unlockLevel, three name bytes, then
    * five entries of 3 name bytes and a 3-byte little-endian score. Any failure, a missing store
    * or a different marker resets and saves the defaults.
    */
   private static void loadRecords() {
      byte[] data = null;

      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("hulksave", false)) != null) {
            if (store.getNumRecords() > 0) {
               // A record 1 that cannot be read leaves data null, so the store is still closed
               // before the defaults replace it.
               try {
                  data = store.getRecord(1);
               } catch (Exception e) {
               }
            }

            store.closeRecordStore();
            if (data[0] != 4) {
               resetRecords();
            } else {
               soundOn = data[1] == 1;
               unlockLevel = data[2];
               currentName[0] = (char)data[3];
               currentName[1] = (char)data[4];
               currentName[2] = (char)data[5];
               int offset = 6;

               for(int slot = 0; slot < 5; ++slot) {
                  slotNames[slot][0] = (char)data[offset];
                  slotNames[slot][1] = (char)data[offset + 1];
                  slotNames[slot][2] = (char)data[offset + 2];
                  // Bytes 10, 39, 0 give 10 + 39 * 256 = 10,000. Only 24 bits are kept, so scores
                  // wrap above 16,777,215.
                  slotScores[slot] = (data[offset + 3] & 255) | (data[offset + 4] & 255) << 8 | (data[offset + 5] & 255) << 16;
                  offset += 6;
               }
            }
         } else {
            resetRecords();
         }

      } catch (RecordStoreNotFoundException e) {
         resetRecords();
      } catch (Exception e) {
         resetRecords();
      }
   }

   /**
    * The defaults are "AAA" 5000 down to "EEE" 1000. They are written to the store straight away.
    */
   private static void resetRecords() {
      unlockLevel = 0;
      Engine.levelIndex = 0;

      for(int slot = 0; slot < 5; ++slot) {
         slotNames[slot][0] = (char)(65 + slot);
         slotNames[slot][1] = (char)(65 + slot);
         slotNames[slot][2] = (char)(65 + slot);
         slotScores[slot] = 5000 - slot * 1000;
      }

      currentName[0] = 'A';
      currentName[1] = 'A';
      currentName[2] = 'A';
      saveRecords();
   }

   // Record layout: format marker, sound flag, unlock level, player name, then five name/score entries.
   public static void saveRecords() {
      // 36 bytes are 6 header bytes plus five 6-byte entries, matching what loadRecords reads.
      byte[] data = new byte[36];
      data[0] = 4;
      data[1] = (byte)(soundOn ? 1 : 0);
      data[2] = unlockLevel;
      data[3] = (byte)currentName[0];
      data[4] = (byte)currentName[1];
      data[5] = (byte)currentName[2];
      int offset = 6;

      for(int slot = 0; slot < 5; ++slot) {
         data[offset] = (byte)slotNames[slot][0];
         data[offset + 1] = (byte)slotNames[slot][1];
         data[offset + 2] = (byte)slotNames[slot][2];
         data[offset + 3] = (byte)(slotScores[slot] & 255);
         data[offset + 4] = (byte)(slotScores[slot] >> 8 & 255);
         data[offset + 5] = (byte)(slotScores[slot] >> 16 & 255);
         offset += 6;
      }

      RecordStore store = null;
      try {
         // An existing store is deleted and recreated, so the data is always its first record, the
         // one loadRecords reads as id 1.
         if ((store = RecordStore.openRecordStore("hulksave", true)).getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.closeRecordStore();
            RecordStore.deleteRecordStore("hulksave");
            (store = RecordStore.openRecordStore("hulksave", true)).addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         try {
            store.closeRecordStore();
         } catch (Exception ex) {
         }
      }
   }

   /**
    * Only menu screens (states below 51) switch to the paused overlay. The splash and
    * language states carry on.
    */
   public static void pause() {
      if (state < 51) {
         paused = true;
         stopSound();
      }

   }

   /**
    * Every text draw goes through this check, so clearing visible hides all text at once.
    */
   public static void drawText(Graphics g, String text, int x, int y, int anchor, int fontIndex) {
      if (visible) {
         fonts[fontIndex].drawText(g, text, x, y, anchor);
      }

   }

   public static int textWidth(String text, int fontIndex) {
      return fonts[fontIndex].textWidth(text);
   }

   /**
    * Always returns 0.
    */
   public static int drawWrappedText(Graphics g, int x, int y, int firstLine, int lineCount, int fontIndex) {
      if (visible) {
         // lineCount and firstLine are scaled by the font line height, so drawing can start part
         // way into the wrapped text.
         int h = fonts[fontIndex].getLineHeight();
         fonts[fontIndex].drawBytes(g, textData, x, y, textBoxWidth, lineCount * h, firstLine * h, 17);
      }

      return 0;
   }

   /**
    * Inserts Engine.score above the first score it strictly beats, shifting lower entries down and
    * dropping the fifth. With scores 5000 to 1000, a score of 3500 takes slot 2 and 1000 drops
    * off. A tie does not enter the table. Otherwise state 12 shows the score.
    */
   public static void checkHighScore() {
      for(int slot = 0; slot < 5; ++slot) {
         if (Engine.score > slotScores[slot]) {
            selectedSlot = slot;

            for(int lower = 4; lower > slot; --lower) {
               slotScores[lower] = slotScores[lower - 1];

               for(int pos = 0; pos < 3; ++pos) {
                  slotNames[lower][pos] = slotNames[lower - 1][pos];
               }
            }

            slotScores[slot] = Engine.score;
            slotNames[slot][0] = currentName[0];
            slotNames[slot][1] = currentName[1];
            slotNames[slot][2] = currentName[2];
            showScoreTable(true);
            return;
         }
      }

      setState(12, 22, -1, 40);
   }

   /**
    * Help lists three topics. The row picked is passed to showHelpTopic as the topic number.
    */
   private static void showHelp(int cursor) {
      setState(13, 3, 17, 12);
      menuItems = new int[]{101, 100, 102};
      menuSelected = cursor;
      centerMenuScroll();
   }

   static void playEffect(int effectId) {
      if (soundOn) {
         Hulk2.soundPlayer.playEffect(effectId);
      }

   }

   /**
    * Starts a track only on menu screens, with sound on, in game state 1 and when the track
    * differs from currentTrack. Even without music it records the track. The result is always
    * false.
    */
   static boolean playMusic(int track) {
      if ((state < 50 || state > 54) && soundOn && track != currentTrack && Engine.gameState == 1 && state < 50) {
         currentTrack = track;
         if (musicAvailable) {
            Hulk2.soundPlayer.playMusic(track, 1);
         }
      }

      return false;
   }

   /**
    * Clearing currentTrack lets the next playMusic call start the track again.
    */
   static void stopSound() {
      currentTrack = -1;
      Hulk2.soundPlayer.stopAllEffects();
   }

   /**
    * With a buy URL the exit screen offers it as a soft key. The scroll limits are set as on the
    * help pages.
    */
   public static void showExitScreen() {
      if (Engine.buyUrl != null) {
         setState(14, 107, 4, -1);
         setText(Engine.getString(106), Engine.screenWidth - 4, 2);
      } else {
         setState(14, -1, 4, -1);
         setText(Engine.getString(112), Engine.screenWidth - 4, 2);
      }

      scrollPos = headerHeight + 4;
      scrollMax = -(textLines * lineGap) + (Engine.screenHeight - headerHeight - 4);
   }

   /**
    * Enables each locale whose code appears anywhere in the "HO-LangList" property, and
    * cross-matches en-GB and en-US, setting langChanged. Exactly one match returns its index.
    * Otherwise it returns -1, and when nothing matched every language is enabled.
    */
   private static int detectLanguages() {
      int length;
      languageEnabled = new boolean[length = Engine.localeCodes.length];
      languageCount = 0;
      int found = -1;
      String langList;
      if ((langList = Engine.midlet.getAppProperty("HO-LangList")) != null) {
         for(int i = 0; i < length; ++i) {
            if (langList.indexOf(Engine.localeCodes[i]) >= 0) {
               languageEnabled[i] = true;
               found = i;
               ++languageCount;
            } else if (Engine.localeCodes[i].compareTo("en-GB") == 0 && langList.indexOf("en-US") >= 0 || Engine.localeCodes[i].compareTo("en-US") == 0 && langList.indexOf("en-GB") >= 0) {
               langChanged = true;
               languageEnabled[i] = true;
               found = i;
               ++languageCount;
            }
         }
      }

      if (languageCount == 1) {
         return found;
      } else {
         if (languageCount == 0) {
            languageCount = length;

            for(int i = 0; i < length; ++i) {
               languageEnabled[i] = true;
            }
         }

         return -1;
      }
   }

   static {
      // One step list per level index, each ending with the same four image loads. levelNames and
      // menuLevels below are indexed the same way.
      LOAD_STEPS = new byte[][]{{127, 5, 10, 3, 8, 9, 11, 12, 21, 23, 22, 13}, {10, 5, 8, 9, 12, 17, 127, 21, 22, 13}, {10, 5, 127, 3, 8, 9, 11, 12, 14, 15, 18, 19, 21, 23, 22, 13}, {10, 5, 3, 8, 9, 11, 12, 14, 15, 16, 127, 21, 23, 22, 13}, {10, 5, 3, 8, 9, 11, 12, 18, 19, 127, 21, 23, 22, 13}};
      FONT_FILES = new String[]{"/fhuge", "/fsmall", "/flarge"};
      fonts = new BitmapFont[FONT_FILES.length];
      visible = true;
      scrollable = false;
      canScrollUp = false;
      canScrollDown = false;
      levelNames = new String[]{"bottle", "bottle", "campus", "urban", "urban"};
      paused = false;
      menuLevels = new int[]{0, 2, 3};
      languageChosen = false;
      images = new Image[IMAGE_COUNT];
   }
}
