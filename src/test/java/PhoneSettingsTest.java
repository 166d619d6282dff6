/*
 * Starts the game with a copy of the translate resource whose DFVAL and SOUND values are changed.
 * The copy is written to target/test-classes, where it is found before the game's own. The tests
 * check the system font, the options without a sound row, and pause options holding only
 * vibration. The game starts once for the class and waits at the language question (97).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The game as a phone without sound ships it: the system font (DFVAL=1) and no sound (SOUND=0), from a copy of
// /translate that stands before the game's own on the class path while this class runs.
public class PhoneSettingsTest extends LevelTestCase {
   /**
    * The copy is deleted after the class and again on exit, so later test classes read the game's
    * own translate.
    */
   private static File settings = new File("target/test-classes/translate");

   @BeforeClass
   public static void startGame() throws Exception {
      String text = new String(Files.readAllBytes(Paths.get("src/main/resources/translate")), "UTF-8");
      settings.deleteOnExit();
      // The \n before SOUND limits the replacement to a line that begins with SOUND=1.
      Files.write(settings.toPath(), text.replace("DFVAL=0", "DFVAL=1").replace("\nSOUND=1", "\nSOUND=0").getBytes("UTF-8"));
      // With EnableMRC off, no licence server is asked.
      launch(jad("EnableMRC: ON", "EnableMRC: OFF"), "memory");
      waitForState(97, 20000);
   }

   @AfterClass
   public static void dropSettings() {
      settings.delete();
   }

   // no sound question after the language
   @Before
   public void atMainMenu() throws Exception {
      // Only the first test to run finds the language question still open; the later ones start at
      // the main menu already.
      if (CarsGameScreen.state == 97) {
         fire();
         waitForState(1, 5000);
      }
   }

   @Test
   public void startsWithTheSystemFont() {
      assertTrue(BitmapFont.systemFont);
   }

   @Test
   public void theVibrationOfTheOptionsIsTheirFirstItem() throws Exception {
      openMainMenuItem(2, 14);
      Menu options = CarsGameScreen.mainMenu;
      boolean vibration = Sound.vibraOn;
      // Without sound, vibration moves to row 0 and profiles to row 1.
      choose(options, options.indexOfId(1));
      assertEquals(!vibration, Sound.vibraOn);
      assertEquals(CarsGameScreen.translate(vibration ? "VIBRA_OFF" : "VIBRA_ON"), options.items.elementAt(0));
      assertEquals(CarsGameScreen.translate("PROFILES"), options.items.elementAt(1));
      back();
      waitForState(1, 5000);
   }

   @Test
   public void theVibrationOfThePauseOptionsIsTheirOnlyItem() throws Exception {
      select("play", () -> (Integer)field("menuIndex"), 0, 5, LEFT, RIGHT);
      play(1);
      back();
      waitForState(41, 5000);
      // choose looks ids up in whichever menu pauseMenu holds; in the pause options, vibration is
      // its single row with id 1.
      choose(2);
      waitForState(93, 5000);
      Menu options = (Menu)screen("pauseMenu");
      assertEquals(1, options.lineCount);
      boolean vibration = Sound.vibraOn;
      choose(1);
      waitFor("vibration switched", () -> Sound.vibraOn != vibration, 5000);
      frames(2);
      assertEquals(CarsGameScreen.translate(vibration ? "VIBRA_OFF" : "VIBRA_ON"), options.items.elementAt(0));
      back();
      waitForState(41, 5000);
   }
}
