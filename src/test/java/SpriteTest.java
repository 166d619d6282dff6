import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// The animations of the sheets and the boxes of /common.dat as the HUD and a level use them.
public class SpriteTest extends LevelTestCase {
   @Test
   public void aOneShotStopsOnItsLastFrameAndALoopWraps() throws Exception {
      toMainMenu();
      // the gold flash of the score box plays once, a coin turns for ever
      Sprite flash = new Sprite(34);
      flash.oneShot = true;
      Sprite coin = new Sprite(7);
      javax.microedition.lcdui.Graphics g = Image.createImage(240, 320).getGraphics();
      int paints = Sprite.frameCount(34) + 3;
      for (int i = 0; i < paints; i++) {
         flash.paint(g, 0, 0, 0);
         coin.paint(g, 0, 0, 0);
      }

      assertFalse(flash.animating);
      assertEquals(Sprite.frameCount(34) - 1, flash.frame);
      assertEquals(paints % Sprite.frameCount(7), coin.frame);
   }

   @Test
   public void theMainMenuIconsOfTheSheetAreDrawnWhereInitLayoutTakesTheirTaps() throws Exception {
      toMainMenu();
      for (int i = 0; i < 5; i++) {
         CarsGameScreen.loadRect(14 + i);
         int[] icon = Sprite.frameRect(20, 21 + i);
         int x = (Integer)field("menuX") + i * (Integer)field("rowSpacing");
         assertArrayEquals(new int[]{x + icon[0], (Integer)field("menuY") + icon[1], icon[2], icon[3]}, CarsGameScreen.rectBuffer);
      }
   }

   @Test
   public void carsOfAWaveTakeTheirBoxesFromCommonDat() throws Exception {
      Input.cheatMode = true;
      play(12);
      // a wave sends cars (650) and trucks (680) at random
      waitFor("a car of the wave", () -> ObjectManager.find(650) != null || ObjectManager.find(680) != null, 30000);
      whilePaused(() -> {
         GameObject car = ObjectManager.find(650) != null ? ObjectManager.find(650) : ObjectManager.find(680);
         int[] box = ObjectManager.getBox(car.objType == 650 ? 11 : 9);
         assertEquals(car.x + box[0], car.getBoundLeft());
         assertEquals(car.y + box[1], car.getBoundTop());
         assertEquals(box[2] + 1, car.getBoundWidth());
      });
   }
}
