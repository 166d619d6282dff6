/*
 * Checks the options screen (14), opened from the main menu before each test. The options are the
 * items of CarsGameScreen.mainMenu and are found by id, 1 vibration and 3 language, so row order
 * does not matter. Each test ends with back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// The options of the main menu: language, vibration and a change of the screen size. The sound toggle is in
// SoundTest, where its music can be heard.
public class OptionsTest extends GameTestCase {
   @Before
   public void inTheOptions() throws Exception {
      openMainMenuItem(2, 14);
   }

   private static String label(int index) {
      // The text of an options row as the menu shows it.
      return (String)CarsGameScreen.mainMenu.items.elementAt(index);
   }

   @Test
   public void languageChoiceSwitchesTheTexts() throws Exception {
      // The language list (98) has Deutsch on row 1; choosing it switches translate and the option
      // labels at once.
      choose(CarsGameScreen.mainMenu, CarsGameScreen.mainMenu.indexOfId(3));
      waitForState(98, 5000);
      Menu languages = (Menu)field("pauseMenu");
      assertEquals("Deutsch", languages.items.elementAt(1));
      choose(languages, 1);
      waitForState(14, 5000);
      assertEquals("Optionen", CarsGameScreen.translate("OPTIONS"));
      assertEquals("Sprache", label(CarsGameScreen.mainMenu.indexOfId(3)));
      back();
      waitForState(1, 5000);
   }

   @Test
   public void vibrationToggleSwitchesVibrationOnAndOff() throws Exception {
      int vibration = CarsGameScreen.mainMenu.indexOfId(1);
      // This first choice turns vibration on, and the row's label names the new setting; fire on
      // the same row turns it off again.
      choose(CarsGameScreen.mainMenu, vibration);
      assertTrue(Sound.vibraOn);
      assertEquals(CarsGameScreen.translate("VIBRA_ON"), label(vibration));
      fire();
      assertFalse(Sound.vibraOn);
      assertEquals(CarsGameScreen.translate("VIBRA_OFF"), label(vibration));
      back();
      waitForState(1, 5000);
   }

   @Test
   public void sizeChangeLaysTheCurrentScreenOutAgain() throws Exception {
      int width = GameCanvas.screenWidth;
      int height = GameCanvas.screenHeight;
      // sizeChanged is the canvas callback for a resize; the open options screen is laid out again
      // without leaving state 14.
      Main.canvas.sizeChanged(320, 240);
      waitFor("the options laid out at 320x240", () -> CarsGameScreen.mainMenu.width == 320, 5000);
      assertEquals(14, CarsGameScreen.state);
      assertEquals(4, CarsGameScreen.mainMenu.lineCount);
      // the main-menu icons of the new layout lie side by side, centred in the new width
      CarsGameScreen.loadRect(14);
      // Rect 14 is the leftmost icon and rect 18 the rightmost; the right edge at 320 minus the
      // left edge shows equal margins, e.g. left 40 and right edge 280.
      int left = CarsGameScreen.rectBuffer[0];
      CarsGameScreen.loadRect(18);
      assertEquals(320 - left, CarsGameScreen.rectBuffer[0] + CarsGameScreen.rectBuffer[2]);
      assertTrue(CarsGameScreen.rectBuffer[1] + CarsGameScreen.rectBuffer[3] <= 240);
      int before = CarsGameScreen.mainMenu.selected;
      gameKey(DOWN);
      assertNotEquals("the menu still takes keys", before, CarsGameScreen.mainMenu.selected);
      // The first size is restored, so later tests meet their usual layout.
      Main.canvas.sizeChanged(width, height);
      waitFor("the options laid out at the first size", () -> CarsGameScreen.mainMenu.width == width, 5000);
      assertEquals(14, CarsGameScreen.state);
      back();
      waitForState(1, 5000);
   }
}
