/*
 * Loads each of the 28 level files through the game's own sheet and object loading while the game
 * sits in the main menu. Each level is checked for one player car on a road, a checkpoint near it,
 * gold, a way to finish, a time limit above par where one applies, and lanes in range. The second
 * test gathers the placed types of all levels and checks that every listed mechanic appears in at
 * least one. load mirrors the game's reset and asserts that the file is read to its last byte.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

// The 28 level files, read by the game's own loading while the game waits in the main menu.
public class LevelDataTest extends LevelTestCase {
   /**
    * toMainMenu returns at once when the game is already in state 1.
    */
   @BeforeClass
   public static void waitInTheMainMenu() throws Exception {
      toMainMenu();
   }

   // as CarsGameScreen.resetRun: the sheets the level names, then loadObjects
   static void load(int level) throws Exception {
      // Starting from an empty pool and zeroed totals makes each level's counts its own.
      ObjectManager.reset();
      CarsGameScreen.goldTotal = 0;
      CarsGameScreen.enemyTotal = 0;
      CarsGameScreen.timeLeft = -1;
      DataInputStream in = new DataInputStream(Main.openResource("/level" + level + ".dat"));
      // The first byte counts sheet ids; sheets already loaded by an earlier level are kept rather
      // than reloaded.
      for (int i = in.readByte(); i > 0; i--) {
         int sheet = in.readByte();
         if (!Sprite.isLoaded(sheet)) {
            Sprite.loadSheet("/anims", sheet);
         }
      }

      screen("loadObjects", in);
      // read() returning −1 shows loadObjects consumed every byte, so the file layout and the
      // reader agree.
      assertEquals("bytes left after level " + level, -1, in.read());
      in.close();
   }

   // what was placed: coins, tips and platforms become other types when they are set up
   static int placed(GameObject o) {
      // Types 90 and 200 keep the type they were placed as in vars[0].
      return o.objType == 90 || o.objType == 200 ? o.vars[0] : o.objType;
   }

   static GameObject floorUnder(GameObject o) {
      for (int i = 0; i < ObjectManager.count; i++) {
         GameObject f = ObjectManager.objects[i];
         // o rests exactly on f: same lane, o.x within f's x range, and f's top one below o's
         // bottom (bottom 99, top 100).
         if (f.objType == 50 && f.lane == o.lane && f.getBoundLeft() <= o.x && o.x <= f.getBoundRight() && f.getBoundTop() == o.getBoundBottom() + 1) {
            return f;
         }
      }

      return null;
   }

   @Test
   public void everyLevelHasACarOnTheRoadACheckpointAndAGoalInEveryLane() throws Exception {
      for (int level = 1; level <= 28; level++) {
         load(level);
         String name = "level " + level;
         assertEquals(name + " cars", 1, ObjectManager.countType(0));
         GameObject car = ObjectManager.find(0);
         assertTrue(name + " car is the player", car == player() && ObjectManager.cameraTarget == car);
         assertNotNull(name + " car on the road", floorUnder(car));
         boolean checkpoint = false;
         for (int i = 0; i < ObjectManager.count; i++) {
            GameObject o = ObjectManager.objects[i];
            // The checkpoint may start anywhere up to 10 units past the car's right edge,
            // including behind the car.
            checkpoint |= o.objType == 590 && o.lane == car.lane && o.getBoundLeft() <= car.getBoundRight() + 10;
         }

         // a car that crashes before any checkpoint has nowhere to come back to
         assertTrue(name + " checkpoint at the start", checkpoint);
         assertTrue(name + " gold", CarsGameScreen.goldTotal > 0);
         GameObject goal = ObjectManager.find(372);
         // Only levels with neither type 700 nor 372 need a type-370 object on the road of every
         // lane, at an x below rightBound plus the view width.
         if (ObjectManager.find(700) == null && goal == null) {
            for (int lane = 0; lane < Camera.laneCount; lane++) {
               boolean finish = false;
               for (int i = 0; i < ObjectManager.count; i++) {
                  GameObject o = ObjectManager.objects[i];
                  finish |= o.objType == 370 && o.lane == lane && floorUnder(o) != null && o.x < Camera.rightBound + CarsGameScreen.viewWidth;
               }

               assertTrue(name + " finish line on the road of lane " + lane, finish);
            }
         } else if (goal != null) {
            GameObject waves = ObjectManager.find(740);
            // Type 740's vars[0] plus the counts of types 650 and 680 must reach type 372's
            // vars[0].
            assertTrue(name + " enough enemies for the kill goal", waves != null && waves.vars[0] + ObjectManager.countType(650) + ObjectManager.countType(680) >= goal.vars[0]);
         }

         if (ObjectManager.find(371) != null) {
            // timeLeft / 25 is compared with the level's par time; 1250 gives 50, which passes
            // against 40.
            assertTrue(name + " time limit longer than the par time", CarsGameScreen.timeLeft / 25 > Tables.parTimes[level - 1]);
         }

         for (int i = 0; i < ObjectManager.count; i++) {
            assertTrue(name + " lane of object " + i, ObjectManager.objects[i].lane < Camera.laneCount);
         }
      }
   }

   @Test
   public void everyMechanicIsPlacedInSomeLevel() throws Exception {
      // A TreeSet keeps the missing types sorted, so the failure message lists them in order and
      // prints "[]" when none are missing.
      TreeSet<Integer> types = new TreeSet<Integer>();
      for (int level = 1; level <= 28; level++) {
         load(level);
         for (int i = 0; i < ObjectManager.count; i++) {
            types.add(placed(ObjectManager.objects[i]));
         }
      }

      // every type GameObject gives a rule to and a level file can hold; shots (150), rocks (690), boss debris (701),
      // fireworks (470) and the tow truck (670) come from the objects that make them
      Integer[] mechanics = {0, 50, 60, 61, 62, 63, 91, 92, 95, 201, 204, 205, 280, 300, 330, 331, 370, 371, 372, 590,
         601, 602, 603, 604, 610, 611, 620, 630, 640, 650, 680, 700, 710, 720, 730, 740};
      TreeSet<Integer> missing = new TreeSet<Integer>(Arrays.asList(mechanics));
      missing.removeAll(types);
      assertEquals("types in no level", "[]", missing.toString());
   }
}
