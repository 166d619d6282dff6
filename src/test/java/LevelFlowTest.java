/*
 * Drives the game through the level select, the pause menu, the paused screen shown on hiding, and
 * the end of a level with its results and credits. Each test starts from whatever screen the one
 * before it left. Private state of CarsGameScreen is read and set by name through screen(), and
 * game states are waited for by number: 6 while driving, 41 the pause menu, 10 the level select
 * and 59 the level's target text. The @After resets the stored progress after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

// Choosing a level, pausing it, and the results and credits at its end.
public class LevelFlowTest extends LevelTestCase {
   // the tests that finish levels leave the progress as a first player has it
   @After
   public void freshProfile() {
      // With maxLevel 0, only level 1 counts as played up to, so the level select test finds level
      // 2 and every later level locked.
      screen("maxLevel", 0);
      // The array is filled in place because the game writes best scores into this same array, as
      // the finishing test shows through its own reference; zeros leave no earlier best for the
      // next test.
      Arrays.fill((int[])screen("levelScores"), 0);
   }

   /**
    * The level under the level select's cursor, numbered from 1 like the levels themselves.
    */
   static int menuIndex() {
      return (Integer)screen("menuIndex");
   }

   /**
    * starLimits holds two thresholds per level, at 2*level-2 and 2*level-1, so level 1 uses
    * entries 0 and 1: below entry 0 gives 1 star, below entry 1 gives 2 stars, otherwise 3.
    */
   static int stars(int level, int score) {
      return score < Tables.starLimits[2 * level - 2] ? 1 : score < Tables.starLimits[2 * level - 1] ? 2 : 3;
   }

   @Test
   public void theLevelSelectStartsUnlockedLevelsOnly() throws Exception {
      toLevelSelect();
      // The page count must be the smallest that holds all 28 levels; e.g. with 12 cells per page,
      // 3 pages pass, since 36 >= 28 and 24 < 28.
      int perPage = (Integer)screen("gridCols") * (Integer)screen("gridRows");
      int pages = (Integer)screen("pageCount");
      assertTrue(pages + " pages of " + perPage, pages * perPage >= 28 && (pages - 1) * perPage < 28);
      // The cursor opens on one past the highest finished level, the first level not yet played.
      int unlocked = (Integer)screen("maxLevel") + 1;
      assertEquals("the first level not played yet", unlocked, menuIndex());
      // Steps right until the cursor is one past the unlocked level, on the first locked one.
      while (menuIndex() <= unlocked) {
         gameKey(RIGHT);
      }

      // Fire on a locked level must leave the game in the level select.
      fire();
      frames(10);
      assertEquals("locked level " + menuIndex(), 10, CarsGameScreen.state);
      // LEFT is pressed while the cursor is beyond the first page and UP once it is on it, until
      // level 1 is selected.
      while (menuIndex() != 1) {
         gameKey(menuIndex() > perPage ? LEFT : UP);
      }

      fire();
      // Fire starts level 1 on its target text, and a second fire starts the driving.
      waitForState(59, 20000);
      assertEquals(1, screen("currentLevel"));
      fire();
      waitForState(6, 5000);
      // Either a positive speed in vars[0] or a car already past x 80 shows that the level runs.
      assertTrue("driving", player().vars[0] > 0 || player().x > 80);
   }

   @Test
   public void thePauseMenuResumesSwitchesSoundAndAsksBeforeItRestartsOrAborts() throws Exception {
      play(1);
      waitFor("a coin", () -> CarsGameScreen.goldCollected > 0, 20000);
      // Back while driving opens the pause menu, and the car's x must not change over ten frames
      // there.
      back();
      waitForState(41, 5000);
      int x = player().x;
      frames(10);
      assertEquals("held", x, player().x);
      choose(0);
      waitForState(6, 5000);
      waitFor("driving", () -> player().x > x, 5000);
      back();
      waitForState(41, 5000);
      // Options (id 2) opens state 93, whose menu is read once; choosing its first item twice
      // turns the sound over and back, so the test ends with the sound as it began.
      choose(2);
      waitForState(93, 5000);
      Menu options = (Menu)screen("pauseMenu");
      for (int i = 0; i < 2; i++) {
         boolean sound = Sound.soundOn;
         choose(0);
         waitFor("sound switched", () -> Sound.soundOn != sound, 5000);
         // The first item names the new setting: with the sound on before the choice, it reads
         // SOUND_OFF afterwards.
         assertEquals(screen("translate", sound ? "SOUND_OFF" : "SOUND_ON"), options.items.elementAt(0));
      }

      back();
      waitForState(41, 5000);
      assertEquals("options still chosen", 2, ((Menu)screen("pauseMenu")).selected);
      back();
      waitForState(6, 5000);
      back();
      waitForState(41, 5000);
      // Restart (id 1) asks first (94); back from that question must not restart, so the collected
      // coins stay gone.
      choose(1);
      waitForState(94, 5000);
      back();
      waitForState(41, 5000);
      // coins(0, 5000) counts the coins not yet collected over the level's width, fewer than
      // goldTotal once any coin is collected.
      assertTrue(CarsGameScreen.goldCollected > 0 && coins(0, 5000) < CarsGameScreen.goldTotal);
      choose(1);
      waitForState(94, 5000);
      // Confirming restarts through the target text; afterwards the car is near the start, with
      // gold and score at 0 and every coin back.
      fire();
      waitForState(59, 20000);
      fire();
      waitForState(6, 5000);
      back();
      waitForState(41, 5000);
      assertTrue("at the start", player().x < 200);
      assertEquals(0, CarsGameScreen.goldCollected);
      assertEquals(0, CarsGameScreen.levelScore);
      assertEquals("every coin back", CarsGameScreen.goldTotal, coins(0, 5000));
      // Abort (id 3) also asks first (42): back declines, and fire confirms and leads to the main
      // menu with no objects left in ObjectManager.
      choose(3);
      waitForState(42, 5000);
      back();
      waitForState(41, 5000);
      choose(3);
      waitForState(42, 5000);
      fire();
      waitForState(1, 5000);
      assertEquals("level let go", 0, ObjectManager.count);
   }

   @Test
   public void hidingTheGameShowsThePausedScreenUntilFire() throws Exception {
      play(1);
      frames(10);
      // hideNotify, the call the platform makes when the canvas leaves the screen, switches to the
      // paused screen (9).
      Main.canvas.hideNotify();
      waitForState(9, 5000);
      // Real time is waited here, not frames: over half a second, frameCount must stay put while
      // the game is hidden.
      Thread.sleep(1000);
      int frame = CarsGameScreen.frameCount;
      Thread.sleep(500);
      assertEquals("stands still while hidden", frame, CarsGameScreen.frameCount);
      // Showing the game again keeps the paused screen; only fire returns to driving, after which
      // x grows by more than 20.
      Main.canvas.showNotify();
      frames(10);
      assertEquals(9, CarsGameScreen.state);
      int x = player().x;
      frames(10);
      assertEquals("no driving on the paused screen", x, player().x);
      fire();
      waitForState(6, 5000);
      waitFor("driving again", () -> player().x > x + 20, 5000);
   }

   @Test
   public void finishingShowsTheResultsKeepsTheBestScoreAndOpensTheNextLevel() throws Exception {
      // The stored best of 30000 must survive the finish, so a lower result does not replace it.
      int[] best = (int[])screen("levelScores");
      best[0] = 30000;
      play(1);
      // the finish line of level 1 stands at x 4300
      whilePaused(() -> player().setPosition(4200, 479));
      // Set 100 short of the finish line, the car reaches it and the results (30) open.
      waitForState(30, 20000);
      // The time bonus is 30 for each unit of par left after dividing playTicks by 25, and never
      // negative; e.g. parTimes[0] 60 and 750 ticks give (60 - 30) * 30 = 900.
      int timeBonus = Math.max(0, Tables.parTimes[0] - (Integer)screen("playTicks") / 25) * 30;
      int score = CarsGameScreen.levelScore + timeBonus;
      assertTrue("under the par time", timeBonus > 0);
      assertEquals(timeBonus, screen("timeBonus"));
      // In the results, each coin is worth 15 and each enemy 100.
      assertEquals(15 * CarsGameScreen.goldCollected, screen("goldBonus"));
      assertEquals(100 * CarsGameScreen.enemiesKilled, screen("enemyBonus"));
      // Row 1 of resultValues shows gold as collected/total, and row 4 shows the final score.
      String[] rows = (String[])screen("resultValues");
      assertEquals(CarsGameScreen.goldCollected + "/" + CarsGameScreen.goldTotal, rows[1]);
      assertEquals("" + score, rows[4]);
      // starFrame is 9 plus the star count, so it is one of frames 10 to 12.
      assertEquals(9 + stars(1, score), screen("starFrame"));
      assertEquals("the better score kept", 30000, best[0]);
      assertEquals(1, screen("maxLevel"));
      // Back is taken only once every row has shown; it leads to the level select with level 2
      // under the cursor.
      waitFor("every row", () -> (Boolean)screen("resultsDone"), 20000);
      back();
      waitForState(10, 5000);
      assertEquals("on to the next level", 2, menuIndex());
      fire();
      waitForState(6, 20000);
      assertEquals(2, screen("currentLevel"));
   }

   @Test
   public void theLastLevelEndsInTheCredits() throws Exception {
      // maxLevel 27 unlocks level 28, the last level, without cheat mode.
      screen("maxLevel", 27);
      play(28);
      long end = System.currentTimeMillis() + 90000;
      // Within 90 seconds, each pass leaves the boss at most 1 health, gives the car 40 health,
      // puts it 40 before the boss in the boss's lane, and holds keyB for 20 frames.
      while (CarsGameScreen.boss.health > 0 && System.currentTimeMillis() < end) {
         // the car rams a boss on its last legs
         whilePaused(() -> {
            GameObject boss = CarsGameScreen.boss;
            boss.health = (short)Math.min(boss.health, 1);
            player().health = 40;
            player().lane = boss.lane;
            player().setPosition(boss.x - 40, boss.y);
         });
         Input.keyB = true;
         frames(20);
      }

      waitForState(30, 20000);
      // With no earlier score for level 28, the stored best is exactly levelScore plus timeBonus.
      assertEquals("a first score stored", CarsGameScreen.levelScore + (Integer)screen("timeBonus"), ((int[])screen("levelScores"))[27]);
      // Fire then back leave the results for the credits (46), whose creditsY falls as they
      // scroll; fire there returns to the main menu.
      fire();
      back();
      waitForState(46, 20000);
      int y = (Integer)screen("creditsY");
      frames(10);
      assertTrue("the credits scroll", (Integer)screen("creditsY") < y);
      fire();
      waitForState(1, 5000);
   }
}
