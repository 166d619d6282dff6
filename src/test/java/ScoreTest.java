import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The local top ten, from the menu and after a level, and the online scores against stubs/ScoreServer.java on a free
// port (the game's SCORE-URL points at it).
public class ScoreTest extends GameTestCase {
   private static int port;

   @BeforeClass
   public static void startGame() throws Exception {
      // The stub is started only by the test that sends, so the test without a server finds
      // nothing on this port.
      port = freePort();
      launch(jad("EnableMRC: ON", "EnableMRC: OFF", "127.0.0.1:8090", "127.0.0.1:" + port), "memory");
      waitForState(97, 20000);
   }

   private static int total() {
      int[] scores = (int[])field("levelScores");
      int total = 0;
      // Only the first maxLevel scores count.
      for(int i = 0; i < (Integer)field("maxLevel"); ++i) {
         total += scores[i];
      }

      return total;
   }

   private static String dialog() {
      return String.join(" ", CarsGameScreen.mainMenu.items);
   }

   // the separator line above the player's own row, under the list of the high-score screen
   private static boolean ownRowShown() {
      // The screen is painted into an image, and the one pixel just under the list is read.
      Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
      CarsGameScreen.paint(screen.getGraphics());
      Menu list = (Menu)field("pauseMenu");
      int[] pixel = new int[1];
      screen.getRGB(pixel, 0, 1, list.x + list.width / 2, (Integer)field("listTop") + (Integer)field("listHeight"), 1, 1);
      // Masked to RGB, so alpha plays no part.
      return (pixel[0] & 0xFFFFFF) == 10857133;
   }

   // on the high-score screen (from the main menu), the online menu and its item: 0 send, 1 global scores
   private static void onlineMenuItem(int item, int state) throws Exception {
      // The high-score screen (15) is reused if the game is already on it.
      if (CarsGameScreen.state != 15) {
         openMainMenuItem(1, 15);
      }

      key(Input.keyLeftSoft1);
      waitForState(16, 5000);
      choose(CarsGameScreen.mainMenu, item);
      waitForState(state, 5000);
   }

   @Test
   public void highScoresShowTheOwnRowUntilAFinishedLevelPutsTheTotalInTheTable() throws Exception {
      openMainMenuItem(1, 15);
      assertTrue(ownRowShown());
      back();
      // first play: the name PlayerA, not the default one, which the filler rows of the table carry
      openMainMenuItem(0, 8);
      // One press on the first key adds an A to the default name.
      fire();
      key(Input.keyLeftSoft1);
      waitForState(10, 5000);
      fire();
      waitForState(59, 10000);
      fire();
      waitForState(6, 5000);
      // full speed to the finish (about 25 seconds)
      Main.canvas.keyPressed(Main.canvas.getKeyCode(RIGHT));
      waitForState(30, 120000);
      Main.canvas.keyReleased(Main.canvas.getKeyCode(RIGHT));
      fire();
      waitFor("the results", () -> (Boolean)field("resultsDone"), 5000);
      key(Input.keyLeftSoft1);
      waitForState(15, 5000);
      // The total sits in PlayerA's row, and the table stays in descending order.
      int row = Arrays.asList(ScoreTable.localNames).indexOf("PlayerA");
      assertEquals(total(), ScoreTable.localScores[row]);
      for(int i = 1; i < 10; ++i) {
         assertTrue(ScoreTable.localScores[i - 1] >= ScoreTable.localScores[i]);
      }

      // The separator is gone once the player's total is in the table.
      assertFalse(ownRowShown());
      back();
      waitForState(30, 5000);
      back();
      waitForState(10, 5000);
      back();
      waitForState(1, 5000);
   }

   @Test
   public void localTableKeepsTheBestTotalOfEachNameInOrder() {
      try {
         ScoreTable.reset();
         ScoreTable.addLocal("Ann", 2700);
         ScoreTable.addLocal("Ann", 2600);
         ScoreTable.addLocal("Bob", 999);
         // In the reset table, Ann's 2700 enters as row 5. Her 2600 below that best, and Bob's 999
         // below the last row, change nothing.
         assertArrayEquals(new int[]{5000, 4500, 4000, 3500, 3000, 2700, 2500, 2000, 1500, 1000}, ScoreTable.localScores);
         assertEquals("Ann", ScoreTable.localNames[5]);
         // A better total of the same name replaces her row instead of adding one: 2700 goes and
         // 4200 enters as row 2.
         ScoreTable.addLocal("Ann", 4200);
         assertArrayEquals(new int[]{5000, 4500, 4200, 4000, 3500, 3000, 2500, 2000, 1500, 1000}, ScoreTable.localScores);
         assertEquals("Ann", ScoreTable.localNames[2]);
      } finally {
         // Reset again so these names do not reach later tests.
         ScoreTable.reset();
      }
   }

   @Test
   public void sendsTheTotalAndShowsItInTheGlobalTopTen() throws Exception {
      Process server = startStub("ScoreServer", port);
      try {
         // Send (17), then fire to confirm; 40 is the reply's info dialog.
         onlineMenuItem(0, 17);
         fire();
         waitForState(40, 10000);
         assertTrue(dialog(), dialog().startsWith(CarsGameScreen.translate("SCORE_INFO")));
         back();
         waitForState(15, 5000);
         onlineMenuItem(1, 68);
         // The stub answers with the sent name and total as the only row; the others show "-".
         assertEquals(field("playerName"), ScoreTable.globalNames[0]);
         assertEquals(total(), ScoreTable.globalScores[0]);
         assertEquals("-", ScoreTable.globalNames[1]);
         back();
         waitForState(15, 5000);
         back();
      } finally {
         server.destroy();
      }
   }

   @Test
   public void withoutTheServerSendAndGlobalListShowTheirErrors() throws Exception {
      onlineMenuItem(0, 17);
      fire();
      // With no server on the port, the send ends in the error dialog (19).
      waitForState(19, 10000);
      assertEquals(CarsGameScreen.translate("SEND_ERR"), dialog());
      back();
      waitForState(15, 5000);
      onlineMenuItem(1, 19);
      assertEquals(CarsGameScreen.translate("GLOBAL_ERR"), dialog());
      back();
      waitForState(15, 5000);
      back();
   }

   @Test
   public void aTotalOfThePlayerWithTheDefaultNameEntersTheTable() {
      try {
         ScoreTable.reset();
         // The default name gets no special treatment: 4200 enters as row 2.
         ScoreTable.addLocal(CarsGameScreen.translate("DEFNAME"), 4200);
         assertEquals(4200, ScoreTable.localScores[2]);
      } finally {
         ScoreTable.reset();
      }
   }
}
