import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;

// Starts the real MIDlet in MicroEmulator without a window (one game per test class) and drives it like a player.
public abstract class GameTestCase {
   /**
    * The game is launched once per JVM; later launch calls keep the first jad and rms.
    */
   private static boolean started;

   // tests begin behind the licence check: a copy of cars.jad with EnableMRC: OFF
   @BeforeClass
   public static void startGame() throws Exception {
      launch(jad("EnableMRC: ON", "EnableMRC: OFF"), "memory");
      // The tests start from state 97, waiting up to 20 s for the game to reach it.
      waitForState(97, 20000);
   }

   // starts the game with the properties of jad and the record store in "memory" or in "file"s under user.home; a
   // class that needs others declares its own @BeforeClass startGame() (it hides this one) and calls launch
   public static void launch(final String jad, final String rms) {
      if (!started) {
         started = true;
         new Thread(new Runnable() {
            public void run() {
               // main runs on its own thread, so the test thread goes on to drive the game.
               org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", rms, "--propertiesjad", jad, "Main"});
            }
         }).start();
      }
   }

   // cars.jad with some of its lines replaced: {old, new, old, new...}
   public static String jad(String... replace) throws IOException {
      String text = new String(Files.readAllBytes(Paths.get("cars.jad")), "UTF-8");
      for(int i = 0; i < replace.length; i += 2) {
         // Every occurrence of the old text is replaced, not just whole lines.
         text = text.replace(replace[i], replace[i + 1]);
      }

      File jad = File.createTempFile("cars", ".jad");
      // The copy is deleted when the JVM exits.
      jad.deleteOnExit();
      Files.write(jad.toPath(), text.getBytes("UTF-8"));
      return jad.getPath();
   }

   public static int freePort() throws IOException {
      // Port 0 lets the system pick a free port, which is closed again for the stub to bind.
      ServerSocket socket = new ServerSocket(0);
      socket.close();
      return socket.getLocalPort();
   }

   // a stand-in of stubs/ started as its README says, listening once this returns; it ends with the tests at the latest
   public static Process startStub(String name, int port) throws Exception {
      final Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java", "" + port).inheritIO().start();
      // The hook ends the stub even when a test fails or aborts.
      Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
      // Polls every 100 ms; a connection that opens means the stub is listening. The wait gives up
      // after 30 s, or at once if the process has died.
      for(long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
         try {
            new Socket("127.0.0.1", port).close();
            return stub;
         } catch (IOException e) {
            if (System.currentTimeMillis() > end || !stub.isAlive()) {
               stub.destroy();
               throw new AssertionError(name + " did not start on port " + port);
            }
         }
      }
   }

   public interface Condition {
      boolean holds();
   }

   public static void waitFor(String what, Condition condition, long millis) throws InterruptedException {
      long end = System.currentTimeMillis() + millis;
      while(!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            // The game state goes into the message, to show where it got stuck.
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
      // Counted from now, not from any earlier frame.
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
      // The wait lets the game's frame loop see the key held and then released.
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

   // language, then the sound question answered with no: the main menu (at once when the game is there already)
   public static void toMainMenu() throws InterruptedException {
      if (CarsGameScreen.state == 1) {
         return;
      }

      waitForState(97, 20000);
      fire();
      waitForState(43, 5000);
      back();
      waitForState(1, 5000);
   }

   // presses the keys that move a selection of size places round (less and more: the game keys of each way) until
   // it is on target; a press may move it one or two places, as a held key repeats every second frame
   public static void select(String what, IntSupplier at, int target, int size, int less, int more) throws InterruptedException {
      for(int i = 0; i < 40 && at.getAsInt() != target; ++i) {
         // This is the distance going forwards: with size 5, from 4 to 1 it is 2 ≤ 2, so more. The
         // loop takes the shorter way and stops after 40 presses.
         gameKey((target - at.getAsInt() + size) % size <= size / 2 ? more : less);
      }

      // This gives a key repeat that overshot, and the last press, time to settle.
      waitFor(what, () -> at.getAsInt() == target, 1000);
   }

   // a list item picked with up and down, then fire
   public static void choose(Menu menu, int index) throws InterruptedException {
      select("item " + index, () -> menu.selected, index, menu.lineCount, UP, DOWN);
      fire();
   }

   // from the main menu, the screen of its item 0..4 (play, high scores, options, more, exit)
   public static void openMainMenuItem(int item, int state) throws InterruptedException {
      toMainMenu();
      select("main menu item " + item, () -> (Integer)field("menuIndex"), item, 5, LEFT, RIGHT);
      fire();
      waitForState(state, 5000);
   }

   // a private field the tests may read: a static one of the game screen, or one of owner (an object, or a class
   // for a static field)
   public static Object field(String name) {
      return field(CarsGameScreen.class, name);
   }

   public static Object field(Object owner, String name) {
      try {
         // getDeclaredField finds only fields that the class itself declares, not inherited ones.
         java.lang.reflect.Field f = (owner instanceof Class ? (Class<?>)owner : owner.getClass()).getDeclaredField(name);
         f.setAccessible(true);
         return f.get(owner);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   static final int UP = Canvas.UP;
   static final int DOWN = Canvas.DOWN;
   static final int LEFT = Canvas.LEFT;
   static final int RIGHT = Canvas.RIGHT;
}
