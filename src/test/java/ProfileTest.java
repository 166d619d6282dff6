import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The name keyboard, the profiles and what the record store keeps of them. The records are files under a fresh
// user.home, so that a second game in a new JVM can read them (see main). In name order: the first play comes first
// and the restart, which ends this game, last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest extends GameTestCase {
   private static String home;

   @BeforeClass
   public static void startGame() throws Exception {
      // The home sits under target, so the records stay apart from the user's own and a second JVM
      // can find them.
      home = Files.createTempDirectory(Paths.get("target"), "cars-home").toAbsolutePath().toString();
      // Set before the launch, so the file record store writes under it.
      System.setProperty("user.home", home);
      launch(jad("EnableMRC: ON", "EnableMRC: OFF"), "file");
      waitForState(97, 20000);
   }

   private static String name() {
      return (String)field("playerName");
   }

   private static String[] profiles() {
      return (String[])field("profileNames");
   }

   // the keyboard's cursor to a key: 0 the first letter .. the delete key, the last one (-1)
   private static void cursorTo(int key) throws Exception {
      // Each character of the ABC text is one key.
      int keys = CarsGameScreen.translate("ABC").length();
      int columns = (Integer)field("keyboardCols");
      // Keys are counted row by row. (key + keys) % keys turns -1 into the last key: with 27 keys,
      // 26.
      select("key " + key, () -> (Integer)field("cursorRow") * columns + (Integer)field("cursorCol"), (key + keys) % keys, keys, LEFT, RIGHT);
   }

   private static void press(int times) throws Exception {
      for(int i = 0; i < times; ++i) {
         fire();
      }
   }

   // options, then the option of that id: 1 vibration, 2 profiles, 3 language
   private static void openOptions(int id) throws Exception {
      openMainMenuItem(2, 14);
      choose(CarsGameScreen.mainMenu, CarsGameScreen.mainMenu.indexOfId(id));
   }

   // profile options, then the first of them (add or delete)
   private static void profileOption(String label) throws Exception {
      // The left soft key opens the profile options (50). Their first item is add while there is
      // room and delete when there isn't.
      key(Input.keyLeftSoft1);
      waitForState(50, 5000);
      assertEquals(CarsGameScreen.translate(label), ((Menu)field("pauseMenu")).items.elementAt(0));
      fire();
   }

   // a new profile: the keyboard starts with the default name and the cursor on its first letter
   private static void addProfile(int letters, int deletes) throws Exception {
      profileOption("ADDPROFILE");
      waitForState(8, 5000);
      // Each press on the first key adds an A to the default name; deletes then remove letters
      // from the end.
      press(letters);
      cursorTo(-1);
      press(deletes);
      key(Input.keyLeftSoft1);
      // 49 is the profile list.
      waitForState(49, 5000);
   }

   @Test
   public void firstPlayAsksTheName() throws Exception {
      // Play on the first run opens the keyboard (8).
      openMainMenuItem(0, 8);
      assertEquals("Player", name());
      cursorTo(-1);
      // Six deletes empty "Player".
      press(6);
      assertEquals("", name());
      cursorTo(0);
      press(1);
      cursorTo(1);
      // Key 1 pressed twice adds BB, giving ABB; one delete leaves AB.
      press(2);
      assertEquals("ABB", name());
      cursorTo(-1);
      press(1);
      key(Input.keyLeftSoft1);
      waitForState(10, 5000);
      assertEquals("AB", profiles()[(Integer)field("profileIndex")]);
      back();
      waitForState(1, 5000);
   }

   @Test
   public void profilesComeFromTheKeyboardUpToFive() throws Exception {
      openOptions(2);
      waitForState(49, 5000);
      int count = profiles().length;
      profileOption("ADDPROFILE");
      waitForState(8, 5000);
      back();
      waitForState(49, 5000);
      assertEquals("back adds nothing", count, profiles().length);
      // an emptied name becomes the default name
      addProfile(0, 6);
      assertEquals("Player", profiles()[count]);
      // With the one profile of the first test, count is 1: the loop adds PlayerA and PlayerAA,
      // and a third A that the 8-letter limit drops.
      for(int i = 1; count + i < 5; ++i) {
         addProfile(i, 0);
      }

      assertEquals(5, profiles().length);
      assertEquals("PlayerA", profiles()[count + 1]);
      assertEquals("at most 8 letters", "PlayerAA", profiles()[4]);
      assertEquals("the new profile is chosen", profiles()[4], name());
      // no more adding: the profile options begin with delete
      profileOption("DELPROFILE");
      waitForState(51, 5000);
      back();
      waitForState(49, 5000);
      assertEquals(5, profiles().length);
      back();
      waitForState(14, 5000);
      back();
      waitForState(1, 5000);
   }

   @Test
   public void profilesGoAfterAConfirmAndTheLaterOnesMoveUp() throws Exception {
      openOptions(2);
      waitForState(49, 5000);
      // The list expected after the deletion: the second profile gone and the later ones one up.
      List<String> after = new ArrayList<>(Arrays.asList(profiles()));
      after.remove(1);
      String current = name();
      Menu list = CarsGameScreen.mainMenu;
      select("the second profile", () -> list.selected, 1, list.lineCount, UP, DOWN);
      profileOption("DELPROFILE");
      waitForState(51, 5000);
      fire();
      waitForState(49, 5000);
      assertEquals(after, Arrays.asList(profiles()));
      // The current profile is not the one deleted, so it stays chosen at its new index.
      assertEquals(current, name());
      assertEquals(current, profiles()[(Integer)field("profileIndex")]);
      back();
      waitForState(14, 5000);
      back();
      waitForState(1, 5000);
   }

   @Test
   public void savedProfilesAndSettingsSurviveARestart() throws Exception {
      // Opening vibration toggles it once, to on.
      openOptions(1);
      assertTrue(Sound.vibraOn);
      choose(CarsGameScreen.mainMenu, CarsGameScreen.mainMenu.indexOfId(3));
      waitForState(98, 5000);
      choose((Menu)field("pauseMenu"), 1);
      waitForState(14, 5000);
      back();
      waitForState(1, 5000);
      // The line main prints back: names, index, vibration, and OPTIONS in German.
      String saved = String.join(",", profiles()) + " " + field("profileIndex") + " true Optionen";
      openMainMenuItem(4, 3);
      Main.canvas.keyPressed(Input.keyMiddleSoft);
      // the game saves in destroyApp, before it tells the emulator it has ended
      waitFor("the end of the game", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Main.instance, 5000);
      File out = new File(home, "restart.txt");
      // A new JVM on the same class path runs main with this home as args[0]; all its output goes
      // to a file.
      Process game = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "ProfileTest", home).redirectErrorStream(true).redirectOutput(out).start();
      // A game that hangs is ended after 60 seconds; the assert then fails on what it printed.
      if (!game.waitFor(60, TimeUnit.SECONDS)) {
         game.destroy();
      }

      String output = new String(Files.readAllBytes(out.toPath()), "UTF-8");
      // no language question (97) after the restart: the sound question (43) comes first
      assertTrue(output, output.contains("restarted: 43 " + saved + "\n"));
   }

   // the second game: starts on the records under the user.home args[0] and prints what it read from them
   public static void main(String[] args) throws Exception {
      try {
         // Set before the launch, so the records come from the first game's home.
         System.setProperty("user.home", args[0]);
         launch(jad("EnableMRC: ON", "EnableMRC: OFF"), "file");
         // Either question ends the wait; 97 would show the language was not kept.
         waitFor("the first question", () -> CarsGameScreen.state == 97 || CarsGameScreen.state == 43, 20000);
         System.out.println("restarted: " + CarsGameScreen.state + " " + String.join(",", profiles()) + " " + field("profileIndex") + " " + Sound.vibraOn + " " + CarsGameScreen.translate("OPTIONS"));
      } finally {
         // Ends this JVM even when the launch or the wait throws, so the first game's waitFor
         // returns.
         System.exit(0);
      }
   }
}
