/*
 * Plays single levels and places the car with setPosition while the pause menu holds the world
 * still. It then checks lanes, jumps, collisions, pits and respawns, the camera's bounds and the
 * time limit. Cheat mode is set for the class, so play() also starts locked levels. Lane 0's floor
 * is at y 479, and each lane up is 16 higher, so lane 1 is at 463.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules of driving a level: lanes, jumps, coins, walls, pits and the tow truck, the camera and the time limit.
public class PlayTest extends LevelTestCase {
   @BeforeClass
   public static void anyLevel() {
      // Set once before any test, so play() can start levels that are still locked.
      Input.cheatMode = true;
   }

   @Test
   public void theCarCollectsCoinsChangesLanesAndJumps() throws Exception {
      play(1);
      waitFor("a coin", () -> CarsGameScreen.goldCollected > 0, 20000);
      // gold and score change in the same frame
      whilePaused(() -> assertEquals(15 * CarsGameScreen.goldCollected, CarsGameScreen.levelScore));
      // The input flags stay held: up moves the car to lane 1, fire makes it jump above 440 in
      // state 1, and down returns it to lane 0.
      Input.up = true;
      waitFor("lane 1, on its floor", () -> player().lane == 1 && player().state == 0 && player().y == 463, 5000);
      Input.fire = true;
      waitFor("a jump", () -> player().state == 1 && player().y < 440, 5000);
      Input.fire = false;
      waitFor("the landing on the floor of lane 1", () -> player().state == 0 && player().y == 463, 5000);
      Input.down = true;
      waitFor("lane 0, on its floor", () -> player().lane == 0 && player().state == 0 && player().y == 479, 5000);
   }

   @Test
   public void aBlockerStopsTheCarAndAFastHitDamagesIt() throws Exception {
      play(2);
      // vars[0] holds the car's speed, which must reach the top value in vars[32].
      waitFor("full speed", () -> player().vars[0] == player().vars[32], 5000);
      // the first blocker of level 2 stands in lane 0 at x 2190..2210
      whilePaused(() -> player().setPosition(2100, 479));
      // A hit at full speed costs 10 of the car's 40 health, and the car must stand just left of
      // 2190 on the lane 0 floor.
      frames(40);
      whilePaused(() -> {
         assertEquals(30, player().health);
         assertTrue("stopped before the blocker at " + player().x, player().getBoundRight() < 2190 && player().x > 2150);
         assertEquals(479, player().y);
      });
   }

   @Test
   public void aLaneChangeIntoABlockerIsRefused() throws Exception {
      play(2);
      // the blocker of lane 1 stands at x 2390..2410
      whilePaused(() -> player().setPosition(2395, 479));
      Input.up = true;
      frames(20);
      assertEquals(0, player().lane);
   }

   @Test
   public void aPitBringsTheTowTruckAndTheCarBackToTheCheckpointWithItsGold() throws Exception {
      play(3);
      waitFor("the first six coins", () -> CarsGameScreen.goldCollected == 6, 20000);
      // the checkpoint of level 3 stands at x 2100, a pit at 2400..2480, four coins on the platform after it
      whilePaused(() -> player().setPosition(2090, 479));
      waitFor("the checkpoint", () -> CarsGameScreen.checkpoint.x == 2100, 5000);
      // Six coins at 15 each make a score of 90 before the checkpoint.
      assertEquals(90, CarsGameScreen.levelScore);
      // At 2570 and y 419 the car is on the platform past the pit, and its four coins bring the
      // gold to 10.
      whilePaused(() -> player().setPosition(2570, 419));
      waitFor("the coins on the platform", () -> CarsGameScreen.goldCollected == 10, 5000);
      // Dropped at 2440 into the pit, the car's health falls to 0 and the tow truck (object 670)
      // shows until the respawn.
      whilePaused(() -> player().setPosition(2440, 470));
      waitFor("the tow truck", () -> ObjectManager.find(670) != null, 10000);
      assertEquals(0, player().health);
      waitFor("the respawn", () -> ObjectManager.find(670) == null && player().health == 40, 20000);
      // The respawn restores the gold and score held at the checkpoint, 6 and 90, and returns the
      // platform's four coins.
      whilePaused(() -> {
         assertTrue("back at the checkpoint: " + player().x, player().x >= 2100 && player().x < 2300);
         assertEquals(6, CarsGameScreen.goldCollected);
         assertEquals(90, CarsGameScreen.levelScore);
         assertEquals("coins back on the platform", 4, coins(2600, 2690));
      });
   }

   @Test
   public void aJumpThatPeaksAtTheZiplineHangsTheCarBelowIt() throws Exception {
      play(13);
      GameObject zipline = ObjectManager.find(611);
      // the top of a jump: at the zipline's height, rising no more after this frame's gravity
      whilePaused(() -> {
         player().setPosition(zipline.x, zipline.y);
         player().vars[1] = -2;
      });
      waitFor("the car on the zipline", () -> player().state == 17, 5000);
      frames(10);
      whilePaused(() -> assertEquals("at the top of the hanging range", 20, player().y - zipline.y));
   }

   @Test
   public void theCameraStaysWithinTheLevel() throws Exception {
      play(1);
      whilePaused(() -> player().setPosition(-300, 479));
      // Set far left of the level, the camera stops at leftBound.
      whilePaused(() -> assertEquals(Camera.leftBound, Camera.x));
      // past the right bound, short of the finish line at 4300..4306 of the floor that ends at 4600
      whilePaused(() -> player().setPosition(4500, 479));
      whilePaused(() -> assertEquals(Camera.rightBound, Camera.x));
      // Beyond the floor's end the car falls; the camera switches to scrollMode 1 and stops at
      // limitY while the car drops below the view.
      waitFor("a fall off the end", () -> Camera.scrollMode == 1 && player().y > Camera.limitY + CarsGameScreen.viewHeight, 10000);
      whilePaused(() -> assertEquals(Camera.limitY, Camera.y));
   }

   @Test
   public void theTimeLimitRunsOutIntoTheTimeUpDialogWhichRestarts() throws Exception {
      play(11);
      // Level 11 has a time limit; setting timeLeft to 10 runs it out into the time-up dialog
      // (95), where fire restarts with the time within 50 of the first value.
      int limit = CarsGameScreen.timeLeft;
      assertTrue("a time limit", limit > 1000);
      whilePaused(() -> CarsGameScreen.timeLeft = 10);
      waitForState(95, 5000);
      assertEquals(0, CarsGameScreen.timeLeft);
      fire();
      waitForState(6, 20000);
      assertTrue("full time again", CarsGameScreen.timeLeft > limit - 50);
      assertTrue("the start again", player().x < 200);
   }

   @Test
   public void aRespawnInALoopLevelPutsTheCarOnTheRoad() throws Exception {
      play(12);
      // Level 12 shifts its world, shown by leftBound rising above 0; a respawn after that must
      // put the car at 479 - 16 * lane, e.g. 463 in lane 1.
      waitFor("a world shift", () -> Camera.leftBound > 0, 30000);
      whilePaused(() -> CarsGameScreen.respawn());
      frames(30);
      whilePaused(() -> assertEquals("on the road", 479 - 16 * player().lane, player().y));
   }

   @Test
   public void theBossStaysOnTheRoadWhenTheWorldShifts() throws Exception {
      play(8);
      // At x 1900 in level 8, the boss's y must stay below 500 over the next 100 frames.
      whilePaused(() -> player().setPosition(1900, player().y));
      frames(100);
      whilePaused(() -> assertTrue("boss on the road: y " + CarsGameScreen.boss.y, CarsGameScreen.boss.y < 500));
   }
}
