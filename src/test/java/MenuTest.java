/*
 * Exercises the main menu and its screens through key presses, taps and direct canvas calls,
 * reading private state by name with field(). Each test starts from the main menu (state 1), and
 * all but the last return to it. The text of a help or about screen is read from the items of
 * pauseMenu. The exit test is named to sort last, because it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The main menu by keys and touch, help, about and the exit. In name order, so that the exit, which ends the game,
// comes last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTestCase {
   @Before
   public void atMainMenu() throws Exception {
      // Leaves whatever the previous test left open.
      toMainMenu();
   }

   private static int selected() {
      // The selected icon of the main menu, and of the more screen while that shows.
      return (Integer)field("menuIndex");
   }

   private static String text() {
      // Lines are joined with spaces, which matches a translated text once its ^ marks are turned
      // into spaces.
      return String.join(" ", ((Menu)field("pauseMenu")).items);
   }

   // an item of the "more" screen: 1 help, 2 about, 3 back
   private static void openMore(int item, int state) throws Exception {
      // Item 3 of the main menu opens the more screen (63); select then moves among its 3 items
      // with LEFT and RIGHT.
      openMainMenuItem(3, 63);
      select("more item " + item, MenuTest::selected, item, 3, LEFT, RIGHT);
      fire();
      waitForState(state, 5000);
   }

   @Test
   public void aboutShowsTheVersionOfTheJad() throws Exception {
      openMore(2, 4);
      // The about screen (4) lists the version given in the jad.
      assertTrue(text(), ((Menu)field("pauseMenu")).items.contains("Version 1.0.0"));
      back();
      waitForState(63, 5000);
      back();
      waitForState(1, 5000);
   }

   @Test
   public void aKeyMovesTheSelectionAndFireOpensIt() throws Exception {
      int before = selected();
      gameKey(RIGHT);
      assertNotEquals(before, selected());
      // Item 1 of the 5 main-menu icons opens the high scores (15).
      select("high scores", MenuTest::selected, 1, 5, LEFT, RIGHT);
      fire();
      waitForState(15, 5000);
      back();
      waitForState(1, 5000);
   }

   @Test
   public void aTapOnAnIconOpensIt() throws Exception {
      // loadRect puts an icon's x, y, width and height into rectBuffer; the clone keeps them apart
      // from later loadRect calls, and the tap goes to the icon's centre, which opens the options
      // (14).
      CarsGameScreen.loadRect(16);
      int[] options = CarsGameScreen.rectBuffer.clone();
      tap(options[0] + options[2] / 2, options[1] + options[3] / 2);
      waitForState(14, 5000);
      back();
      waitForState(1, 5000);
   }

   @Test
   public void aTapOnNothingIsNoClickInTheNextMenu() throws Exception {
      // where the options will show their first item, sound
      int fontHeight = ((BitmapFont)field("font")).height();
      // The four option rows are centred between a font-height top and bottom; e.g. screen 320,
      // font 20 and rows 40 give 20 + (320 - 40 - 160) / 2 = 80.
      int first = fontHeight + (GameCanvas.screenHeight - 2 * fontHeight - 4 * CarsGameScreen.menuRowH) / 2;
      boolean sound = Sound.soundOn;
      // The tap hits the main menu where no icon is, and it must not act on the sound row once the
      // options open, so the sound setting stays unchanged.
      tap(GameCanvas.screenWidth / 2, first + CarsGameScreen.menuRowH / 2);
      openMainMenuItem(2, 14);
      frames(5);
      assertEquals(sound, Sound.soundOn);
      back();
      waitForState(1, 5000);
   }

   @Test
   public void helpWrapsScrollsAndTurnsItsTwoPages() throws Exception {
      openMore(1, 2);
      assertEquals(CarsGameScreen.translate("HELP0").replace('^', ' '), text());
      Menu help = (Menu)field("pauseMenu");
      // Every line must fit the menu's width in the font, which shows that the text was wrapped.
      for (Object line : help.items) {
         assertTrue("wrapped: " + line, ((BitmapFont)field("font")).stringWidth((String)line) <= help.width);
      }

      assertTrue("longer than the view", help.contentHeight > help.viewHeight);
      gameKey(DOWN);
      waitFor("a scroll down", () -> help.scrollY > 0, 2000);
      // RIGHT turns to the second page, a further RIGHT stays there, and LEFT returns to the first
      // page.
      gameKey(RIGHT);
      assertEquals(CarsGameScreen.translate("HELP1").replace('^', ' '), text());
      gameKey(RIGHT);
      assertEquals("no third page", CarsGameScreen.translate("HELP1").replace('^', ' '), text());
      gameKey(LEFT);
      assertEquals(CarsGameScreen.translate("HELP0").replace('^', ' '), text());
      back();
      waitForState(63, 5000);
      back();
      waitForState(1, 5000);
   }

   @Test
   public void yesInTheExitConfirmEndsTheMidlet() throws Exception {
      // Item 4 opens the exit question (3); back returns to the main menu, and back there opens
      // the question again.
      openMainMenuItem(4, 3);
      back();
      waitForState(1, 5000);
      back();
      waitForState(3, 5000);
      // no frames follow the yes: the game loop ends
      Main.canvas.keyPressed(Input.keyMiddleSoft);
      waitFor("the MIDlet to end", () -> Main.destroyed, 5000);
      // MicroEmulator (started without --quit) keeps its JVM and goes back to its own launcher
      waitFor("the launcher", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Main.instance, 5000);
   }
}
