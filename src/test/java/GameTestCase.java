import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;

// Starts the real MIDlet in MicroEmulator without a window (one game per test class) and drives it like a player.
public abstract class GameTestCase {
   private static boolean started;

   @BeforeClass
   public static void startGame() throws Exception {
      if (!started) {
         started = true;
         new Thread(new Runnable() {
            public void run() {
               org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "cars.jad", "Main"});
            }
         }).start();
      }

      waitForState(97, 20000);
   }

   public interface Condition {
      boolean holds();
   }

   public static void waitFor(String what, Condition condition, long millis) throws InterruptedException {
      long end = System.currentTimeMillis() + millis;
      while(!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + " (state " + CarsGameScreen.state + ")");
         }

         Thread.sleep(20);
      }
   }

   public static void waitForState(final int state, long millis) throws InterruptedException {
      waitFor("state " + state, new Condition() {
         public boolean holds() {
            return CarsGameScreen.state == state;
         }
      }, millis);
   }

   public static void frames(int count) throws InterruptedException {
      final int end = CarsGameScreen.frameCount + count;
      waitFor(count + " frames", new Condition() {
         public boolean holds() {
            return CarsGameScreen.frameCount >= end;
         }
      }, 20000);
   }

   // a key held for a few frames, as a finger would
   public static void key(int keyCode) throws InterruptedException {
      Main.canvas.keyPressed(keyCode);
      frames(3);
      Main.canvas.keyReleased(keyCode);
      frames(2);
   }

   public static void fire() throws InterruptedException {
      key(Input.keyMiddleSoft);
   }

   public static void back() throws InterruptedException {
      key(Input.keyRightSoft1);
   }

   public static void gameKey(int gameAction) throws InterruptedException {
      key(Main.canvas.getKeyCode(gameAction));
   }

   public static void tap(int x, int y) throws InterruptedException {
      Main.canvas.pointerPressed(x, y);
      frames(2);
      Main.canvas.pointerReleased(x, y);
      frames(3);
   }

   // language, then the sound question answered with no: the main menu
   public static void toMainMenu() throws InterruptedException {
      waitForState(97, 20000);
      fire();
      waitForState(43, 5000);
      back();
      waitForState(1, 5000);
   }

   static final int UP = Canvas.UP;
   static final int DOWN = Canvas.DOWN;
   static final int LEFT = Canvas.LEFT;
   static final int RIGHT = Canvas.RIGHT;
}
