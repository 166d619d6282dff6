/*
 * Runs the whole game as a static state machine: init loads resources, shows the splash images,
 * restores saved data and picks the first screen, then update handles input for the numeric screen
 * held in state and paint draws that screen. Screens change by assigning state; the in-game
 * screens (6, 41, 42, 93, 94, 95) also use the painted flag so game logic and drawing take turns
 * one frame at a time. Saved data lives in the record store "cars2": record 1 holds profile names,
 * local scores and settings, and each profile's progress is in record 2 + profile index. Positions
 * computed by initLayout (packed hit rectangles, menu row, level grid, HUD spots) are shared by
 * paint and update, and relayout rebuilds them when relayoutRequested is set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class CarsGameScreen implements Drawable {
   /**
    * Number of languages read from NUMLANGS; the language entry appears in the options menu only
    * when this is above 1.
    */
   private static int langCount;
   /**
    * Chosen language, saved in record 1; -1 means none chosen yet, and init then opens the
    * language picker (state 97) before anything else.
    */
   private static int languageIndex = -1;
   public static Translations translations;
   public static Sound sound;
   public static int soundMode = 0;
   public static int traceCount;
   public static int bbConst = 0;
   private static boolean spareFlag = false;
   public static int nokia5800 = 0;
   /**
    * Checked at the end of every update; when set, relayout rebuilds the layout for the current
    * screen once and the flag is cleared.
    */
   public static boolean relayoutRequested = false;
   /**
    * Sound names handed to the Sound object; ids passed to playEventSound follow this order, for
    * example clickSound plays 13, which is menu_click_button here, and the results reveal plays
    * 15.
    */
   public static String[] soundNames = new String[]{
      "menu",
      "bonus_pickup",
      "checkpoint",
      "enemy_shoots_ele",
      "enemy_shoots_nails",
      "enemy_shoots_rocket",
      "mater_brake",
      "mater_double_jump",
      "mater_hit_ele",
      "mater_hit_obs",
      "mater_hit_rocket",
      "mater_hook",
      "mater_jump",
      "menu_click_button",
      "swing",
      "ting_summary",
      "boost",
      "boss",
      "ingame1",
      "ingame2",
      "ingame3"
   };
   /**
    * Current screen id that both paint and update switch on; ids without a case draw and handle
    * nothing, and 7 (splash) and 57 (clock image) are used as pure display states during loading.
    */
   public static int state = 0;
   /**
    * Holds the splash image only while one is on screen; each splash block in init clears it again
    * so the image can be collected.
    */
   private static Image splashImage;
   /**
    * Handshake for in-game states: paint draws only while this is false and then sets it, and
    * update runs game logic only while it is true and then clears it, so each game step is
    * followed by exactly one drawn frame.
    */
   private static boolean painted;
   /**
    * Name of the active profile; edited on the keyboard screen (state 8), where it is capped at 8
    * characters.
    */
   private static String playerName;
   /**
    * On-screen keyboard geometry from initLayout: cells are square (cellHeight copies cellWidth)
    * and laid out in keyboardCols columns and keyboardRows rows.
    */
   private static int cellWidth;
   private static int cellHeight;
   private static int keyboardCols;
   private static int keyboardRows;
   private static int cursorCol;
   private static int cursorRow;
   /**
    * Highest valid column in the last keyboard row, since the character count need not fill that
    * row; cursor moves and touches are clamped to it.
    */
   private static int lastRowMaxCol;
   /**
    * Keyboard character set while the name screen is open, null otherwise; its final character
    * acts as delete instead of being typed.
    */
   private static String keyboardChars;
   private static int splashColor;
   /**
    * Screen to return to when the pause screen (state 9) is dismissed.
    */
   private static int pausedState;
   /**
    * Text of each results row; computeResults fills six values, while the row-by-row reveal goes
    * up to resultRowCount.
    */
   private static String[] resultValues;
   /**
    * First results row drawn during the reveal; scrollResults raises it so the newest row stays on
    * screen.
    */
   private static int resultFirstRow;
   private static int resultRowCount;
   /**
    * Highest completed level of the active profile; levels up to maxLevel + 1 can be started and
    * only levels up to maxLevel count in totalScore.
    */
   private static int maxLevel;
   /**
    * Level end signal: 0 while playing, 1 when completed (leads to results), 2 when the next part
    * of the level must be loaded; acted on once transitionTimer reaches 0.
    */
   public static byte levelOutcome;
   /**
    * Sprite whose role depends on the screen: a HUD effect during play, the reveal animation on
    * the results screen, and the full-screen picture in state 44.
    */
   public static Sprite resultSprite;
   public static int sideMargin;
   public static int contentWidth;
   private static int softKeySize;
   private static int scoreX;
   private static int scoreY;
   private static int timerTextY;
   private static int timerX;
   private static int timerY;
   private static int enemyIconX;
   private static int enemyTextX;
   private static int nameTop;
   private static int keyboardX;
   private static int keyboardY;
   /**
    * Incremented once per update; used for key-repeat timing and for the blinking name cursor.
    */
   public static int frameCount;
   /**
    * Packed rectangles filled by initLayout through storeRect and read through loadRect and
    * hitTest; 0 and 1 are the soft-key corners, 2 the keyboard, 3 to 13 touch zones for play, and
    * 14 to 18 the main menu buttons.
    */
   private static long[] rectCache;
   private static int arrowSize;
   private static int listLeft;
   private static int listRight;
   private static int listTop;
   private static int listHeight;
   /**
    * Output of loadRect as x, y, width, height; shared, so read it right after the call before
    * another loadRect overwrites it.
    */
   public static int[] rectBuffer = new int[4];
   /**
    * Game updates run in state 6 during the level; computeResults divides it by 25 to get seconds
    * played.
    */
   private static int playTicks;
   public static int goldTotal;
   public static int crystalTotal;
   public static int enemyTotal;
   public static int goldCollected;
   public static int enemiesKilled;
   public static int penalties;
   private static int resultRow;
   private static int resultLabelX;
   private static int resultValueX;
   private static int resultTop;
   private static int resultRowHeight;
   /**
    * Translation keys and icon frames for each results row; rows whose icon frame is 8 also get
    * the star icon chosen by starFrame.
    */
   private static String[] resultKeys;
   private static int[] iconFrames;
   private static int goldBonus;
   private static int enemyBonus;
   private static int timeBonus;
   /**
    * Vertical position of the floating bonus text in state 33; it rises 7 pixels per update until
    * it is no longer above 0.
    */
   private static int bonusY;
   private static String bonusText;
   private static int bonusIcon;
   /**
    * Where back from the local score list (state 15) goes: true returns to the main menu, false to
    * the results list.
    */
   private static boolean scoresFromMenu;
   /**
    * mainMenu and pauseMenu are reused by many screens; paint, update and relayout must agree on
    * which of the two a given state uses.
    */
   public static Menu mainMenu;
   private static Menu pauseMenu;
   /**
    * Result of ScoreTable.submit: element 0 is the new online id, elements 1 to 3 are shown in
    * state 40, and -1000 is shown as "-".
    */
   private static int[] newScores;
   private static int menuTopY;
   private static int currentLevel;
   /**
    * Level end countdown in game updates: -1 means idle, levelComplete sets 60, and the outcome is
    * acted on when it reaches 0.
    */
   private static int transitionTimer;
   /**
    * Seven touch-zone highlight flags; while touchButtonsShown is set, each true entry i draws a
    * frame around packed rectangle i + 3.
    */
   public static boolean[] touchButtons = new boolean[7];
   /**
    * Best score for each of the 28 levels, indexed by level - 1; saved as shorts in the profile
    * record.
    */
   private static int[] levelScores = new int[28];
   public static int viewWidth;
   public static int viewHeight;
   /**
    * Profiles are capped at 5 by the add checks; profileIndex selects both the name in
    * profileNames and the progress record 2 + profileIndex.
    */
   private static int profileCount;
   private static String[] profileNames;
   private static int profileIndex;
   /**
    * False until a name has been confirmed; the first Play then opens the keyboard instead of the
    * level grid.
    */
   private static boolean nameEntered;
   /**
    * Id returned by the score server on submit, kept per profile and sent back on later submits
    * and global fetches.
    */
   private static int onlineId;
   /**
    * Touch-to-key mapping in state 6 runs only while this is true; resetRun turns it on for each
    * level.
    */
   private static boolean inputEnabled;
   /**
    * Touch device mode from the STYLUS setting: enables touch zones, vibration on taps, the touch
    * frames and delete icons, and hides the key selector on menus.
    */
   private static boolean stylus;
   private static int healthBarX;
   private static int healthClipX;
   private static int healthWidth;
   public static GameObject player;
   public static int timeLeft;
   public static int pageArrowWidth;
   private static int softKeyHeight;
   private static int leftButtonX;
   private static int rightButtonX;
   private static int buttonY;
   private static int tileSize;
   private static int padding;
   private static int panelX;
   private static int panelY;
   private static int panelWidth;
   private static int panelHeight;
   /**
    * Low memory mode from LOW_MEM: sprite sheets are unloaded between screens and several screens
    * draw a gradient instead of the backdrop.
    */
   private static boolean lowMem;
   private static BitmapFont font;
   private static BitmapFont selectedFont;
   private static BitmapFont hudFont;
   public static BitmapFont textFont;
   /**
    * Menu row height, one and a half font heights; panel heights are built from multiples of it.
    */
   public static int menuRowH;
   private static int resultVisibleRows;
   /**
    * False while results are revealed row by row, true once the scrollable results list from
    * showResultMenu is shown.
    */
   private static boolean resultsDone;
   private static int resultIconWidth;
   /**
    * Set before opening the keyboard to add a new profile; when clear, confirming the keyboard
    * renames the active profile instead.
    */
   private static boolean addingProfile;
   public static GameObject boss;
   private static Sprite selectorSprite;
   private static int menuIndex;
   private static boolean vibraAvailable;
   private static boolean soundAvailable;
   private static int vibraDuration;
   /**
    * Number of frames the mainMenu text stays drawn over the game; paint decrements it once per
    * frame.
    */
   public static int messageTimer;
   public static int messageY;
   /**
    * Set by resetRun for play; back only opens the pause menu while it is true.
    */
   private static boolean showBanner;
   private static boolean landscape;
   private static int profileIconX;
   private static int profileIconW;
   private static int deleteIndex;
   private static int helpIconW;
   /**
    * ONLINE setting; when nonzero the score list offers the online menu (send and global scores).
    */
   private static byte onlineMode;
   public static GameObject checkpoint;
   public static Sprite shieldSprite;
   public static Sprite fireSprite;
   public static boolean touchButtonsShown;
   public static GameObject ropeAnchor;
   public static Sprite burnSprite;
   public static byte playerFlagA;
   public static byte playerFlagB;
   public static byte airJump;
   /**
    * When true, respawn restores the objects, camera limits and counters saved at the last
    * checkpoint before placing the player there.
    */
   public static boolean restoreCheckpoint = true;
   /**
    * Counters saved at the checkpoint and copied back into goldCollected, enemiesKilled and
    * levelScore on respawn.
    */
   public static int checkpointGold;
   public static int checkpointKills;
   public static int checkpointScore;
   public static Sprite checkpointIcon;
   private static Sprite frameTileSprite;
   private static Sprite frameTopRight;
   private static Sprite frameBottomRight;
   private static Sprite frameBottomLeft;
   private static Sprite frameTopLeft;
   private static int frameTileSize;
   /**
    * Camera limits, collision offset and camera regions saved at the checkpoint, put back by
    * respawn.
    */
   public static int savedLeftBound;
   public static int savedRightBound;
   public static int savedCollisionOffset;
   public static int[] savedRegions;
   /**
    * Timer value saved at the checkpoint; each respawn takes 50 frames off it, keeping at least 1.
    */
   public static int checkpointTime;
   private static Sprite backdropSprite;
   private static int menuCount = 5;
   private static int rowSpacing;
   private static int menuX;
   private static int menuY;
   /**
    * Per-button vertical offset of the main menu row: resetMenuLayout pushes the buttons below the
    * screen, and halveMenuRow halves each offset on every paint so they slide up into place.
    */
   private static int[] menuOffsets = new int[5];
   /**
    * Level grid geometry: gridCols by gridRows cells per page, pageCount pages covering 28 levels,
    * and lastPageCol/lastPageRow giving the last filled cell on the final page.
    */
   private static int gridCols;
   private static int gridRows;
   private static int pageCount;
   private static int gridOriginX;
   private static int gridOriginY;
   private static int cellSize;
   private static int pageIndex;
   private static int lastPageCol;
   private static int lastPageRow;
   /**
    * Touch drag on the level grid: dragStartX of -1 means no drag in progress; dragOffset shifts
    * the drawn page while dragging.
    */
   private static int dragStartX;
   private static int dragStartY;
   private static int dragOffset;
   private static boolean dragging;
   private static int starFrame;
   public static GameObject grabbed;
   public static int levelScore;
   public static Sprite penaltyIcon;
   public static boolean showEnemyCount;
   private static String levelDoneText;
   /**
    * MULTISOUND setting; click sounds, the results tick and level music play only when it is set.
    */
   private static boolean multiSound;
   /**
    * Top of the scrolling credits text; decreases by one pixel per update.
    */
   private static int creditsY;
   /**
    * Help page shown, 0 or 1; the page arrows only move within that range.
    */
   private static int helpPage;
   private static Image clockImage;

   /**
    * Startup sequence run once before the first frame; the three blocking sleeps give each splash
    * image 1.5 seconds and the backdrop 2.5 seconds, and the method ends by choosing state 97, 43
    * or 1.
    */
   public static void init() throws IOException {
      frameCount = 0;
      long startTime = System.currentTimeMillis();

      try {
         DataInputStream in;
         // Shared object data is read first; a read failure is only printed so startup continues.
         ObjectManager.loadCommon(in = new DataInputStream(Main.openResource("/common.dat")));
         in.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      // NUMLANGS defaults to 1; with a single language no picker is needed, so index 0 is fixed
      // here.
      if ((langCount = (translations = new Translations("/translate", true)).getInt("NUMLANGS", 1)) == 1) {
         languageIndex = 0;
      }

      clockImage = loadImage("/clock");
      splashColor = translations.getInt("PROVCOLOR", 0);
      // Each splash block works the same way: switch to state 7, paint synchronously, wait 1.5
      // seconds, then drop the image and return to state 0; a missing image skips that splash.
      if ((splashImage = loadImage("/logo")) != null) {
         state = 7;
         Main.canvas.paintNow();

         try {
            Thread.sleep(1500L);
         } catch (InterruptedException e) {
         }

         splashImage = null;
         state = 0;
      }

      splashColor = 11783143;
      if ((splashImage = loadImage("/pixar")) != null) {
         state = 7;
         Main.canvas.paintNow();

         try {
            Thread.sleep(1500L);
         } catch (InterruptedException e) {
         }

         splashImage = null;
         state = 0;
      }

      // The first sprite sheet loads between splashes so that work overlaps the splash display.
      Sprite.loadSheet("/anims", 0);
      splashColor = 0;
      if ((splashImage = loadImage("/hc")) != null) {
         state = 7;
         Main.canvas.paintNow();

         try {
            Thread.sleep(1500L);
         } catch (InterruptedException e) {
         }

         splashImage = null;
         state = 0;
      }

      // Soft key codes can be overridden per device from the translations, keeping the current
      // codes as defaults.
      Input.keyLeftSoft1 = translations.getInt("KEY_LEFT_SOFT1", Input.keyLeftSoft1);
      Input.keyLeftSoft2 = translations.getInt("KEY_LEFT_SOFT2", Input.keyLeftSoft2);
      Input.keyRightSoft1 = translations.getInt("KEY_RIGHT_SOFT1", Input.keyRightSoft1);
      Input.keyRightSoft2 = translations.getInt("KEY_RIGHT_SOFT2", Input.keyRightSoft2);
      Input.keyMiddleSoft = translations.getInt("KEY_MIDDLE_SOFT", Input.keyMiddleSoft);
      Input.keyC = translations.getInt("KEY_C", Input.keyC);
      onlineMode = (byte)translations.getInt("ONLINE", 0);
      ScoreTable.ycSystem = translations.getInt("YC_SYSTEM", 0);
      playerName = translations.getText("DEFNAME");
      if (translations.getInt("STYLUS", 0) == 1) {
         stylus = true;
      }

      if (translations.getInt("LOW_MEM", 0) == 1) {
         lowMem = true;
      }

      if (translations.getInt("MULTISOUND", 0) == 1) {
         multiSound = true;
      }

      bbConst = translations.getInt("BB_CONST", 0);
      nokia5800 = translations.getInt("NOKIA_5800", 0);
      if (translations.getInt("CHEAT", 0) == 1) {
         Input.cheatMode = true;
      }

      // The score table is reset before records load so defaults exist if loading fails; the Sound
      // object is then built with the sound names and the SMTYPE setting.
      ScoreTable.reset();
      (sound = new Sound(Main.instance, Main.canvas, soundNames, translations.getInt("SMTYPE", 0), false)).setPriorities(translations.getText("SOUND_PRIORITY"));
      Sound.vibraOn = false;
      vibraDuration = translations.getInt("VIBRO_CLICK", 50);

      // On the first run the store is empty, so reading record 1 throws and resetRecords builds a
      // fresh store with one default profile.
      try {
         loadRecords();
         loadProfile();
      } catch (Exception e) {
         resetRecords();
      }

      vibraAvailable = true;
      soundAvailable = true;
      if (translations.getInt("SOUND", 1) == 0) {
         soundAvailable = false;
      }

      // COMMAND_LISTENER set to TRUE makes the canvas register its commands.
      if (translations.getText("COMMAND_LISTENER").equals("TRUE")) {
         Main.canvas.enableCommands();
      }

      // keep the startup screen up for at least 1.5 seconds
      long elapsed;
      if ((elapsed = System.currentTimeMillis() - startTime) < 1500L) {
         try {
            Thread.sleep(1500L - elapsed);
         } catch (InterruptedException e) {
         }
      }

      // The last splash is shown only after the minimum startup time above has passed.
      if ((splashImage = loadImage("/prov")) != null) {
         state = 7;
         Main.canvas.paintNow();

         try {
            Thread.sleep(1500L);
         } catch (InterruptedException e) {
         }

         splashImage = null;
         state = 0;
      }

      // Both branches point all four font fields at one standard font; DFVAL 1 additionally sets
      // BitmapFont.systemFont before the font is created.
      if (translations.getInt("DFVAL", 0) == 1) {
         BitmapFont.systemFont = true;
         font = new BitmapFont("/fontstd_", 0, -1);
         hudFont = font;
         selectedFont = font;
         textFont = font;
      } else {
         selectedFont = font = new BitmapFont("/fontstd_", 0, -1);
         hudFont = textFont = font;
      }

      System.gc();
      // Example: a 12-pixel font gives menu rows 18 pixels high.
      menuRowH = font.height() * 3 / 2;
      mainMenu = new Menu();
      pauseMenu = new Menu();
      // Nineteen slots match rectangle indexes 0 to 18 used by storeRect calls in initLayout.
      rectCache = new long[19];
      selectorSprite = new Sprite(18);
      // The backdrop sheet must be loaded before initLayout, which reads its animation bounds to
      // place the main menu row.
      loadBackdrop();
      initLayout();
      checkpointIcon = new Sprite(19);
      // The touch frame sprites are created only for touch devices and have their animation turned
      // off; paint ticks them by hand while frames are shown.
      if (stylus) {
         frameTileSprite = new Sprite(28);
         frameTopRight = new Sprite(32);
         frameBottomRight = new Sprite(30);
         frameBottomLeft = new Sprite(29);
         frameTopLeft = new Sprite(31);
         frameTileSize = Sprite.frameWidth(28, 0);
         frameTopLeft.animating = false;
         frameBottomLeft.animating = false;
         frameBottomRight.animating = false;
         frameTopRight.animating = false;
         frameTileSprite.animating = false;
      }

      // State 96 shows the animated backdrop alone for 2.5 seconds before the first interactive
      // screen.
      state = 96;
      Main.canvas.paintNow();

      try {
         Thread.sleep(2500L);
      } catch (InterruptedException e) {
      }

      // Sound stays off until the player answers the sound question, or for good when sound is not
      // available.
      Sound.soundOn = false;
      if (languageIndex == -1) {
         setupLanguageMenu();
         state = 97;
      } else if (soundAvailable) {
         // With a language already known, the translations are reloaded in that language before
         // any text is shown.
         translations.current = translations.getText("LANGID" + languageIndex);

         try {
            translations.reload("/translate", true);
         } catch (Exception e) {
         }

         setPanelRect(GameCanvas.screenHeight / 4, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
         setupDialog(mainMenu, translations.getText("SOUNDQ"));
         state = 43;
      } else {
         translations.current = translations.getText("LANGID" + languageIndex);

         try {
            translations.reload("/translate", true);
         } catch (Exception e) {
         }

         state = 1;
      }
   }

   /**
    * Saves records and the active profile, then frees the sound player, ignoring any error from
    * it.
    */
   public static void destroy() {
      saveRecords();

      try {
         sound.release();
      } catch (Exception e) {
      }

      sound = null;
      translations = null;
   }

   /**
    * Draws the screen selected by state; it only reads layout and menus prepared by update and the
    * setup helpers, except the menu slide offsets, touch frame ticks and messageTimer, which it
    * advances.
    */
   public static void paint(Graphics graphics) {
      switch (state) {
         case 1: {
            drawBackdrop(graphics, true);
            // Each paint halves the button offsets, so the main menu row slides up over a few
            // frames after resetMenuLayout.
            halveMenuRow();
            int rowX = menuX;

            for(int i = 0; i < menuCount; ++i) {
               int rowYpos = menuY + menuOffsets[i];
               Sprite.drawFrame(graphics, rowX, rowYpos, 20, i + 21, 0);
               // The selector marks the keyboard-chosen button; touch devices have no selector.
               if (!stylus && menuIndex == i) {
                  selectorSprite.paint(graphics, rowX, rowYpos, 0);
               }

               rowX += rowSpacing;
            }
            break;
         }
         case 2:
            drawBackdrop(graphics, false);
            // Help title with the page number out of 2, matching the two help pages.
            font.drawString(graphics, translate("HELP") + " (" + (helpPage + 1) + "/" + 2 + ")", viewWidth / 2, arrowSize, 17);
            pauseMenu.draw(graphics);
            drawScrollbar(graphics, pauseMenu);
            // Side arrows appear only toward pages that exist.
            if (helpPage > 0) {
               Sprite.drawFrame(graphics, helpIconW / 2, GameCanvas.screenHeight / 2, 20, 13, 0);
            }

            if (helpPage < 1) {
               Sprite.drawFrame(graphics, GameCanvas.screenWidth - helpIconW / 2, GameCanvas.screenHeight / 2, 20, 14, 0);
            }

            Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 19, 0);
            break;
         case 3:
            drawBackdrop(graphics, false);
            mainMenu.draw(graphics);
            Sprite.drawFrame(graphics, 0, GameCanvas.screenHeight, 20, 16, 0);
            Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 17, 0);
            break;
         case 4:
            drawBackdrop(graphics, false);
            pauseMenu.draw(graphics);
            drawScrollbar(graphics, pauseMenu);
            Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 19, 0);
            break;
         case 6:
            // The game frame is drawn once per game update; later paints before the next update
            // draw nothing.
            if (painted) {
               break;
            }

            painted = true;
            drawGame(graphics);
            if (stylus) {
               Sprite.drawFrame(graphics, leftButtonX, buttonY, 21, 14, 2);
               int rightBtnFrame;
               if (player.vars[34] == 1) {
                  rightBtnFrame = 15;
               } else {
                  rightBtnFrame = 21;
               }

               Sprite.drawFrame(graphics, rightButtonX, buttonY, 21, rightBtnFrame, 2);
               boolean[] flags = null;
               if (touchButtonsShown) {
                  flags = touchButtons;
               }

               // Touch frames are drawn only while touchButtonsShown is set, each around the zone
               // rectangle of its flag.
               if (flags != null) {
                  for(int fi = 0; fi < flags.length; ++fi) {
                     if (flags[fi]) {
                        loadRect(fi + 3);
                        drawTouchFrame(graphics, rectBuffer[0], rectBuffer[1], rectBuffer[2], rectBuffer[3] - 1);
                     }
                  }

                  frameTileSprite.tick();
                  frameTopRight.tick();
                  frameBottomRight.tick();
                  frameBottomLeft.tick();
                  frameTopLeft.tick();
               }
            }

            // During play mainMenu holds a message text laid over the game until messageTimer runs
            // out.
            if (messageTimer > 0) {
               mainMenu.draw(graphics);
               --messageTimer;
            }

            if (showBanner) {
               if (stylus) {
                  Sprite.drawFrame(graphics, 0, 0, 21, 16, 2);
               } else {
                  Sprite.drawFrame(graphics, viewWidth, viewHeight, 21, 23, 2);
               }
            }
            break;
         case 7:
            graphics.setColor(splashColor);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Anchor 3 is horizontal plus vertical centre, so the splash image is centred on
            // screen.
            graphics.drawImage(splashImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
            break;
         case 8: {
            drawBackdrop(graphics, false);
            font.drawString(graphics, playerName, GameCanvas.screenWidth >> 1, 0, 17);
            // blinking cursor after the name
            if (frameCount / 8 % 2 != 0) {
               graphics.setColor(14070030);
               // The cursor bar sits right after the centred name: half the name width right of
               // the screen centre, one character wide and 3 pixels tall.
               graphics.fillRect((GameCanvas.screenWidth >> 1) + (font.stringWidth(playerName) >> 1), font.height(), font.stringWidth("A"), 3);
               graphics.setColor(9194244);
               graphics.drawRect((GameCanvas.screenWidth >> 1) + (font.stringWidth(playerName) >> 1), font.height(), font.stringWidth("A"), 3);
            }

            int drawX = keyboardX;
            int lineY = keyboardY;
            int rowIdx = 0;
            nameLoop:
            while(rowIdx < keyboardRows) {
               for(int colIdx = 0; colIdx < keyboardCols; ++colIdx) {
                  // The last row may be shorter, so drawing stops after its last valid column.
                  if (rowIdx == keyboardRows - 1 && colIdx > lastRowMaxCol) {
                     break nameLoop;
                  }

                  // Each character is taken from the flat string at row * keyboardCols + col and
                  // drawn in the middle of its cell.
                  font.drawString(graphics, keyboardChars.substring(rowIdx * keyboardCols + colIdx, rowIdx * keyboardCols + colIdx + 1), drawX + (cellWidth >> 1), lineY + (cellHeight >> 1), 65);
                  if (rowIdx * keyboardCols + colIdx == cursorRow * keyboardCols + cursorCol) {
                     graphics.setColor(16777215);
                     graphics.drawRect(drawX + 1, lineY + 1, cellWidth - 2, cellHeight - 2);
                  }

                  drawX += cellWidth;
               }

               drawX = keyboardX;
               // Rows stop before they would reach the bottom area that holds the soft keys.
               if ((lineY += cellHeight) >= roundDownToCell(GameCanvas.screenHeight) - padding - cellHeight) {
                  break;
               }

               ++rowIdx;
            }

            Sprite.drawFrame(graphics, 0, GameCanvas.screenHeight, 20, 16, 0);
            Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 17, 0);
            break;
         }
         case 9: {
            if (lowMem) {
               drawGradient(graphics);
            } else {
               drawBackdrop(graphics, false);
            }

            int y = viewHeight / 2;
            font.drawString(graphics, translate("PAUSE0"), viewWidth / 2, y, 33);
            int y2 = y + font.height();
            font.drawString(graphics, translate("PAUSE1"), viewWidth / 2, y2, 33);
            Sprite.drawFrame(graphics, 0, GameCanvas.screenHeight, 20, 16, 0);
            break;
         }
         case 10:
            drawBackdrop(graphics, false);
            // Clipping keeps pages between the arrow strips; while dragging, the neighbouring page
            // is drawn one page width beside the current one, for example a dragOffset of -30
            // draws the next page starting gridCols * cellSize - 30 pixels right of the grid
            // origin.
            graphics.setClip(pageArrowWidth, 0, GameCanvas.screenWidth - (pageArrowWidth << 1), GameCanvas.screenHeight);
            drawLevelGrid(graphics, pageIndex, gridOriginX + dragOffset);
            if (dragOffset < 0) {
               drawLevelGrid(graphics, pageIndex + 1, gridOriginX + dragOffset + gridCols * cellSize);
            } else if (dragOffset > 0) {
               drawLevelGrid(graphics, pageIndex - 1, gridOriginX + dragOffset - gridCols * cellSize);
            }

            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (pageIndex > 0) {
               Sprite.drawFrame(graphics, pageArrowWidth / 2, GameCanvas.screenHeight / 2, 20, 13, 0);
            }

            if (pageIndex < pageCount - 1) {
               Sprite.drawFrame(graphics, GameCanvas.screenWidth - pageArrowWidth / 2, GameCanvas.screenHeight / 2, 20, 14, 0);
            }

            Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 19, 0);
            break;
         case 11: {
            if (lowMem) {
               drawGradient(graphics);
               // Low memory mode shows the level number on a gradient instead of the animated
               // backdrop.
               font.drawString(graphics, translate("LEVEL") + " " + currentLevel, viewWidth / 2, viewHeight / 2, 65);
            } else {
               drawBackdrop(graphics, true);
            }

            Sprite.drawFrame(graphics, GameCanvas.screenWidth / 2, menuY, 21, 19, 2);
            int[] frame = ObjectManager.getBox(Sprite.frameBox(21, 19));
            // loading bar, progress runs up to 600
            int barW = Sprite.loadProgress * frame[2] / 600;
            graphics.setClip(GameCanvas.screenWidth / 2 + frame[0], 0, barW, GameCanvas.screenHeight);
            Sprite.drawFrame(graphics, GameCanvas.screenWidth / 2, menuY, 21, 20, 2);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            break;
         }
         case 14:
            drawBackdrop(graphics, false);
            font.drawString(graphics, translate("OPTIONS"), GameCanvas.screenWidth / 2, font.height() / 2, 17);
            drawSelectionBar(graphics, mainMenu);
            mainMenu.draw(graphics);
            Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 19, 0);
            break;
         case 15:
            drawScores(graphics, false);
            if (onlineMode != 0) {
               Sprite.drawFrame(graphics, 0, GameCanvas.screenHeight, 20, 27, 0);
            }

            Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 19, 0);
            break;
         case 16:
            drawScores(graphics, false);
            drawPanel(graphics);
            drawSelectionBar(graphics, mainMenu);
            mainMenu.draw(graphics);
            Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 17, 0);
            break;
         case 17:
            drawScores(graphics, false);
            drawPanel(graphics);
            mainMenu.draw(graphics);
            drawScrollbar(graphics, mainMenu);
            Sprite.drawFrame(graphics, 0, GameCanvas.screenHeight, 20, 16, 0);
            Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 17, 0);
            break;
         case 18:
         case 75:
            drawBackdrop(graphics, false);
            mainMenu.draw(graphics);
            break;
         case 19:
            drawScores(graphics, false);
            drawPanel(graphics);
            mainMenu.draw(graphics);
            Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 17, 0);
            break;
         case 30:
            drawBackdrop(graphics, false);
            drawResultHeader(graphics);
            drawResults(graphics);
            if (resultsDone) {
               Sprite.drawFrame(graphics, softKeySize / 2, GameCanvas.screenHeight - softKeySize / 2, 20, 22, 0);
               Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 20, 0);
            }
            break;
         case 33:
            drawBackdrop(graphics, false);
            drawResultHeader(graphics);
            drawResults(graphics);
            textFont.drawString(graphics, bonusText, resultValueX, bonusY, 24);
            Sprite.drawFrame(graphics, resultValueX + resultIconWidth / 2, bonusY + resultRowHeight / 2, 20, bonusIcon, 0);
            break;
         case 40: {
            drawBackdrop(graphics, false);
            mainMenu.draw(graphics);
            // The three score info lines go one font height below the text laid out in mainMenu.
            int rowTop = mainMenu.y + mainMenu.lineCount * mainMenu.lineHeight + font.height();

            for(int i = 1; i <= 3; ++i) {
               font.drawString(graphics, translate("SCORE_INFO" + i), listLeft, rowTop, 20);
               String valueText;
               if (newScores[i] == -1000) {
                  valueText = "-";
               } else {
                  valueText = "" + newScores[i];
               }

               font.drawString(graphics, valueText, listRight, rowTop, 24);
               rowTop += font.height();
            }

            Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 17, 0);
            break;
         }
         case 41:
         case 93:
            if (painted) {
               break;
            }

            painted = true;
            // Sprite.advancing is off while the paused game is redrawn, so animations behind the
            // dimmer do not move.
            Sprite.advancing = false;
            drawGame(graphics);
            Sprite.advancing = true;
            drawDimmer(graphics);
            drawPanel(graphics);
            font.drawString(graphics, translate("PAUSE_MENU"), viewWidth / 2, withPadding(panelY), 17);
            drawSelectionBar(graphics, pauseMenu);
            pauseMenu.draw(graphics);
            // Up and down arrows appear only when menu content is scrolled away above or remains
            // below the view.
            if (pauseMenu.scrollY > 0) {
               drawIcon(graphics, GameCanvas.screenWidth / 2, pauseMenu.y - arrowSize * 3 / 2, 1);
            }

            if (pauseMenu.scrollY + pauseMenu.viewHeight < pauseMenu.contentHeight) {
               drawIcon(graphics, GameCanvas.screenWidth / 2, pauseMenu.y + pauseMenu.viewHeight + arrowSize / 2, -1);
            }

            if (state == 41) {
               Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 17, 0);
            } else {
               Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 19, 0);
            }
            break;
         case 42:
         case 94:
            if (painted) {
               break;
            }

            painted = true;
            Sprite.advancing = false;
            drawGame(graphics);
            Sprite.advancing = true;
            drawDimmer(graphics);
            drawPanel(graphics);
            pauseMenu.draw(graphics);
            Sprite.drawFrame(graphics, 0, GameCanvas.screenHeight, 20, 16, 0);
            Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 17, 0);
            break;
         case 43:
            drawBackdrop(graphics, false);
            mainMenu.draw(graphics);
            drawScrollbar(graphics, mainMenu);
            Sprite.drawFrame(graphics, 0, GameCanvas.screenHeight, 20, 16, 0);
            Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 17, 0);
            break;
         case 44:
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            resultSprite.paint(graphics, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0);
            break;
         case 46:
            drawBackdrop(graphics, true);
            drawCredits(graphics);
            Sprite.drawFrame(graphics, 0, GameCanvas.screenHeight, 20, 16, 0);
            break;
         case 49:
            drawProfiles(graphics);
            if (mainMenu.scrollY > 0) {
               drawIcon(graphics, GameCanvas.screenWidth / 2, mainMenu.y - arrowSize * 3 / 2, 1);
            }

            if (mainMenu.scrollY + mainMenu.viewHeight < mainMenu.contentHeight) {
               drawIcon(graphics, GameCanvas.screenWidth / 2, mainMenu.y + mainMenu.viewHeight + arrowSize / 2, -1);
            }

            if (stylus) {
               if (profileCount < 5) {
                  Sprite.drawFrame(graphics, 0, GameCanvas.screenHeight, 20, 18, 0);
               }
            } else {
               Sprite.drawFrame(graphics, 0, GameCanvas.screenHeight, 20, 27, 0);
            }

            Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 19, 0);
            break;
         case 50: {
            drawProfiles(graphics);
            // The panel behind the profile sub-menu is four menu rows high and centred vertically.
            int menuH = menuRowH << 2;
            drawGrid(graphics, GameCanvas.screenHeight / 2 - menuH / 2, GameCanvas.screenWidth, menuH);
            drawSelectionBar(graphics, pauseMenu);
            pauseMenu.draw(graphics);
            if (pauseMenu.scrollY > 0) {
               drawIcon(graphics, GameCanvas.screenWidth / 2, pauseMenu.y - arrowSize * 3 / 2, 1);
            }

            if (pauseMenu.scrollY + pauseMenu.viewHeight < pauseMenu.contentHeight) {
               drawIcon(graphics, GameCanvas.screenWidth / 2, pauseMenu.y + pauseMenu.viewHeight + arrowSize / 2, -1);
            }

            Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 17, 0);
            break;
         }
         case 51: {
            drawProfiles(graphics);
            int menuH = menuRowH << 2;
            drawGrid(graphics, GameCanvas.screenHeight / 2 - menuH / 2, GameCanvas.screenWidth, menuH);
            pauseMenu.draw(graphics);
            Sprite.drawFrame(graphics, 0, GameCanvas.screenHeight, 20, 16, 0);
            Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 17, 0);
            break;
         }
         case 57:
            graphics.drawImage(clockImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
            break;
         case 59:
            if (lowMem) {
               drawGradient(graphics);
            } else {
               drawBackdrop(graphics, false);
            }

            font.drawString(graphics, translate("LEVEL") + " " + currentLevel, GameCanvas.screenWidth / 2, arrowSize, 17);
            mainMenu.draw(graphics);
            drawScrollbar(graphics, mainMenu);
            Sprite.drawFrame(graphics, 0, GameCanvas.screenHeight, 20, 16, 0);
            break;
         case 63: {
            drawBackdrop(graphics, true);
            halveMenuRow();
            // The info screen reuses the main menu row positions for buttons 1 to 3; its selector
            // index runs from 1 to 3 as well.
            int x1 = menuX + rowSpacing;
            Sprite.drawFrame(graphics, x1, menuY + menuOffsets[1], 20, 24, 0);
            int x2 = x1 + rowSpacing;
            Sprite.drawFrame(graphics, x2, menuY + menuOffsets[2], 20, 26, 0);
            Sprite.drawFrame(graphics, x2 + rowSpacing + softKeySize / 2, menuY + softKeySize / 2 + menuOffsets[3], 20, 19, 0);
            if (!stylus) {
               selectorSprite.paint(graphics, menuX + menuIndex * rowSpacing, menuY + menuOffsets[menuIndex], 0);
            }
            break;
         }
         case 68:
            drawScores(graphics, true);
            Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 17, 0);
            break;
         case 95:
            if (painted) {
               break;
            }

            painted = true;
            Sprite.advancing = false;
            drawGame(graphics);
            Sprite.advancing = true;
            drawDimmer(graphics);
            drawPanel(graphics);
            pauseMenu.draw(graphics);
            drawScrollbar(graphics, pauseMenu);
            Sprite.drawFrame(graphics, 0, GameCanvas.screenHeight, 20, 16, 0);
            Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 17, 0);
            break;
         case 96:
            drawBackdrop(graphics, true);
            break;
         case 97:
         case 98:
            drawBackdrop(graphics, false);
            pauseMenu.draw(graphics);
            drawSelectionBar(graphics, pauseMenu);
            if (pauseMenu.scrollY > 0) {
               drawIcon(graphics, GameCanvas.screenWidth / 2, pauseMenu.y - arrowSize * 3 / 2, 1);
            }

            if (pauseMenu.scrollY + pauseMenu.viewHeight < pauseMenu.contentHeight) {
               drawIcon(graphics, GameCanvas.screenWidth / 2, pauseMenu.y + pauseMenu.viewHeight + arrowSize / 2, -1);
            }

            if (state == 98) {
               Sprite.drawFrame(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20, 17, 0);
            }
            break;
         default:
            break;
      }

   }

   /**
    * Advances one frame: handles input and transitions for the current state, then applies any
    * pending relayout; states that break out of the labeled block skip the shared language code
    * below the switch.
    */
   public static void update() {
      ++frameCount;
      handled: {
         switch (state) {
            case 1: {
               int keySelected = 0;
               if (!stylus) {
                  // Moves happen only on frames divisible by keyRepeat, so a held key steps once
                  // per repeat period, and the selection wraps at both ends.
                  if (Input.left && frameCount % Drawable.keyRepeat == 0) {
                     if (--menuIndex < 0) {
                        menuIndex = menuCount - 1;
                     }
                  } else if (Input.right && frameCount % Drawable.keyRepeat == 0 && ++menuIndex == menuCount) {
                     menuIndex = 0;
                  }

                  // Clearing keys after a select stops the same press from acting again on the
                  // next screen.
                  if (isSelectPressed()) {
                     Input.clearKeys();
                     keySelected = 1;
                  }
               }

               // Each button fires either from a tap inside its rectangle (14 to 18) or from a
               // select press while it is highlighted.
               if (hitTest(14) || keySelected != 0 && menuIndex == 0) {
                  clickSound();
                  menuIndex = 0;
                  // Without a confirmed name the player types one first; otherwise the level grid
                  // opens on the first level not yet completed.
                  if (!nameEntered) {
                     keyboardChars = translate("ABC");
                     cursorRow = 0;
                     cursorCol = 0;
                     state = 8;
                  } else {
                     showLevelSelect(maxLevel + 1);
                     state = 10;
                  }
               } else if (hitTest(15) || keySelected != 0 && menuIndex == 1) {
                  clickSound();
                  menuIndex = 1;
                  setupList(pauseMenu, listLeft, listTop, listRight - listLeft, listHeight, 10, false, font);
                  scoresFromMenu = true;
                  state = 15;
               } else if (hitTest(16) || keySelected != 0 && menuIndex == 2) {
                  clickSound();
                  menuIndex = 2;
                  setupOptionsMenu();
                  state = 14;
               } else if (hitTest(17) || keySelected != 0 && menuIndex == 3) {
                  clickSound();
                  menuIndex = 3;
                  // The info screen's buttons are numbered 1 to 3, so its selection starts at 1.
                  menuIndex = 1;
                  resetMenuLayout();
                  state = 63;
               } else if (hitTest(18) || keySelected != 0 && menuIndex == 4 || isBackPressed()) {
                  Input.clearKeys();
                  clickSound();
                  menuIndex = 4;
                  mainMenu.setup(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, translate("EXITQ"), 1, font, selectedFont);
                  mainMenu.layout();
                  state = 3;
               }
               break handled;
            }
            case 2:
               pauseMenu.update();
               if (isBackPressed() || hitTest(1)) {
                  Input.clearKeys();
                  clickSound();
                  resetMenuLayout();
                  state = 63;
               } else if ((Input.right || isInRect(viewWidth - helpIconW - arrowSize, 0, helpIconW + arrowSize, viewHeight - softKeyHeight)) && helpPage < 1) {
                  Input.clearKeys();
                  clickSound();
                  ++helpPage;
                  setupHelp();
               } else if ((Input.left || isInRect(0, 0, helpIconW + arrowSize, viewHeight - softKeyHeight)) && helpPage > 0) {
                  Input.clearKeys();
                  clickSound();
                  --helpPage;
                  setupHelp();
               }
               break handled;
            case 3:
               if (isSelectPressed() || hitTest(0)) {
                  Input.clearKeys();
                  clickSound();
                  Main.instance.destroyApp(true);
               } else if (isBackPressed() || hitTest(1)) {
                  Input.clearKeys();
                  clickSound();
                  resetMenuLayout();
                  state = 1;
               }
               break handled;
            case 4:
               pauseMenu.update();
               if (isBackPressed() || hitTest(1)) {
                  Input.clearKeys();
                  clickSound();
                  resetMenuLayout();
                  state = 63;
               }
               break handled;
            case 6:
               if (painted) {
                  painted = false;
                  ++playTicks;
                  if (inputEnabled) {
                     // touchState 1 or 2 means a finger is down and held zones drive the keys; a
                     // release (-1) clears every key once and resets touchState to 0.
                     if (Input.touchState != 1 && Input.touchState != 2) {
                        if (Input.touchState == -1) {
                           Input.clearKeys();
                           Input.touchState = 0;
                        }
                     } else if (Input.isTouching(13)) {
                        // Touch zone 13 is the top corner; isBackPressed reads pauseTouched, so
                        // touching it pauses the game.
                        Input.pauseTouched = true;
                     } else {
                        Input.pauseTouched = false;
                        // In player states other than 3, 4, 26 and 27 the fixed zones drive the
                        // keys; each key vibrates only on the frame it goes from released to
                        // pressed.
                        if (player.state != 3 && player.state != 4 && player.state != 26 && player.state != 27) {
                           if (Input.isTouching(5)) {
                              if (!Input.left) {
                                 vibrate();
                              }

                              Input.left = true;
                           } else {
                              Input.left = false;
                           }

                           if (Input.isTouching(6)) {
                              if (!Input.right) {
                                 vibrate();
                              }

                              Input.right = true;
                           } else {
                              Input.right = false;
                           }

                           if (!Input.isTouching(3) && !Input.isTouching(10)) {
                              Input.up = false;
                           } else {
                              if (!Input.up) {
                                 vibrate();
                              }

                              Input.up = true;
                           }

                           if (!Input.isTouching(4) && !Input.isTouching(11)) {
                              Input.down = false;
                           } else {
                              if (!Input.down) {
                                 vibrate();
                              }

                              Input.down = true;
                           }

                           if (Input.isTouching(7)) {
                              if (!Input.keyA) {
                                 vibrate();
                              }

                              Input.keyA = true;
                           } else {
                              Input.keyA = false;
                           }

                           if (Input.isTouching(8)) {
                              if (!Input.keyB) {
                                 vibrate();
                              }

                              Input.keyB = true;
                           } else {
                              Input.keyB = false;
                           }

                           if (!Input.isTouching(9) && !Input.isTouching(12)) {
                              Input.fire = false;
                           } else {
                              if (!Input.fire) {
                                 vibrate();
                              }

                              Input.fire = true;
                           }
                        } else {
                           // In player states 3 and 4 touches are read relative to the player:
                           // left or right of the player's screen position steers, and only
                           // touches outside the bottom strip (state 3) or top strip (state 4)
                           // steer at all.
                           if (player.state == 3 && Input.touchY < GameCanvas.screenHeight - softKeySize || player.state == 4 && Input.touchY > softKeySize) {
                              if (Input.touchState == 1 && Input.touchX < player.x - Camera.x) {
                                 if (!Input.left) {
                                    vibrate();
                                 }

                                 Input.left = true;
                              } else {
                                 Input.left = false;
                              }

                              if (Input.touchState == 1 && Input.touchX >= player.x - Camera.x) {
                                 if (!Input.right) {
                                    vibrate();
                                 }

                                 Input.right = true;
                              } else {
                                 Input.right = false;
                              }
                           }

                           // The strip along the bottom edge maps to down in state 3 and the strip
                           // along the top edge maps to up in state 4.
                           if (player.state == 3) {
                              if (Input.touchY >= GameCanvas.screenHeight - softKeySize) {
                                 if (!Input.down) {
                                    vibrate();
                                 }

                                 Input.down = true;
                              } else {
                                 Input.down = false;
                              }
                           } else if (player.state == 4) {
                              if (Input.touchY <= softKeySize) {
                                 if (!Input.up) {
                                    vibrate();
                                 }

                                 Input.up = true;
                              } else {
                                 Input.up = false;
                              }
                           }
                        }
                     }
                  }

                  // The game world steps after the touch mapping so this frame's keys are used.
                  ObjectManager.update();
                  // Back pauses only while the banner is up, i.e. during normal play.
                  if (isBackPressed() && showBanner) {
                     Input.clearKeys();
                     Input.touchState = 0;
                     stopSound();
                     setupPauseMenu();
                     state = 41;
                  }

                  if (transitionTimer > 0) {
                     --transitionTimer;
                  }

                  // Once the countdown reaches 0, outcome 1 computes the results and outcome 2
                  // loads the next part of the level; state 57 is set during that load so any
                  // paint meanwhile shows the clock.
                  if (transitionTimer == 0) {
                     resultsDone = false;
                     stopSound();
                     playEventSound(0, -1);
                     if (levelOutcome == 1) {
                        computeResults();
                        state = 30;
                     } else if (levelOutcome != -1 && levelOutcome == 2) {
                        state = 57;
                        loadLevelData();
                        state = 6;
                     }
                  }
               }
               break handled;
            case 8:
               // Right moves one cell and wraps; for example 26 characters in 7 columns give 4
               // rows with lastRowMaxCol 4, so moving right from row 3 column 4 returns to row 0
               // column 0.
               if (Input.right && frameCount % Drawable.keyRepeat == 0) {
                  ++cursorCol;
                  if (cursorRow == keyboardRows - 1) {
                     if (cursorCol > lastRowMaxCol) {
                        cursorRow = 0;
                        cursorCol = 0;
                     }
                     break handled;
                  }

                  if (cursorCol > keyboardCols - 1) {
                     cursorCol = 0;
                     ++cursorRow;
                  }
                  break handled;
               }

               // Left from the first cell wraps to the last valid cell of the last row.
               if (Input.left && frameCount % Drawable.keyRepeat == 0) {
                  --cursorCol;
                  if (cursorRow == 0) {
                     if (cursorCol < 0) {
                        cursorCol = lastRowMaxCol;
                        cursorRow = keyboardRows - 1;
                     }
                     break handled;
                  }

                  if (cursorCol < 0) {
                     cursorCol = keyboardCols - 1;
                     --cursorRow;
                  }
                  break handled;
               }

               // Up wraps to the last row and clamps the column if that row is shorter.
               if (Input.up && frameCount % Drawable.keyRepeat == 0) {
                  if (--cursorRow < 0) {
                     cursorRow = keyboardRows - 1;
                     if (cursorCol > lastRowMaxCol) {
                        cursorCol = lastRowMaxCol;
                     }
                  }
                  break handled;
               }

               // Down clamps the column when entering a short last row and wraps from below the
               // last row to row 0.
               if (Input.down && frameCount % Drawable.keyRepeat == 0) {
                  if (++cursorRow == keyboardRows - 1) {
                     if (cursorCol > lastRowMaxCol) {
                        cursorCol = lastRowMaxCol;
                     }
                     break handled;
                  }

                  if (cursorRow > keyboardRows - 1) {
                     cursorRow = 0;
                  }
                  break handled;
               }

               // Back or a tap in the bottom right corner cancels below; everything else on this
               // screen is handled inside this block.
               if (!isBackPressed() && !isInRect(viewWidth - softKeySize, viewHeight - softKeySize, softKeySize, softKeySize)) {
                  if (Input.fire) {
                     Input.fire = false;
                     clickSound();
                     int letterIdx;
                     // the last character of the keyboard deletes
                     if ((letterIdx = cursorRow * keyboardCols + cursorCol) < keyboardChars.length() - 1) {
                        if (playerName.length() < 8) {
                           playerName = playerName + keyboardChars.substring(letterIdx, letterIdx + 1);
                        }
                        break handled;
                     }

                     if (playerName.length() > 0) {
                        playerName = playerName.substring(0, playerName.length() - 1);
                     }
                     break handled;
                  }

                  // A left soft key press or a tap in the bottom left corner confirms the name
                  // (handled after this block).
                  if (!Input.leftSoft && !isInRect(0, viewHeight - softKeySize, softKeySize, softKeySize)) {
                     if (hitTest(2)) {
                        clickSound();
                        // A tap only counts when press and release fall in the same cell and
                        // inside the keyboard; for example with keyboardX 10 and cellWidth 20,
                        // touchX 55 is column 2.
                        int colTouch = (Input.touchX - keyboardX) / cellWidth;
                        int rowTouch = (Input.touchY - keyboardY) / cellHeight;
                        int colPress = (Input.pressX - keyboardX) / cellWidth;
                        int rowPress = (Input.pressY - keyboardY) / cellHeight;
                        if (colPress == colTouch && rowPress == rowTouch && (rowTouch != keyboardRows - 1 || colTouch <= lastRowMaxCol)) {
                           cursorCol = colTouch;
                           cursorRow = rowTouch;
                           int letterPos;
                           if ((letterPos = rowTouch * keyboardCols + cursorCol) < keyboardChars.length() - 1) {
                              if (playerName.length() < 8) {
                                 playerName = playerName + keyboardChars.substring(letterPos, letterPos + 1);
                              }
                           } else if (playerName.length() > 0) {
                              playerName = playerName.substring(0, playerName.length() - 1);
                           }
                        }
                     }
                     break handled;
                  }

                  // An empty name falls back to the default; a new profile is added and shown in
                  // the profile list, otherwise the active profile is renamed and the grid opens
                  // at level 1.
                  Input.leftSoft = false;
                  clickSound();
                  if (playerName.length() == 0) {
                     playerName = translate("DEFNAME");
                  }

                  keyboardChars = null;
                  nameEntered = true;
                  if (addingProfile) {
                     addingProfile = false;
                     addProfile(playerName);
                     showProfileMenu();
                     state = 49;
                     break handled;
                  }

                  profileNames[profileIndex] = playerName;
                  showLevelSelect(1);
                  state = 10;
                  break handled;
               }

               // Cancel restores the name of the active profile.
               Input.clearKeys();
               clickSound();
               keyboardChars = null;
               playerName = profileNames[profileIndex];
               if (addingProfile) {
                  showProfileMenu();
                  state = 49;
                  break handled;
               }

               menuIndex = 0;
               resetMenuLayout();
               state = 1;
               break handled;
            case 9:
               if (isSelectPressed() || hitTest(0)) {
                  Input.clearKeys();
                  // Leaving pause returns to the screen saved by pause() and stops the playing
                  // sound.
                  state = pausedState;
                  sound.stop();
               }
               break handled;
            case 10:
               if (!stylus) {
                  // menuIndex is the 1-based level; column and row are its place on the current
                  // page, for example 4 by 3 cells per page and level 15 on page 1 give offset 2,
                  // column 2, row 0.
                  int col = (menuIndex - 1 - pageIndex * gridCols * gridRows) % gridCols;
                  int row = (menuIndex - 1 - pageIndex * gridCols * gridRows) / gridCols;
                  if (Input.left && frameCount % Drawable.keyRepeat == 0) {
                     if (--col < 0) {
                        if (pageIndex > 0) {
                           --pageIndex;
                           col = gridCols - 1;
                        } else {
                           col = 0;
                        }
                     }
                  } else if (Input.right && frameCount % Drawable.keyRepeat == 0) {
                     // Right does not advance past level 28, the last level.
                     if (menuIndex < 28) {
                        ++col;
                     }

                     if (col == gridCols) {
                        if (pageIndex < pageCount - 1) {
                           ++pageIndex;
                           col = 0;
                           // Entering the last page clamps the row to the last filled row.
                           if (pageIndex == pageCount - 1 && row > lastPageRow) {
                              row = lastPageRow;
                           }
                        } else {
                           col = gridCols - 1;
                        }
                     }
                  } else if (Input.up && frameCount % Drawable.keyRepeat == 0) {
                     // Up from the top row wraps to the bottom row, which on the last page depends
                     // on whether the column reaches into the last filled row.
                     if (--row < 0) {
                        if (pageIndex < pageCount - 1) {
                           row = gridRows - 1;
                        } else if (col <= lastPageCol) {
                           row = lastPageRow;
                        } else {
                           row = lastPageRow - 1;
                        }
                     }
                  } else if (Input.down && frameCount % Drawable.keyRepeat == 0) {
                     ++row;
                     if (pageIndex < pageCount - 1) {
                        if (row == gridRows) {
                           row = 0;
                        }
                     } else if (col <= lastPageCol) {
                        if (row > lastPageRow) {
                           row = 0;
                        }
                     } else if (row > lastPageRow - 1) {
                        row = 0;
                     }
                  }

                  // Rebuilds the 1-based level from page, row and column after any move.
                  menuIndex = pageIndex * gridCols * gridRows + row * gridCols + col + 1;
                  if (isSelectPressed()) {
                     Input.clearKeys();
                     startLevel(menuIndex);
                  }
               }

               if (!isBackPressed() && !hitTest(1)) {
                  // A tap in a side strip turns the page and cancels any pending drag.
                  if (isInRect(0, 0, pageArrowWidth, GameCanvas.screenHeight - softKeyHeight)) {
                     dragStartX = -1;
                     clickSound();
                     if (pageIndex > 0) {
                        --pageIndex;
                     }
                     break handled;
                  }

                  if (isInRect(GameCanvas.screenWidth - pageArrowWidth, 0, pageArrowWidth, GameCanvas.screenHeight - softKeyHeight)) {
                     dragStartX = -1;
                     clickSound();
                     if (pageIndex < pageCount - 1) {
                        ++pageIndex;
                     }
                     break handled;
                  }

                  // The grid origin is the centre of the first cell, so half a cell is subtracted
                  // to get the grid's top left corner.
                  int gx = gridOriginX - cellSize / 2;
                  int gy = gridOriginY - cellSize / 2;
                  // A press inside the grid starts tracking a possible tap or swipe.
                  if (Input.touchState == 1) {
                     Input.touchState = 0;
                     if (Input.touchIn(gx, gy, cellSize * gridCols - 1, cellSize * gridRows - 1)) {
                        dragStartX = Input.touchX;
                        dragStartY = Input.touchY;
                        dragging = false;
                     }
                     break handled;
                  }

                  if (Input.touchState == -1 && dragStartX > -1) {
                     Input.touchState = 0;
                     // a short tap picks a level, a longer swipe turns the page
                     if (Math.abs(Input.touchX - dragStartX) <= 7 && Math.abs(Input.touchY - dragStartY) <= 7 && !dragging) {
                        int colTap = (Input.touchX - gx) / cellSize;
                        int rowTap = (Input.touchY - gy) / cellSize;
                        startLevel(rowTap * gridCols + colTap + pageIndex * gridCols * gridRows + 1);
                     } else if (Math.abs(Input.touchX - dragStartX) > cellSize / 2) {
                        if (Input.touchX > dragStartX) {
                           if (pageIndex > 0) {
                              --pageIndex;
                           }
                        } else if (pageIndex < pageCount - 1) {
                           ++pageIndex;
                        }

                        dragOffset = 0;
                     } else {
                        dragOffset = 0;
                     }

                     dragStartX = -1;
                     break handled;
                  }

                  // The page only follows the finger past 7 pixels and only toward a page that
                  // exists.
                  if (Input.touchState == 2 && dragStartX > -1 && (Input.touchX - dragStartX > 7 && pageIndex > 0 || dragStartX - Input.touchX > 7 && pageIndex < pageCount - 1)) {
                     dragOffset = Input.touchX - dragStartX;
                     dragging = true;
                  }
                  break handled;
               }

               Input.clearKeys();
               clickSound();
               menuIndex = 0;
               resetMenuLayout();
               state = 1;
               break handled;
            case 11:
               // Loading happens inside resetRun on this update; progress is then forced to full
               // and the screen painted several times so the full bar shows.
               resetRun();
               Sprite.loadProgress = 600;

               for(int i = 0; i < 10; ++i) {
                  Main.canvas.paintNow();
               }

               // A bit mask picks the levels that show a target text screen (state 59) before play
               // starts.
               if (isBitSet(10487809, currentLevel - 1)) {
                  showTargetScreen();
                  state = 59;
                  break handled;
               }

               playLevelMusic();
               state = 6;
               break handled;
            case 14:
               if (!isBackPressed() && !hitTest(1)) {
                  mainMenu.update();
                  if (mainMenu.clicked > -1) {
                     clickSound();
                     // Menu ids, not row positions, choose the action, since sound and vibration
                     // rows exist only when available.
                     switch(mainMenu.idAt(mainMenu.clicked)) {
                        case 0: {
                           String label;
                           // The assignment flips the setting and tests the new value; turning
                           // sound on starts the menu music and turning it off stops playback.
                           if (Sound.soundOn = !Sound.soundOn) {
                              label = translate("SOUND_ON");
                              playEventSound(0, -1);
                           } else {
                              label = translate("SOUND_OFF");
                              stopSound();
                           }

                           mainMenu.items.setElementAt(label, 0);
                           break;
                        }
                        case 1: {
                           String label;
                           if (Sound.vibraOn = !Sound.vibraOn) {
                              label = translate("VIBRA_ON");
                           } else {
                              label = translate("VIBRA_OFF");
                           }

                           mainMenu.items.setElementAt(label, mainMenu.clicked);
                           break;
                        }
                        case 2:
                           showProfileMenu();
                           state = 49;
                           break;
                        case 3:
                           setupLanguageMenu();
                           pauseMenu.select(languageIndex);
                           state = 98;
                           break;
                        default:
                           break;
                     }
                  }
                  break handled;
               }

               Input.clearKeys();
               clickSound();
               resetMenuLayout();
               state = 1;
               break handled;
            case 15:
               pauseMenu.update();
               // The online menu opens only when online mode is configured.
               if (onlineMode != 0 && (Input.leftSoft || hitTest(0))) {
                  Input.leftSoft = false;
                  clickSound();
                  setupOnlineMenu();
                  state = 16;
                  break handled;
               }

               if (!isBackPressed() && !hitTest(1)) {
                  break handled;
               }

               Input.clearKeys();
               clickSound();
               if (scoresFromMenu) {
                  resetMenuLayout();
                  state = 1;
                  break handled;
               }

               // When the list was opened from the results screen, back returns to the results
               // list.
               showResultMenu();
               break handled;
            case 16:
               if (!isBackPressed() && !hitTest(1)) {
                  mainMenu.update();
                  if (mainMenu.clicked > -1) {
                     clickSound();
                     switch(mainMenu.clicked) {
                        case 0:
                           setPanelRect(GameCanvas.screenHeight / 4, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
                           setupDialog(mainMenu, translate("SENDQ"));
                           state = 17;
                           break;
                        case 1:
                           // Fresh empty global arrays are set up before the sending screen; the
                           // fetch itself runs in state 75 on the next update.
                           ScoreTable.globalNames = new String[10];
                           ScoreTable.globalScores = new int[10];
                           showSending();
                           state = 75;
                           break;
                        default:
                           break;
                     }
                  }
                  break handled;
               }

               Input.clearKeys();
               clickSound();
               state = 15;
               break handled;
            case 17:
               if (!isSelectPressed() && !hitTest(0)) {
                  if (!isBackPressed() && !hitTest(1)) {
                     mainMenu.update();
                     break handled;
                  }

                  Input.clearKeys();
                  clickSound();
                  state = 15;
                  break handled;
               }

               Input.clearKeys();
               clickSound();
               // The sending text is shown first; the blocking submit runs in state 18 on the next
               // update, so this text is painted before it.
               showSending();
               state = 18;
               break handled;
            case 18:
               // A null result means the submit failed and an error dialog is shown.
               if ((newScores = ScoreTable.submit(playerName, totalScore(), onlineId)) == null) {
                  setupDialog(mainMenu, translate("SEND_ERR"));
                  state = 19;
                  break handled;
               }

               onlineId = newScores[0];
               mainMenu.setup(listLeft, padding, listRight - listLeft, panelHeight / 2 - padding, translate("SCORE_INFO"), 1, font, selectedFont);
               state = 40;
               break handled;
            case 19:
            case 40:
               if (!isBackPressed() && !hitTest(1)) {
                  break handled;
               }

               Input.clearKeys();
               clickSound();
               state = 15;
               break handled;
            case 30:
               // During the reveal each row waits for resultSprite to finish; rows 0 to 2 with a
               // nonzero bonus detour through state 33 to float the bonus text first.
               if (!resultsDone) {
                  if (!Input.down && !Input.fire && !Input.leftSoft && Input.touchState != 1) {
                     if (!resultSprite.animating) {
                        if (multiSound) {
                           playEventSound(15, 1);
                        }

                        if (resultRow < resultRowCount) {
                           if (resultRow == 0 && timeBonus > 0) {
                              bonusY = resultTop + resultRow * resultRowHeight;
                              bonusText = "+" + timeBonus;
                              bonusIcon = 8;
                              state = 33;
                           } else if (resultRow == 1 && goldBonus > 0) {
                              bonusY = resultTop + resultRow * resultRowHeight;
                              bonusText = "+" + goldBonus;
                              bonusIcon = 8;
                              state = 33;
                           } else if (resultRow == 2 && enemyBonus > 0) {
                              bonusY = resultTop + resultRow * resultRowHeight;
                              bonusText = "+" + enemyBonus;
                              bonusIcon = 8;
                              state = 33;
                           } else {
                              ++resultRow;
                              scrollResults();
                              resultSprite.reset();
                              resultSprite.oneShot = true;
                           }
                        } else {
                           resultSprite.animating = false;
                           showResultMenu();
                        }
                     }
                     break handled;
                  }

                  // Any of down, fire, left soft key or a new touch skips the reveal straight to
                  // the full results list.
                  Input.leftSoft = false;
                  Input.fire = false;
                  Input.down = false;
                  Input.touchState = 0;
                  vibrate();
                  resultSprite.animating = false;
                  showResultMenu();
                  break handled;
               }

               // After the reveal: the left soft key opens the local scores, back goes on to the
               // next level, or to the final credits after level 28.
               mainMenu.update();
               if (!isBackPressed() && !hitTest(1)) {
                  if (!Input.leftSoft && !hitTest(0)) {
                     break handled;
                  }

                  Input.leftSoft = false;
                  clickSound();
                  setupList(pauseMenu, listLeft, listTop, listRight - listLeft, listHeight, 10, false, font);
                  scoresFromMenu = false;
                  state = 15;
                  break handled;
               }

               Input.clearKeys();
               clickSound();
               resultSprite = null;
               resultValues = null;
               if (currentLevel < 28) {
                  showLevelSelect(currentLevel + 1);
                  state = 10;
                  break handled;
               }

               mainMenu.setup(0, 0, viewWidth, viewHeight, BitmapFont.format(translate("FINAL") + translate("ABOUTTEXT"), new Object[]{Main.version}), 1, font, font);
               creditsY = viewHeight - softKeySize;
               state = 46;
               break handled;
            case 33:
               if (!Input.down && !Input.fire && !Input.leftSoft && Input.touchState != 1) {
                  // The bonus text rises 7 pixels per update; when it reaches the top the next row
                  // starts revealing.
                  if (bonusY > 0) {
                     bonusY -= 7;
                     break handled;
                  }

                  ++resultRow;
                  scrollResults();
                  resultSprite.reset();
                  resultSprite.oneShot = true;
                  state = 30;
                  break handled;
               }

               Input.leftSoft = false;
               Input.fire = false;
               Input.down = false;
               Input.touchState = 0;
               vibrate();
               resultSprite.animating = false;
               showResultMenu();
               playEventSound(0, -1);
               break handled;
            case 41:
               if (painted) {
                  painted = false;
                  if (!isBackPressed() && !hitTest(1)) {
                     pauseMenu.update();
                     if (pauseMenu.clicked > -1) {
                        playEventSound(13, 1);
                        // Pause menu ids: 0 resume, 1 restart (asks first), 2 options, 3 abort
                        // (asks first).
                        switch(pauseMenu.idAt(pauseMenu.clicked)) {
                           case 0:
                              playLevelMusic();
                              state = 6;
                              break;
                           case 1:
                              setPanelRect(GameCanvas.screenHeight / 4, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
                              setupDialog(pauseMenu, translate("RESTARTQ"));
                              state = 94;
                              break;
                           case 2:
                              setupPauseOptions();
                              state = 93;
                              break;
                           case 3:
                              setPanelRect(GameCanvas.screenHeight / 4, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
                              setupDialog(pauseMenu, translate("ABORTQ"));
                              state = 42;
                              break;
                           default:
                              break;
                        }
                     }
                  } else {
                     Input.clearKeys();
                     playEventSound(13, 1);
                     playLevelMusic();
                     state = 6;
                  }
               }
               break handled;
            case 42:
               if (painted) {
                  painted = false;
                  if (!isSelectPressed() && !hitTest(0)) {
                     if (isBackPressed() || hitTest(1)) {
                        Input.clearKeys();
                        playEventSound(13, 1);
                        setupPauseMenu();
                        pauseMenu.select(3);
                        state = 41;
                     }
                  } else {
                     Input.clearKeys();
                     playEventSound(13, 1);
                     // Abort frees the level, reloads the backdrop, and restarts menu music after
                     // stopping the level sound.
                     releaseResources(false);
                     loadBackdrop();
                     sound.stop();

                     try {
                        Thread.sleep(10L);
                     } catch (InterruptedException e) {
                        e.printStackTrace();
                     }

                     playEventSound(0, -1);
                     menuIndex = 0;
                     resetMenuLayout();
                     state = 1;
                  }
               }
               break handled;
            case 43:
               // Answer to the sound question: select turns sound on and starts the menu music,
               // back leaves it off; both go to the main menu.
               if (!isSelectPressed() && !hitTest(0)) {
                  if (!isBackPressed() && !hitTest(1)) {
                     break handled;
                  }

                  Input.clearKeys();
                  Sound.soundOn = false;
                  resetMenuLayout();
                  state = 1;
                  break handled;
               }

               Input.clearKeys();
               Sound.soundOn = true;
               playEventSound(0, -1);
               resetMenuLayout();
               state = 1;
               break handled;
            case 46:
               // The credits scroll up until their full text height has passed above the top.
               if (creditsY > -mainMenu.lineCount * mainMenu.lineHeight) {
                  --creditsY;
               }

               if (!isSelectPressed() && !hitTest(0)) {
                  break handled;
               }

               Input.clearKeys();
               clickSound();
               menuIndex = 0;
               resetMenuLayout();
               state = 1;
               break handled;
            case 49:
               if (!Input.leftSoft && !hitTest(0)) {
                  if (!isBackPressed() && !hitTest(1)) {
                     // On touch devices a tap in the icon column beside the names asks to delete
                     // that row's profile; it works only with more than one profile.
                     if (stylus && profileCount > 1 && isInRect(profileIconX, mainMenu.y, profileIconW, mainMenu.height)) {
                        clickSound();
                        int pickedRow = -1;

                        for(int i = mainMenu.firstVisible(); i < profileCount; ++i) {
                           int rowTop = mainMenu.itemY(i);
                           if (Input.touchY >= rowTop && Input.touchY < rowTop + mainMenu.lineHeight) {
                              pickedRow = i;
                              break;
                           }
                        }

                        if (pickedRow > -1) {
                           deleteIndex = pickedRow;
                           showDeleteConfirm();
                           state = 51;
                        }
                        break handled;
                     }

                     // The scroll arrows respond only while menu.scrollStep is -1.
                     if (isInRect(GameCanvas.screenWidth / 2 - arrowSize, mainMenu.y - arrowSize * 3 / 2, arrowSize << 1, arrowSize) && mainMenu.scrollStep == -1) {
                        mainMenu.scroll(-1);
                        vibrate();
                        clickSound();
                     } else if (isInRect(GameCanvas.screenWidth / 2 - arrowSize, mainMenu.y + mainMenu.viewHeight + arrowSize / 2, arrowSize << 1, arrowSize) && mainMenu.scrollStep == -1) {
                        mainMenu.scroll(1);
                        vibrate();
                        clickSound();
                     }

                     mainMenu.update();
                     // Picking another profile saves the current one first, then loads the chosen
                     // record; a load failure is ignored.
                     if (mainMenu.clicked != -1 && mainMenu.clicked != profileIndex) {
                        vibrate();
                        clickSound();
                        saveProfile();
                        profileIndex = mainMenu.clicked;

                        try {
                           loadProfile();
                        } catch (Exception e) {
                        }
                     }
                     break handled;
                  }

                  Input.clearKeys();
                  clickSound();
                  setupOptionsMenu();
                  mainMenu.select(mainMenu.indexOfId(2));
                  state = 14;
                  break handled;
               }

               Input.leftSoft = false;
               clickSound();
               // On touch devices the left soft key adds a profile directly, up to 5; key devices
               // get a sub-menu with add and delete.
               if (stylus) {
                  if (profileCount < 5) {
                     playerName = translate("DEFNAME");
                     keyboardChars = translate("ABC");
                     cursorRow = 0;
                     cursorCol = 0;
                     addingProfile = true;
                     state = 8;
                  }
                  break handled;
               }

               setupProfileOptions();
               state = 50;
               break handled;
            case 50:
               if (!isBackPressed() && !hitTest(1)) {
                  pauseMenu.update();
                  if (pauseMenu.clicked > -1) {
                     clickSound();
                     switch(pauseMenu.idAt(pauseMenu.clicked)) {
                        case 0:
                           playerName = translate("DEFNAME");
                           keyboardChars = translate("ABC");
                           cursorRow = 0;
                           cursorCol = 0;
                           addingProfile = true;
                           state = 8;
                           break;
                        case 1:
                           // Delete from the sub-menu targets the highlighted profile.
                           deleteIndex = mainMenu.selected;
                           showDeleteConfirm();
                           state = 51;
                           break;
                        default:
                           break;
                     }
                  }
                  break handled;
               }

               Input.clearKeys();
               clickSound();
               state = 49;
               break handled;
            case 51:
               if (!isSelectPressed() && !hitTest(0)) {
                  if (!isBackPressed() && !hitTest(1)) {
                     break handled;
                  }

                  Input.clearKeys();
                  clickSound();
                  showProfileMenu();
                  state = 49;
                  break handled;
               }

               Input.clearKeys();
               clickSound();
               deleteProfile(deleteIndex);
               showProfileMenu();
               state = 49;
               break handled;
            case 59:
               mainMenu.update();
               if (!isSelectPressed() && !hitTest(0)) {
                  break handled;
               }

               Input.clearKeys();
               playEventSound(13, 1);
               playLevelMusic();
               state = 6;
               break handled;
            case 63: {
               int keySelected = 0;
               if (!stylus) {
                  if (Input.left && frameCount % Drawable.keyRepeat == 0) {
                     if (--menuIndex < 1) {
                        menuIndex = 3;
                     }
                  } else if (Input.right && frameCount % Drawable.keyRepeat == 0 && ++menuIndex == 4) {
                     menuIndex = 1;
                  }

                  // The info screen accepts only the left soft key or fire as select.
                  if (Input.leftSoft || Input.fire) {
                     Input.clearKeys();
                     keySelected = 1;
                  }
               }

               if (hitTest(15) || keySelected != 0 && menuIndex == 1) {
                  clickSound();
                  menuIndex = 1;
                  helpPage = 0;
                  setupHelp();
                  state = 2;
               } else if (hitTest(16) || keySelected != 0 && menuIndex == 2) {
                  clickSound();
                  menuIndex = 2;
                  pauseMenu.setup(padding, padding, GameCanvas.screenWidth - (padding << 1), GameCanvas.screenHeight - padding - softKeyHeight, BitmapFont.format(translate("ABOUTTEXT"), new Object[]{Main.version}), 1, font, font);
                  state = 4;
               } else if (hitTest(17) || isBackPressed() || keySelected != 0 && menuIndex == 3) {
                  Input.clearKeys();
                  clickSound();
                  menuIndex = 3;
                  resetMenuLayout();
                  state = 1;
               }
               break handled;
            }
            case 68:
               pauseMenu.update();
               if (!isBackPressed() && !hitTest(1)) {
                  break handled;
               }

               Input.clearKeys();
               clickSound();
               // Leaving the global list discards the fetched names and scores.
               ScoreTable.globalNames = null;
               ScoreTable.globalScores = null;
               state = 15;
               break handled;
            case 75:
               // The fetch returns -1 on failure, which discards the arrays and shows an error
               // dialog.
               if (ScoreTable.fetchGlobal(onlineId) == -1) {
                  ScoreTable.globalNames = null;
                  ScoreTable.globalScores = null;
                  setupDialog(mainMenu, translate("GLOBAL_ERR"));
                  state = 19;
                  break handled;
               }

               state = 68;
               break handled;
            case 93:
               if (painted) {
                  painted = false;
                  if (!isBackPressed() && !hitTest(1)) {
                     pauseMenu.update();
                     if (pauseMenu.clicked > -1) {
                        playEventSound(13, 1);
                        switch(pauseMenu.idAt(pauseMenu.clicked)) {
                           case 0: {
                              String label;
                              if (Sound.soundOn = !Sound.soundOn) {
                                 label = translate("SOUND_ON");
                              } else {
                                 label = translate("SOUND_OFF");
                              }

                              pauseMenu.items.setElementAt(label, 0);
                              break;
                           }
                           case 1: {
                              String label;
                              if (Sound.vibraOn = !Sound.vibraOn) {
                                 label = translate("VIBRA_ON");
                              } else {
                                 label = translate("VIBRA_OFF");
                              }

                              pauseMenu.items.setElementAt(label, pauseMenu.clicked);
                              break;
                           }
                           default:
                              break;
                        }
                     }
                  } else {
                     Input.clearKeys();
                     playEventSound(13, 1);
                     setupPauseMenu();
                     pauseMenu.select(2);
                     state = 41;
                  }
               }
               break handled;
            case 94:
               if (painted) {
                  painted = false;
                  if (!isSelectPressed() && !hitTest(0)) {
                     if (isBackPressed() || hitTest(1)) {
                        Input.clearKeys();
                        playEventSound(13, 1);
                        setupPauseMenu();
                        pauseMenu.select(1);
                        state = 41;
                     }
                  } else {
                     Input.clearKeys();
                     playEventSound(13, 1);
                     // Restart keeps loaded sheets (true) and goes back through the loading state
                     // 11, which reloads the level.
                     releaseResources(true);
                     Sprite.loadProgress = 0;
                     state = 11;
                  }
               }
               break handled;
            case 95:
               if (painted) {
                  painted = false;
                  // Time-up dialog: select restarts the level, back returns to the main menu.
                  if (!isSelectPressed() && !hitTest(0)) {
                     if (!isBackPressed() && !hitTest(1)) {
                        pauseMenu.update();
                     } else {
                        Input.clearKeys();
                        playEventSound(13, 1);
                        releaseResources(false);
                        loadBackdrop();
                        resetMenuLayout();
                        state = 1;
                     }
                  } else {
                     Input.clearKeys();
                     stopSound();
                     releaseResources(true);
                     Sprite.loadProgress = 0;
                     state = 11;
                  }
               }
               break handled;
            // State 97 always falls through to the shared language handling; 98 does so unless
            // back was pressed.
            case 97:
               break;
            case 98:
               if (!isBackPressed() && !hitTest(1)) {
                  break;
               }

               Input.clearKeys();
               clickSound();
               setupOptionsMenu();
               mainMenu.select(mainMenu.indexOfId(3));
               state = 14;
               break handled;
            default:
               break handled;
         }

         // language selection, shared by states 97 and 98
         pauseMenu.update();
         if (pauseMenu.clicked > -1) {
            Input.clearKeys();
            languageIndex = pauseMenu.clicked;
            translations.current = translate("LANGID" + languageIndex);

            try {
               translations.reload("/translate", true);
            } catch (Exception e) {
            }

            if (state == 97) {
               if (!soundAvailable) {
                  state = 1;
               } else {
                  setPanelRect(GameCanvas.screenHeight / 4, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
                  setupDialog(mainMenu, translate("SOUNDQ"));
                  state = 43;
               }
            } else {
               setupOptionsMenu();
               mainMenu.select(mainMenu.indexOfId(3));
               state = 14;
            }
         }
      }

      // consumed is reset at the end of each update.
      Input.consumed = false;
      // Layout changes are applied after the frame's logic, between frames.
      if (relayoutRequested) {
         relayout();
         relayoutRequested = false;
      }

   }

   /**
    * Called when the app is paused: remembers the screen and shows the pause screen, except when
    * already paused, during the network states 18 and 75, or once the app is destroyed.
    */
   public static void pause() {
      if (state != 9 && state != 18 && state != 75 && !Main.destroyed) {
         pausedState = state;
         state = 9;
      }

   }

   /**
    * Tries name.png, then name.jpg, and returns null when neither loads; the splash code relies on
    * null to skip a splash.
    */
   private static Image loadImage(String name) {
      Image image = null;

      try {
         image = Image.createImage(name + ".png");
      } catch (Exception e) {
         try {
            image = Image.createImage(name + ".jpg");
         } catch (Exception e2) {
         }
      }

      return image;
   }

   /**
    * Writes record 1 as a byte profile count, the UTF names, a byte profile index, a UTF name and
    * int score per local score, nameEntered, vibration and an int language index; loadRecords
    * reads the same order, so both must change together.
    */
   private static void saveRecords() {
      try {
         RecordStore store = RecordStore.openRecordStore("cars2", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeByte(profileCount);

         for(int i = 0; i < profileCount; ++i) {
            out.writeUTF(profileNames[i]);
         }

         out.writeByte(profileIndex);

         for(int i = 0; i < ScoreTable.localScores.length; ++i) {
            out.writeUTF(ScoreTable.localNames[i]);
            out.writeInt(ScoreTable.localScores[i]);
         }

         out.writeBoolean(nameEntered);
         out.writeBoolean(Sound.vibraOn);
         out.writeInt(languageIndex);
         out.close();
         byte[] data = bytes.toByteArray();
         // setRecord replaces record 1, which resetRecords creates on first run; any failure is
         // ignored and the profile is still saved below.
         store.setRecord(1, data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) {
      }

      saveProfile();
   }

   /**
    * Draws a scrollbar beside a menu only when its content is taller than its view; the thumb
    * shows position and size proportionally.
    */
   private static void drawScrollbar(Graphics graphics, Menu menu) {
      if (menu.contentHeight <= menu.viewHeight) {
         return;
      }

      int x = menu.x + menu.width;
      int y = menu.y + arrowSize;
      int barW = arrowSize / 2;
      int barH = menu.viewHeight - (arrowSize << 1);
      int total = menu.contentHeight;
      int viewH = menu.viewHeight;
      int scroll = menu.scrollY;
      graphics.setColor(11452877);
      graphics.drawRect(x, y, barW, barH);
      // Example: a 100-pixel bar with content 300, view 100 and scroll 50 puts the thumb 16 pixels
      // down and makes it 33 pixels tall.
      int thumbY = y + barH * scroll / total;
      int thumbH = barH * viewH / total;
      int r = 217;
      int g = 124;
      int b = 124;
      int dr = 0;
      int dg = 0;
      int db = 0;
      // The thumb is shaded column by column from the start colour; with barW 6 each column takes
      // 15 off red and 16 off green and blue.
      if (barW > 1) {
         dr = -75 / (barW - 1);
         db = dg = -83 / (barW - 1);
      }

      for(int k = 0; k < barW - 1; ++k) {
         graphics.setColor(r << 16 | g << 8 | b);
         graphics.drawLine(k + x + 1, thumbY + 1, k + x + 1, thumbY + thumbH);
         r += dr;
         g += dg;
         b += db;
      }

   }

   /**
    * Prepares a new attempt at currentLevel: resets counters and timers, clears all objects, then
    * loads the level file and its sprite sheets; a load error is only printed.
    */
   private static void resetRun() {
      transitionTimer = -1;
      enemyTotal = 0;
      goldTotal = 0;
      penalties = 0;
      enemiesKilled = 0;
      goldCollected = 0;
      levelScore = 0;
      inputEnabled = true;
      showEnemyCount = false;
      messageTimer = 0;
      timeLeft = -1;
      playTicks = 0;
      playerFlagB = 0;
      playerFlagA = 0;
      player = null;
      ObjectManager.reset();

      try {
         String levelPath = "/level" + currentLevel;
         System.out.println("Loading level: " + levelPath);
         DataInputStream stream;
         // The level file starts with a byte count of sprite sheet ids to load, followed by the
         // object data read by loadObjects.
         byte count = (stream = new DataInputStream(Main.openResource(levelPath + ".dat"))).readByte();

         for(int i = 0; i < count; ++i) {
            byte sheetId;
            if (!Sprite.isLoaded(sheetId = stream.readByte())) {
               Sprite.loadSheet("/anims", sheetId);
            }
         }

         if (Sprite.isLoaded(3)) {
            burnSprite = new Sprite(3073);
         }

         loadObjects(stream);
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      System.out.println("gold: " + goldTotal);
      System.out.println("crystal: " + crystalTotal);
      System.out.println("enemies: " + enemyTotal);
      (resultSprite = new Sprite(34)).animating = false;
      // The penalty icon exists only when sheet 5 is loaded; drawGame checks it for null before
      // drawing.
      if (Sprite.isLoaded(5)) {
         (penaltyIcon = new Sprite(0)).animating = false;
         penaltyIcon.oneShot = true;
      }

      checkpointIcon.animating = false;
      checkpointIcon.oneShot = true;
      airJump = 0;
      // A new attempt starts in play with no outcome, so back can pause and the end checks stay
      // idle.
      showBanner = true;
      levelOutcome = 0;
   }

   /**
    * Tests one bit, for example value 5 and bit 2 give true.
    */
   private static boolean isBitSet(int value, int bit) {
      return (value >> bit & 1) == 1;
   }

   /**
    * Draws one game frame: background and tiles, objects by lane with the player among them, then
    * the HUD (health, timer or enemy count, boss bar, score) and on-screen effects.
    */
   private static void drawGame(Graphics graphics) {
      if (Camera.mode == 0) {
         Camera.drawBackground(graphics);
         if (Camera.backgroundId == 5123) {
            Sprite.drawFrame(graphics, -Camera.offsetsX[4], Camera.layerY[2] - Camera.offsetsY[4], 5121, 0, 1);
         }

         Camera.drawLayers(graphics, 2);
         Camera.drawTiles(graphics, 0, 0, Camera.x, Camera.y, viewWidth, viewHeight);
      } else {
         Camera.drawFlat(graphics);
      }

      // In layered mode lanes are drawn 2, then 1, then 0; each lane draws its pass-2 objects, the
      // player if in that lane, then its pass-1 objects, so lane 0 ends on top.
      if (Camera.layerMode == 1) {
         ObjectManager.drawLayer(graphics, 0, (byte)2);
         player.paint(graphics);
      } else {
         ObjectManager.drawLayer(graphics, 2, (byte)2);
         if (player.lane == 2) {
            player.paint(graphics);
         }

         ObjectManager.drawLayer(graphics, 2, (byte)1);
         ObjectManager.drawLayer(graphics, 1, (byte)2);
         if (player.lane == 1) {
            player.paint(graphics);
         }

         ObjectManager.drawLayer(graphics, 1, (byte)1);
         ObjectManager.drawLayer(graphics, 0, (byte)2);
         if (player.lane == 0) {
            player.paint(graphics);
         }
      }

      ObjectManager.drawLayer(graphics, 0, (byte)1);
      if (player != null) {
         Sprite.drawFrame(graphics, healthBarX, 0, 21, 12, 2);
         // Health 40 fills the bar; for example health 20 clips it to half its width.
         int barW = player.health * healthWidth / 40;
         graphics.setClip(healthClipX, 0, barW, GameCanvas.screenHeight);
         Sprite.drawFrame(graphics, healthBarX, 0, 21, 13, 2);
         graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }

      if (timeLeft >= 0) {
         Sprite.drawFrame(graphics, timerX, timerY, 21, 18, 2);
         // the timer counts frames at 25 per second
         int seconds = timeLeft / 25;
         int minutes = seconds / 60;
         int remSeconds = seconds % 60;
         String timeStr = "" + minutes + ":";
         if (remSeconds < 10) {
            timeStr = timeStr + "0";
         }

         // Example: timeLeft 1875 is 75 seconds and shows as "1:15".
         String timeText = timeStr + remSeconds;
         hudFont.drawString(graphics, timeText, timerX, timerTextY, 65);
      } else if (showEnemyCount) {
         Sprite.drawFrame(graphics, timerX, timerY, 21, 18, 2);
         Sprite.drawFrame(graphics, enemyIconX, timerTextY, 20, 6, 0);
         hudFont.drawString(graphics, enemiesKilled + "/" + enemyTotal, enemyTextX, timerTextY, 65);
      }

      if (boss != null && boss.onScreen) {
         int bossW = boss.getBoundWidth();
         // A boss at health 400 fills its 3-pixel bar; for example health 100 draws a quarter of
         // it green over the red.
         int barW = boss.health * bossW / 400;
         graphics.setColor(16711680);
         graphics.fillRect(boss.getBoundLeft() - Camera.x, boss.getBoundTop() - Camera.y - boss.getBoundHeight(), bossW, 3);
         graphics.setColor(65280);
         graphics.fillRect(boss.getBoundLeft() - Camera.x, boss.getBoundTop() - Camera.y - boss.getBoundHeight(), barW, 3);
      }

      Sprite.drawFrame(graphics, GameCanvas.screenWidth, 0, 21, 17, 2);
      if (resultSprite.animating) {
         resultSprite.paint(graphics, GameCanvas.screenWidth, 0, 0);
      }

      hudFont.drawString(graphics, "" + levelScore, scoreX, scoreY, 65);
      if (penaltyIcon != null && penaltyIcon.animating) {
         penaltyIcon.paint(graphics, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0);
      }

      // The hook jump hint appears only for one player and rope state combination read from their
      // vars.
      if (player.vars[23] == 4 && player.state == 16 && ropeAnchor.vars[1] == 0) {
         textFont.drawString(graphics, translations.getText("HOOKJUMP"), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 4, 17);
      }

      if (state == 6 && checkpointIcon.animating) {
         checkpointIcon.paint(graphics, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0);
      }

   }

   /**
    * Computes every screen-size dependent position: keyboard grid, list and results areas, touch
    * zones, HUD spots, the main menu row and the level grid; it needs the fonts, the translations
    * and sheets 20 and 21 loaded.
    */
   private static void initLayout() {
      if (GameCanvas.screenWidth >= GameCanvas.screenHeight) {
         landscape = true;
      } else {
         landscape = false;
      }

      viewWidth = GameCanvas.screenWidth;
      viewHeight = GameCanvas.screenHeight;
      arrowSize = Sprite.frameHeight(20, 0);
      pageArrowWidth = Sprite.frameWidth(20, 16);
      softKeyHeight = Sprite.frameHeight(20, 16);
      padding = (tileSize = Sprite.frameWidth(21, 4)) / 3;
      softKeySize = Sprite.frameWidth(20, 16);
      helpIconW = Sprite.frameWidth(20, 13);
      sideMargin = viewWidth / 25;
      contentWidth = viewWidth - (sideMargin << 1);
      keyboardX = padding;
      keyboardChars = translations.getText("ABC");
      int charW = font.stringWidth("W");
      cellWidth = font.stringWidth("W") * 3;
      int areaW = GameCanvas.screenWidth;
      int areaH = GameCanvas.screenHeight - font.height() * 250 / 100 - softKeySize;

      // shrink the keyboard cells until all characters fit
      while(cellWidth > charW && areaW / cellWidth * (areaH / cellWidth) < keyboardChars.length()) {
         --cellWidth;
      }

      cellHeight = cellWidth;
      keyboardCols = (GameCanvas.screenWidth - (keyboardX << 1)) / cellWidth;
      keyboardX = GameCanvas.screenWidth / 2 - keyboardCols * cellWidth / 2;
      // Fewer characters than columns gives one row; otherwise rows are rounded up and
      // lastRowMaxCol holds the last row's remainder.
      if (keyboardChars.length() < keyboardCols) {
         keyboardCols = keyboardChars.length();
         keyboardRows = 1;
         lastRowMaxCol = keyboardCols - 1;
      } else {
         keyboardRows = keyboardChars.length() / keyboardCols;
         if (keyboardChars.length() % keyboardCols > 0) {
            ++keyboardRows;
            lastRowMaxCol = keyboardChars.length() % keyboardCols - 1;
         } else {
            lastRowMaxCol = keyboardCols - 1;
         }
      }

      // The character set is only needed for measuring here; it is loaded again when the keyboard
      // opens.
      keyboardChars = null;
      nameTop = 0;
      keyboardY = font.height() + 4;
      int listW;
      listLeft = centerX(listW = snapToTile(GameCanvas.screenWidth)) + padding;
      listRight = centerX(listW) + listW - padding - arrowSize;
      listTop = font.height() + arrowSize;
      listHeight = GameCanvas.screenHeight - listTop - softKeySize - font.height() - arrowSize;
      resultLabelX = resultIconWidth = Sprite.frameWidth(20, 9) + 2;
      resultValueX = listRight;
      resultRowHeight = textFont.height();
      resultTop = padding + textFont.height() + arrowSize;
      // Visible results rows fit between resultTop and the soft key area, snapped down to whole
      // tiles.
      resultVisibleRows = (roundDownToCell(GameCanvas.screenHeight - softKeyHeight) - padding - resultTop) / resultRowHeight;
      storeRect(2, keyboardX, keyboardY, cellWidth * keyboardCols, cellHeight * keyboardRows);
      if ((menuTopY = GameCanvas.screenHeight / 2 - font.height() * 3 / 2) < 0) {
         menuTopY = 0;
      }

      int[] iconFrame;
      int iw = (iconFrame = Sprite.frameRect(21, 14))[2];
      int ih = iconFrame[3];
      // Touch zones use the icon size enlarged by half so buttons are easier to hit.
      int iwScaled = iw * 150 / 100;
      int ihScaled = ih * 150 / 100;
      int[] cornerFrame;
      int cw = (cornerFrame = Sprite.frameRect(21, 16))[2] << 1;
      int ch = cornerFrame[3] << 1;
      int w2 = GameCanvas.screenWidth;
      int h2 = GameCanvas.screenHeight;
      // Zones 3 and 4 split the screen into upper and lower halves between the side buttons; zones
      // given zero size never contain a touch point.
      storeRect(3, iwScaled, 0, w2 - iwScaled, h2 / 2);
      storeRect(10, 0, 0, 0, 0);
      storeRect(5, 0, ch, iwScaled, h2 - ihScaled - ch);
      storeRect(4, iwScaled, h2 / 2, w2 - (iwScaled << 1), h2 / 2);
      storeRect(11, w2 - iwScaled, h2 / 2, iwScaled, h2 / 2 - ihScaled);
      storeRect(7, 0, 0, 0, 0);
      storeRect(8, w2 - iwScaled, h2 - ihScaled, iwScaled, ihScaled);
      storeRect(9, 0, h2 - ihScaled, iwScaled, ihScaled);
      storeRect(12, 0, 0, 0, 0);
      storeRect(6, 0, 0, 0, 0);
      storeRect(13, 0, 0, cw, ch);
      buttonY = h2 - ihScaled / 2;
      leftButtonX = iwScaled / 2;
      rightButtonX = w2 - iwScaled / 2;
      storeRect(0, 0, h2 - ihScaled, iwScaled, ihScaled);
      storeRect(1, w2 - iwScaled, h2 - ihScaled, iwScaled, ihScaled);
      messageY = cornerFrame[2];
      if (stylus) {
         healthBarX = 0;
      } else {
         int[] leftFrame;
         healthBarX = -(leftFrame = Sprite.frameRect(21, 12))[0];
      }

      int[] barFrame = Sprite.frameRect(21, 13);
      healthClipX = healthBarX + barFrame[0];
      healthWidth = barFrame[2];
      int[] scoreFrame;
      scoreX = (scoreFrame = Sprite.frameRect(21, 17))[0] + scoreFrame[2] / 2 + GameCanvas.screenWidth;
      scoreY = scoreFrame[1] + scoreFrame[3] / 2;
      int[] clockFrame = ObjectManager.getBox(Sprite.frameBox(21, 18));
      if (landscape) {
         timerX = viewWidth / 2;
         timerY = 0;
      } else {
         timerX = viewWidth - Sprite.frameWidth(21, 17) / 2;
         timerY = Sprite.frameHeight(21, 18);
      }

      enemyIconX = timerX + clockFrame[0];
      timerTextY = timerY + clockFrame[1];
      enemyTextX = timerX + clockFrame[0] + clockFrame[2];
      profileIconW = Sprite.frameWidth(20, 15);
      int rowSize;
      int rowSpan = (rowSize = Sprite.frameWidth(20, 16)) / 3;
      // The gap between buttons is capped at a third of a button; after adding the button size
      // rowSpacing becomes the centre to centre distance, for example width 240 and 40-pixel
      // buttons give a gap of 8 and rowSpacing 48.
      if ((rowSpacing = GameCanvas.screenWidth / menuCount - rowSize) > rowSpan) {
         rowSpacing = rowSpan;
      }

      int rowsTotal = menuCount * rowSize + (menuCount - 1) * rowSpacing;
      menuX = GameCanvas.screenWidth / 2 - rowsTotal / 2 + rowSize / 2;
      rowSpacing += rowSize;
      // The row sits in the space below the backdrop animation, or against the bottom edge when
      // less than one button height is left.
      if (Sprite.isLoaded(6)) {
         int[] spriteRect = Sprite.animBounds(6146);
         int bottomY = GameCanvas.screenHeight / 2 + spriteRect[1] + spriteRect[3];
         if (GameCanvas.screenHeight - bottomY < rowSize) {
            menuY = GameCanvas.screenHeight - rowSize / 2;
         } else {
            menuY = (GameCanvas.screenHeight - bottomY) / 2 + bottomY;
         }
      } else {
         menuY = GameCanvas.screenHeight - rowSize / 2;
      }

      int rx = menuX;
      int ry = menuY;
      storeRect(14, rx - rowSize / 2, ry - rowSize / 2, rowSize, rowSize);
      int rx2 = rx + rowSpacing;
      storeRect(15, rx2 - rowSize / 2, ry - rowSize / 2, rowSize, rowSize);
      int rx3 = rx2 + rowSpacing;
      storeRect(16, rx3 - rowSize / 2, ry - rowSize / 2, rowSize, rowSize);
      int rx4 = rx3 + rowSpacing;
      storeRect(17, rx4 - rowSize / 2, ry - rowSize / 2, rowSize, rowSize);
      storeRect(18, rx4 + rowSpacing - rowSize / 2, ry - rowSize / 2, rowSize, rowSize);
      int gridW = GameCanvas.screenWidth - (pageArrowWidth << 1);
      int cellTotal = rowSize + rowSpan;
      // A grid cell is a button plus the gap; rows are capped at what 28 levels need.
      gridCols = gridW / cellTotal;
      gridRows = GameCanvas.screenHeight / cellTotal;
      int neededRows = 28 / gridCols;
      if (28 % gridCols != 0) {
         ++neededRows;
      }

      if (neededRows < gridRows) {
         gridRows = neededRows;
      }

      // Example: 4 columns by 3 rows hold 12 levels per page, so 28 levels give 3 pages and 4
      // levels on the last one, which makes lastPageCol 3 and lastPageRow 0.
      int remaining = 28 % (gridCols * gridRows);
      pageCount = 28 / (gridCols * gridRows);
      if (remaining > 0) {
         ++pageCount;
      }

      if (remaining == 0) {
         lastPageCol = gridCols - 1;
         lastPageRow = gridRows - 1;
      } else {
         if ((lastPageCol = remaining % gridCols - 1) < 0) {
            lastPageCol = gridCols - 1;
         }

         lastPageRow = remaining / gridCols;
         if (remaining % gridCols == 0) {
            --lastPageRow;
         }
      }

      // The origin is the centre of the first cell so the grid is centred on screen.
      gridOriginX = GameCanvas.screenWidth / 2 - (cellTotal * gridCols - rowSpan) / 2 + rowSize / 2;
      gridOriginY = GameCanvas.screenHeight / 2 - (cellTotal * gridRows - rowSpan) / 2 + rowSize / 2;
      cellSize = cellTotal;
   }

   // packs a rectangle into one long: x and y offset by 32000, 16 bits each
   private static void storeRect(int index, int x, int y, int w, int h) {
      // x and y must lie between -32000 and 33535 and width and height between 0 and 65535 to
      // survive unpacking.
      rectCache[index] = (long)(x + 32000) << 48 | (long)(y + 32000) << 32 | (long)w << 16 | h;
   }

   /**
    * True when the last touch was pressed and released inside packed rectangle index.
    */
   private static boolean hitTest(int index) {
      loadRect(index);
      return isInRect(rectBuffer[0], rectBuffer[1], rectBuffer[2], rectBuffer[3]);
   }

   // true when a touch was pressed and released inside the rectangle
   private static boolean isInRect(int x, int y, int w, int h) {
      if (Input.touchState == -1 && Input.contains(Input.pressX, Input.pressY, x, y, w, h) && Input.contains(Input.touchX, Input.touchY, x, y, w, h)) {
         // A match consumes the touch and vibrates, so the same release cannot trigger a second
         // control.
         Input.touchState = 0;
         vibrate();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Draws the highlight bar behind a menu's selected row when that row's centre is inside the
    * view: left cap, repeated middle tiles, one last middle tile against the right cap to close
    * any gap, then the cap.
    */
   private static void drawSelectionBar(Graphics graphics, Menu menu) {
      int x = panelX + padding;
      int y;
      if ((y = menu.selectedY() + menu.lineHeight / 2) > menu.y && y < menu.y + menu.viewHeight) {
         int itemW = Sprite.frameWidth(21, 9);
         int right = panelX + panelWidth - padding - itemW;
         Sprite.drawFrame(graphics, x, y, 21, 9, 2);

         for(int i = x + itemW; i < right - tileSize; i += tileSize) {
            Sprite.drawFrame(graphics, i, y, 21, 10, 2);
         }

         Sprite.drawFrame(graphics, right - tileSize, y, 21, 10, 2);
         Sprite.drawFrame(graphics, right, y, 21, 11, 2);
      }

   }

   public static String translate(String key) {
      return translations.getText(key);
   }

   /**
    * Draws the local or global score list with rank, name and score, clipped to the list view and
    * scrolled by pauseMenu; the player's own total is added under the list when not already in it.
    */
   private static void drawScores(Graphics graphics, boolean global) {
      int ownScore = totalScore();
      String[] names;
      int[] scores;
      String ownName;
      if (global) {
         names = ScoreTable.globalNames;
         scores = ScoreTable.globalScores;
         ownName = playerName;
      } else {
         names = ScoreTable.localNames;
         scores = ScoreTable.localScores;
         ownName = playerName;
      }

      drawBackdrop(graphics, false);
      String title;
      if (global) {
         title = translations.getText("GLOBAL_SCORES");
      } else {
         title = translations.getText("LOCAL_SCORES");
      }

      font.drawString(graphics, title, GameCanvas.screenWidth / 2, listTop - font.height() - arrowSize, 17);
      graphics.setClip(pauseMenu.x, pauseMenu.y, pauseMenu.width, pauseMenu.viewHeight);
      int rowIdx = pauseMenu.firstVisible();
      int rowPos = pauseMenu.itemY(rowIdx);
      int numW = font.stringWidth("00.");

      // The loop draws at least one row and then continues until the next row would start below
      // the view.
      do {
         font.drawString(graphics, "" + (rowIdx + 1) + ".", listLeft, rowPos, 20);
         font.drawString(graphics, names[rowIdx], listLeft + numW, rowPos, 20);
         font.drawString(graphics, "" + scores[rowIdx], listRight, rowPos, 24);
         ++rowIdx;
      } while((rowPos += pauseMenu.lineHeight) < pauseMenu.y + pauseMenu.viewHeight);

      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      drawScrollbar(graphics, pauseMenu);
      if (!ScoreTable.isListed(ownName, ownScore, global)) {
         int lineY = listTop + listHeight;
         graphics.setColor(10857133);
         graphics.drawLine(pauseMenu.x, lineY, pauseMenu.x + pauseMenu.width, lineY);
         font.drawString(graphics, ownName, listLeft, lineY, 20);
         font.drawString(graphics, "" + ownScore, listRight, lineY, 24);
      }

   }

   /**
    * Reverses storeRect; for example a stored x field of 31990 comes back as -10.
    */
   public static void loadRect(int index) {
      long packed = rectCache[index];
      rectBuffer[0] = (int)(packed >> 48) - 32000;
      rectBuffer[1] = (int)(packed >> 32 & 65535L) - 32000;
      rectBuffer[2] = (int)(packed >> 16 & 65535L);
      rectBuffer[3] = (int)(packed & 65535L);
   }

   /**
    * Draws a sheet 20 icon chosen by dir; 1 is used above a menu, -1 below it and 2 as the active
    * profile marker.
    */
   private static void drawIcon(Graphics graphics, int x, int y, int dir) {
      if (dir == 1) {
         Sprite.drawFrame(graphics, x, y, 20, 0, 0);
      } else if (dir == -1) {
         Sprite.drawFrame(graphics, x, y, 20, 1, 0);
      } else if (dir == -2) {
         Sprite.drawFrame(graphics, x, y, 20, 2, 0);
      } else {
         Sprite.drawFrame(graphics, x, y, 20, 3, 0);
      }

   }

   /**
    * During the reveal, rows from resultFirstRow up to resultRow are drawn in full and the current
    * row shows its label with either the animation or its value; afterwards the rows are drawn
    * through mainMenu's scroll positions.
    */
   private static void drawResults(Graphics graphics) {
      if (!resultsDone) {
         int rowYpos = resultTop;

         for(int i = resultFirstRow; i < resultRow; ++i) {
            textFont.drawString(graphics, translations.getText(resultKeys[i]), resultLabelX, rowYpos, 20);
            Sprite.drawFrame(graphics, resultLabelX - resultIconWidth / 2, rowYpos + resultRowHeight / 2, 20, iconFrames[i], 0);
            textFont.drawString(graphics, resultValues[i], resultValueX, rowYpos, 24);
            if (iconFrames[i] == 8) {
               Sprite.drawFrame(graphics, resultValueX - textFont.stringWidth(resultValues[i]) - arrowSize, rowYpos + resultRowHeight / 2, 20, starFrame, 0);
            }

            rowYpos += resultRowHeight;
         }

         textFont.drawString(graphics, translations.getText(resultKeys[resultRow]), resultLabelX, rowYpos, 20);
         Sprite.drawFrame(graphics, resultLabelX - resultIconWidth / 2, rowYpos + resultRowHeight / 2, 20, iconFrames[resultRow], 0);
         if (!resultSprite.animating) {
            textFont.drawString(graphics, resultValues[resultRow], resultValueX, rowYpos, 24);
            if (iconFrames[resultRow] == 8) {
               Sprite.drawFrame(graphics, resultValueX - textFont.stringWidth(resultValues[resultRow]) - arrowSize, rowYpos + resultRowHeight / 2, 20, starFrame, 0);
            }
         } else {
            resultSprite.paint(graphics, resultValueX, rowYpos, 0);
         }
      } else {
         graphics.setClip(0, mainMenu.y, GameCanvas.screenWidth, mainMenu.viewHeight);
         int rowIdx = mainMenu.firstVisible();
         int rowPos = mainMenu.itemY(rowIdx);

         do {
            textFont.drawString(graphics, translations.getText(resultKeys[rowIdx]), resultLabelX, rowPos, 20);
            textFont.drawString(graphics, "" + resultValues[rowIdx], resultValueX, rowPos, 24);
            Sprite.drawFrame(graphics, resultLabelX - resultIconWidth / 2, rowPos + resultRowHeight / 2, 20, iconFrames[rowIdx], 0);
            if (iconFrames[rowIdx] == 8) {
               Sprite.drawFrame(graphics, resultValueX - textFont.stringWidth(resultValues[rowIdx]) - arrowSize, rowPos + resultRowHeight / 2, 20, starFrame, 0);
            }

            ++rowIdx;
         } while((rowPos += mainMenu.lineHeight) < mainMenu.y + mainMenu.viewHeight);

         graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         drawScrollbar(graphics, mainMenu);
      }

   }

   /**
    * Frees level objects, effect sprites and camera data; with lowMem and keep false all sheets
    * are unloaded too.
    */
   private static void releaseResources(boolean keep) {
      if (lowMem && !keep) {
         Sprite.unloadAll();
      }

      penaltyIcon = null;
      burnSprite = null;
      fireSprite = null;
      shieldSprite = null;
      resultSprite = null;
      Camera.release();
      ropeAnchor = null;
      ObjectManager.clear();
   }

   /**
    * Sums best scores of completed levels 1 to maxLevel only.
    */
   private static int totalScore() {
      int total = 0;

      for(int i = 1; i <= maxLevel; ++i) {
         total += levelScores[i - 1];
      }

      return total;
   }

   /**
    * Reads the active profile's record 2 + profileIndex: a byte maxLevel, 28 shorts of level
    * scores and an int online id; an empty record throws to the caller, and the store is closed
    * either way.
    */
   private static void loadProfile() throws Exception {
      RecordStore store = RecordStore.openRecordStore("cars2", true);
      try {
         byte[] record = store.getRecord(2 + profileIndex);
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(bytes);
         playerName = profileNames[profileIndex];
         maxLevel = in.readByte();

         for(int i = 0; i < 28; ++i) {
            levelScores[i] = in.readShort();
         }

         onlineId = in.readInt();
         in.close();
      } finally {
         store.closeRecordStore();
      }
   }

   /**
    * Writes the same layout loadProfile reads; scores are stored as shorts, so values beyond that
    * range wrap; errors are ignored.
    */
   private static void saveProfile() {
      try {
         RecordStore store = RecordStore.openRecordStore("cars2", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeByte(maxLevel);

         for(int i = 0; i < 28; ++i) {
            out.writeShort(levelScores[i]);
         }

         out.writeInt(onlineId);
         out.close();
         byte[] data = bytes.toByteArray();
         store.setRecord(profileIndex + 2, data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Removes a profile by shifting later records down one slot, emptying the old last slot and
    * compacting the names; for example with 3 profiles deleting index 0 moves records 3 and 4 to 2
    * and 3 and empties 4.
    */
   private static void deleteProfile(int index) {
      try {
         RecordStore store = RecordStore.openRecordStore("cars2", true);

         for(int i = index + 2 + 1; i < profileCount + 2; ++i) {
            byte[] record;
            if ((record = store.getRecord(i)) != null) {
               store.setRecord(i - 1, record, 0, record.length);
            }
         }

         store.setRecord(profileCount + 1, new byte[0], 0, 0);
         store.closeRecordStore();
         String[] names = new String[profileCount - 1];
         System.arraycopy(profileNames, 0, names, 0, index);
         System.arraycopy(profileNames, index + 1, names, index, profileCount - index - 1);
         profileNames = names;
         --profileCount;
         // Deleting the active profile switches to profile 0 and loads it; deleting one before it
         // shifts the active index down.
         if (profileIndex == index) {
            profileIndex = 0;
            loadProfile();
         } else if (profileIndex > index) {
            --profileIndex;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads record 1 in the order saveRecords writes it; an empty or missing record throws, which
    * init answers with resetRecords.
    */
   private static void loadRecords() throws Exception {
      RecordStore store = RecordStore.openRecordStore("cars2", true);
      try {
         byte[] record = store.getRecord(1);
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream in;
         profileNames = new String[profileCount = (in = new DataInputStream(bytes)).readByte()];

         for(int i = 0; i < profileCount; ++i) {
            profileNames[i] = in.readUTF();
         }

         profileIndex = in.readByte();

         for(int i = 0; i < ScoreTable.localScores.length; ++i) {
            ScoreTable.localNames[i] = in.readUTF();
            ScoreTable.localScores[i] = in.readInt();
         }

         nameEntered = in.readBoolean();
         Sound.vibraOn = in.readBoolean();
         languageIndex = in.readInt();
         in.close();
      } finally {
         store.closeRecordStore();
      }
   }

   /**
    * Saves the current profile first, then appends the new name, makes it active and clears
    * progress in memory; its record is written on the next save.
    */
   private static void addProfile(String name) {
      String[] names = new String[profileCount + 1];
      System.arraycopy(profileNames, 0, names, 0, profileCount);
      names[profileCount] = name;
      profileNames = names;
      ++profileCount;
      saveProfile();
      profileIndex = profileCount - 1;
      playerName = name;
      resetProgress(true);
   }

   /**
    * Deletes and rebuilds the store with six empty records (settings plus five profile slots),
    * then sets up a single default profile with no progress.
    */
   private static void resetRecords() {
      try {
         RecordStore.deleteRecordStore("cars2");
      } catch (Exception e) {
      }

      try {
         RecordStore store = RecordStore.openRecordStore("cars2", true);

         for(int i = 0; i < 6; ++i) {
            store.addRecord(null, 0, 0);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      resetProgress(true);
      playerName = (profileNames = new String[1])[0] = translations.getText("DEFNAME");
      profileIndex = 0;
      profileCount = 1;
      ScoreTable.reset();
      nameEntered = false;
   }

   /**
    * Draws the profile list with a marker beside the active profile when it is visible, plus
    * delete icons per row on touch devices with more than one profile.
    */
   private static void drawProfiles(Graphics graphics) {
      drawBackdrop(graphics, false);
      font.drawString(graphics, translations.getText("PROFILES"), GameCanvas.screenWidth / 2, font.height() / 2, 17);
      if (!stylus) {
         drawSelectionBar(graphics, mainMenu);
      }

      mainMenu.draw(graphics);
      if (profileIndex >= mainMenu.firstVisible() && profileIndex < mainMenu.firstVisible() + mainMenu.visibleCount()) {
         int textW = font.stringWidth((String)mainMenu.items.elementAt(profileIndex)) / 2 + arrowSize;
         // The marker row is found from the selected row's position plus the distance in rows to
         // the active profile.
         int markY = mainMenu.selectedY() + (profileIndex - mainMenu.selected) * menuRowH + menuRowH / 2;
         int markX = mainMenu.x + mainMenu.width / 2;
         if (markY >= mainMenu.y && markY < mainMenu.y + mainMenu.height) {
            drawIcon(graphics, markX - textW - arrowSize / 2, markY, 2);
         }
      }

      if (stylus && profileCount > 1) {
         for(int row = mainMenu.firstVisible(); row < mainMenu.lineCount; ++row) {
            int markCenter;
            if ((markCenter = mainMenu.itemY(row) + mainMenu.lineHeight / 2) > mainMenu.y && markCenter < mainMenu.y + mainMenu.height) {
               Sprite.drawFrame(graphics, profileIconX, markCenter, 20, 15, 0);
            }
         }
      }

   }

   private static void resetProgress(boolean keepAll) {
      onlineId = 0;
      maxLevel = 0;

      for(int i = 0; i < 28; ++i) {
         levelScores[i] = 0;
      }

   }

   /**
    * Loads the second part of the level from "/level<n>b.dat"; in low memory mode sheets not
    * listed there are unloaded first, except sheet 0.
    */
   private static void loadLevelData() {
      transitionTimer = -1;
      messageTimer = 0;
      ObjectManager.reset();

      try {
         DataInputStream stream;
         byte count;
         byte[] levelBytes = new byte[count = (stream = new DataInputStream(Main.openResource("/level" + currentLevel + "b.dat"))).readByte()];

         for(int i = 0; i < count; ++i) {
            levelBytes[i] = stream.readByte();
         }

         // on low memory devices drop sheets the next part does not use
         if (lowMem) {
            for(int sheet = 1; sheet < Sprite.sheetCount; ++sheet) {
               if (Sprite.isLoaded(sheet)) {
                  boolean used = false;

                  for(int j = 0; j < count; ++j) {
                     if (levelBytes[j] == sheet) {
                        used = true;
                        break;
                     }
                  }

                  if (!used) {
                     Sprite.unloadSheet(sheet);
                  }
               }
            }
         }

         for(int i = 0; i < count; ++i) {
            byte sheetId;
            if (!Sprite.isLoaded(sheetId = levelBytes[i])) {
               Sprite.loadSheet("/anims", sheetId);
            }
         }

         loadObjects(stream);
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      levelOutcome = 0;
   }

   /**
    * Reads camera data, then a short object count and that many objects; afterwards the camera is
    * initialised for non-zero modes and all touch highlights are cleared.
    */
   private static void loadObjects(DataInputStream stream) throws IOException {
      checkpoint = null;
      Camera.load(stream);
      boss = null;
      short count = stream.readShort();
      System.out.println("numObj: " + count);
      int total = 0;
      int dynamic = 0;

      // Sizes and dynamic object counts are only totalled for the printed diagnostics.
      for(int i = 0; i < count; ++i) {
         GameObject obj;
         (obj = ObjectManager.create()).load(stream);
         if (obj.vars != null) {
            total += obj.vars.length;
         }

         if (obj.dirty) {
            ++dynamic;
         }
      }

      System.out.println("dynamic: " + dynamic);
      System.out.println("static: " + (count - dynamic));
      System.out.println("total data[] size in ints: " + total);
      if (Camera.mode != 0) {
         Camera.init();
      }

      for(int i = 0; i < touchButtons.length; ++i) {
         touchButtons[i] = false;
      }

      touchButtonsShown = false;
   }

   /**
    * Draws a framed panel from nine sheet 21 tiles: corners, edges and a repeated middle; for
    * example width 240 with 24-pixel tiles gives 8 inner columns and 10 tiles in all, starting at
    * x 0.
    */
   private static void drawGrid(Graphics graphics, int y, int width, int height) {
      int cols;
      if ((cols = (width - (tileSize << 1)) / tileSize) < 0) {
         cols = 0;
      }

      int left = GameCanvas.screenWidth / 2 - tileSize - cols * tileSize / 2;
      int rows;
      if ((rows = (height - (tileSize << 1)) / tileSize) < 0) {
         rows = 0;
      }

      int x = left;
      Sprite.drawFrame(graphics, x, y, 21, 0, 2);
      int cx = x + tileSize;

      for(int i = 0; i < cols; ++i) {
         Sprite.drawFrame(graphics, cx, y, 21, 1, 2);
         cx += tileSize;
      }

      Sprite.drawFrame(graphics, cx, y, 21, 2, 2);
      int cy = y + tileSize;

      for(int j = 0; j < rows; ++j) {
         int px = left;
         Sprite.drawFrame(graphics, px, cy, 21, 3, 2);
         int inner = px + tileSize;

         for(int k = 0; k < cols; ++k) {
            Sprite.drawFrame(graphics, inner, cy, 21, 4, 2);
            inner += tileSize;
         }

         Sprite.drawFrame(graphics, inner, cy, 21, 5, 2);
         cy += tileSize;
      }

      int bx = left;
      Sprite.drawFrame(graphics, bx, cy, 21, 6, 2);
      int bx2 = bx + tileSize;

      for(int k = 0; k < cols; ++k) {
         Sprite.drawFrame(graphics, bx2, cy, 21, 7, 2);
         bx2 += tileSize;
      }

      Sprite.drawFrame(graphics, bx2, cy, 21, 8, 2);
   }

   private static void drawPanel(Graphics graphics) {
      drawGrid(graphics, panelY, panelWidth, panelHeight);
   }

   private static int withPadding(int value) {
      return value + padding;
   }

   /**
    * Rounds down to a multiple of tileSize with a minimum of two tiles, for example 250 becomes
    * 240 and 10 becomes 48 with 24-pixel tiles.
    */
   private static int snapToTile(int value) {
      int snapped;
      if ((snapped = value / tileSize * tileSize) <= 0) {
         return tileSize << 1;
      }

      return snapped;
   }

   private static int centerX(int value) {
      return GameCanvas.screenWidth / 2 - value / 2;
   }

   /**
    * Same rounding as snapToTile, used for heights.
    */
   private static int roundDownToCell(int value) {
      int snapped;
      if ((snapped = value / tileSize * tileSize) <= 0) {
         return tileSize << 1;
      }

      return snapped;
   }

   /**
    * Sets the panel used by drawPanel and the dialog helpers: width snapped to tiles and centred,
    * height snapped to tiles.
    */
   private static void setPanelRect(int y, int width, int height) {
      panelX = centerX(panelWidth = snapToTile(width));
      panelY = y;
      panelHeight = roundDownToCell(height);
   }

   /**
    * Lays a text dialog inside the current panel, inset by padding on all sides; setPanelRect must
    * be called first.
    */
   private static void setupDialog(Menu menu, String text) {
      int y = panelY + padding;
      int h = panelHeight - (padding << 1);
      menu.setup(panelX + padding, y, panelWidth - (padding << 1), h, text, 1, font, selectedFont);
      menu.layout();
   }

   /**
    * Clears to black and, when sheet 6 is loaded, draws the still backdrop with its animation on
    * top if requested.
    */
   private static void drawBackdrop(Graphics graphics, boolean animated) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if (Sprite.isLoaded(6)) {
         Sprite.drawFrame(graphics, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 6145, 0, 1);
         if (animated) {
            backdropSprite.paint(graphics, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0);
         }
      }

   }

   /**
    * State 57 is set while the sheet loads so any paint during loading shows the clock; the
    * previous state is restored afterwards.
    */
   private static void loadBackdrop() {
      int savedState = state;
      state = 57;
      if (!Sprite.isLoaded(6)) {
         Sprite.loadSheet("/anims", 6);
      }

      if (backdropSprite == null) {
         (backdropSprite = new Sprite(6146)).oneShot = true;
      }

      state = savedState;
   }

   /**
    * The panel is five rows tall plus a tile: one row for the title and four for the items, whose
    * ids 0 to 3 are read by state 41.
    */
   private static void setupPauseMenu() {
      int h = menuRowH * 5 + tileSize;
      setPanelRect(GameCanvas.screenHeight / 2 - h / 2, GameCanvas.screenWidth, h);
      pauseMenu.setup(panelX + padding, panelY + menuRowH + padding, panelWidth - (padding << 1), panelHeight - menuRowH - (padding << 1), null, 1, font, selectedFont);
      pauseMenu.addItem(translations.getText("RESUME"), 0);
      pauseMenu.addItem(translations.getText("RESTART"), 1);
      pauseMenu.addItem(translations.getText("OPTIONS"), 2);
      pauseMenu.addItem(translations.getText("ABORT"), 3);
      pauseMenu.layout();
   }

   private static void setupPauseOptions() {
      int h = (menuRowH << 2) + tileSize;
      setPanelRect(GameCanvas.screenHeight / 2 - h / 2, GameCanvas.screenWidth, h);
      pauseMenu.setup(panelX + padding, panelY + padding, panelWidth - (padding << 1), panelHeight - (padding << 1), null, 1, font, selectedFont);
      if (soundAvailable) {
         String label = Sound.soundOn ? "SOUND_ON" : "SOUND_OFF";
         pauseMenu.addItem(translations.getText(label), 0);
      }

      if (vibraAvailable) {
         String label = Sound.vibraOn ? "VIBRA_ON" : "VIBRA_OFF";
         pauseMenu.addItem(translations.getText(label), 1);
      }

      pauseMenu.layout();
   }

   /**
    * Keeps the newest revealed row visible, for example 4 visible rows and resultRow 4 make row 1
    * the first drawn.
    */
   private static void scrollResults() {
      if (resultRow - resultFirstRow >= resultVisibleRows) {
         resultFirstRow = resultRow - resultVisibleRows + 1;
      }

   }

   /**
    * Prepares a menu only for positions and scrolling: its text is rows - 1 '^' characters, and
    * callers draw each row's real content themselves; scrollToEnd starts it at the bottom.
    */
   private static void setupList(Menu menu, int x, int y, int w, int h, int rows, boolean scrollToEnd, BitmapFont listFont) {
      String spaces = "";

      for(int i = 0; i < rows - 1; ++i) {
         spaces = spaces + "^";
      }

      menu.setup(x, y, w + arrowSize, h, spaces, 4, listFont, listFont);
      if (scrollToEnd) {
         menu.scrollY = menu.contentHeight - menu.viewHeight;
      }

   }

   /**
    * Vibrates on taps only on touch devices.
    */
   public static void vibrate() {
      if (stylus) {
         Sound.vibrate(vibraDuration);
      }

   }

   /**
    * Marks the level as done, starts the 60-update countdown to the results, and spawns five type
    * 470 objects a quarter screen below the camera top, each with vars[0] a multiple of 5 from
    * Random.range(0, 3).
    */
   public static void levelComplete() {
      levelOutcome = 1;
      transitionTimer = 60;

      for(int i = 0; i < 5; ++i) {
         GameObject obj;
         (obj = ObjectManager.create()).setType(470);
         obj.kind = 1;
         obj.y = Camera.y + viewHeight / 4;
         obj.vars[0] = Random.range(0, 3) * 5;
      }

   }

   /**
    * Removes every type 470 object, stops input and sound, and shows the time-up dialog (state 95)
    * sized to four font lines plus two tiles, capped at the screen height.
    */
   public static void timeUp() {
      GameObject obj;
      while((obj = ObjectManager.find(470)) != null) {
         obj.remove();
      }

      messageTimer = 0;
      Input.clearKeys();
      Input.touchState = 0;
      stopSound();
      playEventSound(0, -1);
      int h;
      if ((h = (font.height() << 2) + (tileSize << 1)) > GameCanvas.screenHeight) {
         h = GameCanvas.screenHeight;
      }

      setPanelRect(GameCanvas.screenHeight / 2 - h / 2, GameCanvas.screenWidth, h);
      setupDialog(pauseMenu, translations.getText("TIME_UP") + translations.getText("RESTARTQ"));
      state = 95;
   }

   /**
    * Lays out the level's TARGET text below the title and resets the load progress.
    */
   private static void showTargetScreen() {
      String text = translations.getText("TARGET" + currentLevel);
      mainMenu.setup(arrowSize, (font.height() << 1) + arrowSize, GameCanvas.screenWidth - (arrowSize << 1), GameCanvas.screenHeight - (font.height() << 1) - softKeyHeight - arrowSize, text, 1, font, font);
      Sprite.loadProgress = 0;
   }

   /**
    * Switches the results screen to its scrollable list of six rows, scrolled to the end.
    */
   private static void showResultMenu() {
      resultsDone = true;
      setupList(mainMenu, resultLabelX, resultTop, resultValueX - resultLabelX, resultVisibleRows * resultRowHeight, 6, true, textFont);
      state = 30;
   }

   /**
    * Builds the options menu with fixed ids: 0 sound, 1 vibration, 2 profiles, 3 language; update
    * picks actions by id.
    */
   private static void setupOptionsMenu() {
      panelX = 0;
      panelWidth = viewWidth;
      setupFullMenu();
      if (soundAvailable) {
         String label = Sound.soundOn ? "SOUND_ON" : "SOUND_OFF";
         mainMenu.addItem(translations.getText(label), 0);
      }

      if (vibraAvailable) {
         String label = Sound.vibraOn ? "VIBRA_ON" : "VIBRA_OFF";
         mainMenu.addItem(translations.getText(label), 1);
      }

      mainMenu.addItem(translations.getText("PROFILES"), 2);
      if (langCount > 1) {
         mainMenu.addItem(translations.getText("LANGUAGE"), 3);
      }

      mainMenu.layout();
   }

   private static void setupLanguageMenu() {
      int h = (menuRowH << 2) + tileSize;
      setPanelRect(GameCanvas.screenHeight / 2 - h / 2, GameCanvas.screenWidth, h);
      pauseMenu.setup(panelX + padding, panelY + padding, panelWidth - (padding << 1), panelHeight - (padding << 1), null, 1, font, selectedFont);

      for(int i = 0; i < langCount; ++i) {
         pauseMenu.addItem(translations.getText("LANG" + i), i);
      }

      pauseMenu.layout();
   }

   /**
    * Lists profiles with their index as id, selects the active one, and places the delete icon
    * column just right of the widest name.
    */
   private static void showProfileMenu() {
      panelX = 0;
      panelWidth = viewWidth;
      setupFullMenu();
      int maxW = 0;

      for(int i = 0; i < profileCount; ++i) {
         mainMenu.addItem(profileNames[i], i);
         int w;
         if ((w = font.stringWidth(profileNames[i])) > maxW) {
            maxW = w;
         }
      }

      profileIconX = mainMenu.x + mainMenu.width / 2 + maxW / 2 + arrowSize;
      mainMenu.select(profileIndex);
      mainMenu.layout();
   }

   private static void setupFullMenu() {
      int top = font.height();
      int w = GameCanvas.screenWidth;
      int h = GameCanvas.screenHeight - (font.height() << 1);
      mainMenu.setup(0, top, w, h, null, 1, font, selectedFont);
   }

   /**
    * Builds the delete question for deleteIndex inside a panel four rows tall.
    */
   private static void showDeleteConfirm() {
      int h = roundDownToCell(menuRowH << 2);
      setPanelRect(viewHeight / 2 - h / 2, viewWidth, h);
      pauseMenu.setup(panelX + padding, panelY + padding, panelWidth - (padding << 1), panelHeight - (padding << 1), translations.getText("DELPROFILEQ") + " " + profileNames[deleteIndex] + "?", 1, font, selectedFont);
      pauseMenu.layout();
   }

   /**
    * Puts the player back at the checkpoint; when restoreCheckpoint is set, the world is first
    * rolled back to the state saved there.
    */
   public static void respawn() {
      if (restoreCheckpoint) {
         Camera.leftBound = savedLeftBound;
         Camera.rightBound = savedRightBound;
         Collision.offset = savedCollisionOffset;

         for(int i = 0; i < savedRegions.length; ++i) {
            Camera.regions[i] = savedRegions[i];
         }

         // A running timer loses 50 frames (2 seconds at 25 per second) per respawn but never
         // drops below 1.
         if (timeLeft > -1 && (checkpointTime -= 50) < 1) {
            checkpointTime = 1;
         }

         timeLeft = checkpointTime;
         // Ids of referenced objects are noted now because the objects array is replaced below and
         // the references must be looked up again.
         int checkpointId = -1;
         int targetId = -1;
         int anchorId = -1;
         int bossId = -1;
         int playerId = player.id;
         if (checkpoint != null) {
            checkpointId = checkpoint.id;
         }

         if (ObjectManager.cameraTarget != null) {
            targetId = ObjectManager.cameraTarget.id;
         }

         if (ropeAnchor != null) {
            anchorId = ropeAnchor.id;
         }

         if (boss != null) {
            bossId = boss.id;
         }

         Collision.clear();

         // restore the objects saved at the checkpoint
         for(int i = 0; i < ObjectManager.savedObjects.length; ++i) {
            // Changing objects are copied so the saved snapshot stays intact for later respawns;
            // unchanged ones are shared; each is re-registered for collision with its timers and
            // cells reset.
            if (ObjectManager.savedObjects[i].dirty) {
               ObjectManager.objects[i] = ObjectManager.savedObjects[i].copy();
            } else {
               ObjectManager.objects[i] = ObjectManager.savedObjects[i];
            }

            GameObject obj = ObjectManager.objects[i];
            obj.timerB = -1;
            obj.timerA = -1;
            obj.lastCell = -1;
            obj.firstCell = -1;
            obj.queryStamp = 0;
            Collision.add(obj);
         }

         // The live count returns to the saved count and slots beyond it are reset.
         for(int i = ObjectManager.count = ObjectManager.savedObjects.length; i < ObjectManager.objects.length; ++i) {
            ObjectManager.objects[i].reset();
         }

         player = ObjectManager.byId(playerId);
         if (checkpointId > -1) {
            checkpoint = ObjectManager.byId(checkpointId);
         }

         if (targetId > -1) {
            ObjectManager.cameraTarget = ObjectManager.byId(targetId);
         }

         if (anchorId > -1) {
            ropeAnchor = ObjectManager.byId(anchorId);
         }

         if (bossId > -1) {
            boss = ObjectManager.byId(bossId);
         }

         goldCollected = checkpointGold;
         enemiesKilled = checkpointKills;
         levelScore = checkpointScore;
      }

      // These steps run on every respawn and require checkpoint to be set; the camera is centred
      // on the player.
      player.health = 40;
      player.setActive(true);
      player.setPosition(checkpoint.x, checkpoint.y);
      player.lane = checkpoint.lane;
      player.idle();
      player.updateCamera();
      player.vars[0] = 1;
      ObjectManager.cameraTarget = player;
      Camera.x = player.x - viewWidth / 2;
      Camera.y = player.y - viewHeight / 2;
      Camera.update();
      transitionTimer = -1;
      levelOutcome = 0;
      System.out.println("respawned");
   }

   /**
    * Builds the results for currentLevel: unlocks progress, frees the level, fills the six result
    * rows, keeps the best level score, adds the new total to the local scores and saves.
    */
   private static void computeResults() {
      if (currentLevel > maxLevel) {
         maxLevel = currentLevel;
      }

      releaseResources(false);
      resultRow = 0;
      resultFirstRow = 0;
      resultRowCount = 5;
      (resultSprite = new Sprite(38)).oneShot = true;
      timeBonus = 0;
      enemyBonus = 0;
      goldBonus = 0;
      resultKeys = Drawable.summaryKeys;
      iconFrames = Drawable.summaryIcons;
      resultValues = new String[6];
      int secs;
      // Finishing under the par time gives 30 points per second saved, for example 100 seconds
      // against a par of 120 gives 600.
      if ((secs = playTicks / 25) < Tables.parTimes[currentLevel - 1]) {
         timeBonus = (Tables.parTimes[currentLevel - 1] - secs) * 30;
      }

      int hours = secs / 3600;
      int rem;
      int mins = (rem = secs % 3600) / 60;
      int s = rem % 60;
      resultValues[0] = hours + ":";
      if (mins < 10) {
         resultValues[0] = resultValues[0] + "0";
      }

      resultValues[0] = resultValues[0] + mins + ":";
      if (s < 10) {
         resultValues[0] = resultValues[0] + "0";
      }

      resultValues[0] = resultValues[0] + s;
      resultValues[1] = goldCollected + "/" + goldTotal;
      goldBonus = goldCollected * 15;
      resultValues[2] = enemiesKilled + "/" + enemyTotal;
      enemyBonus = enemiesKilled * 100;
      resultValues[3] = "" + penalties;
      // The stored level score adds only the time bonus; goldBonus and enemyBonus here feed the
      // bonus texts of the reveal.
      int score = levelScore + timeBonus;
      resultValues[4] = "" + score;
      if (score > levelScores[currentLevel - 1]) {
         levelScores[currentLevel - 1] = score;
      }

      // Star icons are frames 10 to 12, one for each star count.
      starFrame = starsForScore(currentLevel, score) - 1 + 10;
      int total = totalScore();
      ScoreTable.addLocal(playerName, total);
      resultValues[5] = "" + total;
      levelDoneText = BitmapFont.format(translations.getText("LEVEL_DONE"), new Object[]{new Integer(currentLevel)});
      loadBackdrop();
      saveRecords();
   }

   private static void showSending() {
      mainMenu.setup(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, translations.getText("SENDING"), 1, font, selectedFont);
      mainMenu.layout();
   }

   /**
    * Frames a rectangle with the corner sprites, tiles its top and bottom edges inside a clip,
    * then fills the middle rows, and finally resets the clip to the full screen.
    */
   private static void drawTouchFrame(Graphics graphics, int x, int y, int w, int h) {
      frameTopLeft.paint(graphics, x, y, 2);
      frameTopRight.paint(graphics, x + w - frameTileSize, y, 2);
      frameBottomLeft.paint(graphics, x, y + h - frameTileSize, 2);
      frameBottomRight.paint(graphics, x + w - frameTileSize, y + h - frameTileSize, 2);
      int clipX = x + frameTileSize;
      graphics.setClip(clipX, y, w - (frameTileSize << 1), h);
      int tilesX = (w - (frameTileSize << 1)) / frameTileSize;
      if ((w - (frameTileSize << 1)) % frameTileSize > 0) {
         ++tilesX;
      }

      for(int i = 0; i < tilesX; ++i) {
         frameTileSprite.paint(graphics, clipX, y, 2);
         frameTileSprite.paint(graphics, clipX, y + h - frameTileSize, 2);
         clipX += frameTileSize;
      }

      int tx = x;
      int ty = y + frameTileSize;
      graphics.setClip(x, ty, w, h - (frameTileSize << 1));
      int tilesAcross = w / frameTileSize;
      if (w % frameTileSize > 0) {
         ++tilesAcross;
      }

      int tilesDown = (h - (frameTileSize << 1)) / frameTileSize;
      if ((h - (frameTileSize << 1)) % frameTileSize > 0) {
         ++tilesDown;
      }

      for(int j = 0; j < tilesDown; ++j) {
         for(int k = 0; k < tilesAcross; ++k) {
            frameTileSprite.paint(graphics, tx, ty, 2);
            tx += frameTileSize;
         }

         tx = x;
         ty += frameTileSize;
      }

      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   /**
    * Each level has two thresholds at starLimits[2 * (level - 1)] and the next entry; for example
    * limits 1000 and 2000 give 1 star below 1000, 2 stars at 1500 and 3 at 2000.
    */
   private static int starsForScore(int level, int score) {
      --level;
      if (score < Tables.starLimits[level << 1]) {
         return 1;
      } else {
         return score < Tables.starLimits[(level << 1) + 1] ? 2 : 3;
      }
   }

   /**
    * Tiles the dim frame over the whole screen to darken the paused game.
    */
   private static void drawDimmer(Graphics graphics) {
      int step = Sprite.frameWidth(21, 22);

      for(int y = 0; y < GameCanvas.screenHeight; y += step) {
         for(int x = 0; x < GameCanvas.screenWidth; x += step) {
            Sprite.drawFrame(graphics, x, y, 21, 22, 2);
         }
      }

   }

   /**
    * Clamps the level to 1 to 28, shows the page holding it, selects it and cancels any drag.
    */
   private static void showLevelSelect(int level) {
      if (level < 1) {
         level = 1;
      }

      if (level > 28) {
         level = 28;
      }

      pageIndex = (level - 1) / (gridCols * gridRows);
      dragStartX = -1;
      dragOffset = 0;
      menuIndex = level;
   }

   /**
    * Restarts the backdrop animation and pushes each main menu button below the screen, each one
    * rowSpacing lower than the previous, so they slide in staggered; for example an offset of 20
    * halves to 10, 5, 2, 1 and 0.
    */
   private static void resetMenuLayout() {
      if (backdropSprite != null) {
         backdropSprite.frame = 0;
         backdropSprite.animating = true;
      }

      for(int i = 0; i < menuCount; ++i) {
         menuOffsets[i] = GameCanvas.screenHeight - menuY + i * rowSpacing;
      }

   }

   private static void halveMenuRow() {
      for(int i = 0; i < menuCount; ++i) {
         menuOffsets[i] /= 2;
      }

   }

   /**
    * Sound errors are swallowed so a failing player never stops the game.
    */
   public static void playEventSound(int id, int loops) {
      try {
         sound.play(id, loops);
      } catch (Exception e) {
         new StringBuffer().append("exc_plSnd").append(e.toString()).toString();
      }

   }

   /**
    * The short sleep after stopping gives the player time before another sound starts.
    */
   private static void stopSound() {
      sound.stop();

      try {
         Thread.sleep(10L);
      } catch (Exception e) {
      }

   }

   private static void clickSound() {
      if (multiSound) {
         playEventSound(13, 1);
      }

   }

   /**
    * Level music ids come from Drawable.levelMusic by level - 1.
    */
   private static void playLevelMusic() {
      if (multiSound) {
         int music = Drawable.levelMusic[currentLevel - 1];
         playEventSound(music, -1);
      }

   }

   /**
    * Draws only credit lines that overlap the area above the soft keys, starting at creditsY.
    */
   private static void drawCredits(Graphics graphics) {
      int lineY = creditsY;
      graphics.setClip(0, 0, viewWidth, viewHeight - softKeySize);

      for(int i = 0; i < mainMenu.lineCount; ++i) {
         if (lineY + mainMenu.lineHeight >= 0 && lineY <= viewHeight - softKeySize) {
            font.drawString(graphics, (String)mainMenu.items.elementAt(i), viewWidth / 2, lineY, 17);
         }

         lineY += mainMenu.lineHeight;
      }

      graphics.setClip(0, 0, viewWidth, viewHeight);
   }

   /**
    * Lays out help page helpPage between the side arrows and above the soft keys.
    */
   private static void setupHelp() {
      int top = font.height() + (arrowSize << 1);
      int left = helpIconW + arrowSize;
      int w = GameCanvas.screenWidth - (left << 1);
      int h = GameCanvas.screenHeight - top - softKeyHeight;
      pauseMenu.setup(left, top, w, h, translations.getText("HELP" + helpPage), 4, font, font);
   }

   /**
    * Draws diagonal lines fading toward black; the start point walks down the left edge then along
    * the bottom, the end point along the top then down the right edge, and colours stop at 0.
    */
   private static void drawGradient(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, viewWidth, viewHeight);
      int step = arrowSize + arrowSize / 3;
      int lines = (viewWidth + viewHeight) / step;
      int r = 126;
      int g = 160;
      int b = 219;
      int dr = -126 / lines;
      int dg = -160 / lines;
      int db = -219 / lines;
      int startOnBottom = 0;
      int endOnRight = 0;
      int x1 = 0;
      int y1 = 0;
      int x2 = 0;
      int y2 = 0;

      // diagonal lines fading from blue to black
      for(int i = 0; i < lines; ++i) {
         graphics.setColor(r << 16 | g << 8 | b);
         graphics.drawLine(x1, y1, x2, y2);
         r += dr;
         g += dg;
         b += db;
         if (r < 0) {
            r = 0;
         }

         if (g < 0) {
            g = 0;
         }

         if (b < 0) {
            b = 0;
         }

         if (startOnBottom == 0) {
            if ((y1 += step) > viewHeight) {
               x1 = y1 - viewHeight;
               y1 = viewHeight;
               startOnBottom = 1;
            }
         } else {
            x1 += step;
         }

         if (endOnRight == 0) {
            if ((x2 += step) > viewWidth) {
               y2 = x2 - viewWidth;
               x2 = viewWidth;
               endOnRight = 1;
            }
         } else {
            y2 += step;
         }
      }

   }

   /**
    * Draws one page of level cells starting at startX: completed levels show their star count,
    * unlocked ones their number, cells hidden under the arrow strips are skipped, and drawing
    * stops after level 28.
    */
   private static void drawLevelGrid(Graphics graphics, int page, int startX) {
      int level = page * gridCols * gridRows + 1;
      int rowTop = gridOriginY;

      for(int row = 0; row < gridRows; ++row) {
         int colX = startX;

         for(int col = 0; col < gridCols; ++col) {
            if (colX + cellSize / 2 > pageArrowWidth && colX - cellSize / 2 < GameCanvas.screenWidth - pageArrowWidth) {
               int frameIdx;
               if (level <= maxLevel) {
                  frameIdx = starsForScore(level, levelScores[level - 1]);
               } else {
                  frameIdx = 0;
               }

               Sprite.drawFrame(graphics, colX, rowTop, 6144, frameIdx, 0);
               if (level <= maxLevel + 1 || Input.cheatMode) {
                  textFont.drawString(graphics, "" + level, colX, rowTop, 65);
               }

               if (!stylus && level == menuIndex) {
                  selectorSprite.paint(graphics, colX, rowTop, 0);
               }
            }

            colX += cellSize;
            if (++level > 28) {
               return;
            }
         }

         rowTop += cellSize;
      }

   }

   /**
    * Starts only levels up to 28 that are unlocked, or any in cheat mode; low memory mode drops
    * the backdrop sheet before loading the level in state 11.
    */
   private static void startLevel(int level) {
      if (level <= 28 && (level <= maxLevel + 1 || Input.cheatMode)) {
         vibrate();
         currentLevel = level;
         if (lowMem) {
            Sprite.unloadSheet(6);
            backdropSprite = null;
         }

         Sprite.loadProgress = 0;
         stopSound();
         state = 11;
      }

   }

   /**
    * Shows the level title and the two star thresholds, with star icons placed in the gaps left by
    * the spaces in the text.
    */
   private static void drawResultHeader(Graphics graphics) {
      textFont.drawString(graphics, levelDoneText, GameCanvas.screenWidth / 2, 0, 17);
      String prefix = "(" + translations.getText("NEEDED") + ":     ";
      String vals = Tables.starLimits[currentLevel - 1 << 1] + ",     ";
      String line = prefix + vals + Tables.starLimits[(currentLevel - 1 << 1) + 1] + ")";
      int x = viewWidth / 2 - font.stringWidth(line) / 2;
      textFont.drawString(graphics, line, x, font.height(), 20);
      int lx = x + font.stringWidth(prefix);
      int ly = font.height() + font.height() / 2;
      Sprite.drawFrame(graphics, lx, ly, 20, 11, 0);
      Sprite.drawFrame(graphics, x + font.stringWidth(prefix + vals), ly, 20, 12, 0);
   }

   /**
    * Select is the left soft key or fire.
    */
   private static boolean isSelectPressed() {
      return Input.leftSoft || Input.fire;
   }

   /**
    * Back is the right soft key or the pause corner touch.
    */
   private static boolean isBackPressed() {
      return Input.pauseTouched || Input.rightSoft;
   }

   /**
    * Online menu ids: 0 sends the score, 1 shows global scores.
    */
   private static void setupOnlineMenu() {
      int h = menuRowH << 2;
      setPanelRect(GameCanvas.screenHeight / 2 - h / 2, GameCanvas.screenWidth, h);
      mainMenu.setup(panelX + padding, panelY + padding, panelWidth - (padding << 1), panelHeight - (padding << 1), null, 1, font, selectedFont);
      mainMenu.addItem(translations.getText("SEND"), 0);
      mainMenu.addItem(translations.getText("GLOBAL_SCORES"), 1);
      mainMenu.layout();
   }

   /**
    * Add appears only under 5 profiles and delete only with more than one, so the sub-menu can
    * hold one or both.
    */
   private static void setupProfileOptions() {
      int h = roundDownToCell(menuRowH << 2);
      setPanelRect(viewHeight / 2 - h / 2, viewWidth, h);
      pauseMenu.setup(panelX + padding, panelY + padding, panelWidth - (padding << 1), panelHeight - (padding << 1), null, 1, font, selectedFont);
      if (profileCount < 5) {
         pauseMenu.addItem(translations.getText("ADDPROFILE"), 0);
      }

      if (profileCount > 1) {
         pauseMenu.addItem(translations.getText("DELPROFILE"), 1);
      }

   }

   // rebuilds the layout of the current screen after the display size changed
   private static void relayout() {
      // When paused, the screen under the pause is the one rebuilt.
      int current;
      if (state == 9) {
         current = pausedState;
      } else {
         current = state;
      }

      if (current != 0 && current != 7 && current != 44) {
         initLayout();
      }

      switch(current) {
         case 2:
            setupHelp();
            break;
         case 3:
            mainMenu.setup(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, translations.getText("EXITQ"), 1, font, selectedFont);
            mainMenu.layout();
            break;
         case 4:
            pauseMenu.setup(padding, padding, GameCanvas.screenWidth - (padding << 1), GameCanvas.screenHeight - padding - softKeyHeight, BitmapFont.format(translations.getText("ABOUTTEXT"), new Object[]{Main.version}), 1, font, font);
            break;
         case 6:
         case 41:
         case 42:
         case 59:
         case 93:
         case 94:
            // In-game screens adjust the camera limits by the change between width and height and
            // stretch full-height layers to the new height.
            Camera.rightBound = Camera.rightBound + viewHeight - viewWidth;
            Camera.limitY = Camera.limitY + viewWidth - viewHeight;

            for(int i = 0; i < 4; ++i) {
               if (Camera.layerY[i] == 9999) {
                  Camera.layerHeight[i] = viewHeight;
               }
            }

            if (player.state != 3 && player.state != 4 && player.state != 26 && player.state != 27) {
               player.updateCamera();
            }

            // An on-screen message is rebuilt by joining its current lines with spaces and laying
            // it out again at the new width.
            if (messageTimer > 0) {
               String joined = "";

               for(int i = 0; i < mainMenu.items.size(); ++i) {
                  joined = joined + mainMenu.items.elementAt(i) + " ";
               }

               mainMenu.setup(sideMargin, messageY, contentWidth, viewHeight, joined, 1, textFont, textFont);
            }

            if (current == 41) {
               setupPauseMenu();
            } else if (current == 42) {
               setPanelRect(GameCanvas.screenHeight / 4, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
               setupDialog(pauseMenu, translations.getText("ABORTQ"));
            } else if (current == 93) {
               setupPauseOptions();
            } else if (current == 94) {
               setPanelRect(GameCanvas.screenHeight / 4, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
               setupDialog(pauseMenu, translations.getText("RESTARTQ"));
            } else if (current == 59) {
               showTargetScreen();
            }
            break;
         case 8:
            keyboardChars = translations.getText("ABC");
            cursorRow = 0;
            cursorCol = 0;
            break;
         case 10:
            showLevelSelect(menuIndex);
            break;
         case 14:
            setupOptionsMenu();
            break;
         case 15:
            setupList(pauseMenu, listLeft, listTop, listRight - listLeft, listHeight, 10, false, font);
            break;
         case 16:
            setupList(pauseMenu, listLeft, listTop, listRight - listLeft, listHeight, 10, false, font);
            setupOnlineMenu();
            break;
         case 17:
            setupList(pauseMenu, listLeft, listTop, listRight - listLeft, listHeight, 10, false, font);
            setPanelRect(GameCanvas.screenHeight / 4, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
            setupDialog(mainMenu, translations.getText("SENDQ"));
            break;
         case 18:
         case 75:
            showSending();
            break;
         case 19:
            setupList(pauseMenu, listLeft, listTop, listRight - listLeft, listHeight, 10, false, font);
            setupDialog(mainMenu, translations.getText("GLOBAL_ERR"));
            break;
         case 30:
         case 33:
            showResultMenu();
            break;
         case 40:
            mainMenu.setup(listLeft, padding, listRight - listLeft, panelHeight / 2 - padding, translations.getText("SCORE_INFO"), 1, font, selectedFont);
            break;
         case 43:
            setPanelRect(GameCanvas.screenHeight / 4, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
            setupDialog(mainMenu, translations.getText("SOUNDQ"));
            break;
         case 46:
            mainMenu.setup(0, 0, viewWidth, viewHeight, BitmapFont.format(translations.getText("FINAL") + translations.getText("ABOUTTEXT"), new Object[]{Main.version}), 1, font, font);
            creditsY = viewHeight - softKeySize;
            break;
         case 49:
            showProfileMenu();
            break;
         case 50: {
            int savedIdx = mainMenu.selected;
            showProfileMenu();
            mainMenu.select(savedIdx);
            setupProfileOptions();
            break;
         }
         case 51: {
            int savedIdx = mainMenu.selected;
            showProfileMenu();
            mainMenu.select(savedIdx);
            showDeleteConfirm();
            break;
         }
         case 68:
            setupList(pauseMenu, listLeft, listTop, listRight - listLeft, listHeight, 10, false, font);
            break;
         case 95: {
            int h;
            if ((h = (font.height() << 2) + (tileSize << 1)) > GameCanvas.screenHeight) {
               h = GameCanvas.screenHeight;
            }

            setPanelRect(GameCanvas.screenHeight / 2 - h / 2, GameCanvas.screenWidth, h);
            setupDialog(pauseMenu, translations.getText("TIME_UP") + translations.getText("RESTARTQ"));
            break;
         }
         default:
            break;
      }

   }
}
